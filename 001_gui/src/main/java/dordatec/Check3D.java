package dordatec;

import javax.swing.JOptionPane;

/**
 * Check routines for the availability of java3D.
 */
public class Check3D {
    
    /**
     * This method checks if java3D extensions are available.
     * @param showmsg if true an error dialog is shown when java3D is missing.
     * @return true if java3D is available, false if not.
     */
    public boolean is3DAvailable(boolean showmsg) {
        System.out.println("checking java3d...");
        
        // Loading the class by name touches no Java3D code, so a missing library shows up here as
        // ClassNotFoundException rather than a linkage error later on.
        ClassLoader classLoader = this.getClass().getClassLoader();
        try {
            classLoader.loadClass ("org.jogamp.java3d.utils.universe.SimpleUniverse");
            System.out.println("java3d is available.");
            return true;
        } catch (ClassNotFoundException e) {
            System.out.println("java3d is NOT available!");
            if (showmsg) {
                JOptionPane.showMessageDialog(null, "You need to install Java3D first.", "Java3D", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Reached only when the class could not be found.
        return false;
    }
    
}
