/*
 * Shows a MapRenderer map with a control header for the main shapefile layer, for added layers
 * (shapefiles, geo images, ASCII grids), for a database point layer, and buttons that fill GIS
 * tables through writer threads. The constructor builds the widgets, registers this panel as
 * action and change listener, and creates the renderer, toolbar, theme panel and layer dialog;
 * setProjctData then loads the main shapefile and any saved settings file. Renderer layer 0 is the
 * main shapefile and added shapefiles follow from index 1. sec_shp_path, bgimg_path and grid_path
 * record what was added, so saveActualSettings can write a seven-line semicolon-separated file
 * that loadSettings replays in the same order. Both listener methods dispatch on the event source,
 * and jComboBox5 picks the layer that the second control row edits.
 */
package gui;

import Database.BasicQueries;

import gis.gui.ToolBar;
import gis.gui.WPThemeCB;
import gis.gui.WPThemePanel;
import gis.map.MapLayer;
import gis.map.MapRenderer;
import gis.map.Shader;
import gis.neighbourhood.BoundingBoxWriter;
import gis.neighbourhood.CentroidWriter;
import gis.neighbourhood.NeighbourWriter;
import gis.raster.GeoJpeg;
import gis.raster.GeoPNG;
import gis.raster.GeoTIF;
import gis.raster.GridASCII;
import gis.raster.SlopeAspectWriter;
import gis.raster.SouthAspectWriter;
import gis.raster.StandGroupedGridValuesWriter;
import gis.raster.StandMeanWriter;
import gis.shader.BoolMapShader;
import gis.shader.ClassMapShader;
import gis.shader.MonoColorMapShader;
import gis.shader.ShaderClass;
import gis.shader.ShapefileDataShader;
import gis.shader.SmoothValueMapShader;
import gis.shapefile.ShapeDescibtor;
import gis.shapefile.Shapefile;
import gis.shapefile.ShapefileObj;
import gis.shapefile.TableDescriptor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import swap.ProjectData;
import swap.WPEngine;

/**
 * Acts as the single ActionListener and ChangeListener for almost every control it owns, so each
 * handler must compare the event source with the control fields to find out which widget fired.
 */
public class GISPanel extends JPanel implements ActionListener, ChangeListener {

    /**
     * Shared with ToolBar, WPThemePanel and StandTabViewFrame, so layer, shader and view changes
     * made here are seen by all of them; layer index 0 is the main shapefile.
     */
    private final MapRenderer sfr;
    private final ToolBar toolbar;
    private final WPEngine engine;
    private final JList l;
    /**
     * Text built by ShapeDescibtor for the main shapefile and returned by getShapeDescribtion;
     * stays null until setShapefile has run.
     */
    private String descibtion;
    /**
     * Full paths, extension included, in the order they were passed to addBackGroundImage;
     * saveActualSettings joins them with '#'.
     */
    private ArrayList<String> bgimg_path = new ArrayList<String>();
    /**
     * Only the most recent grid file is kept; when none was chosen it stays null and is written to
     * the settings file as the text "null", which loadSettings turns back into null.
     */
    private String grid_path = null;
    /**
     * Added shapefile paths without the ".shp" suffix; saveActualSettings pairs entry i with
     * renderer layer 1 + i when it collects transparency, line width and label index.
     */
    private ArrayList<String> sec_shp_path = new ArrayList<String>();
    /**
     * Column index of the stand id in the main shapefile, passed to the renderer and to the
     * neighbour, centroid and bounding-box writers.
     */
    private int idcol;
    /**
     * Together with colorb this is the colour pair for the main shader: start and end of a
     * SmoothValueMapShader range, or the not-selected and selected colours of a BoolMapShader;
     * both are saved as RGB ints.
     */
    private Color colora = Color.BLUE;
    private Color colorb = Color.RED;
    /**
     * True while the header strip is in its compact form; setIsSmall switches it, and jButton6
     * uses it to decide between opening and disposing the layer frame.
     */
    private boolean issmall = true;
    /**
     * Theme list over the renderer's layers; it is refreshed after every change to the layer set
     * and its remove buttons report back to actionPerformed.
     */
    private final WPThemePanel themep;
    /**
     * Non-modal dialog built around the theme panel, opened by jButton14 only when it is not
     * already showing.
     */
    private final ShapefilesDialog sfd;
    private GISLayerFrame gf;
    /**
     * Set by setProjctData; when present, saving or loading settings with updatepd true stores the
     * settings file path in it, marks it changed and saves it.
     */
    private ProjectData pd;
    /**
     * Created anew each time jCheckBox4 is ticked and disposed when it is unticked.
     */
    private StandTabViewFrame llf;

    /**
     * Creates new form GISPanel
     */
    @SuppressWarnings("LeakingThisInConstructor")
    public GISPanel(JList l, WPEngine e) {
        engine = e;
        // initComponents creates every widget, so it must run before any listener is added or icon
        // set below.
        initComponents();
        jCheckBox3.addActionListener(this);
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton4.addActionListener(this);
        jCheckBox1.addActionListener(this);
        jCheckBox2.addActionListener(this);
        jCheckBox4.addActionListener(this);
        // One colour icon is shared by the two main shader colour buttons and by the two colour
        // buttons of the layer row.
        URL imgurl = getClass().getResource("/images/icons/color.png");
        jButton2.setIcon(new ImageIcon(imgurl));
        jButton16.addActionListener(this);
        jButton16.setIcon(new ImageIcon(imgurl));
        jButton17.addActionListener(this);
        jButton17.setIcon(new ImageIcon(imgurl));
        jButton3.addActionListener(this);
        jButton3.setIcon(new ImageIcon(imgurl));
        jButton6.addActionListener(this);
        imgurl = getClass().getResource("/images/icons/a_down.png");
        jButton6.setIcon(new ImageIcon(imgurl));
        jButton7.addActionListener(this);
        jButton8.addActionListener(this);
        jButton9.addActionListener(this);
        jButton10.addActionListener(this);
        jButton11.addActionListener(this);
        jButton14.addActionListener(this);
        imgurl = getClass().getResource("/images/icons/layer.png");
        jLabel5.setIcon(new ImageIcon(imgurl));
        // The renderer is created after initComponents because it is placed into jPanel10, which
        // that method builds; symbols are loaded at once to match jCheckBox1, which starts ticked.
        sfr = new MapRenderer(10);
        sfr.loadSymbols();
        this.l = l;
        // The toolbar works on the same renderer and list, and goes into the south slot of the
        // BorderLayout that initComponents set for this panel.
        toolbar = new ToolBar(sfr, l);
        jPanel10.add(sfr, BorderLayout.CENTER);
        add(toolbar, BorderLayout.SOUTH);
        // Combo, slider and spinner listeners are added only after initComponents, so the models
        // and values it sets do not reach the handlers; jComboBox1 gets no listener here.
        jComboBox2.addActionListener(this);
        jComboBox3.addActionListener(this);
        jComboBox4.addActionListener(this);
        jComboBox5.addActionListener(this);
        jSlider1.addChangeListener(this);
        jSlider2.addChangeListener(this);
        jSpinner1.addChangeListener(this);
        jSpinner2.addChangeListener(this);
        // The theme panel needs the renderer, which is why it is created only after the renderer
        // exists; the dialog has no owner window.
        themep = new WPThemePanel(sfr);
        sfd = new ShapefilesDialog(null, false, themep);
        // Actions from the theme panel come back to this panel; the remove buttons in its
        // WPThemeCB rows are handled by the generic JButton branch at the end of actionPerformed.
        themep.setActionListener(this);
    }

    /**
     * Returns the renderer itself, not a copy, so callers act on the same map the panel shows.
     */
    public MapRenderer getShapefileReader() {
        return sfr;
    }

