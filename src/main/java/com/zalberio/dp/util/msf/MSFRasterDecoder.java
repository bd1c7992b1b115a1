package com.zalberio.dp.util.msf;

/**
 * What an MSFRasterEncoder makes of a raster: the means by which the client reads it back.
 */
public interface MSFRasterDecoder {
}
