package com.zalberio.xmlprot.mxtj;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.JDBCPointDataProvider;
import com.zalberio.dp.util.TableDescHelperImpl;
import com.zalberio.util.ParamArray;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;

import org.jdom.Element;

/**
 * Reads the JDBC elements of a layer:
 * <pre>
 * &lt;Connection Type="JDBC"&gt;&lt;URL&gt;...&lt;/URL&gt;&lt;User&gt;...&lt;/User&gt;&lt;Password&gt;...&lt;/Password&gt;&lt;/Connection&gt;
 * &lt;TableDescHelper&gt;&lt;Param Name="tablename" Value="..."/&gt;...&lt;/TableDescHelper&gt;
 * </pre>
 */
public class JDBCDataProviderHandler {
    /**
     * Creates the table description of a layer from the Param elements of its TableDescHelper:
     * names in lower case, idcolumns split at commas into a ParamArray.
     *
     * @param layer the layer element
     * @return the table description
     */
    public TableDescHelper createTableDescHelper(Element layer) {
        Hashtable params = new Hashtable();
        Iterator it = layer.getChild("TableDescHelper").getChildren("Param").iterator();
        while (it.hasNext()) {
            Element param = (Element) it.next();
            String name = param.getAttributeValue("Name").toLowerCase(Locale.ENGLISH);
            String value = param.getAttributeValue("Value");
            if (name.equals("idcolumns")) {
                String[] ids = value.split(",");
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = ids[i].trim();
                }
                params.put(name, new ParamArray(ids));
            } else {
                params.put(name, value);
            }
        }
        return new TableDescHelperImpl(params);
    }

    /**
     * Creates the JDBC point provider of a layer's Connection element.
     *
     * @param layer the layer element
     * @param props further driver properties, or null
     * @return the provider
     */
    public DataProvider createDataProvider(Element layer, Properties props) {
        Element conn = layer.getChild("Connection");
        Properties p = new Properties();
        if (props != null) {
            p.putAll(props);
        }
        if (conn.getChild("User") != null) {
            p.setProperty("user", conn.getChildText("User"));
        }
        if (conn.getChild("Password") != null) {
            p.setProperty("password", conn.getChildText("Password"));
        }
        return new JDBCPointDataProvider(conn.getChildTextTrim("URL"), p);
    }
}
