package com.zalberio.mjm.io;

/**
 * <p>Title: com.zalberio.mjm.io.AllowedPanelsRequest</p>
 * <p>Description: Used to request the class names of allowed
 * panel/modules on this server.</p>
 *
 */
public class AllowedPanelsRequest extends ServerSideRequest {
    public AllowedPanelsRequest() {
    }
}
