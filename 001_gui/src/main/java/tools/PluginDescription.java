/*
 * Loads a plugin's info file, a text of semicolon-separated tagged entries, into fields and
 * presents them as text or in a Swing message dialog. The path constructor calls read at once. The
 * exists flag is set only when the file is present and was read without an IOException, and
 * toString and showInfo use that flag to choose between the full description and a not-found
 * message. The getters return the raw values, with null for any tag the file lacked.
 */
package tools;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import swap.WPEngine;

public class PluginDescription {

    private String name, usedinterface, author, date, desc, dataformat;
    /**
     * Number of column groups in the data tag, computed by read; it stays 0 when that tag is
     * absent or no file was read.
     */
    private int ncolumns;
    private boolean exists = false;
    private String path;

    public PluginDescription() {
    }

    public PluginDescription(String path) {
        this();
        read(path);
    }

    /**
     * Joins all lines without separators, so an entry may run across line breaks, then splits the
     * text on semicolons. An IOException is logged and leaves exists unchanged.
     */
    public final void read(String path) {
        this.path = path;
        try {
            File plugininfo = new File(path);
            if (plugininfo.exists()) {
               
                String all = "";
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
                    String line;
                    while((line = in.readLine())!=null){
                        all += line;
                    }
                    String[] lines = all.split(";");
                    for(String line1:lines){
                        // Tags match case-insensitively but the value keeps its case. Each
                        // substring cuts exactly the tag's length, for example 8 for the plugin
                        // tag, and a repeated tag overwrites the earlier value.
                        if (line1.toLowerCase().startsWith("#plugin#")) {
                           name = line1.substring(8, line1.length()); 
                        }
                        if (line1.toLowerCase().startsWith("#interface#")) {
                           usedinterface = line1.substring(11, line1.length()); 
                        }
                        if (line1.toLowerCase().startsWith("#author#")) {
                           author = line1.substring(8, line1.length()); 
                        }
                        if (line1.toLowerCase().startsWith("#date#")) {
                           date = line1.substring(6, line1.length()); 
                        }
                        if (line1.toLowerCase().startsWith("#desc#")) {
                           desc = line1.substring(6, line1.length()); 
                        }
                        if (line1.toLowerCase().startsWith("#data#")) {
                           dataformat = line1.substring(6, line1.length()); 
                        }
                    }
                    
                    // Splitting "(x,y)(a,b)" on ')' gives "(x,y" and "(a,b", because Java drops
                    // the trailing empty piece, so ncolumns is 2; a missing data tag gives 0.
                    String[] colsplit = dataformat == null ? new String[0] : dataformat.split("\\)");
                    ncolumns = colsplit.length;
                }
                exists = true;
            }
        } catch (IOException e) {
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
        }
    }

    @Override
    public String toString() {
        if (exists) {
            String[] cols = dataformat == null ? new String[0] : dataformat.split("\\)");
            String coldesc = "";
            for (String col : cols) {
                // Strips the opening parentheses, so "(x,y" becomes "x,y", giving one line per
                // column.
                coldesc += "\n" + col.replaceAll("\\(", "").trim();
            }
            return name + " (" + usedinterface + ")" + 
                    "\nAuthor: " + author + " (" + date + ")" + 
                    "\nBerschreibung: " + desc + 
                    "\nBenötigte Datenstruktur (" + cols.length + " Felder):" + coldesc;
        } else {
            return "Die Info-Datei\n" + path + "\nexistiert nicht!";
        }
    }

    /**
     * Shows the same text as toString, as an information dialog when the file was read and as an
     * error dialog otherwise.
     */
    public void showInfo(Component parent) {
        if (exists) {
            JOptionPane.showMessageDialog(parent, toString(), "PlugIn-Info", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(parent, toString(), "PlugIn-Info", JOptionPane.ERROR_MESSAGE);
        }
    }

    public String getPlugin() {
        return name;
    }

    public String getInterface() {
        return usedinterface;
    }

    public String getAuthor() {
        return author;
    }

    public String getDate() {
        return date;
    }
    
    public String getDesc(){
        return desc;
    }
    /**
     * Format: (x,y)(x,y)...
     * @return 
     */
    public String getDataRequerements(){
        return dataformat;
    }
    /**
     * Get number of columns of this plugin.
     * @return 
     */
    public int getNColumns(){
        return ncolumns;
    }
}
