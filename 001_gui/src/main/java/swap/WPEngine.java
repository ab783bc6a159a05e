/*
 * Acts as the back end behind the GUI. It holds the open project's database connection, the query
 * helpers built on it, and the currently selected variant and stand, which most other methods read
 * instead of taking parameters. The constructor loads species metadata, lists the plugin class
 * files, reads the recent-files list and resolves the host name. initProject must run before the
 * query, simulation and map methods, because it sets sourcecon, pq and sq. Each simulation entry
 * point clears stopSim, builds a MultiThreadStandSimulation into mts, starts a
 * SimulationProgressScanner beside it and blocks in join until the run ends. stopActualSim and
 * stopActualSorting force a running job to end, and close calls both before saving the recent
 * files and closing the R interface and the connections.
 */
package swap;

import Assortment.VariantSorter;

import Database.AnalysisQueries;
import Database.BasicQueries;
import Database.ConnectionFactory;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.MetaDataManager;
import Database.ProjectQueries;
import Database.StandQueries;
import Database.StandWriterSQLTXT;

import RenveDor.WaitClient;
import RenveDor.WaitServer;

import Helpers.BTColorNDS;

import TeldaNo.TeldaNo_2;
import TeldaNo.SICorrectorP;

import Simulation.MultiThreadStandSimulation;
import Simulation.NaturalConservationParameter;
import Simulation.SimulationParameters;

import Storm.StormRisk;

import WASIM.MeanElement;
import WASIM.WASIM_2;

import gis.ClippingTools.ClippingTool;
import gis.ClippingTools.KeyValuePair;
import gis.raster.GridASCII;
import gis.raster.RasterTools;
import gis.shader.BTMapShader;
import gis.shader.BTMapShaderAge;
import gis.shader.BTTargetDiameterMapShader;
import gis.shader.BoolMapShader;
import gis.shader.ClassMapShader;
import gis.shader.FixColorMapShader;
import gis.shader.ShaderClass;
import gis.shader.SmoothValueMapShader;
import gis.shapefile.InvalidFileException;
import gis.shapefile.ShapeTool;
import gis.shapefile.Shapefile;

import gui.BatchSimPanel;
import gui.ContentPanel;
import gui.MainFrameInterface;
import gui.ProjectStrukturePanel;

import java.awt.Color;
import java.awt.HeadlessException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import plugin.StandFactoryPluginLoader;
import plugin.ValuationPluginLoader;

import tools.FileTool;
import tools.JTreeTools;
import tools.RecentFiles;
import tools.SimulationProgressScanner;
import tools.SortingProgressScanner;
import tools.TimeFormat;
import tools.WPProperties;

import treegross.base.Stand;
import treegross.base.TreegrossXML2;

/**
 * Most state lives in public fields that GUI classes read and assign directly. Only the stop flags
 * and the running-job references are volatile, because the stop methods read them while a
 * simulation or sort method may still be waiting in join.
 */
public class WPEngine {

    /**
     * Main JDBC connection of the open project, replaced by initProject and null until a project
     * opens. Every BasicQueries, AnalysisQueries and ProjectQueries made here wraps it; sq uses
     * its own connection instead.
     */
    public Connection sourcecon;
    /**
     * Filled by initProject from the project data. type holds the stored source type plus one, the
     * same offset passed to ConnectionFactory and to sq's parameters.
     */
    public ConnectionParameters conParam;
    /**
     * Stand loaded by setActualStand. Its standname is parsed as the integer stand id by
     * getActualStandID, getTreeDataModel and getStandSummaryModelActualStand, so it must contain a
     * number.
     */
    public Stand actualStand;
    /**
     * Name of the selected variant, or null when none is selected. Table names are built from it
     * as st_<variant>, tr_<variant> and nc_<variant>, so many methods concatenate this value
     * straight into SQL.
     */
    public String actualVariant;
    public MetaDataManager mdm;
    /**
     * Variant names returned by pq after the tree model is built in initProject. A non-empty list
     * makes initProject select the last tree row as the current variant.
     */
    public ArrayList<String> allVariants;
    /**
     * Stand ids of the current variant, refilled by setActualVariant. writeNCActualVariant and
     * makeNewRasterWithIDs walk this list rather than querying the variant again.
     */
    public ArrayList<Integer> allIDs;
    /**
     * Stand reader and writer created per project in initProject. It gets its own
     * ConnectionParameters, not sourcecon, and the simulations pass it both as the source of
     * stands and as the target for results.
     */
    public DefaultStandQueries sq;
    private ProjectQueries pq;
    public String programpath;
    /**
     * Parameters stored through setSimParam and read by simActualVariantWithActualParams and
     * simActualVariantAuto. null means none were chosen.
     */
    public SimulationParameters simparam;
    public String actualFilter = null;
    private StandFactoryPluginLoader sfpl;
    private final ValuationPluginLoader valpl;
    /**
     * Plugin class names found in the plugin folder, sorted, with the .class suffix removed and
     * inner classes left out.
     */
    public String[] allPlugIns;
    /**
     * Class names found in plugin/valuation with the suffix removed. This list is not sorted and
     * not filtered for $ names.
     */
    public String[] allValuators;
    private TeldaNo_2 teldano;
    /**
     * True only when the JRI library reported itself loaded and TeldaNo_2 was constructed without
     * a link error. executeR_SICorrection checks it through isROK before touching R.
     */
    private boolean r_i_ok = false;
    /**
     * Maps stand id to a cleaned label from metadata.standlabel. It stays null when that column is
     * missing or the query fails, and getNamesForIds and setActualVariant treat null as having no
     * labels.
     */
    private HashMap<Integer, String> id_name = null;
    /**
     * Platform file separator. It is set once in the constructor and joined into every file path
     * built here.
     */
    public final String s;
    /**
     * Recent-files list. It is read from recent.ini in the program folder at construction and
     * written back to the same file by close.
     */
    public RecentFiles recentfiles;
    public String recentini;
    /**
     * Local host name. It falls back to localhost when the lookup fails.
     */
    protected String host;

    /**
     * A single logger is shared by every instance; its name is the class name plus _swap.
     * getLogger returns it to other classes.
     */
    private static final Logger LOGGER = Logger.getLogger(WPEngine.class.getName() + "_swap");

    /**
     * Creates a new instance of WPEngine
     *
     * @param programpath (Hauptverzeichnis des Programms, Rootverzeichnis)
     * @param withR sollen die R-Funktionen verwendet werden?
     */
    public WPEngine(String programpath, boolean withR) {

        //initiate r
        if (System.getenv("R_HOME") != null && withR == true) {
            // JRI quits the program when its native library is missing, unless told to go on
            System.setProperty("jri.ignore.ule", "yes");
            // Reached only when R_HOME is set and withR is true. Otherwise r_i_ok stays false and
            // teldano stays null, so getTeldaNo returns null and the R-based correction is
            // skipped.
            try {
                // Checking jriLoaded raises the same UnsatisfiedLinkError as a failed native link
                // inside TeldaNo_2. Both cases end in the catch below, which logs a warning and
                // leaves r_i_ok false.
                if (!org.rosuda.JRI.Rengine.jriLoaded) {
                    throw new UnsatisfiedLinkError("JRI native library not found");
                }
                this.teldano = new TeldaNo_2();
                this.r_i_ok = true;
            } catch (UnsatisfiedLinkError er) {
                this.r_i_ok = false;
                WPEngine.LOGGER.log(Level.WARNING, "Unable to estabilisch R-interface: {0}", er);
            }
        }

        this.simparam = null;
        this.allIDs = new ArrayList<>();
        this.programpath = programpath;
        // Must be set before the path building below, which appends it to programpath.
        this.s = System.getProperty("file.separator");

        //make metapath platform independent
        if(!programpath.endsWith(s)){
            programpath += s;
        }
        String metapath = programpath + "ModellData";

        // The manager reads the ModellData folder and the species definitions from
        // ForestSimulatorSettings.xml. Its species map is later handed to sq, to the sorter and to
        // the target-diameter shader.
        this.mdm = new MetaDataManager(metapath);
        mdm.loadSpeciesDefMap(metapath + s + "ForestSimulatorSettings.xml");
        this.sfpl = new StandFactoryPluginLoader(programpath);

        // File.list returns null when the plugin folder does not exist or is not a directory.
        // Arrays.sort then throws a NullPointerException, so construction fails without that
        // folder.
        File f = new File(programpath + "plugin" + s);
        // The suffix match ignores case, so X.CLASS passes too. The same filter is reused for the
        // valuation folder further down.
        FilenameFilter filter = (File f1, String name) -> name.toLowerCase().endsWith(".class");
        String[] d = f.list(filter);//get all files that have class ending
        // Sorting happens before the inner-class filter. For example, B.class, A.class and
        // B$1.class end as A and B in that order.
        Arrays.sort(d);

        //exclude inner classes
        ArrayList<String> realPlugins = new ArrayList<>();
        for (String c : d) {
            // File names containing $ belong to inner or anonymous classes and are not offered as
            // plugins.
            if (!c.contains("$")) {
                realPlugins.add(c);
            }
        }

        //move into array
        this.allPlugIns = new String[realPlugins.size()];
        // Copies the kept names into the array in the same sorted order.
        for (int i = 0; i < realPlugins.size(); i++) {
            this.allPlugIns[i] = realPlugins.get(i);
        }
        //strip ".class" ending
        for (int i = 0; i < allPlugIns.length; i++) {
            // Cuts the last six characters, the length of ".class". For example, "Growth.class"
            // becomes "Growth". The filter guarantees the suffix exists in some letter case, and
            // any casing is cut the same way.
            this.allPlugIns[i] = this.allPlugIns[i].substring(0, this.allPlugIns[i].length() - 6);
        }

        // The valuation folder is listed with the same case-insensitive filter. A missing folder
        // again makes list return null, and d.length below then throws.
        this.valpl = new ValuationPluginLoader(programpath);
        f = new File(programpath + "plugin" + s + "valuation" + s);
        d = f.list(filter);
        this.allValuators = new String[d.length];
        // Copies the file names into allValuators and strips the six-character suffix, as for
        // allPlugIns.
        System.arraycopy(d, 0, this.allValuators, 0, d.length);
        for (int i = 0; i < this.allValuators.length; i++) {
            this.allValuators[i] = this.allValuators[i].substring(0, this.allValuators[i].length() - 6);
        }

        //get info for recent files
        this.recentini = programpath + "recent.ini";
        this.recentfiles = new RecentFiles();
        // The list is loaded now. Changes made during the session are saved by writeINI in close.
        this.recentfiles.readINI(this.recentini);

        //get host name
        try {
            // An UnknownHostException is only printed, leaving host null for the check below.
            InetAddress localMachine = InetAddress.getLocalHost();
            this.host = localMachine.getHostName();
        } catch (UnknownHostException e) {
            System.out.println("WPEngine (getLocalHost): " + e);
        }

        // Guarantees getHost returns a usable name even when the lookup above threw.
        if (this.host == null) {
            this.host = "localhost";
        }

    }

    /**
     * erstellt und liefert den Standard-WP-Logger
     *
     * @return der Javalogger für die GUI
     */
    public static final Logger getLogger() {
        return LOGGER;
    }

    /**
     * Liefert ein Objekt mit installierten Plugins zum erstellen einer
     * Bestandesliste.
     *
     * @return StandFactoryPlugInLoader
     */
    public StandFactoryPluginLoader getStandFactoryPluginLoader() {
        return this.sfpl;
    }

    /**
     * Liefert ein Objekt mit installierten Plugins zur ertragswertermittlung.
     *
     * @return
     */
    public ValuationPluginLoader getValuationPluginLoader() {
        return this.valpl;
    }

    /**
     * funktioniert die R-Anbindung?
     *
     * @return
     */
    public boolean isROK() {
        return this.r_i_ok;
    }

    /**
     * liefert den Hostnamen des Hauptrechners
     *
     * @return
     */
    public String getHost() {
        return this.host;
    }

    /**
     * liefert die ID-zu-Namen Zuordnung, falls eine definiert wurde
     *
     * @return HashMap (id=>name). null falls keine Daten
     */
    public HashMap<Integer, String> getIDNameMap() {
        return this.id_name;
    }

