/*
 * Renders a map image request, held as a JDOM document in a request attribute, and writes the
 * result to the HTTP response. service finds the fault format, then sendResponse picks one of four
 * paths by image format: a multipart stream of progressive images, an XML envelope holding the
 * encoded image, SVG, or a single raster image. The raster paths size a BufferedImage from the
 * request, rewrite the request's size into pixels, scale the graphics to the DPI and render with
 * LocalRenderer. encodeImage and imageToStream then encode the pixels by MIME type. Failures are
 * logged and, when a fault format is known, answered in XML or HTML.
 */
package com.zalberio.mapxtreme;

import com.zalberio.graphics.LocalRenderer;
import com.zalberio.graphics.RenderEvent;
import com.zalberio.graphics.RenderListener;
import com.zalberio.graphics.image.ImageUtil;
import com.zalberio.graphics.svg.SvgRenderer;
import com.zalberio.mapj.MXJLog;
import com.zalberio.mapj.VersionInfo;
import com.zalberio.unit.PaperUnit;
import com.zalberio.util.MultiPartImageMimeType;
import com.zalberio.xml.XMLWriter;
import com.zalberio.xmlprot.ErrorResponseFormat;
import com.zalberio.xmlprot.MIMEToJava;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.XMLUtils;
import com.zalberio.xmlprot.mxtj.EnvelopeComposer;
import com.zalberio.xmlprot.mxtj.JDOMComposer;
import com.zalberio.xmlprot.mxtj.MapImageRequest;
import com.zalberio.xmlprot.mxtj.MapImageResponseComposer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.TooManyListenersException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.jdom.Document;
import org.jdom.Element;

public class ImageHandlerServlet extends HttpServlet {
    private static final Log LOG = MXJLog.getLog(ImageHandlerServlet.class.getName());

    /**
     * Image formats beginning with this prefix take the encoded-image path, and the text after the
     * prefix names the inner image type.
     */
    private static final String ENCODED_IMAGE_MIME_TYPE = "application/encodedimage+xml";
    /**
     * The boundary token must match between the Content-Type header in MULTIPART_MIME_TYPE and the
     * section and end delimiters written to the stream, so all three are built from it.
     */
    private static final String BOUNDARY = "imagesection";
    private static final String SECTION_BOUNDARY = "--" + BOUNDARY;
    private static final String MULTIPART_MIME_TYPE = "multipart/x-mixed-replace; boundary=\"" + BOUNDARY + "\"";
    private static final String CONTENT_TYPE = "Content-type: ";
    private static final String END_BOUNDARY = "--" + BOUNDARY + "--";

    // The XML encoding (e.g. ISO-8859-1 or UTF-8)
    private static final String m_xmlEncoding = XMLUtils.getXmlEncoding();

