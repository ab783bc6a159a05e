/*
 * Builds a DordaTecPanel in a visible frame, ties a SlideShowViewer to its 3D manager's slide
 * show, sets the shared test stand on the Swing event thread and waits until the viewer holds a
 * picture. That picture is painted into an offscreen image and its crown pixels counted with
 * StandBaseFrameTest's helper. The test is skipped without a display, and its timeout also ends
 * the wait loop if no picture ever comes.
 */
package dordatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import gui.DordaTecPanel;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import treegross.base.Stand;

/** 3DFilm: each stand shown in Bestand 3D (Modell) becomes a picture of the film. */
public class SlideShowViewerTest {

    @Test(timeout = 60000)
    public void filmShowsThePictureOfTheStandShownIn3D() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        Stand st = StandBaseFrameTest.stand();
        // as ContentPanel joins them
        DordaTecPanel s3dp = new DordaTecPanel(".", true);
        SlideShowViewer ssv = new SlideShowViewer(s3dp.getManager3D().getSlideShow());
        JFrame f = new JFrame();
        f.add(s3dp);
        f.setSize(400, 300);
        f.setVisible(true);
        try {
            SwingUtilities.invokeAndWait(() -> s3dp.setStand(st));
            while (ssv.getCount() == 0) {
                Thread.sleep(100);
            }
            // Setting one stand gives exactly one picture.
            assertEquals(1, ssv.getCount());
            // The viewer is never added to the frame, so it gets a size and layout by hand before
            // it paints.
            ssv.setSize(400, 300);
            ssv.doLayout();
            BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
            ssv.show(0);
            ssv.paint(img.getGraphics());
            assertTrue(StandBaseFrameTest.countCrownPixels(img) > 500);
        } finally {
            // Disposing in finally closes the window even when an assert fails.
            f.dispose();
        }
    }
}
