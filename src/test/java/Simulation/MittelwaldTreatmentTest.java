/*
 * Sets up a 50 by 50 m stand of 0.25 ha with three 60 cm beeches close together in one corner,
 * leaving most of the area uncovered. It then runs MittelwaldTreatment with automatic planting
 * that starts below a stocking of 0.6. The test expects a planting string for species 322 alone,
 * some planted 322 trees, and every beech still living.
 */
package Simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.MetaDataManager;
import org.junit.Test;
import treegross.base.Stand;
import treegross.base.Tree;

/** The coppice-with-standards treatment: the target mixture is planted where the cover is low. */
public class MittelwaldTreatmentTest {

    @Test
    public void coppiceWithStandardsPlantsTheTargetMixtureWhereTheCoverIsLow() throws Exception {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        Stand st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addName("1");
        st.addYear(2020);
        st.addsize(0.25);
        st.addcornerpoint("1", 0, 0, 0);
        st.addcornerpoint("2", 50, 0, 0);
        st.addcornerpoint("3", 50, 50, 0);
        st.addcornerpoint("4", 0, 50, 0);
        for (int i = 0; i < 3; i++) {
            // The trees stand at x 2.5, 7.5 and 12.5 m, all at y 2.5 m.
            st.addtree(211, Integer.toString(i), 90, -1, 60, -9, -9, -9, -9, 2.5 + 5 * i, 2.5, -9, 0, 0, 0);
        }
        // missingData fills the -9 values before the treatment uses them.
        st.missingData();
        st.trule.autoPlanting = true;
        st.trule.degreeOfStockingToStartPlanting = 0.6;

        new MittelwaldTreatment().apply(st);

        assertEquals("322[1.0]", st.trule.plantingString);
        double planted = 0;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.code == 322) {
                planted += t.fac;
            } else {
                assertEquals(211, t.code);
                assertEquals(-1, t.out);
            }
        }
        assertTrue(planted > 0);
    }
}