    /**
     * Initializes the servlet.
     *
     * @param config a ServletConfig object containing the servlet's
     *               configuration and initialization parameters
     * @throws ServletException if an exception has occurred that interferes with the servlet's normal operation
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        if (LOG.isInfoEnabled()) {
            LOG.info(new StringBuffer().append("(IHS) XML encoding: ").append(m_xmlEncoding).toString());
        }
    }

    /**
     * Handles a map image request. Errors are logged and, if the request names a fault
     * response format, reported to the client in that format.
     *
     * @param request  an HttpServletRequest object that contains the request the client has made of the
     *                 servlet
     * @param response an HttpServletResponse object that contains the response the servlet sends to the
     *                 client
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        Document xmlDoc = null;
        ErrorResponseFormat fmt = null;

        try {
            // The parsed request must already be stored under this attribute, because this servlet
            // does not parse the request body itself.
            xmlDoc = (Document) request.getAttribute("com.zalberio.mapxtreme.req_data");

            // Missing data is thrown into the catch below, where it is only logged because no
            // fault format is known yet.
            if (xmlDoc == null) {
                throw new ServletException("No request data found");
            }

            Element responseConstraints =
                    xmlDoc.getRootElement()
                            .getChild("MapImageRequest")
                            .getChild("MapImageResponseConstraints");
            // The fault format is read before rendering so that any later failure can be reported
            // in it; without a constraints element fmt stays null and errors produce no response
            // body.
            if (responseConstraints != null) {
                fmt = ErrorResponseFormat.valueOf(responseConstraints.getAttribute("FaultResponseFormat").getValue());
            }

            sendResponse(xmlDoc, request, response);
        } catch (Exception e) {
            if (LOG.isErrorEnabled()) {
                LOG.error(new StringBuffer("(IHS) ").append(e.getMessage()).toString(), e);
            }
            // The fault response is tried in its own block so that a failure while writing it, for
            // example once the response is committed, is logged rather than thrown from service.
            try {
                if (fmt != null) {
                    handleErrorResponse(fmt, e, response, request.getHeader("MI_XMLProtocolTransactionId"));
                }
            } catch (Exception e2) {
                if (LOG.isErrorEnabled()) {
                    LOG.error("(IHS) Error sending error response:", e2);
                }
            }
        }
    }

    public void sendResponse(Document xmlDoc, HttpServletRequest request, HttpServletResponse response) throws Exception {
        long startTime = 0;
        if (LOG.isInfoEnabled()) {
            startTime = System.currentTimeMillis();
        }

        Element mapImageRequest = xmlDoc.getRootElement().getChild("MapImageRequest");

        String transaction_id = request.getHeader("MI_XMLProtocolTransactionId");

        MapImageRequest mapRequest = new MapImageRequest(mapImageRequest);

        String imageFormat = mapRequest.getImageFormat();
        // The checks run in order: a multipart format wins, then any format starting with the
        // encoded-image prefix, then exact SVG, and every other format is treated as a plain
        // raster MIME type.
        boolean bMultipart = MultiPartImageMimeType.isValid(imageFormat);
        boolean bEncodedImage = imageFormat.startsWith(ENCODED_IMAGE_MIME_TYPE);
        boolean svg = ("image/svg+xml".equals(imageFormat));

        if (bMultipart) {
            sendProgressiveImageResponse(request, response, mapRequest, transaction_id);
        }
        else if (bEncodedImage) {
            sendEncodedImageResponse(request, response, mapRequest, transaction_id);
        }
        else if (svg) {
            sendSvgResponse(request, response, mapRequest, transaction_id);
        }
        else {
            sendImageResponse(request, response, mapRequest, transaction_id);
        }

        // startTime is recorded and the elapsed time is logged under the same info-level check, so
        // the timing is computed from a real start time.
        if (LOG.isInfoEnabled()) {
            double endTime = System.currentTimeMillis();
            double secs = (endTime - startTime) / 1000.0;
            LOG.info(new StringBuffer("Image generated in ").append(secs).append(" seconds.").toString());
        }
    }

    private void sendSvgResponse(HttpServletRequest request,
                                 HttpServletResponse response,
                                 MapImageRequest imageRequest,
                                 String transaction_id) throws Exception {
        long startTime = 0;
        if (LOG.isInfoEnabled()) {
            startTime = System.currentTimeMillis();
        }
        // SVG is rendered from the whole request document, the parent of the MapImageRequest
        // element, with no raster image and no DPI scaling.
        SvgRenderer renderer = new SvgRenderer();
        renderer.setInvokingUrl(request.getRequestURL().toString());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Started rendering to SVG.");
        }
        renderer.render(imageRequest.getMapImageRequest().getParent());
        response.setContentType("image/svg+xml");
        // Echoing the transaction id lets the client match the response to its request; headers
        // are added before the body is written.
        if (transaction_id != null) {
            response.addHeader("MI_XMLProtocolTransactionId", transaction_id);
        }
        boolean compress = false;
        // The SVG is written uncompressed, after the content type has been set, since headers must
        // precede the body.
        renderer.toStream(response.getOutputStream(), compress, false);
        response.flushBuffer();
        if (LOG.isInfoEnabled()) {
            double endTime = System.currentTimeMillis();
            double secs = (endTime - startTime) / 1000.0;
            LOG.info(new StringBuffer().append("SVG Image generated in ").append(secs).append(" seconds.").toString());
        }
    }

    /*
     * The image is encoded into a buffer first so that its size is known
     * before anything is written to the output stream.
     */
    private void encodeImage(BufferedImage image,
                             boolean bMultipart,
                             String imageType,
                             boolean bIntraServlet,
                             HttpServletResponse response,
                             ServletOutputStream outputStream,
                             Color backColor,
                             double transparency) throws Exception {
        // Encoding into memory first lets the byte count go into the section's length line or the
        // Content-Length header before any image bytes are sent.
        ByteArrayOutputStream bufferedStream = new ByteArrayOutputStream(10000);
        imageToStream(bufferedStream, image, imageType, backColor, transparency);

        try {
            // multipart sections carry their own headers; a single image sets the content length
            if (bMultipart) {
                // Each multipart section is the boundary line, a Content-type line, an optional
                // length line, a blank line and then the image bytes.
                outputStream.println(SECTION_BOUNDARY);
                outputStream.println(new StringBuffer().append(CONTENT_TYPE).append(imageType).toString());
                if (LOG.isDebugEnabled()) {
                    LOG.debug(new StringBuffer("Intermediate image size of multipart: ").append(bufferedStream.size()).toString());
                }
                // The length line is left out when the request was forwarded within the servlet
                // container.
                if (!bIntraServlet) {
                    outputStream.println(new StringBuffer().append("length: ").append(bufferedStream.size()).toString());
                }
                outputStream.println();
            }
            else {
                // For a single image the header carries the exact encoded size; for example, 10240
                // buffered bytes give a Content-Length of 10240.
                response.setContentLength(bufferedStream.size());
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer("Image size: ").append(bufferedStream.size()).toString());
            }
            bufferedStream.writeTo(outputStream);

            // Flushing sends each section to the client at once, which is what lets a multipart
            // client show intermediate images.
            response.flushBuffer();
        } catch (IOException ioe) {
            try {
                bufferedStream.close();
                bufferedStream = null;
            } catch (Exception e) {
                bufferedStream = null;
            } finally {
                bufferedStream = null;
            }

            if (LOG.isErrorEnabled()) {
                LOG.error(ioe.getMessage(), ioe);
            }

            // The caught IOException is logged above and replaced by one whose message tells the
            // caller the client connection may be gone.
            throw new IOException("Can't send back image data - the connection may have been terminated by the client.");
        }
    }

    private void handleErrorResponse(ErrorResponseFormat responseFormat,
                                     Exception e,
                                     HttpServletResponse response,
                                     String transaction_id) throws Exception {
        // Protocol headers are added first, for both formats, so they are present before the body
        // commits the response.
        response.addHeader("MI_XMLProtocolResponse", "MapImageFaultResponse");
        response.addHeader("MI_XMLProtocolVersion", ProtocolRequestType.mapImage.getCurrentVersionHeader());
        if (transaction_id != null) {
            response.addHeader("MI_XMLProtocolTransactionId", transaction_id);
        }

        // Only the XML and HTML formats get a body; any other format sends just the headers.
        if (responseFormat == ErrorResponseFormat.XML) {
            response.setContentType("text/xml");
            // The exception message becomes the fault text inside a mapImage fault envelope.
            JDOMComposer resp = EnvelopeComposer.createFaultResponse(ProtocolRequestType.mapImage, e.getMessage(), null);
            OutputStream os = response.getOutputStream();
            resp.toStream(os, m_xmlEncoding);
            os.flush();

        }
        else if (responseFormat == ErrorResponseFormat.HTML) {
            response.setContentType("text/html;charset=" + m_xmlEncoding);
            // The MIME charset name is mapped to a Java encoding name for the writer, while the
            // Content-Type header keeps the MIME name.
            String enc = MIMEToJava.getJavaEncoding(m_xmlEncoding);
            Writer writer = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), enc));
            XMLWriter xmlwriter = new XMLWriter(writer);
            xmlwriter.openElement("HTML");
            xmlwriter.openElement("HEAD");
            xmlwriter.fastElement("TITLE", new StringBuffer().append("MapXtreme Java ").append(VersionInfo.getFullVersion()).append(" Fault Response").toString());
            xmlwriter.closeElement("HEAD");
            xmlwriter.openElement("BODY");
            xmlwriter.fastElement("H1", new StringBuffer().append("MapXtreme Java ").append(VersionInfo.getFullVersion()).append(" Fault Response").toString());
            xmlwriter.fastElement("P", e.getMessage());
            xmlwriter.closeElement("BODY");
            xmlwriter.closeElement("HTML");
            // Flushing the buffered writer pushes the page to the response; the writer itself is
            // not closed.
            writer.flush();
        }
    }

    /**
     * Uses the output resolution specified in the MapImageRequest to create an image of the correct size.  The
     * size is taken as given if the PaperUnit is PIXEL at the default resolution, otherwise it is converted
     * to inches and multiplied by the requested DPI.
     *
     * @param imageRequest the map image request
     * @return the image to render into
     */
    private static final BufferedImage createBufferedImage(MapImageRequest imageRequest) {
        // Reads ImageWidth and ImageHeight before cookImageRequest rewrites them, so callers must
        // call this method first.
        Element imageSize = imageRequest.getMapImageRequest().getChild("ImageConditions").getChild("ImageSize");
        int imageSizeHorizontal;
        int imageSizeVertical; // in imageRequest's PaperUnit
        double imageSizeInInches_H;
        double imageSizeInInches_V;

        imageSizeHorizontal = Integer.parseInt(imageSize.getChild("ImageWidth").getTextTrim());
        imageSizeVertical = Integer.parseInt(imageSize.getChild("ImageHeight").getTextTrim());

        // compute the size in pixels if necessary
        if (!(imageRequest.getPaperUnit().equivalent(PaperUnit.PIXEL) && (imageRequest.getDPI() == PaperUnit.INCH.getPointsPerUnit()))) {
            imageSizeInInches_H = PaperUnit.convert(imageSizeHorizontal, imageRequest.getPaperUnit(), PaperUnit.INCH);
            imageSizeInInches_V = PaperUnit.convert(imageSizeVertical, imageRequest.getPaperUnit(), PaperUnit.INCH);

            imageSizeHorizontal = (int) Math.round(imageSizeInInches_H * imageRequest.getDPI());
            imageSizeVertical = (int) Math.round(imageSizeInInches_V * imageRequest.getDPI());
        }

        // A count of 0 selects a binary image, any other count below 257 an indexed one, and the
        // rest ARGB; for example, 256 gives TYPE_BYTE_INDEXED and 300 gives TYPE_INT_ARGB.
        int numberOfColors = imageRequest.getNumberOfColors();
        int imageType;
        if (numberOfColors == 0) {
            imageType = BufferedImage.TYPE_BYTE_BINARY;
        }
        else if (numberOfColors < 257) {
            imageType = BufferedImage.TYPE_BYTE_INDEXED;
        }
        else {
            imageType = BufferedImage.TYPE_INT_ARGB;
        }

        return new BufferedImage(imageSizeHorizontal, imageSizeVertical, imageType);
    }

    /**
     * Change the MapImageRequest so that it has PaperUnit PIXEL.
     *
     * @param imageRequest the map image request to modify
     */
    private static void cookImageRequest(MapImageRequest imageRequest) {
        // Requests already in PIXEL units are left unchanged.
        if (!imageRequest.getPaperUnit().equivalent(PaperUnit.PIXEL)) {
            Element imageConditions = imageRequest.getMapImageRequest().getChild("ImageConditions");
            Element imageSize = imageConditions.getChild("ImageSize");
            int imageSizeHorizontal = Integer.parseInt(imageSize.getChild("ImageWidth").getTextTrim());
            int imageSizeVertical = Integer.parseInt(imageSize.getChild("ImageHeight").getTextTrim());
            double imageSizeInInches_H = PaperUnit.convert(imageSizeHorizontal, imageRequest.getPaperUnit(), PaperUnit.INCH);
            double imageSizeInInches_V = PaperUnit.convert(imageSizeVertical, imageRequest.getPaperUnit(), PaperUnit.INCH);

            // The new size is the size in inches times INCH's points per unit, so the renderer
            // works in these coordinates while the graphics scale maps them onto the DPI-sized
            // image.
            int pixelSizeHorizontal = (int) Math.round(imageSizeInInches_H * PaperUnit.INCH.getPointsPerUnit());
            int pixelSizeVertical = (int) Math.round(imageSizeInInches_V * PaperUnit.INCH.getPointsPerUnit());

            imageSize.getChild("ImageWidth").setText(Integer.toString(pixelSizeHorizontal));
            imageSize.getChild("ImageHeight").setText(Integer.toString(pixelSizeVertical));

            // The PaperUnit text is replaced so that later readers of the request see pixel units;
            // this changes the request element in place.
            imageConditions.getChild("PaperUnit").setText(Double.toString(PaperUnit.PIXEL.getPointsPerUnit()));
        }
    }

    private void sendImageResponse(HttpServletRequest request,
                                   HttpServletResponse response,
                                   MapImageRequest imageRequest,
                                   String transaction_id) throws Exception {
        // Must run before cookImageRequest, which overwrites the size and unit that
        // createBufferedImage reads.
        BufferedImage image = createBufferedImage(imageRequest);

        cookImageRequest(imageRequest);

        Graphics2D graphics = image.createGraphics();
        // The scale is DPI over INCH's points per unit; for example, a DPI twice that value gives
        // a scale of 2, so drawing at the cooked pixel size fills the larger image.
        if (imageRequest.getDPI() != PaperUnit.INCH.getPointsPerUnit()) {
            double resolution = imageRequest.getDPI() / PaperUnit.INCH.getPointsPerUnit();
            graphics.scale(resolution, resolution);
        }

        LocalRenderer renderer = new LocalRenderer(graphics);

        renderer.setInvokingUrl(request.getRequestURL().toString());
        if (LOG.isDebugEnabled()) {
            LOG.debug("Started rendering");
        }
        try {
            String imageType = imageRequest.getImageFormat();

            // Rendering happens before any header is set, so a render failure reaches service
            // while the response is still uncommitted and a fault body can still be sent.
            renderer.render(imageRequest.getMapImageRequest().getParent());

            response.setContentType(imageType);
            if (transaction_id != null) {
                response.addHeader("MI_XMLProtocolTransactionId", transaction_id);
            }
            // Neither multipart nor intra-servlet, so the whole image goes out as one body with a
            // Content-Length.
            encodeImage(image, false, imageType, false, response, response.getOutputStream(),
                    imageRequest.getBackgroundColor(), imageRequest.getTransparency());
        }
        finally {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Finished rendering");
            }
            // The finally block disposes the graphics and flushes the image whether rendering or
            // encoding succeeded or threw.
            if (graphics != null) {
                graphics.dispose();
                graphics = null;
            }
            if (image != null) {
                image.flush();
                image = null;
            }
        }
    }

    /**
     * Sends the image as a multipart response, writing an intermediate image at each
     * render update and the final image when rendering is done.
     *
     * @param request
     * @param response
     * @param imageRequest
     * @param transaction_id
     * @throws IOException
     * @throws Exception
     */
    private void sendProgressiveImageResponse(HttpServletRequest request,
                                              final HttpServletResponse response,
                                              MapImageRequest imageRequest,
                                              String transaction_id) throws IOException, Exception {
        final Color backgroundColor = imageRequest.getBackgroundColor();
        final double transparency = imageRequest.getTransparency();
        // The multipart MIME type supplies both the inner image type of each section and the
        // listener's notification interval.
        final MultiPartImageMimeType multiPartImageMimeType = MultiPartImageMimeType.valueOf(imageRequest.getImageFormat());

        // Unlike the single-image path, the multipart header and output stream are set up before
        // rendering, since sections are written while rendering runs.
        response.setContentType(MULTIPART_MIME_TYPE);
        if (transaction_id != null) {
            response.addHeader("MI_XMLProtocolTransactionId", transaction_id);
        }
        final ServletOutputStream os = response.getOutputStream();

        final BufferedImage image = createBufferedImage(imageRequest);

        cookImageRequest(imageRequest);

        Graphics2D graphics = image.createGraphics();

        if (imageRequest.getDPI() != PaperUnit.INCH.getPointsPerUnit()) {
            double resolution = imageRequest.getDPI() / PaperUnit.INCH.getPointsPerUnit();
            graphics.scale(resolution, resolution);
        }

        final LocalRenderer renderer = new LocalRenderer(graphics);
        renderer.setInvokingUrl(request.getRequestURL().toString());

        if (LOG.isDebugEnabled()) {
            LOG.debug("Started rendering");
        }
        try {
            // A non-null forward attribute marks a request passed on inside the container, and its
            // sections omit the length line.
            final boolean bIntraServlet = request.getAttribute("com.zalberio.mapxtreme.forward") != null;

            try {
                RenderListener listener = new RenderListener() {

                    public void begin(RenderEvent event) {
                    }

                    // Each update encodes the partly drawn image as one more section, reading the
                    // same image the renderer keeps drawing into.
                    public void update(RenderEvent event) {
                        try {
                            encodeImage(image, true, multiPartImageMimeType.getImageType(), bIntraServlet,
                                    response, os, backgroundColor, transparency);
                        }
                        catch (Exception e) {
                            // If a section cannot be written, for example when the connection is
                            // closed, rendering is interrupted so no more work is done, and the
                            // error is logged rather than thrown because it occurs inside the
                            // renderer's callback.
                            try {
                                renderer.interrupt();
                            } catch (Exception e2) {
                                //NOOP
                            }
                            if (LOG.isFatalEnabled()) {
                                LOG.fatal("Failure to encode multipart image", e);
                            }
                        }
                    }

                    public void end(RenderEvent event) {
                    }

                    // The interval from the multipart MIME type sets how often the renderer calls
                    // update.
                    public int getNotificationRate() {
                        return multiPartImageMimeType.getInterval();
                    }
                };

                // The listener must be registered before render for any intermediate section to be
                // sent.
                renderer.addRenderListener(listener);
            } catch (TooManyListenersException e) {
                //better not happen!
                throw new RuntimeException(e);
            }

            // After rendering, the finished image is sent as the last section, followed by the
            // closing boundary that ends the multipart stream.
            renderer.render(imageRequest.getMapImageRequest().getParent());
            encodeImage(image, true, multiPartImageMimeType.getImageType(), bIntraServlet,
                    response, os, backgroundColor, transparency);

            os.println(END_BOUNDARY);
        }
        finally {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Finished rendering");
            }
            if (graphics != null) {
                graphics.dispose();
                graphics = null;
            }
            if (image != null) {
                image.flush();
            }
        }
    }

    private void sendEncodedImageResponse(HttpServletRequest request, HttpServletResponse response,
                                          MapImageRequest imageRequest, String transaction_id) throws Exception {
        BufferedImage image = createBufferedImage(imageRequest);

        cookImageRequest(imageRequest);

        Graphics2D graphics = image.createGraphics();

        if (imageRequest.getDPI() != PaperUnit.INCH.getPointsPerUnit()) {
            double resolution = imageRequest.getDPI() / PaperUnit.INCH.getPointsPerUnit();
            graphics.scale(resolution, resolution);
        }

        LocalRenderer renderer = new LocalRenderer(graphics);

        renderer.setInvokingUrl(request.getRequestURL().toString());
        // Overlay images are deferred instead of drawn into the raster, then collected from the
        // renderer and passed to the response composer with the image.
        renderer.setDeferOverlayImages(true);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Started rendering");
        }
        try {
            String imageType = imageRequest.getImageFormat();

            renderer.render(imageRequest.getMapImageRequest().getParent());

            response.setContentType(imageType);
            if (transaction_id != null) {
                response.addHeader("MI_XMLProtocolTransactionId", transaction_id);
            }
            OutputStream os;

            // The inner type is the text after the prefix and one separator character; for
            // example, the prefix, one character, then image/png yields image/png.
            String imageFormat = imageRequest.getImageFormat().substring(ENCODED_IMAGE_MIME_TYPE.length() + 1);
            ByteArrayOutputStream bufferedStream = new ByteArrayOutputStream(8 * 1024);

            // The image is encoded into memory and carried as bytes inside the XML envelope rather
            // than written directly as the body.
            imageToStream(bufferedStream, image, imageFormat, imageRequest.getBackgroundColor(), imageRequest.getTransparency());

            bufferedStream.close();

            MapImageResponseComposer comp = new MapImageResponseComposer(bufferedStream.toByteArray(),
                    imageFormat, renderer.getOverlayImages());

            JDOMComposer composer = EnvelopeComposer.createResponse(ProtocolRequestType.mapImage, comp.build());

            os = response.getOutputStream();
            // The envelope is written in m_xmlEncoding, while the Content-Type header holds the
            // full encoded-image format.
            composer.toStream(os, m_xmlEncoding, false, false);

            os.flush();
        }
        finally {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Finished rendering");
            }
            if (graphics != null) {
                graphics.dispose();
                graphics = null;
            }
            if (image != null) {
                image.flush();
                image = null;
            }
        }
    }

    private final void imageToStream(
            OutputStream stream,
            BufferedImage image,
            final String imageType,
            Color backgroundColor,
            double transparency // 0.0 if the background color is to be used
    ) throws IOException, Exception {

        // The encoder is chosen by exact MIME type string; GIF gets the background color only when
        // transparency is 0.0, and null otherwise.
        if (imageType.equals("image/gif")) {
            ImageUtil.toStreamAsGif(stream, image, transparency == 0.0 ? backgroundColor : null);
        }
        else if (imageType.equals("image/wbmp")) {
            // The WBMP type and threshold, and the JPEG quality below, come from servlet context
            // attributes cast to Integer.
            ServletContext context = getServletConfig().getServletContext();

            ImageUtil.toStreamAsWbmp(stream, image,
                    (Integer) context.getAttribute("com.zalberio.mapxtreme.wbmptype"),
                    (Integer) context.getAttribute("com.zalberio.mapxtreme.wbmpthreshold")
            );
        }
        else if (imageType.equals("image/jpg") || imageType.equals("image/jpeg")) {
            ImageUtil.toStreamAsJpg(stream, image,
                    (Integer) getServletConfig().getServletContext().getAttribute("com.zalberio.mapxtreme.jpegquality")
            );
        }
        else {
            // Any other type goes to the generic MIME-based encoder.
            ImageUtil.toStreamAsMime(stream, image, imageType);
        }
    }
}
