/*
 * Provides the map window's toolbar and coordinate display, and turns mouse input on the
 * MapRenderer into map actions that depend on the selected mode toggle. The constructor registers
 * this panel as mouse, motion and wheel listener on the renderer. A drag runs through mousePressed
 * (stores the start pixel), mouseDragged (updates the rubber band) and mouseReleased (zoom, pan or
 * end of measure), so press must come before the other two. Single clicks select objects, open an
 * info window with attribute and raster statistics, or store a new point through the optional JDBC
 * connection. Buttons route through actionPerformed by action command, and all of them are ignored
 * while the renderer has no main shapefile.
 */
package gis.gui;

import Database.BasicQueries;

import com.lowagie.text.DocumentException;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import gis.ClippingTools.PolyConverter;
import gis.map.MapRenderer;
import gis.map.PDFMapCreator;
import gis.raster.GridASCII;
import gis.raster.RasterTools;
import gis.shapefile.Point;
import gis.shapefile.RecordField;
import gis.shapefile.ShapeObject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import tools.ClipboardUtils;

public class ToolBar extends javax.swing.JPanel implements MouseListener, MouseMotionListener, ActionListener, MouseWheelListener{
    private final MapRenderer sfr;
    /**
     * Image pixel position of the last mouse press. Drag, zoom-on-release and pan all measure from
     * it.
     */
    private int x1,y1;
    /**
     * End pixel of a zoom rectangle, set only when the zoom tool is released.
     */
    private int x2,y2;
    
    private JButton b_reset;
    private JButton b_zoomsel;
    private JButton b_zoomin;
    private JButton b_zoomout;
    private JButton b_copy;
    private JButton b_pdf;
    
    /**
     * Makes the mode toggles mutually exclusive, so the if/else chains in the mouse handlers see
     * at most one mode selected.
     */
    private ButtonGroup bg;
    private JToggleButton ma_pan;
    private JToggleButton ma_zoom;
    private JToggleButton ma_select;
    private JToggleButton ma_meassure;
    private JToggleButton ma_info;
    private JToggleButton ma_add;
    
    /**
     * Optional list kept in step with the map selection; a null list simply skips the sync.
     */
    private final JList list; 
    
    /**
     * US-locale formatter for coordinates and values, limited to two fraction digits: 1234.5678 is
     * shown as "1,234.57".
     */
    private final NumberFormat nf;
    
    private JLabel lx,ly;
    private JLabel l_raster;
    
    private JPanel panelcoordinates;
    private JToolBar paneltools;
    
    /**
     * Database connection for storing added points; while it is null, the add-point tool asks for
     * input but stores nothing.
     */
    private Connection con;
    /**
     * World coordinates under the mouse at its last move, exposed through getActX and getActY.
     */
    private double actx;
    private double acty;  
    private double wx;
    private double wy;
    /**
     * Raster of the first layer in render order, refreshed on every mouse move while such a raster
     * exists.
     */
    private GridASCII grid;
    /**
     * Choices for a new point's type. Only the first character of the chosen entry is parsed as
     * the stored integer type, so each entry must start with a single digit.
     */
    private final String[] types  = new String[] {
        "0 Hochsitz",
        "1 Polter",
        "2 Allgemein",
        "3 Habitatbaum",
        "4 FoA/ReFoe"
    };
    
    /**
     * Reused converter handed to RasterTools when collecting raster values inside a polygon.
     */
    private final PolyConverter pc = new PolyConverter();

    public ToolBar(MapRenderer r, JList synclist) {
        sfr = r;
        this.list = synclist;
        // Registering on the renderer rather than on this panel lets clicks and moves on the map
        // reach the handlers below.
        sfr.addMouseMotionListener(this);
        sfr.addMouseListener(this);
        sfr.addMouseWheelListener(this);
        sfr.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        initComponents();
        
        // Set up after initComponents, but before any mouse event can format a value with it.
        nf = NumberFormat.getInstance(Locale.US);
        
        nf.setMaximumFractionDigits(2);
    }
    
    public double getActX(){
        return this.actx;
    }
    
    public double getActY(){
        return this.acty;
    }

