package dordatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import gis.raster.GridASCII;
import gis.shapefile.Point;
import gis.shapefile.ShapeObject;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Vector3d;
import org.junit.Test;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

/** Bestand 3D: the stand's trees stand on the ground of its polygon, taken from the height map. */
public class StandBaseFrameTest {

    /** a 40 m square stand with living beeches in its middle and a dead spruce */
    static Stand stand() throws Exception {
        SpeciesDefMap sdm = new SpeciesDefMap();
        sdm.readFromURL(new java.io.File("app/ModellData/ForestSimulatorSettings.xml").toURI().toURL());
        Stand st = new Stand();
        st.setSDM(sdm);
        st.addName("1");
        st.addcornerpoint("e0", 0, 0, 0);
        st.addcornerpoint("e1", 0, 40, 0);
        st.addcornerpoint("e2", 40, 40, 0);
        st.addcornerpoint("e3", 40, 0, 0);
        st.addtreefac(511, "1", 80, 2015, 40, 30, 12, 8, -9, 5, 5, 0, 0, 0, 0, 1);
        for (int i = 0; i < 4; i++) {
            st.addtreefac(211, "b" + i, 80, -1, 40, 30, 12, 9, -9, 20 + 8 * (i % 2), 20 + 8 * (i / 2), 0, 0, 0, 0, 1);
        }
        return st;
    }

    /** a 50 x 60 m polygon from (1000,2000); ground rising 0.5 m per m eastward from 300 m at x=960 */
    static ShapeObject polygon() {
        ShapeObject poly = new ShapeObject(ShapeObject.POLYGON);
        double[][] p = {{1000, 2000}, {1000, 2060}, {1050, 2060}, {1050, 2000}, {1000, 2000}};
        for (double[] q : p) {
            poly.addPoint(new Point(q[0], q[1]));
        }
        poly.computeExtents();
        return poly;
    }

    static GridASCII heightmap() {
        double[][] v = new double[30][30];
        for (int r = 0; r < 30; r++) {
            for (int c = 0; c < 30; c++) {
                v[r][c] = 300 + 0.5 * (c * 4 + 2);
            }
        }
        return new GridASCII(v, 960, 1970, 4, -9999, true);
    }

    @Test
    public void treesStandInPolygonMiddleOnTheGround() throws Exception {
        // Java 3D needs a display even to build a scene
        assumeFalse(GraphicsEnvironment.isHeadless());
        RealisticStandBase sb = new RealisticStandBase(polygon(), heightmap(), null, null, true, stand(), null, null);
        // ground, outline and trunk and crown of the 4 living trees
        assertEquals(2 + 2 * 4, sb.getBaseGroup().numChildren());
        // the stand's middle (20,20) lies on the polygon's middle (1025,2030), the model's origin;
        // the lowest ground around the polygon (10 m border) is at x=990
        Transform3D t = new Transform3D();
        ((TransformGroup) sb.getBaseGroup().getChild(2)).getTransform(t);
        Vector3d trunk = new Vector3d();
        t.get(trunk);
        assertEquals(0, trunk.x, 1e-6);
        assertEquals(0.5 * (1025 - 990) + 30 / 2.0, trunk.y, 1e-6);
        assertEquals(0, trunk.z, 1e-6);
    }

    @Test(timeout = 60000)
    public void frameShowsTheCrowns() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        StandBaseFrame f = new StandBaseFrame(stand(), polygon(), heightmap(), true, false, true);
        f.setVisible(true);
        try {
            Robot robot = new Robot();
            int crown = 0;
            for (int i = 0; i < 40 && crown < 500; i++) {
                Thread.sleep(250);
                Rectangle r = f.getContentPane().getBounds();
                r.setLocation(f.getContentPane().getLocationOnScreen());
                crown = countCrownPixels(robot.createScreenCapture(r));
            }
            assertTrue("crown pixels: " + crown, crown >= 500);
        } finally {
            f.dispose();
        }
    }

    /**
     * pixels of the broadleaves' green crowns, lightened by the white fog (ground, outline and sky
     * are not such)
     */
    static int countCrownPixels(BufferedImage img) {
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
                if (g > 1.3 * r && g > 3 * b) {
                    n++;
                }
            }
        }
        return n;
    }
}
