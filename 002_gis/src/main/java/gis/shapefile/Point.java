package gis.shapefile;

/**
 * A vertex of a shape in map coordinates.
 */
public class Point {

    private double x;
    private double y;

    public Point() {
    }

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    /**
     * Counts the coordinates both points share: 2 for the same point, 1 when only x or only y
     * agrees, 0 otherwise.
     */
    public int comparePoints(Point p) {
        int result = 0;
        if (x == p.getX()) result++;
        if (y == p.getY()) result++;
        return result;
    }
}
