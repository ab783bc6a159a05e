/*
 * Builds a Java 3D scene from a height grid and shows it in a Swing panel that the mouse can
 * orbit. The constructor sets up a canvas, a universe and an orbit camera. createScene then builds
 * the surface through createGeometry1, adds lights, and aims the camera at the centre of the
 * computed bounds. createGeometry1 also stores the grid's size, origin, cell size and height
 * factor in fields. The model/world conversions and getHeightAtPoint read those fields afterwards
 * to move between map coordinates and the scene's one-unit-per-cell space. cleanScene releases the
 * universe and is called by the enclosing frames when their window closes.
 */
package gis.tools3d;

import gis.raster.GridASCII;
import gis.shapefile.BoundingBox;
import gis.shapefile.ShapeObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.ExponentialFog;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LinearFog;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PickRay;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TextureUnitState;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.behaviors.vp.OrbitBehavior;
import org.jogamp.java3d.utils.geometry.GeometryInfo;
import org.jogamp.java3d.utils.geometry.NormalGenerator;
import org.jogamp.java3d.utils.geometry.Stripifier;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.java3d.utils.picking.PickIntersection;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

/**
 * Panel showing a height grid as a 3D surface, viewed through an orbiting camera.
 */
public class Map3DScene extends JPanel {

    /**
     * Points straight down the scene's y axis, which carries height; getHeightAtPoint casts its
     * pick ray this way.
     */
    private static final Vector3d raydir = new Vector3d(0, -1, 0);
    private final SimpleUniverse universe;
    /**
     * Centre of the scene bounds. createScene saves it together with frompoint so that
     * setViewAndPositionStart can return to the first view.
     */
    private final Point3d atpoint = new Point3d();
    private Point3d frompoint = new Point3d();
    private TransformGroup sceneTG;
    private LinearFog fog;
    private ExponentialFog fogexp;
    private Shape3D map;
    public boolean textured = false, showfog = true;
    private TextureUnitState[] tustrunk;
    /**
     * Height factor and cell size, both set in createGeometry1. getHeightAtPoint divides by hscale
     * and multiplies by res to undo the vertex height scaling.
     */
    private double hscale = 0, res = 0;
    /**
     * Grid columns and rows. The conversions use nx / 2 and ny / 2 with integer division, which
     * matches the vertex layout.
     */
    private int nx, ny;
    /**
     * minx and miny are the grid origin that the world/model conversions subtract or add.
     */
    private double minx, miny, mx, my, mh;

