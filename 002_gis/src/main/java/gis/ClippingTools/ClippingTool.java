/*
 * Measures how much the polygons of one shapefile overlap the polygons of a coverage shapefile,
 * and clips single line segments to a rectangle. Both area methods test each shape of the first
 * file against every coverage shape. They convert both shapes through PolyConverter, sum the
 * Clip.intersection areas and key them by the integer parsed from field id1. clipLineWithRect is
 * the Cohen–Sutherland method: it leaves the clipped endpoints in P1 and P2 for getPX1 and getPX2,
 * and the next call replaces them.
 */
package gis.ClippingTools;

import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ClippingTool {

    /**
     * Endpoints of the last segment given to clipLineWithRect, moved onto the rectangle edges as
     * it clips.
     */
    private LineEndPoint P1, P2;

    /*
     * type = 2  -> percentage
     * any other type -> area
     */
    public HashMap<Integer, Double> getAreaCovered(Shapefile shp1, Shapefile coverage, int id1, int idc, int type) {
        // Runs on shp1 before any object's getArea is read as the percentage divisor.
        shp1.determineColckwiseAndArea();
        HashMap<Integer, Double> result = new HashMap();
        PolyConverter pc = new PolyConverter();
        Iterator<ShapeObject> itshp1 = shp1.getShapeObjects().iterator();
        int key;
        // Stays 1 in area mode, so sums are raw areas; for type 2 it becomes each object's own
        // area, e.g. an overlap of 30 on an object of area 120 gives 0.25.
        double div = 1;
        while (itshp1.hasNext()) {
            ShapeObject obj1 = itshp1.next();
            // Objects whose id field holds an asterisk are skipped; every other id must parse as
            // an integer.
            if (obj1.getRecord().getField(id1).getValue().contains("*")) continue;
            // Only the first part of each shape is used, so holes and further parts are ignored
            // here.
            Poly poly1 = pc.convertShapePolyOnlyMain(obj1);
            Iterator<ShapeObject> itcov = coverage.getShapeObjects().iterator();
            ShapeObject obj2;
            key = Integer.parseInt(obj1.getRecord().getField(id1).getValue());
            double area = 0;
            if (type == 2) {
                div = obj1.getArea();
            }
            while (itcov.hasNext()) {
                obj2 = itcov.next();
                String key2 = obj2.getRecord().getField(idc).getValue();
                Poly poly2 = pc.convertShapePolyOnlyMain(obj2);
                Poly poly3 = Clip.intersection(poly1, poly2);
                if (!poly3.isEmpty()) {
                    double area2 = poly3.getArea();
                    area += area2;
                    System.out.println(area2 / div + " percentage/area of poly " + key + " covered by " + key2);
                }
            }
            if (area > 0) {
                // Objects sharing one id add into the same entry; ids with no overlap get no entry
                // at all.
                if (result.containsKey(key)) {
                    System.out.println("+++ " + (area / div) + " added to key " + key + " +++");
                    double area2 = result.get(key) + (area / div);
                    result.put(key, area2);
                } else {
                    result.put(key, area / div);
                    System.out.println("-> " + area / div + " percentage/area of poly " + key + " covered by shape 2");
                }
            }
        }
        return result;
    }

    /**
     * Returns one KeyValuePair per overlapping part pair across all parts, without summing; adding
     * a key's values gives its net covered area.
     */
    public ArrayList<KeyValuePair> getAreaCoveredByKey(Shapefile shp1, Shapefile coverage, int id1, int idc, int type) {
        shp1.determineColckwiseAndArea();
        ArrayList<KeyValuePair> result = new ArrayList();
        PolyConverter pc = new PolyConverter();
        Iterator<ShapeObject> itshp1 = shp1.getShapeObjects().listIterator();
        int key;
        // Label for the coverage shape; with idc below 0 it keeps this value for every pair.
        String key2 = "n.g.";
        double percdon = 0;
        double ndone = 0;
        double ntotal = shp1.getShapeObjectCount();
        while (itshp1.hasNext()) {
            ShapeObject obj1 = itshp1.next();
            if (obj1.getRecord().getField(id1).getValue().contains("*")) continue;
            Poly poly1[] = pc.convertShapePolyAllPartsWithHoles(obj1);
            Iterator<ShapeObject> itcov = coverage.getShapeObjects().listIterator();
            ShapeObject obj2;
            key = Integer.parseInt(obj1.getRecord().getField(id1).getValue());
            while (itcov.hasNext()) {
                obj2 = itcov.next();
                if (idc > -1) {
                    key2 = obj2.getRecord().getField(idc).getValue();
                }
                Poly poly2[] = pc.convertShapePolyAllPartsWithHoles(obj2);
                for (Poly poly11 : poly1) {
                    for (Poly poly21 : poly2) {
                        if (poly11.isHole() && poly21.isHole()) {
                            //do nothing
                        } else {
                            Poly poly3 = Clip.intersection(poly11, poly21);
                            if (!poly3.isEmpty()) {
                                double area2 = poly3.getArea();
                                // Overlaps with exactly one hole are stored negative, e.g. outer
                                // part ∩ coverage 50 and hole ∩ coverage 10 give entries 50 and
                                // -10, net 40.
                                if (poly11.isHole() || poly21.isHole()) {
                                    area2 *= -1;
                                }
                                result.add(new KeyValuePair(key, key2, area2));
                            }
                        }
                    }
                }
            }
            ndone++;
            double pd = ndone / ntotal;
            // Prints only after progress grows by at least one percent since the last print, or at
            // completion.
            if (pd - percdon >= 0.01 || pd >= 1) {
                percdon = pd;
                System.out.println("intersection done: " + percdon);
            }
        }
        return result;
    }

    /**
     * Returns false when the segment lies wholly outside; else true with P1 and P2 on the visible
     * part. Example: (-5,5) to (5,5) against the 0..10 square: P1 is LEFT, y += 5*0/10, x = 0,
     * giving (0,5)-(5,5).
     */
    public boolean clipLineWithRect(double lx1, double ly1, double lx2, double ly2, double xmin, double ymin, double xmax, double ymax) {
        P1 = new LineEndPoint(lx1, ly1, xmin, ymin, xmax, ymax);
        P2 = new LineEndPoint(lx2, ly2, xmin, ymin, xmax, ymax);
        byte code1 = P1.bitcode;
        byte code2 = P2.bitcode;
        // Slope comes from the original ends; each move stays on the same line, so it is not
        // recomputed.
        double dx = P2.x - P1.x;
        double dy = P2.y - P1.y;
        while ((code1 | code2) != 0) {
            // Both ends outside on the same side means no part can cross the rectangle.
            if ((code1 & code2) != 0) {
                return false;
            } else {
                if (code1 != 0) {
                    if ((code1 & LineEndPoint.LEFT) != 0) {
                        P1.y += (xmin - P1.x) * dy / dx;
                        P1.x = xmin;
                    } else if ((code1 & LineEndPoint.RIGHT) != 0) {
                        P1.y += (xmax - P1.x) * dy / dx;
                        P1.x = xmax;
                    } else if ((code1 & LineEndPoint.BOTTOM) != 0) {
                        P1.x += (ymin - P1.y) * dx / dy;
                        P1.y = ymin;
                    } else if ((code1 & LineEndPoint.TOP) != 0) {
                        P1.x += (ymax - P1.y) * dx / dy;
                        P1.y = ymax;
                    }
                    // The tolerance in the recomputed code treats a point placed on an edge as
                    // inside, so the loop ends despite rounding.
                    P1.updateBitCode(xmin, ymin, xmax, ymax);
                    code1 = P1.bitcode;
                }
                // Checked again since the moved P1 may now share an outside side with P2.
                if ((code1 & code2) != 0) {
                    return false;
                } else {
                    if (code2 != 0) {
                        if ((code2 & LineEndPoint.LEFT) != 0) {
                            P2.y += (xmin - P2.x) * dy / dx;
                            P2.x = xmin;
                        } else if ((code2 & LineEndPoint.RIGHT) != 0) {
                            P2.y += (xmax - P2.x) * dy / dx;
                            P2.x = xmax;
                        } else if ((code2 & LineEndPoint.BOTTOM) != 0) {
                            P2.x += (ymin - P2.y) * dx / dy;
                            P2.y = ymin;
                        } else if ((code2 & LineEndPoint.TOP) != 0) {
                            P2.x += (ymax - P2.y) * dx / dy;
                            P2.y = ymax;
                        }
                        P2.updateBitCode(xmin, ymin, xmax, ymax);
                        code2 = P2.bitcode;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Null until clipLineWithRect has run.
     */
    public LineEndPoint getPX1() {
        return P1;
    }

    public LineEndPoint getPX2() {
        return P2;
    }
}
