package treegross.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.MetaDataManager;
import org.junit.Before;
import org.junit.Test;

/** Trees generated from stand values and placed inside the stand outline, as the stand factories do it. */
public class StandGenerationTest {

    private Stand st;

    @Before
    public void setUp() {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addsize(0.25);
        st.addYear(2020);
    }

    @Test
    public void distributionsHoldTheGivenBasalAreaAndMeanDiameter() throws Exception {
        new GenDistribution().weibull(st, 511, 60, 30, 25, 50, 7.5, true);
        int n = st.ntrees;
        double g = 0, nfac = 0, dmax = 0;
        for (int i = 0; i < n; i++) {
            Tree t = st.tr[i];
            g += t.fac * Math.PI * t.d * t.d / 40000;
            nfac += t.fac;
            dmax = Math.max(dmax, t.d);
            assertTrue(t.h > 0 && t.x == -9 && t.age == 60);
        }
        assertEquals(7.5, g, 1e-9);
        assertEquals(30, Math.sqrt(g / nfac * 40000 / Math.PI), 1e-9);
        assertTrue(dmax <= 50 + 1e-9 && dmax > 45);

        new GenDistribution().noDist(st, 211, 30, 12, 14, 1.0, false);
        g = 0;
        for (int i = n; i < st.ntrees; i++) {
            assertEquals(12, st.tr[i].d, 0);
            assertEquals(0, st.tr[i].h, 0);
            g += st.tr[i].fac * Math.PI * 144 / 40000;
        }
        assertEquals(1.0, g, 1e-9);

        // the site index goes only to the trees of the species that have none
        st.tr[0].si = 33;
        double si = new SIofDistrib().si(st, 511, 100, 30, 25);
        assertEquals(25, si, 1e-9);
        assertEquals(33, st.tr[0].si, 0);
        assertEquals(25, st.tr[1].si, 1e-9);
        assertEquals(-9, st.tr[n].si, 0);
    }

    @Test
    public void placedTreesLieInsideTheOutline() throws Exception {
        // L-shaped stand: the square 0..60 without its upper right quarter
        double[][] c = {{0, 0}, {60, 0}, {60, 30}, {30, 30}, {30, 60}, {0, 60}};
        for (int i = 0; i < c.length; i++) {
            st.addcornerpoint("E" + i, c[i][0], c[i][1], 0);
        }
        st.addtree(211, "placed", 80, -1, 40, 30, -9, -9, -9, 10, 50, -9, 0, 0, 0);
        for (int i = 0; i < 60; i++) {
            st.addtree(i < 30 ? 211 : 511, "t" + i, 80, -1, 40, 30, -9, 8, -9, -9, -9, -9, 0, 0, 0);
        }
        GenerateXY gxy = new GenerateXY();
        gxy.zufall(st);
        gxy.setGroupRadius(10);
        st.addtree(111, "g", 80, -1, 40, 30, -9, 8, -9, 45, 45, -9, 0, 0, 0);
        gxy.zufall(st);

        assertEquals(10, st.tr[0].x, 0);
        assertEquals(50, st.tr[0].y, 0);
        for (int i = 0; i < st.ntrees; i++) {
            double x = st.tr[i].x, y = st.tr[i].y;
            assertTrue(x + "," + y, x > 0 && y > 0 && x < 60 && y < 60 && (x < 30 || y < 30));
        }
    }
}
