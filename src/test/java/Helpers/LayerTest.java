package Helpers;

import static org.junit.Assert.assertEquals;

import Database.MetaDataManager;

import org.junit.Before;
import org.junit.Test;

import treegross.base.Stand;

/**
 * Assmann layers of a two-layer stand on 0.1 ha: 10 beeches of 30 m and 2 spruces of 25 m (from
 * two thirds of 30 m: upper layer) over 20 spruces of 12 m (from a third: middle layer).
 */
public class LayerTest {

    private Stand st;

    @Before
    public void setUp() throws Exception {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addName("1");
        st.addsize(0.1);
        st.addYear(2020);
        st.addtreefac(211, "1", 100, -1, 40, 30, 15, 8, -9, -9, -9, -9, 0, 0, 0, 10);
        st.addtreefac(511, "2", 40, -1, 14, 12, 5, 4, -9, -9, -9, -9, 0, 0, 0, 20);
        st.addtreefac(511, "3", 80, -1, 35, 25, 12, 5, -9, -9, -9, -9, 0, 0, 0, 2);
    }

    @Test
    public void inventoryRowsByLayerWithSiteIndex() {
        StandRow[] rows = new StandHelper().createInventoryRows(st, 5, new Yieldtable(), true);
        assertEquals(3, rows.length);
        for (StandRow row : rows) {
            switch (row.species * 1000 + row.age) {
                case 211100:
                    assertEquals(1, row.layer);
                    // hg 30 m at age 100 lies between the beech yield classes 1 (32 m) and 2 (28 m)
                    assertEquals(1.5, row.siteIndex, 1e-6);
                    assertEquals(10 * Math.PI * 0.04 / 0.1 / 32.0, row.standDensityIndex, 1e-6);
                    break;
                case 511040:
                    assertEquals(2, row.layer);
                    break;
                default:
                    assertEquals(511080, row.species * 1000 + row.age);
                    assertEquals(1, row.layer);
            }
        }
    }

    @Test
    public void layerValues() {
        Layer.setAssmannConfiguratedtoTrees(st, false);
        Layer l = new Layer();
        assertEquals((10 * 100 + 2 * 80) / 12.0, l.getAverageAgeLayer(st, 1), 1e-9);
        assertEquals(80, l.getAverageAgeLayerSpecies(st, 1, 511), 1e-9);
        assertEquals((10 * 30 + 2 * 25) / 12.0, l.getAverageHeightLayer(st, 1), 1e-9);
        assertEquals(20 * Math.PI * 0.07 * 0.07 / 0.1, l.getBALayerHa(st, 2), 1e-9);
        assertEquals(2 * Math.PI * 2.5 * 2.5 / 0.1, l.getCSLayerSpeciesHa(st, 1, 511), 1e-9);
        // spruce has more crown area in the middle layer than in the upper one
        assertEquals(2, l.getLeadingLayerSpecies(st, 511));
    }
}
