// Stand-in: a plain replacement for the renderer's listener, which is not available.
package com.zalberio.graphics;

/**
 * Stand-in for the listener that a renderer tells when rendering begins,
 * makes progress and ends.
 */
public interface RenderListener
{
    /**
     * Called when rendering begins.
     *
     * @param event the event
     */
    void begin(RenderEvent event);

    /**
     * Called when part of the image has been rendered.
     *
     * @param event the event
     */
    void update(RenderEvent event);

    /**
     * Called when rendering ends.
     *
     * @param event the event
     */
    void end(RenderEvent event);

    /**
     * Returns how often the listener wants updates.
     *
     * @return the notification rate
     */
    int getNotificationRate();
}
