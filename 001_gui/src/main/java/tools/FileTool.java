package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Level;

import swap.WPEngine;

/**
 * Helper for simple file operations on paths given as strings.
 */
public class FileTool {

    /**
     * File deletion.
     * @param f Path of file to delete as a string.
     * @return True if the file existed.
     */
    public boolean deleteFile(String f) {
        boolean result = false;
        File file = new File(f);
        // True means only that the file existed before the call; it does not tell whether delete()
        // succeeded.
        if (file.exists()) {
            file.delete();
            result = true;
        }
        return result;
    }

    /**
     * Moves a file into the given directory.
     * @param fromFile
     * @param toDir
     * @return true if succeded.
     */
    public boolean moveFile(String fromFile, String toDir) {
        File file = new File(fromFile);
        File dir = new File(toDir);
        // The file keeps its own name under toDir. A failed rename is reported only through the
        // false return, never by an exception.
        return file.renameTo(new File(dir, file.getName()));
    }

    /**
     * Copies file from 'from' to 'to' path.
     * @param from Source path.
     * @param to Target path.
     * @param delete_target Delete target if it exists.
     * @return True, if file was copied.
     */
    public boolean copyFile(String from, String to, boolean delete_target) {
        boolean result = false;
        File inF = new File(from);
        // Without this the target is still overwritten, because the output stream truncates it.
        if (delete_target) {
            deleteFile(to);
        }
        File outF = new File(to);
        // A missing source gives false without logging; a failed copy is logged and also gives
        // false.
        if (inF.exists()) {
            try {
                copyFile(inF, outF);
                result = true;
            } catch (IOException ex) {
                WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
            }
        }
        return result;
    }

    /**
     * Copies the content of one file into another via file channels.
     */
    public void copyFile(File in, File out) throws IOException {
        FileChannel inChannel = new FileInputStream(in).getChannel();
        FileChannel outChannel = null;
        try {
            outChannel = new FileOutputStream(out).getChannel();
            // Copies size() bytes from offset 0 in a single call.
            inChannel.transferTo(0L, inChannel.size(), outChannel);
        } catch (IOException e) {
            throw e;
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Check if the path exists.
     * @param path Path as a string.
     * @param create Try to create, if path doesn't exists.
     * @return True if path exists or could be created.
     */
    public boolean existsPath(String path, boolean create) {
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            return true;
        }
        if (create) {
            // mkdir creates only the last path element, so a missing parent makes this false.
            return dir.mkdir();
        }
        return false;
    }
}
