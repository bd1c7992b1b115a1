package com.zalberio.xmlprot.mxtj;

import com.zalberio.dp.DataProvider;

import java.util.Properties;

import org.jdom.Element;

/**
 * Creates the data provider of a layer element (a MapDefinitionLayer or a MapVectorRequestLayer)
 * from its Connection element. The only connection type is JDBC, read by the JDBC point
 * provider. Providers reach data in this JVM, which the web service allows at its start.
 */
public class DataProviderFactory {
    private static boolean m_bLocalDataAccess = false;
    private static final JDBCDataProviderHandler m_jdbcHandler = new JDBCDataProviderHandler();

    /**
     * Allows or forbids providers that read data in this JVM.
     *
     * @param allow true to allow local data access
     */
    public static void allowResolutionToLocalDataAccess(boolean allow) {
        m_bLocalDataAccess = allow;
    }

    /**
     * Creates the data provider of a layer.
     *
     * @param layer the layer element, holding a Connection element
     * @param props driver properties added to the connection's User and Password, or null
     * @return the provider
     * @throws Exception if local data access is not allowed or the connection type is unknown
     */
    public static DataProvider create(Element layer, Properties props) throws Exception {
        if (!m_bLocalDataAccess) {
            throw new Exception("Local data access is not allowed");
        }
        return getHandler(layer.getChild("Connection")).createDataProvider(layer, props);
    }

    /**
     * Returns the handler of a connection type.
     *
     * @param connection a Connection element
     * @return the handler of its Type
     * @throws Exception if the type is not JDBC
     */
    public static JDBCDataProviderHandler getHandler(Element connection) throws Exception {
        String type = connection == null ? null : connection.getAttributeValue("Type");
        if (!"JDBC".equalsIgnoreCase(type)) {
            throw new Exception("Unsupported connection type: " + type);
        }
        return m_jdbcHandler;
    }
}
