package dordatec;

import gis.raster.GridASCII;
import gis.shapefile.BoundingBox;
import gis.shapefile.Point;
import gis.shapefile.ShapeObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.LineStripArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3d;

import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Builds the scene group of a stand on its ground: the terrain of the height map around the
 * stand's polygon (flat when not interpolated or without a height map), the polygon's outline and
 * the living trees of the stand as trunks (cylinders) with crowns (cones for conifers, ellipsoids
 * for broadleaves). The stand's own coordinates are local, so the middle of its area is put onto
 * the middle of the polygon. Java 3D has y up: x runs east, -z north; the origin is the middle of
 * the polygon at the lowest ground height.
 */
public class RealisticStandBase {

    private static final int MAXVERTICES = 200;   // per side of the ground mesh

    private final BranchGroup basegroup = new BranchGroup();
    private final GridASCII hm;
    private final boolean interpolate;
    private double cx, cy, baseh;

    /**
     * @param poly the stand's polygon (world coordinates), may be null
     * @param hm height map, may be null
     * @param slope slope map (degrees) shading the ground, may be null
     * @param groundtex image laid over the ground area, may be null
     * @param interpolate true: ground and trees follow the height map; false: a plane
     * @param st the stand, may be null (then only the ground)
     * @param crowntex texture of the crowns, may be null
     * @param trunktex texture of the trunks, may be null
     */
    public RealisticStandBase(ShapeObject poly, GridASCII hm, GridASCII slope, BufferedImage groundtex, boolean interpolate,
            Stand st, Texture2D crowntex, Texture2D trunktex) {
        this.hm = hm;
        this.interpolate = interpolate && hm != null;
        // the stand's local extent: corner points, else the trees
        double[] se = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        if (st != null) {
            for (int i = 0; i < st.ncpnt; i++) {
                extend(se, st.cpnt[i].x, st.cpnt[i].y);
            }
            if (st.ncpnt == 0) {
                for (int i = 0; i < st.ntrees; i++) {
                    extend(se, st.tr[i].x, st.tr[i].y);
                }
            }
        }
        if (se[0] > se[2]) {
            se = new double[]{0, 0, 0, 0};
        }
        double scx = (se[0] + se[2]) / 2;
        double scy = (se[1] + se[3]) / 2;
        // ground area in world coordinates
        double[] we;
        if (poly != null && poly.getBoundingBox() != null) {
            BoundingBox bb = poly.getBoundingBox();
            cx = (bb.getXMin() + bb.getXMax()) / 2;
            cy = (bb.getYMin() + bb.getYMax()) / 2;
            we = new double[]{bb.getXMin(), bb.getYMin(), bb.getXMax(), bb.getYMax()};
        } else {
            cx = scx;
            cy = scy;
            we = se.clone();
        }
        extend(we, se[0] - scx + cx, se[1] - scy + cy);
        extend(we, se[2] - scx + cx, se[3] - scy + cy);
        double border = 10;
        we[0] -= border;
        we[1] -= border;
        we[2] += border;
        we[3] += border;
        baseh = 0;
        if (this.interpolate) {
            baseh = Double.MAX_VALUE;
            for (double x = we[0]; x <= we[2]; x += hm.getCellSize()) {
                for (double y = we[1]; y <= we[3]; y += hm.getCellSize()) {
                    baseh = Math.min(baseh, rawHeight(x, y));
                }
            }
        }

        basegroup.addChild(makeGround(we, poly, slope, groundtex));
        if (poly != null) {
            basegroup.addChild(makeOutline(poly));
        }
        if (st != null) {
            for (int i = 0; i < st.ntrees; i++) {
                Tree t = st.tr[i];
                // trees that have left the stand are not drawn
                if (t.out >= 0 || t.h <= 0) {
                    continue;
                }
                double wx = t.x - scx + cx;
                double wy = t.y - scy + cy;
                addTree(t, wx - cx, getGroundHeight(wx, wy), -(wy - cy), crowntex, trunktex);
            }
        }
    }

