package com.zalberio.xmlprot.mxtj;

import com.zalberio.unit.PaperUnit;

import java.awt.Color;

import org.jdom.Element;

/**
 * A map image request: the <code>MapImageRequest</code> element and the
 * image conditions read from its <code>ImageConditions</code> child:
 * <pre>
 * &lt;ImageConditions&gt;
 *   &lt;ImageFormat&gt;image/png&lt;/ImageFormat&gt;
 *   &lt;ImageSize&gt;&lt;ImageWidth&gt;400&lt;/ImageWidth&gt;&lt;ImageHeight&gt;300&lt;/ImageHeight&gt;&lt;/ImageSize&gt;
 *   &lt;PaperUnit&gt;1.0&lt;/PaperUnit&gt;                 points per unit: 1.0 pixels (default), 72.0 inches
 *   &lt;Resolution&gt;72&lt;/Resolution&gt;                 dots per inch (default 72)
 *   &lt;NumberOfColors&gt;16777216&lt;/NumberOfColors&gt;   0 black and white, up to 256 indexed (default 16777216)
 *   &lt;BackgroundColor&gt;#FFFFFF&lt;/BackgroundColor&gt;   (default white)
 *   &lt;Transparency&gt;1.0&lt;/Transparency&gt;           0.0 makes the background colour transparent (default 1.0)
 * &lt;/ImageConditions&gt;
 * </pre>
 */
public class MapImageRequest {

    private final Element m_mapImageRequest;
    private final String m_imageFormat;
    private final PaperUnit m_paperUnit;
    private final int m_dpi;
    private final int m_numberOfColors;
    private final Color m_backgroundColor;
    private final double m_transparency;

    /**
     * Reads a map image request.
     *
     * @param mapImageRequest the MapImageRequest element
     * @throws IllegalArgumentException if it has no ImageConditions or no ImageFormat
     * @throws NumberFormatException if a number or colour cannot be read
     */
    public MapImageRequest(Element mapImageRequest) {
        m_mapImageRequest = mapImageRequest;
        Element conditions = mapImageRequest.getChild("ImageConditions");
        if (conditions == null || conditions.getChildTextTrim("ImageFormat") == null) {
            throw new IllegalArgumentException("MapImageRequest has no ImageConditions with an ImageFormat");
        }
        m_imageFormat = conditions.getChildTextTrim("ImageFormat");
        m_paperUnit = new PaperUnit(Double.parseDouble(text(conditions, "PaperUnit", "1.0")));
        m_dpi = Integer.parseInt(text(conditions, "Resolution", "72"));
        m_numberOfColors = Integer.parseInt(text(conditions, "NumberOfColors", "16777216"));
        m_backgroundColor = Color.decode(text(conditions, "BackgroundColor", "#FFFFFF"));
        m_transparency = Double.parseDouble(text(conditions, "Transparency", "1.0"));
    }

    private static String text(Element parent, String name, String defaultValue) {
        String text = parent.getChildTextTrim(name);
        return text == null ? defaultValue : text;
    }

    /**
     * Returns the MapImageRequest element.
     *
     * @return the element
     */
    public Element getMapImageRequest() {
        return m_mapImageRequest;
    }

    /**
     * Returns the requested image format, a MIME type.
     *
     * @return the format
     */
    public String getImageFormat() {
        return m_imageFormat;
    }

    /**
     * Returns the unit of the image size.
     *
     * @return the paper unit
     */
    public PaperUnit getPaperUnit() {
        return m_paperUnit;
    }

    /**
     * Returns the output resolution.
     *
     * @return dots per inch
     */
    public int getDPI() {
        return m_dpi;
    }

    /**
     * Returns the number of colours of the image.
     *
     * @return 0 for black and white, up to 256 for an indexed image, more for full colour
     */
    public int getNumberOfColors() {
        return m_numberOfColors;
    }

    /**
     * Returns the background colour.
     *
     * @return the colour
     */
    public Color getBackgroundColor() {
        return m_backgroundColor;
    }

    /**
     * Returns the transparency setting: 0.0 when the background colour is to
     * be transparent.
     *
     * @return the transparency
     */
    public double getTransparency() {
        return m_transparency;
    }
}
