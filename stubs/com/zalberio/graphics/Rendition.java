// Stand-in: a plain replacement for the renderer's style class, which is not available.
// It holds no style; feature sets of the JDBC point provider hand on null.
package com.zalberio.graphics;

/**
 * Stand-in for the renderer's style type, which feature sets hand on to the renderer.
 */
public class Rendition
{
}
