/*
 * Writes text lines to one file at a time through a FileWriter. openStream creates or overwrites
 * the file, println writes a line plus a newline, and closeStream ends the file.
 */
package optimization.com;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Output {

    private String dtz = ".";
    private FileWriter out;

    public Output() {
        dtz = ".";
    }

    public void openStream(String filename) throws IOException {
        File file = new File(filename);
        out = new FileWriter(file);
    }

    /**
     * Does nothing when no stream has been opened, and close errors are logged rather than thrown.
     */
    public void closeStream() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException ex) {
                Logger.getLogger(Output.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Has no effect before openStream, and write errors are only logged.
     */
    public void println(String line) {
        if (out != null) {
            try {
                out.write(line);
                out.write("\n");
            } catch (IOException ex) {
                Logger.getLogger(Output.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Writes each element's toString on its own line, then closes the file.
     */
    public void exportTable(ArrayList data, String filename) throws IOException {
        openStream(filename);
        for (Object data1 : data) {
            println(data1.toString());
        }
        out.close();
        System.out.println("write out to: " + filename);
    }

}
