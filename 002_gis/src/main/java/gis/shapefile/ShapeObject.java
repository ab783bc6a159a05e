/*
 * Holds one shape as a flat list of points, a list of part start indices into that list, an
 * attribute record, a bounding box and values set from outside: area, mass centre and per-part
 * orientation flags. Hit tests run in two stages, a bounding-box check and then an even-odd ray
 * test over the points, either as one ring or part by part. Adding or replacing points never
 * updates the box, so computeExtents or setBoundingBox must run before isPointinBounds,
 * intersectBounds, isNeighbour or getDistToCentroidBB give meaningful results.
 */
package gis.shapefile;

import java.util.ArrayList;
import java.util.Collection;

public class ShapeObject {
    
    public static final int UNDEFINED=0;
    public static final int POINT=1;
    public static final int MULTIPOINT=8;
    public static final int POLYLINE=3;
    public static final int POLYGON=5;

    
    private ArrayList<Point> points;
    /**
     * Start index in points of each part. Part i runs to the next start minus one, and the last
     * part runs to the end of points.
     */
    private ArrayList<Integer> parts;
    private Record record;
    private BoundingBox bounds;
    private Point masscentre;
    /**
     * Margin that isNeighbour passes to intersectBounds. isPointinBounds takes its own parameter
     * of the same name, which hides this field.
     */
    protected static final int tolerance=10;
    private int type;
    /**
     * One flag per part, filled by outside code. isPointInPolygon reads it only when
     * hasClockwisePart is true, and then it needs at least getPartCount entries.
     */
    public boolean[] isPartClockwise;
    private Point centroid;
    public boolean hasClockwisePart=false;
    private double area=0;

    public ShapeObject() {
        points=new ArrayList<Point>();
        parts=new ArrayList<Integer>();
        record=new Record();
        bounds=new BoundingBox();
        type=UNDEFINED;
        // Part 0 is seeded here and addPart drops 0, so the first part is never listed twice.
        parts.add(0);
    }

    public ShapeObject(int shapetype) {
        points=new ArrayList<Point>();
        parts=new ArrayList<Integer>();
        record=new Record();
        bounds=new BoundingBox();
        type=shapetype;
        // A POINT shape gets no part entry, so getPartCount is 0 for it.
        if (type!=POINT) parts.add(0);
    }
    
    /**
     * For a POINT shape, true when the first point lies within tolerance (Euclidean) of (x,y); for
     * a POLYGON, the box test widened by tolerance; any other type gives false. E.g. point (3,4),
     * query (0,0), tolerance 5: the distance is 5 <= 5, so true.
     */
    public boolean isPointinBounds(double x, double y, double tolerance) {
        switch (type) {
            case ShapeObject.POINT: {
                double px=getPoint(0).getX();
                double py=getPoint(0).getY();
                if (Math.sqrt(((px-x)*(px-x)+(py-y)*(py-y)))<=tolerance) return true;
            }
            break;
            case ShapeObject.POLYGON: return this.getBoundingBox().containsPoint(x, y, tolerance);
        }
        return false;
    }

    public boolean isPointInBoundsAndPolygon(double x, double y) {
    // Zero tolerance, so a point outside the stored box is rejected before the ring test. All
    // points are then tested as one ring, ignoring parts.
    if (this.isPointinBounds(x, y, 0)) {
        int         i, j, c = 0;
        int m=this.getPointCount();
        ArrayList<Point> pa=this.getPoints();
        Point [] pp=new Point[m];
        pp=pa.toArray(pp);
        for (i = 0, j = m-1; i < m; j = i++) {
          if ( ((pp[i].getY()<=y) && (y<pp[j].getY())) ||
               ((pp[j].getY()<=y) && (y<pp[i].getY()))   ) {
            if (x < (pp[j].getX() - pp[i].getX()) * (y - pp[i].getY())
                    / (pp[j].getY() - pp[i].getY()) + pp[i].getX()) {
              // Toggles c between 0 and 1 on each crossing, so an odd count leaves it at 1.
              if (c==0) c=1;
              else c=0;
            }
          }
       }
       boolean answer=(c != 0);
       return answer;
    }
    return false;
}
    
