/*
 * Holds one ring of vertices and a list of sub-polygons, each carrying its own hole flag. getArea
 * and getBounds combine the ring with every part recursively, and isEmpty reports true only when
 * no vertex exists at any depth. toArea turns the same structure into a java.awt.geom.Area, which
 * Clip.intersection obtains from both inputs by casting them to PolyDefault.
 */
package gis.ClippingTools;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A Poly built point by point (one ring) or part by part (parts, holes among them).
 */
public class PolyDefault implements Poly {

    /**
     * Each vertex is an {x, y} pair in insertion order; the ring closes implicitly from the last
     * vertex back to the first.
     */
    private final ArrayList<double[]> points = new ArrayList<>();
    /**
     * toArea casts every part to PolyDefault, so a part of another Poly type fails there with a
     * ClassCastException.
     */
    private final ArrayList<Poly> parts = new ArrayList<>();
    private boolean hole = false;

    @Override
    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    @Override
    public void add(Poly p) {
        parts.add(p);
    }

    @Override
    public boolean isHole() {
        return hole;
    }

    @Override
    public void setIsHole(boolean isHole) {
        hole = isHole;
    }

    @Override
    public boolean isEmpty() {
        if (!points.isEmpty()) return false;
        for (Poly p : parts) {
            if (!p.isEmpty()) return false;
        }
        return true;
    }

    @Override
    public double getArea() {
        double sum = 0;
        int n = points.size();
        for (int i = 0; i < n; i++) {
            double[] a = points.get(i);
            // The modulo wraps the last vertex to the first. For example, the square
            // (0,0),(2,0),(2,2),(0,2) sums 0+4+4+0=8, giving an area of 4; with no points the loop
            // does not run and the ring adds 0.
            double[] b = points.get((i + 1) % n);
            sum += a[0] * b[1] - b[0] * a[1];
        }
        // Taking the absolute value makes the ring's winding irrelevant. This ring's own hole flag
        // is ignored here; it only matters to the parent that holds it.
        double area = Math.abs(sum) * 0.5;
        for (Poly p : parts) {
            area += p.isHole() ? -p.getArea() : p.getArea();
        }
        return area;
    }

    @Override
    public Rectangle2D getBounds() {
        Rectangle2D r = null;
        for (double[] p : points) {
            if (r == null) r = new Rectangle2D.Double(p[0], p[1], 0, 0);
            else r.add(p[0], p[1]);
        }
        for (Poly p : parts) {
            // Empty parts are skipped so that their zero-size rectangle at the origin does not
            // stretch the bounds.
            if (p.isEmpty()) continue;
            // The part's rectangle is cloned so that later add calls do not change the object the
            // part returned.
            if (r == null) r = (Rectangle2D) p.getBounds().clone();
            else r.add(p.getBounds());
        }
        return r == null ? new Rectangle2D.Double() : r;
    }

    /**
     * The region of this polygon: the ring's inside, or the non-hole parts minus the holes.
     */
    Area toArea() {
        Area area = new Area();
        // Fewer than three vertices enclose no region, so no path is built for them.
        if (points.size() > 2) {
            Path2D.Double path = new Path2D.Double();
            path.moveTo(points.get(0)[0], points.get(0)[1]);
            for (int i = 1; i < points.size(); i++) {
                path.lineTo(points.get(i)[0], points.get(i)[1]);
            }
            path.closePath();
            area.add(new Area(path));
        }
        Area holes = new Area();
        for (Poly p : parts) {
            Area a = ((PolyDefault) p).toArea();
            if (p.isHole()) holes.add(a);
            else area.add(a);
        }
        // Holes are subtracted only after all non-hole parts have been added, so a hole cuts
        // through every part regardless of list order.
        area.subtract(holes);
        return area;
    }
}
