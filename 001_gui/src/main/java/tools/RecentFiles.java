/*
 * Keeps a list of at most five recently opened files, each with an open counter, loaded from and
 * saved to a text file of path;count lines. readINI must run before any other method, because it
 * creates the list the others read. registerFileOpened counts repeat opens and, once the list is
 * full, replaces the least-opened entry. The getters expose file names, paths and the most-opened
 * entry.
 */
package tools;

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
import java.util.logging.Level;

import swap.WPEngine;

public class RecentFiles {

    private ArrayList<FileCounterPair> files;
    private final int maxsize = 5;

    /**
     * Overwrites the file with one path;count line per entry, in list order. If the file cannot be
     * opened, the error is logged and nothing is written.
     */
    public void writeINI(String file) {
        try {
            OutputStream os = new FileOutputStream(file);
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(os))) {
                for (FileCounterPair file1 : files) {
                    if (file1 != null) {
                        out.println(file1.f.getPath() + ";" + file1.counter);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
        }
    }

    /**
     * Starts a fresh list on each call and skips entries whose file no longer exists. A bad count
     * is logged and ends reading, keeping the entries read before it.
     */
    public void readINI(String path) {
        files = new ArrayList<>();
        File inifile = new File(path);
        String infile;
        String[] splitl;
        File f;
        if (inifile.exists()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
                while ((infile = in.readLine()) != null) {
                    if (infile != null) {
                        // Splits only at the last semicolon, so "data;v2.txt;3" gives the path
                        // "data;v2.txt" and the count 3.
                        splitl = infile.split(";(?=[^;]*$)");
                        f = new File(splitl[0]);
                        if (f.exists()) {
                            files.add(new FileCounterPair(f, Integer.parseInt(splitl[1])));
                        }
                    }
                }
            } catch (IOException | NumberFormatException e) {
                WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
            }
        }
    }

    /**
     * Returns bare file names without directories, skipping null entries.
     */
    public String[] getAllFileNames() {
        int counter = 0;
        int counter2 = 0;
        for (FileCounterPair file : files) {
            if (file != null) {
                counter++;
            }
        }
        String[] result = new String[counter];
        for (FileCounterPair file : files) {
            if (file != null) {
                result[counter2] = file.f.getName();
                counter2++;
            }
        }
        return result;
    }

    public String[] getAllFilePathes() {
        int counter = 0;
        for (FileCounterPair file : files) {
            if (file != null) {
                counter++;
            }
        }
        String[] result = new String[counter];
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i) != null) {
                result[i] = files.get(i).f.getPath();
            }
        }
        return result;
    }

    /**
     * Compares file names case-insensitively and returns the first match's full path, or an empty
     * string when none matches.
     */
    public String getPathByName(String name) {
        String result = "";
        for (FileCounterPair file : files) {
            if (file != null) {
                if (file.f.getName().compareToIgnoreCase(name) == 0) {
                    return file.f.getPath();
                }
            }
        }
        return result;
    }

    private int containsFile(File file) {
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).f.getPath().compareToIgnoreCase(file.getPath()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The strict comparison keeps the first of several equal counters, and the same holds for the
     * maximum below; both return -1 on an empty list.
     */
    private int getMinCounterIndex() {
        int min = Integer.MAX_VALUE;
        int minindex = -1;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).counter < min) {
                min = files.get(i).counter;
                minindex = i;
            }
        }
        return minindex;
    }

    private int getMaxCounterIndex() {
        int max = Integer.MIN_VALUE;
        int maxindex = -1;
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).counter > max) {
                max = files.get(i).counter;
                maxindex = i;
            }
        }
        return maxindex;
    }

    public String getNameOfMostOpened() {
        int index = getMaxCounterIndex();
        if (index > -1) {
            return files.get(index).f.getName();
        } else {
            return null;
        }
    }

    /**
     * A known path, compared case-insensitively, has its counter raised but held at
     * Integer.MAX_VALUE. A new path is appended with count 1 while fewer than five entries exist;
     * otherwise it takes over the lowest-count slot, so counters [4,1,3,1,2] lead to index 1 being
     * replaced.
     */
    public void registerFileOpened(File f) {
        int cf = containsFile(f);
        if (cf > -1) {
            if (files.get(cf).counter < Integer.MAX_VALUE) {
                files.get(cf).counter++;
            }
        } else {
            if (files.size() < maxsize) {
                files.add(new FileCounterPair(new File(f.getPath()), 1));
            } else {
                int index = getMinCounterIndex();
                files.get(index).f = new File(f.getPath());
                files.get(index).counter = 1;
            }
        }
    }

    private class FileCounterPair {

        public File f = null;
        public int counter = 0;

        public FileCounterPair(File f, int c) {
            counter = c;
            this.f = f;
        }
    }
}
