/*
 * Drives the tree data panel through a main window opened on a temporary copy of the example
 * project. The first test checks the title, the row count and how for(all) statements are expanded
 * and confirmed. The second test uses the shared R session. It checks that the data frame df built
 * by "übergeben" has the same rows, column names and tree numbers as the panel's table.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.rosuda.JRI.Rengine;

/**
 * Bestand > Einzelbaumdaten: the trees of the chosen stand under the stand's title; "übergeben"
 * hands them to R as a data frame.
 */
public class DataPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheTreesOfTheChosenStandUnderItsTitle() throws Exception {
        // Opening the main window needs a display, so without one the test is skipped rather than
        // failed.
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "treedata"));
        DataPanel p = SyncMainFrame.find(mf.cp, DataPanel.class, d -> d.isVisible());
        assertEquals("Einzelbaumdaten Bestand 1", p.getTitle());
        // Stand 1 of the example's base variant gives 45 rows here.
        assertEquals(45, p.getRowCount());
        // a for(all) statement keeps the case of its literals
        p.setData("for(all)SELECT 'Base ' || '#' AS v FROM st_# WHERE id=1");
        JTable t = SyncMainFrame.find(p, JTable.class, x -> true);
        // With variant base, # becomes base inside the literal too, while 'Base ' keeps its
        // capital B, giving "Base base".
        assertEquals("Base base", t.getValueAt(0, 0));
        // a deleting for(all) statement asks first and marks the panel, as a single one does
        mf.engine.getBasicQueries().executeSQL("CREATE TABLE zz_base (a INT)");
        // The returned list receives the dialog's message, which get(0) checks below.
        List<Object> asked = SyncMainFrame.answer((String) null);
        assertTrue(p.setData("for(all)drop table zz_#"));
        assertEquals("Sie beabsichtigen Daten zu löschen!\nAbfrage ausführen?", asked.get(0));
        assertTrue(p.wasDeleteSQL());
        // zz_# expands to zz_base, so the table created above is gone after the confirmed
        // statement.
        assertFalse(mf.engine.getBasicQueries().existsTable("zz_base"));
    }

    @Test
    public void handsTheTreesToRAsADataFrame() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // R can be started only once per JVM, so this test takes the shared session instead of
        // opening its own window.
        SyncMainFrame mf = RSession.get();
        mf.cp.actionPerformed(new ActionEvent(this, 0, "treedata"));
        DataPanel p = SyncMainFrame.find(mf.cp, DataPanel.class, d -> d.isVisible());
        SyncMainFrame.find(p, JButton.class, b -> "übergeben".equals(b.getText())).doClick();
        JTable t = SyncMainFrame.find(p, JTable.class, x -> true);
        Rengine re = mf.engine.getTeldaNo().getEngine();
        assertEquals(t.getRowCount(), re.eval("nrow(df)").asInt());
        String[] names = re.eval("names(df)").asStringArray();
        assertEquals(t.getColumnCount(), names.length);
        for (int c = 0; c < names.length; c++) {
            // Column order must match too, not just the set of names.
            assertEquals(t.getColumnName(c), names[c]);
        }
        String[] treeno = re.eval("df$TREENO").asStringArray();
        for (int r = 0; r < t.getRowCount(); r++) {
            // Column 1 of the table holds the tree numbers, read from R as strings.
            assertEquals(t.getValueAt(r, 1), treeno[r]);
        }
    }
}
