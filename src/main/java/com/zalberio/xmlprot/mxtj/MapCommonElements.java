package com.zalberio.xmlprot.mxtj;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.VersionInfo;
import com.zalberio.xmlprot.ProtocolRequestType;
import com.zalberio.xmlprot.XMLUtils;

import java.util.Iterator;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.jdom.Element;

/**
 * Builds the XML elements that several responses share.
 *
 */
public class MapCommonElements {

    /** The request types that the server answers. */
    private static final ProtocolRequestType[] REQUEST_TYPES = {
        ProtocolRequestType.serverCapabilities,
        ProtocolRequestType.mapImage,
        ProtocolRequestType.mapVector,
        ProtocolRequestType.tableInfo,
        ProtocolRequestType.attributeStatistics,
        ProtocolRequestType.clearCache,
        ProtocolRequestType.coordTransform,
        ProtocolRequestType.namedResourceFetch,
        ProtocolRequestType.namedResourceEdit,
        ProtocolRequestType.resourceContextFetch,
        ProtocolRequestType.resourceContextEdit
    };

    /** The formats that vector responses are written in. */
    private static final String[] VECTOR_FORMATS = {"GML", "MSF"};

    /**
     * Creates the ServerCapabilitiesResponse element: the server version, the
     * request types with their current versions, the XML encoding, the image
     * formats that javax.imageio can write and the vector formats.
     *
     * @param xmlEncoding the XML encoding of the server; null for the default
     * @return the element
     */
    public static Element createMapServerCapabilitiesResponse(String xmlEncoding) {
        Element response = new Element("ServerCapabilitiesResponse");
        response.addContent(new Element("ServerVersion").addContent(VersionInfo.getFullVersion()));

        Element requests = new Element("SupportedRequests");
        for (int i = 0; i < REQUEST_TYPES.length; i++) {
            Element request = new Element("Request");
            request.setAttribute("Type", REQUEST_TYPES[i].getTypeHeader());
            request.setAttribute("Version", REQUEST_TYPES[i].getCurrentVersionHeader());
            requests.addContent(request);
        }
        response.addContent(requests);

        String encoding = xmlEncoding == null ? XMLUtils.getXmlEncoding() : xmlEncoding;
        response.addContent(new Element("XMLEncoding").addContent(encoding));

        Element images = new Element("ImageFormats");
        TreeSet mimeTypes = new TreeSet();
        String[] writerTypes = ImageIO.getWriterMIMETypes();
        for (int i = 0; i < writerTypes.length; i++) {
            mimeTypes.add(writerTypes[i].toLowerCase());
        }
        for (Iterator it = mimeTypes.iterator(); it.hasNext(); ) {
            images.addContent(new Element("ImageFormat").addContent((String) it.next()));
        }
        response.addContent(images);

        Element vectors = new Element("VectorFormats");
        for (int i = 0; i < VECTOR_FORMATS.length; i++) {
            vectors.addContent(new Element("VectorFormat").addContent(VECTOR_FORMATS[i]));
        }
        response.addContent(vectors);
        return response;
    }

    /**
     * Creates a TableInfo element that names every column with its type.
     *
     * @param tableInfo the columns
     * @return &lt;TableInfo&gt; holding an AttNameTyped element for each column
     */
    public static Element createTableInfo(TableInfo tableInfo) {
        Element element = new Element("TableInfo");
        for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            element.addContent(createAttNameTyped(tableInfo.getColumnName(i),
                Attribute.getTypeName(tableInfo.getColumnType(i))));
        }
        return element;
    }

    /**
     * Creates an attribute name with its type.
     *
     * @param name the attribute name
     * @param type the type name: string, int, double, date or boolean
     * @return &lt;AttNameTyped Type="type"&gt;name&lt;/AttNameTyped&gt;
     */
    public static Element createAttNameTyped(String name, String type) {
        Element element = new Element("AttNameTyped");
        element.setAttribute("Type", type);
        return element.addContent(name);
    }
}
