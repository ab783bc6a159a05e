/*
 * Saves a ProjectData to a temporary file and reads it back into fresh instances. It checks that
 * each set field round-trips, that the password never appears as plain text in the file, and that
 * unset fields read back as "default", "none" and "". It also checks that an annotation spanning
 * two lines survives a later save() to the path that readFromFile recorded.
 */
package swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class ProjectDataTest {

    @Test
    public void projectFileIsWrittenAndReadBack() throws Exception {
        // The temporary file carries the .wpp suffix and is removed when the test JVM exits.
        File f = File.createTempFile("projekt", ".wpp");
        f.deleteOnExit();
        // a new project as "Projekt > neu anlegen" starts it, saved before any annotation is typed
        ProjectData pd = new ProjectData();
        pd.name = "Forst1";
        pd.sourcetype = 2;
        pd.source = "//localhost/forst1";
        pd.user = "postgres";
        pd.pw = "geheim";
        pd.sqllist.add("SELECT id\nFROM st_v1");
        pd.saveAs(f.getAbsolutePath());
        assertTrue(pd.isSaved);
        // ISO-8859-1 maps every byte to one char, so the search for the password runs over the
        // whole file without decoding errors.
        assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains("geheim"));

        ProjectData read = new ProjectData();
        read.readFromFile(f.getAbsolutePath());
        assertEquals("Forst1", read.name);
        assertEquals(2, read.sourcetype);
        assertEquals("//localhost/forst1", read.source);
        assertEquals("postgres", read.user);
        assertEquals("geheim", read.pw);
        // model, shpfile and anno were never set before saving, so these are the values read for
        // absent entries.
        assertEquals("default", read.model);
        assertEquals("none", read.shpfile);
        assertEquals("", read.anno);
        assertEquals(Arrays.asList("SELECT id\nFROM st_v1"), read.sqllist);
        assertEquals(f.getAbsolutePath(), read.path);

        // a changed annotation over two lines survives save()
        read.anno = "Zeile 1\nZeile 2";
        // The project is marked changed before save(), which takes no path and writes to the path
        // set by readFromFile.
        read.changed = true;
        read.save();
        ProjectData again = new ProjectData();
        again.readFromFile(f.getAbsolutePath());
        assertEquals("Zeile 1\nZeile 2", again.anno);
    }
}
