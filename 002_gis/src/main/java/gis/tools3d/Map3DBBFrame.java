/*
 * Opens a window that shows, as a 3D surface, the part of a height grid that lies inside a
 * bounding box, optionally textured with an image. The first constructor clips the grid and places
 * a Map3DScene in the centre of the window. The second constructor leaves the window empty. When
 * the window closes, the scene is cleaned up if one was built.
 */
package gis.tools3d;

import gis.raster.GridASCII;
import gis.raster.RasterTools;
import gis.shapefile.BoundingBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class Map3DBBFrame extends JFrame {

    private Map3DScene scene;

    public Map3DBBFrame(GridASCII grid, double rsize, double rf, boolean exitonclose, BoundingBox bb, BufferedImage tex) {
        initComponents();

        RasterTools rt = new RasterTools();
        GridASCII bbgrid = rt.getNewGridByBounds(grid, bb);
        // Min and max are recomputed for the clipped cells, because the scene's grey colour ramp
        // spans the grid's stored extremes.
        bbgrid.recomputeMInMax();
        scene = new Map3DScene(bbgrid, rsize, rf, null, tex, bb);
        getContentPane().add(scene, BorderLayout.CENTER);
        // This overrides the EXIT_ON_CLOSE set in initComponents when the caller wants only this
        // window disposed.
        if (exitonclose) {
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
    }

    /**
     * This constructor builds no scene, so scene stays null, and formWindowClosing checks for
     * that.
     */
    public Map3DBBFrame(GridASCII grid, boolean exitonclose) {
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
