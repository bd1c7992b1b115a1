package com.zalberio.mjm.io;

import com.zalberio.dp.util.TABUtil;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * The request used to determine if a TAB file represents a raster table.
 */
public class TABIsRasterRequest extends MJMRequestImpl implements MJMDataIO {

    private static final String FILE_TAG = "file";
    private static final String PATH_ATTR = "filename";
    private String  m_filePath;


    /**
     *  default constructor.
     */
    public TABIsRasterRequest() {
    }

    /**
     *  Specific constructor.
     *  @param filePath absolute path to a MapInfo Tab file.
     */
    public TABIsRasterRequest(String filePath) {
        m_filePath = filePath;
    }

    /**
     * Get the absolute path to a MapInfo Tab file.
     */
    public String getFilePath() {
        return m_filePath;
    }

    /**
     *
     * @param obj Object to compare
     * @return true if equal
     */
    public boolean equals(Object obj) {
        boolean isEquals = super.equals(obj);

        if(isEquals) {
            TABIsRasterRequest tabRequest = (TABIsRasterRequest)obj;

            isEquals = getFilePath().equals(tabRequest.getFilePath());

        }

        return isEquals;
    }

    /**
     * Hashcode for this obect
     */
    public int hashCode() {
        return super.hashCode() + getFilePath().hashCode();
    }

    public MJMResponse process() throws Exception {
        return new TABIsRasterResponse(TABUtil.tabReferencesRaster(m_filePath));
    }

    /**
     * Writes out the data for this request to a modellable element
     *
     * @return a JDOM element with the data from this request
     */
    public Element writeData() throws JDOMException {

        Element dataElem = new Element("data");

        Element filePathElem = new Element(FILE_TAG);

        filePathElem.setAttribute(PATH_ATTR, m_filePath);
        dataElem.addContent(filePathElem);
        return dataElem;
    }

    /**
     * Reads from a modellable element to instantiate a request
     *
     * @param dataElem a JDOM element containing the data for this request
     */
    public void readData(Element dataElem) throws JDOMException {

        Element filePathElem = dataElem.getChild(FILE_TAG);
        m_filePath = filePathElem.getAttributeValue(PATH_ATTR);
    }
}
