// Stand-in: a plain replacement for the renderer's progress event, which is not available.
package com.zalberio.graphics;

import java.util.EventObject;

/**
 * Stand-in for the renderer's progress event: it only names the renderer
 * that sent it.
 */
public class RenderEvent extends EventObject
{
    /**
     * Creates an event.
     *
     * @param source the renderer that sends it
     */
    public RenderEvent(Object source)
    {
        super(source);
    }
}