    public boolean isPointInPolygon(double x, double y) {
        int np=getPointCount();
        if (hasClockwisePart) { // a point inside a clockwise part is excluded
            int ipc=0;
            // Part i spans from its start to one before the next start. E.g. parts {0,5} with 9
            // points give 0..4 and 5..8.
            for (int i = 0; i < getPartCount(); i++) {
                int pstart, pend;
                if (i < getPartCount() - 1) {
                    pstart = getPart(i);
                    pend = getPart(i + 1) - 1;
                } else {
                    pstart = getPart(i);
                    pend = np - 1;
                }
                int ninp = pend - pstart + 1;
                Point[] pp = new Point[ninp];
                int index = 0;
                for (int j = pstart; j <= pend; j++) {
                    pp[index] = getPoint(j);
                    index = index + 1;
                }
                if (isPointInPolygon(x, y, pp)) {
                    // Any clockwise part that contains the point rejects it at once, whatever
                    // order the parts come in. Otherwise the point is inside when at least one
                    // other part contains it.
                    if (isPartClockwise[i]) return false;
                    else ipc++;
                }
            }
            return (ipc!=0);
        } else {
            // Without clockwise flags, the first part that contains the point decides true.
            for (int i = 0; i < getPartCount(); i++) {
                int pstart, pend;
                if (i < getPartCount() - 1) {
                    pstart = getPart(i);
                    pend = getPart(i + 1) - 1;
                } else {
                    pstart = getPart(i);
                    pend = np - 1;
                }
                int ninp = pend - pstart + 1;
                Point[] pp = new Point[ninp];
                int index = 0;
                for (int j = pstart; j <= pend; j++) {
                    pp[index] = getPoint(j);
                    index = index + 1;
                }
                if (isPointInPolygon(x, y, pp)) return true;
            }
        }
        return false;
    }

public boolean isPointInPolygon(double x, double y, Point [] pp) {
        // even-odd ray casting test
        int         i, j, c = 0;
        int m=pp.length;
        for (i = 0, j = m-1; i < m; j = i++) {
          // An edge counts only when y lies in the half-open range between its endpoint y values.
          // Horizontal edges therefore never reach the division below, and a vertex the ring
          // passes straight through is not counted twice.
          if ( ((pp[i].getY()<=y) && (y<pp[j].getY())) ||
               ((pp[j].getY()<=y) && (y<pp[i].getY()))   ) {
            // A crossing means the edge's x at height y lies right of x, i.e. a ray cast toward +x
            // crosses the edge. An empty array returns false.
            if (x < (pp[j].getX() - pp[i].getX()) * (y - pp[i].getY())
                    / (pp[j].getY() - pp[i].getY()) + pp[i].getX()) {
              if (c==0) c=1;
              else c=0;
            }
          }
       }
       boolean answer=(c != 0);
       return answer;
    }


/**
 * For non-point types this measures to the middle of the bounding box, not to the mass centre.
 * E.g. box 0..10 by 0..4 with query (5,5): the centre is (5,2), so the distance is 3.
 */
public double getDistToCentroidBB(double x, double y) {
     double distx, disty;
        if (type!=POINT) {
            distx = getBoundingBox().getXMin() + (getBoundingBox().getXMax() - getBoundingBox().getXMin())*0.5 - x;
            disty = getBoundingBox().getYMin() + (getBoundingBox().getYMax() - getBoundingBox().getYMin())*0.5 - y;
        } else {
            distx = getPoint(0).getX() - x;
            disty = getPoint(0).getY() - y;
        }
        return Math.sqrt(distx*distx + disty*disty);
    }

/**
 * Two polygons are neighbours when their boxes overlap within the static tolerance and some vertex
 * of either lies inside the other's ring, as isPointInBoundsAndPolygon tests it. Both directions
 * are checked because one polygon may hold none of the other's vertices while the reverse holds.
 */
public boolean isNeighbour(ShapeObject so) {
    if (this.type==ShapeObject.POLYGON&&so.getType()==ShapeObject.POLYGON) {
        if (this.intersectBounds(so, ShapeObject.tolerance)) {
            int m = so.getPointCount();
            ArrayList<Point> pa = so.getPoints();
            Point[] pp = new Point[m];
            pp = pa.toArray(pp);
            for (int i = 0; i < m; i++) {
                if (this.isPointInBoundsAndPolygon(pp[i].getX(), pp[i].getY())) {
                    return true;
                }
            }
            m = this.getPointCount();
            pa = this.getPoints();
            pp = new Point[m];
            pp = pa.toArray(pp);
            for (int i = 0; i < m; i++) {
                if (so.isPointInBoundsAndPolygon(pp[i].getX(), pp[i].getY())) {
                    return true;
                }
            }
            return false;
        } else return false;
    } else return false;
       }
    
