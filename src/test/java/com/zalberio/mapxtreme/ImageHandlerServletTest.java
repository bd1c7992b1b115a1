/*
 * Runs the image handler inside an embedded web app without the front servlet: Forwarder puts the
 * JPEG and WBMP settings into the context once, then for each POST parses the XML body into a
 * request attribute, marks the request as a MapImageRequest and forwards by servlet name. Every
 * test builds its request with post, so all of them carry transaction id t42, and most decode the
 * body with ImageIO and check the size and the centre colour through assertImage. The server is
 * started once before the first test and stopped after the last, so all tests share one Forwarder
 * and its context settings. The WBMP test alone calls ImageUtil directly and never touches the
 * server.
 */
package com.zalberio.mapxtreme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.test.WebAppServer;
import com.zalberio.xmlprot.XMLUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The map image handler as the container runs it once MapXtremeServlet has
 * forwarded a MapImageRequest: a test servlet sets the request and context
 * attributes that MapXtremeServlet sets, then forwards to "mxtj_image".
 */
public class ImageHandlerServletTest
{
    /**
     * Set by start before any test runs and stopped by stop after the last one.
     */
    private static WebAppServer m_server;

    /**
     * Stands where MapXtremeServlet stands behind its registration check.
     */
    public static class Forwarder extends HttpServlet
    {
        public void init() throws ServletException
        {
            // These are context attributes, so they are set once at init and seen by every
            // forwarded request. The threshold of 127 is what turns the dark blue background of
            // the format test black in WBMP.
            getServletContext().setAttribute("com.zalberio.mapxtreme.jpegquality", Integer.valueOf(75));
            getServletContext().setAttribute("com.zalberio.mapxtreme.wbmpthreshold", Integer.valueOf(127));
            getServletContext().setAttribute("com.zalberio.mapxtreme.wbmptype", Integer.valueOf(0));
        }

        protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException
        {
            // A body that does not parse becomes a ServletException, so the container reports an
            // error instead of forwarding a request that has no req_data.
            try
            {
                // This reads the input stream, so the handler gets the parsed Document rather than
                // the raw body.
                req.setAttribute("com.zalberio.mapxtreme.req_data",
                        XMLUtils.createSAXBuilder(false).build(req.getInputStream()));
            }
            catch (Exception e)
            {
                throw new ServletException(e);
            }
            req.setAttribute("com.zalberio.mapxtreme.request_type", "MapImageRequest");
            // Forwarding by name needs no URL mapping for the handler. The response must still be
            // uncommitted at this point, so nothing may be written to it above.
            getServletContext().getNamedDispatcher("mxtj_image").forward(req, resp);
        }
    }

    @BeforeClass
    public static void start() throws Exception
    {
        m_server = WebAppServer.withServlet(Forwarder.class, "/forward");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        m_server.stop();
    }

    /**
     * Joins the envelope by plain string concatenation without escaping. conditions is raw XML
     * placed after ImageSize inside ImageConditions, and fault sets FaultResponseFormat. For
     * example, ("XML", "image/png", 40, 30, "") sends a 40 × 30 PNG request with no extra
     * conditions.
     */
    private static WebAppServer.Response post(String fault, String format, int width, int height, String conditions)
        throws IOException
    {
        String body = "<RequestEnvelope><MapImageRequest><MapImageResponseConstraints FaultResponseFormat=\""
                + fault + "\"/><ImageConditions><ImageFormat>" + format + "</ImageFormat><ImageSize><ImageWidth>"
                + width + "</ImageWidth><ImageHeight>" + height + "</ImageHeight></ImageSize>" + conditions
                + "</ImageConditions></MapImageRequest></RequestEnvelope>";
        Map headers = Collections.singletonMap("MI_XMLProtocolTransactionId", "t42");
        return m_server.send("POST", "/forward", headers, body.getBytes(StandardCharsets.UTF_8));
    }

