package dordatec;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.logging.Level;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;
import org.jogamp.java3d.loaders.objectfile.ObjectFile;

import swap.WPEngine;

/**
 * Class to load .obj files.
 * This uses the loader class from the package org.jogamp.java3d.loaders.objectfile.
 */
public class ObjLoader {

    //loader settings, the flags below do not use the two booleans
    private final boolean noTriangulate = false;
    private final boolean noStripify    = false;
    private final double  creaseAngle   = 60.0;	
	
    /**
     * Method to load one .obj file and provide a BranchGroup with the content.
     * @param filename the name of the file to provide the scene.
     * @return the BranchGroup with all the relevant objects, or null on failure.
     */
    public BranchGroup loadObject(URL filename) {

        //create ObjectFile loader
        int flags = ObjectFile.RESIZE |
                    ObjectFile.TRIANGULATE |
                    0x200;
        // The crease angle is kept in degrees and handed over in radians: 60 degrees gives about
        // 1.047.
        ObjectFile f = new ObjectFile(flags,
                               (float)(creaseAngle * Math.PI / 180.0));

        //load the .obj file
        Scene s = null;
        // Only these three exceptions are caught and logged; s then stays null. Any other
        // exception propagates to the caller.
        try {
            s = f.load(filename);
        }
        catch (FileNotFoundException | ParsingErrorException | IncorrectFormatException e) {
            WPEngine.getLogger().log(Level.SEVERE, "dordatec", e);
        }

        //transfer the shape group given by the file
        if (s != null) {
            // Callers must handle null, which is returned whenever loading failed.
            return s.getSceneGroup();
        } else return null;
    }

}
