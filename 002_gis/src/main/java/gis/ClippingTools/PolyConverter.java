/*
 * Turns a ShapeObject of shape type 5 into clipping Poly objects, one PolyDefault per part, built
 * from the point range that part owns and marked as a hole when the part is clockwise. The three
 * methods differ in what they keep: all parts nested in one Poly, the first part alone, or each
 * part as its own array entry.
 */
package gis.ClippingTools;

import gis.shapefile.Point;
import gis.shapefile.ShapeObject;

public class PolyConverter {

    public Poly convertShapePolyWithSubParts(ShapeObject obj) {
        Poly result = new PolyDefault();
        int np = obj.getPointCount(), pstart, pend;
        // 5 = polygon shape type
        if (obj.getType() == 5) {
            if (np > 1) {
                // Part i runs from its start index to one before the next part's start; the last
                // ends at the final point. Example: starts 0 and 5 with 9 points give points 0-4
                // and 5-8.
                for (int i = 0; i < obj.getPartCount(); i++) {
                    if (i < obj.getPartCount() - 1) {
                        pstart = obj.getPart(i);
                        pend = obj.getPart(i + 1) - 1;
                    } else {
                        pstart = obj.getPart(i);
                        pend = np - 1;
                    }
                    PolyDefault ppoly = new PolyDefault();
                    for (int j = pstart; j <= pend; j++) {
                        ppoly.add(obj.getPoint(j).getX(), obj.getPoint(j).getY());
                    }
                    if(obj.isPartClockwise[i]) ppoly.setIsHole(true);
                    result.add(ppoly);
                }
            } else {
                // With at most one point there are no parts to split, so any point goes straight
                // into the result.
                Point apoint;
                for (int i = 0; i < obj.getPointCount(); i++) {
                    apoint = obj.getPoint(i);
                    result.add(apoint.getX(), apoint.getY());
                }
            }
        }
        // Shapes of any other type return the empty Poly made above.
        return result;
    }

    public Poly convertShapePolyOnlyMain(ShapeObject obj) {
        Poly result = new PolyDefault();
        int np = obj.getPointCount(), pstart, pend;
        if (obj.getType() == 5) {
            if (np > 1) {
                // Runs only for i = 0; a one-part shape takes the else branch and gets all points.
                for (int i = 0; i < 1; i++) {
                    if (i < obj.getPartCount() - 1) {
                        pstart = obj.getPart(i);
                        pend = obj.getPart(i + 1) - 1;
                    } else {
                        pstart = obj.getPart(i);
                        pend = np - 1;
                    }
                    PolyDefault ppoly = new PolyDefault();
                    for (int j = pstart; j <= pend; j++) {
                        ppoly.add(obj.getPoint(j).getX(), obj.getPoint(j).getY());
                    }
                    if(obj.isPartClockwise[i]) ppoly.setIsHole(true);
                    result.add(ppoly);
                }
            } else {
                Point apoint;
                for (int i = 0; i < obj.getPointCount(); i++) {
                    apoint = obj.getPoint(i);
                    result.add(apoint.getX(), apoint.getY());
                }
            }
        }
        return result;
    }

    public Poly[] convertShapePolyAllPartsWithHoles(ShapeObject obj) {
        // Stays null unless the type is 5.
        Poly result[] = null;
        int np = obj.getPointCount(), pstart, pend;
        if (obj.getType() == 5) {
            // Sized by part count; in the branch for one or zero points only entry 0 is filled.
            result = new PolyDefault[obj.getPartCount()];
            if (np > 1) {
                for (int i = 0; i < obj.getPartCount(); i++) {
                    if (i < obj.getPartCount() - 1) {
                        pstart = obj.getPart(i);
                        pend = obj.getPart(i + 1) - 1;
                    } else {
                        pstart = obj.getPart(i);
                        pend = np - 1;
                    }
                    result[i] = new PolyDefault();
                    for (int j = pstart; j <= pend; j++) {
                        result[i].add(obj.getPoint(j).getX(), obj.getPoint(j).getY());
                    }
                    if(obj.isPartClockwise[i]) result[i].setIsHole(true);
                }
            } else {
                Point apoint;
                result[0] = new PolyDefault();
                for (int i = 0; i < obj.getPointCount(); i++) {
                    apoint = obj.getPoint(i);
                    result[0].add(apoint.getX(), apoint.getY());
                }
            }
        }
        return result;
    }
}
