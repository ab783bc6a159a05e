package dordatec;

import gis.raster.GridASCII;
import gis.shapefile.ShapeObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import org.jogamp.java3d.AmbientLight;
import org.jogamp.java3d.Background;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.DirectionalLight;
import org.jogamp.java3d.ExponentialFog;
import org.jogamp.java3d.Texture2D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.behaviors.vp.OrbitBehavior;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;
import org.jogamp.vecmath.Vector3f;

import treegross.base.Stand;

/**
 * Panel to render 3D views of forest stands.
 * The view point can be manipulated with the mouse by an orbit behavior.
 */
public class RealisticStandBasePanel extends JPanel {

    //viewpoint
    private final SimpleUniverse universe;

    //start view & pos
    private Point3d atpoint = new Point3d();
    private Point3d frompoint = new Point3d();

    private TransformGroup sceneTG;

    private ExponentialFog fog;

    //display options
    public boolean textured = false;
    public boolean showfog = true;

    private final RealisticStandBase standbase; //the stand

    /**
     * Constructor.
     * @param hm heightmap
     * @param slope slopemap
     * @param poly the current selected polygon
     * @param interpolate denoting if the ground must be a plane or fitted to the heightmap
     * @param st the st selected for display
     */
    public RealisticStandBasePanel(GridASCII hm, GridASCII slope, ShapeObject poly, boolean interpolate, Stand st) {

        // set panel size and build swing components
        setPreferredSize(new Dimension(400, 300));
        // The size is set before the canvas is added, so the layout starts at 400x300.
        setSize(new Dimension(400, 300));
        initSwing();

        // graphical canvas and universe
        GraphicsConfiguration config = SimpleUniverse.getPreferredConfiguration();
        Canvas3D canvas = new Canvas3D(config);
        // The "Center" constraint relies on the BorderLayout set in initSwing, which must run
        // first.
        add("Center", canvas);
        universe = new SimpleUniverse(canvas);

        //observer controls and restrictions
        OrbitBehavior orbit = new OrbitBehavior(canvas, 4208);
        // The scheduling radius matches the back clip distance of 200000, so the orbit behaviour
        // stays active across the whole visible range.
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 200000.0);
        orbit.setSchedulingBounds(bounds);
        universe.getViewingPlatform().setViewPlatformBehavior(orbit);
        universe.getViewer().getView().setBackClipDistance(200000);
        // The back to front clip ratio is 2*10^7; this ratio sets how finely depth can be
        // resolved.
        universe.getViewer().getView().setFrontClipDistance(0.01);
        
        //texturing
        URL imgurl; Texture2D tex_b, tex_n;
        // The images must be on the class path. A missing one makes getResource return null, and
        // building the texture then fails.
        imgurl = getClass().getResource("/dordatec/images/textures3d/blcrown.JPG");
        tex_b = (Texture2D)new TextureLoader(new ImageIcon(imgurl).getImage(), canvas).getTexture();
        imgurl = getClass().getResource("/dordatec/images/textures3d/bltrunk.JPG");
        tex_n = (Texture2D)new TextureLoader(new ImageIcon(imgurl).getImage(), canvas).getTexture();
        
        // the scene creator
        standbase = new RealisticStandBase(poly, hm, slope, null, interpolate, st, tex_b, tex_n);
        BranchGroup scene = createScene(canvas, standbase);

        // add scene to universe
        universe.addBranchGraph(scene);

