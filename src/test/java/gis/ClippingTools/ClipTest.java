/*
 * Tests polygon clipping with holes on two levels. Clip.intersection works on PolyDefault rings
 * built in memory. ClippingTool.getAreaCoveredByKey works on two shapefiles written by
 * TestShapefiles, and there a hole's overlap with the cover comes back as a negative area.
 */
package gis.ClippingTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import gis.shapefile.Shapefile;
import gis.shapefile.TestShapefiles;
import java.io.File;
import java.util.ArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClipTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Takes x,y pairs in ring order, so the argument count must be even.
     */
    private static PolyDefault ring(double... xy) {
        PolyDefault p = new PolyDefault();
        for (int i = 0; i < xy.length; i += 2) p.add(xy[i], xy[i + 1]);
        return p;
    }

    @Test
    public void intersectionLeavesTheHoleOut() {
        PolyDefault withHole = new PolyDefault();
        withHole.add(ring(0, 0, 0, 10, 10, 10, 10, 0));
        PolyDefault hole = ring(4, 4, 6, 4, 6, 6, 4, 6);
        // The hole flag makes the intersection below leave this inner square out.
        hole.setIsHole(true);
        withHole.add(hole);

        Poly inters = Clip.intersection(withHole, ring(2, 2, 8, 2, 8, 8, 2, 8));
        // The clip square 2..8 covers 36; the 2 x 2 hole inside it leaves 32.
        assertEquals(36 - 4, inters.getArea(), 1e-9);
        assertEquals(8, inters.getBounds().getMaxX(), 1e-9);
        // The triangle at x 20..21 lies wholly outside the square, so the intersection is empty.
        assertTrue(Clip.intersection(withHole, ring(20, 0, 21, 0, 21, 1)).isEmpty());
    }

    @Test
    public void standAreaCoveredByKeyCountsHolesNegative() throws Exception {
        String stands = new File(tmp.getRoot(), "stands").getPath();
        TestShapefiles.writePolygons(stands, new String[]{"ID:N:4"}, new String[][]{{"7"}},
                new double[][][]{{{0, 0, 0, 10, 10, 10, 10, 0, 0, 0}, {4, 4, 6, 4, 6, 6, 4, 6, 4, 4}}});
        String cover = new File(tmp.getRoot(), "cover").getPath();
        TestShapefiles.writePolygons(cover, new String[]{"NR:N:2", "SOIL:C:4"}, new String[][]{{"1", "sand"}},
                new double[][][]{{{0, 0, 0, 10, 5, 10, 5, 0, 0, 0}}});
        Shapefile shp2 = new Shapefile(cover);
        // Only the cover shapefile gets its winding and areas computed before it is passed in.
        shp2.determineColckwiseAndArea();

        ArrayList<KeyValuePair> pairs = new ClippingTool().getAreaCoveredByKey(new Shapefile(stands), shp2, 0, 1, 1);
        assertEquals(2, pairs.size());
        assertEquals(7, pairs.get(0).getID());
        assertEquals("sand", pairs.get(0).getKey());
        // The cover spans x 0..5 of the 10 x 10 stand, which is 50 of area.
        assertEquals(50, pairs.get(0).getValue(), 1e-9);
        // The hole 4..6 overlaps the cover at x 4..5, y 4..6, an area of 2, reported as a second
        // entry with a negative sign.
        assertEquals(-2, pairs.get(1).getValue(), 1e-9);
    }
}
