// Stand-in: a plain replacement for the SVG renderer, which is not available.
package com.zalberio.graphics.svg;

import com.zalberio.unit.PaperUnit;
import com.zalberio.xmlprot.mxtj.MapImageRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;

/**
 * Stand-in for the SVG renderer. It draws no map: it writes an empty SVG
 * document of the requested size, in pixels at the default resolution.
 */
public class SvgRenderer
{
    private static final Namespace SVG = Namespace.getNamespace("http://www.w3.org/2000/svg");

    private Document m_document;

    /**
     * Sets the URL of the servlet that asked for the rendering; this
     * stand-in does not use it.
     *
     * @param url the request URL
     */
    public void setInvokingUrl(String url)
    {
    }

    /**
     * Renders a request into an empty SVG document of its size.
     *
     * @param requestEnvelope the RequestEnvelope holding the MapImageRequest
     * @throws Exception if the request cannot be read
     */
    public void render(Element requestEnvelope) throws Exception
    {
        Element mapImageRequest = requestEnvelope.getChild("MapImageRequest");
        PaperUnit unit = new MapImageRequest(mapImageRequest).getPaperUnit();
        Element size = mapImageRequest.getChild("ImageConditions").getChild("ImageSize");
        Element svg = new Element("svg", SVG);
        svg.setAttribute("width", Long.toString(Math.round(PaperUnit.convert(
                Double.parseDouble(size.getChildTextTrim("ImageWidth")), unit, PaperUnit.PIXEL))));
        svg.setAttribute("height", Long.toString(Math.round(PaperUnit.convert(
                Double.parseDouble(size.getChildTextTrim("ImageHeight")), unit, PaperUnit.PIXEL))));
        m_document = new Document(svg);
    }

    /**
     * Writes the rendered document.
     *
     * @param out where to write
     * @param compress true to write it gzip compressed
     * @param indent true to indent the elements on lines of their own
     * @throws IOException if writing fails
     */
    public void toStream(OutputStream out, boolean compress, boolean indent) throws IOException
    {
        OutputStream target = compress ? new GZIPOutputStream(out) : out;
        XMLOutputter outputter = indent ? new XMLOutputter("  ", true) : new XMLOutputter("", false);
        outputter.output(m_document, target);
        if (compress)
        {
            ((GZIPOutputStream) target).finish();
        }
        target.flush();
    }
}
