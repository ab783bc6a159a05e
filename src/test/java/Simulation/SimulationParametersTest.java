/*
 * Round-trips SimulationParameters through saveToFile and the file constructor. It checks that
 * clone copies the nested hm_bagrp entries instead of sharing them, and that a truncated XML file
 * leaves the default values in place.
 */
package Simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The parameter file the GUI saves and the simulation (GUI and batch) reads. */
public class SimulationParametersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedParametersAreReadBackAndAFaultyFileKeepsTheDefaults() throws Exception {
        SimulationParameters p = new SimulationParameters();
        p.eingriffe = false;
        p.thinningtype = 2;
        p.pathWet = "wet.txt";
        // The entry for key 200 sets h_max 90, a true clear-before-planting flag and the rule
        // string; all three are checked after reading back.
        p.hm_hba.put(200, new ModelDataHBA(200, 90, 10, 40, 5, 0.8, 0.3, true, 0.5, 10, 25, "211[1.0]"));
        p.hm_bagrp.get(700).target_d = 52;
        String file = new File(tmp.getRoot(), "p.xml").getPath();
        assertTrue(p.saveToFile(file));

        SimulationParameters r = new SimulationParameters(file);
        assertFalse(r.eingriffe);
        assertEquals(2, r.thinningtype);
        assertEquals("wet.txt", r.pathWet);
        assertEquals(90, r.hm_hba.get(200).h_max, 0);
        assertTrue(r.hm_hba.get(200).clearBeforePlanting);
        assertEquals("211[1.0]", r.hm_hba.get(200).regenerationRules);
        assertEquals(52, r.hm_bagrp.get(700).target_d, 0);

        SimulationParameters c = r.clone();
        // Changing the clone leaves the original at 52, so the map values are copies, not shared
        // objects.
        c.hm_bagrp.get(700).target_d = 60;
        assertEquals(52, r.hm_bagrp.get(700).target_d, 0);

        File faulty = tmp.newFile("faulty.xml");
        // The XML stops right after the opening eingriffe tag, so parsing fails.
        java.nio.file.Files.write(faulty.toPath(), "<SimulationParameters><eingriffe>false".getBytes());
        SimulationParameters d = new SimulationParameters(faulty.getPath());
        // The defaults are eingriffe true and 8 entries in hm_hba.
        assertTrue(d.eingriffe);
        assertEquals(8, d.hm_hba.size());
    }
}
