package com.zalberio.mjm.io;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A response describing the TABIsRasterRequest.
 */

public class TABIsRasterResponse extends MJMResponseImpl implements MJMDataIO {

    private static final String IS_RASTER_TAG = "is-raster";
    private boolean m_bRaster;

    /**
     * Creates a TABIsRasterResponse.
     * <p/>
     * This is used only in the creation of response objects during
     * reflection. It is not recommended that subclassed response objects
     * be created via this constructor.
     */
    public TABIsRasterResponse() {
    }

    /**
     * Create a specific instance of this type.
     *
     * @param bRaster the result of the TABIsRaster request.
     */
    public TABIsRasterResponse(boolean bRaster) {
        m_bRaster = bRaster;
    }

    /**
     * Indicates if the referenced table is a raster table.
     */
    public boolean isRaster() {
        return m_bRaster;
    }

    /**
     * Writes out the data for this response to a modellable element
     *
     * @return a JDOM element with the data from this response
     */
    public Element writeData() throws JDOMException {

        Element dataElem = new Element("data");

        Element isRasterElem = new Element(IS_RASTER_TAG);

        isRasterElem.setText(m_bRaster ? "true" : "false");
        dataElem.addContent(isRasterElem);
        return dataElem;
    }

    /**
     * Reads from a modellable element to instantiate a response
     *
     * @param dataElem a JDOM element containing the data for this response
     */
    public void readData(Element dataElem) throws JDOMException {

        m_bRaster = dataElem.getChildText(IS_RASTER_TAG).equals("true");
    }


}
