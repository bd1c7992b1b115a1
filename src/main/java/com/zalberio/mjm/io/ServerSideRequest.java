package com.zalberio.mjm.io;

/**
 * The ServerSideRequest class is used to indicate that a request will only
 * ever be used in the server side. Thus, no writeData() or readData() methods
 * are required in this base class marking the request as server-side only.
 */
public abstract class ServerSideRequest extends MJMRequestImpl {

    /**
     * Creates a server-side only request object.
     */
    public ServerSideRequest() {
        super( CACHING_ENABLED );
    }

    /**
     * Get a response for this request. If the subclass
     * represents a server-side only class then null should
     * be always be returned.
     */
    public MJMResponse process() throws Exception {
        return null;
    }
}
