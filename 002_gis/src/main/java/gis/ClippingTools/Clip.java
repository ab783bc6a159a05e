package gis.ClippingTools;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

/**
 * Polygon clipping, done by java.awt.geom.Area.
 */
public class Clip {

    /**
     * The region both polygons cover, as a Poly of parts; a ring of the result lying inside
     * another ring (its winding is opposite to that of the outer rings) is flagged as a hole. No
     * overlap gives an empty Poly.
     */
    public static Poly intersection(Poly p1, Poly p2) {
        Area area = ((PolyDefault) p1).toArea();
        area.intersect(((PolyDefault) p2).toArea());
        ArrayList<PolyDefault> rings = new ArrayList<>();
        ArrayList<Double> signed = new ArrayList<>();
        double total = 0;
        PolyDefault ring = null;
        double[] c = new double[6];
        double sx = 0, sy = 0, lx = 0, ly = 0, s = 0;
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    ring = new PolyDefault();
                    ring.add(c[0], c[1]);
                    sx = lx = c[0];
                    sy = ly = c[1];
                    s = 0;
                    break;
                case PathIterator.SEG_LINETO:
                    ring.add(c[0], c[1]);
                    s += lx * c[1] - c[0] * ly;
                    lx = c[0];
                    ly = c[1];
                    break;
                case PathIterator.SEG_CLOSE:
                    s += lx * sy - sx * ly;
                    rings.add(ring);
                    signed.add(s);
                    total += s;
                    break;
                default:
                    break;
            }
        }
        PolyDefault result = new PolyDefault();
        for (int i = 0; i < rings.size(); i++) {
            rings.get(i).setIsHole(signed.get(i) * total < 0);
            result.add(rings.get(i));
        }
        return result;
    }
}
