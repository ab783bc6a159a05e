/*
 * Draws a multi-layer map into a Swing component. Slot 0 holds the main shapefile, whose extent
 * fixes the base scale; further slots hold shapefiles, ASCII grids or geo images. Each paint does
 * one of two things: it either rebuilds an off-screen BufferedImage, or, when need_repaint is
 * false, copies that buffer and overlays the selection box or measure arrow. A rebuild draws the
 * layers in render_ord order, then points, scale bar, geo marks, lines, compass, legend and info
 * box. World and pixel coordinates are linked through scale, zoom, xoffset/yoffset, movex/movey
 * and centerx/centery, which scaleX/scaleY and rescaleImageX/rescaleImageY apply in opposite
 * directions. Many setters change state, set need_repaint and call repaint, and repaint itself
 * does nothing while renderAll is false.
 */
package gis.map;

import gis.graphics.Arrow;
import gis.raster.GeoImage;
import gis.raster.GridASCII;
import gis.shader.MonoColorMapShader;
import gis.shader.ShapefileDataShader;
import gis.shapefile.BoundingBox;
import gis.shapefile.Point;
import gis.shapefile.ShapeObject;
import gis.shapefile.ShapeTool;
import gis.shapefile.Shapefile;
import gis.shapefile.ShapefileObj;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Main GIS Map Component.
 *
 * Renders Shapefiles, ASCII grids and geo images.
 */
public class MapRenderer extends JComponent {

    /**
     * Layer type codes compared against MapLayer.getType(). They decide how paintComponent draws
     * each slot and which cast the accessors may apply.
     */
    public static final int SHP = 1;
    public static final int GRIDASCII = 2;
    public static final int GEOIMG = 3;
    /**
     * Vertical portion of the component used by getRenderBounds and getRenderBoundsImage. TOP and
     * BOTTOM split the height at getHeight()/2 using integer division.
     */
    public static final int RENDERBOUNDS_ALL = 1;
    public static final int RENDERBOUNDS_TOP = 2;
    public static final int RENDERBOUNDS_BOTTOM = 3;
    /**
     * Only values 1 to 3 are accepted by setRenderBoundsType; any other value leaves the previous
     * choice in place.
     */
    private int renderbounds_type = RENDERBOUNDS_ALL;
    /**
     * Base pixels per world unit. calculateScale recomputes it so the whole main-layer extent fits
     * the component at zoom 1.
     */
    double scale = 1;
    /**
     * World Y of the main extent's top edge (YMax). scaleY subtracts world y from it, so larger y
     * values land higher on screen.
     */
    double yoffset = 0;
    /**
     * World X of the main extent's left edge (XMin); scaleX measures from this origin.
     */
    double xoffset = 0;
    /**
     * Pixel margins that centre the zoomed extent in the component. They become negative once the
     * zoomed extent is larger than the component.
     */
    int centerx = 0;
    int centery = 0;
    /**
     * Multiplier on scale, where 1 shows the full main extent. Every world/pixel conversion uses
     * the product scale * zoom.
     */
    double zoom = 1;
    /**
     * World-unit shift added before scaling. centerToWorldPoint sets it so the chosen point lands
     * at the component centre; it is 0 for the full-map view.
     */
    double movex = 0;
    double movey = 0;
    /**
     * This field default is overwritten in both constructors, so a default-constructed renderer
     * ends up with 3 slots.
     */
    private int maxlayers = 10;
    /**
     * Slot 0 is reserved for the main shapefile. The add* methods only fill slots from 1 upward.
     */
    private MapLayer layers[];
    /**
     * Holds slot indices in paint order, first to last. The last non-empty entry is therefore
     * drawn on top.
     */
    private int render_ord[];
    private Color bgcolor = Color.WHITE;
    private Color gm_text_color = Color.black;
    /**
     * Off-screen image rebuilt only when need_repaint is set. Otherwise paintComponent just copies
     * it, which keeps overlay drawing during mouse drags light.
     */
    private BufferedImage buffer;
    /**
     * Pixel radius used in hit tests. Point shapes within (points + 2) pixels, converted to world
     * units, count as hit.
     */
    private int points = 5;
    private Color fgcolor = Color.DARK_GRAY;
    private Color selBorderCol = new Color(0, 255, 0);
    private final Color linecolor = new Color(173, 214, 255);
    /**
     * ID of the selected shape, taken from layer 0's ID column, or -1 when nothing is selected.
     */
    private int selection = -1;
    /**
     * Shapes of the current selection. setSel fills it with every shape carrying the ID; a click
     * fills it with the single winning shape.
     */
    private ArrayList<ShapeObject> selObject = null;
    private MapObjectInfo moi = null;
    private boolean drawscale = true;
    private boolean drawcompass = true;
    private boolean drawlegend = true;
    private boolean drawinfo = false;
    private boolean gm_background = false;
    /**
     * ID and pixel position handed to MapObjectInfo.paintInfo while drawinfo is set.
     */
    private int tool_id = -1;
    private int tool_x = 0;
    private int tool_y = 0;
    private boolean antial = true;
    private boolean paintborder;
    /**
     * Geo Points are stored as rows in an ArrayList. Each row holds: index 1 =
     * x (Double), index 2 = y (Double), index 3 = type of point (Integer),
     * index 4 = label.
     */
    private ArrayList<ArrayList<Object>> geopoints = null;
    /**
     * Symbol images indexed by point type. When null, points and type-2 marks are drawn as
     * coloured dots instead.
     */
    private Image symbols[] = null;
    private boolean draw_points_lables_only = false;
    private float fontsize = 10;
    /**
     * Labels drawn after all layers. scaleAndPaintLine adds line labels here during rendering, and
     * setLabelIndex rebuilds the whole list.
     */
    private ArrayList<GeoMark> geomarks = new ArrayList<GeoMark>();
    /**
     * Path points drawn as consecutive red arrows on top of the layers.
     */
    private ArrayList<Point> geolines = new ArrayList<Point>();
    private boolean isDrawingBounds = false;
    private boolean isDrawingMeassure = false;
    // image coordinates of the bounds box or measure line
    private int bx1;
    private int bx2;
    private int by1;
    private int by2;
    /**
     * Supplies getDist for the measure overlay and for the line label length check.
     */
    private ShapeTool tool;
    /**
     * Default-locale number format used for the measured distance text.
     */
    private NumberFormat nf;
    /**
     * Default stroke restored after shape painting, so later drawing is not affected by layer line
     * widths.
     */
    private final Stroke stroke_1 = new BasicStroke();
    private boolean gp_labes = true;
    /**
     * When false, paintComponent draws nothing and repaint does not schedule a paint at all.
     */
    private boolean renderAll = true;
    /**
     * true forces the next paint to rebuild the buffer. paintComponent resets it to false at the
     * end of both paths.
     */
    private boolean need_repaint = false;
    /**
     * Visible area cached at each buffer rebuild, in world and in pixel coordinates. It is used to
     * cull shapes and points and to place line labels.
     */
    private BoundingBox actual_visible_rect_world;
    private BoundingBox actual_visible_rect_img;

