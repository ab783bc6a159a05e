/*
 * Builds a one-polygon shapefile and attaches it to a map panel over the example project. It then
 * clicks the panel's button whose icon text ends with layer.png and finds the layer dialog that
 * opened among the application's windows. Unticking the layer there must stop the map's only layer
 * from rendering, and the dialog's jButton1 must hide the dialog. The test needs a display, and
 * the dialog is disposed in finally.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gis.shapefile.TestShapefiles;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.ProjectData;

/** The map's layer button opens the layer dialog; switching a layer off there hides it on the map. */
public class ShapefilesDialogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void layerDialogSwitchesLayersOfTheMap() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String shp = new File(tmp.getRoot(), "stands").getPath();
        TestShapefiles.writePolygons(shp, new String[]{"ID:N:4"}, new String[][]{{"1"}}, new double[][][]{{{0, 0, 0, 10, 10, 10, 10, 0, 0, 0}}});
        ProjectData pd = new ProjectData();
        pd.shpfile = shp + ".shp";
        pd.shpid = "0";
        GISPanel gisp = new GISPanel(new JList<Integer>(), DemoProject.open(tmp.getRoot()));
        gisp.setProjctData(pd);
        // The button is recognised by the string form of its icon, and buttons without an icon
        // never match.
        SyncMainFrame.find(gisp, JButton.class, b -> {
            Icon i = b.getIcon();
            return i != null && String.valueOf(i).endsWith("layer.png");
        }).doClick();

        ShapefilesDialog d = null;
        // Window.getWindows can also return windows left from earlier steps, so only a visible
        // ShapefilesDialog is taken; if several are visible, the last one listed wins.
        for (Window w : Window.getWindows()) {
            if (w instanceof ShapefilesDialog && w.isVisible()) {
                d = (ShapefilesDialog) w;
            }
        }
        assertNotNull(d);
        try {
            // The checkbox taken is one that is ticked at the start, matching a layer that
            // renders.
            JCheckBox layer = SyncMainFrame.find(d, JCheckBox.class, c -> c.isSelected());
            // These two checks fix the starting state before the click: exactly one layer, and it
            // renders, so the later false is caused by the checkbox.
            assertEquals(1, gisp.getShapefileReader().getAllLayers().size());
            assertTrue(gisp.getShapefileReader().getAllLayers().get(0).getRender());
            layer.doClick();
            assertFalse(gisp.getShapefileReader().getAllLayers().get(0).getRender());
            // jButton1 is expected to close the dialog, which is seen as the dialog no longer
            // being visible.
            d.jButton1.doClick();
            assertFalse(d.isVisible());
        } finally {
            d.dispose();
        }
    }
}
