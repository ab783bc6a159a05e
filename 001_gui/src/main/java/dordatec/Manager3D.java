/*
 * Turns a Stand into a Java 3D scene and keeps a picture of each stand shown. getCanvas lazily
 * builds the canvas, the universe and a live root group with background and lights. showStand
 * calls getCanvas first, swaps the stand's own branch group under that root, aims the camera and
 * starts a frame countdown. The canvas's postRender runs on the render thread: it counts that down
 * and, on reaching zero, reads the frame through grab and appends the image to the shared
 * slideshow list that getSlideShow hands out.
 */
package dordatec;

import java.awt.GraphicsConfiguration;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.GraphicsContext3D;
import org.jogamp.java3d.ImageComponent;
import org.jogamp.java3d.ImageComponent2D;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Raster;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.behaviors.vp.OrbitBehavior;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cone;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.java3d.utils.geometry.Primitive;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Builds the 3D scene of a stand (trunks as cylinders, crowns as cones for conifers and as
 * ellipsoids for broadleaves, on a ground plate) and keeps a picture of every stand shown: the
 * slide show that the 3D film plays.
 */
public class Manager3D {

    /**
     * Synchronized because images are added from the render thread in postRender while other code
     * reads the same list object; getSlideShow returns this list itself, not a copy.
     */
    private final List<BufferedImage> slideshow = Collections.synchronizedList(new ArrayList<>());
    private Canvas3D canvas;
    private SimpleUniverse universe;
    private BranchGroup root;
    /**
     * The branch group of the stand currently shown, null when none; showStand detaches it before
     * adding the next one.
     */
    private BranchGroup standgroup;
    // frames to draw before the picture is taken: the stand shows only some frames after showStand
    private volatile int capture = 0;

    /**
     * The pictures taken so far, oldest first; the list grows while stands are shown.
     */
    public List<BufferedImage> getSlideShow() {
        return slideshow;
    }

    /**
     * Creates the canvas and the universe on the first call.
     */
    public Canvas3D getCanvas() {
        // Built only once; later calls return the same canvas, so the universe and root exist for
        // showStand from then on.
        if (canvas == null) {
            GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
            canvas = new Canvas3D(config) {
                @Override
                public void postRender() {
                    super.postRender();
                    // Counts down the value showStand set: with 3, the first two frames after it
                    // only ask for another repaint and the third is read into the slideshow. While
                    // the canvas has no size, nothing is decremented, so the countdown waits.
                    if (capture > 0 && getWidth() > 0 && getHeight() > 0) {
                        if (--capture == 0) {
                            slideshow.add(grab(this));
                        } else {
                            getView().repaint();
                        }
                    }
                }
            };
            universe = new SimpleUniverse(canvas);
            // Mouse orbiting moves the view platform; showStand later overwrites that same
            // platform transform to set the starting view.
            OrbitBehavior orbit = new OrbitBehavior(canvas, OrbitBehavior.REVERSE_ALL);
            // A radius of 100000 around the origin keeps the behaviour active wherever the viewer
            // goes.
            orbit.setSchedulingBounds(new BoundingSphere(new Point3d(), 100000.0));
            universe.getViewingPlatform().setViewPlatformBehavior(orbit);
            // Far clip distance 10000, so large stands are not cut off when seen from the distance
            // showStand chooses.
            universe.getViewer().getView().setBackClipDistance(10000);
            root = new BranchGroup();
            // The root becomes live in addBranchGraph, so the capabilities for adding stand groups
            // to it later must be set before that call.
            root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            BoundingSphere bounds = new BoundingSphere(new Point3d(), 100000.0);
            Background bg = new Background(new Color3f(0.8f, 0.8f, 1.0f));
            bg.setApplicationBounds(bounds);
            root.addChild(bg);
            AmbientLight al = new AmbientLight(new Color3f(0.5f, 0.5f, 0.5f));
            al.setInfluencingBounds(bounds);
            root.addChild(al);
            DirectionalLight dl = new DirectionalLight(new Color3f(0.9f, 0.9f, 0.9f), new Vector3f(0.8f, -1.0f, 0.5f));
            dl.setInfluencingBounds(bounds);
            root.addChild(dl);
            universe.addBranchGraph(root);
        }
        return canvas;
    }

