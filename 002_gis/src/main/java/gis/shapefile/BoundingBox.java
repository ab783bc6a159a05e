package gis.shapefile;

/**
 * A class for creating bounding boxes for performance. This allows us to skip
 * objects in a shapefile that DO NOT have a bounding box that intersects the
 * clipping portion of the viewing area. It makes an approximation of the space
 * a shape occupies.
 *
 */
public class BoundingBox {

    private double xmin;
    private double xmax;
    private double ymin;
    private double ymax;

    /**
     * Cached from the bounds; every setter recomputes them, so any new bound setter must call
     * computeHeightAndWidth too.
     */
    private double height;
    private double width;

    /**
     * An empty constructor
     */
    public BoundingBox() {
    }

    /**
     * Arguments come in x-min, y-min, x-max, y-max order.
     */
    public BoundingBox(double xMin, double yMin, double xMax, double yMax) {
        xmin = xMin;
        ymin = yMin;
        xmax = xMax;
        ymax = yMax;
        computeHeightAndWidth();
    }

    /**
     * Determine if two BoundingBox objects intersect
     *
     * @param other The other BoundingBox to determine if intersects 
     * @return true = this BoundingBox intersects the other
     */
    public boolean intersects(BoundingBox other) {
        double x = other.getXMin();
        double y = other.getYMin();
        double w = other.getWidth();
        double h = other.getHeight();
        // Only the other box's size is checked. A degenerate other box, such as one around a
        // single point, never intersects.
        if (w <= 0 || h <= 0) { // no width / height, cannot intersect
            return false;
        }
        // Strict comparisons mean boxes sharing only an edge do not intersect: x ranges [0,1] and
        // [1,2] give false.
        return ((x + w) > xmin && (y + h) > ymin && x < (xmin + width) && y < (ymin + height));
    }

    private void computeHeightAndWidth() {
        this.height = this.ymax - this.ymin;
        this.width = this.xmax - this.xmin;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    public double getXMin() {
        return xmin;
    }

    public double getXMax() {
        return xmax;
    }

    public double getYMin() {
        return ymin;
    }

    public double getYMax() {
        return ymax;
    }

    /**
     * Computes the horizontal center of the bounding box
     *
     * @return x coordinate of centroid
     */
    public double getCentroidX() {
        // Midpoint: xmin 2 and xmax 6 give 4.
        return this.xmin + (this.xmax - this.xmin) * 0.5;
    }

    /**
     * Computes the vertical center of the bounding box
     *
     * @return y coordinate of centroid
     */
    public double getCentroidY() {
        return this.ymin + (this.ymax - this.ymin) * 0.5;
    }

    public void setXMin(double xMin) {
        this.xmin = xMin;
        computeHeightAndWidth();
    }

    public void setXMax(double xMax) {
        this.xmax = xMax;
        computeHeightAndWidth();
    }

    public void setYMin(double yMin) {
        this.ymin = yMin;
        computeHeightAndWidth();
    }

    public void setYMax(double yMax) {
        this.ymax = yMax;
        computeHeightAndWidth();
    }

    /**
     * Checks whether the point lies inside the box, without any tolerance.
     *
     * @param x
     * @param y
     * @return true or false
     */
    public boolean containsPointFast(double x, double y) {
        // Points on the boundary count as inside.
        if (x < this.xmin) {
            return false;
        }
        if (x > this.xmax) {
            return false;
        }
        if (y < this.ymin) {
            return false;
        }
        if (y > this.ymax) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the point lies inside the box, widened by the given
     * tolerance on every side.
     *
     * @param x
     * @param y
     * @param tolerance
     * @return true or false
     */
    public boolean containsPoint(double x, double y, double tolerance) {
        // tolerance widens every side; a negative tolerance shrinks the box.
        return (x >= (getXMin() - tolerance) && x <= (getXMax() + tolerance)
                && y >= (getYMin() - tolerance) && y <= (getYMax() + tolerance));
    }

    /**
     * Check to see if a y coordinate intersects a range described by ymin and
     * ymax
     *
     * @param y
     * @return true or false
     */
    public boolean intersectYRange(double y) {
        if (y >= ymin && y <= ymax) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Check to see if an x coordinate intersects a range described by xmin and
     * xmax
     *
     * @param x
     * @return true or false
     */
    public boolean intersectXRange(double x) {
        if (x >= xmin && x <= xmax) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Computes the area spanned by xmin, xmax, ymin and ymax
     *
     * @return area
     */
    public double getArea() {
        // Negative if a max lies below its min, zero for a box around one point.
        return (this.xmax - this.xmin) * (this.ymax - this.ymin);
    }

    @Override
    public String toString() {
        return "BoundingBox (xmin: " + this.xmin + " ymin: " + this.ymin
                + ") (xmax: " + this.xmax + " ymax: " + this.ymax + ")";
    }
}
