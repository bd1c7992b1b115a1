package com.zalberio.xml;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;

import java.io.IOException;

/**
 * Writes feature sets as GML feature collections through an XMLWriter:
 * <pre>
 * &lt;FeatureCollection&gt;
 *   &lt;featureMember&gt;
 *     &lt;Feature&gt;
 *       &lt;PrimaryKey&gt;&lt;AttValue&gt;7&lt;/AttValue&gt;&lt;/PrimaryKey&gt;   (when the feature has one)
 *       &lt;Att&gt;&lt;AttName&gt;NAME&lt;/AttName&gt;&lt;AttValue&gt;Paris&lt;/AttValue&gt;&lt;/Att&gt;
 *       &lt;Point srsName="epsg:4326"&gt;&lt;coord&gt;&lt;X&gt;2.35&lt;/X&gt;&lt;Y&gt;48.85&lt;/Y&gt;&lt;/coord&gt;&lt;/Point&gt;
 *     &lt;/Feature&gt;
 *   &lt;/featureMember&gt;
 * &lt;/FeatureCollection&gt;
 * </pre>
 * A null value is written as <code>&lt;AttValue IsNull="true"&gt;</code>; the Point is left out
 * when the feature has no geometry, and its srsName when the geometry has no coordinate system.
 */
public class GMLWriter
{
    private XMLWriter m_xml;

    /**
     * Creates a writer.
     *
     * @param xml the writer the elements go to
     */
    public GMLWriter(XMLWriter xml)
    {
        m_xml = xml;
    }

    /**
     * Writes all remaining features of a set as one feature collection.
     *
     * @param fs the features
     * @throws Exception if the features cannot be read or written
     */
    public void writeFeatureSet(FeatureSet fs) throws Exception
    {
        TableInfo info = fs.getTableInfo();
        m_xml.openElement("FeatureCollection");
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature())
        {
            m_xml.openElement("featureMember");
            m_xml.openElement("Feature");
            PrimaryKey key = f.getPrimaryKey();
            if (key != null)
            {
                m_xml.openElement("PrimaryKey");
                for (int i = 0; i < key.getAttributeCount(); i++)
                {
                    writeValue(key.getAttribute(i));
                }
                m_xml.closeElement("PrimaryKey");
            }
            for (int i = 0; i < f.getAttributeCount(); i++)
            {
                m_xml.openElement("Att");
                m_xml.fastElement("AttName", info.getColumnName(i));
                writeValue(f.getAttribute(i));
                m_xml.closeElement("Att");
            }
            writePoint(f.getGeometry());
            m_xml.closeElement("Feature");
            m_xml.closeElement("featureMember");
        }
        m_xml.closeElement("FeatureCollection");
    }

    private void writeValue(Attribute att) throws IOException
    {
        if (att.isNull())
        {
            m_xml.openElement("AttValue", "IsNull", "true");
            m_xml.closeElement("AttValue");
        }
        else
        {
            m_xml.fastElement("AttValue", att.getString());
        }
    }

    private void writePoint(VectorGeometry geom) throws IOException
    {
        // Features of the point provider carry points only; other geometries are not written.
        if (geom == null || geom.getType() != VectorGeometry.POINT)
        {
            return;
        }
        if (geom.getCoordSys() == null)
        {
            m_xml.openElement("Point");
        }
        else
        {
            m_xml.openElement("Point", "srsName", geom.getCoordSys().getSrsName());
        }
        double[] xy = geom.getParts()[0];
        m_xml.openElement("coord");
        m_xml.fastElement("X", Double.toString(xy[0]));
        m_xml.fastElement("Y", Double.toString(xy[1]));
        m_xml.closeElement("coord");
        m_xml.closeElement("Point");
    }
}
