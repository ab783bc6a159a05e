package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;
import Database.ProjectQueries;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/**
 * Bestand > XML-Export writes the actual stand, Bestand > XML-Import stores it under a new id in a
 * new variant and shows its values.
 */
public class ImportPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exportedStandIsImportedIntoNewVariant() throws Exception {
        WPEngine e = DemoProject.open(tmp.newFolder());
        String file = new File(tmp.getRoot(), "stand1").getPath();
        e.saveStandToXML(file);

        ImportPanel ip = new ImportPanel(e, null);
        ip.importStand(file + ".xml", "imp", "7");

        BasicQueries bq = e.getBasicQueries();
        assertTrue(new ProjectQueries(e.sourcecon).getAllVariants().contains("imp"));
        assertEquals(e.actualStand.ntrees, ((Number) bq.getSingleDataByStatement("SELECT count(*) FROM tr_imp WHERE id=7")).intValue());
        assertEquals(1, ((Number) bq.getSingleDataByStatement("SELECT count(*) FROM metadata WHERE id=7")).intValue());
        assertEquals(e.actualStand.year, e.sq.readStand(7, "imp", true).year);
        assertTrue(ip.jTextArea1.getText(), ip.jTextArea1.getText().startsWith("Bestand 7, Jahr " + e.actualStand.year));

        // a second import of the same id replaces the stand
        ip.importStand(file + ".xml", "imp", "7");
        assertEquals(e.actualStand.ntrees, ((Number) bq.getSingleDataByStatement("SELECT count(*) FROM tr_imp WHERE id=7")).intValue());
    }
}
