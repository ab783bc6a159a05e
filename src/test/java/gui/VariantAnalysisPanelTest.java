/*
 * Adds one removed tree to the base variant of the example project, then asks the variant
 * comparison panel for the mean removal volume of all variants. The test checks that the tree
 * factor scales that tree up to the expected per-hectare value.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Auswertung > Variantenvergleich on the example project. */
public class VariantAnalysisPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void removalsAreCountedWithTheirTreeFactor() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        // 3 m³ taken in 2020 from stand 1 (0.1 ha): 30 m³/ha, over the three stands of 0.1 ha 10 m³/ha
        mf.engine.getBasicQueries().executeSQL("INSERT INTO tr_base (id, treeno, species, age, dbh, height, vol_1000, factor, outyear, outtype)"
                + " VALUES (1, 'x', 211, 80, 30000, 2600, 3000, 100, 2020, 2)");
        // The "compare" command places the comparison panel under the content panel, where find
        // locates it.
        mf.cp.actionPerformed(new ActionEvent(this, 0, "compare"));
        VariantAnalysisPanel p = SyncMainFrame.find(mf.cp, VariantAnalysisPanel.class, v -> true);
        // The measure box is the only combo box with five items; index 4 is the measure whose
        // result column is V_MEAN_OUT.
        JComboBox<?> measure = SyncMainFrame.find(p, JComboBox.class, c -> c.getItemCount() == 5);
        measure.setSelectedIndex(4);
        SyncMainFrame.find(p, JCheckBox.class, c -> "alle Varianten".equals(c.getText())).setSelected(true);
        // The refresh fills the table asynchronously, so the loop below waits until the table has
        // two columns and the second one is V_MEAN_OUT. The loop has no bound of its own; the 60 s
        // test timeout ends it.
        SyncMainFrame.find(p, JButton.class, b -> "aktualisieren".equals(b.getText())).doClick();

        JTable t = SyncMainFrame.find(p, JTable.class, x -> true);
        while (t.getColumnCount() != 2 || !"V_MEAN_OUT".equalsIgnoreCase(t.getColumnName(1))) {
            Thread.sleep(100);
        }
        // The single result row belongs to base and holds the 10 m³/ha derived in the comment
        // above the insert.
        assertEquals("base", t.getValueAt(0, 0));
        assertEquals(10.0, Double.parseDouble(t.getValueAt(0, 1).toString()), 1e-6);
    }
}
