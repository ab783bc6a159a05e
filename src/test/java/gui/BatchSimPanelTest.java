package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Simulation > Batch: two queued variants, the second from the first, simulated one after the
 * other.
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
        bsp.jButton1.doClick();
        assertEquals(2, bsp.jList1.getModel().getSize());

        bsp.jButton3.doClick();
        assertTrue(mf.engine.allVariants.toString(), mf.engine.allVariants.contains("b5") && mf.engine.allVariants.contains("b10"));
        assertEquals(2030, ((Number) mf.engine.getBasicQueries().getSingleDataByStatement("SELECT max(year) FROM st_b10")).intValue());
        String msg = bsp.jTextArea1.getText();
        assertTrue(msg, msg.contains("erfolgreich simuliert: b5<-base") && msg.contains("erfolgreich simuliert: b10<-b5"));
        assertEquals(0, bsp.jList1.getModel().getSize());
    }
}
