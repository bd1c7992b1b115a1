package com.zalberio.mjm.io;

public class MJMResponseImpl implements MJMResponse
{
    /**
     * <code>m_responseType</code> - the class name of the response, sent as
     * the response-type header.
     */
    private String m_responseType;

    private int m_status = 0;

    private String m_reason;

	/**
	 * Constructs a default version of the class
	 */
	public MJMResponseImpl()
	{
        m_responseType = this.getClass().getName();
	}


	/**
	 * Constructs the request response parameters with the specified status and reason.
	 */
	public MJMResponseImpl(String type, int status, String reason)
	{
        this();
		m_status = status;
		m_reason = reason;
	}


	// general response accessors
    public String getType()
    {
        return m_responseType;
    }

    public int    getStatus() { return m_status; }

    public String getReason() { return m_reason; }

	public boolean requiresRead()
	{
		return false;
	}
}
