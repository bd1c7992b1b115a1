// Stand-in: a plain replacement for the map renderer, which is not available.
package com.zalberio.graphics;

import com.zalberio.xmlprot.mxtj.MapImageRequest;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import org.jdom.Element;

/**
 * Stand-in for the map renderer. It draws no map: it paints the request's
 * background colour over the whole image and tells its one listener that
 * rendering begins, has made progress and ends.
 */
public class LocalRenderer
{
    private Graphics2D m_graphics;
    private RenderListener m_listener;

    /**
     * Creates a renderer that paints with the given graphics.
     *
     * @param graphics the graphics of the image to render into
     */
    public LocalRenderer(Graphics2D graphics)
    {
        m_graphics = graphics;
    }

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
     * Sets whether overlay images are kept apart instead of being drawn;
     * this stand-in draws none.
     *
     * @param defer true to keep them apart
     */
    public void setDeferOverlayImages(boolean defer)
    {
    }

    /**
     * Adds the one listener of this renderer.
     *
     * @param listener the listener
     * @throws TooManyListenersException if a listener was added already
     */
    public void addRenderListener(RenderListener listener) throws TooManyListenersException
    {
        if (m_listener != null)
        {
            throw new TooManyListenersException();
        }
        m_listener = listener;
    }

    /**
     * Asks the renderer to stop telling its listener about progress; this
     * stand-in sends one update only, so there is nothing to stop.
     */
    public void interrupt()
    {
    }

    /**
     * Renders a request: paints its background colour over the whole image.
     *
     * @param requestEnvelope the RequestEnvelope holding the MapImageRequest
     * @throws Exception if the request cannot be read
     */
    public void render(Element requestEnvelope) throws Exception
    {
        MapImageRequest request = new MapImageRequest(requestEnvelope.getChild("MapImageRequest"));
        RenderEvent event = new RenderEvent(this);
        if (m_listener != null)
        {
            m_listener.begin(event);
        }
        AffineTransform transform = m_graphics.getTransform();
        m_graphics.setTransform(new AffineTransform());
        m_graphics.setColor(request.getBackgroundColor());
        m_graphics.fill(m_graphics.getDeviceConfiguration().getBounds());
        m_graphics.setTransform(transform);
        if (m_listener != null)
        {
            m_listener.update(event);
            m_listener.end(event);
        }
    }

    /**
     * Returns the overlay images kept apart from the image; this stand-in
     * keeps none.
     *
     * @return an empty list
     */
    public List getOverlayImages()
    {
        return new ArrayList();
    }
}
