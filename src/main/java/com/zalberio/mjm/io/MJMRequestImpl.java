package com.zalberio.mjm.io;

public abstract class MJMRequestImpl implements MJMRequest
{
    /** <code>m_requestType</code> - get same hash code for two request objects
     * of same subclass.
     */
    private String m_requestType;
	
	/** This parameter allows constructing a request instruction 
	 *  that can define whether the result of the operation 
	 * is cacheable for the future or not. 
	 * <p>
	 */
	private int m_responseCaching;

	/**
	 * <code>VERSION</code> of the class implementation.
	 */
    protected static final int VERSION = 100;
	
	/**
	 * Constructs a default version of the class
	 */
	public MJMRequestImpl()
	{
		this(CACHING_DISABLED);
	}

	/**
	 * Constructs the class with the specified "response caching" parameter.
	 * 
	 * @param responseCaching The parameter allows determining whether response
	 * to this request is cachable (CACHING_ENABLED) or not.
	 */
	public MJMRequestImpl(int responseCaching)
	{
        m_requestType = this.getClass().getName();
		m_responseCaching = responseCaching; 
	}

	// general request accessors 
    public String getType()
    {
        return m_requestType;
    }

    public int getVersion()
    {
        return VERSION;
    }

	/**	 
	 * If necessary and possible, a CACHING_ENABLED response is cached.
	 * <p>
	 * Before processing of this request the server checks the repository 
	 * of cached responses. If a response for this request is found, 
	 * it is sent to the client. 
	 * Otherwise the request is processed as usual.
	 * @return Status of the response caching parameter
	 */
	public int    getResponseCaching() 
	{
		return m_responseCaching;
	}

    public boolean equals(Object anObject)
    {
        MJMRequestImpl objReq = (MJMRequestImpl) anObject;
        return (this.getType().equals(objReq.getType()));
    }

    public int hashCode()
    {
        return this.getType().hashCode();
    }

	public boolean requiresRead()
	{
		return false;
	}
	
	// routines called by the server to process the request
    public abstract MJMResponse process() throws Exception;
    
}
