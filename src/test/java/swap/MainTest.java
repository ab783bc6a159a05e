/*
 * Starts swap.Main in a child JVM that uses the test's own classpath in headless mode, then checks
 * the exit code and printed text for the help, unknown-option and version options. run returns
 * both results as strings, and each test compares them with what Main should print.
 */
package swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The start options that need no display: Main exits itself, so it runs as a child JVM.
 */
public class MainTest {

    /**
     * Returns {exit code as text, combined output}; the child runs in a fresh temporary directory,
     * not in the test's working directory.
     */
    private static String[] run(String... args) throws Exception {
        File dir = Files.createTempDirectory("wpmain").toFile();
        // Five fixed entries (java binary, headless flag, -cp, classpath, main class) come before
        // the arguments, so run("-version") builds six entries with "-version" at index 5.
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-Djava.awt.headless=true";
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = "swap.Main";
        System.arraycopy(args, 0, cmd, 5, args.length);
        // Merging stderr into stdout lets the contains checks find a message on either stream.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot stall on a full output
        // pipe while the test waits.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{Integer.toString(p.waitFor()), out};
    }

    @Test
    public void helpAndUnknownOptionPrintTheOptions() throws Exception {
        // With -help first, the trailing "-laf 1" still yields exit code 0 and the option list;
        // the output is passed as the message so a failure shows it.
        String[] r = run("-help", "-laf", "1");
        assertEquals(r[1], "0", r[0]);
        for (String o : new String[]{"-help", "-version", "-laf <code>", "-nor", "-no3d", "-startbatch <file>", "-validatebatch <file>"}) {
            assertTrue(o, r[1].contains(o));
        }
        // An unknown option must exit with 1 and print the same option list after the message.
        r = run("-nosuchoption");
        assertEquals(r[1], "1", r[0]);
        assertTrue(r[1], r[1].contains("Unrecognized option") && r[1].contains("-startbatch <file>"));
    }

    @Test
    public void versionNamesGuiEngineAndJava() throws Exception {
        String[] r = run("-version");
        assertEquals(r[1], "0", r[0]);
        assertTrue(r[1], r[1].contains("WaldPlaner version " + Main.GUI_VERSION));
        assertTrue(r[1], r[1].contains(meta.EngineInfo.getVersion()));
        assertTrue(r[1], r[1].contains("Java-Version: " + System.getProperty("java.version")));
    }
}
