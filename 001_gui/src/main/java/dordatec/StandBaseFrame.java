package dordatec;

import gis.raster.GridASCII;
import gis.shapefile.ShapeObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import treegross.base.Stand;

/**
 * Frame showing a stand on the ground of its polygon in 3D (Bestand 3D): the polygon, the height
 * map around it and, when given, the stand's trees.
 */
public class StandBaseFrame extends JFrame {

    private RealisticStandBasePanel scene;

    /**
     * @param st the stand to show, may be null (then the ground only)
     * @param poly the stand's polygon
     * @param hm height map, may be null (then a flat ground)
     * @param interpolate true: the ground follows the height map
     * @param exitonclose true: closing ends the program
     * @param with3D false when java3D is not available; the frame then only says so
     */
    public StandBaseFrame(Stand st, ShapeObject poly, GridASCII hm, boolean interpolate, boolean exitonclose, boolean with3D) {
        initComponents(st);
        if (with3D) {
            scene = new RealisticStandBasePanel(hm, null, poly, interpolate, st);
            getContentPane().add(scene, BorderLayout.CENTER);
        } else {
            getContentPane().add(new JLabel("3D-Darstellung nicht verfügbar", SwingConstants.CENTER), BorderLayout.CENTER);
        }
        setDefaultCloseOperation(exitonclose ? JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
    }

    private void initComponents(Stand st) {
        setTitle(st == null ? "Bestand 3D" : "Bestand 3D - " + st.standname.trim() + " (" + st.year + ")");
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                if (scene != null) {
                    scene.cleanScene();
                }
            }
        });
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((screenSize.width - 800) / 2, (screenSize.height - 600) / 2, 800, 600);
    }
}
