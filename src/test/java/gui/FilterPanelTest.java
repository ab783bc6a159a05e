/*
 * Tests two evaluation features on the example project. The first sets the filter panel's widgets
 * for a tree-level filter (at least one tree whose maximum DBH reaches a value). It generates and
 * applies the SQL, then reads the stand-id list, first with a value only stand 3 passes and then
 * with one no stand passes. The second replaces the GIS centroids, adds a bounding box and checks
 * the engine's aggregation figure for stands 1 and 2. The helpers has and select pick combo boxes
 * and items by case-insensitive text.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import Database.BasicQueries;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/** Auswertung > Filter and Aggregation gef. Bestände on the example project. */
public class FilterPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void treeFilterWithMaxKeepsTheStandsWhoseThickestTreeReachesTheValue() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "filter"));
        FilterPanel f = SyncMainFrame.find(mf.cp, FilterPanel.class, p -> true);
        SyncMainFrame.find(f, JRadioButton.class, r -> r.getText().startsWith("Mindestens")).doClick();
        select(SyncMainFrame.find(f, JComboBox.class, c -> has(c, "Max")), "Max");
        select(SyncMainFrame.find(f, JComboBox.class, c -> has(c, "DBH")), "DBH");
        SyncMainFrame.find(f, JComboBox.class, JComboBox::isEditable).setSelectedItem(">=");
        // The value field is found by its default text "1000"; per the comment below, 60000 lets
        // only stand 3 through.
        SyncMainFrame.find(f, JTextField.class, t -> "1000".equals(t.getText())).setText("60000");
        SyncMainFrame.find(f, JButton.class, b -> "generate".equals(b.getActionCommand())).doClick();
        // generate must come first: it writes the SQL from the widgets, and setfilter then runs
        // that SQL and fills the stand list.
        SyncMainFrame.find(f, JButton.class, b -> "setfilter".equals(b.getActionCommand())).doClick();

        // only stand 3 has a tree of more than 60 cm; the thinnest trees of all stands are below
        JList<?> ids = SyncMainFrame.find(mf.cp, JList.class, l -> l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof Integer);
        assertEquals(1, ids.getModel().getSize());
        assertEquals(3, ids.getModel().getElementAt(0));
        // a filter that no stand passes empties the list
        SyncMainFrame.find(f, JTextField.class, t -> "60000".equals(t.getText())).setText("600000");
        SyncMainFrame.find(f, JButton.class, b -> "generate".equals(b.getActionCommand())).doClick();
        SyncMainFrame.find(f, JButton.class, b -> "setfilter".equals(b.getActionCommand())).doClick();
        assertEquals(0, ids.getModel().getSize());
    }

    @Test
    public void aggregationOfFilteredStandsWeighsTheirAreaAgainstTheirBoundingBox() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        WPEngine e = SyncMainFrame.open(tmp.getRoot()).engine;
        BasicQueries bq = e.getBasicQueries();
        // stands 1 and 2 (0.1 ha each) 100 m apart diagonally, the project 200 m x 100 m
        bq.executeSQL("DELETE FROM gis_centroids");
        bq.executeSQL("INSERT INTO gis_centroids VALUES (1, 0, 0), (2, 100, 100), (3, 200, 0)");
        bq.executeSQL("CREATE TABLE gis_boundingboxes (id INT, minx DOUBLE, miny DOUBLE, maxx DOUBLE, maxy DOUBLE)");
        bq.executeSQL("INSERT INTO gis_boundingboxes VALUES (1, 0, 0, 200, 100)");

        // 0.5 * 0.2 ha / 1 ha + 0.5 * (1 - 1 ha / 2 ha)
        assertEquals(0.35, e.getAggregationActualVariant("SELECT id FROM st_base WHERE id<3"), 1e-9);
    }

    /**
     * Used as a predicate to tell the panel's combo boxes apart by an item they contain.
     */
    private static boolean has(JComboBox<?> c, String item) {
        for (int i = 0; i < c.getItemCount(); i++) {
            if (String.valueOf(c.getItemAt(i)).equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The last matching item wins; with no match the selection is left as it was.
     */
    private static void select(JComboBox<?> c, String item) {
        for (int i = 0; i < c.getItemCount(); i++) {
            if (String.valueOf(c.getItemAt(i)).equalsIgnoreCase(item)) {
                c.setSelectedIndex(i);
            }
        }
    }
}
