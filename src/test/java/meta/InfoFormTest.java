/*
 * Starts the info tool through its main method, finds its frame among the showing frames and
 * checks the frame's title and the version label.
 */
package meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JLabel;

import org.junit.Assume;
import org.junit.Test;

public class InfoFormTest {

    /** the tool opens a window that shows the engine version */
    @Test
    public void windowShowsTheEngineVersion() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        InfoForm.main(new String[0]);
        // An empty task run and awaited on the event queue ensures that events queued by main,
        // such as showing the window, have been handled.
        EventQueue.invokeAndWait(() -> { });
        InfoForm form = null;
        for (Frame f : Frame.getFrames()) {
            // If several InfoForm frames are showing, the last one found is used.
            if (f instanceof InfoForm && f.isShowing()) form = (InfoForm) f;
        }
        assertNotNull(form);
        try {
            assertEquals("WPEngine", form.getTitle());
            // The version text must be in the first component of the content pane.
            assertEquals(EngineInfo.getVersion(), ((JLabel) form.getContentPane().getComponent(0)).getText());
        } finally {
            form.dispose();
        }
    }
}
