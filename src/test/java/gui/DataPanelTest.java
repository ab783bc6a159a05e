package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Bestand > Einzelbaumdaten: the trees of the chosen stand under the stand's title. */
public class DataPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheTreesOfTheChosenStandUnderItsTitle() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "treedata"));
        DataPanel p = SyncMainFrame.find(mf.cp, DataPanel.class, d -> d.isVisible());
        assertEquals("Einzelbaumdaten Bestand 1", p.getTitle());
        assertEquals(45, p.getRowCount());
    }
}