    /**
     * Reads the canvas's colour buffer into a newly allocated image of the canvas's size. It is
     * called from postRender, so the buffer holds the frame just drawn; each call returns a fresh
     * BufferedImage, which the slideshow keeps.
     */
    private static BufferedImage grab(Canvas3D c) {
        int w = c.getWidth();
        int h = c.getHeight();
        GraphicsContext3D ctx = c.getGraphicsContext3D();
        Raster ras = new Raster(new Point3f(-1.0f, -1.0f, -1.0f), Raster.RASTER_COLOR, 0, 0, w, h,
                new ImageComponent2D(ImageComponent.FORMAT_RGB, new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)), null);
        ctx.readRaster(ras);
        return ras.getImage().getImage();
    }

    /**
     * Replaces the shown stand (null clears the scene) and takes a picture after the next frame.
     */
    public void showStand(Stand st) {
        // Ensures root and universe exist before a group is attached and the view is set.
        getCanvas();
        if (standgroup != null) {
            standgroup.detach();
            standgroup = null;
        }
        if (st == null) {
            return;
        }
        BranchGroup bg = new BranchGroup();
        // Lets the next showStand detach this group from the live root.
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        // the stand's trees, centred on the middle of their positions; Java 3D has y up, so the
        // stand's y runs along -z
        double minx = Double.MAX_VALUE, maxx = -Double.MAX_VALUE, miny = Double.MAX_VALUE, maxy = -Double.MAX_VALUE, maxh = 1;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            minx = Math.min(minx, t.x);
            maxx = Math.max(maxx, t.x);
            miny = Math.min(miny, t.y);
            maxy = Math.max(maxy, t.y);
            maxh = Math.max(maxh, t.h);
        }
        // Without trees the bounds would stay at the MAX_VALUE starting values; zero gives centre
        // 0, and the extent falls back to 10.
        if (st.ntrees == 0) {
            minx = maxx = miny = maxy = 0;
        }
        double cx = (minx + maxx) / 2;
        double cy = (miny + maxy) / 2;
        double extent = Math.max(10, Math.max(maxx - minx, maxy - miny));
        // The plate is the extent plus 2 on each side. For example, trees over x 0..30 and y 0..20
        // give an extent of 30 and a plate 34 wide and deep. The box is 0.1 thick and moved down
        // by half that, so its top lies at y 0.
        bg.addChild(place(new Box((float) extent / 2 + 2, 0.05f, (float) extent / 2 + 2, appearance(new Color3f(0.45f, 0.4f, 0.25f))), 0, -0.05, 0, 1, 1, 1));
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            // trees that have left the stand are not drawn
            if (t.out >= 0 || t.h <= 0) {
                continue;
            }
            // Codes 500 up to 899 get crowntype 1 and are drawn as a cone; all others are drawn as
            // an ellipsoid. The type is also passed on to pick the colours.
            int crowntype = t.code >= 500 && t.code < 900 ? 1 : 0;
            double x = t.x - cx;
            double z = -(t.y - cy);
            // The crown base is clamped into 0..h; crown length and radius are at least 0.5, and
            // the trunk radius is d/200, at least 0.05. For example, h 20, cb 12, cw 6 and d 40
            // give cl 8, cr 3 and a radius of 0.2.
            double cb = Math.max(0, Math.min(t.cb, t.h));
            double cl = Math.max(0.5, t.h - cb);
            double cr = Math.max(0.5, t.cw / 2);
            double tr = Math.max(0.05, t.d / 200.0);
            // the trunk ends in the middle of the crown
            double th = cb + cl / 2;
            // Java 3D cylinders are centred on their origin, so moving this one up by th/2 puts
            // its foot on the ground; with cb 12 and cl 8 the trunk reaches 16.
            bg.addChild(place(new Cylinder((float) tr, (float) th, appearance(RealisticColors3D.getTrunkColor(t.code, crowntype))), x, th / 2, z, 1, 1, 1));
            Appearance ca = appearance(RealisticColors3D.getCrownColor(t.code, crowntype));
            if (crowntype == 1) {
                // The cone is centred as well, so placed at cb + cl/2 it spans from the crown base
                // to cb + cl, which is h unless cl was raised to 0.5.
                bg.addChild(place(new Cone((float) cr, (float) cl, Primitive.GENERATE_NORMALS, ca), x, cb + cl / 2, z, 1, 1, 1));
            } else {
                // A unit sphere scaled by cr, cl/2 and cr gives an ellipsoid as wide as the crown
                // and cl tall.
                bg.addChild(place(new Sphere(1.0f, Primitive.GENERATE_NORMALS, 12, ca), x, cb + cl / 2, z, cr, cl / 2, cr));
            }
        }
        standgroup = bg;
        root.addChild(bg);
        // view from the south-west corner, above the trees
        Transform3D view = new Transform3D();
        // The eye sits west (-x) and south (+z) of the centre, above the tallest tree, aiming at a
        // third of maxh. For example, extent 30 and maxh 25 put the eye at (-30, 43, 30), aiming
        // at (0, 8.3, 0). lookAt yields a view matrix, so it is inverted to give the platform's
        // placement in the world.
        view.lookAt(new Point3d(-extent, maxh + extent * 0.6, extent), new Point3d(0, maxh / 3, 0), new Vector3d(0, 1, 0));
        view.invert();
        universe.getViewingPlatform().getViewPlatformTransform().setTransform(view);
        // Set last, after the scene and view are in place, so the countdown in postRender grabs
        // the new stand.
        capture = 3;
    }

    private static Appearance appearance(Color3f c) {
        Appearance a = new Appearance();
        a.setMaterial(new Material(c, new Color3f(0, 0, 0), c, new Color3f(0.1f, 0.1f, 0.1f), 10f));
        return a;
    }

    /**
     * setTranslation keeps the scale already set, so the node is scaled about its own centre and
     * then moved to x, y, z.
     */
    private static TransformGroup place(Node n, double x, double y, double z, double sx, double sy, double sz) {
        Transform3D t = new Transform3D();
        t.setScale(new Vector3d(sx, sy, sz));
        t.setTranslation(new Vector3d(x, y, z));
        TransformGroup tg = new TransformGroup(t);
        tg.addChild(n);
        return tg;
    }
}