    /**
     * Compact mode puts jPanel6 back at the north side of this panel at 300x56 and shows the icon
     * strip jPanel7; large mode takes jPanel6 off this panel, hides the strip and enlarges it to
     * 930x260. Component 0 of jPanel6 is the scroll pane added first in initComponents, sized 4
     * pixels smaller than its parent in both modes. revalidate is needed because components were
     * added or removed.
     */
    public void setIsSmall(boolean im) {
        issmall = im;
        if (issmall) {
            jPanel6.setPreferredSize(new Dimension(300, 56));
            jPanel6.getComponent(0).setPreferredSize(new Dimension(300, 52));
            add(jPanel6, BorderLayout.NORTH);
            jPanel7.setVisible(true);
        } else {
            remove(jPanel6);
            jPanel7.setVisible(false);
            jPanel6.setPreferredSize(new Dimension(930, 260));
            jPanel6.getComponent(0).setPreferredSize(new Dimension(880, 256));
        }
        revalidate();
    }

    /**
     * shpid must parse as an int, otherwise NumberFormatException ends the call before the
     * shapefile loads. The stored data is replaced only after the shapefile loaded, and an empty
     * lastgissettings means no settings file; loading passes updatepd false, so the same path is
     * not written back.
     */
    public void setProjctData(ProjectData pd) throws Exception {
        setShapefile(pd.shpfile, Integer.parseInt(pd.shpid));
        this.pd = pd;
        if (pd.lastgissettings.compareTo("") != 0) {
            loadSettings(new File(pd.lastgissettings), false);
        }
    }

    /**
     * Loads the main shapefile into layer 0 and resets the controls that depend on it. The ".shp"
     * suffix is cut because Shapefile receives the base path, for example "/data/stands.shp"
     * becomes "/data/stands".
     */
    private void setShapefile(String path, int idcol) throws Exception {
        String sp = path;
        this.idcol = idcol;
        if (sp.toLowerCase().trim().endsWith(".shp")) {
            sp = path.substring(0, path.length() - 4);
        }
        System.out.println("trying to load shapefile: " + sp);
        Shapefile sf = new Shapefile(sp);
        int nf = sf.getTableDescription().getFieldCount();
        ArrayList<String> fields = new ArrayList<>();
        // The label combo starts with a placeholder entry, so table field i sits at combo index i
        // + 1; the jComboBox2 handler subtracts 1 and gives -1 for the placeholder.
        fields.add("keine Labels");
        for (int i = 0; i < nf; i++) {
            fields.add(sf.getTableDescription().getTableDescriptor(i).getName());
        }
        jComboBox2.setModel(new DefaultComboBoxModel<>(fields.toArray(new String[fields.size()])));
        System.out.println("n in shp: " + sf.getShapeObjectCount());
        sfr.setMainShapeFile(sf, idcol);
        // Maps the 0..100 slider to an alpha of 0.0..1.0, for example 75 gives 0.75 for layer 0.
        double a = jSlider1.getValue() / (double) 100;
        sfr.setLayerAlpha(a, 0);
        sfr.setShader(engine.getBTSchaderActualVariant(), 0);
        descibtion = new ShapeDescibtor().DescribeShape(sf);
        // The toolbar gets the engine's source connection each time a main shapefile is set.
        toolbar.setConnection(engine.sourcecon);
        BasicQueries bq = engine.getBasicQueries();
        // If the point table already exists, the points are shown and the display checkbox is
        // ticked to match.
        if (bq.existsTable("gis_points")) {
            sfr.setGeoPoints(bq.getDataByStatementAsList("SELECT * FROM gis_points"));
            jCheckBox3.setSelected(true);
        }
        // The theme panel is rebuilt so it lists the new main layer.
        themep.setThemes(sfr.getAllLayers());
    }

    /**
     * loadSettings passes false, keeping layer 0 and clearing background images, added layers and
     * geo marks.
     */
    public void removeAllGISData(boolean withmainshape) {
        if (withmainshape) {
            sfr.removeLayer(0);
        }
        removeBackGroundImage();
        removeAllSecondaryLayers();
        sfr.removeAllGeoMArks();
    }

    /**
     * Stores the path without ".shp" so that loadSettings can add the suffix back when it checks
     * that the file exists; IOException from reading the shapefile goes to the caller.
     */
    private void addShp(String path) throws IOException {
        String sp = path;
        if (sp.toLowerCase().trim().endsWith(".shp")) {
            sp = sp.substring(0, sp.length() - 4);
        }
        sec_shp_path.add(sp);
        System.out.println("trying to load sec. shapefile: " + sp);
        Shapefile sf = new Shapefile(sp);
        System.out.println("n in sec. shp: " + sf.getShapeObjectCount());
        // The layer is appended to the renderer; updateComboBox5 then makes it the selected layer
        // of the layer row.
        sfr.addShapeFile(sf, -1);
        updateComboBox5();
    }

    /**
     * Rebuilds both the theme panel and the layer combo from the renderer's layer list and selects
     * the last, newest entry; that selection fires the jComboBox5 branch of actionPerformed, which
     * loads the layer's settings into the row controls.
     */
    private void updateComboBox5() {
        themep.setThemes(sfr.getAllLayers());
        themep.repaint();
        ArrayList<MapLayer> v = sfr.getAllLayers();
        jComboBox5.setModel(new javax.swing.DefaultComboBoxModel<>(v.toArray(new MapLayer[v.size()])));
        jComboBox5.setSelectedIndex(v.size() - 1);
    }

    /**
     * Clears the recorded shapefile paths and empties the layer combo; bgimg_path and grid_path
     * are left as they are.
     */
    public void removeAllSecondaryLayers() {
        sec_shp_path.clear();
        if (sfr != null) {
            sfr.removeAllLayers(false);
        }
        themep.setThemes(sfr.getAllLayers());
        themep.repaint();
        jComboBox5.setModel(new javax.swing.DefaultComboBoxModel<>(new MapLayer[0]));
    }

    public void removeBackGroundImage() {
    }

    /**
     * The full path with extension is recorded before the extension is cut, and the Geo image
     * types receive the base path, for example "/maps/ortho.tif" gives GeoTIF("/maps/ortho"). The
     * extension test ignores case and knows only ".jpg", ".tif" and ".png"; a path with another
     * ending is still recorded but adds no image. A null path changes nothing.
     */
    public void addBackGroundImage(String path) {
        if (path != null) {
            bgimg_path.add(path);
            if (path.toLowerCase().endsWith(".jpg")) {
                path = path.substring(0, path.length() - 4);
                sfr.addGeoImage(new GeoJpeg(path));
            }
            if (path.toLowerCase().endsWith(".tif")) {
                path = path.substring(0, path.length() - 4);
                sfr.addGeoImage(new GeoTIF(path));
            }
            if (path.toLowerCase().endsWith(".png")) {
                path = path.substring(0, path.length() - 4);
                sfr.addGeoImage(new GeoPNG(path));
            }
            updateComboBox5();
        }
    }

    /**
     * A null path or a file that does not exist is skipped without a message, which lets
     * loadSettings pass the null grid entry straight through; the grid is read with a single space
     * as separator.
     */
    public void addGridASCII(String path) {
        if (path != null && new File(path).exists()) {
            GridASCII ng = new GridASCII(path, " ", false);
            sfr.addGridASCII(ng);
            System.out.println(ng.describe());
            updateComboBox5();
        }
    }

    /**
     * Returns the internal list itself, so the caller sees later additions and can change what
     * saveActualSettings writes.
     */
    public ArrayList<String> getBackGroundImage() {
        return bgimg_path;
    }

    public String getShapeDescribtion() {
        return descibtion;
    }

    /**
     * Passes the id to the renderer as its selection; nothing happens before the renderer exists.
     */
    public void setSelectedStandID(int id) {
        if (sfr != null) {
            sfr.setSel(id);
        }
    }

