/*
 * Fills a parameter panel from the model's species settings file, then edits a checkbox, the combo
 * box, a text field and two table cells. It saves the resulting parameters to XML and loads them
 * into a second panel built without species settings. The reloaded values are compared field by
 * field. The species defaults are then reapplied to show that the edited target diameter returns
 * to the value in the settings.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import Simulation.SimulationParameters;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import treegross.base.SpeciesDefMap;

/**
 * Simulation > Parameter: values edited in the panel are saved, loaded into a new panel as they
 * were; the species settings give the target diameters back.
 */
public class SimulationParamPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void editedParametersSurviveSaveAndLoad() throws Exception {
        SpeciesDefMap sdm = new SpeciesDefMap();
        sdm.readFromURL(new File("app/ModellData/ForestSimulatorSettings.xml").toURI().toURL());
        SimulationParamPanel spp = new SimulationParamPanel(sdm);
        // Code 211 is looked up in the settings so that the expected target diameter follows the
        // file rather than a fixed number.
        double beech = sdm.getByCode(211).targetDiameter;
        // Row 1 of jTable2 is expected to hold group 200. Both the edit below and the later lookup
        // in hm_bagrp use that key.
        int beechRow = 1;
        assertEquals(200, ((Number) spp.jTable2.getValueAt(beechRow, 0)).intValue());
        assertEquals(beech, ((Number) spp.jTable2.getValueAt(beechRow, 1)).doubleValue(), 0);
        spp.jCheckBox1.setSelected(false);
        // Index 3 is expected to come back from the file as thinningtype 4.
        spp.jComboBox1.setSelectedIndex(3);
        spp.jTextField5.setText("40");
        // The cell is set as the string "72" and must come back as the double 72.0 under group
        // 200.
        spp.jTable2.setValueAt("72", beechRow, 1);
        // Column 7 of jTable1's first row is expected back as clearBeforePlanting of the entry
        // keyed 100.
        spp.jTable1.setValueAt(true, 0, 7);

        String file = new File(tmp.getRoot(), "p.xml").getPath();
        spp.makeSimulationParameters().saveToFile(file);
        // The second panel gets null for its species settings, so the values it reports have to
        // come from the loaded file.
        SimulationParamPanel loaded = new SimulationParamPanel(null);
        loaded.setSimData(new SimulationParameters(file));
        SimulationParameters p = loaded.makeSimulationParameters();
        assertFalse(p.eingriffe);
        assertEquals(4, p.thinningtype);
        assertEquals(40.0, p.rueckeg_abs, 0);
        assertEquals(72.0, p.hm_bagrp.get(200).target_d, 0);
        assertEquals(true, p.hm_hba.get(100).clearBeforePlanting);

        // Reapplying the defaults must overwrite the edited 72 with the target diameter read from
        // the settings.
        loaded.setThinnigDefault(sdm);
        assertEquals(beech, loaded.makeSimulationParameters().hm_bagrp.get(200).target_d, 0);
    }
}
