package com.zalberio.dp.util.msf;

import com.zalberio.dp.MIRaster;

/**
* A raster encoder implementation that currently does not allow remote
* access to raster layers.
*/
public class SocketMSFRasterEncoder implements MSFRasterEncoder {
    private static final String m_mimeType = "image/png";
    private int m_port = 0;
    /**
     * Default timeout of 10000 milliseconds, which is 10 seconds.
     */
    private int m_timeout = 10000;
    /**
    * Constructs a new encoder instance.
    */
    public SocketMSFRasterEncoder() {}

    /**
     * Constructs a new encoder instance.
     *
     * @param port The port number.
     * @param timeout The timeout to connect in millisconds
     */
    public SocketMSFRasterEncoder(int port, int timeout) {
        m_port = port;
        m_timeout = timeout;
    }


    /**
    * @param raster raster to be encoded
    * @return never returns normally.
    * @exception Exception always, since remote raster access is not allowed.
    */
    public MSFRasterDecoder encode(MIRaster raster) throws Exception {
        // Every call throws, so callers must handle UnsupportedOperationException for any raster
        // layer.
        throw new UnsupportedOperationException("Remote access to raster layers is not allowed at this time.");
    }
}