    private static BufferedImage image(byte[] bytes) throws IOException
    {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Checks the size, then compares the centre pixel channel by channel with a tolerance of 8, so
     * lossy JPEG and palette rounding still pass. For 40 × 30 the sampled pixel is (20, 15).
     * Shifts 0, 8 and 16 select blue, green and red. Alpha is not compared.
     */
    private static void assertImage(BufferedImage image, int width, int height, int rgb)
    {
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        int found = image.getRGB(width / 2, height / 2);
        for (int shift = 0; shift < 24; shift += 8)
        {
            // The ints widen to the double form of assertEquals, whose last argument is the
            // allowed difference. The message shows the pixel found, in hex.
            assertEquals(Integer.toHexString(found), (rgb >> shift) & 0xFF, (found >> shift) & 0xFF, 8);
        }
    }

    @Test
    public void imagesOfTheRequestedSizeInTheBackgroundColour() throws Exception
    {
        // Each format is sent with the same size and colour, so only the encoding changes from one
        // pass to the next.
        String[] formats = {"image/png", "image/jpeg", "image/gif", "image/wbmp", "image/bmp"};
        for (int i = 0; i < formats.length; i++)
        {
            WebAppServer.Response r = post("XML", formats[i], 40, 30, "<BackgroundColor>#2040E0</BackgroundColor>");
            // The content type must equal the format string exactly, with no parameters added.
            assertEquals(formats[i], r.m_contentType);
            assertEquals("t42", r.header("MI_XMLProtocolTransactionId"));
            // WBMP is black and white: the dark blue falls below the threshold
            assertImage(image(r.m_body), 40, 30, formats[i].equals("image/wbmp") ? 0x000000 : 0x2040E0);
        }
    }

    @Test
    public void inchesAtAResolution() throws Exception
    {
        // With PaperUnit 72.0 the sizes are taken in inches at the given resolution: 2 × 150 = 300
        // and 1 × 150 = 150 pixels.
        WebAppServer.Response r = post("XML", "image/png", 2, 1,
                "<PaperUnit>72.0</PaperUnit><Resolution>150</Resolution><BackgroundColor>#00FF00</BackgroundColor>");
        assertImage(image(r.m_body), 300, 150, 0x00FF00);
        // a pixel is a point: at twice the default resolution the image is twice as large
        r = post("XML", "image/png", 100, 50, "<Resolution>144</Resolution>");
        // 100 × 144 / 72 = 200 and 50 × 144 / 72 = 100. With no BackgroundColor the centre comes
        // back white.
        assertImage(image(r.m_body), 200, 100, 0xFFFFFF);
    }

    @Test
    public void multipartSendsAnIntermediateAndAFinalImage() throws Exception
    {
        // No conditions are sent, so the final part has a white background.
        WebAppServer.Response r = post("XML", "multipart/x-mixed-replace; type=image/png", 20, 10, "");
        assertTrue(r.m_contentType, r.m_contentType.startsWith("multipart/x-mixed-replace"));
        // ISO-8859-1 maps each byte to one char, so index positions in text are also byte offsets
        // into m_body. The arraycopy below depends on that.
        String text = new String(r.m_body, StandardCharsets.ISO_8859_1);
        String part = "--imagesection\r\nContent-type: image/png\r\nlength: ";
        int last = text.lastIndexOf(part);
        // A later last match than the first one proves there are at least two parts: an
        // intermediate image before the final one.
        assertTrue(last > text.indexOf(part));
        assertTrue(text.endsWith("--imagesection--\r\n"));
        // The header block of the final part ends at the first blank line after it. start is the
        // first byte of the image, and the digits of the length lie between the prefix and start -
        // 4.
        int start = text.indexOf("\r\n\r\n", last) + 4;
        int length = Integer.parseInt(text.substring(last + part.length(), start - 4));
        byte[] png = new byte[length];
        // Exactly length bytes are copied, which leaves the closing boundary out of the PNG.
        System.arraycopy(r.m_body, start, png, 0, length);
        assertImage(image(png), 20, 10, 0xFFFFFF);
    }

    @Test
    public void encodedImageInXml() throws Exception
    {
        WebAppServer.Response r = post("XML", "application/encodedimage+xml;image/png", 20, 10,
                "<BackgroundColor>#FF0000</BackgroundColor>");
        // Here the response is XML rather than an image: the Image element names the format in an
        // attribute and carries the picture as Base64 text.
        Element image = parse(r).getRootElement().getChild("MapImageResponse").getChild("Image");
        assertEquals("image/png", image.getAttributeValue("ImageFormat"));
        // getTextTrim drops the whitespace around the Base64 text before it is decoded.
        assertImage(image(Base64.getDecoder().decode(image.getTextTrim())), 20, 10, 0xFF0000);
    }

    @Test
    public void svgOfTheRequestedSize() throws Exception
    {
        WebAppServer.Response r = post("XML", "image/svg+xml", 3, 2, "<PaperUnit>72.0</PaperUnit>");
        assertEquals("image/svg+xml", r.m_contentType);
        Element svg = parse(r).getRootElement();
        assertEquals("svg", svg.getName());
        // 3 inches × 72 = 216 and 2 × 72 = 144 at the default resolution. SVG sizes are given as
        // attribute text, not as pixels of a raster.
        assertEquals("216", svg.getAttributeValue("width"));
        assertEquals("144", svg.getAttributeValue("height"));
    }

    @Test
    public void faultInXmlAndInHtml() throws Exception
    {
        // An unknown format with an XML fault format comes back as text/xml. The header names the
        // fault, and the transaction id is still echoed.
        WebAppServer.Response r = post("XML", "image/nosuch", 20, 10, "");
        assertEquals("text/xml", r.m_contentType);
        assertEquals("MapImageFaultResponse", r.header("MI_XMLProtocolResponse"));
        assertEquals("t42", r.header("MI_XMLProtocolTransactionId"));
        Element fault = parse(r).getRootElement().getChild("MapImageFaultResponse");
        assertTrue(fault.getChildText("Message").indexOf("image/nosuch") >= 0);

        r = post("HTML", "image/png", 20, 10, "<BackgroundColor>none</BackgroundColor>");
        assertTrue(r.m_contentType, r.m_contentType.startsWith("text/html"));
        // The colour "none" is not a number, so parsing it fails with the standard
        // NumberFormatException message. The HTML fault page shows that message with its quotes
        // escaped.
        assertTrue(r.text(), r.text().indexOf("<P>For input string: &quot;none&quot;</P>") >= 0);
    }

    @Test
    public void numberOfColoursAndGifTransparency() throws Exception
    {
        BufferedImage binary = image(post("XML", "image/png", 8, 8, "<NumberOfColors>0</NumberOfColors>").m_body);
        // NumberOfColors 0 comes back as a 1-bit PNG, and 256 as an 8-bit indexed one.
        assertEquals(1, binary.getColorModel().getPixelSize());
        BufferedImage indexed = image(post("XML", "image/png", 8, 8, "<NumberOfColors>256</NumberOfColors>").m_body);
        assertEquals(8, indexed.getColorModel().getPixelSize());

        BufferedImage gif = image(post("XML", "image/gif", 8, 8, "<Transparency>0.0</Transparency>").m_body);
        // >>> 24 gives the alpha byte without sign extension: 0 with Transparency 0.0, and 0xFF
        // when no transparency is asked for.
        assertEquals(0, gif.getRGB(4, 4) >>> 24);
        gif = image(post("XML", "image/gif", 8, 8, "").m_body);
        assertEquals(0xFF, gif.getRGB(4, 4) >>> 24);
    }

    @Test
    public void wbmpThresholdAndDither() throws Exception
    {
        // A uniform 20 × 20 image of grey level 100 (0x64), so 400 pixels in all.
        BufferedImage grey = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 20; y++)
        {
            for (int x = 0; x < 20; x++)
            {
                grey.setRGB(x, y, 0x646464);
            }
        }
        // With type 0 a pixel is white only above the threshold: 100 is below 127, giving no white
        // pixels, and above 99, giving all 400.
        assertEquals(0, whites(grey, 0, 127));
        assertEquals(400, whites(grey, 0, 99));
        int dithered = whites(grey, 1, 127);
        // grey 100 of 255 dithers to about 39 % white
        assertTrue(String.valueOf(dithered), dithered > 140 && dithered < 175);
    }

    /**
     * Encodes to WBMP in memory, reads it back with ImageIO and counts the pixels whose RGB bits
     * are all set. Alpha is masked off.
     */
    private static int whites(BufferedImage image, int type, int threshold) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageUtil.toStreamAsWbmp(out, image, type, threshold);
        BufferedImage wbmp = image(out.toByteArray());
        int count = 0;
        for (int y = 0; y < wbmp.getHeight(); y++)
        {
            for (int x = 0; x < wbmp.getWidth(); x++)
            {
                count += (wbmp.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
            }
        }
        return count;
    }

    private static Document parse(WebAppServer.Response r) throws Exception
    {
        return XMLUtils.createSAXBuilder(false).build(new ByteArrayInputStream(r.m_body));
    }
}