    /**
     * Constructs the scene.
     */
    public Map3DScene(GridASCII heightgrid, double rsize, double rf, ShapeObject poly, BufferedImage tex, BoundingBox bb) {
        
        setPreferredSize(new Dimension(400, 300));
        setSize(new Dimension(400, 300));
        initSwing();
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        Canvas3D canvas = new Canvas3D(config);
        add("Center", canvas);
        universe = new SimpleUniverse(canvas);
        // The orbit behaviour moves the view platform with the mouse. Its scheduling bounds match
        // the 200000 back clip distance, so orbiting stays active as far out as the surface is
        // drawn.
        OrbitBehavior orbit = new OrbitBehavior(canvas, OrbitBehavior.REVERSE_ALL | OrbitBehavior.PROPORTIONAL_ZOOM);
        BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 200000.0);
        orbit.setSchedulingBounds(bounds);
        universe.getViewingPlatform().setViewPlatformBehavior(orbit);
        universe.getViewer().getView().setBackClipDistance(200000.0);
        universe.getViewer().getView().setFrontClipDistance(0.01);
        BranchGroup scene = createScene(canvas, heightgrid, rsize, rf, poly, tex, bb);
        // createScene compiles the branch before it is attached here. Once it is live, only nodes
        // whose capabilities were set in createScene can be read or changed.
        universe.addBranchGraph(scene);
        System.out.println("Map3DScene: scene build.");
    }

      
    private void initSwing() {
        setLayout(new BorderLayout());
        setOpaque(true);
        System.out.println("DordaTecScene: swing components build.");
    }

    /**
     * Create scene graph branch group.
     *
     * @param canvas
     * @return BranchGroup.
     */
    public final BranchGroup createScene(Canvas3D canvas, GridASCII grid, double rsize, double rf, ShapeObject poly, BufferedImage img, BoundingBox bb) {

        BranchGroup rootobj = new BranchGroup();

        // One sphere of radius 100000 serves as the influencing bounds of both lights and as the
        // application bounds of the background.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0, 0, 0), 100000.0);
        fog = new LinearFog(new Color3f(1.0f, 1.0f, 1.0f));
        fog.setFrontDistance(4.0);
        fog.setBackDistance(1000.0);
        fog.setInfluencingBounds(bounds);
        fog.setCapability(LinearFog.ALLOW_INFLUENCING_BOUNDS_READ);
        fog.setCapability(LinearFog.ALLOW_INFLUENCING_BOUNDS_WRITE);

        // No transform is ever set on sceneTG, so it stays at identity. This matches the identity
        // transform that getHeightAtPoint passes when picking map.
        sceneTG = new TransformGroup();
        sceneTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        sceneTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        sceneTG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        sceneTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        sceneTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

        map = new Shape3D();
        map.setGeometry(createGeometry1(grid, rf));

        // ALLOW_INTERSECT on the geometry is what lets the PickResult in getHeightAtPoint
        // intersect rays with the surface once the scene is live.
        map.setCapability(Shape3D.ALLOW_BOUNDS_READ);
        int n = map.numGeometries();
        for (int i = 0; i < n; i++) {
            map.getGeometry(i).setCapability(GeometryArray.ALLOW_INTERSECT);
        }
        map.setPickable(true);
        map.getGeometry().setCapability(GeometryArray.ALLOW_INTERSECT);

        Material matrunk = new Material();
        matrunk.setDiffuseColor(new Color3f(0.15f, 0.15f, 0.15f));
        matrunk.setSpecularColor(new Color3f(0.15f, 0.15f, 0.15f));
        matrunk.setAmbientColor(new Color3f(0.25f, 0.25f, 0.25f));
        matrunk.setShininess(50f);

        RenderingAttributes ra = new RenderingAttributes();
        ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_READ);
        ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);
        // When img is null, no Appearance is set and the shape shows the per-vertex colours from
        // createGeometry1. If loading the texture throws, the error is logged and the shape
        // likewise stays without this appearance.
        if (img != null) {
            try {
                TextureLoader loader = new TextureLoader(img, this);
                Appearance ap = new Appearance();
                ap.setCapability(Appearance.ALLOW_MATERIAL_READ);
                ap.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
                ap.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
                ap.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_READ);
                ap.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
                ap.setMaterial(matrunk);
                ap.setRenderingAttributes(ra);
                TextureAttributes ta = new TextureAttributes();
                ta.setTextureMode(6);
                ap.setTexture(loader.getTexture());
                ap.setTextureAttributes(ta);
                map.setAppearance(ap);
                System.out.println("using texture");
            } catch (Exception e) {
                Logger.getLogger("ToolTipText").log(Level.SEVERE, "", e);
            }
        }
        sceneTG.addChild(map);
        Color3f lColor1 = new Color3f(.7f, .7f, .7f);
        Vector3f lDir1 = new Vector3f(0f, -1f, 0f);
        DirectionalLight dlight = new DirectionalLight(true, lColor1, lDir1);
        dlight.setInfluencingBounds(bounds);
        AmbientLight lightA = new AmbientLight(true, new Color3f(.5f, .5f, .5f));
        lightA.setInfluencingBounds(bounds);
        lightA.setCapability(AmbientLight.ALLOW_INFLUENCING_BOUNDS_READ);

        sceneTG.addChild(lightA);
        sceneTG.addChild(dlight);
        // Bounds are computed from the children, so the sphere read below encloses the surface;
        // its radius sets the camera height.
        sceneTG.setBoundsAutoCompute(true);
        System.out.println("bounds: " + sceneTG.getBounds().toString());
        rootobj.addChild(sceneTG);
        BoundingSphere b = (BoundingSphere) sceneTG.getBounds();
        double r = b.getRadius();
        b.getCenter(atpoint);

        // The start camera sits at x 100 and z 100, at twice the bounding radius above; for a
        // radius of 50 it is at (100, 100, 100), looking at the centre.
        frompoint = new Point3d(100, r * 2.0, 100);
        setViewAndPosition(frompoint, atpoint);

        Color3f bgColor = new Color3f(1f, 1f, 1f);
        Background bgNode = new Background(bgColor);
        bgNode.setApplicationBounds(bounds);
        rootobj.addChild(bgNode);

        rootobj.compile();
        System.out.println("scene objects build.");
        return rootobj;
    }

    /**
     * Create the surface geometry: each grid cell is split into two triangles,
     * with colours, texture coordinates and generated normals.
     */
    private GeometryArray createGeometry1(GridASCII grid, double hf) {
        // The colour ramp spans the grid's stored extremes, which is why Map3DBBFrame recomputes
        // them after clipping.
        double minh = grid.getMinValue();
        double maxh = grid.getMaxValue();
        double diffh = maxh - minh;
        nx = grid.getNCols();
        ny = grid.getNRows();
        int i, j;
        // create each vertex and color
        int npoints = nx * ny;
        // There is one vertex per cell, stored row by row: the vertex for row r and column c sits
        // at index r * nx + c, the order the triangle indices assume.
        Point3d[] pntds = new Point3d[npoints];
        Color3f[] clrfs = new Color3f[npoints];
        TexCoord2f[] textcoord = new TexCoord2f[npoints];
        hscale = hf;
        res = grid.getCellSize();
        // lower-left corner of the grid, for the world-to-model conversions
        minx = grid.getX();
        miny = grid.getY();
        mx = 0;
        my = 0;
        mh = Double.NaN;
        int count = 0;
        for (int r = 0; r < ny; r++) {
            for (int c = 0; c < nx; c++) {
                // Raster rows are read bottom-up: r 0 takes the last raster row, so r grows with
                // the world y that getModelY measures from miny.
                double h = grid.getRaster()[ny - 1 - r][c];
                // Negative heights are raised to zero, which also gives them the dark green base
                // colour below.
                if (h < 0) {
                    h = 0.0;
                }
                // The grey level maps heights from minh..maxh into 0.5..1. With minh 0 and maxh
                // 200, h 100 gives 0.5 and then 0.75.
                float red = (float) ((h - minh) / diffh);
                red = (red * 0.5f + 0.5f);
                // Height is divided by the cell size so it shares the one-unit-per-cell horizontal
                // scale, then exaggerated by hf: h 250 with cell size 25 and hf 2 gives 20.
                h = (h / grid.getCellSize()) * hf;
                // Integer division centres the grid. With nx 5, x runs -2..2. y is negated on the
                // next line.
                double x = c - nx / 2;
                double y = r - ny / 2;
                pntds[count] = new Point3d(x, h, -y);
                // Only vertices above zero get the grey ramp; zero height gets dark green.
                if (h > 0) {
                    clrfs[count] = new Color3f(red, red, red);
                } else {
                    clrfs[count] = new Color3f(0.0f, .1f, .0f);
                }
                // The first ten rows and the first ten columns in vertex order are coloured blue,
                // which overrides the height colour.
                if (r < 10 && c < 10) {
                    clrfs[count] = new Color3f(0.0f, 0.0f, 1f);
                }

                // Texture coordinates run from 0 to 1 across the columns and rows, so the image is
                // stretched over the whole grid.
                textcoord[count] = new TexCoord2f((float) c / (nx - 1f), (float) r / (ny - 1f));
                count++;
            }
        }

        // create each triangle
        int[] indices = new int[(nx - 1) * (ny - 1) * 6];
        count = 0;
        for (i = 0; i < (ny - 1); i++) {
            for (j = 0; j < (nx - 1); j++) {

                // Each cell between four vertices gives two triangles of six indices. For nx 3,
                // cell i 0, j 0 gives 0,1,3 and then 1,4,3: the corner, its right neighbour and
                // the vertex in the next row, then the right, diagonal and next-row vertices.
                int index = i * nx + j;
                indices[count * 6] = index;
                indices[count * 6 + 2] = index + nx;
                indices[count * 6 + 1] = index + 1;
                indices[count * 6 + 3] = index + 1;
                indices[count * 6 + 5] = index + nx;
                indices[count * 6 + 4] = index + nx + 1;
                count++;
            }
        }

        // Indexed geometry
        GeometryInfo gi = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        // Coordinates, colours and texture coordinates are each one per vertex, so the same index
        // array serves all three.
        gi.setCoordinates(pntds);
        gi.setCoordinateIndices(indices);

        gi.setColors(clrfs);
        gi.setColorIndices(indices);

        // Declares one texture coordinate set with two components, which is filled as set 0.
        gi.setTextureCoordinateParams(1, 2);
        gi.setTextureCoordinates(0, textcoord);
        gi.setTextureCoordinateIndices(0, indices);
        
        // generate normals

        NormalGenerator ng = new NormalGenerator();

        // Normals are generated from the indexed triangles so the directional and ambient lights
        // can shade the surface.
        ng.generateNormals(gi);


        Stripifier st = new Stripifier();
        // Stripifying runs after normal generation and regroups the triangles into strips before
        // the final GeometryArray is built.
        st.stripify(gi);
        return gi.getGeometryArray();
    }

    /**
     * lookAt builds the transform from world to eye. Inverting it gives the eye's placement in the
     * world, which is what the view platform transform holds.
     */
    public void setViewAndPosition(Point3d lookfrom, Point3d lookat) {
        TransformGroup tgview = universe.getViewingPlatform().getViewPlatformTransform();
        Transform3D translate = new Transform3D();
        Vector3d upvector = new Vector3d(0, 1, 0);
        translate.lookAt(lookfrom, lookat, upvector);
        translate.invert();
        tgview.setTransform(translate);
    }

    /**
     * Sets the platform transform directly, for example to one saved earlier by
     * getLastViewAndPosition.
     */
    public void setViewAndPosition(Transform3D viewandpos) {
        universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewandpos);
    }

    public void setViewAndPositionStart() {
        setViewAndPosition(frompoint, atpoint);
    }

    /**
     * Copies the current view platform transform into targettrans, which the caller provides.
     */
    public void getLastViewAndPosition(Transform3D targettrans) {
        TransformGroup vpft = universe.getViewingPlatform().getViewPlatformTransform();
        vpft.getTransform(targettrans);
    }

    public Point3d getCamPosition() {
        Transform3D trans = new Transform3D();
        universe.getViewingPlatform().getViewPlatformTransform().getTransform(trans);
        return new Point3d();
    }

    public Point3d getLookAt() {
        return new Point3d();
    }

    /**
     * Removes every locale and releases the universe. Both frames call this from their
     * window-closing handlers.
     */
    public void cleanScene() {
        System.out.println("DordaTecScene: scene cleaning...");
        universe.removeAllLocales();
        universe.cleanup();
        System.gc();
        System.out.println("DordaTecScene: scene cleaned");
    }

    /**
     * This inverts vertex x = c - nx / 2 with c = (worldx - minx) / res. With minx 1000, res 10
     * and nx 5, world x 1030 gives 3 - 2 = 1; points between vertices give fractions.
     */
    public double getModelX(double worldx) {
        return (worldx - minx) / res - nx / 2;
    }

    /**
     * Returns the scene z coordinate. Vertices sit at z = ny / 2 - r, with r counting rows from
     * miny, so with miny 0, res 10 and ny 5, world y 40 gives 2 - 4 = -2.
     */
    public double getModelY(double worldy) {
        return ny / 2 - (worldy - miny) / res;
    }

    /**
     * Inverse of getModelX: model 1 with the values above gives (1 + 2) * 10 + 1000 = 1030.
     */
    public double getWorldX(double modelx) {
        return (modelx + nx / 2) * res + minx;
    }

    /**
     * Inverse of getModelY, mapping a scene z coordinate back to world y.
     */
    public double getWorldY(double modely) {
        return miny + res * (ny / 2 - modely);
    }

    /**
     * Converts map coordinates to model x and z, then probes the surface at that spot.
     */
    public double getRealHeightAtWorldPoint(double x, double y, boolean in) {
        double rx = getModelX(x);
        double ry = getModelY(y);
        return getHeightAtPoint(rx, ry, in);
    }

    /**
     * Casts a ray straight down from height 10000 at model x and z (the y argument is the z
     * coordinate) and takes the y of the first intersection reported. With no hit, invinitive true
     * yields negative infinity and false yields zero. The result undoes the vertex scaling, so
     * model height 20 with hscale 2 and res 25 returns 250. Surface points above model height
     * 10000 lie above the ray origin.
     */
    public double getHeightAtPoint(double x, double y, boolean invinitive) {
        getWorldX(x);
        getWorldY(y);
        double result;
        if (invinitive) {
            result = Double.NEGATIVE_INFINITY;
        } else {
            result = 0;
        }
        Point3d pos = new Point3d(x, 10000, y);
        PickRay pr = new PickRay(pos, raydir);
        PickResult picked = new PickResult(map, new Transform3D(), pr);
        if (picked.numIntersections() > 0) {
            PickIntersection intersect = picked.getIntersection(0);
            result = intersect.getPointCoordinates().y;
        }
        return result / hscale * res;
    }
}
