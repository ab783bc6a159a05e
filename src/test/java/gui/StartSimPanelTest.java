package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.io.File;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/** Simulation > starten: the actual variant simulated with a parameter file into a new variant. */
public class StartSimPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startSimulatesActualVariantIntoNewVariant() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "sim"));
        StartSimPanel ssp = (StartSimPanel) mf.cp.getActualPanel();
        WPEngine e = mf.engine;
        assertEquals("base", e.actualVariant);
        ssp.jTextField1.setText("s10");
        ssp.jTextField2.setText("10");
        ssp.jComboBox1.setSelectedIndex(1);
        ssp.jTextField3.setText(new File(tmp.getRoot(), "examples/demo_params.xml").getPath());
        ssp.jButton3.doClick();

        assertTrue(e.allVariants.toString(), e.allVariants.contains("s10"));
        BasicQueries bq = e.getBasicQueries();
        assertEquals(3, ((Number) bq.getSingleDataByStatement("SELECT count(*) FROM st_s10")).intValue());
        assertEquals(2030, ((Number) bq.getSingleDataByStatement("SELECT max(year) FROM st_s10")).intValue());
        assertTrue(ssp.jButton3.isEnabled());
    }
}