    /**
     * The two main colour buttons are enabled only for smooth-value and bool shaders, and those
     * get the current colour pair before they are installed on layer 0. Any other shader, or null,
     * disables both buttons.
     */
    public void setShader(Shader s) {
        if (sfr != null) {
            if (s instanceof SmoothValueMapShader) {
                jButton2.setEnabled(true);
                jButton3.setEnabled(true);
                SmoothValueMapShader shader = (SmoothValueMapShader) s;
                shader.setColorRange(colora, colorb);
            } else {
                if (s instanceof BoolMapShader) {
                    jButton2.setEnabled(true);
                    jButton3.setEnabled(true);
                    BoolMapShader shader = (BoolMapShader) s;
                    shader.setColorNotSel(colora);
                    shader.setColorSel(colorb);
                } else {
                    jButton2.setEnabled(false);
                    jButton3.setEnabled(false);
                }
            }
            sfr.setShader(s, 0);
        }
    }

    /**
     * Compares the exact class name, so an instance of a BoolMapShader subclass returns false
     * here, unlike an instanceof test; with no shader on layer 0 it returns false.
     */
    public boolean isBoolSchader() {
        if (sfr.getShader(0) != null) {
            String oldname = sfr.getShader(0).getClass().getName();
            if (oldname.compareTo("gis.shader.BoolMapShader") == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the shader on layer 0 by asking the engine for a fresh one of the same kind, chosen
     * by the fully qualified class name of the current shader. A smooth-value shader keeps its
     * field name and gets the colour pair back; a class shader keeps its name and class list and
     * goes through setShader, which also sets the colour buttons. Class names that match no branch
     * leave the shader unchanged, and an SQLException is shown in an error dialog.
     */
    public void refreshActualShader() {
        if (sfr != null) {
            String oldname = null;
            if (sfr.getShader(0) != null) {
                oldname = sfr.getShader(0).getClass().getName();
            }
            if (oldname == null) {
                return;
            }
            try {
                if (oldname.compareTo("gis.shader.BTMapShader") == 0) {
                    sfr.setShader(engine.getBTSchaderActualVariant(), 0);
                    return;
                } else {
                    if (oldname.compareTo("gis.shader.FixColorMapShader") == 0) {
                        // A FixColorMapShader on layer 0 is replaced by the engine's volume
                        // shader.
                        sfr.setShader(engine.getBTVolumeShaderActualVariant(), 0);
                        return;
                    } else {
                        if (oldname.compareTo("gis.shader.BTTargetDiameterMapShader") == 0) {
                            sfr.setShader(engine.getBTTargetDBHShaderActualVariant(), 0);
                            return;
                        } else {
                            if (oldname.compareTo("gis.shader.BTMapShaderAge") == 0) {
                                sfr.setShader(engine.getBTAgeShaderActualVariant(), 0);
                                return;
                            } else {
                                // Smooth-value and class shaders are handled inside this block and
                                // return; only a BoolMapShader falls through to the filter rebuild
                                // below.
                                if (oldname.compareTo("gis.shader.BoolMapShader") != 0) {
                                    if (oldname.compareTo("gis.shader.SmoothValueMapShader") == 0) {
                                        String field = sfr.getShader(0).getName();
                                        SmoothValueMapShader shader = engine.getSmoothValueMapShaderActualVariant(field);
                                        sfr.setShader(shader, 0);
                                        shader.setColorRange(colora, colorb);
                                    }
                                    if (oldname.compareTo("gis.shader.ClassMapShader") == 0) {
                                        ClassMapShader olds = (ClassMapShader) (sfr.getShader(0));
                                        String name = olds.getName();
                                        ArrayList<ShaderClass> classes = olds.getClasses();
                                        setShader(engine.getClassMapShaderActualVariant(name, classes));
                                    }
                                    return;
                                }
                                // The bool shader is rebuilt from the engine's filter over the
                                // list handed to the constructor and then coloured with the
                                // current pair.
                                sfr.setShader(engine.getSchaderFilter(l), 0);
                                BoolMapShader s = (BoolMapShader) sfr.getShader(0);
                                s.setColorNotSel(colora);
                                s.setColorSel(colorb);
                            }
                        }
                    }
                }
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(this, ex, "SQL Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Fills the neighbour, centroid and bounding-box tables for the main shapefile, then
     * optionally the elevation, slope and aspect table from a GridASCII file. Each writer thread
     * is started and joined before the next, so they run one after another while the caller waits.
     */
    public void writeNeighbourAndCentroidTable() {
        if (sfr != null) {
            Shapefile sf = sfr.getMainShapeFileObj().shp;
            if (sf != null) {
                NeighbourWriter nw = new NeighbourWriter(sf, idcol, engine.sourcecon, "gis_neighbours");
                CentroidWriter cw = new CentroidWriter(sf, idcol, engine.sourcecon, "gis_centroids");
                BoundingBoxWriter bw = new BoundingBoxWriter(sf, idcol, engine.sourcecon, "gis_boundingboxes");

                try {
                    // The wait cursor is reset in the finally block, which also shows the summary
                    // message after both a normal and an interrupted run.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    nw.start();
                    nw.join();
                    cw.start();
                    cw.join();
                    bw.start();
                    bw.join();
                } catch (InterruptedException ex) {
                    JOptionPane.showMessageDialog(null, ex, "Fehler", JOptionPane.ERROR_MESSAGE);
                    WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                } finally {
                    setCursor(Cursor.getDefaultCursor());
                    JOptionPane.showMessageDialog(null, "Tabellen erzeugt:\n\tDirekte Nachbarn\n\tPolygonschwerpunkte\n\tBoundingboxes", "GIS-Tabellen", JOptionPane.INFORMATION_MESSAGE);
                }
                // The slope and aspect step runs only when the user says an elevation grid exists
                // and then picks a file.
                int res = JOptionPane.showConfirmDialog(null, "Liegt ein Höhenmodell (GridASCII) vor?", "GIS-Tabellen", JOptionPane.YES_NO_OPTION);
                if (res == JOptionPane.YES_OPTION) {
                    JFileChooser fc = new JFileChooser();
                    fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            // The chooser lists only directories and ".grd" files, matched without
                            // regard to case.
                            return f.isDirectory() || f.getName().
                                    toLowerCase().
                                    endsWith(".grd");
                        }

                        @Override
                        public String getDescription() {
                            return "GridASCII";
                        }
                    });
                    int returnVal = fc.showOpenDialog(this);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        // A yes answer selects the exact calculation, any other answer (no or
                        // closing the dialog) the default one.
                        int hires = JOptionPane.showConfirmDialog(null, "Exaktes Berechnugsverfahren anwenden?", "GIS-Tabellen", JOptionPane.YES_NO_OPTION);
                        boolean exact = false;
                        if (hires == JOptionPane.YES_OPTION) {
                            exact = true;
                        }
                        File file = fc.getSelectedFile();
                        String ascii = file.getPath();
                        // The writer gets the query helper, the grid path, the renderer and the
                        // engine's list of all ids.
                        SlopeAspectWriter saw = new SlopeAspectWriter(engine.getBasicQueries(), ascii, sfr, engine.allIDs, exact);
                        try {
                            saw.start();
                            saw.join();
                        } catch (InterruptedException ex) {
                            WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                        }
                        JOptionPane.showMessageDialog(null, "Tabelle erzeugt:\n\tHöhe NN, Hangneigung, Hangrichtung", "GIS-Tabellen", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Fills the south exposure table from a chosen ".grd" grid; the writer thread is joined, so
     * the call returns only when it is done, and the success message appears only if the join
     * completed.
     */
    public void writeSouthAspTable() {
        if (sfr != null) {
            Shapefile sf = sfr.getMainShapeFileObj().shp;
            if (sf != null) {
                JFileChooser fc = new JFileChooser();
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().
                                toLowerCase().
                                endsWith(".grd");
                    }

                    @Override
                    public String getDescription() {
                        return "GridASCII";
                    }
                });
                int returnVal = fc.showOpenDialog(this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    String ascii = file.getPath();
                    SouthAspectWriter saw = new SouthAspectWriter(engine.getBasicQueries(), ascii, sfr, engine.allIDs);
                    try {
                        saw.start();
                        saw.join();
                        JOptionPane.showMessageDialog(null, "Tabelle erzeugt:\n\tSüdexposition", "GIS-Tabellen", JOptionPane.INFORMATION_MESSAGE);
                    } catch (HeadlessException | InterruptedException ex) {
                        WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                    }
                }
            }
        }
    }

    /**
     * Averages grid values per stand from a chosen ".grd" or ".asc" file; the writer is joined
     * before the success message is shown.
     */
    public void writeGridAvgTable() {
        if (sfr != null) {
            Shapefile sf = sfr.getMainShapeFileObj().shp;
            if (sf != null) {
                JFileChooser fc = new JFileChooser();
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().
                                toLowerCase().
                                endsWith(".grd") || f.getName().
                                toLowerCase().
                                                endsWith(".asc");
                    }

                    @Override
                    public String getDescription() {
                        return "GridASCII";
                    }
                });
                int returnVal = fc.showOpenDialog(this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    String ascii = file.getPath();

                    boolean use_grid_ids = false;

                    // A yes answer sets use_grid_ids to true; no or closing the dialog leaves it
                    // false.
                    returnVal = JOptionPane.showOptionDialog(this, "IDs aus shp verwenden?", "Gridwerte mitteln", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null, null);
                    if (returnVal == JOptionPane.YES_OPTION) {
                        use_grid_ids = true;
                    }

                    StandMeanWriter saw = new StandMeanWriter(engine.getBasicQueries(), ascii, sfr, engine.allIDs, use_grid_ids);
                    try {
                        saw.start();
                        saw.join();
                        JOptionPane.showMessageDialog(null, "Tabelle erzeugt:\n\tBestandesmittelwerte", "GIS-Tabellen", JOptionPane.INFORMATION_MESSAGE);
                    } catch (InterruptedException | HeadlessException ex) {
                        WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                    }
                }
            }
        }
    }

    /**
     * Works like writeGridAvgTable with StandGroupedGridValuesWriter, without the id question, and
     * reports the same table name when done.
     */
    public void writeGridGroupTable() {
        if (sfr != null) {
            Shapefile sf = sfr.getMainShapeFileObj().shp;
            if (sf != null) {
                JFileChooser fc = new JFileChooser();
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().
                                toLowerCase().
                                endsWith(".grd") || f.getName().
                                toLowerCase().
                                                endsWith(".asc");
                    }

                    @Override
                    public String getDescription() {
                        return "GridASCII";
                    }
                });
                int returnVal = fc.showOpenDialog(this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File file = fc.getSelectedFile();
                    String ascii = file.getPath();
                    StandGroupedGridValuesWriter saw = new StandGroupedGridValuesWriter(engine.getBasicQueries(), ascii, sfr, engine.allIDs);
                    try {
                        saw.start();
                        saw.join();
                        JOptionPane.showMessageDialog(null, "Tabelle erzeugt:\n\tBestandesmittelwerte", "GIS-Tabellen", JOptionPane.INFORMATION_MESSAGE);
                    } catch (InterruptedException | HeadlessException ex) {
                        WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                    }
                }
            }
        }
    }


