/*
 * Opens the example project and gives a sort panel the assortment file from the examples directory
 * under the project folder. It picks the first entry of the combo box and starts the run with
 * jButton2. The test then checks that table log_base exists, that it holds rows for three distinct
 * stand ids, and the status text the main frame received. It needs a display.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;

import java.awt.GraphicsEnvironment;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/** Simulation > Sortieren: the trees of the actual variant sorted into the table log_base. */
public class SortPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sortsActualVariantIntoLogTable() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        WPEngine e = DemoProject.open(tmp.getRoot());
        // A main frame made without arguments serves as the panel's owner; its status field is
        // read at the end.
        SyncMainFrame mf = new SyncMainFrame();
        SortPanel sp = new SortPanel(e, mf);
        sp.jTextField1.setText(new File(tmp.getRoot(), "examples/demo_assortments.xml").getPath());
        sp.jComboBox1.setSelectedIndex(0);
        sp.jButton2.doClick();

        BasicQueries bq = e.getBasicQueries();
        assertTrue(bq.existsTable("log_base"));
        // count(DISTINCT id) counts stands rather than log rows, so the number of logs per tree
        // does not affect the check.
        assertEquals(3, ((Number) bq.getSingleDataByStatement("SELECT count(DISTINCT id) FROM log_base")).intValue());
        assertEquals("Sortierung beendet (Tabelle log_base)", mf.status);
    }
}
