package com.zalberio.mjm.io;

public interface MJMResponse
{
	/**
     * Response OK, request was successfully completed.
     */
    public static final int STATUS_OK = 200;

    /**
     * Response Error, request wasn't successfully completed.
     */
    public static final int STATUS_UNSUPPORTED = 400;

    /**
     * Response Error, request wasn't successfully completed.
     */
    public static final int STATUS_ERROR = 500;
	
	// general response accessors
    public String getType();
    public int    getStatus();
    public String getReason();
}
