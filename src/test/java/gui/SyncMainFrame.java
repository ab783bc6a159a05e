package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import swap.ProjectData;
import swap.WPEngine;

import tasks.WpTask;

/**
 * Main window for the screen tests: each process runs at once in the calling thread, the status
 * line is kept. open() shows the README's example project in a content panel as the main window
 * does.
 */
class SyncMainFrame implements MainFrameInterface {

    String status;
    ContentPanel cp;
    WPEngine engine;

    static SyncMainFrame open(File dir) throws IOException {
        return open(dir, false);
    }

    static SyncMainFrame open(File dir, boolean withR) throws IOException {
        SyncMainFrame mf = new SyncMainFrame();
        mf.engine = DemoProject.open(dir, withR);
        ContentPanel cp = new ContentPanel(mf.engine, mf, false, false);
        ProjectData pd = cp.getProjektData();
        pd.name = "Beispielprojekt";
        pd.sourcetype = 4;
        pd.source = new File(dir, "examples/demo_project").getPath();
        pd.user = "sa";
        cp.setProject(false);
        return mf;
    }

    /** the first component of that type under c that passes the test */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test(type.cast(k))) {
                return type.cast(k);
            }
            if (k instanceof Container) {
                T t = find((Container) k, type, test);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * Answers the next option-pane dialogs in turn, each with its text or choice (null for a
     * message), from another thread, since a task of this main window shows them in the calling
     * thread. Returns the dialogs' messages as they come.
     */
    static List<Object> answer(String... texts) {
        List<Object> messages = Collections.synchronizedList(new ArrayList<>());
        Thread t = new Thread(() -> {
            try {
                for (String text : texts) {
                    JOptionPane pane = null;
                    while (pane == null) {
                        Thread.sleep(50);
                        for (Window w : Window.getWindows()) {
                            if (w instanceof JDialog && w.isShowing() && pane == null) {
                                pane = find(w, JOptionPane.class, p -> true);
                            }
                        }
                    }
                    messages.add(pane.getMessage());
                    // answered only once the dialog's show() has entered its modal loop: hidden
                    // before that, the dialog would leave its caller waiting
                    Thread.sleep(300);
                    JOptionPane p = pane;
                    // a choice that the dialog doesn't offer cancels it
                    String choice = p.getSelectionValues() == null || Arrays.asList(p.getSelectionValues()).contains(text) ? text : null;
                    SwingUtilities.invokeAndWait(() -> {
                        p.setInputValue(choice);
                        p.setValue(JOptionPane.OK_OPTION);
                    });
                    while (SwingUtilities.getWindowAncestor(p).isShowing()) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return messages;
    }

    @Override
    public void addProcess(WpTask t, boolean simprocess) {
        t.run();
    }

    @Override
    public void setStatusText(String txt) {
        status = txt;
    }

    @Override
    public void setContentPanelSWAP(ContentPanel cp) {
        this.cp = cp;
    }

    @Override
    public ContentPanel getContentPanelSWAP() {
        return cp;
    }

    @Override
    public void addMenuButton(String name, String cmd, String items, String commands) {
    }

    @Override
    public boolean isSimulationRunning() {
        return false;
    }

    @Override
    public void stoppAllProcesses(boolean withSim) {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setVisible(boolean b) {
    }
}
