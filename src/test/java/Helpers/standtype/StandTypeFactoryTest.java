package Helpers.standtype;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import Database.MetaDataManager;

import org.junit.Before;
import org.junit.Test;

import treegross.base.Stand;

/**
 * Stand types from the crown projection areas of the species groups (beech 2, spruce 5).
 */
public class StandTypeFactoryTest {

    private final StandTypeFactory stf = new StandTypeFactory();
    private Stand st;

    @Before
    public void setUp() {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addsize(0.1);
    }

    @Test
    public void pureStand() throws Exception {
        // 20 beeches with 8 m crowns, a spruce removed, a small spruce below 10 % of the crown area
        st.addtreefac(211, "1", 90, -1, 40, 30, 15, 8, -9, -9, -9, -9, 0, 0, 0, 20);
        st.addtreefac(511, "2", 90, 2015, 40, 30, 15, 8, -9, -9, -9, -9, 0, 0, 0, 20);
        st.addtreefac(511, "3", 30, -1, 10, 8, 3, 4, -9, -9, -9, -9, 0, 0, 0, 5);
        assertEquals(20, stf.getBT(st));
        assertArrayEquals(new int[]{211, 511}, stf.getSpeciesArray(st));
    }

    @Test
    public void mixedStand() throws Exception {
        // spruce holds a third of the crown area, beech two thirds
        st.addtreefac(211, "1", 90, -1, 40, 30, 15, 8, -9, -9, -9, -9, 0, 0, 0, 20);
        st.addtreefac(511, "2", 90, -1, 40, 30, 15, 8, -9, -9, -9, -9, 0, 0, 0, 10);
        assertEquals(25, stf.getBT(st));
    }

    @Test
    public void noLivingTreeGivesNoType() throws Exception {
        st.addtreefac(211, "1", 90, 2015, 40, 30, 15, 8, -9, -9, -9, -9, 0, 0, 0, 20);
        assertEquals(0, stf.getBT(st));
        assertArrayEquals(new int[]{0}, stf.getSpeciesArray(st));
    }
}