    /**
     * liefert einen String-Array mit den dazugehörigen Namen zu ids
     *
     * @param ids
     * @return
     */
    public ArrayList<String> getNamesForIds(ArrayList<Integer> ids) {
        // Returns one entry per id, in the same order as the ids, so index i of the result labels
        // ids[i]. An id without a label gives a null entry. Without a label map the method returns
        // null rather than an empty list.
        if (this.id_name != null) {
            ArrayList<String> names = new ArrayList<>();
            ids.stream().forEach((id) -> {
                names.add(this.id_name.get(id));
            });
            return names;
        }
        return null;
    }

    /**
     * neues Projekt in die GUI laden
     *
     * @param pd (ProjektData mit Name, Database,...)
     * @param tree
     * @param psp
     */
    public void initProject(ProjectData pd, JTree tree, ProjectStrukturePanel psp) {
        // Resets the selection state first, so nothing from the previous project remains if the
        // new connection cannot be opened.
        this.actualVariant = null;
        this.actualFilter = null;
        if (this.allIDs != null) {
            this.allIDs.clear();
        }
        if (this.allVariants != null) {
            this.allVariants.clear();
        }
        // Clearing the model and detaching the selection listeners keeps them from reacting while
        // the tree is emptied and rebuilt. They are reattached on the failure return and again at
        // the normal end.
        tree.setModel(null);
        TreeSelectionListener[] listeners = tree.getTreeSelectionListeners();
        for (TreeSelectionListener listener : listeners) {
            tree.removeTreeSelectionListener(listener);
        }

        psp.clearVariantsPanel();
        psp.setText("Klicken Sie auf aktualisieren, um das Projekt zu analysieren.");

        // The previous main connection and sq's own connection are both closed. A failure is only
        // logged, and switching to the new project continues.
        if (this.sourcecon != null) {
            try {
                this.sourcecon.close();
            } catch (SQLException ex) {
                WPEngine.LOGGER.log(Level.SEVERE, "SWAP", ex);
            }
        }
        if (this.sq != null) {
            if (this.sq.getConnection() != null) {
                try {
                    this.sq.getConnection().close();
                } catch (SQLException ex) {
                    WPEngine.LOGGER.log(Level.SEVERE, "SWAP", ex);
                }
            }
        }
        // The connection factory is also queried after failures through getLastError, both when
        // opening fails and when building the tree model throws.
        ConnectionFactory cf = new ConnectionFactory();

        this.conParam = new ConnectionParameters();
        this.conParam.db = pd.source;
        // The stored source type is shifted by one before use. The same +1 is applied to the
        // direct connection below and to sq's parameters.
        this.conParam.type = pd.sourcetype + 1;
        this.conParam.pw = pd.pw;
        this.conParam.user = pd.user;

        // A null result means opening failed. The method then logs the factory's last error,
        // restores the listeners and returns, leaving sourcecon null, the tree model null, and pq
        // and sq from the previous project.
        this.sourcecon = cf.openDBConnection(pd.sourcetype + 1, pd.source, pd.user, pd.pw, false, true);
        if (this.sourcecon == null) {
            WPEngine.LOGGER.log(Level.SEVERE, "SWAP", cf.getLastError());

            for (TreeSelectionListener listener : listeners) {
                tree.addTreeSelectionListener(listener);
            }
            return;
        }
        BasicQueries bq = new BasicQueries(this.sourcecon);
        // Labels are rebuilt only when metadata has a standlabel column. A failing query leaves
        // id_name null, because the map is created only after the rows have arrived.
        id_name = null;
        if (bq.existsTable("metadata") && bq.existsColumn("standlabel", "metadata")) {
            try {
                ArrayList<ArrayList<Object>> labels = bq.getDataByStatementAsList("SELECT id, standlabel FROM metadata");
                id_name = new HashMap<>();

                for (ArrayList label : labels) {
                    ArrayList row = label;
                    // The id column is cast straight to Integer, so the driver must deliver it as
                    // an integer type. Any other type throws ClassCastException, which the
                    // SQLException catch does not handle.
                    int id = (Integer) row.get(0);
                    String name;

                    // A missing label falls back to the id as text, so id 42 with a null label
                    // maps to "42".
                    if (row.get(1) != null) {
                        name = row.get(1).toString().trim();
                    } else {
                        name = Integer.toString(id);
                    }
                    //remove blanks and a trailing comma
                    name = name.replace(" ", "");
                    if (name.endsWith(",")) {
                        name = name.substring(0, name.length() - 1);
                    }
                    id_name.put(id, name);
                }
            } catch (SQLException ex) {
                WPEngine.LOGGER.log(Level.SEVERE, null, ex);
            }
        }

        // pq and sq are replaced only after a successful connection. sq receives fresh
        // ConnectionParameters and the species map, since readStand and the simulations depend on
        // both.
        this.pq = new ProjectQueries(this.sourcecon);

        this.sq = new DefaultStandQueries();
        this.sq.setConnection(new ConnectionParameters(pd.sourcetype + 1, pd.source, pd.user, pd.pw));
        this.sq.setSpeciesDefinitionMap(this.mdm.getSpeciesDefMap());

        try {
            // Builds the tree from the project name, path, source, database product name and
            // shapefile. expandAll then opens every node, so getRowCount below counts all visible
            // rows.
            tree.setModel(this.pq.makeTreeModelFromDB(pd.name, pd.path, pd.source, this.sourcecon.getMetaData().getDatabaseProductName(), pd.shpfile));
            new JTreeTools().expandAll(tree, true);
            // If building the model throws, allVariants keeps its cleared state, or stays null on
            // first use, and the else branch below gives allIDs a fresh empty list.
            this.allVariants = this.pq.getAllVariants();

        } catch (SQLException e) {
            WPEngine.LOGGER.log(Level.SEVERE, null, e);
            Exception edb = cf.getLastError();
            if (edb != null) {
                WPEngine.LOGGER.log(Level.SEVERE, "last db con error:", edb);
            }
        }

        for (TreeSelectionListener listener : listeners) {
            tree.addTreeSelectionListener(listener);
        }

        // Selects the last row. For example, with rows 0 to 7, row 7 becomes selected and its
        // node's text becomes actualVariant. The listeners were reattached just before, so they
        // are notified of this selection.
        if (this.allVariants != null && this.allVariants.size() > 0) {
            //selektiere letzte Variante
            tree.setSelectionRow(tree.getRowCount() - 1);
            if (tree.getSelectionPath().getLastPathComponent() != null) {
                this.actualVariant = tree.getSelectionPath().getLastPathComponent().toString();
            }

        } else {
            // With no variants, allIDs becomes a new empty list instead of the cleared old one.
            this.allIDs = new ArrayList<>();
        }
    }

    /**
     * liefert ein Objekt für Abfragen auf Projektebene
     *
     * @return ProjectQueries
     */
    public ProjectQueries getProjectQueries() {
        return this.pq;
    }

    public TableModel getMetaDataModel() {
        BasicQueries bq = new BasicQueries(this.sourcecon);
        // Falls back to an empty DefaultTableModel when the project has no metadata table, so
        // views always receive a model.
        if (bq.existsTable("metadata")) {
            return bq.makeTableModel("metadata");
        }
        return new DefaultTableModel();
    }

    public TableModel getTreeDataModel() throws SQLException {
        // Needs both a loaded stand and a selected variant. For example, variant v1 and standname
        // " 17 " read table tr_v1 with condition id=17; otherwise the model is empty.
        if (this.actualStand != null && this.actualVariant != null) {
            BasicQueries bq = new BasicQueries(this.sourcecon);
            if (bq.existsTable("tr_" + this.actualVariant)) {
                return bq.makeTableModel("tr_" + this.actualVariant, " id=" + this.actualStand.standname.trim());
            }
        }
        return new DefaultTableModel();
    }

    public TableModel getSQLTableModel(String sql) throws SQLException {
        return new BasicQueries(this.sourcecon).makeTableModelSQL(sql);
    }

    public TableModel getStandSummaryModel(String variant, int id) {
        AnalysisQueries aq = new AnalysisQueries(this.sourcecon);
        return aq.getStandSummary(variant, id);
    }

    /**
     * Uses actualVariant and actualStand instead of its parameters. Here standname is parsed
     * without trimming, so surrounding blanks throw NumberFormatException.
     */
    public TableModel getStandSummaryModelActualStand(String variant, int id) {
        if (this.actualStand != null && this.actualVariant != null) {
            AnalysisQueries aq = new AnalysisQueries(this.sourcecon);
            return aq.getStandSummary(this.actualVariant, Integer.parseInt(this.actualStand.standname));
        }
        return new DefaultTableModel();
    }

    /**
     * löscht die aktuelle ausgewählte Variante
     *
     * @return
     */
    public boolean deleteActualVariant() {
        // Works on whatever actualVariant holds. With no selection it passes null to
        // deleteVariant.
        return this.pq.deleteVariant(this.actualVariant);
    }

    public void cloneActualVariant(String newname) {
        this.pq.cloneVariant(this.actualVariant, newname);
    }

    /**
     * Goes through each table that getTables reports. Where a table has an id column and
     * existsIndex finds no index named idx_id_<table>, it creates a simple index on id; other
     * tables are left alone.
     */
    public void createMissingIndexOnID() {
        BasicQueries bq = getBasicQueries();
        ArrayList<String> at = bq.getTables();
        for (String at1 : at) {
            String table = at1;
            if (bq.existsColumn("id", table)) {
                if (!bq.existsIndex("idx_id_" + table, table)) {
                    System.out.println("index does not exist!");
                    bq.createSimpleIndex(table, "id");
                } else {
                    System.out.println("index exists");
                }
            }
        }
    }

    /**
     * benennt die aktuelle Variante um
     *
     * @param oldname
     * @param newname
     * @return true, wenn erfolgreich
     */
    public boolean renameVariant(String oldname, String newname) {
        // Accepts names of 1 to 30 characters and stores them in lower case, so "Var_A" is renamed
        // to "var_a". A null, empty or longer name returns false without touching the database.
        if (newname != null && newname.length() != 0 && newname.length() <= 30) {
            return this.pq.renameVariant(oldname, newname.toLowerCase());
        }
        return false;
    }

    /**
     * liest den Bestand mit der id aus der aktuellen Variante
     *
     * @param id
     */
    public void setActualStand(int id) {
        // Without a selected variant the call does nothing, and actualStand keeps the previously
        // loaded stand.
        if (this.actualVariant != null) {
            this.actualStand = this.sq.readStand(id, this.actualVariant, true);
        }
    }

    /**
     * stopSim is polled between variants in simBatch and between groups in the treatment-group
     * methods. mts is volatile because stopActualSim reads it while a simulation method waits in
     * join.
     */
    private volatile boolean stopSim;
    private volatile MultiThreadStandSimulation mts;
    private SimulationProgressScanner scanner;

    /**
     * Synchronized so two stop requests do not interleave. The progress scanner is stopped and
     * joined for at most 10 s before its window is closed; then the simulation is forced to stop
     * and joined for at most 30 s.
     */
    public synchronized void stopActualSim() {
        this.stopSim = true;
        if (this.scanner != null) {
            this.scanner.stopScanner();
            try {
                this.scanner.join(10000);
            } catch (InterruptedException ex) {
                WPEngine.LOGGER.log(Level.SEVERE, "SWAP", ex);
            }
            this.scanner.disposeWindow();
            this.scanner = null;
        }
        // Reads mts once into a local, because a simulation method sets the field to null as soon
        // as its own join returns.
        MultiThreadStandSimulation runningSim = this.mts;
        if (runningSim != null) {
            runningSim.forceStop();
            try {
                runningSim.join(30000);
            } catch (InterruptedException ex) {
                WPEngine.LOGGER.log(Level.SEVERE, null, ex);
            }
            this.mts = null;
        }
        System.gc();
        // The flag stays raised so that running loops see it. Every simulation entry point
        // clears it again on start.
    }

    private volatile boolean stopSort;
    private volatile VariantSorter vs;
    private SortingProgressScanner sps;

    /**
     * Follows the same sequence as stopActualSim for the sorter and its progress scanner. Unlike
     * stopActualSim, it lowers its flag again at the end.
     */
    public synchronized void stopActualSorting() {
        this.stopSort = true;
        if (this.sps != null) {
            this.sps.stopScanner();
            try {
                this.sps.join(10000);
            } catch (InterruptedException ex) {
                WPEngine.LOGGER.log(Level.SEVERE, "SWAP", ex);
            }
            this.sps.disposeWindow();
            this.sps = null;
        }
        // Local copy for the same reason as in stopActualSim: sortActualVariantParallel nulls vs
        // when its join returns.
        VariantSorter runningSorter = this.vs;
        if (runningSorter != null) {
            runningSorter.forceStop();
            try {
                runningSorter.join(30000);
            } catch (InterruptedException ex) {
                WPEngine.LOGGER.log(Level.SEVERE, null, ex);
            }
            this.vs = null;
        }
        System.gc();
        this.stopSort = false;
    }

