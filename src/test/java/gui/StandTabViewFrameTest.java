/*
 * Builds the LiveLink frame over the example project with null for its other three arguments,
 * checks that it starts with no tabs and then shows stand 1. Three tabs are expected. The third
 * tab, titled tr_base, must list as many rows as the actual stand has trees, and the second must
 * carry 2020 in its year column. The test needs a display.
 */
package gui;

import static org.junit.Assert.assertEquals;

import java.awt.GraphicsEnvironment;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/** LiveLink of the map: the rows of the selected stand in metadata, st_ and tr_ of the variant. */
public class StandTabViewFrameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheRowsOfTheSelectedStand() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        WPEngine e = DemoProject.open(tmp.getRoot());
        StandTabViewFrame f = new StandTabViewFrame(null, null, null, e);
        try {
            assertEquals(0, f.jTabbedPane1.getTabCount());
            f.showStand(1);
            assertEquals(3, f.jTabbedPane1.getTabCount());
            assertEquals("tr_base", f.jTabbedPane1.getTitleAt(2));
            // Each tab is a scroll pane wrapping a table, reached through its viewport view; these
            // casts fail if that layout changes.
            JTable trees = (JTable) ((JScrollPane) f.jTabbedPane1.getComponentAt(2)).getViewport().getView();
            assertEquals(e.actualStand.ntrees, trees.getRowCount());
            JTable stand = (JTable) ((JScrollPane) f.jTabbedPane1.getComponentAt(1)).getViewport().getView();
            // The year column is found by its identifier, so column order does not matter;
            // getColumnIndex throws if no column has that identifier.
            assertEquals(2020, ((Number) stand.getValueAt(0, stand.getColumnModel().getColumnIndex("year"))).intValue());
        } finally {
            f.dispose();
        }
    }
}
