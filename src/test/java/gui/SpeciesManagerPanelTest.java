/*
 * Loads the model's species settings and builds the species panel from them without showing a
 * window. It takes the table out of the scroll pane that is the panel's second child and searches
 * the rows for code 211. That row's short name in column 2 and target diameter in column 5 are
 * compared with the settings.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JScrollPane;
import javax.swing.JTable;

import org.junit.Test;

import treegross.base.SpeciesDefMap;

/** Extras > Baumartenparameter lists every species of the model's species settings. */
public class SpeciesManagerPanelTest {

    @Test
    public void listsTheSpeciesOfTheSettings() throws Exception {
        SpeciesDefMap sdm = new SpeciesDefMap();
        sdm.readFromURL(new java.io.File("app/ModellData/ForestSimulatorSettings.xml").toURI().toURL());
        SpeciesManagerPanel p = new SpeciesManagerPanel(sdm);
        JTable t = (JTable) ((JScrollPane) p.getComponent(1)).getViewport().getView();
        int beech = -1;
        for (int r = 0; r < t.getRowCount(); r++) {
            // The cell is cast to Integer and unboxed for the comparison. When no row holds 211,
            // beech stays -1 for the lookups below.
            if ((Integer) t.getValueAt(r, 0) == 211) {
                beech = r;
            }
        }
        assertTrue(t.getRowCount() > 10);
        assertEquals(sdm.getByCode(211).shortName, t.getValueAt(beech, 2));
        assertEquals(sdm.getByCode(211).targetDiameter, t.getValueAt(beech, 5));
    }
}
