/*
 * Drives the simulation start panel of the example project in two runs. The first run has WASIM
 * switched on with a file suffix that has no files, and it must fail without creating a variant.
 * The second run uses the same fields with WASIM off, and the new variant's stand and tree tables
 * are then checked against the base variant.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/** Simulation > starten: the actual variant simulated with a parameter file into a new variant. */
public class StartSimPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startSimulatesActualVariantIntoNewVariant() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        // The "sim" command switches the content panel to the start panel; the cast on the next
        // line fails if any other panel is shown.
        mf.cp.actionPerformed(new ActionEvent(this, 0, "sim"));
        StartSimPanel ssp = (StartSimPanel) mf.cp.getActualPanel();
        WPEngine e = mf.engine;
        // The new variant is simulated from the actual variant, which the example project opens as
        // base.
        assertEquals("base", e.actualVariant);
        ssp.jTextField1.setText("s10");
        ssp.jTextField2.setText("10");
        ssp.jComboBox1.setSelectedIndex(1);
        ssp.jTextField3.setText(new File(tmp.getRoot(), "examples/demo_params.xml").getPath());
        // WASIM with a suffix whose files are missing: its exit code is shown, nothing simulated
        JCheckBox wasim = SyncMainFrame.find(ssp, JCheckBox.class, c -> c.getText().equals("WASIM"));
        wasim.setSelected(true);
        ssp.jTextField8.setText(DemoProject.wasimFolder(tmp.getRoot()).getPath());
        ssp.jTextField9.setText("demox");
        // Started before the click, because the click blocks: SyncMainFrame runs the task in this
        // thread, and the task waits on the message dialog until this helper answers it.
        List<Object> shown = SyncMainFrame.answer((String) null);
        ssp.jButton3.doClick();
        assertEquals("Fehler in WaSIMETH (exitcode 1).\nSimulation abgebrochen!", shown.get(0));
        // A failed WASIM run must stop before the simulation, so no s10 variant exists and the
        // start button is enabled again for a retry.
        assertFalse(e.allVariants.contains("s10"));
        assertTrue(ssp.jButton3.isEnabled());

        wasim.setSelected(false);
        // All fields keep their values from the failed attempt; only the WASIM box has changed.
        ssp.jButton3.doClick();

        assertTrue(e.allVariants.toString(), e.allVariants.contains("s10"));
        BasicQueries bq = e.getBasicQueries();
        assertEquals(3, ((Number) bq.getSingleDataByStatement("SELECT count(*) FROM st_s10")).intValue());
        assertEquals(2030, ((Number) bq.getSingleDataByStatement("SELECT max(year) FROM st_s10")).intValue());
        // each tree still standing grew in diameter and height
        String grown = "SELECT count(*) FROM tr_s10 n JOIN tr_base b ON n.id = b.id AND n.treeno = b.treeno WHERE n.outyear = -1";
        // outyear = -1 marks a tree still standing; the count must be above zero so that the next
        // check cannot pass on an empty join.
        assertTrue(((Number) bq.getSingleDataByStatement(grown)).intValue() > 0);
        assertEquals(0, ((Number) bq.getSingleDataByStatement(grown + " AND (n.dbh <= b.dbh OR n.height <= b.height)")).intValue());
        assertTrue(ssp.jButton3.isEnabled());
    }
}
