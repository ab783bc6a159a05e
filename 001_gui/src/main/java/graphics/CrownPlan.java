package graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Crown map of a stand: the crowns of the living trees seen from above, as circles of the crown
 * width at the trees' positions, in the species' colours; smaller trees first so that the upper
 * crowns lie on top. The stand's corner points give the outline.
 */
public class CrownPlan extends Diagram {

    private final Stand st;
    private static final int margin = 20;

    /**
     * Places the crown map on the panel.
     */
    public CrownPlan(JPanel placement, Stand st) {
        this.st = st;
        gradient = false;
        addToPlacement(placement);
    }

    /**
     * the living trees with a position, lowest first
     */
    List<Tree> getDrawnTrees() {
        List<Tree> trees = new ArrayList<>();
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.out < 0 && t.x != -9 && t.y != -9) {
                trees.add(t);
            }
        }
        trees.sort(Comparator.comparingDouble(t -> t.h));
        return trees;
    }

    /**
     * the drawn area {minx, miny, maxx, maxy} in m: the corner points and all crowns
     */
    double[] getExtent(List<Tree> trees) {
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < st.ncpnt; i++) {
            extend(e, st.cpnt[i].x, st.cpnt[i].y, 0);
        }
        for (Tree t : trees) {
            extend(e, t.x, t.y, Math.max(0, t.cw) / 2);
        }
        if (e[0] > e[2]) {
            return new double[]{0, 0, 1, 1};
        }
        return e;
    }

    private static void extend(double[] e, double x, double y, double r) {
        e[0] = Math.min(e[0], x - r);
        e[1] = Math.min(e[1], y - r);
        e[2] = Math.max(e[2], x + r);
        e[3] = Math.max(e[3], y + r);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        Graphics2D g2d = (Graphics2D) g;
        Rectangle p2 = getBounds();
        List<Tree> trees = getDrawnTrees();
        double[] e = getExtent(trees);
        // one scale for x and y, north (larger y) at the top
        double scale = Math.min((p2.width - 2.0 * margin) / Math.max(1e-6, e[2] - e[0]),
                (p2.height - 2.0 * margin) / Math.max(1e-6, e[3] - e[1]));
        if (scale <= 0) {
            return;
        }
        int ox = margin;
        int oy = p2.height - margin;

        // outline
        if (st.ncpnt > 0) {
            Polygon poly = new Polygon();
            for (int i = 0; i < st.ncpnt; i++) {
                poly.addPoint(ox + (int) ((st.cpnt[i].x - e[0]) * scale), oy - (int) ((st.cpnt[i].y - e[1]) * scale));
            }
            g2d.setColor(new Color(245, 240, 220));
            g2d.fillPolygon(poly);
            g2d.setColor(linecolor);
            g2d.drawPolygon(poly);
        }

        Composite c = g2d.getComposite();
        for (Tree t : trees) {
            int d = Math.max(2, (int) (Math.max(0, t.cw) * scale));
            int x = ox + (int) ((t.x - e[0]) * scale) - d / 2;
            int y = oy - (int) ((t.y - e[1]) * scale) - d / 2;
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
            g2d.setColor(SpeciesLegend.getColor(st, t.code));
            g2d.fillOval(x, y, d, d);
            g2d.setComposite(c);
            g2d.setColor(Color.DARK_GRAY);
            g2d.drawOval(x, y, d, d);
        }

        // scale bar of 10 m
        int bar = (int) (10 * scale);
        g2d.setColor(textcolor);
        g2d.drawLine(margin, p2.height - 8, margin + bar, p2.height - 8);
        g2d.drawString("10 m", margin + bar + 4, p2.height - 4);
        g2d.drawString(trees.size() + " Kronen", margin, margin - 6);
    }
}
