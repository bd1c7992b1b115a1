package com.zalberio.mjm.io;

/**
 * <p>Title: com.zalberio.mjm.io.ContainerInfoRequest</p>
 * <p>Description: Used to request information about the server container.</p>
 */
public class ContainerInfoRequest extends ServerSideRequest {
    public ContainerInfoRequest() {
    }
}
