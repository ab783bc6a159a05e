package gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JPanel;

import treegross.base.SpeciesDef;
import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Bestand 2D: the living trees of a stand seen from above, each as its crown circle (crown width,
 * colour of its species) at its position x,y, inside the stand's corner polygon. North is up.
 */
public class Stand2DPanel extends JPanel {

    private Stand st;

    public Stand2DPanel() {
        setBackground(Color.white);
        setPreferredSize(new Dimension(400, 400));
    }

    /**
     * shows st (null clears the view); the panel keeps no copy, so growing the stand and calling
     * this again shows the new state
     */
    public void setStand(Stand st) {
        this.st = st;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(Color.black);
        if (st == null) {
            g2.drawString("Kein Bestand geladen.", 10, 20);
            return;
        }
        g2.drawString("Bestand " + st.standname + " (" + st.year + "), " + st.ntrees + " Bäume", 10, 15);

        // The drawn area covers the corner polygon, or the tree positions when it has no corners.
        double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;
        for (int i = 0; i < st.ncpnt; i++) {
            xmin = Math.min(xmin, st.cpnt[i].x);
            xmax = Math.max(xmax, st.cpnt[i].x);
            ymin = Math.min(ymin, st.cpnt[i].y);
            ymax = Math.max(ymax, st.cpnt[i].y);
        }
        if (st.ncpnt == 0) {
            for (int i = 0; i < st.ntrees; i++) {
                xmin = Math.min(xmin, st.tr[i].x);
                xmax = Math.max(xmax, st.tr[i].x);
                ymin = Math.min(ymin, st.tr[i].y);
                ymax = Math.max(ymax, st.tr[i].y);
            }
        }
        if (xmax < xmin) {
            return;
        }
        int margin = 25;
        double scale = Math.min((getWidth() - 2 * margin) / Math.max(xmax - xmin, 1), (getHeight() - 2 * margin) / Math.max(ymax - ymin, 1));
        final double fx = xmin, fy = ymax;

        if (st.ncpnt > 0) {
            Path2D.Double poly = new Path2D.Double();
            poly.moveTo(margin + (st.cpnt[0].x - fx) * scale, margin + (fy - st.cpnt[0].y) * scale);
            for (int i = 1; i < st.ncpnt; i++) {
                poly.lineTo(margin + (st.cpnt[i].x - fx) * scale, margin + (fy - st.cpnt[i].y) * scale);
            }
            poly.closePath();
            g2.setColor(new Color(235, 245, 230));
            g2.fill(poly);
            g2.setColor(Color.darkGray);
            g2.setStroke(new BasicStroke(2f));
            g2.draw(poly);
        }

        // Lower trees first, so the crowns of the taller ones lie on top.
        Tree[] trees = Arrays.copyOf(st.tr, st.ntrees);
        Arrays.sort(trees, Comparator.comparingDouble((Tree t) -> t.h));
        g2.setStroke(new BasicStroke(1f));
        for (Tree t : trees) {
            if (t.out >= 0) {
                continue;
            }
            double r = (t.cw > 0 ? t.cw : (t.sp != null ? t.calculateCw() : 1.0)) / 2.0 * scale;
            double cx = margin + (t.x - fx) * scale;
            double cy = margin + (fy - t.y) * scale;
            Ellipse2D.Double crown = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
            SpeciesDef def = t.sp != null ? t.sp.spDef : null;
            Color c = def != null ? new Color(def.colorRed, def.colorGreen, def.colorBlue) : Color.gray;
            g2.setColor(c);
            g2.fill(crown);
            g2.setColor(c.darker());
            g2.draw(crown);
        }
    }
}
