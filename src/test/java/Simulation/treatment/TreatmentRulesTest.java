/*
 * Checks the treatment rules written onto one stand. The first test feeds a WaldbauSteuerung the
 * four rule objects of Ried rule set 1 and then of rule set MB. The second has a
 * RulesetsTreatment3 read development types from a rule file. Each call overwrites the rules in
 * st.trule and in the species entries of st.sp, so the asserts read what the last call left. setUp
 * rebuilds the stand before each test, so the species codes changed in the first test do not reach
 * the second.
 */
package Simulation.treatment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Database.MetaDataManager;

import Simulation.SimulationParameters;
import Simulation.treatment.ried.HessRied_BZT_Regel;
import Simulation.treatment.ried.HessRied_BZT_Regel_MB;
import Simulation.treatment.ried.HessRied_Nutzung;
import Simulation.treatment.ried.HessRied_Nutzung_MB;
import Simulation.treatment.ried.HessRied_TargetDiameter;
import Simulation.treatment.ried.HessRied_TargetDiameter_MB;
import Simulation.treatment.ried.HessRied_Waldbau_RS1;
import Simulation.treatment.ried.HessRied_Waldbau_RSMB;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treegross.base.Stand;

/**
 * The rules the treatments put on a stand: the Ried rule sets (as StandSimulation picks them) and
 * the rule set of the development types (parameter-file and standard simulation).
 */
public class TreatmentRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Stand st;

    /** pure beech, 80 years, 0.25 ha */
    @Before
    public void setUp() throws Exception {
        // The species definitions must be loaded before the stand receives them with setSDM and
        // before any tree is added.
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addName("1");
        st.addsize(0.25);
        st.addYear(2020);
        for (int i = 0; i < 20; i++) {
            // Twenty trees of code 211 with ids "0" to "19"; only the fifth argument changes
            // between them, from 30 to 49.
            st.addtreefac(211, Integer.toString(i), 80, -1, 30 + i, 28, -9, -9, -9, -9, -9, -9, 0, 0, 0, 2.0);
        }
        // Called once all trees are in, before any treatment reads the stand.
        st.missingData();
    }

    @Test
    public void riedRuleSetsChooseTargetTypeAndSilvicultureBySiteAndRuleSet() {
        WaldbauSteuerung wbs = new WaldbauSteuerung();
        // rule set 1, rich fresh site: beech with oak; beech is shade-tolerant
        wbs.setTreatment(st, 4, 1, false, new HessRied_TargetDiameter(), new HessRied_Waldbau_RS1(),
                new HessRied_BZT_Regel(), new HessRied_Nutzung());
        // targetType and plantingString sit on the stand's rule, while diameter, crown percent and
        // crop-tree count sit on its first species entry st.sp[0].
        assertEquals(21, st.trule.targetType);
        assertEquals("211[0.7];111[0.3]", st.trule.plantingString);
        assertEquals(65, st.sp[0].trule.targetDiameter, 1e-9);
        assertEquals(70, st.sp[0].trule.targetCrownPercent, 1e-9);
        assertEquals(56, st.sp[0].trule.numberCropTreesWanted);
        assertEquals(0, st.trule.typeOfThinning);
        assertTrue(st.trule.selectCropTrees && st.trule.skidtrails);
        assertEquals(70, st.trule.maxThinningVolume, 1e-9);
        assertEquals(0, st.trule.typeOfHarvest);
        assertEquals(80, st.trule.maxHarvestVolume, 1e-9);
        assertFalse(st.trule.autoPlanting);

        // rule set MB, wet site, conservation stand: pure oak as target, no skid trails, half volumes
        wbs.setTreatment(st, 4, 5, true, new HessRied_TargetDiameter_MB(), new HessRied_Waldbau_RSMB(),
                new HessRied_BZT_Regel_MB(), new HessRied_Nutzung_MB());
        // The same stand and WaldbauSteuerung are reused, so these values replace those of rule
        // set 1; the volumes are half of the ones above, 70 to 35 and 80 to 40.
        assertEquals(11, st.trule.targetType);
        assertEquals("111[1.0]", st.trule.plantingString);
        assertEquals(0, st.sp[0].trule.targetCrownPercent, 1e-9);
        assertEquals(75, st.sp[0].trule.targetDiameter, 1e-9);
        assertEquals(2, st.trule.typeOfThinning);
        assertFalse(st.trule.skidtrails);
        assertEquals(35, st.trule.maxThinningVolume, 1e-9);
        assertEquals(40, st.trule.maxHarvestVolume, 1e-9);
        assertTrue(st.trule.protectMinorities);

        // an oak stand on a dry poor site: light-demanding oak is harvested in groups and planted
        for (int i = 0; i < st.ntrees; i++) {
            // Every tree becomes code 111, so the harvest type below is judged for that species on
            // the same stand.
            st.tr[i].code = 111;
        }
        HessRied_Nutzung n = new HessRied_Nutzung();
        assertEquals(71, new HessRied_BZT_Regel().selectWETbySite(1, 0, 0, 9));
        assertEquals(8, n.getNutzungstyp(st, WaldbauSteuerung.GRENZWERT));
        // Read from the same HessRied_Nutzung instance after getNutzungstyp has run on the stand.
        assertEquals("Pflanzung", n.getVerjuengungsgang());
    }

    @Test
    public void developmentTypeRulesPrepareTheStandFromTheRuleFileAndParameters() throws Exception {
        File rules = tmp.newFile("wet.txt");
        // Besides the line starting with #, each line holds a type and, after the first semicolon,
        // its planting string.
        Files.write(rules.toPath(), "# types\n20;211[0.8];111[0.2]\n70;711[1.0]\n".getBytes());
        RulesetsTreatment3 r = new RulesetsTreatment3(rules.getPath());
        SimulationParameters sp = new SimulationParameters();

        // The stand has no target type set yet; getWET yields 20 for this stand from the file's
        // types.
        assertEquals(20, r.getWET(st));
        r.prepareStand(st, sp);
        assertEquals(20, st.trule.targetType);
        // The main species group is the type times ten: 20 gives 200 here, and 70 gives 700
        // further down.
        assertEquals(200, r.getMainSpeciesGroup());
        assertEquals("211[0.8];111[0.2]", r.getPlantingRules());
        assertEquals(65, st.sp[0].trule.targetDiameter, 1e-9);
        assertEquals(80, st.sp[0].trule.targetCrownPercent, 1e-9);
        assertEquals(64, st.sp[0].trule.numberCropTreesWanted);
        assertTrue(r.getRueckegasse());
        assertEquals(0.5, r.getDegreeToClearOverStory(), 1e-9);

        // a type once set is kept, and a missing rule file falls back to the built-in types
        st.trule.targetType = 70;
        // With targetType already 70, prepareStand keeps it and applies the rules of type 70
        // instead of choosing again.
        r.prepareStand(st, sp);
        assertEquals(700, r.getMainSpeciesGroup());
        assertEquals(0, st.sp[0].trule.targetCrownPercent, 1e-9);
        assertTrue(new RulesetsTreatment3(new File(tmp.getRoot(), "none.txt").getPath()).getWET(st) > 0);
    }
}
