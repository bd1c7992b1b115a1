package com.zalberio.xmlprot;

/**
 * The request types of the XML protocol. Each knows the name of its request
 * element, its current version and the system id of its DTD. Versions are
 * ints: 470 means "4.7.0".
 */
public final class ProtocolRequestType
{
    /** The version of the protocol that the server speaks. */
    private static final String CURRENT_VERSION = "4.7.0";

    /** Table information of a layer. */
    public static final ProtocolRequestType tableInfo =
        new ProtocolRequestType("TableInfoRequest", "MapMetadata");

    /** Statistics of one column of a layer. */
    public static final ProtocolRequestType attributeStatistics =
        new ProtocolRequestType("AttributeStatisticsRequest", "MapMetadata");

    /** A map image. */
    public static final ProtocolRequestType mapImage =
        new ProtocolRequestType("MapImageRequest", "MapImage");

    /** The features of a layer as vectors. */
    public static final ProtocolRequestType mapVector =
        new ProtocolRequestType("MapVectorRequest", "MapVector");

    /** The capabilities of the server. */
    public static final ProtocolRequestType serverCapabilities =
        new ProtocolRequestType("ServerCapabilitiesRequest", "ServerCapabilities");

    /** Clearing a server cache. */
    public static final ProtocolRequestType clearCache =
        new ProtocolRequestType("ClearCacheRequest", "ClearCache");

    /** Transforming the coordinates of geometries. */
    public static final ProtocolRequestType coordTransform =
        new ProtocolRequestType("CRSTransformRequest", "CRSTransform");

    /** Fetching a named resource. */
    public static final ProtocolRequestType namedResourceFetch =
        new ProtocolRequestType("NamedResourceFetchRequest", "NamedResource");

    /** Binding, rebinding or unbinding a named resource. */
    public static final ProtocolRequestType namedResourceEdit =
        new ProtocolRequestType("NamedResourceEditRequest", "NamedResource");

    /** Listing a context of named resources. */
    public static final ProtocolRequestType resourceContextFetch =
        new ProtocolRequestType("ResourceContextFetchRequest", "NamedResource");

    /** Creating or destroying a context of named resources. */
    public static final ProtocolRequestType resourceContextEdit =
        new ProtocolRequestType("ResourceContextEditRequest", "NamedResource");

    private final String m_typeHeader;
    private final String m_dtdName;

    private ProtocolRequestType(String typeHeader, String dtdName)
    {
        m_typeHeader = typeHeader;
        m_dtdName = dtdName;
    }

    /**
     * Returns the name of the request element, which is also the value of
     * the MI_XMLProtocolRequest header, for example "TableInfoRequest".
     *
     * @return the request element name
     */
    public String getTypeHeader()
    {
        return m_typeHeader;
    }

    /**
     * Returns the current version of this type as the MI_XMLProtocolVersion
     * header writes it, for example "4.7.0".
     *
     * @return the current version header
     */
    public String getCurrentVersionHeader()
    {
        return CURRENT_VERSION;
    }

    /**
     * Returns the system id of the DTD of the current version of this type,
     * for example "CRSTransform-4.7.0.dtd". The DTD declares both the request
     * and the response envelope.
     *
     * @return the DTD system id
     */
    public String getCurrentDTD()
    {
        return m_dtdName + "-" + CURRENT_VERSION + ".dtd";
    }
}
