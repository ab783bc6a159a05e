/*
 * Opens the R console of the shared R session, types two lines and waits until each line is
 * echoed, followed by R's printed result or R's error message.
 */
package gui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import org.junit.Test;

/** Auswertung > R: the console hands each typed line to R and shows R's answer or error. */
public class TeldaNoPanelTest {

    @Test
    public void showsRsAnswerAndRsError() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = RSession.get();
        mf.cp.actionPerformed(new ActionEvent(this, 0, "teldano"));
        TeldaNoPanel p = SyncMainFrame.find(mf.cp, TeldaNoPanel.class, t -> t.isVisible());
        assertAnswer(p, "mean(c(3,5,10,22))", "[1] 10\n");
        assertAnswer(p, "sqrt('a')", "Error in sqrt(\"a\") : non-numeric argument to mathematical function");
    }

    private static void assertAnswer(TeldaNoPanel p, String line, String answer) throws InterruptedException {
        // Only text appended after this offset is examined, so earlier output cannot satisfy the
        // check.
        int from = p.jTextArea.getText().length();
        p.jTextFieldRInput.setText(line);
        // Fires the field's action as if Enter were pressed.
        p.jTextFieldRInput.postActionEvent();
        String out = "";
        // R answers asynchronously, so this polls up to 100 times at 100 ms, which is about 10 s,
        // before the assertion judges whatever has arrived.
        for (int i = 0; i < 100 && !out.contains(answer); i++) {
            Thread.sleep(100);
            out = p.jTextArea.getText().substring(from);
        }
        assertTrue(out, out.startsWith(line + "\n") && out.contains(answer));
    }
}