    /**
     * May be called at any time; the add-point tool reads the connection on each click.
     */
    public void setConnection(Connection con){
        this.con = con;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // Action buttons each get their own action command. All mode toggles share "ma_cahnged",
        // so actionPerformed only updates the cursor for them, and the mode itself is read from
        // the toggle states in the mouse handlers.
        setLayout(new BorderLayout());
        
        this.bg = new ButtonGroup();
        
        b_reset = new JButton("");
        b_reset.setActionCommand("fullextend");
        b_reset.addActionListener(this);
        b_reset.setMargin(new Insets(2,2,2,2));
        
        URL imgurl;
        imgurl = this.getClass().getResource("/resources/images/zoom_extent.png");
        b_reset.setIcon(new ImageIcon(imgurl));
        b_reset.setToolTipText("ganze Karte anzeigen");
        b_reset.setOpaque(false);
        
        b_zoomsel = new JButton("");
        b_zoomsel.setActionCommand("zoomsel");
        b_zoomsel.addActionListener(this);
        b_zoomsel.setMargin(new Insets(2,2,2,2));

        imgurl = this.getClass().getResource("/resources/images/zoom_selection.png");
        b_zoomsel.setIcon(new ImageIcon(imgurl));
        b_zoomsel.setToolTipText("zur Auswahl zoomen");
        b_zoomsel.setOpaque(false);

        b_zoomin = new JButton("");
        b_zoomin.setActionCommand("zoomin");
        b_zoomin.addActionListener(this);
        b_zoomin.setMargin(new Insets(2,2,2,2));

        imgurl = this.getClass().getResource("/resources/images/zoom_in.png");
        b_zoomin.setIcon(new ImageIcon(imgurl));
        b_zoomin.setToolTipText("vergrößern");
        b_zoomin.setOpaque(false);
        
        b_zoomout = new JButton("");
        b_zoomout.setActionCommand("zoomout");
        b_zoomout.addActionListener(this);
        b_zoomout.setMargin(new Insets(2,2,2,2));

        imgurl = this.getClass().getResource("/resources/images/zoom_out.png");
        b_zoomout.setIcon(new ImageIcon(imgurl));
        b_zoomout.setToolTipText("verkleinern");
        b_zoomout.setOpaque(false);
        
        b_copy = new JButton("");
        b_copy.setActionCommand("copy");
        b_copy.addActionListener(this);
        b_copy.setMargin(new Insets(2,2,2,2));
        b_copy.setIcon(new ImageIcon(getClass().getResource("/resources/images/copy.png")));
        b_copy.setToolTipText("in Zwischenablage kopieren");
        b_copy.setOpaque(false);
        
        b_pdf = new JButton("");
        b_pdf.setActionCommand("pdf");
        b_pdf.addActionListener(this);
        b_pdf.setMargin(new Insets(2,2,2,2));
        b_pdf.setIcon(new ImageIcon(getClass().getResource("/resources/images/pdf.png")));
        b_pdf.setToolTipText("Karte als PDF speichern");
        b_pdf.setOpaque(false);
        
        // Zoom is the initially selected mode, which matches the crosshair cursor the constructor
        // sets on the renderer.
        this.ma_zoom = new JToggleButton("");
        bg.add(ma_zoom);
        this.ma_zoom.setSelected(true);
        this.ma_zoom.setActionCommand("ma_cahnged");
        this.ma_zoom.addActionListener(this);
        this.ma_zoom.setMargin(new Insets(2,2,2,2));
        imgurl = this.getClass().getResource("/resources/images/zoom.png");
        this.ma_zoom.setIcon(new ImageIcon(imgurl));
        this.ma_zoom.setToolTipText("Zoomen");
        
        this.ma_pan = new JToggleButton("");
        bg.add(ma_pan);
        this.ma_pan.setActionCommand("ma_cahnged");
        this.ma_pan.addActionListener(this);
        this.ma_pan.setMargin(new Insets(2,2,2,2));
        imgurl = this.getClass().getResource("/resources/images/pan.png");
        this.ma_pan.setIcon(new ImageIcon(imgurl));
        this.ma_pan.setToolTipText("Verschieben");

        this.ma_select = new JToggleButton("");
        this.ma_select.setActionCommand("ma_cahnged");
        this.ma_select.addActionListener(this);
        bg.add(ma_select);
        this.ma_select.setMargin(new Insets(2,2,2,2));
        imgurl = this.getClass().getResource("/resources/images/select.png");
        this.ma_select.setIcon(new ImageIcon(imgurl));
        this.ma_select.setToolTipText("Objekt auswählen");
        
        this.ma_meassure = new JToggleButton("");
        this.ma_meassure.setActionCommand("ma_cahnged");
        this.ma_meassure.addActionListener(this);
        bg.add(ma_meassure);
        this.ma_meassure.setMargin(new Insets(2,2,2,2));
        imgurl = this.getClass().getResource("/resources/images/meassure.png");
        this.ma_meassure.setIcon(new ImageIcon(imgurl));
        this.ma_meassure.setToolTipText("Entfernungen messen");
        
        this.ma_add = new JToggleButton("");
        this.ma_add.setActionCommand("ma_cahnged");
        this.ma_add.addActionListener(this);
        bg.add(ma_add);
        this.ma_add.setMargin(new Insets(2,2,2,2));
        imgurl = this.getClass().getResource("/resources/images/point_add.png");
        this.ma_add.setIcon(new ImageIcon(imgurl));
        this.ma_add.setToolTipText("Punkt einfügen");
        
        this.ma_info = new JToggleButton("");
        this.ma_info.setActionCommand("ma_cahnged");
        this.ma_info.addActionListener(this);
        bg.add(ma_info);
        this.ma_info.setMargin(new Insets(2,2,2,2));
        imgurl = this.getClass().getResource("/resources/images/info.png");
        this.ma_info.setIcon(new ImageIcon(imgurl));
        this.ma_info.setToolTipText("Objekt auswählen und Info zeigen");
        
        this.lx = new JLabel("x"); lx.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.ly = new JLabel("y"); ly.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.l_raster = new JLabel("raster"); this.l_raster.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);

