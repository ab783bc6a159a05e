package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;
import Database.ConnectionFactory;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/**
 * WPEngine.executeWASIM on the example WASIM folder (examples/wasim, suffix "demo"): the control
 * file, the wasimvzo stand-in and its result grids, read into wasim_NAME per stand and year.
 */
public class WasimRunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void wasimResultsPerStandAndYear() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        File w = DemoProject.wasimFolder(tmp.getRoot());
        assertEquals(0, e.executeWASIM("base", "w1", 10, false, w.getPath(), "demo", null, null));

        BasicQueries bq = e.getBasicQueries();
        assertEquals(30, num(bq, "SELECT count(*) FROM wasim_w1"));
        assertEquals(3, num(bq, "SELECT count(DISTINCT id) FROM wasim_w1"));
        assertEquals(2021, num(bq, "SELECT min(year) FROM wasim_w1"));
        assertEquals(2030, num(bq, "SELECT max(year) FROM wasim_w1"));
        // stand 2 in 2025, from the stand-in's grids
        String out = w + "/output/";
        double prec = mean(out + "precdemo_0025_vegper.sum", w, 2);
        assertEquals(Math.round(prec), num(bq, "SELECT prec_sum FROM wasim_w1 WHERE id=2 AND year=2025"));
        long gwst = Math.round(Math.round(mean(out + "gwh1demo_0025_vegper.sum", w, 2) * 100
                / mean(out + "vegstopdemo_0025_vegper.sum", w, 2)) - mean(w + "/input/demo.dhm", w, 2) * 100);
        assertEquals(gwst, num(bq, "SELECT gwst FROM wasim_w1 WHERE id=2 AND year=2025"));
        assertEquals(0, num(bq, "SELECT count(*) FROM wasim_w1 WHERE kwb_sum <> prec_sum - etp_sum OR prec_cor IS NULL OR kwb_cor IS NULL OR etr_sum IS NULL"));

        // automatic treatment: the scenarios' climate and groundwater files are copied in, the
        // results moved to output/sc_S_K; a missing scenario stops before WASIM
        assertEquals(0, e.executeWASIM("base", "w2", 10, false, w.getPath(), "demo", "k1", "s1"));
        assertTrue(new File(out + "sc_s1_k1/tempdemo_0030_vegper.sum").exists());
        assertNotEquals(num(bq, "SELECT sum(temp_sum) FROM wasim_w1"), num(bq, "SELECT sum(temp_sum) FROM wasim_w2"));
        assertEquals(666, e.executeWASIM("base", "w3", 10, false, w.getPath(), "demo", "k9", "s1"));
    }

    /**
     * Simulation > starten with "WASIM" (the example WASIM folder, suffix "demo") and R: WASIM, the
     * site-index correction of the base variant's trees (RServer.jar with ModellData/r/sicorr.RData
     * in child processes) and the simulation of the new variant. The program runs in a child JVM
     * whose working directory is the program folder, as with ./wp.
     */
    @Test
    public void startWithWasimCorrectsSiteIndicesAndSimulates() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String out = DemoProject.runInProgramFolder(WasimRunTest.class, tmp.getRoot());

        Connection con = new ConnectionFactory().openDBConnection(5,
            new File(tmp.getRoot(), "examples/demo_project").getPath(), "sa", "", false, true);
        BasicQueries bq = new BasicQueries(con);
        assertEquals(out, 30, num(bq, "SELECT count(*) FROM wasim_w10"));
        assertEquals(out, num(bq, "SELECT count(*) FROM tr_base WHERE outyear = -1"),
            num(bq, "SELECT count(*) FROM tr_base WHERE si BETWEEN 1500 AND 5000"));
        assertEquals(out, 3, num(bq, "SELECT count(*) FROM st_w10 WHERE year = 2030"));
        con.close();
    }

    /** the program in its program folder (the working directory): the simulation from the window */
    public static void main(String[] args) throws Exception {
        // the program started with R (R_HOME set, JRI's library in the program folder)
        SyncMainFrame mf = SyncMainFrame.open(new File("").getAbsoluteFile(), true);
        File w = DemoProject.wasimFolder(new File("").getAbsoluteFile());
        mf.cp.actionPerformed(new ActionEvent(mf, 0, "sim"));
        StartSimPanel ssp = (StartSimPanel) mf.cp.getActualPanel();
        ssp.jTextField1.setText("w10");
        ssp.jTextField2.setText("10");
        ssp.jComboBox1.setSelectedIndex(1);
        ssp.jTextField3.setText(new File("examples/demo_params.xml").getAbsolutePath());
        SyncMainFrame.find(ssp, JCheckBox.class, c -> c.getText().equals("WASIM")).setSelected(true);
        ssp.jTextField8.setText(w.getAbsolutePath());
        ssp.jTextField9.setText("demo");
        ssp.jButton3.doClick();
        mf.engine.sourcecon.createStatement().execute("SHUTDOWN");
        System.exit(0);
    }

    private static long num(BasicQueries bq, String sql) throws Exception {
        return ((Number) bq.getSingleDataByStatement(sql)).longValue();
    }

    /** Mean of a grid's cells where the example's land-use grid holds the stand id. */
    private static double mean(String grid, File w, int id) throws Exception {
        List<String> use = Files.readAllLines(new File(w, "input/demo.use").toPath());
        List<String> g = Files.readAllLines(new File(grid).toPath());
        double sum = 0;
        int n = 0;
        for (int r = 6; r < use.size(); r++) {
            String[] u = use.get(r).trim().split("\\s+");
            String[] v = g.get(r).trim().split("\\s+");
            for (int c = 0; c < u.length; c++) {
                if (Integer.parseInt(u[c]) == id) {
                    sum += Double.parseDouble(v[c]);
                    n++;
                }
            }
        }
        return sum / n;
    }
}