    /**
     * Compares the source with each control by identity; the generic JButton branch must stay
     * last, because every specific button is also a JButton and would otherwise be taken by it.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        if (s == jCheckBox1) {
            if (sfr != null) {
                // Ticking reloads the symbols and forces a repaint; unticking removes the symbols
                // from the renderer.
                if (jCheckBox1.isSelected()) {
                    sfr.loadSymbols();
                    sfr.setRepaintNeeded(true);
                    sfr.repaint();
                } else {
                    sfr.setSymbols(null);
                }
            }
        } else if (s == jCheckBox2) {
            if (sfr != null) {
                sfr.setShowPointLabel(jCheckBox2.isSelected());
            }
        } else if (s == jCheckBox4) {
            // A new StandTabViewFrame is created on every tick and gets the checkbox; unticking
            // disposes the most recently created frame.
            if (jCheckBox4.isSelected()) {
                llf = new StandTabViewFrame(sfr, toolbar, jCheckBox4, engine);
                llf.setVisible(true);
            } else {
                llf.dispose();
            }
        } else if (s == jComboBox2) {
            if (sfr != null && sfr.getMainShapeFileObj() != null) {
                // Subtracts the placeholder entry, so the combo's first entry gives -1 and combo
                // index 3 gives field 2 on layer 0.
                int index = jComboBox2.getSelectedIndex() - 1;
                sfr.setLabelIndex(index, 0);
            }
        } else if (s == jComboBox3) {
            if (sfr != null) {
                // Works on the layer chosen in jComboBox5 and only on type 1 layers, which are
                // cast to ShapefileObj. Combo index 0 (the "ohne" entry) or -1 (nothing selected)
                // installs a green MonoColorMapShader; any other index n shades by table field n -
                // 1, for example index 2 uses field 1.
                MapLayer o = (MapLayer) jComboBox5.getSelectedItem();
                if (o != null && o.getType() == 1) {
                    ShapefileObj so = (ShapefileObj) o;
                    int index = jComboBox3.getSelectedIndex();
                    if (index <= 0) {
                        sfr.setShader(new MonoColorMapShader("MonoColorMapShader", Color.green), so);
                    } else {
                        sfr.setShader(new ShapefileDataShader(so.shp, index - 1), so);
                    }
                }
            }
        } else if (s == jComboBox4) {
            if (sfr != null) {
                MapLayer o = (MapLayer) jComboBox5.getSelectedItem();
                if (o != null && o.getType() == 1) {
                    ShapefileObj so = (ShapefileObj) o;
                    // As with the main label combo, the "ohne" entry at index 0 becomes -1.
                    int index = jComboBox4.getSelectedIndex() - 1;
                    sfr.setLabelIndex(so, index);
                }
            }
        } else if (s == jComboBox5) {
            // Loads the chosen layer's settings into the layer row. The row's listeners are
            // removed first so that setting the controls does not write back to the layer; without
            // this, resetting jComboBox3 to 0 would replace the layer's shader with the green mono
            // shader. The listeners are added again at the end.
            if (sfr != null) {
                MapLayer o = (MapLayer) jComboBox5.getSelectedItem();
                jSlider2.removeChangeListener(this);
                jSpinner1.removeChangeListener(this);
                jComboBox3.removeActionListener(this);
                jComboBox4.removeActionListener(this);
                // Transparency 0.0..1.0 is scaled to the 0..100 slider, for example 0.35 becomes
                // 35.
                jSlider2.setValue((int) (o.getTransparency() * 100));
                // Only shapefile layers (type 1) fill the line width, shading and label controls;
                // other layers update only the slider.
                if (o.getType() == 1) {
                    ShapefileObj so = (ShapefileObj) o;
                    jSpinner1.setValue(so.linewidth);
                    ArrayList fields = so.shp.getTableDescription().getTableDescriptors();
                    ArrayList<String> fields_s = new ArrayList<>();
                    fields_s.add("ohne");
                    for (Object field : fields) {
                        TableDescriptor desc = (TableDescriptor) field;
                        fields_s.add(desc.getName());
                    }
                    jComboBox3.setModel(new DefaultComboBoxModel<>(fields_s.toArray(new String[fields_s.size()])));
                    jComboBox4.setModel(new DefaultComboBoxModel<>(fields_s.toArray(new String[fields_s.size()])));
                    // The stored label index is shifted by one for the "ohne" entry, so -1 selects
                    // "ohne" and field 0 selects index 1.
                    jComboBox4.setSelectedIndex(so.labelindex + 1);
                    jComboBox3.setSelectedIndex(0);
                }
                jSlider2.addChangeListener(this);
                jSpinner1.addChangeListener(this);
                jComboBox3.addActionListener(this);
                jComboBox4.addActionListener(this);
            }
        } else if (s == jCheckBox3) {
            // Ticking loads the points from the database table or says that none have been added
            // yet; unticking removes them from the map.
            if (jCheckBox3.isSelected()) {
                try {
                    BasicQueries bq = engine.getBasicQueries();
                    if (bq.existsTable("gis_points")) {
                        sfr.setGeoPoints(bq.getDataByStatementAsList("SELECT * FROM gis_points"));
                    } else {
                        JOptionPane.showMessageDialog(this, "Es wurden noche keine Punkte eingefügt.", "PointLayer", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (SQLException ex) {
                    WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                }
            } else {
                sfr.setGeoPoints(null);
            }
        } else if (s == jButton1) {
            // The filter shows directories and ".jpg" or ".tif" files; the chosen absolute path
            // goes through addBackGroundImage.
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().
                            toLowerCase().
                            endsWith(".jpg") || f.getName().
                            toLowerCase().
                            endsWith(".tif");
                }

                @Override
                public String getDescription() {
                    return "GeoImage (benötigt World-File (jgw, twf))";
                }
            });
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                addBackGroundImage(file.getAbsolutePath());
            }
        } else if (s == jButton2) {
            // Cancelling the chooser keeps the old colour; updateSchaderColors runs in both cases
            // and repaints only smooth-value or bool shaders.
            Color c = JColorChooser.showDialog(null, "Sahderfarbe 1", colora);
            if (c != null) {
                colora = c;
            }
            updateSchaderColors();
        } else if (s == jButton3) {
            Color c = JColorChooser.showDialog(null, "Sahderfarbe 1", colorb);
            if (c != null) {
                colorb = c;
            }
            updateSchaderColors();
        } else if (s == jButton4) {
            // The chooser has no filter; the path replaces grid_path before loading, so only the
            // latest grid is kept for saving.
            JFileChooser fc = new JFileChooser();
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                grid_path = file.getAbsolutePath();
                addGridASCII(grid_path);
            }
        } else if (s == jButton6) {
            // In compact mode a new layer frame is opened for this panel, otherwise the last
            // opened frame is disposed.
            if (issmall) {
                gf = new GISLayerFrame(this);
                gf.setVisible(true);
            } else {
                gf.dispose();
            }
        } else if (s == jButton7) {
            // Offers the distinct point numbers of the point table and deletes the chosen one.
            // Nothing happens when the table is missing, and an empty table gives an info message;
            // the map is reloaded only while the point layer is shown.
            BasicQueries bq = engine.getBasicQueries();
            if (bq.existsTable("gis_points")) {
                ArrayList<Object> ids = bq.getDiffObs("gis_points", "point_no");
                if (ids.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Es wurden noche keine Punkte eingefügt.", "PointLayer", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                Object input
                        = (Integer) JOptionPane.showInputDialog(SwingUtilities.
                                        getWindowAncestor(this),
                                "Punktnr:",
                                "Punkt löschen", JOptionPane.QUESTION_MESSAGE,
                                null, ids.toArray(), ids.get(0));
                if (input != null) {
                    Integer delno = (Integer) input;
                    try {
                        bq.executeSQL("DELETE FROM gis_points WHERE point_no=" + delno);
                        if (jCheckBox3.isSelected()) {
                            sfr.setGeoPoints(bq.getDataByStatementAsList("SELECT * FROM gis_points"));
                        }
                    } catch (SQLException ex) {
                        WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                    }
                }
            }
        } else if (s == jButton8) {
            // The chosen path may end in ".shp", which addShp cuts; a read error is logged.
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().
                            toLowerCase().
                            endsWith(".shp");
                }

                @Override
                public String getDescription() {
                    return "Shapefile";
                }
            });

            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                try {
                    addShp(file.getPath());
                } catch (IOException ex) {
                    WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                }
            }
        } else if (s == jButton9) {
            // Imports points from a text file whose lines have the form type;x;y;label. A missing
            // table is created and numbering starts at 1; otherwise numbering continues at
            // max(point_no)+1, for example 8 after a maximum of 7, and a null result gives 0. Each
            // line is inserted separately, so a line that fails to parse stops the import there
            // while earlier rows stay in the table; the points are reloaded afterwards in either
            // case.
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().
                            toLowerCase().
                            endsWith(".txt");
                }

                @Override
                public String getDescription() {
                    return "Textdatei (;-getrennt, Typ,x,y,Beschreibung)";
                }
            });

            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                try {
                    BasicQueries bq = engine.getBasicQueries();
                    int no = 1;
                    if (bq.existsTable("gis_points") == false) {
                        bq.makeTable("gis_points", "point_no INT, x FLOAT, y FLOAT, type SMALLINT, label VARCHAR(100)");
                        no = 1;
                    } else {
                        Object ob = bq.getSingleDataByStatement("SELECT max(point_no)+1 FROM gis_points");
                        if (ob != null) {
                            no = (int) ob;
                        } else {
                            no = 0;
                        }
                    }
                    String line;
                    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                        while ((line = in.readLine()) != null) {
                            String[] fields = line.split(";");
                            int type = Integer.parseInt(fields[0].trim());
                            double x = Double.parseDouble(fields[1].trim());
                            double y = Double.parseDouble(fields[2].trim());
                            // quotes in the label are doubled so they stay inside the SQL string literal
                            bq.executeSQL("INSERT INTO gis_points (point_no,x,y,type,label) VALUES(" + no + ", " + x + ", " + y + ", " + type + ", '" + fields[3].replace("'", "''") + "')");
                            no++;
                        }
                    } catch (IOException | NumberFormatException ioe) {
                        WPEngine.getLogger().log(Level.SEVERE,"SWAP",ioe);
                    }
                    sfr.setGeoPoints(bq.getDataByStatementAsList("SELECT * FROM gis_points"));
                } catch (SQLException ex) {
                    WPEngine.getLogger().log(Level.SEVERE,"SWAP",ex);
                }
            }
        } else if (s == jButton10) {
            // Saves to the chosen file as it is, without adding an extension, and records the path
            // in the project data.
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().
                            toLowerCase().
                            endsWith(".txt");
                }

                @Override
                public String getDescription() {
                    return "Textdatei";
                }
            });
            int returnVal = fc.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                saveActualSettings(file, true);
            }
        } else if (s == jButton11) {
            // loadSettings runs on a new thread, so this handler returns before loading ends;
            // nothing is started before the renderer exists.
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().
                            toLowerCase().
                            endsWith(".txt");
                }

                @Override
                public String getDescription() {
                    return "Textdatei (beinhaltet Gis-Settings)";
                }
            });
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                final File file = fc.getSelectedFile();
                if (sfr != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            loadSettings(file, true);
                        }
                    };
                    Thread thread = new Thread(runnable);
                    thread.start();
                }
            }
        } else if (s == jButton14) {
            if (sfd.isVisible() == false) {
                sfd.setVisible(true);
            }
        } else if (s == jButton16) {
            // Sets the minimum colour of the layer chosen in jComboBox5 and forces a repaint;
            // cancelling leaves it unchanged.
            MapLayer o = (MapLayer) jComboBox5.getSelectedItem();
            if (o != null) {
                Color c = JColorChooser.showDialog(null, "Shaderfarbe", null);
                if (c != null) {
                    o.setColorMin(c);
                    sfr.setRepaintNeeded(true);
                    sfr.repaint();
                }
            }
        } else if (s == jButton17) {
            // Same as the minimum colour button but for the layer's maximum colour.
            MapLayer o = (MapLayer) jComboBox5.getSelectedItem();
            if (o != null) {
                Color c = JColorChooser.showDialog(null, "Shaderfarbe", null);
                if (c != null) {
                    o.setColorMax(c);
                    sfr.setRepaintNeeded(true);
                    sfr.repaint();
                }
            }
        } else if (s instanceof JButton) {
            JButton jb = (JButton) s;
            // Only buttons whose grandparent is a WPThemeCB row are handled: the theme is removed,
            // then the layer combo is rebuilt and its last entry selected, which reloads the layer
            // row.
            if (jb.getParent().getParent() != null && jb.getParent().getParent() instanceof WPThemeCB) {
                themep.removeTheme(jb);
                ArrayList<MapLayer> v = sfr.getAllLayers();
                jComboBox5.setModel(new javax.swing.DefaultComboBoxModel<>(v.toArray(new MapLayer[v.size()])));
                jComboBox5.setSelectedIndex(v.size() - 1);
            }
        }
    }

    /**
     * Applies the current colour pair to the shader on layer 0 when its exact class is
     * SmoothValueMapShader or BoolMapShader and repaints; any other shader, or none, is left
     * alone.
     */
    private void updateSchaderColors() {
        String oldname = null;
        if (sfr.getShader(0) != null) {
            oldname = sfr.getShader(0).getClass().getName();
        }
        if (oldname == null) {
            return;
        }
        if (oldname.compareTo("gis.shader.SmoothValueMapShader") == 0) {
            SmoothValueMapShader shader = (SmoothValueMapShader) sfr.getShader(0);
            shader.setColorRange(colora, colorb);
            sfr.setRepaintNeeded(true);
            sfr.repaint();
        }
        if (oldname.compareTo("gis.shader.BoolMapShader") == 0) {
            BoolMapShader shader = (BoolMapShader) sfr.getShader(0);
            shader.setColorNotSel(colora);
            shader.setColorSel(colorb);
            sfr.setRepaintNeeded(true);
            sfr.repaint();
        }
    }

