package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;
import Database.ConnectionFactory;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

import javax.swing.JCheckBox;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Simulation > starten with "automatische Behandlung" and "Altersmortalität" on the example: the
 * trees are killed through the R server (RServer.jar, started in the program folder) with the
 * survival probabilities of ModellData/r/Mort_alle_BA.RData. The program runs in a child JVM whose
 * working directory is the program folder, as with ./wp.
 */
public class AgeMortalityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void ageMortalityKillsTreesWithTheModelsProbabilities() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String out = DemoProject.runInProgramFolder(AgeMortalityTest.class, tmp.getRoot());

        Connection con = new ConnectionFactory().openDBConnection(5,
            new File(tmp.getRoot(), "examples/demo_project").getPath(), "sa", "", false, true);
        BasicQueries bq = new BasicQueries(con);
        assertEquals(out, 3, count(bq, "SELECT count(*) FROM st_auto5 WHERE year=2025"));
        // stand 2: groundwater 3.5 m below its reference, survival probability 0: every spruce dies
        assertEquals(1000, count(bq, "SELECT gwd_p FROM st_auto5 WHERE id=2"));
        assertEquals(55, count(bq, "SELECT count(*) FROM tr_auto5 WHERE id=2 AND species=511 AND outyear=2020 AND outtype=1"));
        // stands 1 and 3: survival probabilities of about 0.99 over the 5 years
        assertTrue(count(bq, "SELECT max(gwd_p) FROM st_auto5 WHERE id<>2") < 150);
        con.close();
    }

    private static int count(BasicQueries bq, String sql) {
        return ((Number) bq.getSingleDataByStatement(sql)).intValue();
    }

    /** the program in its program folder (the working directory): the simulation from the window */
    public static void main(String[] args) {
        try {
            simulate();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void simulate() throws Exception {
        SyncMainFrame mf = SyncMainFrame.open(new File("").getAbsoluteFile());
        // WASIM's groundwater of the new variant: stand 2's level 7 m below ground (reference 3.5 m)
        Statement st = mf.engine.sourcecon.createStatement();
        st.execute("CREATE TABLE wasim_auto5 (id INT, gwst INT)");
        st.execute("INSERT INTO wasim_auto5 VALUES (2, -700)");
        mf.cp.actionPerformed(new ActionEvent(mf, 0, "sim"));
        StartSimPanel ssp = (StartSimPanel) mf.cp.getActualPanel();
        ssp.jTextField1.setText("auto5");
        ssp.jTextField2.setText("5");
        ssp.jComboBox1.setSelectedIndex(3);
        SyncMainFrame.find(ssp, JCheckBox.class, c -> c.getText().equals("Altersmortalität")).setSelected(true);
        ssp.jButton3.doClick();
        mf.engine.sourcecon.createStatement().execute("SHUTDOWN");
    }
}
