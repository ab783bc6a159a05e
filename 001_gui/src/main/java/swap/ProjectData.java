/*
 * Persists a project's settings to a line-based text file and loads them back. The file holds
 * eight fixed header lines (name, source type, source, user, scrambled password, model, shape
 * file, shape id), then an optional GIS settings path, an optional annotation line, and one line
 * per SQL statement. `saveAs` and `save` set the `path`, `changed` and `isSaved` flags before
 * writing. `readFromFile` sets those flags only after a full successful read. `encrypt` and
 * `decrypt` are inverse transforms applied to the password line.
 */
package swap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.logging.Level;

/**
 * The ProjectData class holds all projectspecific information, and supports
 * saving/loading it.
 */
public class ProjectData {
    public String name = "neues Projekt";
    public int sourcetype = 0;
    public String source = "database";
    public String user = "";
    public String pw = "";
    public String model = "default";
    public String shpfile = "none";
    public String shpid = "n.d.";
    public boolean isSaved = false;
    public boolean changed = false;
    public String path = "_";
    public String anno = "";
    public String lastgissettings = "";
    public ArrayList<String> sqllist = new ArrayList<String>();

    public void saveAs(String path) {
        this.path = path;
        changed = false;
        isSaved = true;
        saveToFile(path);
    }

    public void save() {
        // Skips writing when nothing changed or no path is set; the default path "_" is non-empty,
        // so it passes this check.
        if (changed == false || path.length() <= 0) {
            return; // nicht notwendig zu speichern
        }
        changed = false;
        isSaved = true;
        saveToFile(path);
    }

    /**
     * Writes fields in exactly the order `readFromFile` expects; any reordering breaks loading of
     * existing files.
     */
    private void saveToFile(String file) {
        try {
            OutputStream os = new FileOutputStream(file);
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(os))) {
                out.println(name);
                out.println(Integer.toString(sourcetype));
                out.println(source);
                out.println(user);
                out.println(encrypt(pw));
                out.println(model);
                out.println(shpfile);
                out.println(shpid);
                out.println(lastgissettings);
                // The annotation must fit on one line, so newlines become ";"; on load every ";"
                // turns back into a newline.
                out.println(anno.replaceAll("\n", ";"));
                for (String sql : sqllist) {
                    // one statement per line, line breaks encoded as ";#"
                    String line = sql.replaceAll("\n", ";#");
                    line = line.replaceAll("\r", "");
                    out.println(line);
                }
            }
        } catch (FileNotFoundException e) {
            // Restores the dirty flag, which the caller cleared before writing, so a later `save`
            // tries again.
            changed = true;
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
        }
    }

    public void readFromFile(String path) {
        try {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
                // The eight header lines are mandatory; a file with fewer aborts before any header
                // field is assigned.
                String[] head = new String[8];
                for (int i = 0; i < head.length; i++) {
                    head[i] = in.readLine();
                    if (head[i] == null) {
                        throw new IOException("unexpected end of project file");
                    }
                }
                // Parsed before any field is set, so a non-numeric type leaves the object
                // unchanged.
                int type = Integer.parseInt(head[1].trim()); // datatype
                name = head[0].trim(); // project name
                sourcetype = type;
                source = head[2].trim(); // source
                user = head[3].trim(); // db user
                // Not trimmed, because random padding characters may be whitespace and trimming
                // would shift the skip pattern in `decrypt`.
                String encrypted = head[4]; // db pw
                if (encrypted.compareTo("") != 0) {
                    pw = decrypt(encrypted);
                } else {
                    pw = "";
                }
                this.model = head[5].trim(); // model
                this.shpfile = head[6].trim(); // shpfile
                this.shpid = head[7].trim(); // shpid
                // gis-settingsfile
                String line;
                lastgissettings = "";
                anno = "";
                if ((line = in.readLine()) != null) { // GIS-Settings
                    // A settings path is kept only if that file still exists; otherwise
                    // `lastgissettings` stays empty.
                    if (new File(line.trim()).exists()) {
                        lastgissettings = line;
                    }
                }
                if ((line = in.readLine()) != null) { // Annotation
                    anno = line.trim().replaceAll(";", "\n");
                }
                sqllist.clear();
                while ((line = in.readLine()) != null) {
                    sqllist.add(line.replaceAll(";#", "\n"));
                }
            }
            // Reached only after the whole file is read; on a failure the old path and flags
            // remain.
            this.path = path;
            isSaved = true;
            changed = false;
        } catch (IOException | NumberFormatException e) {
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
        }

    }

    /**
     * 
     * @param s
     *            the String to decrypt
     * @return the decrypted String
     */
    private String decrypt(String s) {
        // Undoes `encrypt` by walking backwards and keeping every second character, starting from
        // the second-to-last. For example, "bxay" is read as y (skipped), a, x (skipped), b,
        // giving "ab".
        if (s.length() > 0) {
            String decrypt = "";
            boolean skip = true;
            // read backwards, dropping every padding character
            for (int i = s.length() - 1; i >= 0; i--) {
                if (!skip) {
                    decrypt = decrypt + s.charAt(i);
                    skip = true;
                } else {
                    skip = false;
                }
            }
            return decrypt;
        } else {
            return s;
        }
    }

    /**
     * 
     * @param s
     *            the String to encrypt
     * @return the encrypted String
     */
    private String encrypt(String s) {
        // For example, "ab" becomes 'b', pad, 'a', pad, such as "bxay", so the output is always
        // twice the input length.
        Random r = new Random();
        if (s.length() > 0) {
            StringBuilder crypt = new StringBuilder();
            // reverse the string and put a random padding character after each one
            for (int i = s.length() - 1; i >= 0; i--) {
                char c;
                do {
                    // Pads with characters 0–254; '\n' and '\r' are rejected because `readLine`
                    // would split the header there.
                    c = (char) (r.nextInt(255));
                } while (c == '\n' || c == '\r'); // padding must not break the line-based file
                crypt.append(s.charAt(i));
                crypt.append(c);
            }
            return crypt.toString();
        } else {
            return s;
        }
    }

}