        paneltools = new JToolBar();
        paneltools.setOpaque(false);
        
        panelcoordinates = new JPanel();
        panelcoordinates.setOpaque(false);
        // Three rows, one each for the x label, the y label and the raster label.
        panelcoordinates.setLayout(new GridLayout(3,1));
        
        paneltools.add(this.ma_pan);
        paneltools.add(this.ma_select);
        paneltools.add(this.ma_info);
        paneltools.add(this.ma_zoom);        
        paneltools.add(this.ma_add); 
        paneltools.add(this.ma_meassure);
        paneltools.add(b_reset);
        paneltools.add(b_zoomsel);
        paneltools.add(b_zoomin);
        paneltools.add(b_zoomout);
        paneltools.add(b_copy);
        paneltools.add(b_pdf);
        
        panelcoordinates.add(lx);panelcoordinates.add(ly);panelcoordinates.add(this.l_raster);
        
        // Tools sit in the center and the coordinate labels above them.
        add(paneltools,BorderLayout.CENTER);
        add(panelcoordinates,BorderLayout.NORTH);
    }
    
    /**
     * {@inheritDoc}
     * current coordinates of the mousposition will be calculated and provided on this event
     */
    @Override
    public void mouseMoved(MouseEvent me) {
        // Converts the mouse pixel into map coordinates with the renderer's current view
        // transform.
        actx = sfr.rescaleImageX(me.getX());
        acty = sfr.rescaleImageY(me.getY());

        lx.setText("Rechts: " + nf.format(actx));
        ly.setText("Hoch: " + nf.format(acty));
        // Raster info is only read from the first layer in render order; if that layer has no
        // grid, the label says so.
        if(sfr.getGridASCII(sfr.getRenderOrder()[0]) != null){
            wx = sfr.rescaleImageX(me.getX());
            wy = sfr.rescaleImageY(me.getY());
            grid = sfr.getGridASCII(sfr.getRenderOrder()[0]);
            // Shows the raster value at the mouse and the column/row indices of the grid cell that
            // contains it.
            l_raster.setText("Rastervalue: " + nf.format(grid.getValueAtXY(wx, wy)) + " (" + grid.getIndexForWorldX(wx) + "," + grid.getIndexForWorldY(wy) + ")");
        }else{
            l_raster.setText("keine Rasterdaten");
        }

    }
    
    /**
     * {@inheritDoc}
     * WHEN THE ZOOM OR MEASURE TOOL IS ON THEN A RECTANGLE WILL BE DRAWN
     */
    @Override
    public void mouseDragged(MouseEvent me) {
        // Redraws the rubber band from the press point to the current pixel; other modes ignore
        // dragging.
        if(ma_zoom.isSelected() || ma_meassure.isSelected())sfr.setDrawingBounds(x1, y1, me.getX(), me.getY());
    }
    
    /**
     * {@inheritDoc}
     * outside the image
     */
    @Override
    public void mouseExited(MouseEvent me) {
    }
    
    /**
     * {@inheritDoc}
     * inside the image
     */
    @Override
    public void mouseEntered(MouseEvent me) {
    }

    /**
     * {@inheritDoc}
     * the selected map section of following tools will be calculated here:
     * - zoom
     * - pan
     */
    @Override
    public void mouseReleased(MouseEvent me) {
        // Only the tool that was active at release is handled, so switching modes mid-drag changes
        // which action runs.
        if(ma_zoom.isSelected()){
            x2 = me.getX();
            y2 = me.getY();
            // Drawing of the rectangle is switched off before zooming, so the overlay does not
            // persist into the new view.
            sfr.setIsDrawingBounds(false);
            sfr.zoomToImageBounds(x1, y1, x2, y2);
        }else if(ma_meassure.isSelected()){
            sfr.setIsDrawingMeassure(false);
            sfr.repaint();
        }else if(ma_pan.isSelected()){
            // Moves the view center against the drag vector. On an 800x600 map, dragging from
            // (100,100) to (150,120) gives dx=50 and dy=20, so the new center image point is
            // (400-50, 300-20) = (350, 280).
            sfr.centerToImagePoint(sfr.getWidth() /2 - (me.getX() - x1), sfr.getHeight() /2 - (me.getY() - y1));
        }
    }
    
    /**
     * {@inheritDoc}
     * just the information will be stored
     */
    @Override
    public void mousePressed(MouseEvent me) {
        // Stored for every mode, because zoom, measure and pan all read it later.
        x1 = me.getX();
        y1 = me.getY();
        if(ma_zoom.isSelected()){
            sfr.setIsDrawingBounds(true);
        }else if(ma_meassure.isSelected()){
            sfr.setIsDrawingMeassure(true);
        }
    }
    
    /**
     * {@inheritDoc}
     * calculates the selected object on the map
     */
    @Override
    public void mouseClicked(MouseEvent me) {
        // Select and info both update the selection first; only info then goes on to build the
        // detail text.
        if(ma_select.isSelected() || ma_info.isSelected()){
            sfr.setSelByImageCoordinates(me.getX(),me.getY());
            // Scrolls the list to the selected entry so both views show the same object.
            if(list != null)list.setSelectedValue(sfr.getSel(), true);
            if(sfr.getSelObject() != null) if(ma_info.isSelected()){
                ArrayList<ShapeObject> o= sfr.getSelObject();
                // An empty selection (a click on no object) ends here without opening an info
                // window.
                if(o.isEmpty()){
                    return;
                }
                double area = o.get(0).getArea();
                String value = "n.d";
                if(sfr.getShader(0) != null){
                    // Shader values keyed by the selection are formatted as numbers when they are
                    // Double, and shown via toString otherwise; "n.d" remains when there is no
                    // shader or value.
                    if(sfr.getShader(0).get(sfr.getSel()) instanceof Double)value = nf.format((Double) sfr.getShader(0).get(Integer.valueOf(sfr.getSel())));
                    else if(sfr.getShader(0).get(sfr.getSel()) != null)value = sfr.getShader(0).get(sfr.getSel()).toString();
                }
                
                String txt = "Fläche: " + sfr.getSel() + "\nFlächengrößsse: " + nf.format(area) + "\nShader-Wert: " + value;
                // Appends every attribute field of the first selected object as a name: value
                // line.
                ArrayList fileds = o.get(0).getRecord().getFields();
                
                for(int i = 0; i < o.get(0).getRecord().getFieldCount(); i++){
                    RecordField field = (RecordField) fileds.get(i);
                    txt += "\n" + field.getName() + ": " + field.getValue();
                }
                if(sfr.getGridASCII(sfr.getRenderOrder()[0]) != null){
                    txt += "\nRasterdaten: \n";
                    
                    RasterTools rt = new RasterTools();
                    int ot = o.get(0).getType();
                    // shape type 5: polygon
                    if(ot  == 5){
                        // Each returned entry is read as [weight, value]. The loop below prints
                        // every entry and keeps a weighted mean plus the min and max of the
                        // values.
                        ArrayList<double[]> rasterv = rt.getAllRasterValuesInPolygonHighRes(o.get(0), sfr.getGridASCII(sfr.getRenderOrder()[0]), pc);
                        
                        // Weighted mean = sum(weight*value)/sum(weight). For entries [0.5, 10] and
                        // [1.5, 20], that is (5 + 30) / 2 = 17.5, with min 10 and max 20.
                        double avg = 0;
                        double weight = 0;
                        double max = Double.NEGATIVE_INFINITY;
                        double min = Double.POSITIVE_INFINITY;
                        for(double[] rasterv1 : rasterv){
                            txt += Arrays.toString(rasterv1) + "\n";
                            
                            if(rasterv1[1] > max)max = rasterv1[1];
                            if(rasterv1[1] < min)min = rasterv1[1];
                            avg += rasterv1[0] * rasterv1[1];
                            weight += rasterv1[0];
                        }
                        // The division and the summary line are skipped when the polygon hit no
                        // raster cells.
                        if(!rasterv.isEmpty()){
                            avg /= weight;
                            txt += "\nMittelwert " + nf.format(avg) + "\nMin/Max: " + nf.format(min) + " / " + nf.format(max) + " weight: " + weight;
                        }
                    }
                    // shape type 1: point
                    if(ot  == 1){
                        // A point shape only reports the raster value at its first coordinate.
                        Point pl = o.get(0).getPoint(0);
                        txt += "\t" + sfr.getGridASCII(sfr.getRenderOrder()[0]).getValueAtXY(pl.getX(), pl.getY());
                    }
                }
                
                new GISInfoFrame("Info (" + sfr.getSel() + ")",txt).setVisible(true);
            }
        }else if(ma_add.isSelected()){
            // The clicked pixel is converted to map coordinates before the dialogs open, so the
            // stored position is where the user clicked.
            double x = sfr.rescaleImageX(me.getX());
            double y = sfr.rescaleImageY(me.getY());
            String actualType = (String)JOptionPane.showInputDialog(SwingUtilities.getWindowAncestor(this),
                    "Punkttyp:\nx: " + x + "\n" + "y: " + y + ")",
                    "Add a point",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    this.types, this.types[0]);
            
            if( actualType != null){
                // Takes the leading digit of the chosen type string as the numeric type.
                int t = Integer.parseInt(actualType.substring(0, 1));
                String label = JOptionPane.showInputDialog(SwingUtilities.getWindowAncestor(this),
                        "Beschriftung :", 
                        "Label", 
                        JOptionPane.QUESTION_MESSAGE);
                // Cancelling the label dialog, or having no connection, drops the point without
                // any message.
                if(this.con != null && label != null){
                    try {
                        System.out.println("type of new point " + actualType + " int:" + t);
                        BasicQueries bq = new BasicQueries(this.con);
                        // Point numbering: a newly created table starts at 1. Otherwise the next
                        // number is max(point_no)+1, and 0 is used when the query yields null, as
                        // on an empty table.
                        int no = 1;
                        if(!bq.existsTable("gis_points")){
                            bq.makeTable("gis_points", "point_no INT, x FLOAT, y FLOAT, type SMALLINT, label VARCHAR(100)");
                        }else{
                            Object ob = bq.getSingleDataByStatement("SELECT max(point_no)+1 FROM gis_points");
                            if(ob != null){
                                no = (Integer)ob;
                            }else{
                                no = 0;
                            }
                        }
                        // Parameters are bound in column order: number, x, y, type, label. The
                        // try-with-resources closes the statement even if the insert fails.
                        try (PreparedStatement insert = this.con.prepareStatement("INSERT INTO gis_points (point_no,x,y,type,label) VALUES(?, ?, ?, ?, ?)")) {
                            insert.setInt(1, no);
                            insert.setDouble(2, x);
                            insert.setDouble(3, y);
                            insert.setInt(4, t);
                            insert.setString(5, label);
                            insert.executeUpdate();
                        }
                        // Reloads all stored points into the renderer, so the new point is drawn
                        // together with the existing ones.
                        sfr.setGeoPoints(bq.getDataByStatementAsList("SELECT * FROM gis_points"));   
                    } catch (SQLException ex) {
                        Logger.getLogger(ToolBar.class.getName()).log(Level.SEVERE, "", ex);
                    }
                }
            }   
        }
    }
    
    /**
     * {@inheritDoc}
     * the selected function will be executed
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Every command, including the mode-change cursor update, is ignored until a main
        // shapefile is loaded.
        if(sfr.getMainShapeFileObj()!= null){
            String cmd = e.getActionCommand();
            if(cmd.compareTo("pdf") == 0){

                    String[] dps = {"A4", "A3",  "A2",  "A1",  "A0"};
                    String pagesize = (String)JOptionPane.showInputDialog(SwingUtilities.getWindowAncestor(this),
                            "Auflösung",
                            "PDF",
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            dps, dps[0]);
                    // Cancelling the page size choice aborts the export before the file chooser
                    // opens.
                    if(pagesize == null)return;
                    // The chosen name such as "A3" is looked up as an iText page size rectangle.
                    Rectangle ps = PageSize.getRectangle(pagesize);
                    
                    JFileChooser fc = new JFileChooser();
                    fc.setFileFilter(new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().toLowerCase().
                                endsWith(".pdf");

                    }

                    @Override
                    public String getDescription() {
                        return "PDF";
                    }
                    });
                    int returnVal = fc.showSaveDialog(this);
                    
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = fc.getSelectedFile();
                        PDFMapCreator pdfc = new PDFMapCreator();
                        try {
                            // The wait cursor is reset on both the success path and the error
                            // path, so a failed export does not leave it in place.
                            SwingUtilities.getWindowAncestor(this).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            pdfc.createAndSave(file, ps, 1, sfr, false);
                            SwingUtilities.getWindowAncestor(this).setCursor(Cursor.getDefaultCursor());
                        } catch (DocumentException | IOException ex) {
                            SwingUtilities.getWindowAncestor(this).setCursor(Cursor.getDefaultCursor());
                            Logger.getLogger(ToolBar.class.getName()).log(Level.SEVERE, "", ex);
                            JOptionPane.showMessageDialog(
                                SwingUtilities.getWindowAncestor(this), 
                                "Fehler beim Erstellen/Speichern des PDF-Documents!\nDatails zu diesem Fehler sind im LOg zu finden.", 
                                "PDF", JOptionPane.ERROR_MESSAGE);        
                        }
                    } 
            }else if(cmd.compareTo("zoomsel") == 0){
                sfr.zoomToObject(sfr.getSelObject());
            }else if(cmd.compareTo("fullextend") == 0){
                sfr.centerToFullMap();
            }else if(cmd.compareTo("zoomin") == 0){
                // Zoom buttons change the zoom factor by a fixed 0.1 step and repaint; the mouse
                // wheel does the same.
                sfr.setZoom(sfr.getZoom() + .1);
                sfr.repaint();
            }else if(cmd.compareTo("zoomout") == 0){
                sfr.setZoom(sfr.getZoom() - .1);
                sfr.repaint();
            }else if(cmd.compareTo("copy") == 0){
                ClipboardUtils.setContents(sfr.getBuffer(), null);
            }else if(cmd.compareTo("ma_cahnged") == 0){
                // Crosshair for tools that pick a precise point, the default cursor for selection,
                // and a move cursor for panning.
                if(ma_zoom.isSelected() || ma_meassure.isSelected() || ma_add.isSelected())sfr.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
                else if(ma_select.isSelected() || ma_info.isSelected())sfr.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                else if(ma_pan.isSelected())sfr.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // Only single wheel notches (rotation -1 or 1) zoom; any other rotation value, such as a
        // fast multi-notch turn, is ignored.
        switch(e.getWheelRotation()){
            case -1:
                sfr.setZoom(sfr.getZoom() + .1);
                sfr.repaint();
            break;
            case 1:
                sfr.setZoom(sfr.getZoom() - .1);
                sfr.repaint();
            break;
        }
    }
}