    /**
     * setzt die Liste der ids für eine Variante
     *
     * @param variant
     * @param l
     * @param l_n
     * @param lsl
     */
    public void setActualVariant(String variant, JList<Integer> l, JList<String> l_n, ListSelectionListener lsl) {
        // Loads the ids of the new variant into allIDs and shows them in l, and their labels in
        // l_n. lsl is detached around each setListData call, so refilling the lists does not
        // trigger selection handling.
        this.actualVariant = variant;
        if (this.actualVariant != null) {
            this.allIDs = this.pq.getAllIds(this.actualVariant);
            if (l != null) {
                // Remembers the selected id and selects it again after the refill. If that id is
                // not in the new variant, or nothing was selected, the list ends with no
                // selection.
                Integer sel = l.getSelectedValue();
                l.removeListSelectionListener(lsl);
                l.setListData(this.allIDs.toArray(new Integer[this.allIDs.size()]));
                l.addListSelectionListener(lsl);
                l.setSelectedValue(sel, true);
            }
            // Index i of l_n names the id at index i of l, because getNamesForIds keeps the order.
            // Unlike l, l_n is used without a null check, so callers must pass it.
            if (this.id_name != null) {
                ArrayList<String> labels = getNamesForIds(this.allIDs);
                l_n.removeListSelectionListener(lsl);
                l_n.setListData(labels.toArray(new String[labels.size()]));
                l_n.addListSelectionListener(lsl);
            } else {
                l_n.removeListSelectionListener(lsl);
                l_n.setListData(new String[0]);
                l_n.addListSelectionListener(lsl);
            }
        } else {
            // With no variant, l is emptied. l_n is emptied only when a label map exists.
            if (l != null) {
                l.removeListSelectionListener(lsl);
                l.setListData(new Integer[0]);
                l.addListSelectionListener(lsl);
            }
            if (this.id_name != null) {
                l_n.removeListSelectionListener(lsl);
                l_n.setListData(new String[0]);
                l_n.addListSelectionListener(lsl);
            }
        }
    }

    /**
     * führt Batch-Simulation durch
     *
     * @param bsp BatchSimulationsPanel
     * @param nsimthreads Anzahl aktiver Threads (wenn negativ, bleibt der
     * Standardeinstellung)
     * @param shp Shapefile für Regionalisierungsindizes
     * @param idindex Index des ids (Spalte) im jeweiligen Datensatz
     * @param buffersize Buffer zum Zwischenspeichern von Daten
     * @param thWebServiceName Name des zu startenden Einzelbaumwachstumsdienstes
     * @return summe aller simulierten Varianten (ohne Fehlerhafte)
     */
    public int simBatch(BatchSimPanel bsp, int nsimthreads, Shapefile shp, int idindex, int buffersize, String thWebServiceName) {
        // Cleared at the start, because stopActualSim leaves the flag raised. Without this, a stop
        // from an earlier run would end this batch before its first variant.
        this.stopSim = false;
        int result = 0;

        ArrayList<BatchParameter> params = bsp.getBatchList();
        long total = 0;
        TimeFormat tf = new TimeFormat("hh.mm.ss");
        if (params.size() > 0) {
            bsp.appendMessage("***\nBatch-Job gestartet für " + params.size() + " Variante(n)...\n");
            // stopSim is checked before each parameter set, so a stop takes effect after the
            // current variant ends. Entries not reached are skipped, and the list is still cleared
            // below.
            for (ListIterator iterator = params.listIterator(); iterator.hasNext() && this.stopSim == false;) {

                long starttime = System.currentTimeMillis();
                BatchParameter paramset = (BatchParameter) iterator.next();
                // A WASIM error shows a dialog and returns 0 at once. On this path params is not
                // cleared, the batch list is not updated, and variants already simulated are not
                // counted in the result.
                if (paramset.isWASIMActivated()) {//starte WASIM
                    int ec = executeWASIM(paramset.getBaseVaraint(), paramset.getName(), paramset.getYears(), false, paramset.getWASIMPath(), paramset.getWASIMFileSuffix(), paramset.getAutoClimaticSzenario(), paramset.getAutoSzenario());
                    if (ec != 0) {
                        JOptionPane.showMessageDialog(null, "Fehler in WaSIMETH (exitcode " + ec + ").\nSimulation abgebrochen!", "Simulation", JOptionPane.ERROR_MESSAGE);
                        return 0;
                    }
                }

                // Simulates only when the target variant does not exist yet and the base variant
                // does. Every other combination is reported below and skipped.
                boolean existsnew = this.pq.existsVariant(paramset.getName(), 500);
                boolean existsbase = this.pq.existsVariant(paramset.getBaseVaraint(), 500);

                if (existsnew == false && existsbase == true) { //neue Variante existiert nicht, Ausgangsvariante existiert
                    // Sets whose treatment comes from the database run group by group. The variant
                    // is counted in result even when simok is false; simok only chooses between
                    // the two messages.
                    if (paramset.getTreatmentByMetadata()) {//simuliere nach vorgabe aus der datenbank
                        // Status values used here: 1 before a run, 2 after it, and 4 when setup
                        // fails. repaint makes the panel show the change.
                        paramset.setStatus(1);
                        bsp.repaint();
                        boolean simok = simVariantWithParamsByTreatmentGroup(paramset.getBaseVaraint(), paramset.getName(), paramset.getYears(), false, false, paramset.getWASIMPath(), paramset.getWASIMFileSuffix(),
                                paramset.getBug(), nsimthreads, buffersize, false, paramset.getvaluate(), paramset.getSaveIndices(),
                                paramset.getFoE(), paramset.getSaveExeguity(), thWebServiceName, paramset.getTreatmentFactor(), paramset.isSplit5());
                        result++;
                        starttime = System.currentTimeMillis() - starttime;
                        total += starttime;
                        paramset.setStatus(2);
                        if (simok) {
                            bsp.appendMessage("Variante erfolgreich simuliert: " + paramset + " nach " + tf.format(starttime) + "\n");
                        } else {
                            bsp.appendMessage("Variante NICHT komplett simuliert: " + paramset + " nach " + tf.format(starttime) + "\n");
                        }
                    } else {

                        ArrayList<Integer> ids = this.pq.getAllIds(paramset.getBaseVaraint());

                        paramset.setStatus(1);
                        bsp.repaint();

                        // Output tables are created before the tree node is added. They remain
                        // even if setRied or loading the standard fails further down.
                        this.sq.makeTableStands(paramset.getName());
                        this.sq.makeTableTrees(paramset.getName());
                        if (paramset.getSaveIndices()) {
                            this.sq.makeTableAddIndices(paramset.getName());
                        }
                        if (paramset.getFoE()) {
                            this.sq.makeTableFoE(paramset.getName());
                        }

                        //Eintrag in Baumliste
                        if (!paramset.isAutoTreatment()) {
                            // The node description records the years and where the treatment came
                            // from: the standard path, the parameter file, or "auto (Ried)". The
                            // automatic case also creates the nc_ table for the new variant.
                            if (paramset.getTreatmentByStandard()) {
                                this.pq.addNode(paramset.getName(), paramset.getBaseVaraint(), this.pq.getNodeOrder(paramset.getBaseVaraint()) + 1, 1, paramset.getYears() + " Jahre, Parameter: " + paramset.getStdPath() + ", gestartet: " + (new Date(System.currentTimeMillis())).toString());
                            } else {
                                this.pq.addNode(paramset.getName(), paramset.getBaseVaraint(), this.pq.getNodeOrder(paramset.getBaseVaraint()) + 1, 1, paramset.getYears() + " Jahre, Parameter: " + paramset.getParamFile() + ", gestartet: " + (new Date(System.currentTimeMillis())).toString());
                            }
                        } else {
                            this.pq.addNode(paramset.getName(), paramset.getBaseVaraint(), this.pq.getNodeOrder(paramset.getBaseVaraint()) + 1, 1, paramset.getYears() + " Jahre, Parameter: auto (Ried), gestartet: " + (new Date(System.currentTimeMillis())).toString());
                            this.sq.makeTableNC(paramset.getName());
                        }

                        //lade Parameter für simulation
                        SimulationParameters smp = null;
                        // smp stays null for automatic and standard treatment. Those are
                        // configured through setRied and activateStdSimulation instead of a
                        // parameter file.
                        if (!paramset.isAutoTreatment() && !paramset.getTreatmentByStandard()) {
                            smp = new SimulationParameters(paramset.getParamFile());
                        }

                        //führe Simulation durch
                        this.mts = new MultiThreadStandSimulation(buffersize);
                        this.mts.setSplit5(paramset.isSplit5());
                        this.mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"), WPProperties.getValueInt("web.timeout"));
                        this.mts.setValuate(paramset.getvaluate());
                        this.mts.setSaveIndices(paramset.getSaveIndices());
                        this.mts.setSaveFoE(paramset.getFoE());
                        // The thread count is applied only for values 1 to 39. Zero, negative or
                        // larger values keep the simulation's default.
                        if (nsimthreads > 0 && nsimthreads < 40) {
                            this.mts.setNThreads(nsimthreads);
                        }
                        this.mts.setMortA(paramset.getMortA());
                        this.mts.setSaveExeguity(paramset.getSaveExeguity());

                        // The same sq is passed as reader and writer, so results go into the
                        // project database next to the base variant.
                        this.mts.setParameters(ids, paramset.getBaseVaraint(), paramset.getName(), smp, this.sq, this.sq, paramset.getYears(), this.programpath, paramset.getTreatmentFactor());
                        // setRied runs for every set, with the automatic flag as first argument. A
                        // false result marks the set with status 4 and moves to the next one, so
                        // it is neither counted nor timed.
                        if (!this.mts.setRied(paramset.isAutoTreatment(), paramset.getAutoSzenario(), paramset.getBug(), paramset.getAutoClimaticSzenario())) {
                            bsp.appendMessage("Variante NICHT simuliert: Fehler beim Lesen der Standortdaten für die automatische Behandlung!\n");
                            paramset.setStatus(4);
                            continue;
                        }
                        if (paramset.getTreatmentByStandard()) {
                            if (!this.mts.activateStdSimulation(paramset.getStdPath(), paramset.getStdCounty())) {
                                bsp.appendMessage("Variante NICHT simuliert: Fehler beim Laden der Standard-Behandlung!\n");
                                paramset.setStatus(4);
                                continue; //bei fehler nächste variante berechnen
                            }
                        }
                        System.out.println("test");
                        // The scanner is kept in a local as well as in the field, because
                        // stopActualSim may null the field while getEndPerc is still needed after
                        // join.
                        SimulationProgressScanner batchScanner = new SimulationProgressScanner(this.mts, true, true, paramset.getName());
                        this.scanner = batchScanner;
                        batchScanner.start();
                        this.mts.start();
                        try {
                            this.mts.join();
                        } catch (InterruptedException e) {
                            WPEngine.LOGGER.log(Level.SEVERE, null, e);
                        }
                        result++;
                        starttime = System.currentTimeMillis() - starttime;
                        total += starttime;
                        paramset.setStatus(2);
                        // Only an end value of exactly 1 counts as complete. Otherwise the message
                        // shows the rounded percentage, so 0.874 is reported as 87%.
                        if (batchScanner.getEndPerc() == 1) {
                            bsp.appendMessage("Variante erfolgreich simuliert: " + paramset + " nach " + tf.format(starttime) + "\n");
                        } else {
                            bsp.appendMessage("Variante NICHT komplett simuliert (" + Math.round(batchScanner.getEndPerc() * 100) + "%): " + paramset + " nach " + tf.format(starttime) + "\n");
                        }
                    }
                } else {

                    // Both messages can appear for one set when the target exists and the base is
                    // missing.
                    if (existsnew) {
                        bsp.appendMessage("Variante NICHT simuliert (existiert bereits): " + paramset + "\n");
                    }
                    if (!existsbase) {
                        bsp.appendMessage("Variante NICHT simuliert (Ausgangsvariante existiert nicht): " + paramset + "\n");
                    }
                }
            }
            // The list is emptied after the loop, including sets that failed setup or were not
            // reached because of a stop.
            params.clear();
            bsp.appendMessage("Batch-Job beendet nach " + tf.format(total) + "\n***");
            bsp.updateBatchList(false);

        }
        this.mts = null;
        System.gc();
        return result;
    }

