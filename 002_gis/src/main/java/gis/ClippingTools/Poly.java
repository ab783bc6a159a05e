package gis.ClippingTools;

import java.awt.geom.Rectangle2D;

/**
 * A polygon: either one ring of vertices or a set of parts, each part a polygon that may be
 * flagged as a hole.
 */
public interface Poly {

    /**
     * Appends a vertex to the ring.
     */
    public void add(double x, double y);

    /**
     * Adds a part.
     */
    public void add(Poly p);

    public boolean isHole();

    public void setIsHole(boolean isHole);

    public boolean isEmpty();

    /**
     * Area enclosed: a ring counts positive whatever its hole flag; of the parts, holes are
     * subtracted.
     */
    public double getArea();

    public Rectangle2D getBounds();
}
