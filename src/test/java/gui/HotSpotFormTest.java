package gui;

import static org.junit.Assert.assertEquals;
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
        bq.executeSQL("CREATE TABLE gis_neighbours (id INT, neighbours VARCHAR(20))");
        bq.executeSQL("INSERT INTO gis_neighbours VALUES (1, '2;'), (2, '1;3;'), (3, '2;')");
        bq.executeSQL("CREATE TABLE gis_centroids (id INT, cx DOUBLE, cy DOUBLE)");
        bq.executeSQL("INSERT INTO gis_centroids VALUES (1, 0, 0), (2, 30, 0), (3, 60, 0)");
        bq.executeSQL("CREATE TABLE gis_slp_asp_highres (id INT, slope_avg DOUBLE)");
        bq.executeSQL("INSERT INTO gis_slp_asp_highres VALUES (1, 5), (2, 10), (3, 15)");
        bq.executeSQL("UPDATE st_base SET meanage_vol=80, bl_percentage=50");

        mf.cp.actionPerformed(new ActionEvent(this, 0, "filter"));
        SyncMainFrame.find(mf.cp, JTextPane.class, p -> true).setText("SELECT id FROM st_base WHERE id<3");
        SyncMainFrame.find(mf.cp, JButton.class, b -> "setfilter".equals(b.getActionCommand())).doClick();
        mf.cp.actionPerformed(new ActionEvent(this, 0, "hotspots"));
        HotSpotForm f = null;
        for (Window w : Window.getWindows()) {
            if (w instanceof HotSpotForm && w.isVisible()) {
                f = (HotSpotForm) w;
            }
        }
        assertNotNull(f);
        try {
            f.jTextField8.setText("0.3");
            f.jButton1.doClick();
            String res = f.jTextArea1.getText();
            assertEquals(res, "[1, 2]", res.substring(res.indexOf('[')));
        } finally {
            f.dispose();
        }
    }
}