    /**
     * Writes seven lines in the order loadSettings reads them. With the main shapefile set and
     * default controls, the first line is "0;-16776961;-65536;0;50;1": shader index, the RGB ints
     * of blue and red, label index, main alpha slider and main line width.
     */
    public void saveActualSettings(File file, boolean updatepd) {
        String[] lines = new String[7];
        lines[0] = jComboBox1.getSelectedIndex() + ";" + colora.getRGB() + ";" + colorb.getRGB() + ";" + jComboBox2.getSelectedIndex() + ";" + jSlider1.getValue() + ";" + jSpinner2.getValue();
        String gimgs = "";
        if (bgimg_path.size() > 0) {
            gimgs += bgimg_path.get(0);
            for (int i = 1; i < bgimg_path.size(); i++) {
                gimgs += "#" + bgimg_path.get(i);
            }
        }
        // The leading "true" and the trailing 50 are fixed values; loadSettings reads only the
        // '#'-joined image paths from this line.
        lines[1] = "true;" + gimgs + ";" + 50;
        // Flags for point layer shown, symbols and point labels, in the order loadSettings sets
        // the three checkboxes.
        lines[2] = jCheckBox3.isSelected() + ";" + jCheckBox1.isSelected() + ";" + jCheckBox2.isSelected();
        // A null grid path becomes the text "null" here.
        lines[3] = "true;" + grid_path;
        gimgs = "";
        String trans = "";
        String stroke = "";
        String label_i = "";
        // Builds the '#'-joined shapefile paths plus, from layers 1 to n, their transparencies,
        // line widths and label indices, in the same order, so entry i of each list belongs to one
        // layer.
        if (sec_shp_path.size() > 0) {
            gimgs += sec_shp_path.get(0);
            stroke += sfr.getShapeFileObj(1).linewidth;
            trans += sfr.getShapeFileObj(1).getTransparency();
            label_i += sfr.getShapeFileObj(1).labelindex;
            for (int i = 1; i < sec_shp_path.size(); i++) {
                gimgs += "#" + sec_shp_path.get(i);
                trans += "#" + sfr.getShapeFileObj(1 + i).getTransparency();
                stroke += "#" + sfr.getShapeFileObj(1 + i).linewidth;
                label_i += "#" + sfr.getShapeFileObj(1 + i).labelindex;
            }
        }
        // Field order: fixed "dummy", paths, current jComboBox3 index, transparencies, line
        // widths, label indices; with two shapefiles it has the form
        // "dummy;/d/a#/d/b;0;t1#t2;w1#w2;l1#l2".
        lines[4] = "dummy;" + gimgs + ";" + jComboBox3.getSelectedIndex() + ";" + trans + ";" + stroke + ";" + label_i;
        // Zoom, then the world coordinates of the point under the centre of this panel, taken from
        // half its width and height.
        lines[5] = sfr.getZoom() + ";" + sfr.rescaleImageX((getWidth() / 2)) + ";" + sfr.rescaleImageY((getHeight() / 2));
        // The render order is written as ';'-joined layer indices, for example [0, 2, 1] becomes
        // "0;2;1".
        int[] ro = sfr.getRenderOrder();
        lines[6] = "";
        for (int i = 0; i < ro.length; i++) {
            lines[6] += ro[i];
            if (i < ro.length - 1) {
                lines[6] += ";";
            }
        }
        // A file that cannot be opened is logged, shown in a dialog and ends the call before the
        // project data is touched; PrintWriter does not throw on later write errors, so those are
        // not reported.
        try {
            OutputStream os = new FileOutputStream(file);
            try (PrintWriter out = new PrintWriter(new OutputStreamWriter(os))) {
                for (String line : lines) {
                    out.println(line);
                }
            }
        } catch (FileNotFoundException e) {
            WPEngine.getLogger().log(Level.SEVERE,"SWAP",e);
            JOptionPane.showMessageDialog(this, e, "Fehler", JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (updatepd && pd != null) {
            pd.lastgissettings = file.getPath();
            pd.changed = true;
            pd.save();
        }
    }

    /**
     * Clears every layer but the main one and rebuilds the state from a file in
     * saveActualSettings' format. Full rendering is switched off during the load and switched on
     * again with a repaint in the finally block, which also restores the cursor on every exit,
     * including exceptions not caught here.
     */
    private void loadSettings(File file, boolean updatepd) {
        String line;
        sfr.setRenderAll(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        removeAllGISData(false);
        String[] ls;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            line = in.readLine();
            ls = line.split(";");
            colora = new Color(Integer.parseInt(ls[1]));
            colorb = new Color(Integer.parseInt(ls[2]));
            // Setting the slider, the label combo and the stroke spinner fires their listeners,
            // which apply alpha, label index and line width to layer 0; jComboBox1 has no listener
            // here, so only its index is restored.
            jSlider1.setValue(Integer.parseInt(ls[4]));
            jComboBox1.setSelectedIndex(Integer.parseInt(ls[0]));
            jComboBox2.setSelectedIndex(Integer.parseInt(ls[3]));
            jSpinner2.setValue(Integer.parseInt(ls[5]));
            line = in.readLine();
            ls = line.split(";");
            // The list is cleared because each addBackGroundImage call appends the path again.
            bgimg_path.clear();
            String[] gimgs = ls[1].split("#");
            for (String gimg : gimgs) {
                addBackGroundImage(gimg);
            }
            line = in.readLine();
            ls = line.split(";");
            // setSelected fires no ActionEvent, so the effects of the three checkboxes are applied
            // explicitly below.
            jCheckBox3.setSelected(Boolean.parseBoolean(ls[0]));
            jCheckBox1.setSelected(Boolean.parseBoolean(ls[1]));
            jCheckBox2.setSelected(Boolean.parseBoolean(ls[2]));
            sfr.setShowPointLabel(jCheckBox2.isSelected());
            if (jCheckBox1.isSelected()) {
                sfr.loadSymbols();
            } else {
                sfr.setSymbols(null);
            }
            if (jCheckBox3.isSelected()) {
                sfr.setGeoPoints(engine.getBasicQueries().getDataByStatementAsList("SELECT * FROM gis_points"));
            } else {
                sfr.setGeoPoints(null);
            }
            line = in.readLine();
            ls = line.split(";");
            // The text "null" written for a missing grid becomes null, which addGridASCII skips.
            grid_path = ls[1];
            if (grid_path.compareTo("null") == 0) {
                grid_path = null;
            }
            addGridASCII(grid_path);
            sec_shp_path.clear();
            line = in.readLine();
            ls = line.split(";");
            String[] shpp = ls[1].split("#");
            int shpcount = 0;
            // Only shapefiles whose ".shp" file exists are added, in saved order.
            for (String shpp1 : shpp) {
                if (new File(shpp1 + ".shp").exists()) {
                    addShp(shpp1);
                    shpcount++;
                }
            }
            // Line widths, alphas and label indices are applied by position to layers 1 + i, in
            // the order they were saved.
            if (shpcount > 0) {
                String[] stroke = ls[4].split("#");
                for (int i = 0; i < stroke.length; i++) {
                    sfr.setShapeLineWidth(Integer.parseInt(stroke[i]), 1 + i);
                }
                String[] alpha = ls[3].split("#");
                for (int i = 0; i < alpha.length; i++) {
                    sfr.setLayerAlpha(Double.parseDouble(alpha[i]), 1 + i);
                }
                String[] label_i = ls[5].split("#");
                for (int i = 0; i < label_i.length; i++) {
                    sfr.setLabelIndex(Integer.parseInt(label_i[i]), 1 + i);
                }
            }
            line = in.readLine();
            ls = line.split(";");
            double zoom = Double.parseDouble(ls[0]);
            double x = Double.parseDouble(ls[1]);
            double y = Double.parseDouble(ls[2]);
            // Centres the view on the saved world point and then applies the saved zoom.
            sfr.centerToWorldPoint(x, y);
            sfr.setZoom(zoom);
            line = in.readLine();
            // The render order line is optional. Missing positions default to their own index, for
            // example a saved "0;2;1" with five possible layers gives [0, 2, 1, 3, 4].
            if (line != null) {
                ls = line.split(";");
                int[] ro = new int[sfr.getMaxNumberOfLayers()];
                for (int i = 0; i < ro.length; i++) {
                    if (i < ls.length) {
                        ro[i] = Integer.parseInt(ls[i]);
                    } else {
                        ro[i] = i;
                    }
                }
                sfr.setRenderOrder(ro);
            }
            themep.setThemes(sfr.getAllLayers());
        } catch (IOException | NumberFormatException | SQLException e) {
            WPEngine.getLogger().log(Level.SEVERE,"SWAP",e);
        } finally {
            setCursor(Cursor.getDefaultCursor());
            sfr.setRenderAll(true);
            sfr.repaint();
        }
        if (updatepd && pd != null) {
            pd.lastgissettings = file.getPath();
            pd.changed = true;
            pd.save();
        }
    }

    /**
     * Generated layout: jPanel6 holds a scroll pane over jPanel4, whose five rows are the main-map
     * controls, the file buttons, the layer row, the point-layer row and the LiveLink box; jPanel7
     * with the layer icon and jButton6 sits to its west. jPanel6 goes north and jPanel10, which
     * later holds the renderer, fills the centre.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel6 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jPanel4 = new JPanel();
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jComboBox1 = new JComboBox<>();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jLabel8 = new JLabel();
        jSlider1 = new JSlider();
        jLabel12 = new JLabel();
        jSpinner2 = new JSpinner();
        jLabel6 = new JLabel();
        jComboBox2 = new JComboBox<>();
        jPanel2 = new JPanel();
        jButton14 = new JButton();
        jButton8 = new JButton();
        jButton4 = new JButton();
        jButton1 = new JButton();
        jButton10 = new JButton();
        jButton11 = new JButton();
        jPanel8 = new JPanel();
        jComboBox5 = new JComboBox<>();
        jComboBox3 = new JComboBox<>();
        jLabel9 = new JLabel();
        jSlider2 = new JSlider();
        jLabel10 = new JLabel();
        jSpinner1 = new JSpinner();
        jLabel11 = new JLabel();
        jComboBox4 = new JComboBox<>();
        jButton16 = new JButton();
        jButton17 = new JButton();
        jPanel3 = new JPanel();
        jLabel3 = new JLabel();
        jCheckBox3 = new JCheckBox();
        jCheckBox1 = new JCheckBox();
        jCheckBox2 = new JCheckBox();
        jButton7 = new JButton();
        jButton9 = new JButton();
        jPanel5 = new JPanel();
        jCheckBox4 = new JCheckBox();
        jPanel7 = new JPanel();
        jLabel5 = new JLabel();
        jButton6 = new JButton();
        jPanel9 = new JPanel();
        jPanel10 = new JPanel();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 3, 3));
        setLayout(new BorderLayout());

        jPanel6.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jPanel6.setMinimumSize(new Dimension(28, 60));
        jPanel6.setPreferredSize(new Dimension(10, 60));
        jPanel6.setLayout(new BorderLayout());

        // Five rows, matching the five row panels added to jPanel4 below.
        jPanel4.setLayout(new GridLayout(5, 1));

        jPanel1.setLayout(new GridBagLayout());

        jLabel1.setFont(new Font("Tahoma", 1, 9));
        jLabel1.setText("Hauptkarte");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        jPanel1.add(jLabel1, gridBagConstraints);

        // The selected index of this list is saved as the first settings field, so changing the
        // order of entries changes how saved files are read.
        jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "BT", "Vorrat (Vfm/ha)", "Maximales Alter", "Anzahl Baumarten", "gefilterte Bestände", "Handlungsdringlichkeit", "BT und Vorrat", "BT mit Zielstärke", "BT Alter", "LAI", "kein Shader", "SQL", "Zusammenstellen" }));
        jComboBox1.setActionCommand("shadersel");
        jPanel1.add(jComboBox1, new GridBagConstraints());

        jButton2.setText("von");
        jButton2.setEnabled(false);
        jButton2.setMargin(new Insets(1, 2, 1, 2));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 0);
        jPanel1.add(jButton2, gridBagConstraints);

        jButton3.setText("bis");
        jButton3.setEnabled(false);
        jButton3.setMargin(new Insets(1, 4, 1, 4));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel1.add(jButton3, gridBagConstraints);

        jLabel8.setFont(new Font("Tahoma", 0, 9));
        jLabel8.setText("Transparenz");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 0);
        jPanel1.add(jLabel8, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        jPanel1.add(jSlider1, gridBagConstraints);

        jLabel12.setFont(new Font("Tahoma", 0, 9));
        jLabel12.setText("Stärke");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel1.add(jLabel12, gridBagConstraints);

        // Main line width spinner: starts at 1, ranges 0 to 10 in steps of 1; its Integer value is
        // unboxed in stateChanged.
        jSpinner2.setModel(new SpinnerNumberModel(1, 0, 10, 1));
        jSpinner2.setValue(1);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 3);
        jPanel1.add(jSpinner2, gridBagConstraints);

        jLabel6.setFont(new Font("Tahoma", 0, 9));
        jLabel6.setText("Label");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel1.add(jLabel6, gridBagConstraints);

        jPanel1.add(jComboBox2, new GridBagConstraints());

        jPanel4.add(jPanel1);

        jPanel2.setLayout(new GridBagLayout());

        jButton14.setIcon(new ImageIcon(getClass().getResource("/images/icons/layer.png"))); // NOI18N
        jButton14.setToolTipText("");
        jButton14.setMargin(new Insets(1, 1, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        // jButton14 takes column 0 and jButton11 the column after jButton10 (relative placement),
        // so with the explicit columns the row reads layers, save, open, image, shape, raster.
        jPanel2.add(jButton14, gridBagConstraints);

        jButton8.setIcon(new ImageIcon(getClass().getResource("/images/icons/add.png"))); // NOI18N
        jButton8.setText("Shape");
        jButton8.setToolTipText("Shapefile hinzufügen");
        jButton8.setMargin(new Insets(2, 2, 2, 2));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        jPanel2.add(jButton8, gridBagConstraints);

        jButton4.setIcon(new ImageIcon(getClass().getResource("/images/icons/add.png"))); // NOI18N
        jButton4.setText("Raster");
        jButton4.setMargin(new Insets(2, 2, 2, 2));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        jPanel2.add(jButton4, gridBagConstraints);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/images/icons/add.png"))); // NOI18N
        jButton1.setText("Image");
        jButton1.setToolTipText("Image hinzufügen");
        jButton1.setMargin(new Insets(2, 2, 2, 2));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        jPanel2.add(jButton1, gridBagConstraints);

        jButton10.setIcon(new ImageIcon(getClass().getResource("/images/icons/save.png"))); // NOI18N
        jButton10.setToolTipText("aktuelle Karteneinstellungen speichern");
        jButton10.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        jButton10.setHideActionText(true);
        jButton10.setMargin(new Insets(1, 1, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel2.add(jButton10, gridBagConstraints);

        jButton11.setIcon(new ImageIcon(getClass().getResource("/images/icons/open.png"))); // NOI18N
        jButton11.setToolTipText("Karteneinstellungen einlesen");
        jButton11.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        jButton11.setHideActionText(true);
        jButton11.setMargin(new Insets(1, 1, 1, 1));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel2.add(jButton11, gridBagConstraints);

        jPanel4.add(jPanel2);

        jPanel8.setLayout(new GridBagLayout());
        jPanel8.add(jComboBox5, new GridBagConstraints());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel8.add(jComboBox3, gridBagConstraints);

        jLabel9.setFont(new Font("Tahoma", 0, 9));
        jLabel9.setText("Transparenz");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel8.add(jLabel9, gridBagConstraints);

        jPanel8.add(jSlider2, new GridBagConstraints());

        jLabel10.setFont(new Font("Tahoma", 0, 9));
        jLabel10.setText("Stärke");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 0);
        jPanel8.add(jLabel10, gridBagConstraints);

        // Layer line width spinner with the same 0..10 range; stateChanged writes its value into
        // the selected shapefile layer.
        jSpinner1.setModel(new SpinnerNumberModel(1, 0, 10, 1));
        jSpinner1.setValue(1);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel8.add(jSpinner1, gridBagConstraints);

        jLabel11.setFont(new Font("Tahoma", 0, 9));
        jLabel11.setText("Label");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel8.add(jLabel11, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 3, 0, 3);
        jPanel8.add(jComboBox4, gridBagConstraints);

        jButton16.setMargin(new Insets(1, 2, 1, 2));
        jPanel8.add(jButton16, new GridBagConstraints());

        jButton17.setMargin(new Insets(1, 2, 1, 2));
        jPanel8.add(jButton17, new GridBagConstraints());

        jPanel4.add(jPanel8);

        jPanel3.setLayout(new GridBagLayout());

        jLabel3.setFont(new Font("Tahoma", 1, 9));
        jLabel3.setText("Punktlayer (Datenbank)");
        jPanel3.add(jLabel3, new GridBagConstraints());

        // All three point-layer checkboxes start ticked, matching the symbols the constructor
        // loads.
        jCheckBox3.setSelected(true);
        jCheckBox3.setText("anzeigen");
        jPanel3.add(jCheckBox3, new GridBagConstraints());

        jCheckBox1.setFont(new Font("Tahoma", 0, 9));
        jCheckBox1.setSelected(true);
        jCheckBox1.setText("Symbole verwenden");
        jPanel3.add(jCheckBox1, new GridBagConstraints());

        jCheckBox2.setFont(new Font("Tahoma", 0, 9));
        jCheckBox2.setSelected(true);
        jCheckBox2.setText("Beschriftung");
        jPanel3.add(jCheckBox2, new GridBagConstraints());

        jButton7.setIcon(new ImageIcon(getClass().getResource("/images/icons/remove.png"))); // NOI18N
        jButton7.setToolTipText("Punkt löschen");
        jButton7.setMargin(new Insets(2, 2, 2, 2));
        jPanel3.add(jButton7, new GridBagConstraints());

        jButton9.setText("einlesen...");
        jButton9.setMargin(new Insets(2, 4, 2, 4));
        jPanel3.add(jButton9, new GridBagConstraints());

        jPanel4.add(jPanel3);

        jCheckBox4.setText("LiveLink");
        jPanel5.add(jCheckBox4);

        jPanel4.add(jPanel5);

        jScrollPane1.setViewportView(jPanel4);

        jPanel6.add(jScrollPane1, BorderLayout.CENTER);

        // Narrow strip for the layer icon and the open/close button; setIsSmall shows it only in
        // compact mode.
        jPanel7.setPreferredSize(new Dimension(65, 10));
        jPanel7.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));

        jLabel5.setAlignmentY(0.0F);
        jLabel5.setIconTextGap(0);
        jLabel5.setInheritsPopupMenu(false);
        jLabel5.setPreferredSize(new Dimension(44, 32));
        jPanel7.add(jLabel5);

        jButton6.setBorderPainted(false);
        jButton6.setContentAreaFilled(false);
        jButton6.setMargin(new Insets(1, 1, 1, 1));
        jButton6.setPreferredSize(new Dimension(15, 15));
        jPanel7.add(jButton6);

        jPanel6.add(jPanel7, BorderLayout.WEST);

        jPanel9.setOpaque(false);
        jPanel9.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 0));
        jPanel6.add(jPanel9, BorderLayout.EAST);

        // The toolbar is added later by the constructor into the south slot.
        add(jPanel6, BorderLayout.NORTH);

        jPanel10.setBorder(BorderFactory.createEtchedBorder());
        jPanel10.setLayout(new BorderLayout());
        add(jPanel10, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The two sliders act only when a drag ends, so a drag applies one value instead of one per
     * step.
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        Object o = e.getSource();
        if (o == jSlider1) {
            // Slider 40 gives alpha 0.4 on layer 0.
            double a = jSlider1.getValue() / (double) 100;
            if (!jSlider1.getValueIsAdjusting()) {
                sfr.setLayerAlpha(a, 0);
            }
        } else if (o == jSlider2) {
            if (!jSlider2.getValueIsAdjusting()) {
                // The value is stored on the layer chosen in jComboBox5 as a float transparency
                // and the map is repainted; nothing happens when no layer is selected.
                double a = jSlider2.getValue() / (double) 100;
                MapLayer so = (MapLayer) jComboBox5.getSelectedItem();
                if (so != null) {
                    so.setTransparency((float) a);
                    sfr.setRepaintNeeded(true);
                    sfr.repaint();
                }
            }
        } else if (o == jSpinner1) {
            // Only shapefile layers (type 1) take a line width; the value is written straight into
            // the layer's field, so a repaint is forced.
            MapLayer ml = (MapLayer) jComboBox5.getSelectedItem();
            if (ml != null && ml.getType() == 1) {
                ShapefileObj so = (ShapefileObj) ml;
                so.linewidth = (int) jSpinner1.getValue();
                sfr.setRepaintNeeded(true);
                sfr.repaint();
            }
        } else if (o == jSpinner2) {
            // The main line width is set through the renderer for layer 0.
            sfr.setShapeLineWidth((int) jSpinner2.getValue(), 0);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton10;
    private JButton jButton11;
    private JButton jButton14;
    private JButton jButton16;
    private JButton jButton17;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JButton jButton9;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    /**
     * Public; its selected index is saved as the first settings field and set again on load, while
     * this panel registers no listener on it.
     */
    public JComboBox<String> jComboBox1;
    private JComboBox<String> jComboBox2;
    private JComboBox<String> jComboBox3;
    private JComboBox<String> jComboBox4;
    /**
     * Holds renderer layers rather than strings; its selected item is the target of the layer row
     * controls and the two layer colour buttons.
     */
    private JComboBox<MapLayer> jComboBox5;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel3;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    /**
     * Public; setIsSmall attaches it to or detaches it from this panel's north side and resizes
     * it.
     */
    public JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JScrollPane jScrollPane1;
    private JSlider jSlider1;
    private JSlider jSlider2;
    private JSpinner jSpinner1;
    private JSpinner jSpinner2;
    // End of variables declaration//GEN-END:variables
}
