/*
 * Opens the example project in a main window, sends the command v1 to its central panel and looks
 * for the Stand2DPanel that is visible afterwards. That panel is expected to hold exactly one
 * child, a crown plan. The test needs a display.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import graphics.CrownPlan;

/** Bestand > Bestand 2D shows the crown map of the chosen stand of the example project. */
public class Stand2DPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTheCrownMapOfTheChosenStand() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "v1"));
        Stand2DPanel p = SyncMainFrame.find(mf.cp, Stand2DPanel.class, s -> s.isVisible());
        assertNotNull(p);
        assertEquals(1, p.getComponentCount());
        // The class is compared with equals, so a subclass of CrownPlan would fail this check.
        assertEquals(CrownPlan.class, p.getComponent(0).getClass());
    }
}
