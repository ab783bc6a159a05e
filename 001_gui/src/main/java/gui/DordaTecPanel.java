package gui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import dordatec.Check3D;
import dordatec.Manager3D;

import treegross.base.Stand;

/**
 * Bestand > Bestand 3D (Modell): the chosen stand as a 3D model that can be turned with the
 * mouse. The 3D canvas is made only when a stand is first shown, so the program also starts where
 * no OpenGL is at hand; without Java 3D (or with -no3d) the panel only says so.
 */
public class DordaTecPanel extends JPanel {

    private final boolean available;
    private final Manager3D manager;
    private final JLabel jLabel1 = new JLabel(" ", SwingConstants.CENTER);
    private boolean canvasadded = false;

    /**
     * @param programpath the program folder (the 3D model takes nothing from it)
     * @param with3D false when 3D is switched off (-no3d)
     */
    public DordaTecPanel(String programpath, boolean with3D) {
        available = with3D && new Check3D().is3DAvailable(false);
        manager = available ? new Manager3D() : null;
        setLayout(new BorderLayout());
        jLabel1.setFont(new Font("Tahoma", 1, 11));
        add(jLabel1, BorderLayout.NORTH);
        if (!available) {
            jLabel1.setText("3D-Darstellung nicht verfügbar");
        }
    }

    public boolean is3DAvailable() {
        return available;
    }

    /**
     * null when 3D is not available.
     */
    public Manager3D getManager3D() {
        return manager;
    }

    public void setStand(Stand st) {
        if (!available) {
            return;
        }
        if (!canvasadded) {
            add(manager.getCanvas(), BorderLayout.CENTER);
            canvasadded = true;
            revalidate();
        }
        jLabel1.setText(st == null ? "kein Bestand ausgewählt" : "Bestand " + st.standname.trim() + " (" + st.year + ")");
        manager.showStand(st);
    }
}
