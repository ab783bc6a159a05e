package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Simulation > Batch: three queued variants, the later two from the first and with WASIM (the
 * example WASIM folder), one by parameter file, one by the automatic treatment with its scenario
 * pair, simulated one after the other.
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
        bsp.jCheckBox8.setSelected(true);
        bsp.jTextField8.setText(w.getPath());
        bsp.jTextField9.setText("demo");
        // the scenario fields belong to the automatic treatment: folders s9/k9 don't exist
        bsp.jTextField10.setText("s9");
        bsp.jTextField11.setText("k9");
        bsp.jButton1.doClick();
        bsp.jComboBox1.setSelectedItem("b5");
        bsp.jTextField1.setText("a10");
        bsp.jComboBox2.setSelectedIndex(1);
        bsp.jTextField10.setText("s1");
        bsp.jTextField11.setText("k1");
        bsp.jButton1.doClick();
        assertEquals(3, bsp.jList1.getModel().getSize());
        assertTrue(bsp.jList1.getModel().getElementAt(1).toString().contains("WASIM an"));
        // else WASIM would copy them over input/ and fail (exit code 666, its message blocks the run)
        assertNull(bsp.getBatchList().get(1).getAutoSzenario());

        bsp.jButton3.doClick();
        assertTrue(mf.engine.allVariants.toString(), mf.engine.allVariants.containsAll(List.of("b5", "b10", "a10")));
        assertEquals(2030, ((Number) mf.engine.getBasicQueries().getSingleDataByStatement("SELECT max(year) FROM st_b10")).intValue());
        // WASIM per stand and year; b10's on input/ as it is, a10's on s1/k1, moved apart
        for (String v : new String[]{"b10", "a10"}) {
            assertEquals(15, ((Number) mf.engine.getBasicQueries().getSingleDataByStatement("SELECT count(*) FROM wasim_" + v)).intValue());
        }
        assertEquals(List.of("sc_s1_k1"), List.of(new File(w, "output").list((d, n) -> n.startsWith("sc_"))));
        assertTrue(new File(w, "output/sc_s1_k1/tempdemo_0030_vegper.sum").exists());
        String msg = bsp.jTextArea1.getText();
        assertTrue(msg, msg.contains("erfolgreich simuliert: b5<-base") && msg.contains("erfolgreich simuliert: b10<-b5")
                && msg.contains("erfolgreich simuliert: a10<-b5"));
        assertEquals(0, bsp.jList1.getModel().getSize());
    }
}
