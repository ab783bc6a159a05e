/*
 * Loads the example project's actual stand into the designer's table model and checks the row
 * count and the first row's number and diameter. It then sets the first diameter to 50.0, removes
 * the last row and saves the stand built from the table. Stand 1 of variant base is read back from
 * the database to check for one tree fewer and the new diameter. The engine's actual stand must
 * end with the saved tree count.
 */
package gui;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

import treegross.base.Stand;

/** Bestand > Designer: the trees of the actual stand are edited in the table and saved. */
public class StandDesignerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTreesOfActualStandAndSavesTheEditedStand() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        Stand st = e.actualStand;
        StandDesigner d = new StandDesigner(e);
        d.loadStand(st);
        assertEquals(st.ntrees, d.tm.getRowCount());
        assertEquals(st.tr[0].no, d.tm.getValueAt(0, 0));
        assertEquals(st.tr[0].d, d.tm.getValueAt(0, 3));

        // The tree number is kept before editing so that the edited tree can be found after the
        // reload without relying on row order.
        String no = st.tr[0].no;
        // The value is entered as text and is expected back as 50.0, within 0.01.
        d.tm.setValueAt("50.0", 0, 3);
        d.tm.removeRow(d.tm.getRowCount() - 1);
        // makeStand builds a stand from the current table rows, and saveStand writes that stand.
        d.saveStand(d.makeStand());

        Stand saved = e.sq.readStand(1, "base", true);
        assertEquals(st.ntrees - 1, saved.ntrees);
        for (int i = 0; i < saved.ntrees; i++) {
            if (saved.tr[i].no.equals(no)) {
                assertEquals(50.0, saved.tr[i].d, 0.01);
            }
        }
        assertEquals(saved.ntrees, e.actualStand.ntrees);
    }
}
