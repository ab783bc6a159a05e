package graphics;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.text.NumberFormat;

import javax.swing.JPanel;

import treegross.base.Tree;

/**
 * Side view of one tree lying from the stump (left) to the top (right) with one of its logs
 * (assortment piece) marked: the log starts at its start height, has its length and is labelled
 * with its mid diameter. The stem narrows from the breast height diameter at 1.3 m to 0 at the top;
 * the crown starts at the crown base.
 */
public class SortView extends JPanel {

    private Tree tree;
    private double starth, dmid, length;
    private final NumberFormat nf = NumberFormat.getInstance();

    public SortView() {
        setBackground(Color.WHITE);
        nf.setMaximumFractionDigits(1);
    }

    /**
     * shows the tree with the log from starth (m) of length (m) and mid diameter dmid (cm)
     */
    public void setTree(Tree t, double starth, double dmid, double length) {
        tree = t;
        this.starth = starth;
        this.dmid = dmid;
        this.length = length;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (tree == null || tree.h <= 0) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g;
        int margin = 10;
        int w = getWidth() - 2 * margin;
        int ym = getHeight() / 2;
        double sx = w / tree.h;
        // stem radius in pixels: the breast height diameter takes a third of the height
        double maxr = getHeight() / 6.0;
        double rbh = maxr;
        double cb = Math.max(0, Math.min(tree.cb, tree.h));

        // crown
        int crx = margin + (int) (cb * sx);
        int crh = (int) Math.min(getHeight() - 4, Math.max(6, tree.cw * sx));
        g2d.setColor(new Color(120, 180, 90));
        g2d.fillOval(crx, ym - crh / 2, Math.max(2, (int) ((tree.h - cb) * sx)), crh);

        // stem
        Polygon stem = new Polygon();
        stem.addPoint(margin, ym - (int) rbh);
        stem.addPoint(margin + (int) (tree.h * sx), ym);
        stem.addPoint(margin, ym + (int) rbh);
        g2d.setColor(new Color(150, 110, 70));
        g2d.fillPolygon(stem);

        // log
        if (length > 0) {
            int lx = margin + (int) (starth * sx);
            int lw = Math.max(2, (int) (length * sx));
            double rs = maxr * Math.max(0, tree.h - starth) / tree.h;
            g2d.setColor(new Color(230, 80, 40));
            g2d.fillRect(lx, ym - (int) rs, lw, (int) (2 * rs) + 1);
            g2d.setColor(Color.BLACK);
            g2d.drawRect(lx, ym - (int) rs, lw, (int) (2 * rs) + 1);
            g2d.drawString(nf.format(length) + " m, Mitten-Ø " + nf.format(dmid) + " cm, ab " + nf.format(starth) + " m",
                    lx, getHeight() - 4);
        }
        g2d.setColor(Color.BLACK);
        g2d.drawString("Baum " + tree.no.trim() + ": BHD " + nf.format(tree.d) + " cm, Höhe " + nf.format(tree.h) + " m",
                margin, 12);
    }
}