        System.out.println("Map3DScene: scene build.");
    }

    //build the awt components
    private void initSwing() {
        setLayout(new BorderLayout());
        setOpaque(true);
        System.out.println("DordaTecScene: swing components build.");
    }

    /**
     * Scene creator: create the main scene with all objects.
     * @param canvas the canvas to draw upon with 3D.
     * @param sb the stand base.
     * @return the branchgroup of the scene.
     */
    public final BranchGroup createScene(Canvas3D canvas, RealisticStandBase sb) {
        BranchGroup rootobj = new BranchGroup();

        // a large bounding will be used for scheduling ...
        BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), 100000.0);

        //fog with capabilities for later dynamic updates
        fog = new ExponentialFog(new Color3f(1.0f,1.0f,1.0f));
        // Exponential fog scales by e^(-density*z): at 1000 units, e^-1, about 0.37 of the object
        // colour remains.
        fog.setDensity(0.001f);
        fog.setInfluencingBounds(bounds);
        fog.setCapability(ExponentialFog.ALLOW_INFLUENCING_BOUNDS_READ);
        fog.setCapability(ExponentialFog.ALLOW_INFLUENCING_BOUNDS_WRITE);
        if (showfog) {
            rootobj.addChild(fog);
        }

        //put our scene into a group and give the group capabilities
        //so we can make real time changes
        sceneTG = new TransformGroup();
        sceneTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        sceneTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        sceneTG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        sceneTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        sceneTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

        // The stand's own group is added under sceneTG, so it moves with any transform written to
        // sceneTG.
        sceneTG.addChild(standbase.getBaseGroup());

        //add a directional and an ambient light
        Color3f lColor1 = new Color3f(0.9f, 0.9f, 0.9f);
        Vector3f lDir1 = new Vector3f(0.8f, -1.0f, 0.5f);
        DirectionalLight dlight= new DirectionalLight(true,lColor1, lDir1);
        dlight.setInfluencingBounds(bounds);

        AmbientLight lightA = new AmbientLight(true, new Color3f(1.0f,1.0f,1.0f));
        lightA.setInfluencingBounds(bounds);
        lightA.setCapability(AmbientLight.ALLOW_INFLUENCING_BOUNDS_READ);

        sceneTG.addChild(lightA);
        sceneTG.addChild(dlight);

        //allow auto bounding boxes
        sceneTG.setBoundsAutoCompute(true);
        System.out.println("bounds: "+sceneTG.getBounds().toString());

        rootobj.addChild(sceneTG);

        // calculate start view and position
        BoundingSphere b = (BoundingSphere)sceneTG.getBounds();
        double r = b.getRadius();
        b.getCenter(atpoint);

        //place the camera above the origin at twice the radius
        frompoint = new Point3d(0, r*2, 0);

        // This works only because universe is assigned in the constructor before createScene runs.
        setViewAndPosition(frompoint, atpoint);

        Color3f bgColor = new Color3f(0.8f,0.8f,1.0f);
        Background bgNode = new Background(bgColor);
        bgNode.setApplicationBounds(bounds);
        rootobj.addChild(bgNode);

        // let Java 3D perform optimizations on the scene graph.
        rootobj.compile();

        System.out.println("scene objects build.");

        return rootobj;
    }

    /**
     * Change the current view (camera).
     * @param lookfrom camera position.
     * @param lookat the spot to look at.
     */
    public void setViewAndPosition(Point3d lookfrom, Point3d lookat) {
        TransformGroup tgview = universe.getViewingPlatform().getViewPlatformTransform();
        Transform3D translate = new Transform3D();
        Vector3d upvector = new Vector3d(0,1,0);
        // lookAt builds the world-to-eye transform. Inverting it gives the placement of the view
        // platform in the world. If lookat lies straight below lookfrom, the view direction is
        // parallel to the up vector and the orientation is not well defined.
        translate.lookAt(lookfrom, lookat, upvector);
        translate.invert();
        tgview.setTransform(translate);
    }

    /**
     * Change the view and position with a complete new transform.
     * @param viewandpos the new transform for the view to use.
     */
    public void setViewAndPosition(Transform3D viewandpos) {
        universe.getViewingPlatform().getViewPlatformTransform().setTransform(viewandpos);
    }

    /**
     * Reset the view and position to the start view.
     */
    public void setViewAndPositionStart() {
        // Reuses the points captured in createScene, so this is only meaningful after the scene
        // was built.
        setViewAndPosition(frompoint, atpoint);
    }

    /**
     * Get the current view and position.
     * @param targettrans a pointer to the transform to change to the current view.
     */
    public void getLastViewAndPosition(Transform3D targettrans) {
        // The current transform is copied into the caller's object, which must not be null.
        universe.getViewingPlatform().getViewPlatformTransform().getTransform(targettrans);
    }

    /**
     * Get the current camera position.
     * @return a new point at the origin.
     */
    public Point3d getCamPosition() {
        Transform3D trans = new Transform3D();
        universe.getViewingPlatform().getViewPlatformTransform().getTransform(trans);
        return new Point3d();
    }

    /**
     * Gives the point the camera is looking at.
     * @return a new point at the origin.
     */
    public Point3d getLookAt() {
        return new Point3d();
    }

    /**
     * This method will clean the scene and all its items.
     * This method will force the garbage collection system.
     * This method should be called when the user switches to another tab or when
     * model tool panels are closed or discarded.
     */
    public void cleanScene() {
        System.out.println("DordaTecScene: scene cleaning...");
        // Locales are removed before cleanup so the scene graph is detached before the universe
        // releases its resources.
        universe.removeAllLocales();
        universe.cleanup();
        
        // This only requests a collection; the JVM decides when it runs.
        System.gc();
        System.out.println("DordaTecScene: scene cleaned");
    }

}
