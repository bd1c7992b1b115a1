package com.zalberio.mjm.io;

public interface MJMRequest
{
	/** Response is cacheable for the future. */
	public static final int  CACHING_ENABLED = 1;

	/** Response is stored in the cache but not read from it. */
	public static final int  CACHE_WRITE_ONLY = 2;

	/** Default: don't cache this type of response */
	public static final int	 CACHING_DISABLED = 3;

	/** Sets the default caching option for this kind of request */
	public static final int DEFAULT_CACHING = CACHING_DISABLED;

	// general request accessors 
    public String getType();
    public int    getVersion();
	
	
    public int    getResponseCaching();

	// routines called by the server to process the request
    public MJMResponse process() throws Exception;
    
}
