package com.zalberio.dp.util.msf;

import com.zalberio.dp.MIRaster;

/**
 * Turns the raster of a layer into something that an MSF stream can hand to the client,
 * which then reads the raster through the returned decoder.
 */
public interface MSFRasterEncoder {
    /**
     * Encodes a raster.
     *
     * @param raster the raster to encode
     * @return the decoder through which the client reads the raster
     * @throws Exception if the raster cannot be encoded
     */
    MSFRasterDecoder encode(MIRaster raster) throws Exception;
}
