package gui;

import java.io.File;
import java.io.IOException;

import org.junit.rules.TemporaryFolder;

/**
 * The one R of the test JVM (JRI starts R once per process), shared by the tests of the R jobs:
 * the README's example project in a main window whose engine started R, as swap.Main does with
 * R_HOME set.
 */
final class RSession {

    static File dir;
    private static SyncMainFrame mf;

    private RSession() {
    }

    static synchronized SyncMainFrame get() throws IOException {
        if (mf == null) {
            TemporaryFolder tmp = new TemporaryFolder();
            tmp.create();
            Runtime.getRuntime().addShutdownHook(new Thread(tmp::delete));
            dir = tmp.getRoot();
            mf = SyncMainFrame.open(dir, true);
        }
        return mf;
    }
}
