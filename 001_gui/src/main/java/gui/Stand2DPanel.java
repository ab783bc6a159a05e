package gui;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

import graphics.CrownPlan;
import treegross.base.Stand;

/**
 * Bestand 2D: the living trees of a stand seen from above, drawn by the report's crown map
 * (graphics.CrownPlan): each tree as its crown circle in its species' colour at its position,
 * inside the stand's corner polygon. North is up.
 */
public class Stand2DPanel extends JPanel {

    public Stand2DPanel() {
        setBackground(Color.white);
        setPreferredSize(new Dimension(400, 400));
    }

    /**
     * shows st (null clears the view); the view keeps no copy, so growing the stand and calling
     * this again shows the new state
     */
    public void setStand(Stand st) {
        if (st == null) {
            removeAll();
            add(new JLabel("Kein Bestand geladen."));
        } else {
            new CrownPlan(this, st);
        }
        revalidate();
        repaint();
    }
}