    /**
     * führt eine Simulation in folgendem Schema durch: 1. WASIM (optional, wenn
     * wasim gesetzt ist) -> Klima 2. PreSimulation, 3. Simulation
     *
     * @param paramp ParameterPfad (zur zip datei... muss nicht vorhanden zeinr)
     * or null
     * @param newname
     * @param years
     * @param until
     * @param wasim
     * @param wasimpath (only wasim-input path) or null
     * @param wasimsuffix
     * @param bug
     * @param nsimthreads
     * @param fixout
     * @param valuate
     * @param saveind
     * @param foe
     * @param exeguity
     * @param thWebServiceName Name des Einzelbaumdienst die benutzt werden soll
     * @param treatmentFactor
     * @param split5
     */
    public void simActualVariant(String paramp, String newname, int years, boolean until, boolean wasim, String wasimpath, String wasimsuffix, boolean bug, int nsimthreads, boolean fixout,
            boolean valuate, boolean saveind, boolean foe, boolean exeguity, String thWebServiceName,
            double treatmentFactor, boolean split5) {
        // Cleared for the same reason as in simBatch, so a leftover stop does not end this run.
        this.stopSim = false;

        //starte WASIM api
        if (wasim) {
            // Climate and groundwater are null here, so executeWASIM copies no scenario files.
            int ec = executeWASIM(this.actualVariant, newname, years, until, wasimpath, wasimsuffix, null, null);
            if (ec != 0) {
                JOptionPane.showMessageDialog(null, "Fehler in WaSIMETH (exitcode " + ec + ").\nSimulation abgebrochen!", "Simulation", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // When paramp is null, parampath only labels the tree node and smp stays null.
        String parampath = paramp;
        if (paramp == null) {
            parampath = "ohne zusätzliche Parameter";
        }

        //erstelle Tabellen und Baumeintrag
        this.sq.makeTableStands(newname);
        // Tables and the node are created before the simulation object, so they exist even if the
        // run ends early.
        this.sq.makeTableTrees(newname);
        if (saveind) {
            this.sq.makeTableAddIndices(newname);
        }
        if (foe) {
            this.sq.makeTableFoE(newname);
        }

        // The node is placed one order step after the base variant, with a description such as "10
        // Jahre, Parameter: p.zip, gestartet: " followed by the current time.
        this.pq.addNode(newname, this.actualVariant, this.pq.getNodeOrder(this.actualVariant) + 1, 1, years + " Jahre, Parameter: " + parampath + ", gestartet: " + (new Date(System.currentTimeMillis())).toString());

        //lade Parameter
        SimulationParameters smp = null;
        if (paramp != null) {
            smp = new SimulationParameters(parampath);
        }

        //führe Simulation durch
        this.mts = new MultiThreadStandSimulation(20);
        // The buffer size is fixed at 20 here, and the thread count is taken for 1 to 99 instead
        // of the 1 to 39 used by the other entry points.
        if (nsimthreads > 0 && nsimthreads < 100) {
            this.mts.setNThreads(nsimthreads);
        }

        this.mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"),WPProperties.getValueInt("web.timeout"));
        this.mts.setUntil(until);
        this.mts.setSplit5(split5);
        this.mts.setFixOut(fixout);
        this.mts.setValuate(valuate);
        this.mts.setSaveIndices(saveind);
        this.mts.setSaveFoE(foe);
        this.mts.setSaveExeguity(exeguity);

        // All stand ids of the current variant are simulated, and sq serves as both reader and
        // writer.
        this.mts.setParameters(this.pq.getAllIds(this.actualVariant), this.actualVariant, newname, smp, this.sq, this.sq, years, this.programpath,treatmentFactor);
        this.scanner = new SimulationProgressScanner(this.mts, true, false, newname);
        this.scanner.start();
        this.mts.start();

        try {
            // Blocks the calling thread until the simulation ends or stopActualSim forces it to
            // stop.
            this.mts.join();
        } catch (InterruptedException e) {
            WPEngine.LOGGER.log(Level.SEVERE, "SWAP", e);
        }
        this.mts = null;
        System.gc();

    }

    /**
     * simuliert die aktuelle Variante mit den aktuellen Parametern (Parameter
     * werden nicht auf pfad wiederholt
     *
     * @param newname
     * @param years
     * @param until
     * @param wasim
     * @param wasimpath
     * @param wasimsuffix
     * @param bug
     * @param nsimthreads
     * @param fixout
     * @param ignorep
     * @param valuate
     * @param saveind
     * @param foe
     * @param exeguity
     * @param thWebServiceName
     * @param treatmentFactor
     * @param split5
     */
    public void simActualVariantWithActualParams(String newname, int years, boolean until, boolean wasim, String wasimpath, String wasimsuffix, boolean bug, int nsimthreads, boolean fixout,
            boolean ignorep, boolean valuate, boolean saveind, boolean foe, boolean exeguity, String thWebServiceName,
            double treatmentFactor, boolean split5) {
        // Cleared so that a leftover stop does not end this run.
        this.stopSim = false;

        //starte WASIM api
        if (wasim) {
            int ec = executeWASIM(this.actualVariant, newname, years, until, wasimpath, wasimsuffix, null, null);
            if (ec != 0) {
                JOptionPane.showMessageDialog(null, "Fehler in WaSIMETH (exitcode " + ec + ").\nSimulation abgebrochen!", "Simulation", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Without stored parameters the run goes on only when fixout is set. Otherwise it returns
        // with no tables or node created, after WASIM may already have run.
        if (this.simparam == null && !fixout) {
            return;
        }

        //erstelle Tabellen und Baumeintrag
        this.sq.makeTableStands(newname);
        this.sq.makeTableTrees(newname);
        if (saveind) {
            this.sq.makeTableAddIndices(newname);
        }
        if (foe) {
            this.sq.makeTableFoE(newname);
        }

        // pstring only labels the node: "Parameter ignoriert" when fixout and ignorep are both
        // set, otherwise "manuell".
        String pstring = "manuell";
        if (fixout && ignorep) {
            pstring = "Parameter ignoriert";
        }

        this.pq.addNode(newname, this.actualVariant, this.pq.getNodeOrder(this.actualVariant) + 1, 1, years + " Jahre, Parameter: " + pstring + ", gestartet: " + (new Date(System.currentTimeMillis())).toString());

        // Buffer size 20, as in simActualVariant. The thread count is applied only for 1 to 39.
        this.mts = new MultiThreadStandSimulation(20);
        this.mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"),WPProperties.getValueInt("web.timeout"));
        this.mts.setValuate(valuate);
        this.mts.setSaveIndices(saveind);
        this.mts.setSaveFoE(foe);
        if (nsimthreads > 0 && nsimthreads < 40) {
            this.mts.setNThreads(nsimthreads);
        }
        this.mts.setUntil(until);
        this.mts.setSplit5(split5);
        this.mts.setFixOut(fixout);
        this.mts.setSaveExeguity(exeguity);

        // With fixout and ignorep the simulation receives null parameters, even when simparam is
        // set.
        if (fixout && ignorep) {
            this.mts.setParameters(this.pq.getAllIds(this.actualVariant), this.actualVariant, newname, null, this.sq, this.sq, years, this.programpath, treatmentFactor);
        } else {
            this.mts.setParameters(this.pq.getAllIds(this.actualVariant), this.actualVariant, newname, this.simparam, this.sq, this.sq, years, this.programpath, treatmentFactor);
        }
        this.scanner = new SimulationProgressScanner(this.mts, true, false, newname);
        this.scanner.start();
        this.mts.start();
        try {
            this.mts.join();
        } catch (InterruptedException e) {
            WPEngine.LOGGER.log(Level.SEVERE, null, e);
        }
        this.mts = null;
        System.gc();
    }

    /**
     * simuliert mit automatischer behandlung
     *
     * @param nn neuer Variantenname
     * @param years Schrittgröße
     * @param wasim WASIM durchführen
     * @param wasimpath Pfad für WASIM-Daten
     * @param wasimsuffix Dateisuffix für WASIM-Daten
     * @param bug Borkenkäfer-Befall simulieren
     * @param nsimthreads Anzahl Threads
     * @param valuate Ertragswerte berechnen
     * @param mort_a altes mortalitätsmodell verwenden
     * @param exeguity Naturschutzindex berechnen
     * @param isserver Server?
     * @param port Portnummer
     * @param useclient geclustert berechnen
     * @param host Zielhost
     * @param client Client-Kennung für die Ausgabedatei
     * @param wasimonserver WASIM auf Server durchführen?
     * @param saveind Indizes speichern
     * @param foe
     * @param buffersize Puffergröße der Simulation
     * @param auto_senario Behandlungsszenario (bei WASIM auch Grundwasserszenario)
     * @param klima_szen Klimaszenario (wenn wasim==true)
     * @param thWebServiceName
     * @param treatmentFactor
     * @param split5
     */
    public void simActualVariantAuto(String nn, int years, boolean wasim, String wasimpath, String wasimsuffix, boolean bug, int nsimthreads, boolean valuate, boolean mort_a, boolean exeguity, boolean isserver, int port, boolean useclient, String host, String client, boolean wasimonserver, boolean saveind, boolean foe, int buffersize, String auto_senario, String klima_szen, String thWebServiceName,
            double treatmentFactor, boolean split5) {
        // Cleared so that a leftover stop does not end this run. times holds the start time in
        // milliseconds and is turned into minutes at the end.
        this.stopSim = false;
        long times = System.currentTimeMillis();

        String newname = nn;
        // Starts as the shared stand queries. On a cluster client it is replaced by a text-file
        // writer, while this.sq still reads the stands.
        StandQueries sq = this.sq;

        WaitServer ws = null;

        //starte WASIM api
        if (wasim || wasimonserver) {

            // A cluster client does not run WASIM itself. It waits until the server signals, then
            // sleeps 2 s more before going on.
            if (useclient && !isserver) {//starte warten
                System.out.println("wasim is started on server machine. waiting...");
                WaitClient wc = new WaitClient(host, port);
                wc.waitForServer();
                try {                     //warte zu sicherheit 2sec
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    WPEngine.LOGGER.log(Level.SEVERE, null, ex);
                }
            } else {
                // The server starts its WaitServer before running WASIM. If WASIM fails, the
                // WaitServer is flagged with setError and told to stop waiting before the method
                // returns.
                if (isserver) {//erzeuge wait server
                    ws = new WaitServer(port);
                    ws.start();
                }
                int ec = executeWASIM(this.actualVariant, newname, years, false, wasimpath, wasimsuffix, klima_szen, auto_senario);
                if (ec != 0) {
                    JOptionPane.showMessageDialog(null, "Fehler in WaSIMETH (exitcode " + ec + ").\nSimulation abgebrochen!", "Simulation", JOptionPane.ERROR_MESSAGE);
                    if (ws != null) {
                        ws.setError(true);
                        ws.stopWaiting();
                        System.gc();
                    }
                    return;
                }
            }
        }

        // Equivalent to isserver or not useclient. Tables and the node are created on a server or
        // in a single-machine run, but not on a pure client.
        if (!(!isserver && useclient)) {
            //erstelle Tabellen und Baumeintrag
            this.sq.makeTableStands(newname);
            this.sq.makeTableTrees(newname);
            this.sq.makeTableNC(newname);
            if (saveind) {
                this.sq.makeTableAddIndices(newname);
            }
            if (foe) {
                this.sq.makeTableFoE(newname);
            }

            String pstring = "Auto (Ried)";
            this.pq.addNode(newname, this.actualVariant, this.pq.getNodeOrder(this.actualVariant) + 1, 1, years + " Jahre, Parameter: " + pstring + ", gestartet: " + (new Date(System.currentTimeMillis())).toString());
        }
        //führe Simulation durch

        this.mts = new MultiThreadStandSimulation(buffersize);
        // The thread count is applied only for 1 to 39. until and fixout are both forced to false
        // for the automatic treatment.
        this.mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"),WPProperties.getValueInt("web.timeout"));
        this.mts.setValuate(valuate);
        this.mts.setSaveIndices(saveind);
        this.mts.setSaveFoE(foe);
        if (nsimthreads > 0 && nsimthreads < 40) {
            this.mts.setNThreads(nsimthreads);
        }
        this.mts.setUntil(false);
        this.mts.setSplit5(split5);
        this.mts.setFixOut(false);
        this.mts.setMortA(mort_a);
        this.mts.setSaveExeguity(exeguity);

        // The server releases its WaitServer and then hands out the current variant's stand ids
        // through startIDServer on the same port.
        if (isserver) {
            if (ws != null) {
                ws.stopWaiting();
                System.gc();
            }
            this.mts.startIDServer(port, this.pq.getAllIds(this.actualVariant));
        }
        if (useclient) {
            this.mts.setDistributetSimulation(true, host, port);
            // A client writes to a file named after the variant and client id in the program
            // folder, for example v2_c1 for variant v2 and client c1. If the file cannot be
            // opened, sq stays the shared project writer.
            if (!isserver) {//schreibe in db datei auf dem client
                try {
                    sq = new StandWriterSQLTXT(new File(this.programpath + this.s + newname + "_" + client).getAbsolutePath(), newname);
                } catch (FileNotFoundException ex) {
                    WPEngine.LOGGER.log(Level.SEVERE, null, ex);
                }
            }
        }

        // this.sq reads the stands and the possibly replaced sq writes the results.
        this.mts.setParameters(this.pq.getAllIds(this.actualVariant), this.actualVariant, newname, this.simparam, this.sq, sq, years, this.programpath,treatmentFactor);
        // setRied with true loads the site data for automatic treatment. On failure the run stops
        // with a dialog, after any tables and node have already been created.
        if (!this.mts.setRied(true, auto_senario, bug, klima_szen)) {
            JOptionPane.showMessageDialog(null, "Fehler beim Lesen der Standortdaten für die automatische Behandlung.\nSimulation abgebrochen!", "Simulation", JOptionPane.ERROR_MESSAGE);
            this.mts = null;
            return;
        }

        this.scanner = new SimulationProgressScanner(this.mts, true, false, newname);
        this.scanner.start();
        this.mts.start();
        try {
            this.mts.join();
        } catch (InterruptedException e) {
            WPEngine.LOGGER.log(Level.SEVERE, null, e);
        }
        // The elapsed time is converted with integer division, so 119000 ms is printed as 1
        // minute.
        times = System.currentTimeMillis() - times;
        times /= 60000;
        System.out.println("simulation step done after " + times + " minute(s)");
        this.mts = null;
        System.gc();
    }

    public void simActualVariantWithParamsByTreatmentGroup(String newname, int years, boolean until, boolean wasim, String wasimpath, String wasimsuffix, boolean bug, int nsimthreads,
            int buffersize, boolean fixout, boolean valuate, boolean saveind, boolean foe, boolean exeguity, String thWebServiceName, double treatmentFactor,
            boolean split5) {
        // Cleared at the start; stopSim is later checked before each treatment group.
        this.stopSim = false;

        //starte WASIM api
        if (wasim) {
            int ec = executeWASIM(this.actualVariant, newname, years, until, wasimpath, wasimsuffix, null, null);
            if (ec != 0) {
                JOptionPane.showMessageDialog(null, "Fehler in WaSIMETH (exitcode " + ec + ").\nSimulation abgebrochen!", "Simulation", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        // Nothing is simulated unless a treatmentgroups table exists with at least one distinct
        // treatment_group value. WASIM may already have run by then.
        BasicQueries bq = new BasicQueries(this.sourcecon);
        if (bq.existsTable("treatmentgroups")) {
            ArrayList<Object> tr_groups = bq.getDiffObs("treatmentgroups", "treatment_group");
            if (tr_groups.size() > 0) {

                //erstelle Tabellen und Baumeintrag
                this.sq.makeTableStands(newname);
                this.sq.makeTableTrees(newname);
                if (saveind) {
                    this.sq.makeTableAddIndices(newname);
                }
                if (foe) {
                    this.sq.makeTableFoE(newname);
                }

                String groupdesc = "Parameter je nach TreatmentGroup, ";
                this.pq.addNode(newname, this.actualVariant, this.pq.getNodeOrder(this.actualVariant) + 1, 1, years + " Jahre, " + groupdesc + (new Date(System.currentTimeMillis())).toString());

                // Groups run one after another, each with its own simulation object and parameter
                // file, and all write into the same newname tables. After a stop, the remaining
                // groups are skipped.
                for (Object tr_group : tr_groups) {
                    if (!this.stopSim) {
                        // Group values are cast to Integer, so the column must come back as an
                        // integer type.
                        int group = (Integer) tr_group;
                        // Groups without stands in this variant are skipped without loading their
                        // treatment file.
                        ArrayList<Integer> ids_by_group = this.pq.getAllIdsByTreatmentGroup(group, this.actualVariant);
                        if (!ids_by_group.isEmpty()) {
                            //lade Treatment
                            String treatmentfile = this.pq.getTreatmentFileNameByGroup(group);

                            SimulationParameters group_param = new SimulationParameters(treatmentfile);

                            //führe Simulation durch
                            this.mts = new MultiThreadStandSimulation(buffersize);
                            this.mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"),WPProperties.getValueInt("web.timeout"));
                            this.mts.setValuate(valuate);
                            this.mts.setSaveIndices(saveind);
                            this.mts.setSaveFoE(foe);
                            if (nsimthreads > 0 && nsimthreads < 40) {
                                this.mts.setNThreads(nsimthreads);
                            }
                            this.mts.setUntil(until);
                            this.mts.setSplit5(split5);
                            this.mts.setFixOut(fixout);
                            this.mts.setSaveExeguity(exeguity);
                            this.mts.setParameters(ids_by_group, this.actualVariant, newname, group_param, sq, sq, years, this.programpath, treatmentFactor);
                            // The scanner title names the group, for example "v3 (Gruppe 2)".
                            this.scanner = new SimulationProgressScanner(this.mts, true, true, newname + " (Gruppe " + group + ")");
                            this.scanner.start();
                            this.mts.start();

                            try {
                                this.mts.join();
                            } catch (InterruptedException e) {
                                WPEngine.LOGGER.log(Level.SEVERE, null, e);
                            }

                        }
                    }
                }
            }
        }
        this.mts = null;
        System.gc();
    }

    /**
     * Does the same as simActualVariantWithParamsByTreatmentGroup, but for a named base variant
     * instead of actualVariant; simBatch calls it. For example, with groups ending at 100 % and 60
     * %, it returns true, and it returns false when no group has stands.
     */
    public boolean simVariantWithParamsByTreatmentGroup(String variant, String newname, int years, boolean until, boolean wasim, String wasimpath, String wasimsuffix, boolean bug, int nsimthreads,
            int buffersize, boolean fixout, boolean valuate, boolean saveind, boolean foe, boolean exeguity, String thWebServiceName, double treatmentFactor,
            boolean split5) {
        this.stopSim = false;
        //result=true, wenn eine Gruppe vollständig simuliert wurde
        boolean result = false;

        //starte WASIM api
        if (wasim) {
            int ec = executeWASIM(variant, newname, years, until, wasimpath, wasimsuffix, null, null);
            if (ec != 0) {
                JOptionPane.showMessageDialog(null, "Fehler in WaSIMETH (exitcode " + ec + ").\nSimulation abgebrochen!", "Simulation", JOptionPane.ERROR_MESSAGE);
                return result;
            }
        }
        BasicQueries bq = new BasicQueries(this.sourcecon);
        if (bq.existsTable("treatmentgroups")) {
            ArrayList<Object> tr_groups = bq.getDiffObs("treatmentgroups", "treatment_group");
            if (tr_groups.size() > 0) {

                //erstelle Tabellen und Baumeintrag
                this.sq.makeTableStands(newname);
                this.sq.makeTableTrees(newname);
                if (saveind) {
                    this.sq.makeTableAddIndices(newname);
                }
                if (foe) {
                    this.sq.makeTableFoE(newname);
                }

                String groupdesc = "Parameter je nach TreatmentGroup, ";
                this.pq.addNode(newname, variant, this.pq.getNodeOrder(variant) + 1, 1, years + " Jahre, " + groupdesc + (new Date(System.currentTimeMillis())).toString());

                for (Object tr_group : tr_groups) {
                    if (!this.stopSim) {
                        int group = (Integer) tr_group;
                        ArrayList<Integer> ids_by_group = this.pq.getAllIdsByTreatmentGroup(group, variant);
                        if (!ids_by_group.isEmpty()) {
                            //lade Treatment
                            String treatmentfile = this.pq.getTreatmentFileNameByGroup(group);

                            SimulationParameters group_param = new SimulationParameters(treatmentfile);

                            //führe Simulation durch
                            this.mts = new MultiThreadStandSimulation(buffersize);
                            this.mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"),WPProperties.getValueInt("web.timeout"));
                            this.mts.setValuate(valuate);
                            this.mts.setSaveIndices(saveind);
                            this.mts.setSaveFoE(foe);
                            if (nsimthreads > 0 && nsimthreads < 40) {
                                this.mts.setNThreads(nsimthreads);
                            }
                            this.mts.setUntil(until);
                            this.mts.setSplit5(split5);
                            this.mts.setFixOut(fixout);
                            this.mts.setSaveExeguity(exeguity);
                            this.mts.setParameters(ids_by_group, variant, newname, group_param, sq, sq, years, this.programpath, treatmentFactor);
                            // The local reference keeps getEndPerc available after join, even if
                            // stopActualSim has cleared the field.
                            SimulationProgressScanner groupScanner = new SimulationProgressScanner(this.mts, true, true, newname + " (Gruppe " + group + ")");
                            this.scanner = groupScanner;
                            groupScanner.start();
                            this.mts.start();

                            try {
                                this.mts.join();
                            } catch (InterruptedException e) {
                                WPEngine.LOGGER.log(Level.SEVERE, null, e);
                            }
                            // A group counts only at exactly 100 %. One such group is enough, and
                            // later groups cannot reset the result.
                            if (groupScanner.getEndPerc() == 1) {
                                result = true;
                            }
                        }
                    }
                }
            }
        }
        this.mts = null;
        System.gc();
        return result;
    }

    /**
     * führt die Simulation mit einem Standard durch
     *
     * @param path zur zip-Datei
     * @param county
     * @param newname
     * @param years
     * @param until
     * @param nsimthreads
     * @param buffersize Puffergröße der Simulation
     * @param valuate
     * @param saveind
     * @param foe
     * @param exeguity
     * @param thWebServiceName
     * @param treatmentFactor
     * @param split5
     */
    public void simActualVariantWithStd(String path, String county, String newname, int years, boolean until, int nsimthreads, int buffersize, boolean valuate, boolean saveind,
            boolean foe, boolean exeguity, String thWebServiceName,  double treatmentFactor, boolean split5) {
        this.stopSim = false;
        // The standard is activated before any table or node is created. If loading fails, the
        // method returns without touching the database.
        this.mts = new MultiThreadStandSimulation(buffersize);
        if (!this.mts.activateStdSimulation(path, county)) {
            return;
        }

        //erstelle Tabellen und Baumeintrag
        this.sq.makeTableStands(newname);
        this.sq.makeTableTrees(newname);
        if (saveind) {
            this.sq.makeTableAddIndices(newname);
        }
        if (foe) {
            this.sq.makeTableFoE(newname);
        }

        this.pq.addNode(newname, this.actualVariant, this.pq.getNodeOrder(this.actualVariant) + 1, 1, years + " Jahre, Standard (" + county + ")" + (new Date(System.currentTimeMillis())).toString());

        this.mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"),WPProperties.getValueInt("web.timeout"));
        this.mts.setValuate(valuate);
        this.mts.setSaveIndices(saveind);
        this.mts.setSaveFoE(foe);
        if (nsimthreads > 0 && nsimthreads < 40) {
            this.mts.setNThreads(nsimthreads);
        }
        this.mts.setUntil(until);
        this.mts.setSplit5(split5);

        this.mts.setSaveExeguity(exeguity);
        // The parameters are null because the treatment comes from the activated standard.
        this.mts.setParameters(this.pq.getAllIds(this.actualVariant), this.actualVariant, newname, null, this.sq, this.sq, years, this.programpath, treatmentFactor);

        this.scanner = new SimulationProgressScanner(this.mts, true, false, newname);
        this.scanner.start();
        this.mts.start();
        try {
            this.mts.join();
        } catch (InterruptedException e) {
            WPEngine.LOGGER.log(Level.SEVERE, null, e);
        }
        this.mts = null;
        System.gc();
    }

    public TeldaNo_2 getTeldaNo() {
        return this.teldano;
    }

    /**
     * führt Korrektur der H(Alter)-Kurven für eine Simulation durch
     *
     * @param newname Name der Schätzvariante
     * @param basename Name der Modellvariante (Bezugsvariante für die
     * Korrektur)
     * @param fy Jahr von
     * @param ty Jahr nach
     */
    public void executeR_SICorrection(String newname, String basename, int fy, int ty) {
        // Runs only with a working R interface; otherwise the call returns without doing anything.
        if (this.isROK()) {
            String model = this.programpath + this.s + "ModellData" + this.s + "r" + this.s + "sicorr.RData";
            // Each backslash is doubled by regex replacement before the path is handed on, so
            // C:\fs\m.RData becomes C:\\fs\\m.RData. Paths without a backslash pass through
            // unchanged.
            if (model.contains("\\")) {
                System.out.println("converting r model path: " + model);
                model = model.replaceAll("\\\\", "\\\\\\\\");
            }
            SICorrectorP sic = new SICorrectorP(this.sourcecon, model, this.programpath + this.s);
            sic.correctVariant(newname, basename, fy, ty);
        }

    }

    //diese methode schreibt nur das wasim controlfile (für begehung)
    public void makeLandUseWASIM(String variante, String wasimpath, String wasimsuffix) {
        // Writes only the control file landuse_<variant>.txt under wasimpath/controlfile. WASIM
        // itself is not started, and no tables are made.
        String controlfilepath = wasimpath + this.s + "controlfile" + this.s;
        String controlfile = wasimpath + this.s + "controlfile" + this.s + "landuse_" + variante + ".txt";
        String filename = wasimsuffix;
        BasicQueries bq = getBasicQueries();
        WASIM_2 wasim = new WASIM_2(bq, wasimpath, wasimpath);
        wasim.makeControlFile(controlfilepath, controlfile, variante, "", 0, false, filename, true);

    }

    /**
     *
     * @param variante
     * @param newname
     * @param years
     * @param until
     * @param wasimpath
     * @param wasimsuffix
     * @param klima
     * @param grundwasser
     * @return WASIMs return code
     */
    public int executeWASIM(String variante, String newname, int years, boolean until, String wasimpath, String wasimsuffix, String klima, String grundwasser) {
        //Falls in einem externen Verzeichnis, bitte absoluten Pfad angeben!
        String controlfilepath = wasimpath + this.s + "controlfile" + this.s;
        // The control file path is wasimpath/controlfile/cf_<newname>.txt, one per new variant.
        String controlfile = wasimpath + this.s + "controlfile" + this.s + "cf_" + newname + ".txt";
        String time = "1440.0";
        String filename = wasimsuffix;

        // 99 when the control file cannot be written or a SQLException is thrown, so callers
        // still see a nonzero code.
        int ec = 99;

        FileTool fc;
        int fccount;
        //schaltet klimaszenario und die entsprechenden grundwasserdaten dazu
        if (klima != null && grundwasser != null) {
            // Scenario files are copied only when both a climate and a groundwater scenario are
            // given. Passing only one of them copies nothing.
            fc = new FileTool();
            //grundwasser
            fccount = 0;
            System.out.println("moving groundwater file for scenario " + grundwasser + "...");
            // Each successful copy adds one to fccount. The groundwater file comes from
            // input/gw_<scenario>, the five climate files come from input/k_<scenario>, and all of
            // them overwrite the active copies in input.
            if (fc.copyFile(wasimpath + this.s + "input" + this.s + "gw_" + grundwasser + this.s + "ried.bh1", wasimpath + this.s + "input" + this.s + "ried.bh1", true)) {
                fccount++;
            }

            //klima
            System.out.println("moving climatic files for scenario " + klima + "...");
            if (fc.copyFile(wasimpath + this.s + "input" + this.s + "k_" + klima + this.s + "humi.dat", wasimpath + this.s + "input" + this.s + "humi.dat", true)) {
                fccount++;
            }
            if (fc.copyFile(wasimpath + this.s + "input" + this.s + "k_" + klima + this.s + "prec.dat", wasimpath + this.s + "input" + this.s + "prec.dat", true)) {
                fccount++;
            }
            if (fc.copyFile(wasimpath + this.s + "input" + this.s + "k_" + klima + this.s + "ssd.dat", wasimpath + this.s + "input" + this.s + "ssd.dat", true)) {
                fccount++;
            }
            if (fc.copyFile(wasimpath + this.s + "input" + this.s + "k_" + klima + this.s + "t2m.dat", wasimpath + this.s + "input" + this.s + "t2m.dat", true)) {
                fccount++;
            }
            if (fc.copyFile(wasimpath + this.s + "input" + this.s + "k_" + klima + this.s + "wind.dat", wasimpath + this.s + "input" + this.s + "wind.dat", true)) {
                fccount++;
            }
            // Six files are expected: one groundwater file and five climate files. With any copy
            // missing, the method returns 666 before the control file is written.
            if (fccount != 6) {
                System.err.println("error while moving wasim input files! (k_" + klima + ", gw_" + grundwasser + ")");
                return 666;
            }

        }

        try {
            BasicQueries bq = getBasicQueries();
            WASIM_2 wasim = new WASIM_2(bq, wasimpath, wasimpath);
            System.out.println("making WASIM controlfile...");
            // If the control file cannot be written, the method returns 99, the value ec was
            // initialised with.
            if (!wasim.makeControlFile(controlfilepath, controlfile, variante, time, years, until, filename, false)) {
                return ec;
            }
            System.out.println("controlfile created");
            // A nonzero WASIM exit code is returned at once, before any table is created.
            ec = wasim.startWASIM(controlfile, false);
            if (ec != 0) {
                return ec;
            }

            int fromy = wasim.getFromYear();
            int untily = wasim.getUntilYear();

            // The per-variant WASIM table is created only after WASIM ran successfully.
            wasim.makeTableWASIM(newname);
            //get duration mean
            String usefile = wasimpath + this.s + "input" + this.s + filename + ".use";
            String outfile = wasimpath + this.s + "input" + this.s + filename + ".dhm";
            // dgm holds per-stand means from the .dhm file. It is used only for the gwst column,
            // together with that year's duration map.
            HashMap<Integer, MeanElement> dgm = wasim.getMeanValuesByStand(usefile, outfile);
            // The loop starts at i = 1, so the first year is skipped. With fromy 2001 and untily
            // 2003 it processes 2002 and 2003.
            for (int i = 1; i < untily - fromy + 1; i++) {
                int fy = fromy + i;
                String year = Integer.toString(fy);
                // The year tag keeps the last two digits with 00 in front, so 2002 becomes "0002"
                // and 2015 becomes "0015".
                year = year.substring(2);
                year = "00" + year;
                outfile = wasimpath + this.s + "output" + this.s + "vegstop" + filename + "_" + year + "_vegper.sum";
                HashMap<Integer, MeanElement> duration = wasim.getMeanValuesByStand(usefile, outfile);
                // For each year, the vegstop file supplies the duration, and the gwh1, prec, temp,
                // etp_ and etr_ summaries fill the columns gwst, prec_sum, temp_sum, etp_sum and
                // etr_sum for that year.
                outfile = wasimpath + this.s + "output" + this.s + "gwh1" + filename + "_" + year + "_vegper.sum";
                wasim.calculateMeansAndSaveToDB(usefile, outfile, newname, "gwst", -9999, true, 100, fromy + i, duration, dgm);
                outfile = wasimpath + this.s + "output" + this.s + "prec" + filename + "_" + year + "_vegper.sum";
                wasim.calculateMeansAndSaveToDB(usefile, outfile, newname, "prec_sum", -9999, false, 1, fromy + i, null, null);
                outfile = wasimpath + this.s + "output" + this.s + "temp" + filename + "_" + year + "_vegper.sum";
                wasim.calculateMeansAndSaveToDB(usefile, outfile, newname, "temp_sum", -9999, false, 1, fromy + i, null, null);
                outfile = wasimpath + this.s + "output" + this.s + "etp_" + filename + "_" + year + "_vegper.sum";
                wasim.calculateMeansAndSaveToDB(usefile, outfile, newname, "etp_sum", -9999, false, 1, fromy + i, null, null);

                outfile = wasimpath + this.s + "output" + this.s + "etr_" + filename + "_" + year + "_vegper.sum";
                wasim.calculateMeansAndSaveToDB(usefile, outfile, newname, "etr_sum", -9999, false, 1, fromy + i, null, null);
            }
            // These calculations run only after every year's values are stored, since they work on
            // the completed WASIM table.
            wasim.calculateKWBAndSaveToDB(newname);
            wasim.calculatePRECCorAndSaveToDB(newname);
            wasim.calculateKWBCorAndSaveToDB(newname);

            // Stands without WASIM values are filled from the replacement mapping in
            // fehl_id_ersatzid.
            wasim.fillWASIMTableForMissingStands("fehl_id_ersatzid", "wasim_" + newname);

            //führe Korrektur der SI-Kurven durch
            executeR_SICorrection(newname, variante, wasim.getFromYear(), wasim.getUntilYear());

            //wenn ein mehrjahres und klimaszenario gerechnet wird:
            //verschiebe ergebnisdateien des einzelszenario nach mehrfachszenario
            if (klima != null && grundwasser != null) {
                // With a scenario pair, the yearly output files are moved into
                // output/sc_<groundwater>_<climate>. For example, groundwater a and climate b give
                // sc_a_b.
                String newdir = wasimpath + this.s + "output" + this.s + "sc_" + grundwasser + "_" + klima;
                String outpath = wasimpath + this.s + "output" + this.s;
                fc = new FileTool();

                // Files are moved only when existsPath confirms the target folder. The moves use
                // the same year range and year tags as the loop above.
                if (fc.existsPath(newdir, true)) {
                    for (int i = 1; i < untily - fromy + 1; i++) {
                        int fy = fromy + i;
                        String year = Integer.toString(fy);
                        year = year.substring(2);
                        year = "00" + year;

                        String movefile = outpath + "ei__" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "etp_" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "etr_" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "etrs" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "gwn_" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "gwst" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "prec" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "reg_prec" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                        movefile = outpath + "temp" + filename + "_" + year + "_vegper.sum";
                        moveFile(movefile, newdir, fc);
                    }
                }
            }

        } catch (SQLException e) {
            WPEngine.LOGGER.log(Level.SEVERE, null, e);
            // Any SQLException from the database steps leads to return code 99, so callers see a
            // failure.
            ec = 99;
        }

        return ec;

    }

    /**
     * A failed move is only printed to standard error, and the caller goes on with the next file.
     */
    private void moveFile(String file, String dir, FileTool fc) {
        if (fc.moveFile(file, dir)) {
            System.out.println("file " + file + " successfully moved.");
        } else {
            System.err.println("file " + file + " NOT moved!");
        }
    }

    public void setSimParam(SimulationParameters p) {
        this.simparam = p;
    }

    public void sortActualVariantParallel(String file, int stratum, boolean bark, boolean round, boolean huber) {
        // Sorts only when the given file exists. The scanner starts before sortAllStands, and the
        // method then waits for the sorter in join.
        if (new File(file).exists()) {
            this.vs = new VariantSorter();
            this.sps = new SortingProgressScanner(this.vs, true);
            this.sps.start();
            // The sorter receives sq's ConnectionParameters and the species map, not sourcecon.
            vs.sortAllStands(this.mdm.getSpeciesDefMap(), this.sq.getConnectionParameters(), file, this.actualVariant, stratum, bark, round, huber);
            try {
                vs.join();
            } catch (InterruptedException e) {
                WPEngine.LOGGER.log(Level.SEVERE, null, e);
            }

        }
        this.vs = null;
        System.gc();
    }

    public BTMapShader getBTSchaderActualVariant() throws SQLException {
        BTMapShader bts = new BTMapShader("BT");
        BasicQueries bq = new BasicQueries(this.sourcecon);
        // Maps each stand id of st_<variant> to its bt value. Both columns are cast to Integer.
        ArrayList<ArrayList<Object>> idbt = bq.getDataByStatementAsList("SELECT id,bt FROM st_" + this.actualVariant);
        idbt.stream().forEach((idbt1) -> {
            bts.put((Integer) idbt1.get(0), (Integer) idbt1.get(1));
        });
        return bts;
    }

    public BoolMapShader getSchaderFilter(JList sel) throws SQLException {
        BoolMapShader bms = new BoolMapShader("selected");
        BasicQueries bq = new BasicQueries(this.sourcecon);
        // Copies the ids shown in the list. Each stand in st_<variant> is marked true if its id is
        // listed and false otherwise, so a list of 3 and 5 with stands 3, 4 and 5 gives true,
        // false and true.
        int n = sel.getModel().getSize();
        ArrayList<Integer> listdata = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            listdata.add((Integer) sel.getModel().getElementAt(i));
        }

        ArrayList<ArrayList<Object>> idbt = bq.getDataByStatementAsList("SELECT id FROM st_" + this.actualVariant);

        for (ArrayList idbt1 : idbt) {
            Integer id = (Integer) idbt1.get(0);
            bms.put(id, listdata.contains(id));
        }

        return bms;
    }

    public SmoothValueMapShader getSmoothValueMapShaderActualVariant(String sqlwot) throws SQLException {
        SmoothValueMapShader svms = new SmoothValueMapShader(sqlwot);
        BasicQueries bq = new BasicQueries(this.sourcecon);
        // Every # in the template is replaced by the variant name, so "SELECT id, x FROM st_#"
        // reads st_v1 for variant v1. The first column must be an integer id; the second is stored
        // as text.
        String sql = sqlwot.replace("#", this.actualVariant);
        ArrayList<ArrayList<Object>> idbt = bq.getDataByStatementAsList(sql);

        idbt.stream().forEach((idbt1) -> {
            svms.put((Integer) idbt1.get(0), idbt1.get(1).toString());
        });

        return svms;
    }

    public ClassMapShader getClassMapShaderActualVariant(String sqlwot, ArrayList<ShaderClass> classes) throws SQLException {
        ClassMapShader svms = new ClassMapShader(sqlwot, classes);
        BasicQueries bq = new BasicQueries(this.sourcecon);
        String sql = sqlwot.replace("#", this.actualVariant);
        ArrayList<ArrayList<Object>> idbt = bq.getDataByStatementAsList(sql);
        for (ArrayList idbt1 : idbt) {
            // Like the smooth shader, but the second column is parsed as a double so it can be
            // sorted into the given classes.
            svms.put((Integer) idbt1.get(0), Double.parseDouble(idbt1.get(1).toString()));
        }
        return svms;
    }

    public FixColorMapShader getBTVolumeShaderActualVariant() throws SQLException {
        FixColorMapShader svms = new FixColorMapShader("bt_volume_" + this.actualVariant);
        BasicQueries bq = new BasicQueries(this.sourcecon);
        // For each stand and the trees with outyear -1, computes the largest bt and the sum of
        // vol_1000/1000 times factor/100, divided by the average size/100. For example, trees of
        // 500 and 300 with factor 100 and size 200 give 0.8 / 2 = 0.4.
        String sql = "SELECT tr_" + this.actualVariant + ".id, MAX(bt), sum((vol_1000/1000.0)*(factor/100.0))/AVG(size/100.0) FROM tr_" + this.actualVariant + " LEFT JOIN st_" + this.actualVariant + " ON tr_" + this.actualVariant + ".id= st_" + this.actualVariant + ".id where outyear=-1 GROUP BY tr_" + this.actualVariant + ".id ";
        System.out.println(sql);
        ArrayList<ArrayList<Object>> idbt = bq.getDataByStatementAsList(sql);
        BTColorNDS btcols = new BTColorNDS();

        //scale
        double min = Double.POSITIVE_INFINITY;
        // Finds the smallest and largest value over all stands. With no rows both stay infinite
        // and the colouring loop below does nothing.
        double max = Double.NEGATIVE_INFINITY;
        for (ArrayList idbt1 : idbt) {
            double v = Double.parseDouble(idbt1.get(2).toString());
            if (v > max) {
                max = v;
            }
            if (v < min) {
                min = v;
            }
        }
        // A difference of zero means all values are equal; the scale below then gives every stand
        // the same brightness.
        double diff = (double) (max - min);

        float[] hsbvals = new float[3];

        for (ArrayList idbt1 : idbt) {

            Color cbt = btcols.getBTColor((Integer) idbt1.get(1));
            //Helligkeit nach Volumen abändern
            int r = cbt.getRed(), g = cbt.getGreen(), b = cbt.getBlue();
            // Hue and saturation come from the bt colour; only the brightness is replaced.
            Color.RGBtoHSB(r, g, b, hsbvals);
            double v = Double.parseDouble(idbt1.get(2).toString());
            // Brightness is 1 − (0.2 + 0.6 × relative value), so the smallest value gets 0.8, the
            // largest gets 0.2, and higher values are darker. For example, with min 10, max 30 and
            // v 20 the brightness is 0.5.
            double scale = 1 - ((diff > 0 ? (v - min) / diff : 0) * 0.6 + 0.2);
            int col_int = Color.HSBtoRGB(hsbvals[0], hsbvals[1], (float) scale);

            svms.put((Integer) idbt1.get(0), col_int);

        }

        return svms;
    }

    public BTMapShaderAge getBTAgeShaderActualVariant() {
        BTMapShaderAge result = new BTMapShaderAge("btage");
        BasicQueries bq = getBasicQueries();
        try {
            // Packs age and bt into one number as meanage_vol × 100 + bt, so age 85 and bt 34 give
            // 8534. A query error is logged and an empty shader is returned.
            ArrayList<ArrayList<Object>> v = bq.getDataByStatementAsList("SELECT id, meanage_vol*100+bt FROM st_" + this.actualVariant);
            result.setData(v);

        } catch (SQLException ex) {
            WPEngine.LOGGER.log(Level.SEVERE, null, ex);
        }
        return result;
    }

    public BTTargetDiameterMapShader getBTTargetDBHShaderActualVariant() throws SQLException {
        BTTargetDiameterMapShader svms = new BTTargetDiameterMapShader("bt_targetdbh_" + this.actualVariant);
        BasicQueries bq = new BasicQueries(this.sourcecon);
        String sql = "SELECT tr_" + this.actualVariant + ".id, MAX(bt), Max(dbh/1000.0) FROM tr_" + this.actualVariant + " LEFT JOIN st_" + this.actualVariant + " ON tr_" + this.actualVariant + ".id= st_" + this.actualVariant + ".id where outyear=-1 GROUP BY tr_" + this.actualVariant + ".id ";
        System.out.println(sql);
        ArrayList<ArrayList<Object>> idbt = bq.getDataByStatementAsList(sql);
        BTColorNDS btcols = new BTColorNDS();
        for (ArrayList idbt1 : idbt) {

            //bestimme targetdiameter
            int bt = (Integer) idbt1.get(1);
            // The colour comes from the stand's largest bt, as in the volume shader.
            Color cbt = btcols.getBTColor(bt);
            double dbh = Double.parseDouble(idbt1.get(2).toString());
            // Derives a species code from bt: bt 57 gives 5 × 100 + 11 = 511. That code's
            // targetDiameter is the threshold, or 100 when the map has no such code.
            int st = bt / 10 * 100 + 11;
            double dbht;
            if (this.mdm.getSpeciesDefMap().getByCode(st) != null) {
                dbht = this.mdm.getSpeciesDefMap().getByCode(st).targetDiameter;
            } else {
                dbht = 100;
            }

            //bestimme farbe
            if (dbh >= dbht) {
                // Stands whose largest dbh/1000 value reaches the threshold get the bt colour; all
                // others get white.
                svms.put((Integer) idbt1.get(0), cbt.getRGB());
            } else {
                svms.put((Integer) idbt1.get(0), Color.WHITE.getRGB());
            }
        }
        return svms;
    }

    public double getBTMixIndexActualVariant(String shppath, int shpindex, String savepath) {
        RasterTools rt = new RasterTools();
        String path = shppath;
        // Strips a .shp suffix, so "a.shp" and "a" give the same base path. The same pattern
        // appears in the intersection and storm-risk methods.
        if (shppath.endsWith(".shp")) {
            path = shppath.substring(0, shppath.length() - 4);
        }
        System.out.println(path);
        // Uses a fixed 20 and -99 along with the id and bt columns of st_<variant>, and returns
        // whatever calculateMixIndexDB computes.
        return rt.calculateMixIndexDB(path, shpindex, 20, -99, savepath, this.sourcecon, "id", "st_" + this.actualVariant, "bt");
    }

    public double getAggregationActualVariant(String sql) throws SQLException {
        ShapeTool st = new ShapeTool();
        // The ids returned by the caller's SQL become an IN list: 4, 7 and 9 give "(4,7," plus
        // ")", and replacing ",)" turns it into "(4,7,9)". An empty result gives "()".
        ArrayList<Integer> v = this.pq.getAllIdsStatement(sql);
        StringBuilder ids = new StringBuilder();
        ids.append("(");
        v.stream().forEach((v1) -> {
            ids.append(v1).append(",");
        });
        ids.append(")");
        String idsS = ids.toString().replace(",)", ")");
        ArrayList<ArrayList<Object>> xy = getBasicQueries().getDataByStatementAsList("SELECT cx,cy FROM gis_centroids WHERE id IN " + idsS);
        double[] x = new double[xy.size()];
        double[] y = new double[xy.size()];
        ArrayList row;
        for (int i = 0; i < xy.size(); i++) {
            row = xy.get(i);
            x[i] = Double.parseDouble(row.get(0).toString());
            y[i] = Double.parseDouble(row.get(1).toString());
        }
        xy = getBasicQueries().getDataByStatementAsList("SELECT max(maxx), max(maxy), min(minx), min(miny) FROM gis_boundingboxes");
        row = xy.get(0);
        double maxx = Double.parseDouble(row.get(0).toString());
        double maxy = Double.parseDouble(row.get(1).toString());
        double minx = Double.parseDouble(row.get(2).toString());
        double miny = Double.parseDouble(row.get(3).toString());

        // Takes the extent of all bounding boxes together and divides the area by 10000. For
        // example, extents of 2000 by 1500 give 300.
        double ha_total = (maxx - minx) * (maxy - miny) / 10000;
        // The selected area is the sum of size_ha1000 divided by 1000 over the chosen ids. If no
        // row matches, the sum is null and toString throws.
        double ha_sel = Double.parseDouble(getBasicQueries().getSingleDataByStatement("SELECT sum(size_ha1000)/1000.0 FROM metadata WHERE id in " + idsS).toString());
        System.out.println("hasel: " + ha_sel + " ha_total: " + ha_total);
        return st.getAggregation(x, y, ha_sel, ha_total);
    }

    public double getAggregationActualVariant2(String sql, boolean weighted) throws SQLException {
        ShapeTool st = new ShapeTool();
        ArrayList<Integer> v = this.pq.getAllIdsStatement(sql);
        StringBuilder ids = new StringBuilder();
        ids.append("(");
        v.stream().forEach((v1) -> {
            ids.append(v1).append(",");
        });
        ids.append(")");
        String idsS = ids.toString().replace(",)", ")");
        // The join with metadata keeps only ids present in both tables, ordered by id. The area
        // query below uses the same join and order.
        ArrayList<ArrayList<Object>> xy = getBasicQueries().getDataByStatementAsList("SELECT cx,cy FROM gis_centroids INNER JOIN metadata ON gis_centroids.id = metadata.id WHERE gis_centroids.id IN " + idsS + " ORDER BY gis_centroids.id");
        double[] x = new double[xy.size()];
        double[] y = new double[xy.size()];
        ArrayList row;
        for (int i = 0; i < xy.size(); i++) {
            row = xy.get(i);
            x[i] = Double.parseDouble(row.get(0).toString());
            y[i] = Double.parseDouble(row.get(1).toString());
        }
        // Areas are paired with centroids by row position; both queries use the same join and
        // ordering, so they return the same ids in the same order and number.
        double[] ha_sel = new double[xy.size()];
        xy = getBasicQueries().getDataByStatementAsList("SELECT metadata.size_ha1000/1000.0 FROM gis_centroids INNER JOIN metadata ON gis_centroids.id = metadata.id WHERE gis_centroids.id IN " + idsS + " ORDER BY gis_centroids.id");
        for (int i = 0; i < xy.size(); i++) {
            row = xy.get(i);
            ha_sel[i] = Double.parseDouble(row.get(0).toString());
        }

        xy = getBasicQueries().getDataByStatementAsList("SELECT max(maxx), max(maxy), min(minx), min(miny) FROM gis_boundingboxes");
        row = xy.get(0);
        double maxx = Double.parseDouble(row.get(0).toString());
        double maxy = Double.parseDouble(row.get(1).toString());
        double minx = Double.parseDouble(row.get(2).toString());
        double miny = Double.parseDouble(row.get(3).toString());

        System.out.println("data collection done. starting index calculation...");
        // Passes each stand's own area plus the raw bounding box instead of totals. weighted is
        // passed through unchanged.
        return st.getAggregation2(x, y, ha_sel, maxx, maxy, minx, miny, weighted);
    }

    public double getAggregationActualVariant3(String sql) throws SQLException {
        ShapeTool st = new ShapeTool();
        ArrayList<Integer> v = this.pq.getAllIdsStatement(sql);
        StringBuilder ids = new StringBuilder();
        ids.append("(");
        v.stream().forEach((v1) -> {
            ids.append(v1).append(",");
        });
        ids.append(")");
        String idsS = ids.toString().replace(",)", ")");
        // Only centroids and the overall bounding box are read; this variant does not query any
        // areas.
        ArrayList<ArrayList<Object>> xy = getBasicQueries().getDataByStatementAsList("SELECT cx,cy FROM gis_centroids WHERE id IN " + idsS);
        double[] x = new double[xy.size()];
        double[] y = new double[xy.size()];
        ArrayList row;
        for (int i = 0; i < xy.size(); i++) {
            row = xy.get(i);
            x[i] = Double.parseDouble(row.get(0).toString());
            y[i] = Double.parseDouble(row.get(1).toString());
        }

        xy = getBasicQueries().getDataByStatementAsList("SELECT max(maxx), max(maxy), min(minx), min(miny) FROM gis_boundingboxes");
        row = xy.get(0);
        double maxx = Double.parseDouble(row.get(0).toString());
        double maxy = Double.parseDouble(row.get(1).toString());
        double minx = Double.parseDouble(row.get(2).toString());
        double miny = Double.parseDouble(row.get(3).toString());
        System.out.println("data collection done. starting index calculation...");
        return st.getAggregation3(x, y, maxx, maxy, minx, miny, x);
    }

    public void makeTableStandIntersectionPercentage(String shpmain, int idcolmain, String shpintersect, ContentPanel parent) {
        try {
            //abfrage des rasterplusen
            String path = shpmain;
            // Strips a .shp suffix from the main shapefile path before Shapefile opens it.
            if (shpmain.endsWith(".shp")) {
                path = shpmain.substring(0, shpmain.length() - 4);
            }
            Shapefile shp = new Shapefile(path);
            //laden des clipplus
            if (shpintersect.endsWith(".shp")) {
                shpintersect = shpintersect.substring(0, shpintersect.length() - 4);
            }
            Shapefile shp2 = new Shapefile(shpintersect);
            //prüfen auf richtige flächen
            shp2.determineColckwiseAndArea();
            // The choice list is "nicht gruppieren" followed by the field names of the intersect
            // shapefile's table, so position i holds field i-1.
            String[] fields = new String[shp2.getTableDescription().getFieldCount() + 1];
            fields[0] = "nicht gruppieren";
            for (int i = 1; i <= shp2.getTableDescription().getFieldCount(); i++) {
                fields[i] = shp2.getTableDescription().getTableDescriptor(i - 1).getName();
            }
            Object sel = JOptionPane.showInputDialog(null, "Wählen Sie ein Gruppierungsfeld aus.",
                    "Feldauswahl", JOptionPane.PLAIN_MESSAGE, null, fields, fields[0]);

            if (sel == null) {
                System.out.println("intersection terminated");
                return;
            }

            // Maps the chosen entry to a field index one lower: "nicht gruppieren" gives -1 and
            // the first table field gives 0. With duplicate field names the first match wins.
            int field = 0;
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].compareTo(sel.toString()) == 0) {
                    field = i - 1;
                    break;
                }
            }
            //neu mit key-value pair
            ClippingTool cp = new ClippingTool();
            // Returns id, key and area triples for stands of shp whose id is in column idcolmain,
            // grouped by the chosen field of shp2.
            ArrayList<KeyValuePair> map = cp.getAreaCoveredByKey(shp, shp2, idcolmain, field, 1);
            //neu speichern in gis_intersection_table
            BasicQueries bq = getBasicQueries();

            //speichere in neue tabelle gis_intersection_areaperc_#[shapefilename ohne .shp]
            String with = shp2.getName().substring(0, shp2.getName().length() - 4);
            // The table name uses shp2's name without its last four characters, so soils.shp gives
            // gis_intersection_areaperc_soils.
            String newtable = "gis_intersection_areaperc_" + with;
            // An existing table is emptied, not dropped, so its columns stay as they were. A new
            // table gets id, grp_key and area columns plus an index on id.
            if (bq.existsTable(newtable)) {
                bq.executeSQL("DELETE FROM " + newtable);
            } else {
                bq.makeTable(newtable, "id INT, grp_key VARCHAR(1024), area FLOAT");
                bq.createSimpleIndex(newtable, "id");
            }

            for (KeyValuePair map1 : map) {
                int id = map1.getID();
                String key = map1.getKey();
                //escape quotes for the SQL literal
                String safeKey = key == null ? null : key.replace("'", "''");
                double area = map1.getValue();
                // One INSERT per pair. A null key is concatenated as the quoted text 'null', not
                // as SQL NULL.
                bq.updateTable("INSERT INTO " + newtable + " (id,  grp_key, area) Values(" + id + ",'" + safeKey + "'," + area + ")");
            }
        } catch (InvalidFileException | HeadlessException | IOException | IndexOutOfBoundsException | SQLException ex) {
            // Any listed failure shows the "not saved" message and returns, even if some rows were
            // already inserted.
            WPEngine.LOGGER.log(Level.SEVERE, "SWAP", ex);
            JOptionPane.showMessageDialog(parent, "Tabelle mit Verschneidungsanteilen NICHT gespeichert.");
            return;
        }

        JOptionPane.showMessageDialog(parent, "Tabelle mit Verschneidungsanteilen gespeichert.");

    }

    public AnalysisQueries getAnalysisQueries() {
        return new AnalysisQueries(this.sourcecon);
    }

    /**
     * Each call wraps sourcecon in a new BasicQueries; nothing is cached.
     */
    public BasicQueries getBasicQueries() {
        return new BasicQueries(this.sourcecon);
    }

    public void saveStandToXML(String file) {
        if (this.actualStand != null) {
            // Adds .xml when it is missing, so "stand7" is saved as "stand7.xml". Without a loaded
            // stand nothing is written.
            if (!file.endsWith(".xml")) {
                file = file + ".xml";
            }
            TreegrossXML2 xml = new TreegrossXML2();
            xml.saveAsXML(this.actualStand, file);
        }
    }

    public void writeNCActualVariant(MainFrameInterface mfi) {
        String av = this.actualVariant;
        // Proceeds only when makeTableNC reports success. Then each stand in allIDs is read from
        // the variant and its conservation values are written to nc_<variant>.
        if (this.sq.makeTableNC(av)) {
            // allIDs must belong to the same variant, which setActualVariant ensures by filling
            // both together.
            double all = this.allIDs.size();
            int done = 0;
            NumberFormat nf = NumberFormat.getPercentInstance();

            for (Integer allID : this.allIDs) {
                int id = allID;
                Stand st = this.sq.readStand(id, av, true);
                this.sq.writeNCData(id, "nc_" + av, new NaturalConservationParameter(st));

                done++;
                // all is a double, so the division is not truncated. For example, 1 of 4 stands
                // gives 0.25, shown as 25%.
                double perc = done / all;
                mfi.setStatusText(nf.format(perc) + " erledigt");
            }
        }
    }

    /**
     * liefert die id des aktuellen bestandes
     *
     * @return
     */
    public int getActualStandID() {
        // Returns -1 when no stand is loaded. A standname that is not a number after trimming
        // throws NumberFormatException.
        if (this.actualStand != null) {
            return Integer.parseInt(this.actualStand.standname.trim());
        }
        return -1;
    }

    /**
     * prüft, ob der Nutzer über genügende Rechte verfügt
     *
     * @return
     */
    public boolean checkUserRights() {
        boolean result = false;

        return result;
    }

    public void calculateRiskMapAndSave(String topexpath, String waterpath, String outpath,
            int species, String shp, int idcol, String sql_dg, String sql_hg, int nthreads) {
        // The storm model reads the sturmplaner RData file through teldano, which is null when R
        // was not set up.
        StormRisk sr = new StormRisk(this.programpath + this.s + "ModellData" + this.s + "r" + this.s + "sturmplaner.RData", this.teldano);
        int spec;
        BasicQueries bq = new BasicQueries(this.sourcecon);
        //Baumartengruppe für das Sturmmodell
        spec = 1;
        // Species codes map to model groups: below 300 gives 1, 300 to 499 gives 2, 500 to 599
        // gives 3, 600 to 699 gives 4, and 700 and up gives 5. For example, 511 gives 3.
        if (species < 300) {
            spec = 1;
        }
        if (species >= 300 && species < 500) {
            spec = 2;
        }
        if (species >= 500 && species < 600) {
            spec = 3;
        }
        if (species >= 600 && species < 700) {
            spec = 4;
        }
        if (species >= 700) {
            spec = 5;
        }

        // Both maps are built from the caller's SQL, keyed by integer id.
        HashMap<Integer, Double> dgm = bq.makeHashMapFromDB(sql_dg);
        HashMap<Integer, Double> hgm = bq.makeHashMapFromDB(sql_hg);

        // The four topography rasters top_to_dist_1 to top_to_dist_4 are expected directly under
        // topexpath.
        String t1 = topexpath + this.s + "top_to_dist_1";
        String t2 = topexpath + this.s + "top_to_dist_2";
        String t3 = topexpath + this.s + "top_to_dist_3";
        String t4 = topexpath + this.s + "top_to_dist_4";
        // A map is predicted and saved only when both maps and the shapefile path are present;
        // otherwise the method returns without output.
        if (dgm != null && hgm != null && shp != null) {
            shp = shp.endsWith(".shp") ? shp.substring(0, shp.length() - 4) : shp;
            sr.predictMap(t1, t2, t3, t4, waterpath, spec, dgm, hgm, shp, idcol, true, nthreads).saveASCII(outpath);
        }
    }

    public void makeNewRasterWithIDs(String mask_path, String newpath, Shapefile shp, int idcol) {
        GridASCII mask = new GridASCII(mask_path, false);
        RasterTools rt = new RasterTools();
        ArrayList<Double> od = new ArrayList<>();
        // Converts the current variant's ids to doubles, the element type that
        // fillRasterWithShpData takes.
        this.allIDs.stream().forEach((allID) -> {
            od.add((double) allID);
        });
        // The mask grid is filled in place and then written to newpath as integer ASCII; the file
        // at mask_path is not overwritten.
        rt.fillRasterWithShpData(shp, idcol, mask, false, od, true, false);
        mask.saveASCIIInt(newpath);
    }

    /**
     * Shuts down in a fixed order: simulations, sorting, recent files, the R engine, and then the
     * connections.
     */
    public void close() throws SQLException {
        System.out.println("shutting down wpengine...");
        System.out.println("\tstopping running simulations...");
        // Both stop methods return at once when nothing is running, because they check their
        // scanner and job references for null.
        this.stopActualSim();
        System.out.println("\tstopping running sortings...");
        this.stopActualSorting();
        System.out.print("\tsaving recent.ini...");
        this.recentfiles.writeINI(this.recentini);
        System.out.println("done");
        if (this.teldano != null) {
            System.out.print("\tclosing R-interface...");
            this.teldano.stopEngine();
            System.out.println("done");
        }
        if (this.sourcecon != null) {
            if (!this.sourcecon.isClosed()) {
                System.out.print("\tclosing db connection...");
                this.sourcecon.close();
                // sq's separate connection is closed only when sourcecon was still open.
                this.sq.getConnection().close();

                System.out.println("done");
            }
        }
        System.out.println("wpengine down");
    }

    @Override
    public void finalize() throws Throwable {
        // Calls close again if the object is finalized after an explicit close. By then sourcecon
        // is already closed, so the connection step is skipped.
        this.close();
        super.finalize();
    }
}
