/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Places trees at random inside the stand's outline (its corner points in the order given; a
 * stand with fewer than three has a square of its size at the origin). Trees without a position
 * (x or y -9) or with one outside the outline are placed. With a group radius, the trees of a
 * species stand in groups of that radius, each holding the crowns that fit its area. */
package treegross.base;

import java.util.Random;

public class GenerateXY {

    private static final int TRIES = 1000;

    private final boolean replaceAll;
    private int groupRadius;
    private final int minDistance;
    private final Random random = new Random();

    public GenerateXY() {
        this(false, 0, 0);
    }

    /**
     * @param replaceAll every tree gets a new position, not only those without one
     * @param groupRadius radius of the species groups in m, 0 for single trees
     * @param minDistance least distance in m between the trees placed, 0 for none
     */
    public GenerateXY(boolean replaceAll, int groupRadius, int minDistance) {
        this.replaceAll = replaceAll;
        this.groupRadius = groupRadius;
        this.minDistance = minDistance;
    }

    public void setGroupRadius(int groupRadius) {
        this.groupRadius = groupRadius;
    }

    public void zufall(Stand st) {
        double[] px, py;
        if (st.ncpnt >= 3) {
            px = new double[st.ncpnt];
            py = new double[st.ncpnt];
            for (int i = 0; i < st.ncpnt; i++) {
                px[i] = st.cpnt[i].x;
                py[i] = st.cpnt[i].y;
            }
        } else {
            double s = Math.sqrt(Math.max(st.size, 0.0001) * 10000);
            px = new double[]{0, s, s, 0};
            py = new double[]{0, 0, s, s};
        }
        double minX = min(px), maxX = max(px), minY = min(py), maxY = max(py);

        int groupCode = -1;
        double gx = 0, gy = 0, groupSpace = 0;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (!replaceAll && t.x > -9 && t.y > -9 && inside(px, py, t.x, t.y)) {
                continue;
            }
            double crown = Math.PI * Math.pow(t.cw > 0 ? t.cw : 2, 2) / 4 * Math.max(t.fac, 1);
            if (groupRadius > 0 && (t.code != groupCode || groupSpace < crown)) {
                double[] c = randomPoint(px, py, minX, maxX, minY, maxY);
                gx = c[0];
                gy = c[1];
                groupCode = t.code;
                groupSpace = Math.PI * groupRadius * groupRadius;
            }
            double[] p = null;
            for (int k = 0; k < TRIES && p == null; k++) {
                double[] q;
                if (groupRadius > 0) {
                    double r = groupRadius * Math.sqrt(random.nextDouble()), a = 2 * Math.PI * random.nextDouble();
                    q = new double[]{gx + r * Math.cos(a), gy + r * Math.sin(a)};
                    if (!inside(px, py, q[0], q[1])) {
                        continue;
                    }
                } else {
                    q = randomPoint(px, py, minX, maxX, minY, maxY);
                }
                if (k < TRIES / 2 && tooClose(st, i, q)) {
                    continue;
                }
                p = q;
            }
            if (p == null) {
                p = new double[]{gx, gy};
            }
            groupSpace -= crown;
            t.x = p[0];
            t.y = p[1];
        }
    }

    private boolean tooClose(Stand st, int placed, double[] q) {
        if (minDistance <= 0) {
            return false;
        }
        for (int j = 0; j < st.ntrees; j++) {
            Tree o = st.tr[j];
            if (j != placed && o.x > -9 && o.y > -9 && Math.hypot(o.x - q[0], o.y - q[1]) < minDistance) {
                return true;
            }
        }
        return false;
    }

    private double[] randomPoint(double[] px, double[] py, double minX, double maxX, double minY, double maxY) {
        for (int k = 0; k < TRIES; k++) {
            double x = minX + random.nextDouble() * (maxX - minX);
            double y = minY + random.nextDouble() * (maxY - minY);
            if (inside(px, py, x, y)) {
                return new double[]{x, y};
            }
        }
        return new double[]{(minX + maxX) / 2, (minY + maxY) / 2};
    }

    /** ray casting: whether (x, y) lies inside the polygon */
    static boolean inside(double[] px, double[] py, double x, double y) {
        boolean in = false;
        for (int i = 0, j = px.length - 1; i < px.length; j = i++) {
            if ((py[i] > y) != (py[j] > y) && x < (px[j] - px[i]) * (y - py[i]) / (py[j] - py[i]) + px[i]) {
                in = !in;
            }
        }
        return in;
    }

    private static double min(double[] a) {
        double m = Double.POSITIVE_INFINITY;
        for (double v : a) {
            m = Math.min(m, v);
        }
        return m;
    }

    private static double max(double[] a) {
        double m = Double.NEGATIVE_INFINITY;
        for (double v : a) {
            m = Math.max(m, v);
        }
        return m;
    }
}
