package com.zalberio.dp.util.msf;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes feature sets in MSF, a binary format. All numbers are big-endian as DataOutputStream
 * writes them.
 * <pre>
 * header (never compressed)
 *   3 bytes   'M' 'S' 'F'
 *   int       version (1 or 2)
 *   byte      1 when the body is compressed, else 0
 * body (when compressed: the single entry "features" of a ZIP stream that follows the header)
 *   int       column count n
 *   n times   string column name, byte column type
 *   for each feature:
 *     byte    1
 *     n times value
 *     geometry
 *     int k, then k times value: the primary key, k = 0 when it has none   (version 2 only)
 *   byte      0 after the last feature
 * value      byte type (-1 for a null value, then nothing), then by type:
 *            0 string: string; 1 integer: long; 2 floating point: double;
 *            3 date: long milliseconds since 1970-01-01 UTC; 4 boolean: byte 0 or 1
 * geometry   byte 0 for none; byte 1 for a point, then string srsName ("" when not known),
 *            double x, double y
 * string     int byte count, then the UTF-8 bytes
 * </pre>
 * Types are those of Attribute. Features of the point provider carry points and no rasters, so
 * other geometries are written as none and the raster encoder is not called.
 */
public class MSFWriter {
    private static final int MINIMUM_VERSION = 1;
    private static final int CURRENT_VERSION = 2;

    /**
     * Returns the newest MSF version this writer writes.
     *
     * @return the current version
     */
    public static int getCurrentVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Returns the oldest MSF version this writer writes.
     *
     * @return the minimum version
     */
    public static int getMinimumVersionSupported() {
        return MINIMUM_VERSION;
    }

    /**
     * Writes all remaining features of a set. The stream is flushed, not closed.
     *
     * @param out the stream to write to
     * @param fs the features
     * @param encoder the encoder of raster features
     * @param compress true to zip the body
     * @param version the MSF version to write
     * @throws Exception if the version is not supported, or the features cannot be read or
     *  written
     */
    public static void writeFeatureSet(OutputStream out, FeatureSet fs, MSFRasterEncoder encoder,
                                       boolean compress, int version) throws Exception {
        if (version < MINIMUM_VERSION || version > CURRENT_VERSION) {
            throw new IllegalArgumentException("Unsupported MSF version: " + version);
        }
        DataOutputStream header = new DataOutputStream(out);
        header.writeBytes("MSF");
        header.writeInt(version);
        header.writeByte(compress ? 1 : 0);
        header.flush();

        ZipOutputStream zip = null;
        OutputStream bodyOut = out;
        if (compress) {
            zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("features"));
            bodyOut = zip;
        }
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(bodyOut));
        TableInfo info = fs.getTableInfo();
        data.writeInt(info.getColumnCount());
        for (int i = 0; i < info.getColumnCount(); i++) {
            writeString(data, info.getColumnName(i));
            data.writeByte(info.getColumnType(i));
        }
        for (Feature f = fs.getNextFeature(); f != null; f = fs.getNextFeature()) {
            data.writeByte(1);
            for (int i = 0; i < f.getAttributeCount(); i++) {
                writeValue(data, f.getAttribute(i));
            }
            writeGeometry(data, f.getGeometry());
            if (version >= 2) {
                PrimaryKey key = f.getPrimaryKey();
                int k = key == null ? 0 : key.getAttributeCount();
                data.writeInt(k);
                for (int i = 0; i < k; i++) {
                    writeValue(data, key.getAttribute(i));
                }
            }
        }
        data.writeByte(0);
        data.flush();
        if (zip != null) {
            zip.closeEntry();
            zip.finish();
        }
        out.flush();
    }

    private static void writeValue(DataOutputStream data, Attribute att) throws IOException {
        if (att.isNull()) {
            data.writeByte(-1);
            return;
        }
        data.writeByte(att.getType());
        switch (att.getType()) {
            case Attribute.INTEGER:
                data.writeLong(att.getLong());
                break;
            case Attribute.DOUBLE:
                data.writeDouble(att.getDouble());
                break;
            case Attribute.DATE:
                data.writeLong(att.getDate().getTime());
                break;
            case Attribute.BOOLEAN:
                data.writeByte(att.getBoolean() ? 1 : 0);
                break;
            default:
                writeString(data, att.getString());
        }
    }

    private static void writeGeometry(DataOutputStream data, VectorGeometry geom)
        throws IOException {
        if (geom == null || geom.getType() != VectorGeometry.POINT) {
            data.writeByte(0);
            return;
        }
        data.writeByte(1);
        writeString(data, geom.getCoordSys() == null ? "" : geom.getCoordSys().getSrsName());
        data.writeDouble(geom.getParts()[0][0]);
        data.writeDouble(geom.getParts()[0][1]);
    }

    private static void writeString(DataOutputStream data, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }
}