    public BranchGroup getBaseGroup() {
        return basegroup;
    }

    private static void extend(double[] e, double x, double y) {
        e[0] = Math.min(e[0], x);
        e[1] = Math.min(e[1], y);
        e[2] = Math.max(e[2], x);
        e[3] = Math.max(e[3], y);
    }

    /**
     * the height map's value at x,y, linearly interpolated between the cell centres
     */
    private double rawHeight(double x, double y) {
        double cs = hm.getCellSize();
        double fc = (x - hm.getX()) / cs - 0.5;
        double fr = (hm.getY() + hm.getNRows() * cs - y) / cs - 0.5;   // rows from the top
        int c0 = (int) Math.floor(fc);
        int r0 = (int) Math.floor(fr);
        double dc = fc - c0;
        double dr = fr - r0;
        return (1 - dr) * ((1 - dc) * cell(r0, c0) + dc * cell(r0, c0 + 1))
                + dr * ((1 - dc) * cell(r0 + 1, c0) + dc * cell(r0 + 1, c0 + 1));
    }

    private double cell(int r, int c) {
        r = Math.max(0, Math.min(hm.getNRows() - 1, r));
        c = Math.max(0, Math.min(hm.getNCols() - 1, c));
        double v = hm.getRaster()[r][c];
        return v == hm.getNoDataValue() ? hm.getMinValue() : v;
    }

    /**
     * the ground's height (model y) at the world point x,y
     */
    double getGroundHeight(double x, double y) {
        return interpolate ? rawHeight(x, y) - baseh : 0;
    }

    private Node makeGround(double[] we, ShapeObject poly, GridASCII slope, BufferedImage groundtex) {
        double step = interpolate ? hm.getCellSize() : 5;
        step = Math.max(step, Math.max(we[2] - we[0], we[3] - we[1]) / MAXVERTICES);
        int nx = (int) Math.ceil((we[2] - we[0]) / step) + 1;
        int ny = (int) Math.ceil((we[3] - we[1]) / step) + 1;
        Point3d[] pts = new Point3d[nx * ny];
        Color3f[] cols = new Color3f[nx * ny];
        TexCoord2f[] tcs = new TexCoord2f[nx * ny];
        for (int r = 0; r < ny; r++) {
            for (int c = 0; c < nx; c++) {
                double x = we[0] + c * step;
                double y = we[1] + r * step;
                int k = r * nx + c;
                pts[k] = new Point3d(x - cx, getGroundHeight(x, y), -(y - cy));
                boolean inside = poly == null || poly.isPointInPolygon(x, y);
                float shade = 1f;
                if (slope != null) {
                    double s = slope.getValueAtXY(x, y);
                    if (s != slope.getNoDataValue()) {
                        shade = (float) (1 - Math.min(60, Math.abs(s)) / 120);
                    }
                }
                cols[k] = inside ? new Color3f(0.45f * shade, 0.4f * shade, 0.22f * shade)
                        : new Color3f(0.6f * shade, 0.7f * shade, 0.45f * shade);
                tcs[k] = new TexCoord2f((float) c / (nx - 1), (float) r / (ny - 1));
            }
        }
        int[] idx = new int[(nx - 1) * (ny - 1) * 6];
        int n = 0;
        for (int r = 0; r < ny - 1; r++) {
            for (int c = 0; c < nx - 1; c++) {
                int i = r * nx + c;
                // counter-clockwise seen from above (y up, north = -z)
                idx[n++] = i;
                idx[n++] = i + 1;
                idx[n++] = i + nx;
                idx[n++] = i + 1;
                idx[n++] = i + nx + 1;
                idx[n++] = i + nx;
            }
        }
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        gi.setCoordinates(pts);
        gi.setCoordinateIndices(idx);
        gi.setColors(cols);
        gi.setColorIndices(idx);
        gi.setTextureCoordinateParams(1, 2);
        gi.setTextureCoordinates(0, tcs);
        gi.setTextureCoordinateIndices(0, idx);
        new NormalGenerator().generateNormals(gi);
        Shape3D ground = new Shape3D(gi.getGeometryArray());
        Appearance ap = new Appearance();
        if (groundtex != null) {
            ap.setTexture(new TextureLoader(groundtex).getTexture());
            TextureAttributes ta = new TextureAttributes();
            ta.setTextureMode(TextureAttributes.MODULATE);
            ap.setTextureAttributes(ta);
        }
        ground.setAppearance(ap);
        return ground;
    }

