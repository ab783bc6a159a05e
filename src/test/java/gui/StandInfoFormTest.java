/*
 * Opens the example project in a main window, sends the command reportstand to its central panel
 * and looks among the application's windows for a visible StandInfoForm. The report must have a
 * title naming Bestand, 1 and base. Its content pane must hold a table with at least one row, a
 * species legend and a crown plan. The test needs a display, and the form is disposed in finally.
 */
package gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import graphics.CrownPlan;
import graphics.SpeciesLegend;

/** Bestand > Bericht opens on the chosen stand of the example project with its summary, legend and crown map. */
public class StandInfoFormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportShowsTheChosenStand() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "reportstand"));
        StandInfoForm f = null;
        // Window.getWindows can also return windows from earlier steps in the same JVM, so only a
        // visible form is taken; if several are visible, the last one wins.
        for (Window w : Window.getWindows()) {
            if (w instanceof StandInfoForm && w.isVisible()) {
                f = (StandInfoForm) w;
            }
        }
        assertNotNull(f);
        try {
            // The title check uses contains only, so wording and order are free. The check for "1"
            // passes for any title containing that digit.
            assertTrue(f.getTitle(), f.getTitle().contains("Bestand") && f.getTitle().contains("1") && f.getTitle().contains("base"));
            assertTrue(SyncMainFrame.find(f.getContentPane(), JTable.class, t -> t.getRowCount() > 0) != null);
            assertNotNull(SyncMainFrame.find(f.getContentPane(), SpeciesLegend.class, l -> true));
            assertNotNull(SyncMainFrame.find(f.getContentPane(), CrownPlan.class, c -> true));
        } finally {
            f.dispose();
        }
    }
}
