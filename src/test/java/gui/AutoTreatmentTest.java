package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.net.ServerSocket;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/**
 * Simulation > starten with "automatische Behandlung" on the example project (site, rule set and
 * conservation tables, scenario s1/k1 of the start screen), alone and distributed.
 */
public class AutoTreatmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static int count(BasicQueries bq, String sql) {
        return ((Number) bq.getSingleDataByStatement(sql)).intValue();
    }

    /** starts the automatic treatment of 10 years into variant auto10, the boxes named ticked */
    private BasicQueries run(String port, String... boxes) throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "sim"));
        StartSimPanel ssp = (StartSimPanel) mf.cp.getActualPanel();
        WPEngine e = mf.engine;
        ssp.jTextField1.setText("auto10");
        ssp.jTextField2.setText("10");
        ssp.jComboBox1.setSelectedIndex(3);
        for (String b : boxes) {
            SyncMainFrame.find(ssp, JCheckBox.class, c -> c.getText().equals(b)).setSelected(true);
        }
        SyncMainFrame.find(ssp, JTextField.class, t -> t.getText().equals("4444")).setText(port);
        ssp.jButton3.doClick();

        assertTrue(e.allVariants.toString(), e.allVariants.contains("auto10"));
        BasicQueries bq = e.getBasicQueries();
        assertEquals(3, count(bq, "SELECT count(*) FROM st_auto10 WHERE year=2030"));
        return bq;
    }

    @Test
    public void autoTreatmentGrowsAndTreatsBySiteAndConservation() throws Exception {
        BasicQueries bq = run("4444");
        // target stand types by site: fresh and rich 21, dry and poor 71, wet (conservation) 12
        int[] wet = {21, 71, 12};
        for (int id = 1; id <= 3; id++) {
            assertEquals(wet[id - 1], count(bq, "SELECT wet FROM st_auto10 WHERE id=" + id));
            assertEquals(10, count(bq, "SELECT max(t.age) - max(b.age) FROM tr_auto10 t, tr_base b WHERE t.id=b.id AND t.id=" + id));
        }
        // thinned (outtype 2) by their rule sets besides the skid trails (4 m wide at x 10 m and
        // 30 m): 25-70 m³/ha in stand 1 (rule set 1), 32.5-91 m³/ha in stand 2 (rule set 2) on
        // 0.1 ha; the conservation stand keeps its habitat trees and is not harvested
        String thinned = " FROM tr_auto10 t WHERE outtype=2 AND abs(x - 1000) > 200 AND abs(x - 3000) > 200 AND id=";
        int[][] volumes = {{2500, 7000}, {3250, 9100}};
        for (int id = 1; id <= 2; id++) {
            int v = count(bq, "SELECT coalesce(sum(vol_1000), 0)" + thinned + id);
            assertTrue(id + ": " + v, v >= volumes[id - 1][0] && v <= volumes[id - 1][1]);
        }
        // stand 1 (selective): the trees taken are competitors of crop trees (crowns overlapping)
        assertEquals(0, count(bq, "SELECT count(*)" + thinned + "1 AND NOT EXISTS (SELECT * FROM tr_auto10 c WHERE c.id=1 AND c.croptree=1"
                + " AND c.outyear=-1 AND 4 * ((c.x - t.x) * (c.x - t.x) + (c.y - t.y) * (c.y - t.y)) < (c.crownwidth + t.crownwidth) * (c.crownwidth + t.crownwidth))"));
        assertEquals(0, count(bq, "SELECT count(*) FROM tr_auto10 WHERE id=3 AND (outtype=3 OR outtype>1 AND habitattree=1)"));
        assertTrue(count(bq, "SELECT count(*) FROM tr_auto10 WHERE id=3 AND habitattree=1 AND outyear=-1") >= 2);
    }

    /** a scenario without its site columns stops the run instead of writing empty stands */
    @Test
    public void scenarioWithoutSiteColumnsStopsTheRun() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "sim"));
        StartSimPanel ssp = (StartSimPanel) mf.cp.getActualPanel();
        ssp.jTextField1.setText("auto10");
        ssp.jTextField2.setText("10");
        ssp.jComboBox1.setSelectedIndex(3);
        SyncMainFrame.find(ssp, JTextField.class, t -> t.getText().equals("s1")).setText("s9");
        List<Object> shown = SyncMainFrame.answer((String) null);
        ssp.jButton3.doClick();
        assertEquals("Fehler beim Lesen der Standortdaten für die automatische Behandlung.\nSimulation abgebrochen!", shown.get(0));
        assertEquals(0, count(mf.engine.getBasicQueries(), "SELECT count(*) FROM st_auto10"));
    }

    /** "Borkenkäfer": grubs (ModellData/mkmatrix.txt) kill trees of stand 2 only (mkd_s1 80) */
    @Test
    public void grubsKillTreesWhereTheSiteHasGrubs() throws Exception {
        BasicQueries bq = run("4444", "Borkenkäfer");
        assertTrue(count(bq, "SELECT mkd_p FROM st_auto10 WHERE id=2") > 0);
        assertEquals(0, count(bq, "SELECT sum(mkd_p) FROM st_auto10 WHERE id<>2"));
    }

    /** "verteilt rechnen" + "Server": the ids come from the IDServer through the SimClient */
    @Test
    public void distributedRunAsServerSimulatesAllStands() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        BasicQueries bq = run(Integer.toString(port), "verteilt rechnen", "Server");
        assertEquals(3, count(bq, "SELECT count(DISTINCT id) FROM tr_auto10 WHERE outyear=-1"));
        // the id server has closed its socket
        new ServerSocket(port).close();
    }
}
