package treegross.treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.MetaDataManager;
import Simulation.MittelwaldTreatment;
import org.junit.Before;
import org.junit.Test;
import treegross.base.Stand;
import treegross.base.Tree;

/** The treatment of a stand: harvest, thinning and planting remove and add trees by the rules set. */
public class Treatment2Test {

    private Stand st;
    private final Treatment2 treat = new Treatment2();

    @Before
    public void setUp() {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addName("1");
        st.addYear(2020);
    }

    /** beech trees with the given diameters on a 5 m grid, heights from the height curve */
    private void beeches(double size, double... d) throws Exception {
        st.addsize(size);
        int side = (int) Math.sqrt(size * 10000);
        st.addcornerpoint("1", 0, 0, 0);
        st.addcornerpoint("2", side, 0, 0);
        st.addcornerpoint("3", side, side, 0);
        st.addcornerpoint("4", 0, side, 0);
        for (int i = 0; i < d.length; i++) {
            st.addtree(211, Integer.toString(i), 90, -1, d[i], -9, -9, -9, -9, 2.5 + 5 * (i % (side / 5)), 2.5 + 5 * (i / (side / 5)), -9, 0, 0, 0);
        }
        st.missingData();
    }

    private double removedVolume(int outtype) {
        double v = 0;
        for (int i = 0; i < st.ntrees; i++) {
            v += st.tr[i].outtype == outtype && st.tr[i].out == st.year ? st.tr[i].fac * st.tr[i].v : 0;
        }
        return v;
    }

    @Test
    public void harvestTakesTreesAtTargetDiameterWhenEnoughVolumeIsDue() throws Exception {
        beeches(0.1, 70, 65, 30, 30, 30, 25);
        treat.setThinningRegime(st, 2, 0, 0, 100, true);

        treat.setHarvestRegime(st, 0, 150, 200, 0, "");
        treat.executeManager2(st);
        assertEquals(0, removedVolume(3), 0);

        treat.setHarvestRegime(st, 0, 10, 200, 0, "");
        treat.executeManager2(st);
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            assertEquals(t.d >= 60 ? 2020 : -1, t.out);
            assertEquals(t.d >= 60 ? 3 : 0, t.outtype);
        }
        assertEquals(2, st.status);
    }

    @Test
    public void thinningFromBelowTakesThinnestTreesDownToTheDensityTarget() throws Exception {
        double[] d = new double[36];
        for (int i = 0; i < d.length; i++) {
            d[i] = 30 + i % 12;
        }
        beeches(0.09, d);
        treat.setHarvestRegime(st, 0, 0, 100, 0, "");

        treat.setThinningRegime(st, 2, 1.0, 1000, 1000, true);
        treat.executeManager2(st);
        assertEquals(0, removedVolume(2), 0);

        treat.setThinningRegime(st, 2, 1.0, 0, 1000, true);
        treat.executeManager2(st);
        st.descspecies();
        assertTrue(st.degreeOfDensity <= 0.8 + 1e-9);
        double thickestOut = 0, thinnestIn = 99;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.out >= 0) {
                assertEquals(2020, t.out);
                assertEquals(2, t.outtype);
                thickestOut = Math.max(thickestOut, t.d);
            } else {
                thinnestIn = Math.min(thinnestIn, t.d);
            }
        }
        assertTrue(thickestOut > 0 && thickestOut <= thinnestIn);
        assertEquals(1, st.status);
    }

    @Test
    public void coppiceWithStandardsPlantsTheTargetMixtureWhereTheCoverIsLow() throws Exception {
        beeches(0.25, 60, 60, 60);
        st.trule.autoPlanting = true;
        st.trule.degreeOfStockingToStartPlanting = 0.6;

        new MittelwaldTreatment().apply(st);

        double planted = 0;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.code == 322) {
                planted += t.fac;
                assertTrue(t.out == -1 && t.d < 7 && t.x > 0 && t.x < 50 && t.y > 0 && t.y < 50);
            }
        }
        // 2500 plants per ha on the part the crowns leave open
        double cover = new TreatmentElements2().getDegreeOfCover(0, st, false);
        assertEquals(2500 * 0.25 * (1 - cover), planted, 1e-6);
    }
}