    public boolean intersectBounds(ShapeObject so, double tolerance) {
        return intersectBounds(so.getBoundingBox(), tolerance);
       }

    public boolean intersectBounds(BoundingBox sobb, double tolerance) {
        // The other box is widened by tolerance; both boxes' tests are tried, and a true from either one counts.
        sobb = new BoundingBox(sobb.getXMin() - tolerance, sobb.getYMin() - tolerance, sobb.getXMax() + tolerance, sobb.getYMax() + tolerance);
        if (!sobb.intersects(bounds)) return bounds.intersects(sobb);
        else return true;
       }

    public void addPoint(Point point) {
        points.add(point);
    }

    public void removePoint(int index) throws IndexOutOfBoundsException {
        points.remove(index);
    }

    public Point getPoint(int index) throws IndexOutOfBoundsException {
        return points.get(index);
    }

    /**
     * Returns the live list, so changes made through it alter this shape without updating bounds.
     */
    public ArrayList<Point> getPoints() {
        return points;
    }

    public void setPoints(Collection<Point>collection) {
        // Copies the collection into a new list. Parts and bounds are not adjusted.
        points=new ArrayList<Point>(collection);
    }

    public void addPart(int partStart) {
        // A start of 0 is dropped because 0 is already present, except for POINT shapes, whose
        // list starts empty.
        if (partStart!=0) parts.add(partStart);
    }

    public void removePart(int index) throws IndexOutOfBoundsException {
        parts.remove(index);
    }

    public int getPart(int index) throws IndexOutOfBoundsException {
        Integer integer=parts.get(index);
        return integer.intValue();
    }

    public void setParts(Collection<Integer>collection) {
        parts=new ArrayList<Integer>(collection);
    }

    public ArrayList getParts() {
        return parts;
    }

    public int getType() {
        return type;
    }

    public void setType(int shapeType) {
        type=shapeType;
    }

   public Record getRecord() {
        return record;
    }

    public void setRecord(Record record) {
        this.record=record;
    }

    public void setBoundingBox(BoundingBox boundingbox) {
        bounds=boundingbox;
    }

    public BoundingBox getBoundingBox() {
        return bounds;
    }

    public int getPointCount() {
        return points.size();
    }

    public int getPartCount() {
        return parts.size();
    }

    /**
     * Seeds the box from the first point and widens it over all points. With no points, or for
     * POINT and any unlisted type, the existing bounds stay as they were.
     */
    public void computeExtents() {
        switch (type) {
            case UNDEFINED:
            case POLYLINE:
            case POLYGON:
            case MULTIPOINT: {
                if (this.getPointCount()>0) {
                    Point point=this.getPoint(0);
                    bounds.setXMin(point.getX());
                    bounds.setXMax(point.getX());
                    bounds.setYMin(point.getY());
                    bounds.setYMax(point.getY());
                }
                for(int i=0;i<this.getPoints().size();i++) {
                    Point point=this.getPoint(i);
                    if (bounds.getXMin()>point.getX()) bounds.setXMin(point.getX());
                    if (bounds.getXMax()<point.getX()) bounds.setXMax(point.getX());
                    if (bounds.getYMin()>point.getY()) bounds.setYMin(point.getY());
                    if (bounds.getYMax()<point.getY()) bounds.setYMax(point.getY());
                }
            }; break;
            default: break;
        }
    }

    /**
     * Stores a value computed elsewhere; nothing is derived from the points here, and the default
     * is 0.
     */
    public void setArea(double value) {
        area=value;
    }

    public double getArea() {
        return area;
    }
    public Point getMassCentre() {
     return masscentre;
 }

 public void setMassCentre(Point p) {
     // Stores a copy of the coordinates. A null argument leaves the previous mass centre in place.
     if (p!=null) masscentre=new Point(p.getX(), p.getY());
 }

    }
