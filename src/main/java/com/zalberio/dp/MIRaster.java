package com.zalberio.dp;

/**
 * A raster image of a layer. The JDBC point provider has none.
 */
public interface MIRaster
{
}
