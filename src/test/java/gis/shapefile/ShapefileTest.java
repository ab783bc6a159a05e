/*
 * Round-trips the STANDS fixture through TestShapefiles and the Shapefile reader. The first test
 * checks header, field table, records and part layout as read back. The second checks the winding,
 * areas and point tests computed by determineColckwiseAndArea, and the third checks that a missing
 * .dbf and a .shp of zeros are rejected. DescribeShapeTest also writes its input with writeStands,
 * so changing STANDS or its fields changes that test's expected output.
 */
package gis.shapefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShapefileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** 10 x 10 square with a 2 x 2 hole (outer ring clockwise, hole counter-clockwise), triangle. */
    static final double[][][] STANDS = {
        {{0, 0, 0, 10, 10, 10, 10, 0, 0, 0}, {4, 4, 6, 4, 6, 6, 4, 6, 4, 4}},
        {{20, 0, 20, 3, 24, 0, 20, 0}}};

    /**
     * Writes STANDS with a numeric ID column and a text NAME column under dir/stands and returns
     * that base path without an extension.
     */
    static String writeStands(File dir) throws Exception {
        String base = new File(dir, "stands").getPath();
        TestShapefiles.writePolygons(base, new String[]{"ID:N:4", "NAME:C:10"},
                new String[][]{{"1", "Eiche"}, {"2", "Buche"}}, STANDS);
        return base;
    }

    @Test
    public void polygonsAndFieldsAreReadBack() throws Exception {
        String base = writeStands(tmp.getRoot());
        Shapefile shp = new Shapefile(base);

        assertEquals(5, shp.getType());
        assertEquals("stands.shp", shp.getName());
        assertEquals(2, shp.getShapeObjectCount());
        // 24 is the triangle's right corner, the largest x of both shapes.
        assertEquals(24, shp.getMapExtendBox().getXMax(), 0);
        TableDescriptor name = shp.getTableDescription().getTableDescriptor(1);
        assertEquals("NAME", name.getName());
        assertEquals(101, name.getType());
        assertEquals(10, name.getWidth());
        assertEquals(102, shp.getTableDescription().getTableDescriptor(0).getType());

        ShapeObject square = shp.getShapeObject(0);
        assertEquals("1", square.getRecord().getField(0).getValue());
        assertEquals("Eiche", square.getRecord().getField("NAME").getValue());
        assertEquals("Buche", shp.getShapeObject(1).getRecord().getField("NAME").getValue());
        // Both rings are stored with their closing point repeated, five points each.
        assertEquals(10, square.getPointCount());
        // The hole starts after the outer ring's five points.
        assertEquals(5, square.getPart(1));
        assertEquals(3, shp.getShapeObject(1).getBoundingBox().getYMax(), 0);

        // the description shown in the GIS panel
        assertEquals("Shapefile Info:\nType: polygon (5)\nObjektanzahl: 2\nFeldanzahl: 2\nFelder:\n\t"
                + "ID (number), NAME (character)", new ShapeDescibtor().DescribeShape(base));
    }

    @Test
    public void holesAreFoundAndSubtracted() throws Exception {
        Shapefile shp = new Shapefile(writeStands(tmp.getRoot()));
        shp.determineColckwiseAndArea();
        ShapeObject square = shp.getShapeObject(0);

        assertArrayEquals(new boolean[]{false, true}, square.isPartClockwise);
        assertTrue(square.hasClockwisePart);
        // The 2 x 2 hole is taken off the 10 x 10 square: 100 - 4 = 96.
        assertEquals(96, square.getArea(), 1e-9);
        // The triangle (20,0), (20,3), (24,0) has area 4 x 3 / 2 = 6 and mass centre x (20 + 20 +
        // 24) / 3.
        assertEquals(6, shp.getShapeObject(1).getArea(), 1e-9);
        assertEquals(21 + 1 / 3.0, shp.getShapeObject(1).getMassCentre().getX(), 1e-9);
        assertTrue(square.isPointInPolygon(2, 2));
        // (5,5) lies inside the outer ring but within the hole, so it counts as outside.
        assertFalse(square.isPointInPolygon(5, 5));
    }

    @Test
    public void badFilesAreRejected() throws Exception {
        String base = writeStands(tmp.getRoot());
        // With the .dbf gone, the constructor must fail with FileNotFoundException.
        new File(base + ".dbf").delete();
        try {
            new Shapefile(base);
            fail("missing dbf");
        } catch (FileNotFoundException expected) {
        }
        // 120 zero bytes replace the .shp, and the reader must reject them as not being a
        // shapefile.
        Files.write(new File(base + ".shp").toPath(), new byte[120]);
        try {
            new Shapefile(base);
            fail("no shapefile");
        } catch (InvalidFileException expected) {
        }
    }
}