    /**
     * Constructor. Initializes the Map Renderer with the default number of
     * layers.
     *
     */
    public MapRenderer() {
        // The default renderer gets 3 slots and an identity render order, so slot 0 is painted
        // first and sits at the bottom.
        nf = NumberFormat.getInstance();
        maxlayers = 3;
        layers = new MapLayer[maxlayers];
        render_ord = new int[maxlayers];
        for (int i = 0; i < maxlayers; i++) {
            render_ord[i] = i;
        }
        tool = new ShapeTool();
        this.setLayout(new BorderLayout());
        // A resize changes the fitting scale, so the buffer must be rebuilt rather than copied.
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent evt) {
                rendererResized(evt);
            }
        });
    }

    /**
     * Constructor. initializes the Map Renderer with a specific maximum number
     * of layers.
     *
     * @param maxlayers Maximum number of layers
     */
    public MapRenderer(int maxlayers) {
        // Same setup as the default constructor but with the caller's slot count. At least 1 is
        // needed, because setMainShapeFile writes slot 0.
        nf = NumberFormat.getInstance();
        layers = new MapLayer[maxlayers];
        render_ord = new int[maxlayers];
        for (int i = 0; i < maxlayers; i++) {
            render_ord[i] = i;
        }
        this.maxlayers = maxlayers;
        tool = new ShapeTool();
        this.setLayout(new BorderLayout());
        addComponentListener(new ComponentAdapter() {

            @Override
            public void componentResized(ComponentEvent evt) {
                rendererResized(evt);
            }
        });
    }

    /**
     * Store the anti aliasing flag.
     *
     * @param antialias true=Anti aliasing on, false = Anti aliasing off
     */
    public void setAntiAliasing(boolean antialias) {
        this.antial = antialias;
    }

    /**
     * Set the font size of labels and geo marks.
     *
     * @param size Font size
     */
    public void setFontSize(float size) {
        this.fontsize = size;
    }

    /**
     * Set the color of selected polygons.
     *
     * @param c Desired Color
     */
    public void setSelBorderColor(Color c) {
        selBorderCol = c;
    }

    /**
     * Decide if the Geo - Mark is drawn on a rect or not
     *
     */
    public void setGeoMarkBackGround(boolean aflag) {
        gm_background = aflag;
    }

    /**
     * Set the font color of the geo mark
     *
     */
    public void setGeoMarkTextColor(Color c) {
        // Color(int) builds an opaque colour from the RGB bits, so any alpha in c is dropped.
        gm_text_color = new Color(c.getRGB());
    }

    /**
     * Decide if the map has to be rendered again on the next paint. Otherwise
     * the buffered image is drawn.
     *
     */
    public void setRepaintNeeded(boolean n) {
        // Only sets the flag. The rebuild happens on the next paint, which this call does not
        // request.
        need_repaint = n;
    }

    private void rendererResized(ComponentEvent evt) {
        // Size changed, so calculateScale must run again during a full rebuild.
        need_repaint = true;
        this.repaint();
    }

    /**
     * Constructor for initializing the Map Renderer with a main Shapefile.
     * All scaling and zoom functions are based upon the dimension of this
     * layer.
     *
     * @param s Shapefile
     * @param idcol Column id
     */
    public MapRenderer(Shapefile s, int idcol) {
        // The default constructor runs first, so the arrays, tool and listener exist before slot 0
        // is filled.
        this();
        this.setMainShapeFile(s, idcol);
    }

    /**
     * Render all layers (default) or nothing (false)
     *
     * @param render Render all layers or none (false)
     */
    public void setRenderAll(boolean render) {
        this.renderAll = render;
    }

    /**
     * Get the maximum number of layers which can be added to the renderer.
     *
     * @return Maximum number of layers
     */
    public int getMaxNumberOfLayers() {
        return this.maxlayers;
    }

    /**
     * Set the shader for the given shapefile layer.
     *
     * @param shader Shader
     * @param o Shapefile layer
     */
    public void setShader(Shader shader, ShapefileObj o) {
        // Matches the slot by reference. If o is in no slot, nothing changes.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == o) {
                setShader(shader, i);
                return;
            }
        }
    }

    /**
     * Set the shader for a shapefile object, specified over index
     *
     * @param shader Shader
     * @param index Index of shapefile layer
     */
    public void setShader(Shader shader, int index) {
        // Only shapefile layers carry a shader. Empty slots and other layer types are ignored here
        // and give null from getShader.
        if (layers[index] != null && layers[index].getType() == SHP) {
            ShapefileObj so = (ShapefileObj) layers[index];
            so.shader = shader;
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Get the shader for a shapefile object. Specified over index.
     *
     * @param index Layer index
     * @return Shader
     */
    public Shader getShader(int index) {
        if (layers[index] != null && layers[index].getType() == SHP) {
            ShapefileObj so = (ShapefileObj) layers[index];
            return so.shader;
        }
        return null;
    }

    /**
     * Get the buffer (Image) to directly access the rendered Image.
     *
     * @return Rendered image
     */
    public BufferedImage getBuffer() {
        // Returns the buffer from the last rebuild, or null before the first one. The bounds and
        // measure overlays are drawn only to the screen, so they are not in this image.
        return this.buffer;
    }

    /**
     * Set the renderbounds type. There are 3 types:
     *
     * RENDERBOUNDS_ALL - default RENDERBOUNDS_TOP - only map images in the top
     * half RENDERBOUNDS_BOTTOM - only map images in the bottom half
     *
     * @param type RENDERBOUNDS_ALL, RENDERBOUNDS_TOP, or RENDERBOUNDS_BOTTOM
     */
    public void setRenderBoundsType(int type) {
        if (type >= RENDERBOUNDS_ALL && type <= RENDERBOUNDS_BOTTOM) {
            renderbounds_type = type;
        }
    }

    /**
     * Get rectangle where the renderer paints. Rectangle is in world
     * coordinates.
     *
     * @return Rectangle in world coordinates
     */
    public BoundingBox getRenderBounds() {
        BoundingBox bb = new BoundingBox();
        // Converts pixel corners to world units. Pixel y grows downward, so pixel row 0 gives YMax
        // and the lower row gives YMin. Example for TOP with height 600: YMin comes from row 300.
        switch (renderbounds_type) {
            case RENDERBOUNDS_ALL: {
                bb.setXMin(rescaleImageX(0));
                bb.setYMax(rescaleImageY(0));
                bb.setXMax(rescaleImageX(this.getWidth()));
                bb.setYMin(rescaleImageY(this.getHeight()));
                break;
            }
            case RENDERBOUNDS_TOP: {
                bb.setXMin(rescaleImageX(0));
                bb.setYMax(rescaleImageY(0));
                bb.setXMax(rescaleImageX(this.getWidth()));
                bb.setYMin(rescaleImageY(this.getHeight() / 2));
                break;
            }
            case RENDERBOUNDS_BOTTOM: {
                bb.setXMin(rescaleImageX(0));
                bb.setYMax(rescaleImageY(this.getHeight() / 2));
                bb.setXMax(rescaleImageX(this.getWidth()));
                bb.setYMin(rescaleImageY(this.getHeight()));
                break;
            }
        }
        return bb;
    }

    /**
     * Get rectangle where renderer paints. Rectangle coordinates are in
     * image coordinates.
     *
     * @return Rectangle where map is rendered.
     */
    public BoundingBox getRenderBoundsImage() {
        BoundingBox bb = new BoundingBox();
        // Same areas in pixels. Here YMin is the upper row, because pixel y grows downward.
        switch (renderbounds_type) {
            case RENDERBOUNDS_ALL: {
                bb.setXMin(0);
                bb.setYMin(0);
                bb.setXMax(this.getWidth());
                bb.setYMax(this.getHeight());
                break;
            }
            case RENDERBOUNDS_TOP: {
                bb.setXMin(0);
                bb.setYMin(0);
                bb.setXMax(this.getWidth());
                bb.setYMax(this.getHeight() / 2);
                break;
            }
            case RENDERBOUNDS_BOTTOM: {
                bb.setXMin(0);
                bb.setYMin(this.getHeight() / 2);
                bb.setXMax(this.getWidth());
                bb.setYMax(this.getHeight());
                break;
            }
        }
        return bb;
    }

    /**
     * Specify of labels of point should be drawn.
     *
     * @param show true=Draw point labels, false=Do not Draw point labels
     */
    public void setShowPointLabel(boolean show) {
        this.gp_labes = show;
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Specify if a boundingBox (rectangle) should be drawn, so the user is able
     * to select an area in the image.
     *
     * @param flag true=Draw bounding box, false=Do not draw (hide) bounding box
     */
    public void setIsDrawingBounds(boolean flag) {
        this.isDrawingBounds = flag;
    }

    /**
     * Specify if a line should be drawn so the user is able to measure the
     * distance from one point to another.
     *
     * @param flag true=Measure from point to point and show result - false
     * (default): do not measure
     */
    public void setIsDrawingMeassure(boolean flag) {
        this.isDrawingMeassure = flag;
    }

    /**
     * Draw a border around the rendered map.
     *
     * @param paint true=Draw border
     */
    public void setPaintBorder(boolean paint) {
        paintborder = paint;
    }

    /**
     * Set the coordinates of the bounds box or measure line.
     *
     * @param x1 Mouse x coordinate of first point (top left corner)
     * @param y1 Mouse y coordinate of first point (top left corner)
     * @param x2 Mouse x coordinate of bottom right corner (height and width of
     * box)
     * @param y2 Mouse y coordinate of bottom right corner (height and width of
     * box)
     */
    public void setDrawingBounds(int x1, int y1, int x2, int y2) {
        this.bx1 = x1;
        this.bx2 = x2;
        this.by1 = y1;
        this.by2 = y2;
        // need_repaint is left unchanged, so the following paint copies the cached buffer and
        // redraws only the box or arrow.
        if (isDrawingBounds || isDrawingMeassure) {
            repaint();
        }
    }

    /**
     * Set a class which provides methods to display information of a
     * polygon/shape
     *
     * @param o Object painting the information of a shape
     */
    public void setInfoObject(MapObjectInfo o) {
        moi = o;
    }

    /**
     * Show the information of the given id at an image position.
     *
     * @param id ID of the shape
     * @param x X-Coord in the image
     * @param y Y-Coord in the image
     */
    public void drawTool(int id, int x, int y) {
        // No paint is requested. The info box appears at the next buffer rebuild.
        this.drawinfo = true;
        this.tool_id = id;
        this.tool_x = x;
        this.tool_y = y;
    }

    /**
     * Add a GeoMark to the renderer. GeoMarks can be drawn on top of the map
     * for visualizing the location of certain points.
     *
     * @param gm GeoMark Object
     */
    public void addGeoMark(GeoMark gm) {
        geomarks.add(gm);
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Remove all GeoMarks from the renderer
     *
     */
    public void removeAllGeoMArks() {
        geomarks.clear();
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Add a Gridfile to the renderer.
     *
     * @param g Gridfile
     */
    public void addGridASCII(GridASCII g) {
        // Takes the first empty slot above 0. When every slot is full, freeindex stays -1 and
        // setGrdiASCII ignores it, so the grid is not added.
        int freeindex = -1;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null && i > 0) {
                freeindex = i;
                break;
            }
        }
        setGrdiASCII(freeindex, g);
    }

    /**
     * Set Gridfile to the renderer.
     *
     * @param index Layer index where to add the gridfile
     * @param grid ASCII Gridfile
     */
    public void setGrdiASCII(int index, GridASCII grid) {
        // Slot 0 and out-of-range indices are ignored. Any layer already in the slot is replaced.
        if (index > 0 && index < layers.length) {
            layers[index] = grid;
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Add a geo image to the renderer
     *
     * @param img Geo Image
     */
    public void addGeoImage(GeoImage img) {
        int freeindex = -1;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null && i > 0) {
                freeindex = i;
                break;
            }
        }
        setGeoImage(freeindex, img);
    }

    /**
     * Set GeoImage to the renderer
     *
     * @param img Geo Image
     * @param index Layer index where the Geo Image should be added
     */
    public void setGeoImage(int index, GeoImage img) {
        if (index > 0 && index < layers.length) {
            // Stores the layer object returned by getMapLayer, not img itself.
            layers[index] = img.getMapLayer();
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Get the grid of a layer.
     *
     * @param index Layer index
     * @return Grid, or null if the layer holds no grid
     */
    public GridASCII getGridASCII(int index) {
        // Returns null for empty slots and other layer types. The index must lie within the slot
        // range.
        if (layers[index] != null && layers[index].getType() == GRIDASCII) {
            return (GridASCII) layers[index];
        }
        return null;
    }

    /**
     * Geo Points are stored as rows in an ArrayList. Each row holds: index 1 =
     * x, index 2 = y, index 3 = type of point, index 4 = label.
     *
     * @param points Points to be set. See above comment
     */
    public void setGeoPoints(ArrayList<ArrayList<Object>> points) {
        // The caller's list is stored as is, so later changes to it show up at the next rebuild.
        this.geopoints = points;
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Add a single geo point
     *
     */
    public void addGeoPoint(ArrayList<Object> point) {
        // Creates the list on first use. Unlike setGeoPoints, no repaint is requested. If a list
        // was given to setGeoPoints, the point is appended to that same caller-owned list.
        if (this.geopoints == null) {
            this.geopoints = new ArrayList<ArrayList<Object>>();
        }
        this.geopoints.add(point);
    }

    /**
     * Draw only point labels, point symbols will not be displayed
     *
     */
    public void setRenderPointLabelsOnly(boolean aflag) {
        // Marks the buffer stale but does not request a paint.
        draw_points_lables_only = aflag;
        this.need_repaint = true;
    }

    /**
     * Add geo lines
     *
     * @param linepoints New geoLines
     */
    public void setGeoLines(HashMap<Integer, Point> linepoints) {
        // Reads keys 1 to n in order, where n is the map size, so keys must run consecutively from
        // 1. Each point is copied into a new Point. Example: keys {1,2,3} give three points and
        // two arrows.
        this.geolines.clear();
        int n = linepoints.size();
        for (int i = 0; i < n; i++) {
            this.geolines.add(new Point(linepoints.get(i + 1).getX(), linepoints.get(i + 1).getY()));
        }
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Set Linewidth for a shapefile layer.
     *
     * @param width Linewidth
     * @param shpindex Layer index with Shapefile data
     */
    public void setShapeLineWidth(int width, int shpindex) {
        // Accepts widths 0 to 9; other values are ignored silently. Width 0 hides line shapes
        // unless per-ID widths exist, and it hides polygon outlines.
        if (width >= 0 && width < 10 && layers[shpindex] != null && layers[shpindex].getType() == SHP) {
            ShapefileObj so = (ShapefileObj) layers[shpindex];
            so.linewidth = width;
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * @param shpindex Layer index
     * @return Linewidth of shapefile layer
     */
    public int getShapeLineWidth(int shpindex) {
        // Empty or non-shapefile slots report 1.
        if (layers[shpindex] != null && layers[shpindex].getType() == SHP) {
            ShapefileObj so = (ShapefileObj) layers[shpindex];
            return so.linewidth;
        }
        return 1;
    }

    /**
     * Set transparency of a layer.
     *
     * @param a 1 = opaque, 0 = Invisible
     * @param index Layer index
     */
    public void setLayerAlpha(double a, int index) {
        // Values outside 0 to 1 are ignored.
        if (a >= 0 && a <= 1 && layers[index] != null) {
            layers[index].setTransparency((float) a);
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Get transparency (alpha) of layer
     *
     * @param index Layer index
     * @return Transparency, 0 if the layer is empty
     */
    public double getLayerAlpha(int index) {
        // An empty slot reports 0, the same value as a fully transparent layer.
        if (layers[index] != null) {
            return layers[index].getTransparency();
        }
        return 0;
    }

    /**
     * Set the color for the minimum value of a layer.
     *
     * @param i Layer index
     * @param c Color
     */
    public void setLayerColorMin(int i, Color c) {
        if (layers[i] != null) {
            layers[i].setColorMin(c);
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Set the color for the maximum value of a layer.
     *
     * @param i Layer index
     * @param c Color
     */
    public void setLayerColorMax(int i, Color c) {
        if (layers[i] != null) {
            layers[i].setColorMax(c);
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Remove all geo lines
     *
     */
    public void clearGeoLines() {
        this.geolines.clear();
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Load default symbols
     *
     */
    public void loadSymbols() {
        // Allocates the 5 entries read by drawPoints and drawGeoMarks (indices 0 to 4).
        symbols = new Image[5];
        loadSymbols(symbols);
    }

    /**
     * Load the default symbols into an image array. The order is: hs, polter,
     * other, woodpecker, foa.
     *
     * @param images Array receiving the symbol images.
     */
    public void loadSymbols(Image[] images) {
        // Images are looked up on the classpath and written to indices 0 to 4 in the order named
        // above, so images needs at least 5 entries.
        URL imgurl = this.getClass().getResource("/resources/images/hs.png");
        images[0] = new ImageIcon(imgurl).getImage();
        imgurl = this.getClass().getResource("/resources/images/polter.png");
        images[1] = new ImageIcon(imgurl).getImage();
        imgurl = this.getClass().getResource("/resources/images/other.png");
        images[2] = new ImageIcon(imgurl).getImage();
        imgurl = this.getClass().getResource("/resources/images/woodpecker.png");
        images[3] = new ImageIcon(imgurl).getImage();
        imgurl = this.getClass().getResource("/resources/images/foa.png");
        images[4] = new ImageIcon(imgurl).getImage();
    }

    /**
     * Set custom symbols.
     *
     * @param s Custom images for the symbols.
     */
    public void setSymbols(Image[] s) {
        // The array is stored as passed. drawPoints reads indices up to 4 from it.
        symbols = s;
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Get Symbols Image Array
     *
     * @return Image Array where the map symbols are located in.
     */
    public Image[] getSymbols() {
        return symbols;
    }

    /**
     * Set the label index for the given shapefile layer
     *
     */
    public void setLabelIndex(ShapefileObj o, int index) {
        // Matches the slot by reference and forwards to the index-based method. If o is in no
        // slot, nothing happens.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == o) {
                setLabelIndex(index, i);
                return;
            }
        }
    }

    /**
     * Set the label index for a shapefile layer. Labels are created as geo
     * marks from the given data field of the shapes.
     *
     * @param index Index of the data field holding the labels
     * @param shpi Index of the shapefile layer
     */
    public void setLabelIndex(int index, int shpi) {
        // Only the given layer's labelindex changes, but the marks of every shapefile layer with
        // labelindex >= 0 are regenerated.
        if (layers[shpi] != null && layers[shpi].getType() == SHP) {
            ShapefileObj so = (ShapefileObj) layers[shpi];
            so.labelindex = index;
            // Clearing discards every mark, including those added with addGeoMark and line labels
            // added by earlier paints.
            geomarks.clear();
            for (MapLayer layer : layers) {
                if (layer != null && layer.getType() == MapRenderer.SHP) {
                    so = (ShapefileObj) layer;
                    if (so.labelindex >= 0) {
                        Iterator itrShapeObjects = so.shp.getShapeObjects().iterator();
                        while (itrShapeObjects.hasNext()) {
                            ShapeObject obj = (ShapeObject) itrShapeObjects.next();
                            // Point shapes (type 1) are labelled at their first point; lines and
                            // polygons at their mass centre. The text comes from the record field
                            // at labelindex.
                            if (obj.getType() != 1) {
                                double x = obj.getMassCentre().getX();
                                double y = obj.getMassCentre().getY();
                                geomarks.add(new GeoMark(x, y, obj.getRecord().getField(so.labelindex).getValue()));
                            } else {
                                geomarks.add(new GeoMark(obj.getPoint(0).getX(), obj.getPoint(0).getY(), obj.getRecord().getField(so.labelindex).getValue()));
                            }
                        }
                    }
                }
            }
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Set the rendering order of layers. Useful for bringing layers to the
     * front and bottom.
     *
     * @param ro Array containing the render oder.
     */
    public void setRenderOrder(int[] ro) {
        // Arrays of any other length are ignored. Entries are copied without checking that they
        // are valid slot indices or free of repeats.
        if (ro.length == maxlayers) {
            System.arraycopy(ro, 0, render_ord, 0, ro.length);
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Switch 2 layers (plane)
     *
     */
    public void swapLayers(MapLayer o1, MapLayer o2) {
        // First finds the slots holding o1 and o2 by reference.
        int oi1 = -1;
        int oi2 = -1;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == o1) {
                oi1 = i;
            }
            if (layers[i] == o2) {
                oi2 = i;
            }
        }
        // Then finds the render positions holding those slots and exchanges them. Example:
        // render_ord {0,1,2} with o1 in slot 1 and o2 in slot 2 becomes {0,2,1}, so o1 is painted
        // last, on top.
        int ci1 = -1;
        int ci2 = -1;
        for (int i = 0; i < render_ord.length; i++) {
            if (render_ord[i] == oi1) {
                ci1 = i;
            }
            if (render_ord[i] == oi2) {
                ci2 = i;
            }
        }
        render_ord[ci1] = oi2;
        render_ord[ci2] = oi1;
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Get the order in which layers are rendered. By default, layer 0 is
     * rendered first (bottom) and the last layer is rendered last (top).
     *
     * @return Array containing the render order.
     */
    public int[] getRenderOrder() {
        // Returns the live array, not a copy. Changing it alters the paint order without setting
        // need_repaint.
        return render_ord;
    }

    /**
     * Get index of top layer
     *
     * @return Index of the top layer
     */
    public int getTopLayer() {
        // Keeps the last non-empty slot met in render order, which is the one painted last.
        // Returns -1 when all slots are empty.
        int index = -1;
        for (int i = 0; i < render_ord.length; i++) {
            if (layers[render_ord[i]] != null) {
                index = render_ord[i];
            }
        }
        return index;
    }

    /**
     * Add Shapefile data as main shapefile data. This is layer 0. The main
     * shapefile is required for functions such as zooming or scaling.
     *
     * @param s Shapefile data
     * @param idcol Column index of ids.
     */
    public final void setMainShapeFile(Shapefile s, int idcol) {
        if (s != null) {
            // A new main file resets the selection, since stored IDs and shapes belong to the
            // previous file. calculateScale then fits the new extent before centring.
            layers[0] = new ShapefileObj(s, idcol, 0.7f, 0, -1, SHP, true);
            selection = -1;
            selObject = null;
            calculateScale();
            if (layers[0] != null) {
                ShapefileObj so = (ShapefileObj) layers[0];
                // Runs on every shapefile that becomes a layer. scaleAndPaint later branches on
                // each shape's hasClockwisePart and isPartClockwise.
                so.shp.determineColckwiseAndArea();
            }
        } else {
            layers[0] = null;
        }
        // Resets zoom to 1 and centres on the extent. With a null shapefile it only resets the
        // zoom, because centring needs slot 0.
        centerToFullMap();
    }

    /**
     * Get ShapefileObject for the main shapefile (layer 0)
     *
     * @return Main shapefile
     */
    public ShapefileObj getMainShapeFileObj() {
        if (layers[0] != null) {
            return (ShapefileObj) layers[0];
        }
        return null;
    }

    /**
     * Set Shapefile to a specific layer. The layer number is "index" and must
     * be greater than 0 and less than the maximum number of layers. A null
     * shapefile removes the layer.
     *
     * @param index Index of the layer.
     * @param s The shapefile, which is to be rendered
     * @param idcol The ID column for display of ID's.
     */
    public void setShapeFile(int index, Shapefile s, int idcol) {
        // Slot 0 is rejected here; the main file is set through setMainShapeFile.
        if (index < maxlayers && index > 0) {
            if (s != null) {
                float t = 1f;
                // Type 5 (polygon, per the type note in scaleAndPaint) gets 0.75f instead of 1f as
                // the third constructor argument.
                if (s.getType() == 5) {
                    t = 0.75f;
                }
                layers[index] = new ShapefileObj(s, idcol, t, index, -1, SHP, true);
                s.determineColckwiseAndArea();
            } else {
                layers[index] = null;
            }
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Add Shapefile to the next free layer. A free layer number is searched.
     *
     * @param s The shapefile, which is to be rendered
     * @param idcol The ID column for display of ID's.
     * @return Layer index of the added Shapefile
     */
    public int addShapeFile(Shapefile s, int idcol) {
        // Returns -1 when no slot above 0 is free; setShapeFile then ignores the call.
        int freeindex = -1;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null && i > 0) {
                freeindex = i;
                break;
            }
        }
        setShapeFile(freeindex, s, idcol);
        return freeindex;
    }

    /**
     * Toggles drawing of one slot without removing it. The painters check getRender for each layer
     * type.
     */
    public void setRenderLayer(int index, boolean render) {
        if (layers[index] != null) {
            layers[index].setRender(render);
            this.need_repaint = true;
            this.repaint();
        }
    }

    public ShapefileObj getShapeFileObj(int index) {
        // An out-of-range index returns null instead of throwing.
        if (index < layers.length && index >= 0) {
            if (layers[index] != null && layers[index].getType() == SHP) {
                return (ShapefileObj) layers[index];
            }
        }
        return null;
    }

    public void calculateScale() {
        // Uses the smaller of the x and y ratios so the whole extent fits. Example: an 800x600
        // component and an extent of 2000 by 1000 units give xscale 0.4 and yscale 0.6, so scale
        // is 0.4. At zoom 1, centerx = (800-800)/2 = 0 and centery = (600-400)/2 = 100.
        if (layers[0] != null) {
            ShapefileObj so = (ShapefileObj) layers[0];
            int width = this.getWidth();
            int height = this.getHeight();
            double diffx = so.shp.getMapExtendBox().getXMax() - so.shp.getMapExtendBox().getXMin();
            double diffy = so.shp.getMapExtendBox().getYMax() - so.shp.getMapExtendBox().getYMin();
            double xscale = width / diffx;
            double yscale = height / diffy;
            if (yscale > xscale) {
                scale = xscale;
            } else {
                scale = yscale;
            }
            centerx = (width - (int) Math.round((diffx * scale) * zoom)) / 2;
            centery = (height - (int) Math.round((diffy * scale) * zoom)) / 2;
            // The extent's top-left corner is the origin for scaleX and scaleY, so world y is
            // measured downward from YMax.
            xoffset = so.shp.getMapExtendBox().getXMin();
            yoffset = so.shp.getMapExtendBox().getYMax();
        }
    }

    /**
     * Zoom and center to the given shape objects
     *
     */
    public void zoomToObject(ArrayList<ShapeObject> so) {
        // Null or empty input leaves the view unchanged.
        if (so == null) {
            return;
        }
        if (so.isEmpty()) {
            return;
        }
        int width = this.getWidth();
        int height = this.getHeight();

        BoundingBox bb = getBoundingBox(so);
        double dx = bb.getXMax() - bb.getXMin();
        double dy = bb.getYMax() - bb.getYMin();
        double x = bb.getXMin() + dx * 0.5;
        double y = bb.getYMin() + dy * 0.5;

        // A box with zero width or height, such as a single point, only recentres. Dividing by dx
        // or dy would give an infinite zoom.
        if (dx > 0 && dy > 0) {
            // Computes the zoom at which the box fills each axis, keeps the tighter one and leaves
            // 80% for margin. Example: 800x600 component, scale 0.4, box 100x100 units: sf1 =
            // 800/40 = 20, sf2 = 600/40 = 15, zoom = 15 * 0.8 = 12.
            double sf1 = (width / (scale * dx));
            double sf2 = (height / (scale * dy));
            double zoom_local = sf1;
            if (sf2 < sf1) {
                zoom_local = sf2;
            }
            zoom_local = zoom_local * 0.8;
            // Zoom is set before centring, because setZoom recomputes the centerx/centery margins
            // that the centred view depends on.
            this.setZoom(zoom_local);
            centerToWorldPoint(x, y);
        } else {
            centerToWorldPoint(x, y);
        }
    }

    /**
     * Union of the shapes' bounding boxes. An empty list returns +infinity minima and -infinity
     * maxima.
     */
    public BoundingBox getBoundingBox(ArrayList<ShapeObject> all) {
        double minx = Double.POSITIVE_INFINITY;
        double miny = Double.POSITIVE_INFINITY;
        double maxx = Double.NEGATIVE_INFINITY;
        double maxy = Double.NEGATIVE_INFINITY;
        for (ShapeObject shape : all) {
            if (shape.getBoundingBox().getXMax() > maxx) {
                maxx = shape.getBoundingBox().getXMax();
            }
            if (shape.getBoundingBox().getYMax() > maxy) {
                maxy = shape.getBoundingBox().getYMax();
            }
            if (shape.getBoundingBox().getXMin() < minx) {
                minx = shape.getBoundingBox().getXMin();
            }
            if (shape.getBoundingBox().getYMin() < miny) {
                miny = shape.getBoundingBox().getYMin();
            }
        }
        BoundingBox result = new BoundingBox();
        result.setXMax(maxx);
        result.setXMin(minx);
        result.setYMin(miny);
        result.setYMax(maxy);
        return result;
    }

    /**
     * Zoom and center to the shapes with the given id
     *
     */
    public void zoomToID(int id) {
        // Looks up shapes in layer 0. An unknown ID gives an empty list, which zoomToObject
        // ignores.
        zoomToObject(getObjectByID(id));
    }

    /**
     * Zooms and centers to specific image bounds.
     *
     * @param x1 First X-Coord (upper left corner)
     * @param y1 First Y-Coord (upper left corner)
     * @param x2 Second X-Coord (lower right corner)
     * @param y2 Second Y-Coord (lower right corner)
     */
    public void zoomToImageBounds(int x1, int y1, int x2, int y2) {
        int width = this.getWidth();
        int height = this.getHeight();
        // A click without a drag zooms in by 20% around the clicked point. World coordinates are
        // read before setZoom, because the conversion depends on the current zoom.
        if (x1 == x2 && y1 == y2) {
            double xw1 = rescaleImageX(x1);
            double yw1 = rescaleImageY(y1);
            this.setZoom(zoom * 1.2);
            centerToWorldPoint(xw1, yw1);
        } else {
            double xw1 = rescaleImageX(x1);
            double xw2 = rescaleImageX(x2);
            double yw1 = rescaleImageY(y1);
            double yw2 = rescaleImageY(y2);
            // Example: with scale*zoom 0.4, a 200x100 pixel drag spans 500x250 units. On an
            // 800x600 component with scale 0.4, sf1 = 800/200 = 4 and sf2 = 600/100 = 6, so the
            // zoom becomes 4. The box then fills the width exactly, with no margin.
            double dx = Math.abs(xw1 - xw2);
            double dy = Math.abs(yw1 - yw2);
            double sf1 = (width / (scale * dx));
            double sf2 = (height / (scale * dy));
            double zoom_local = sf1;
            if (sf2 < sf1) {
                zoom_local = sf2;
            }
            this.setZoom(zoom_local);
            double cx;
            // The centre is taken from the smaller coordinate plus half the span, so the box may
            // be dragged in any direction.
            if (xw1 < xw2) {
                cx = xw1 + dx * 0.5;
            } else {
                cx = xw2 + dx * 0.5;
            }
            double cy;
            if (yw1 < yw2) {
                cy = yw1 + dy * 0.5;
            } else {
                cy = yw2 + dy * 0.5;
            }
            centerToWorldPoint(cx, cy);
        }
    }

    /**
     * Get zoom value. 1 = default zoom.
     *
     * @return Zoom value. 1 = default zoom.
     */
    public double getZoom() {
        return this.zoom;
    }

    /**
     * Set zoom value.
     *
     * @param zoom Zoom value
     */
    public void setZoom(double zoom) {
        // Negative values are ignored. zoom is stored even without a main layer, but the margins
        // are only recomputed when one exists. No paint is requested here.
        if (zoom >= 0) {
            int width = this.getWidth();
            int height = this.getHeight();
            this.zoom = zoom;
            ShapefileObj so = (ShapefileObj) layers[0];
            if (so == null) {
                return;
            }
            double diffx = so.shp.getMapExtendBox().getXMax() - so.shp.getMapExtendBox().getXMin();
            double diffy = so.shp.getMapExtendBox().getYMax() - so.shp.getMapExtendBox().getYMin();
            // Same centring formula as calculateScale, using the new zoom.
            centerx = (width - (int) Math.round((diffx * scale) * zoom)) / 2;
            centery = (height - (int) Math.round((diffy * scale) * zoom)) / 2;
            need_repaint = true;
        }
    }

    /**
     * Centers renderer to a specific point in the dataspace.
     *
     * @param x X-Coord in the dataspace
     * @param y Y-Coord in the dataspace
     */
    public void centerToWorldPoint(double x, double y) {
        // Needs a main shapefile in slot 0. movex is the distance from the point to the extent
        // centre. Putting it into scaleX gives scale*zoom*diffx/2 + centerx, which is half the
        // component width, so the point lands in the middle. movey does the same for the inverted
        // y-axis.
        ShapefileObj so = (ShapefileObj) layers[0];
        double diffx = so.shp.getMapExtendBox().getXMax() - so.shp.getMapExtendBox().getXMin();
        double diffy = so.shp.getMapExtendBox().getYMax() - so.shp.getMapExtendBox().getYMin();
        movex = (so.shp.getMapExtendBox().getXMin() + diffx * 0.5) - x;
        movey = -1 * ((so.shp.getMapExtendBox().getYMax() - diffy * 0.5) - y);
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Centers renderer to the complete map.
     *
     */
    public void centerToFullMap() {
        // With zoom 1 and the point at the extent centre, movex and movey both become 0.
        this.setZoom(1);
        ShapefileObj so = (ShapefileObj) layers[0];
        if (so == null) {
            return;
        }
        double diffx = so.shp.getMapExtendBox().getXMax() - so.shp.getMapExtendBox().getXMin();
        double diffy = so.shp.getMapExtendBox().getYMax() - so.shp.getMapExtendBox().getYMin();
        double x = so.shp.getMapExtendBox().getXMin() + diffx * 0.5;
        double y = so.shp.getMapExtendBox().getYMin() + diffy * 0.5;
        centerToWorldPoint(x, y);
    }

    /**
     * Get center of map X-Coord
     *
     * @return Center X-Coord
     */
    public double getCenterXWorld() {
        // Centre of the main extent, not of the current view; movex is not applied.
        ShapefileObj so = (ShapefileObj) layers[0];
        double diffx = so.shp.getMapExtendBox().getXMax() - so.shp.getMapExtendBox().getXMin();
        return so.shp.getMapExtendBox().getXMin() + diffx * 0.5;
    }

    /**
     * Get center of map Y-Coord
     *
     * @return Center Y-Coord
     */
    public double getCenterYWorld() {
        ShapefileObj so = (ShapefileObj) layers[0];
        double diffy = so.shp.getMapExtendBox().getYMax() - so.shp.getMapExtendBox().getYMin();
        return so.shp.getMapExtendBox().getYMin() + diffy * 0.5;
    }

    /**
     * Centers the renderer to a specific screen point.
     *
     * @param x X-Coord
     * @param y Y-Coord
     */
    public void centerToImagePoint(int x, int y) {
        double resx = rescaleImageX(x);
        double resy = rescaleImageY(y);
        centerToWorldPoint(resx, resy);
    }

    /**
     * Get map center movement
     *
     * @return Map center movement on X-Axis
     */
    public double getMoveXWorld() {
        return this.movex;
    }

    /**
     * Get map center movement
     *
     * @return Map center movement on Y-Axis
     */
    public double getMoveYWorld() {
        return this.movey;
    }

    /**
     * Set if compass is drawn
     *
     * @param flag
     */
    public void setDrawCompass(boolean flag) {
        drawcompass = flag;
        need_repaint = true;
        this.repaint();
    }

    /**
     * Set if scale info is drawn
     *
     * @param flag
     */
    public void setDrawScale(boolean flag) {
        drawscale = flag;
        need_repaint = true;
        this.repaint();
    }

    public boolean getDrawScale() {
        return drawscale;
    }

    /**
     * Set if legend is drawn
     *
     * @param flag
     */
    public void setDrawLegend(boolean flag) {
        drawlegend = flag;
        need_repaint = true;
        this.repaint();
    }

    /**
     * Set Polygon as selection.
     *
     * @param id ID of the selected shapes
     */
    public void setSel(int id) {
        // Selection is by ID in layer 0, so several shapes sharing that ID are all selected.
        selection = id;
        selObject = getObjectByID(id);
        need_repaint = true;
        this.repaint();
    }

    /**
     * Get ShapeObjects by ID.
     *
     * @param id ID
     * @return Matching shapeobjects
     */
    public ArrayList<ShapeObject> getObjectByID(int id) {
        return getObjectByID(id, 0);
    }

    /**
     * Get ShapeObjects by ID.
     *
     * @param id ID
     * @param layer Layer
     * @return Matching shapeobjects
     */
    public ArrayList<ShapeObject> getObjectByID(int id, int layer) {
        ArrayList<ShapeObject> result = new ArrayList<ShapeObject>();
        // Matches IDs parsed by getID. Shapes whose ID field cannot be parsed get -99, so a search
        // for -99 returns them.
        if (layers[0] != null) {
            ShapefileObj so = (ShapefileObj) layers[layer];
            Iterator itrShapeObjects = so.shp.getShapeObjects().iterator();
            while (itrShapeObjects.hasNext()) {
                ShapeObject obj = (ShapeObject) itrShapeObjects.next();
                if (this.getID(obj, layer) == id) {
                    result.add(obj);
                }
            }
        }
        return result;
    }

    /**
     * Get all layers sorted by the render order.
     *
     * @return List of all layers.
     */
    public ArrayList<MapLayer> getAllLayers() {
        // Empty slots are skipped, so list positions do not equal slot indices.
        ArrayList<MapLayer> result = new ArrayList<MapLayer>();
        for (int i = 0; i < render_ord.length; i++) {
            if (layers[render_ord[i]] != null) {
                result.add(layers[render_ord[i]]);
            }
        }
        return result;
    }

    /**
     * Remove all layers except for the main layer
     *
     * @param withmain Also remove main layer
     */
    public void removeAllLayers(boolean withmain) {
        int start = 1;
        if (withmain) {
            start = 0;
        }
        for (int i = start; i < layers.length; i++) {
            layers[i] = null;
        }
        this.need_repaint = true;
        this.repaint();
    }

    /**
     * Remove specified layer
     *
     * @param l Layer
     */
    public void removeLayer(MapLayer l) {
        // Matches by reference. Unlike removeLayer(int), this also clears slot 0 when l is the
        // main layer.
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == l) {
                layers[i] = null;
                this.need_repaint = true;
                this.repaint();
                break;
            }
        }
    }

    /**
     * Remove layer with specific index
     *
     * @param index Index of the layer that needs to be removed
     */
    public void removeLayer(int index) {
        // Slot 0 cannot be removed by index.
        if (index > 0 && index < maxlayers) {
            layers[index] = null;
            this.need_repaint = true;
            this.repaint();
        }
    }

    /**
     * Get selected ID, which corresponds to the ID in the ID column.
     *
     * @return Selected ID, corresponding to the ID in the ID column.
     */
    public int getSel() {
        return selection;
    }

    /**
     * Get selected shapeobjects
     *
     * @return Selected shapeobjects
     */
    public ArrayList<ShapeObject> getSelObject() {
        // Returns the stored list itself, or null when no selection has been made.
        return selObject;
    }

    /**
     * Set selection via image coordinates.
     *
     * @param x X-Coord
     * @param y Y-Coord
     */
    public void setSelByImageCoordinates(int x, int y) {
        double resx = rescaleImageX(x);
        double resy = rescaleImageY(y);
        setSelByWorldCoordinates(resx, resy);
    }

    /**
     * Get selected objects IDs
     *
     * @param resx World coordinate x
     * @param resy World coordinate y
     * @return ID
     */
    public int getIDAtWorldXY(double resx, double resy) {
        return getIDAtWorldXY(resx, resy, 0);
    }

    /**
     * Get selected objects IDs
     *
     * @param resx World coordinate x
     * @param resy World coordinate y
     * @param layer Layer, which is going to be checked for IDs
     * @return ID at select position
     */
    public int getIDAtWorldXY(double resx, double resy, int layer) {
        // Two passes. First a bounding-box test: non-point shapes must contain the point, while
        // point shapes get a tolerance of (points + 2) / scale / zoom world units (7 pixels). Then
        // non-point shapes must pass isPointInPolygon. Among hits, the shape whose bounding-box
        // centre is nearest wins. Example: scale 0.4 and zoom 2 give a tolerance of 7/0.8 = 8.75
        // units. Returns -1 when nothing is hit.
        int result = -1;
        if (layers != null) {
            ShapefileObj so = (ShapefileObj) layers[layer];
            Iterator itrShapeObjects = so.shp.getShapeObjects().iterator();
            ArrayList<ShapeObject> possiblepolys = new ArrayList<ShapeObject>();
            double tolerance = (points + 2) / scale / zoom;
            while (itrShapeObjects.hasNext()) {
                ShapeObject obj = (ShapeObject) itrShapeObjects.next();
                if (obj.getType() != 1) {
                    if (obj.isPointinBounds(resx, resy, 0)) {
                        possiblepolys.add(obj);
                    }
                } else {
                    if (obj.isPointinBounds(resx, resy, tolerance)) {
                        possiblepolys.add(obj);
                    }
                }
            }
            double olddist = Double.POSITIVE_INFINITY;
            for (ShapeObject obj : possiblepolys) {
                if (obj.getType() != 1) {
                    if (obj.isPointInPolygon(resx, resy)) {
                        double dist = obj.getDistToCentroidBB(resx, resy);
                        if (dist < olddist) {
                            result = getID(obj, layer);
                            olddist = dist;
                        }
                    }
                } else {
                    double dist = obj.getDistToCentroidBB(resx, resy);
                    if (dist < olddist) {
                        result = getID(obj, layer);
                        olddist = dist;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Set selection via world coordinates.
     *
     * @param resx X-Coord
     * @param resy Y-Coord
     */
    public void setSelByWorldCoordinates(double resx, double resy) {
        // Same hit test as getIDAtWorldXY on layer 0, but it also records the winning shape alone
        // in selObject. selection starts at -1, so a miss deselects.
        selection = -1;
        if (layers[0] != null) {
            ShapefileObj so = (ShapefileObj) layers[0];
            Iterator itrShapeObjects = so.shp.getShapeObjects().iterator();
            ArrayList<ShapeObject> possiblepolys = new ArrayList<ShapeObject>();
            double tolerance = (points + 2) / scale / zoom;
            while (itrShapeObjects.hasNext()) {
                ShapeObject obj = (ShapeObject) itrShapeObjects.next();
                if (obj.getType() != 1) {
                    if (obj.isPointinBounds(resx, resy, 0)) {
                        possiblepolys.add(obj);
                    }
                } else {
                    if (obj.isPointinBounds(resx, resy, tolerance)) {
                        possiblepolys.add(obj);
                    }
                }
            }
            double olddist = Double.POSITIVE_INFINITY;
            for (ShapeObject obj : possiblepolys) {
                if (obj.getType() != 1) {
                    if (obj.isPointInPolygon(resx, resy)) {
                        double dist = obj.getDistToCentroidBB(resx, resy);
                        if (dist < olddist) {
                            selection = getID(obj, 0);
                            selObject = new ArrayList<ShapeObject>();
                            selObject.add(obj);
                            olddist = dist;
                        }
                    }
                } else {
                    double dist = obj.getDistToCentroidBB(resx, resy);
                    if (dist < olddist) {
                        selection = getID(obj, 0);
                        selObject = new ArrayList<ShapeObject>();
                        selObject.add(obj);
                        olddist = dist;
                    }
                }
            }
        }
        need_repaint = true;
        this.repaint();
    }

    @Override
    public void paintComponent(Graphics gr) {
        // The screen graphics get the anti-aliasing hint here; the buffer's graphics receive the
        // same hint separately below.
        Graphics2D g2d = (Graphics2D) gr;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antial ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        // Without a main shapefile, or while renderAll is false, nothing is painted, not even the
        // background.
        if (layers[0] == null || !renderAll) {
            return;
        }
        ShapefileObj so = (ShapefileObj) layers[0];
        // Fast path: reuse the buffer and add only the interactive overlay.
        if (!need_repaint) {
            g2d.drawImage(buffer, 0, 0, null);
            if (isDrawingBounds || isDrawingMeassure) {
                g2d.setColor(Color.RED);
                if (isDrawingBounds) {
                    // Corners are normalised in the fields themselves, so the rectangle has
                    // non-negative width and height whichever way the mouse was dragged.
                    if (bx1 > bx2) {
                        int d = bx2;
                        bx2 = bx1;
                        bx1 = d;
                    }
                    if (by1 > by2) {
                        int d = by2;
                        by2 = by1;
                        by1 = d;
                    }
                    g2d.drawRect(bx1, by1, bx2 - bx1, by2 - by1);
                    // Translucent 40% red fill over the outline, then full opacity is restored.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f));
                    g2d.fillRect(bx1, by1, bx2 - bx1, by2 - by1);
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                } else if (isDrawingMeassure) {
                    // Measure mode first washes the map out with 60% white, then draws an arrow
                    // from the start point to the current point.
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
                    g2d.setColor(Color.WHITE);
                    g2d.fillRect(0, 0, this.getWidth(), this.getHeight());
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                    double wx1 = rescaleImageX(bx1);
                    double wx2 = rescaleImageX(bx2);
                    double wy1 = rescaleImageY(by1);
                    double wy2 = rescaleImageY(by2);
                    // The distance is computed from world coordinates, so it is in map units, not
                    // pixels.
                    String length = nf.format(tool.getDist(wx1, wy1, wx2, wy2));
                    Arrow arrow = new Arrow();
                    arrow.setColor(Color.RED);
                    arrow.draw(g2d, bx1, by1, bx2, by2);
                    // The label box sits just above the arrow tip and is sized from the font
                    // metrics with a few pixels of padding.
                    int boxx = bx2 - 3;
                    int boxy = by2 - 9 - g2d.getFontMetrics().getHeight();
                    int boxw = (int) g2d.getFontMetrics().getStringBounds(length, g2d).getWidth() + 4;
                    int boxh = g2d.getFontMetrics().getHeight() + 4;
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                    g2d.setColor(Color.WHITE);
                    g2d.fillRect(boxx, boxy, boxw, boxh);
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                    g2d.setColor(Color.RED);
                    g2d.drawRect(boxx, boxy, boxw, boxh);
                    g2d.drawString(length, bx2, by2 - 10);
                }
            }
        } else {
            // Slow path: refit the scale to the current size, then redraw everything into a new
            // buffer. BufferedImage rejects a zero width or height, so this needs a component that
            // has been laid out.
            calculateScale();
            int width = this.getWidth();
            int height = this.getHeight();
            buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D gb = (Graphics2D) buffer.getGraphics();
            gb.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antial ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
            gb.setColor(bgcolor);
            gb.fillRect(0, 0, width, height);
            // Visible areas are cached before drawing, because the shape, line and point painters
            // cull against them.
            actual_visible_rect_world = getRenderBounds();
            actual_visible_rect_img = getRenderBoundsImage();
            MapLayer layer = null;
            // Layers are drawn in render order. layer is left pointing at the last non-empty slot,
            // which later decides the legend.
            for (int i = 0; i < render_ord.length; i++) {
                if (layers[render_ord[i]] != null) {
                    layer = layers[render_ord[i]];
                    switch (layer.getType()) {
                        case SHP:
                            scaleAndPaint(gb, render_ord[i]);
                            break;
                        case GRIDASCII:
                            scaleAndPaintGrid(gb, (GridASCII) layer);
                            break;
                        case GEOIMG:
                            // The shapefile and grid painters check getRender themselves; images
                            // are checked here.
                            if (layer.getRender()) {
                                paintImg(gb, (GeoImage) layer, layer.getTransparency());
                            }
                            break;
                    }
                }
            }
            // Overlays follow the layers in this order, so geo marks sit above points and geo
            // lines above the marks.
            drawPoints(gb);
            if (drawscale) {
                drawScale(gb);
            }
            if (geomarks.size() > 0) {
                drawGeoMarks(gb);
            }
            if (geolines.size() > 0) {
                drawGeoLines(gb);
            }
            // A half-transparent 50 px strip on the right edge holds the compass and legend. The
            // strip tests layer 0's shader, while the legend below uses the top layer's shader.
            if (drawcompass || (drawlegend && so.shader != null)) {
                gb.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                gb.setColor(Color.BLACK);
                gb.fillRect(this.getWidth() - 50, 0, 50, this.getHeight());
                gb.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
            }
            if (drawcompass) {
                drawCompass(gb);
            }
            // The legend comes from the layer painted last, and only if that layer is a shapefile
            // with a shader.
            if (layer != null && drawlegend && layer.getType() == SHP) {
                ShapefileObj sso = (ShapefileObj) layer;
                if (sso.shader != null) {
                    sso.shader.paintLegend(gb, width, height);
                }
            }
            // The info text includes layer 0's shader value for tool_id when the shader has one.
            if (drawinfo && moi != null) {
                if (so.shader == null) {
                    moi.paintInfo(gb, tool_id, tool_x, tool_y, null);
                } else if (so.shader.get(tool_id) != null) {
                    moi.paintInfo(gb, tool_id, tool_x, tool_y, so.shader.getName() + ": " + so.shader.get(tool_id).toString());
                } else {
                    moi.paintInfo(gb, tool_id, tool_x, tool_y, null);
                }
            }
            if (paintborder) {
                gb.setColor(Color.DARK_GRAY);
                gb.drawRect(0, 0, width - 1, height - 1);
            }
            g2d.drawImage(buffer, 0, 0, null);
        }
        // Cleared after both paths, so a bounds drag keeps reusing the same buffer until a setter
        // raises the flag again.
        need_repaint = false;
    }

    /**
     * Places the image's corner at (getX, getY) converted to pixels and stretches it to its world
     * size at the current scale and zoom. The layer transparency applies only while the image is
     * drawn.
     */
    private void paintImg(Graphics2D g2d, GeoImage gimg, float alpha) {
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        BufferedImage img = gimg.getImage();
        int h = img.getHeight(null);
        int w = img.getWidth(null);
        int x = scaleX(gimg.getX());
        int y = scaleY(gimg.getY());
        // realh is h * cellHeight * -1, so a negative cell height gives a positive pixel height.
        // Example: 100 rows, cell height -2 and scale*zoom 0.5 give realh 200 and nh 100.
        double realh = h * gimg.getCellHeight() * -1;
        double realw = w * gimg.getCellWidth();
        int nw = (int) (realw * scale * zoom);
        int nh = (int) (realh * scale * zoom);
        g2d.drawImage(img, x, y, nw, nh, null);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
    }

    /**
     * Colours each cell by linear interpolation between colorMin at the grid's minimum value and
     * colorMax at its maximum. Hidden grids are skipped.
     */
    private void scaleAndPaintGrid(Graphics2D g2d, GridASCII grid) {
        if (grid == null) {
            return;
        }
        if (!grid.getRender()) {
            return;
        }
        // Channel differences are colorMin minus colorMax, so subtracting v*diff from colorMin
        // moves toward colorMax as v goes from 0 to 1.
        int diffr = grid.getColorMin().getRed() - grid.getColorMax().getRed();
        int diffg = grid.getColorMin().getGreen() - grid.getColorMax().getGreen();
        int diffb = grid.getColorMin().getBlue() - grid.getColorMax().getBlue();
        double diff = grid.getMaxValue() - grid.getMinValue();
        // When all values are equal, diff falls back to 1 so the division is defined, and every
        // cell gets colorMin.
        if (diff == 0) {
            diff = 1;
        }
        double cellsize = grid.getCellSize();
        double cellsize_img = cellsize * zoom * scale;
        // Cells are drawn one pixel larger than their rounded size, so rounding does not leave
        // gaps between neighbours.
        int cellsize_int = (int) Math.round(cellsize_img) + 1;
        int llxi = scaleX(grid.getX());
        // The grid's top edge is Y + nRows*cellsize. Row 0 is drawn there and rows go downward in
        // pixels.
        int llyi = scaleY(grid.getY() + grid.getNRows() * cellsize);
        int xi = grid.getNCols() - 1;
        int img_height = this.getHeight();
        int tol = cellsize_int;
        int nodata = grid.getNoDataValue();
        for (int i = 0; i < grid.getNRows(); i++) {
            int y = (int) Math.round((llyi + cellsize_img * i));
            // Rows more than one cell outside the component height are skipped; columns are not
            // culled.
            if (y + tol >= 0 && y - tol <= img_height) {
                for (int j = xi; j >= 0; j--) {
                    int x = (int) Math.round((llxi + cellsize_img * j));
                    double value = grid.getRaster()[i][j];
                    // Cells equal to the integer no-data value stay unpainted, so layers below
                    // show through.
                    if (value != nodata) {
                        // Example: min 0, max 100, colorMin red 200, colorMax red 0, so diffr is
                        // 200. A value of 25 gives v 0.25 and r = 200 - 50 = 150.
                        float v = (float) ((value - grid.getMinValue()) / diff);
                        int r = grid.getColorMin().getRed() - (int) (v * diffr);
                        int g = grid.getColorMin().getGreen() - (int) (v * diffg);
                        int b = grid.getColorMin().getBlue() - (int) (v * diffb);
                        Color c = new Color(r, g, b);
                        g2d.setColor(c);
                        g2d.fillRect(x, y, cellsize_int, cellsize_int);
                    }
                }
            }
        }
    }

    /**
     * Draws each geo point row after all layers. A symbol is chosen by the type at index 3 unless
     * labels-only is set; then the label at index 4 is drawn with a halo.
     */
    private void drawPoints(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        if (geopoints != null) {
            g.setFont(g.getFont().deriveFont(fontsize));
            int fh = g.getFontMetrics().getHeight() + 2;
            // Points up to two line heights outside the view are still drawn, so symbols and
            // labels at the edge are not lost. fh is then halved and used to offset the label
            // below the symbol.
            int tolerance = (int) fh * 2;
            fh = (int) fh / 2;
            Color textshadow = getContrast(gm_text_color);
            int type;
            int s;
            int ix;
            int iy;
            for (ArrayList geopoint : geopoints) {
                ArrayList arow = geopoint;
                double x = (Double) arow.get(1);
                double y = (Double) arow.get(2);
                s = 3;
                ix = scaleX(x);
                iy = scaleY(y);
                if (actual_visible_rect_img.containsPoint(ix, iy, tolerance)) {
                    if (!draw_points_lables_only) {
                        type = (Integer) arow.get(3);
                        // Types 0, 1, 3 and 4 pick their own symbol or dot colour. Any other type,
                        // including 2, uses symbol 2 or a red dot. Each symbol is drawn with its
                        // own offset from the point.
                        switch (type) {
                            case 0: {
                                if (symbols == null) {
                                    g.setColor(Color.RED);
                                    g.fillOval(ix - s, iy - s, s * 2, s * 2);
                                } else {
                                    g.drawImage(symbols[0], ix - 8, iy - 8, null);
                                }
                                break;
                            }
                            case 1: {
                                if (symbols == null) {
                                    g.setColor(Color.YELLOW);
                                    g.fillOval(ix - s, iy - s, s * 2, s * 2);
                                } else {
                                    g.drawImage(symbols[1], ix - 8, iy - 8, null);
                                }
                                break;
                            }
                            case 3: {
                                if (symbols == null) {
                                    g.setColor(Color.GREEN);
                                    g.fillOval(ix - s, iy - s, s * 2, s * 2);
                                } else {
                                    g.drawImage(symbols[3], ix - 10, iy - 13, null);
                                }
                                break;
                            }
                            case 4: {
                                if (symbols == null) {
                                    g.setColor(Color.BLACK);
                                    g.fillOval(ix - s, iy - s, s * 2, s * 2);
                                } else {
                                    g.drawImage(symbols[4], ix - 10, iy - 10, null);
                                }
                                break;
                            }
                            default: {
                                if (symbols == null) {
                                    g.setColor(Color.RED);
                                    g.fillOval(ix - s, iy - s, s * 2, s * 2);
                                } else {
                                    g.drawImage(symbols[2], ix - 8, iy - 16, null);
                                }
                                break;
                            }
                        }
                    }
                    if (gp_labes) {
                        // Halo: the contrasting colour is drawn at four offsets at full opacity
                        // and four diagonal offsets at 30%. The text is then drawn on top in
                        // gm_text_color, so it stays legible on light or dark map areas.
                        String label = arow.get(4).toString().trim();
                        label = label.trim();
                        int lw = g.getFontMetrics().stringWidth(label);
                        g.setColor(textshadow);
                        g.drawString(label, ix - lw / 2 - 1, iy + s + fh - 1);
                        g.drawString(label, ix - lw / 2 + 1, iy + s + fh - 1);
                        g.drawString(label, ix - lw / 2, iy + s + fh);
                        g.drawString(label, ix - lw / 2, iy + s + fh - 2);
                        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                        g.drawString(label, ix - lw / 2 - 1, iy + s + fh - 2);
                        g.drawString(label, ix - lw / 2 + 1, iy + s + fh);
                        g.drawString(label, ix - lw / 2 - 1, iy + s + fh);
                        g.drawString(label, ix - lw / 2 + 1, iy + s + fh - 2);
                        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                        g.setColor(gm_text_color);
                        g.drawString(label, ix - lw / 2, iy + s + fh - 1);
                    }
                }
            }
        }
    }

    /**
     * Finds the world length covered by a fifth of the width and rounds it down to a power of ten
     * between 1 and 10000. Example: width 1000, scale 0.4, zoom 1 give wt 200 and realw 500, which
     * becomes 100. sw is then 40 px, and the label reads "100.0m" because realw is a double.
     */
    private void drawScale(Graphics g) {
        int width = this.getWidth();
        int fh = g.getFontMetrics().getHeight();
        int wt = width / 5;
        double realw = wt / scale / zoom;
        if (realw >= 10000) {
            realw = 10000;
        } else if (realw >= 1000) {
            realw = 1000;
        } else if (realw >= 100) {
            realw = 100;
        } else if (realw >= 10) {
            realw = 10;
        } else if (realw >= 1) {
            realw = 1;
        } else {
            realw = 1;
        }
        Graphics2D g2d = (Graphics2D) g;
        // sw is the pixel length of the rounded distance. The white and black segments are each sw
        // wide.
        int sw = (int) Math.round(realw * scale * zoom);
        String txt = realw + "m";
        // The label is centred under the boundary between the two segments and clamped to the 4 px
        // left margin.
        int tx = 4 + sw + -(g.getFontMetrics().stringWidth(txt) / 2);
        if (tx < 4) {
            tx = 4;
        }
        // The text baseline ends up at 3*fh - 3, below the bar, which spans rows 4 to 4 + fh.
        int midy = fh + fh - 3;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f));
        g2d.setColor(Color.WHITE);
        g2d.fillRect(4, 4, sw, fh);
        g2d.setColor(Color.BLACK);
        g2d.fillRect(4 + sw, 4, sw, fh);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        g.setColor(Color.BLACK);
        g2d.drawRect(4, 4, sw, fh);
        g2d.drawRect(4 + sw, 4, sw, fh);
        g.setColor(Color.WHITE);
        g.drawString(txt, tx - 1, midy + fh - 1);
        g.drawString(txt, tx + 1, midy + fh - 1);
        g.drawString(txt, tx, midy + fh);
        g.drawString(txt, tx, midy + fh - 2);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
        g.drawString(txt, tx - 1, midy + fh - 2);
        g.drawString(txt, tx + 1, midy + fh);
        g.drawString(txt, tx - 1, midy + fh);
        g.drawString(txt, tx + 1, midy + fh - 2);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        g.setColor(Color.BLACK);
        g.drawString(txt, tx, midy + fh - 1);
    }

    /**
     * A 40 px orange disc in the bottom-right corner, with a grey triangle pointing up and an N,
     * marking screen-up as north.
     */
    private void drawCompass(Graphics g) {
        int width = this.getWidth();
        int height = this.getHeight();
        int fh = g.getFontMetrics().getHeight();
        int fw = g.getFontMetrics().charWidth('N');
        Graphics2D g2d = (Graphics2D) g;
        int cw = 40;
        int xc = width - cw - 4;
        int yc = height - cw - 4;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
        g2d.setColor(Color.ORANGE);
        g2d.fillOval(xc, yc, cw, cw);
        int th = cw / 4 * 3;
        int xt[] = new int[3];
        int yt[] = new int[3];
        xt[0] = xc + cw / 2;
        yt[0] = yc + 2;
        xt[1] = xc + 8;
        yt[1] = yc + th;
        xt[2] = xc + cw - 8;
        yt[2] = yc + th;
        g2d.setColor(Color.GRAY);
        g2d.fillPolygon(xt, yt, 3);
        g2d.setColor(Color.BLACK);
        g2d.drawPolygon(xt, yt, 3);
        g.drawOval(xc, yc, cw, cw);
        g.drawString("N", xc + cw / 2 - fw / 2, yc + cw / 2 + fh / 2);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
    }

    /**
     * Draws one arrow per consecutive point pair, so fewer than two points draws nothing.
     */
    private void drawGeoLines(Graphics g) {
        Arrow arrow = new Arrow();
        arrow.setColor(255, 0, 0);
        for (int i = 1; i < geolines.size(); i++) {
            Point p1 = geolines.get(i - 1);
            Point p2 = geolines.get(i);
            arrow.draw(g, scaleX(p1.getX()), scaleY(p1.getY()), scaleX(p2.getX()), scaleY(p2.getY()));
        }
    }

    /**
     * Inverts each channel. Example: black (0,0,0) becomes white (255,255,255).
     */
    private Color getContrast(Color acolor) {
        int r = acolor.getRed();
        int g = acolor.getGreen();
        int b = acolor.getBlue();
        r = 255 - r;
        g = 255 - g;
        b = 255 - b;
        return new Color(r, g, b);
    }

    /**
     * Draws every mark's text centred on its anchor, with the same halo as point labels and an
     * optional rounded background.
     */
    private void drawGeoMarks(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        Color textshadow = getContrast(gm_text_color);
        g.setFont(g.getFont().deriveFont(fontsize));
        int fh = g.getFontMetrics().getHeight();
        int midx;
        int midy;
        for (GeoMark geomark : geomarks) {
            GeoMark gm = geomark;
            midx = scaleX(gm.x);
            midy = scaleY(gm.y);
            if (gm.txt != null && gm.txt.length() > 0) {
                String txt = gm.txt;
                int wt = g2d.getFontMetrics().stringWidth(txt);
                // A background box is drawn when enabled globally or when the mark's type is at
                // least 100. A type above 100 holds a negated RGB value: scaleAndPaintLine stores
                // getRGB() * -1, and opaque colours have a negative getRGB. Example: red
                // 0xFFFF0000 is -65536, stored as 65536, and new Color(-65536) restores red.
                if (gm_background || gm.type >= 100) {
                    if (gm.type > 100) {
                        g2d.setColor(new Color(gm.type * -1));
                    } else {
                        g2d.setColor(gm_text_color);
                    }
                    g2d.fillRoundRect(midx - 6 - wt / 2, midy, wt + 12, fh + 2, 11, 11);
                    // The border uses a darker shade of the fill colour.
                    g2d.setColor(g2d.getColor().darker());
                    g2d.drawRoundRect(midx - 6 - wt / 2, midy, wt + 12, fh + 2, 11, 11);
                }
                g.setColor(textshadow);
                g.drawString(txt, midx - wt / 2 - 1, midy + fh - 1);
                g.drawString(txt, midx - wt / 2 + 1, midy + fh - 1);
                g.drawString(txt, midx - wt / 2, midy + fh);
                g.drawString(txt, midx - wt / 2, midy + fh - 2);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                g.drawString(txt, midx - wt / 2 - 1, midy + fh - 2);
                g.drawString(txt, midx - wt / 2 + 1, midy + fh);
                g.drawString(txt, midx - wt / 2 - 1, midy + fh);
                g.drawString(txt, midx - wt / 2 + 1, midy + fh - 2);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                g.setColor(gm_text_color);
                g.drawString(txt, midx - wt / 2, midy + fh - 1);
            }
            // Type 2 marks also get symbol 2, or a red dot, at the anchor.
            if (gm.type == 2) {
                if (symbols == null) {
                    g.setColor(Color.RED);
                    g.fillOval(midx - 3, midy - 3, 6, 6);
                } else {
                    g.drawImage(symbols[2], midx - 8, midy - 16, null);
                }
            }
        }
    }

    /**
     * Three passes over the shapes. First points, lines and polygons with clockwise parts; then
     * polygons without; finally, for layer 0 only, the selected shapes are drawn again so their
     * highlight sits on top. sel is false in the first two passes.
     */
    private void scaleAndPaint(Graphics2D g2d, int index) {
        if (layers[index] != null && layers[index].getType() == SHP) {
            ShapefileObj so = (ShapefileObj) layers[index];
            if (!so.getRender()) {
                return;
            }
            int type;
            boolean sel = false;
            Iterator itrShapeObjects = so.shp.getShapeObjects().iterator();
            ShapeObject obj;
            // shape types: 1 = point, 3 = polyline, 5 = polygon
            while (itrShapeObjects.hasNext()) {
                obj = (ShapeObject) itrShapeObjects.next();
                type = obj.getType();
                switch (type) {
                    case 1:
                        scaleAndPaintPoint(g2d, obj, sel, index);
                        break;
                    case 3:
                        scaleAndPaintLine(g2d, obj, index);
                        break;
                    case 5:
                        // Polygons flagged with hasClockwisePart are filled here as one path. The
                        // remaining polygons are drawn in the second pass, over these.
                        if (obj.hasClockwisePart) {
                            scaleAndPaintPolygonWithHoles(g2d, obj, sel, index);
                        }
                        break;
                }
            }
            itrShapeObjects = so.shp.getShapeObjects().iterator();
            while (itrShapeObjects.hasNext()) {
                obj = (ShapeObject) itrShapeObjects.next();
                type = obj.getType();
                if (type == 5) {
                    if (obj.hasClockwisePart == false) {
                        scaleAndPaintPolygon(g2d, obj, sel, index);
                    }
                }
            }
            // Selection IDs refer to layer 0's ID column, so only the main layer draws highlights.
            if (index == 0) {
                itrShapeObjects = so.shp.getShapeObjects().iterator();
                while (itrShapeObjects.hasNext()) {
                    obj = (ShapeObject) itrShapeObjects.next();
                    type = obj.getType();
                    sel = false;
                    if (getID(obj, 0) == selection) {
                        sel = true;
                    }
                    if (sel) {
                        switch (type) {
                            case 1:
                                scaleAndPaintPoint(g2d, obj, sel, index);
                                break;
                            case 3:
                                scaleAndPaintLine(g2d, obj, index);
                                break;
                            case 5:
                                scaleAndPaintPolygon(g2d, obj, sel, index);
                                break;
                        }
                    }
                }
            }

        }
    }

    /**
     * Draws one polyline per part, using per-ID width, shadow and label options, and may add a
     * label GeoMark for the line.
     */
    private void scaleAndPaintLine(Graphics2D g2d, ShapeObject o, int shpi) {
        ShapefileObj so = (ShapefileObj) layers[shpi];
        // Width 0 hides lines unless render_by_id can supply a width per ID.
        if (so.linewidth <= 0 && so.render_by_id == null) {
            return;
        }
        // Shapes outside the visible world rectangle are skipped.
        if (!o.intersectBounds(actual_visible_rect_world, 0)) {
            return;
        }
        int lw = so.linewidth;
        int id = getID(o, shpi);
        boolean label_matches = false;
        int ljs = -1;
        int lje = -1;
        if (so.render_by_id != null) {
            // Per-ID arrays override the layer settings only for IDs within their range. A per-ID
            // width of 0 or less hides that line.
            if (id >= 0 && id < so.render_by_id.length) {
                lw = so.render_by_id[id];
                if (lw <= 0) {
                    return;
                }
            }
        }
        if (so.namecol >= 0 && so.render_label_by_id != null) {
            if (id >= 0 && id < so.render_label_by_id.length) {
                label_matches = so.render_label_by_id[id];
            }
        }
        boolean shadow = so.lineshadow;
        if (so.shadow_by_id != null) {
            if (id >= 0 && id < so.shadow_by_id.length) {
                shadow = so.shadow_by_id[id];
            }
        }
        // The main stroke and the optional wider shadow stroke are built once and reused for every
        // part.
        BasicStroke bs = new BasicStroke(lw, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        g2d.setStroke(bs);
        BasicStroke bss = null;
        if (shadow) {
            bss = new BasicStroke(lw + 2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
        }
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, so.getTransparency()));
        int np = o.getPointCount();
        int pstart;
        int pend;
        // Part i runs from getPart(i) to just before getPart(i+1), and the last part ends at the
        // final point. Example: parts {0, 4} with 10 points give ranges 0-3 and 4-9.
        for (int i = 0; i < o.getPartCount(); i++) {
            if (i < o.getPartCount() - 1) {
                pstart = o.getPart(i);
                pend = o.getPart(i + 1) - 1;
            } else {
                pstart = o.getPart(i);
                pend = np - 1;
            }
            int ninp = pend - pstart + 1;
            int x[] = new int[ninp];
            int y[] = new int[ninp];
            int index = 0;
            double neg_tol = -12;
            for (int j = pstart; j <= pend; j++) {
                x[index] = scaleX(o.getPoint(j).getX());
                y[index] = scaleY(o.getPoint(j).getY());
                // ljs records the first vertex and lje the last whose pixel position passes
                // containsPoint with tolerance -12. The indices are point indices of the whole
                // shape, across all parts.
                if (so.namecol >= 0 && label_matches) {
                    if (actual_visible_rect_img.containsPoint(x[index], y[index], neg_tol)) {
                        if (ljs == -1) {
                            ljs = j;
                        } else {
                            lje = j;
                        }
                    }
                }
                index++;
            }
            // Map and data shaders colour by the shape; other shaders colour by ID when they hold
            // a value for it, else white. Without a shader, linecolor is used.
            if (so.shader != null) {
                if (so.shader instanceof MonoColorMapShader) {
                    g2d.setPaint(so.shader.getPaint(o));
                } else if (so.shader instanceof ShapefileDataShader) {
                    g2d.setPaint(so.shader.getPaint(o));
                } else if (so.shader.get(getID(o, shpi)) != null) {
                    g2d.setPaint(so.shader.getPaint(id));
                } else {
                    g2d.setColor(Color.WHITE);
                }
            } else {
                g2d.setColor(linecolor);
            }
            // The shadow is a darker stroke 2 px wider, drawn first so the line appears outlined.
            if (shadow) {
                Color oc = g2d.getColor();
                Color sc = oc.darker();
                g2d.setStroke(bss);
                g2d.setColor(sc);
                g2d.drawPolyline(x, y, ninp);
                g2d.setStroke(bs);
                g2d.setColor(oc);
            }
            g2d.drawPolyline(x, y, ninp);
        }
        // A label is placed only when the visible stretch is longer than a quarter of the view
        // width, capped at 5000 units. It carries the current colour as a negated RGB for
        // drawGeoMarks.
        if (ljs != -1 && lje != -1) {
            double max = (actual_visible_rect_world.getXMax() - actual_visible_rect_world.getXMin()) * 0.25;
            if (max > 5000) {
                max = 5000;
            }
            if (tool.getDist(o.getPoint(ljs).getX(),
                    o.getPoint(ljs).getY(),
                    o.getPoint(lje).getX(),
                    o.getPoint(lje).getY()) > max) {
                // The label goes on the vertex midway between the two indices. Example: ljs 4 and
                // lje 20 give n 16 and vertex 12.
                int n = Math.abs(lje - ljs);
                int nl;
                if (ljs < lje) {
                    nl = ljs + n / 2;
                } else {
                    nl = lje + n / 2;
                }
                double lx = o.getPoint(nl).getX();
                double ly = o.getPoint(nl).getY();
                String labeltxt = o.getRecord().getField(so.namecol).getValue().trim();
                GeoMark gm = new GeoMark(lx, ly, labeltxt, g2d.getColor().getRGB() * -1);
                // contains uses GeoMark.equals to skip a mark already present, since
                // paintComponent does not clear geomarks between rebuilds.
                if (!geomarks.contains(gm)) {
                    geomarks.add(gm);
                }
            }
        }
        // Restores opacity and stroke so the next shape starts from defaults.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        g2d.setStroke(stroke_1);
    }

    /**
     * Each point is a disc of diameter 2*linewidth centred on it, so linewidth 0 draws nothing.
     * Selected points also get an outline ring.
     */
    private void scaleAndPaintPoint(Graphics2D g2d, ShapeObject o, boolean selected, int shpi) {
        Iterator itrPoints = o.getPoints().iterator();
        ShapefileObj so = (ShapefileObj) layers[shpi];
        int dp2 = so.linewidth * 2;
        int dp = so.linewidth;
        if (so.shader != null) {
            if (so.shader instanceof MonoColorMapShader) {
                g2d.setPaint(so.shader.getPaint(o));
            } else if (so.shader instanceof ShapefileDataShader) {
                g2d.setPaint(so.shader.getPaint(o));
            } else if (so.shader.get(getID(o, shpi)) != null) {
                g2d.setPaint(so.shader.getPaint(getID(o, shpi)));
            } else {
                g2d.setColor(Color.WHITE);
            }
        } else {
            g2d.setColor(Color.RED);
        }
        Point pt;
        int x;
        int y;
        while (itrPoints.hasNext()) {
            pt = (Point) itrPoints.next();
            x = scaleX(pt.getX());
            y = scaleY(pt.getY());
            g2d.fillOval(x - dp, y - dp, dp2, dp2);
            g2d.setColor(Color.GREEN);
            if (selected) {
                g2d.drawOval(x - dp, y - dp, dp2, dp2);
            }
        }
    }

    /**
     * All parts go into one GeneralPath under the non-zero winding rule, so rings running opposite
     * to their enclosing ring cancel and stay unfilled, leaving holes.
     */
    private void scaleAndPaintPolygonWithHoles(Graphics2D g2d, ShapeObject o, boolean sel, int shpi) {
        if (!o.intersectBounds(actual_visible_rect_world, 0)) {
            return;
        }
        ShapefileObj so = (ShapefileObj) layers[shpi];
        if (sel) {
            g2d.setStroke(new BasicStroke(so.linewidth + 1));
        } else {
            g2d.setStroke(new BasicStroke(so.linewidth));
        }
        int np = o.getPointCount();
        int pstart;
        int pend;
        // append receives sel as its connect flag, so when selected each ring is joined to the end
        // of the previous one.
        GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        for (int i = 0; i < o.getPartCount(); i++) {
            if (i < o.getPartCount() - 1) {
                pstart = o.getPart(i);
                pend = o.getPart(i + 1) - 1;
            } else {
                pstart = o.getPart(i);
                pend = np - 1;
            }
            int ninp = pend - pstart + 1;
            int x[] = new int[ninp];
            int y[] = new int[ninp];
            int index = 0;
            for (int j = pstart; j <= pend; j++) {
                x[index] = scaleX(o.getPoint(j).getX());
                y[index] = scaleY(o.getPoint(j).getY());
                index++;
            }
            path.append(new Polygon(x, y, ninp), sel);
        }
        if (so.shader != null) {
            if (so.shader instanceof MonoColorMapShader) {
                g2d.setPaint(so.shader.getPaint(o));
            } else if (so.shader instanceof ShapefileDataShader) {
                g2d.setPaint(so.shader.getPaint(o));
            } else if (so.shader.get(getID(o, shpi)) != null) {
                g2d.setPaint(so.shader.getPaint(getID(o, shpi)));
            } else {
                g2d.setColor(Color.WHITE);
            }
        } else {
            g2d.setColor(Color.lightGray);
        }
        // The fill uses the layer transparency. The outline is drawn opaque in fgcolor when
        // linewidth is above 0.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, so.getTransparency()));
        g2d.fill(path);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        if (so.linewidth > 0) {
            g2d.setColor(fgcolor);
            g2d.draw(path);
        }
        g2d.setStroke(stroke_1);
    }

    /**
     * Fills and outlines each part separately. Culling against the visible world rectangle happens
     * first.
     */
    private void scaleAndPaintPolygon(Graphics2D g2d, ShapeObject o, boolean sel, int shpi) {
        if (!o.intersectBounds(actual_visible_rect_world, 0)) {
            return;
        }
        ShapefileObj so = (ShapefileObj) layers[shpi];
        if (sel) {
            g2d.setStroke(new BasicStroke(so.linewidth + 1));
        } else {
            g2d.setStroke(new BasicStroke(so.linewidth));
        }
        int np = o.getPointCount();
        int pstart;
        int pend;
        for (int i = 0; i < o.getPartCount(); i++) {
            if (i < o.getPartCount() - 1) {
                pstart = o.getPart(i);
                pend = o.getPart(i + 1) - 1;
            } else {
                pstart = o.getPart(i);
                pend = np - 1;
            }
            int ninp = pend - pstart + 1;
            int x[] = new int[ninp];
            int y[] = new int[ninp];
            int index = 0;
            for (int j = pstart; j <= pend; j++) {
                x[index] = scaleX(o.getPoint(j).getX());
                y[index] = scaleY(o.getPoint(j).getY());
                index++;
            }
            if (so.shader != null) {
                if (so.shader instanceof MonoColorMapShader) {
                    g2d.setPaint(so.shader.getPaint(o));
                } else if (so.shader instanceof ShapefileDataShader) {
                    g2d.setPaint(so.shader.getPaint(o));
                    g2d.setPaint(so.shader.getPaint(o));
                } else if (so.shader.get(getID(o, shpi)) != null) {
                    g2d.setPaint(so.shader.getPaint(getID(o, shpi)));
                } else {
                    g2d.setColor(Color.WHITE);
                }
            } else {
                g2d.setColor(Color.lightGray);
            }
            // For unselected shapes, clockwise parts are filled opaque in the background colour,
            // which cuts them out of earlier fills. Other parts use the chosen colour at the layer
            // transparency.
            if (!sel) {
                if (o.isPartClockwise[i]) {
                    g2d.setColor(bgcolor);
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                } else {
                    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, so.getTransparency()));
                }
                g2d.fillPolygon(x, y, ninp);
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                g2d.setColor(fgcolor);
            } else {
                // Selected shapes are outlined in red with no fill, so the fill from the earlier
                // pass shows through.
                g2d.setColor(Color.RED);
            }
            if (so.linewidth > 0) {
                g2d.drawPolygon(x, y, ninp);
            }
            if (sel) {
                Arrow arrow = new Arrow();
                if (o.isPartClockwise[i]) {
                    arrow.setColor(255, 0, 0);
                } else {
                    arrow.setColor(selBorderCol);
                }
                // Arrows run from vertex k to k+1 and show ring direction: red for clockwise
                // parts, selBorderCol otherwise. No arrow is drawn from the last vertex back to
                // the first.
                for (int k = 0; k < x.length - 1; k++) {
                    arrow.draw(g2d, x[k], y[k], x[k + 1], y[k + 1]);
                }
            }
        }
        g2d.setStroke(stroke_1);
    }

    /**
     * Parses the idcol field as an int. A field index out of range or non-numeric text yields -99.
     */
    private int getID(ShapeObject o, int index) {
        ShapefileObj so = (ShapefileObj) layers[index];
        int result;
        try {
            result = Integer.parseInt(o.getRecord().getField(so.idcol).getValue());
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            result = -99;
        }
        return result;
    }

    /**
     * World to pixel: round(scale*zoom*(x - xoffset + movex)) + centerx. Example: scale 0.4, zoom
     * 1, xoffset 1000, movex 0, centerx 0 map x = 1500 to pixel 200.
     */
    private int scaleX(double x) {
        double sz = scale * zoom;
        return (int) Math.round(sz * (x - xoffset + movex)) + centerx;
    }

    /**
     * Y is flipped, so a larger world y gives a smaller pixel row. Example: yoffset 5000, scale
     * 0.4, zoom 1, movey 0, centery 100 map y = 4500 to row 300.
     */
    private int scaleY(double y) {
        double sz = scale * zoom;
        return (int) Math.round(sz * (yoffset - y + movey)) + centery;
    }

    /**
     * Get real X (coordinate).
     *
     * @param x screen pixel coordinate
     */
    public double rescaleImageX(int x) {
        // Inverse of scaleX: (x - centerx)/sz - movex + xoffset. With the numbers at scaleX, pixel
        // 200 gives (200 + 400)/0.4 = 1500. A round trip is exact only up to the rounding in
        // scaleX.
        x = x - centerx;
        double sz = scale * zoom;
        return (x - sz * movex + sz * xoffset) / (sz);
    }

    /**
     * Get real Y (coordinate).
     *
     * @param y screen pixel coordinate
     */
    public double rescaleImageY(int y) {
        // Inverse of scaleY: yoffset + movey - (y - centery)/sz. With the numbers at scaleY, row
        // 300 gives 5000 - 200/0.4 = 4500.
        y = y - centery;
        double sz = scale * zoom;
        return (y - sz * movey - sz * yoffset) / (-sz);
    }

    @Override
    public void repaint() {
        // Repaint requests from this class's setters pass through here and are dropped while
        // renderAll is false.
        if (renderAll) {
            super.repaint();
        }
    }

    @Override
    public MapRenderer clone() {
        // Builds a separate renderer with the same view and content. Layers and geo marks are
        // cloned, and geo point rows and line points are copied into new lists. The buffer and
        // colour objects are shared.
        MapRenderer clone = new MapRenderer(maxlayers);
        // Size is set first, so the render bounds computed at the end use the same pixel
        // dimensions.
        clone.setSize(this.getWidth(), this.getHeight());
        clone.zoom = this.zoom;
        clone.xoffset = this.xoffset;
        clone.yoffset = this.yoffset;
        clone.scale = this.scale;
        clone.centerx = this.centerx;
        clone.centery = this.centery;
        clone.movex = this.movex;
        clone.movey = this.movey;
        clone.bgcolor = this.bgcolor;
        clone.gm_text_color = this.gm_text_color;
        clone.buffer = this.buffer;
        clone.fgcolor = this.fgcolor;
        clone.selBorderCol = this.selBorderCol;
        clone.selBorderCol = this.selBorderCol;
        clone.selection = this.selection;
        clone.points = this.points;
        // Replaces the layer array made by the constructor with one of the source's length, filled
        // with cloned layers.
        clone.layers = new MapLayer[this.layers.length];
        for (int i = 0; i < this.layers.length; i++) {
            if (this.layers[i] != null) {
                clone.layers[i] = this.layers[i].clone();
            }
        }
        System.arraycopy(this.render_ord, 0, clone.render_ord, 0, this.render_ord.length);
        if (this.geopoints == null) {
            clone.geopoints = null;
        } else {
            clone.geopoints = new ArrayList<>();
            for (ArrayList<Object> geopoint : this.geopoints) {
                ArrayList<Object> row = new ArrayList<>();
                ArrayList row_gp = geopoint;
                // Row elements are the same objects; only the row lists are new.
                for (Object row_gp1 : row_gp) {
                    row.add(row_gp1);
                }
                clone.geopoints.add(row);
            }
        }
        if (this.geomarks == null) {
            clone.geomarks = null;
        } else {
            clone.geomarks = new ArrayList<>();
            for (GeoMark geomark : this.geomarks) {
                clone.geomarks.add(geomark.clone());
            }
        }
        if (this.geolines == null) {
            clone.geolines = null;
        } else {
            clone.geolines = new ArrayList<>();
            for (Point geoline : this.geolines) {
                clone.geolines.add(new Point(geoline.getX(), geoline.getY()));
            }
        }
        if (this.selObject == null) {
            clone.selObject = null;
        } else {
            // setSel rebuilds selObject from the clone's own layer 0, so the layers must already
            // be copied. It also requests a repaint.
            clone.setSel(this.selection);
        }
        if (this.moi == null) {
            clone.moi = null;
        } else {
            clone.moi = this.moi.clone();
        }
        clone.drawcompass = this.drawcompass;
        clone.drawlegend = this.drawlegend;
        clone.drawscale = this.drawscale;
        clone.drawinfo = this.drawinfo;
        clone.gm_background = this.gm_background;
        clone.tool_id = this.tool_id;
        clone.tool_x = this.tool_x;
        clone.tool_y = this.tool_y;
        clone.paintborder = this.paintborder;
        // The clone gets the default symbols, not custom ones set with setSymbols.
        clone.loadSymbols();
        clone.draw_points_lables_only = this.draw_points_lables_only;
        clone.fontsize = this.fontsize;
        clone.isDrawingBounds = this.isDrawingBounds;
        clone.isDrawingMeassure = this.isDrawingMeassure;
        clone.bx1 = this.bx1;
        clone.bx2 = this.bx2;
        clone.by1 = this.by1;
        clone.by2 = this.by2;
        clone.gp_labes = this.gp_labes;
        clone.renderAll = this.renderAll;
        clone.need_repaint = this.need_repaint;
        // The visible areas are computed from the clone's copied view state rather than shared
        // with the source.
        clone.actual_visible_rect_world = clone.getRenderBounds();
        clone.actual_visible_rect_img = clone.getRenderBoundsImage();
        return clone;
    }
}
