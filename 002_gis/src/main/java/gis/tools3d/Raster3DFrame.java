/*
 * Opens a window that shows a whole height grid as a 3D surface in a Map3DScene, with no clipping
 * and no texture. The scene receives the polygon and its bounding box, and after construction the
 * height under one world point is printed. When the window closes, the scene is cleaned up if one
 * was built.
 */
package gis.tools3d;

import gis.raster.GridASCII;
import gis.shapefile.ShapeObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class Raster3DFrame extends JFrame {

    private Map3DScene scene;

    /**
     * poly must be non-null, because its bounding box is read here.
     */
    public Raster3DFrame(GridASCII grid, double rsize, double rf, boolean exitonclose, ShapeObject poly) {
        initComponents();
        scene = new Map3DScene(grid, rsize, rf, poly, null, poly.getBoundingBox());
        getContentPane().add(scene, BorderLayout.CENTER);
        if (exitonclose) {
            // This is set after initComponents has set EXIT_ON_CLOSE, so the caller's choice wins.
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
        // Prints negative infinity when the downward ray misses the surface at that point.
        System.out.println("height :" + scene.getRealHeightAtWorldPoint(3608419, 5.737869e6, true));
    }

    /**
     * Leaves scene null, and the closing handler skips cleanup in that case.
     */
    public Raster3DFrame(GridASCII grid, boolean exitonclose) {
        initComponents();
        if (exitonclose) {
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    
     private void initComponents() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("Raster3D");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the 408 by 334 window on the screen.
        setBounds((screenSize.width - 408) / 2, (screenSize.height - 334) / 2, 408, 334);
    }
    
    private void formWindowClosing(WindowEvent evt) {
        if (scene!=null)
            scene.cleanScene();
    }
   
    
}
