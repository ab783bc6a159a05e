/*
 * Builds five stands of 1 ha in a row: adds stands 4 and 5, chains their neighbours, puts
 * centroids 100 m apart along x and gives all a slope of 5. Stand 3 gets the highest broadleaf
 * share. It then applies a filter that excludes stand 3, opens the HotSpot form and runs a search.
 * The result may name only stands 1, 2, 4 or 5, so the best stand under the aim is rejected
 * because of the filter. The form is found among the open windows and disposed afterwards.
 */
package gui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import Database.BasicQueries;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Auswertung > HotSpots: the search takes only stands of the filter's result. */
public class HotSpotFormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchesAmongFilteredStandsOnly() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        BasicQueries bq = mf.engine.getBasicQueries();
        // five stands of 1 ha in a row; stand 3 has the highest broadleaf share, the only weighted aim
        bq.executeSQL("INSERT INTO metadata (id) VALUES (4), (5)");
        // Stands 4 and 5 need rows in both metadata and st_base to take part.
        bq.executeSQL("INSERT INTO st_base (id, size, year, bt) VALUES (4, 10, 2020, 20), (5, 10, 2020, 20)");
        bq.executeSQL("UPDATE metadata SET size_ha1000=1000");
        bq.executeSQL("UPDATE st_base SET meanage_vol=80, bl_percentage=CASEWHEN(id=3, 100, 10)");
        // earnings must differ between the stands
        bq.executeSQL("INSERT INTO tr_base (id, treeno, species, factor, outyear, outtype, pwohc) VALUES (1, 'e', 211, 100, 2020, 2, 100000)");
        bq.executeSQL("CREATE TABLE gis_neighbours (id INT, neighbours VARCHAR(20))");
        // Each neighbour list is a series of ids, each ended by a semicolon.
        bq.executeSQL("INSERT INTO gis_neighbours VALUES (1, '2;'), (2, '1;3;'), (3, '2;4;'), (4, '3;5;'), (5, '4;')");
        bq.executeSQL("DELETE FROM gis_centroids");
        bq.executeSQL("INSERT INTO gis_centroids VALUES (1, 0, 0), (2, 100, 0), (3, 200, 0), (4, 300, 0), (5, 400, 0)");
        bq.executeSQL("CREATE TABLE gis_slp_asp_highres (id INT, slope_avg DOUBLE)");
        // One slope row for every id in metadata, stands 4 and 5 included.
        bq.executeSQL("INSERT INTO gis_slp_asp_highres SELECT id, 5 FROM metadata");

        mf.cp.actionPerformed(new ActionEvent(this, 0, "filter"));
        // The filter SQL is typed straight into the text pane, so no generate step is needed
        // before setfilter.
        SyncMainFrame.find(mf.cp, JTextPane.class, p -> true).setText("SELECT id FROM st_base WHERE id<>3");
        SyncMainFrame.find(mf.cp, JButton.class, b -> "setfilter".equals(b.getActionCommand())).doClick();
        mf.cp.actionPerformed(new ActionEvent(this, 0, "hotspots"));
        HotSpotForm f = null;
        // The form is not returned by the action, so it is looked up among all windows; the last
        // visible one found is kept.
        for (Window w : Window.getWindows()) {
            if (w instanceof HotSpotForm && w.isVisible()) {
                f = (HotSpotForm) w;
            }
        }
        assertNotNull(f);
        try {
            f.jTextField1.setText("0");
            f.jTextField2.setText("0");
            f.jTextField3.setText("0");
            f.jTextField8.setText("1");
            f.jButton1.doClick();
            String res = f.jTextArea1.getText();
            // (?s) lets . cross line breaks; the bracketed list holds one or two ids drawn only
            // from 1, 2, 4 and 5.
            assertTrue(res, res.matches("(?s)[12] Bestände.*\\[[1245](, [1245])?\\]"));
        } finally {
            // Disposed even when an assertion fails, so the form does not stay open.
            f.dispose();
        }
    }
}
