/*
 * Connects an embedded JRI R engine to Swing by implementing RMainLoopCallbacks. Other threads
 * queue commands with addInput. The R main loop calls rReadConsole, which waits 100 ms and returns
 * the next command, or an empty line when none is queued. R output is appended to the text area,
 * and file prompts open a JFileChooser. The busy, flush and history callbacks do nothing.
 */
package tools;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.Queue;

import javax.swing.JFileChooser;
import javax.swing.JTextArea;

import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

public class UIAdapter implements RMainLoopCallbacks {

    JTextArea textArea;
    /**
     * A concurrent queue, because addInput and the R loop run on different threads.
     */
    Queue<String> inputQueue = new ConcurrentLinkedQueue<String>();

    public UIAdapter(JTextArea textArea) {
        this.textArea = textArea;
    }

    public void addInput(String commands) {
        inputQueue.add(commands);
    }

    public void rBusy(Rengine re, int which) {
    }

    /**
     * With an empty queue it returns a bare newline, so R reads an empty line and asks again.
     * Together with the sleep, this polls for input about every 100 ms.
     */
    public String rReadConsole(Rengine re, String prompt, int addToHistory) {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }
        if (!inputQueue.isEmpty()) {
            String command = inputQueue.remove() + "\n";
            return command;
        } else {
            return "\n";
        }
    }

    public void rShowMessage(Rengine re, String message) {
        System.out.println("rShowMessage \"" + message + "\"");
    }

    /**
     * newFile 0 opens an Open dialog; any other value opens a Save dialog. It returns null if the
     * user cancels or no file is selected.
     */
    public String rChooseFile(Rengine re, int newFile) {
        JFileChooser fd = new JFileChooser();
        fd.setDialogTitle((newFile == 0) ? "Select a file" : "Select a new file");
        fd.setDialogType((newFile == 0) ? JFileChooser.OPEN_DIALOG : JFileChooser.SAVE_DIALOG);
        String res = null;
        if (fd.showDialog(null, null) == JFileChooser.APPROVE_OPTION) {
            File f = fd.getSelectedFile();
            if (f != null) {
                res = f.getAbsolutePath();
            }
        }
        return res;
    }

    public void rFlushConsole(Rengine re) {
    }

    public void rLoadHistory(Rengine re, String filename) {
    }

    public void rSaveHistory(Rengine re, String filename) {
    }

    /**
     * Moving the caret to the end of the document scrolls the area to the newest output. The type
     * argument is ignored.
     */
    public void rWriteConsole(Rengine re, String text, int type) {
        textArea.append(text);
        textArea.setCaretPosition(textArea.getDocument().getLength());
    }

    public void rWriteConsole(Rengine re, String text) {
        rWriteConsole(re, text, 0);
    }
}
