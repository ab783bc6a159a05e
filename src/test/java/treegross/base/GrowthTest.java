package treegross.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.MetaDataManager;
import Simulation.SimulationParameters;
import Simulation.StandSimulation;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;

/** The growth of a stand: the simulation's growth step, mortality and growing back. */
public class GrowthTest {

    private Stand st;

    @Before
    public void setUp() {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addName("1");
        st.addYear(2020);
    }

    /** beech trees of 50 years on a 10 m grid */
    private List<Tree> beeches(double size, int n, double d, double h) throws SpeciesNotDefinedException {
        st.addsize(size);
        List<Tree> trees = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            st.addtree(211, Integer.toString(i), 50, -1, d + i, h, -9, -9, -9, 5 + 10 * (i % 3), 5 + 10 * (i / 3), -9, 0, 0, 0);
            trees.add(st.tr[st.ntrees - 1]);
        }
        st.missingData();
        return trees;
    }

    @Test
    public void simulationStepAgesAndEnlargesTheTrees() throws Exception {
        List<Tree> trees = beeches(0.1, 9, 20, 20);
        double[] d0 = new double[9], h0 = new double[9];
        for (int i = 0; i < 9; i++) {
            d0[i] = trees.get(i).d;
            h0[i] = trees.get(i).h;
        }
        SimulationParameters sp = new SimulationParameters();
        sp.eingriffe = false;
        new StandSimulation().simulate(st, sp, 5, null, 0, 0);

        assertEquals(2025, st.year);
        for (int i = 0; i < 9; i++) {
            Tree t = trees.get(i);
            assertEquals(-1, t.out);
            assertEquals(55, t.age);
            assertTrue(t.d > d0[i] && t.h > h0[i]);
            assertEquals(t.d - d0[i], t.bhdinc, 1e-9);
            assertEquals(t.h - h0[i], t.hinc, 1e-9);
        }
    }

    @Test
    public void overfullStandLosesTreesOnlyWithMortality() throws Exception {
        beeches(0.01, 9, 30, 25);
        Stand without = st.clone();

        st.grow2(1, false, true);
        st.descspecies();
        int dead = 0;
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out >= 0) {
                assertEquals(2020, st.tr[i].out);
                assertEquals(1, st.tr[i].outtype);
                dead++;
            }
        }
        assertTrue(dead > 0 && dead < 9);
        assertTrue(st.degreeOfDensity <= 1 + 1e-9);

        without.grow2(1, false, false);
        for (int i = 0; i < without.ntrees; i++) {
            assertEquals(-1, without.tr[i].out);
        }
    }

    @Test
    public void growingBackShrinksTreesDropsYoungOnesAndRevivesRemovedOnes() throws Exception {
        List<Tree> old = beeches(0.1, 1, 30, 25);
        st.addtree(211, "young", 3, -1, 0.5, 1.3, -9, -9, -9, -9, -9, -9, 0, 0, 0);
        st.addtree(211, "cut", 50, 2018, 30, 25, -9, -9, -9, -9, -9, -9, 0, 0, 0);
        Tree cut = st.tr[2];
        cut.outtype = 2;
        st.missingData();

        st.growBack(5, true);

        assertEquals(2015, st.year);
        assertEquals(2, st.ntrees);
        Tree t = old.get(0);
        assertEquals(45, t.age);
        assertTrue(t.d < 30 && t.h < 25);
        assertEquals(-1, cut.out);
        assertEquals(0, cut.outtype);
        assertEquals(47, cut.age);
    }
}
