/*
 * Builds a polygon shapefile pair from plain arrays. writePolygons first sizes and fills the .shp
 * buffer: the file header, then one record per shape with its bounding box, ring start indices and
 * coordinates. It then writes the .dbf table with one fixed-width text row per shape. box supplies
 * the extents for both the file header and each record. Rings are written unchanged, so callers
 * must pass them closed and in the winding they want, and each row needs one entry per field.
 */
package gis.shapefile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes small polygon shapefiles (.shp and .dbf) for the tests, laid out per the ESRI format.
 */
public class TestShapefiles {

    /**
     * @param base path without extension
     * @param fields column names; a name "NAME:C:10" gives type letter C and width 10
     * @param rows one row of column texts per shape
     * @param shapes per shape its rings, each ring x0,y0,x1,y1,...
     */
    public static void writePolygons(String base, String[] fields, String[][] rows, double[][][] shapes) throws IOException {
        // Starts at the 100-byte file header. Each record adds 8 bytes of record header, 44 for
        // shape type, box, part count and point count, 4 per part index and 8 per coordinate. For
        // ShapefileTest.STANDS that is 8+44+8+160 = 220 for the square with its hole and 8+44+4+64
        // = 120 for the triangle, 440 bytes in all.
        int length = 100;
        for (double[][] rings : shapes) {
            length += 8 + 44 + 4 * rings.length;
            for (double[] ring : rings) length += 8 * ring.length;
        }
        ByteBuffer shp = ByteBuffer.allocate(length);
        // The file code and file length are big-endian, and the length counts 16-bit words, so 440
        // bytes are stored as 220.
        shp.order(ByteOrder.BIG_ENDIAN).putInt(0, 9994).putInt(24, length / 2);
        // Version 1000 and shape type 5, which Shapefile reads back as polygon, are little-endian,
        // as are all the doubles that follow.
        shp.order(ByteOrder.LITTLE_ENDIAN).putInt(28, 1000).putInt(32, 5);
        double[] all = box(shapes);
        // Puts the whole file's Xmin, Ymin, Xmax, Ymax from byte 36; the Z and M extents after
        // them stay zero from allocate.
        for (int i = 0; i < 4; i++) shp.putDouble(36 + 8 * i, all[i]);
        // Records start right after the fixed header; the relative puts below move through them in
        // order.
        shp.position(100);
        for (int s = 0; s < shapes.length; s++) {
            double[][] rings = shapes[s];
            int npoints = 0;
            for (double[] ring : rings) npoints += ring.length / 2;
            // Record numbers count from 1. The content length leaves out the 8-byte record header
            // and is in 16-bit words, e.g. (44 + 8 + 160) / 2 = 106 for the square with its hole.
            shp.order(ByteOrder.BIG_ENDIAN).putInt(s + 1).putInt((44 + 4 * rings.length + 16 * npoints) / 2);
            // The byte order must be switched back for the record content, since the big-endian
            // order set for the record header would otherwise carry over.
            shp.order(ByteOrder.LITTLE_ENDIAN).putInt(5);
            for (double v : box(new double[][][]{rings})) shp.putDouble(v);
            shp.putInt(rings.length).putInt(npoints);
            // Each part index is the number of points before that ring, so the square's hole
            // starts at point 5, which ShapefileTest reads back with getPart(1).
            int start = 0;
            for (double[] ring : rings) {
                shp.putInt(start);
                start += ring.length / 2;
            }
            for (double[] ring : rings) for (double v : ring) shp.putDouble(v);
        }
        Files.write(Paths.get(base + ".shp"), shp.array());

        // One byte per record for the deletion flag, plus each field's width from its third part;
        // NAME:C:10 adds 10.
        int recordLength = 1;
        for (String f : fields) recordLength += Integer.parseInt(f.split(":")[2]);
        // A 32-byte table header, 32 bytes per field descriptor and one terminator byte give 97
        // for two fields.
        int headerLength = 32 + 32 * fields.length + 1;
        // The extra last byte holds the end-of-file marker written at the end.
        ByteBuffer dbf = ByteBuffer.allocate(headerLength + rows.length * recordLength + 1).order(ByteOrder.LITTLE_ENDIAN);
        // Version byte 3, then record count, header length and record length, all little-endian as
        // dBase uses them.
        dbf.put(0, (byte) 3).putInt(4, rows.length).putShort(8, (short) headerLength).putShort(10, (short) recordLength);
        for (int i = 0; i < fields.length; i++) {
            String[] f = fields[i].split(":");
            byte[] name = f[0].getBytes(StandardCharsets.ISO_8859_1);
            // In each descriptor the name starts at offset 0, the type letter sits at 11 and the
            // width at 16; the other bytes stay zero.
            dbf.position(32 + 32 * i);
            dbf.put(name).position(32 + 32 * i + 11);
            dbf.put((byte) f[1].charAt(0)).position(32 + 32 * i + 16);
            dbf.put((byte) Integer.parseInt(f[2]));
        }
        // 0x0D in the header's last byte ends the descriptors, and the position moves to the first
        // record.
        dbf.put(headerLength - 1, (byte) 0x0D).position(headerLength);
        for (String[] row : rows) {
            // A blank deletion flag marks the record as present.
            dbf.put((byte) ' ');
            for (int i = 0; i < fields.length; i++) {
                int w = Integer.parseInt(fields[i].split(":")[2]);
                // N columns are right-aligned and the others left-aligned to the field width, so
                // "1" in ID:N:4 becomes three spaces followed by 1.
                String format = fields[i].split(":")[1].equals("N") ? "%" + w + "s" : "%-" + w + "s";
                dbf.put(String.format(format, row[i]).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // 0x1A marks the end of the file and fills the byte reserved for it.
        dbf.put((byte) 0x1A);
        Files.write(Paths.get(base + ".dbf"), dbf.array());
    }

    private static double[] box(double[][][] shapes) {
        // The order is Xmin, Ymin, Xmax, Ymax, the order the shapefile header and records use;
        // with no points the start values come back unchanged.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[][] rings : shapes) {
            for (double[] ring : rings) {
                for (int i = 0; i < ring.length; i += 2) {
                    b[0] = Math.min(b[0], ring[i]);
                    b[1] = Math.min(b[1], ring[i + 1]);
                    b[2] = Math.max(b[2], ring[i]);
                    b[3] = Math.max(b[3], ring[i + 1]);
                }
            }
        }
        return b;
    }
}
