package com.zalberio.xmlprot.mxtj;

import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Builds the MapImageResponse of the encoded-image form: the encoded map
 * image in base64, followed by the overlay images kept apart from it.
 * <pre>
 * &lt;MapImageResponse&gt;
 *   &lt;Image ImageFormat="image/png"&gt;iVBORw0KGgo...&lt;/Image&gt;
 *   &lt;OverlayImage ImageFormat="image/png"&gt;...&lt;/OverlayImage&gt;
 * &lt;/MapImageResponse&gt;
 * </pre>
 */
public class MapImageResponseComposer {

    private byte[] m_image;
    private String m_imageFormat;
    private List m_overlayImages;

    /**
     * Creates the composer.
     *
     * @param image the encoded image
     * @param imageFormat the MIME type it is encoded in
     * @param overlayImages the encoded overlay images (byte arrays in the same format)
     */
    public MapImageResponseComposer(byte[] image, String imageFormat, List overlayImages) {
        m_image = image;
        m_imageFormat = imageFormat;
        m_overlayImages = overlayImages;
    }

    /**
     * Builds the MapImageResponse element.
     *
     * @return the element
     */
    public Element build() {
        Element response = new Element("MapImageResponse");
        response.addContent(imageElement("Image", m_image));
        Iterator it = m_overlayImages.iterator();
        while (it.hasNext()) {
            response.addContent(imageElement("OverlayImage", (byte[]) it.next()));
        }
        return response;
    }

    private Element imageElement(String name, byte[] image) {
        Element elem = new Element(name);
        elem.setAttribute("ImageFormat", m_imageFormat);
        return elem.addContent(Base64.getEncoder().encodeToString(image));
    }
}