    /**
     * the polygon's rings (closed as in shapefiles) as yellow lines just above the ground
     */
    private Node makeOutline(ShapeObject poly) {
        ArrayList<Point> pts = poly.getPoints();
        int[] counts = new int[poly.getPartCount()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = (i < counts.length - 1 ? poly.getPart(i + 1) : pts.size()) - poly.getPart(i);
        }
        LineStripArray la = new LineStripArray(pts.size(), GeometryArray.COORDINATES | GeometryArray.COLOR_3, counts);
        for (int i = 0; i < pts.size(); i++) {
            Point p = pts.get(i);
            la.setCoordinate(i, new Point3d(p.getX() - cx, getGroundHeight(p.getX(), p.getY()) + 0.3, -(p.getY() - cy)));
            la.setColor(i, new Color3f(1f, 0.9f, 0f));
        }
        Appearance ap = new Appearance();
        ap.setLineAttributes(new LineAttributes(2f, LineAttributes.PATTERN_SOLID, true));
        return new Shape3D(la, ap);
    }

    private void addTree(Tree t, double x, double y0, double z, Texture2D crowntex, Texture2D trunktex) {
        int crowntype = t.code >= 500 && t.code < 900 ? 1 : 0;
        double cb = Math.max(0, Math.min(t.cb, t.h));
        double cl = Math.max(0.5, t.h - cb);
        double cr = Math.max(0.5, t.cw / 2);
        double tr = Math.max(0.05, t.d / 200.0);
        int flags = Primitive.GENERATE_NORMALS | Primitive.GENERATE_TEXTURE_COORDS;
        basegroup.addChild(place(new Cylinder((float) tr, (float) t.h, flags, 8, 1,
                appearance(RealisticColors3D.getTrunkColor(t.code, crowntype), trunktex)), x, y0 + t.h / 2, z, 1, 1, 1));
        Appearance ca = appearance(RealisticColors3D.getCrownColor(t.code, crowntype), crowntex);
        if (crowntype == 1) {
            basegroup.addChild(place(new Cone((float) cr, (float) cl, flags, 10, 1, ca), x, y0 + cb + cl / 2, z, 1, 1, 1));
        } else {
            basegroup.addChild(place(new Sphere(1.0f, flags, 10, ca), x, y0 + cb + cl / 2, z, cr, cl / 2, cr));
        }
    }

    private static Appearance appearance(Color3f c, Texture tex) {
        Appearance a = new Appearance();
        a.setMaterial(new Material(c, new Color3f(0, 0, 0), c, new Color3f(0.1f, 0.1f, 0.1f), 10f));
        if (tex != null) {
            a.setTexture(tex);
            TextureAttributes ta = new TextureAttributes();
            ta.setTextureMode(TextureAttributes.MODULATE);
            a.setTextureAttributes(ta);
        }
        return a;
    }

    private static TransformGroup place(Node n, double x, double y, double z, double sx, double sy, double sz) {
        Transform3D t = new Transform3D();
        t.setScale(new Vector3d(sx, sy, sz));
        t.setTranslation(new Vector3d(x, y, z));
        TransformGroup tg = new TransformGroup(t);
        tg.addChild(n);
        return tg;
    }
}
