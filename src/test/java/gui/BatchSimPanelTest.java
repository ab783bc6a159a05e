package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Simulation > Batch: two queued variants, the second from the first and with WASIM (the example
 * WASIM folder, a second scenario pair typed on the screen), simulated one after the other.
 */
public class BatchSimPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void queuedVariantsAreSimulatedInTurn() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "batchsim"));
        BatchSimPanel bsp = (BatchSimPanel) mf.cp.getActualPanel();
        bsp.jTextField3.setText(new File(tmp.getRoot(), "examples/demo_params.xml").getPath());
        bsp.jComboBox1.setSelectedItem("base");
        bsp.jTextField1.setText("b5");
        bsp.jTextField2.setText("5");
        bsp.jButton1.doClick();
        bsp.jComboBox1.setSelectedItem("b5");
        bsp.jTextField1.setText("b10");
        File w = DemoProject.wasimFolder(tmp.getRoot());
        // the example's scenario folders once more as scenario s2, climate k2
        for (String d : new String[]{"gw_s", "k_k"}) {
            File to = new File(w, "input/" + d + "2");
            to.mkdir();
            for (File f : new File(w, "input/" + d + "1").listFiles()) {
                Files.copy(f.toPath(), new File(to, f.getName()).toPath());
            }
        }
        bsp.jCheckBox8.setSelected(true);
        bsp.jTextField8.setText(w.getPath());
        bsp.jTextField9.setText("demo");
        bsp.jTextField10.setText("s2");
        bsp.jTextField11.setText("k2");
        bsp.jButton1.doClick();
        assertEquals(2, bsp.jList1.getModel().getSize());
        assertTrue(bsp.jList1.getModel().getElementAt(1).toString().contains("WASIM an"));

        bsp.jButton3.doClick();
        assertTrue(mf.engine.allVariants.toString(), mf.engine.allVariants.contains("b5") && mf.engine.allVariants.contains("b10"));
        assertEquals(2030, ((Number) mf.engine.getBasicQueries().getSingleDataByStatement("SELECT max(year) FROM st_b10")).intValue());
        // WASIM for b10 per stand and year, its results moved apart under the typed scenarios
        assertEquals(15, ((Number) mf.engine.getBasicQueries().getSingleDataByStatement("SELECT count(*) FROM wasim_b10")).intValue());
        assertTrue(new File(w, "output/sc_s2_k2/tempdemo_0030_vegper.sum").exists());
        String msg = bsp.jTextArea1.getText();
        assertTrue(msg, msg.contains("erfolgreich simuliert: b5<-base") && msg.contains("erfolgreich simuliert: b10<-b5"));
        assertEquals(0, bsp.jList1.getModel().getSize());
    }
}
