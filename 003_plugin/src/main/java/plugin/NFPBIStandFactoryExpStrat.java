/*
 * Builds one combined Stand per stratum from two inventory tables, a plot metadata table and a
 * tree table, and hands the stands to StandQueries for writing. initFactory, which the argument
 * constructor calls, sets the plot sizes and the write target and must run before buildStands.
 * buildStands counts the distinct stratum ids, opens one connection per worker thread and starts
 * the workers. Each BuildingThread takes ids from the synchronized getNextID, reads plot averages
 * and trees for that stratum, fills missing heights through two height web service clients and
 * adds the result to one of two 20-slot buffers. A full or final buffer goes to a
 * WriteBufferThread while workers fill the other buffer; the id counter, buffers and counters are
 * shared under this object's lock, and forceStop ends the id supply.
 */
package plugin;

import Database.ConnectionFactory;
import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import nwfva.ws.treeheightcalibclient.TreeHeightCalibClient;
import nwfva.ws.treeheightclient.TreeHeightClient;

import treegross.base.GenerateXY;
import treegross.base.SpeciesDefMap;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.TaperFunction;
import treegross.base.Tree;

/**
 * NFPBIStandFactoryExpStrat generates stratified stands out of the NWFVA Forest Inventory (NFPBI)
 * old table design (type of tables as of table version 0.92) Steps:
 *
 * 1. Select trees of all plots of a stratum 2. Estimate missing tree heights
 * via web services
 *
 * Expects that all tables are in one database
 */
public class NFPBIStandFactoryExpStrat implements StandFactory {

    private final boolean isDebug = true;

    /**
     * Read by every worker thread without locking; set by setMetaData, which must have run before
     * buildStands because buildStand gives it to each stand and checks each species code against
     * it.
     */
    private SpeciesDefMap sdm;
    /**
     * Serves the id and count queries and is the template from which worker connections are cloned
     * or reopened; workers never read through it.
     */
    private Connection readConGlob;
    /**
     * When null, stands are still built and counted, but no tables are created and nothing is
     * written.
     */
    private StandQueries write;

    private String modelregion;

    /**
     * Fraction of stands written so far, from 0.0 to 1.0; the writer thread updates it after each
     * stand and getPercentageDone reads it.
     */
    private double percdone;
    private int st_counter = 0; //number of already written stands
    /**
     * Number of distinct stratum ids; the divisor for percdone and one of the flush limits in
     * addStandToBuffer.
     */
    private int ntotal = 0;
    /**
     * Volatile because forceStop sets it from another thread while workers read it through
     * getNextID.
     */
    private volatile boolean stop = false;

    private double size_13; // plot size in m^2
    private double r13; // plot radius in m
    private double size_06; // small plot size in m^2
    private double fac_06; // = size_13 / size_06

    // exponents for correcting dbh from measuring height to breast height
    private final double e1bu = 0.99098;
    private final double e2bu = 0.096449;
    private final double e1fi = 0.98511;
    private final double e2fi = 0.14025;
    private final double e1dgl = 0.98841;
    private final double e2dgl = 0.12338;

    /**
     * Equals 5.65 m; lying dead trees are cut to this height and their volume is recomputed for
     * it.
     */
    private final double l47 = 1.3 + 4.35; // height of lying deadwood

    private static final Logger LOGGER = Logger.getLogger(NFPBIStandFactoryExpStrat.class.getName());

    //for parallel execution
    private Stand[] buffer1;
    private Stand[] buffer2;
    /**
     * Next free slot in the buffer that usebuffer selects; reset to 0 each time that buffer is
     * handed to a writer.
     */
    private int bufferplace = 0;
    /**
     * Stands already handed to writer threads; together with bufferplace it tells addStandToBuffer
     * when the last stand has arrived.
     */
    private int ndone = 0;
    private final int buffersize = 20; // number of stands to be collected before writing them to database
    private int usebuffer = 1; // which buffer is in use (writebuffer)
    /**
     * Index of the last id handed out; it starts at -1 so the first getNextID call returns the
     * element at index 0.
     */
    private int idcounter;
    /**
     * Counts null stands, that is strata whose build failed; writer threads increment it and
     * buildStands returns it.
     */
    private int errorcount;
    /**
     * Stratum ids to build, read in order by getNextID under the object lock.
     */
    ArrayList<Integer> ids;
    /**
     * Set once getNextID runs past the end, so the next addStandToBuffer call flushes even a
     * partly filled buffer.
     */
    private boolean nomoreids = false;
    private WriteBufferThread wbt; // thread for writing the buffer --> build threads can continue working

    private BuildingThread[] threads; // buildingthreads
    /**
     * Entry i belongs to worker i only, so no JDBC connection is shared between threads.
     */
    private Connection[] bCons; // connections for bulding threads
    private int nthreads; // number of threads

    /**
     * True for ODBC or UCanAccess drivers, whose thread connections are cloned from readConGlob
     * instead of reopened with a password.
     */
    private boolean isAccess = false; // access db mode

    /**
     * Column that groups plots into strata in both source tables; stand names and metadata keys
     * come from its integer values.
     */
    private String stratIdCol = "strat_id";
    private final String plotIdCol = "kspnr";

    /**
     * Public constructor needed for using as a plugin
     */
    public NFPBIStandFactoryExpStrat() {
    }

    /**
     * By instantiating this class, runs "initFactory"
     *
     * @param read Connection object for reading
     * @param write WriteTable class for writing (null for no writing)
     * @param modelstandsize Standsize for model in ha
     * @param modelregion the modelregion
     * @param correctdg
     * @param mdm
     */
    public NFPBIStandFactoryExpStrat(Connection read, StandQueries write, double modelstandsize, String modelregion,
            boolean correctdg, MetaDataManager mdm) {
        // Delegates to initFactory, so an instance built this way is ready for buildStands.
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    public final void initFactory(Connection read, StandQueries write, double modelstandsize,
            String modelregion, boolean correctdg, MetaDataManager mdm) {
        // Plot geometry: the 13 m circle gives size_13 = pi * 169 ≈ 530.93 m²; the area of the 6 m
        // circle (pi * 36) is stored as a literal.
        r13 = 13.0;
        size_13 = Math.PI * (r13 * r13); // size in m^2
        size_06 = 113.09733552923255; // size in m^2 (radius 6 m)
        // fac_06 = 530.93 / 113.10 ≈ 4.694, so a tree counted on the small circle stands for about
        // 4.694 trees on the large plot.
        fac_06 = size_13 / size_06;

        this.write = write;
        readConGlob = read;
        this.modelregion = modelregion;

        // Must run here because buildStand reads sdm from every worker thread.
        setMetaData(mdm);
    }

    @Override
    public void forceStop() {
        // Interrupts nothing: workers finish the stand in hand, then getNextID returns -1 and
        // their loops end.
        stop = true;
    }

    @Override
    //read species definition map, stand record formatter, etc. as needed
    public void setMetaData(MetaDataManager mdm) {
        // Only the species map is kept, and it is replaced as a whole, so calling this during a
        // build changes the map the workers see.
        sdm = mdm.getSpeciesDefMap();
    }

    /**
     * Worker thread. Each one owns its connection, coordinate generator, web service clients and
     * taper function, so buildStand needs the object lock only inside getNextID and
     * addStandToBuffer.
     */
    private class BuildingThread extends Thread {

        private final String newTableName;
        private final String pm;
        private final String vorrat;
        private final GenerateXY gxy = new GenerateXY();
        private final TreeHeightCalibClient thcc;
        private final TreeHeightClient thc;
        private final TaperFunction tf;

        private final Connection con;

        public BuildingThread(String newTableName, String plotmeta, String vorrat, Connection con) {
            this.newTableName = newTableName;
            this.pm = plotmeta;
            this.vorrat = vorrat;
            // Both clients read URL and credentials from the program properties and fall back to
            // built-in defaults and an empty user and password.
            thc = new TreeHeightClient();
            thcc = new TreeHeightCalibClient();
            thcc.setURL(tools.WPProperties.getValue("web.url.treeheightcalib", "https://forestry-ws.example/ws/TreeHeightCalib/"));
            thcc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));
            thc.setURL(tools.WPProperties.getValue("web.url.treeheight", "https://forestry-ws.example/ws/TreeHeight/"));
            thc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));

            // Used by buildStand to recompute the volume of lying and partly lying dead trees.
            tf = new TaperFunction("treegross.base.TaperFunctionBySchmidt");

            this.con = con;
        }

        @Override
        public void run() {
            int standId;
            // Ends when getNextID returns -1, either after the last id or after forceStop.
            while ((standId = getNextID()) > -1) {
                // A failed build yields null, which still takes a buffer slot and is counted as an
                // error by the writer.
                addStandToBuffer(buildStand(standId, pm, vorrat, gxy, thcc, thc, tf, con), newTableName);
            }
        }
    }

    /**
     * Writes one buffer of stands. A new writer starts for each flushed buffer, and
     * addStandToBuffer joins the previous writer first, so at most one runs at a time.
     */
    private class WriteBufferThread extends Thread {

        private final Stand[] buffer;
        private final int n;
        private final int usedb;
        private final String newTableName;

        public WriteBufferThread(Stand[] buffer, int nstands, int usedbuffer, String newTableName) {
            this.buffer = buffer;
            this.newTableName = newTableName;
            this.n = nstands;
            this.usedb = usedbuffer;
            // Raised priority so the buffer empties quickly while workers keep filling the other
            // one.
            this.setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            LOGGER.log(Level.INFO, "NFPBIStandFactoryExpStrat: writing buffer {0} to db...", usedb);
            for (int i = 0; i < n; i++) {
                if (buffer[i] != null) {
                    if (write != null) {
                        // standname holds the stratum id as text, so parseInt turns it back into
                        // the metadata key; ed carries the summed repfl of the stratum.
                        write.writeMetadata(Integer.parseInt(buffer[i].standname), buffer[i].ed, "metadata", buffer[i].standname); // write metadata from metadatatable!
                        buffer[i].ed = 0; // otherwise written two times to database
                        write.writeStand(buffer[i], newTableName);
                    }
                    // Counted even when write is null, so progress still advances when nothing is
                    // written.
                    st_counter++;
                    percdone = (double) st_counter / ntotal;
                } else {
                    // A null slot is a stratum whose buildStand caught an exception.
                    errorcount++;
                }
            }
            LOGGER.log(Level.INFO, "NFPBIStandFactoryExpStrat: writing buffer to db... done -> {0}", percdone * 100);
        }
    }

    /**
     * Entry point: counts and lists the stratum ids in sourcetables[0], opens nthreads worker
     * connections and runs the parallel build. Returns the new table name, or null if the
     * connections or the id query fail.
     */
    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        // Reset so a second run reports progress from zero.
        percdone = 0;
        st_counter = 0;

        // ntotal counts the same distinct ids that getIDs lists below, so the last-stand test in
        // addStandToBuffer matches the id list.
        ntotal = getNTotal(sourcetables[0], stratIdCol, null);

        // Two workers per processor; 8 processors give 16 threads and 16 connections.
        nthreads = Math.max(1, (int) ((double) Runtime.getRuntime().availableProcessors() * 2.0));
        bCons = new Connection[nthreads];
        ConnectionFactory cf = new ConnectionFactory();

        String url;
        String userName;
        String driverName;
        try {
            url = readConGlob.getMetaData().getURL();
            userName = readConGlob.getMetaData().getUserName();
            driverName = readConGlob.getMetaData().getDriverName();

            // Stays empty if the dialog is cancelled, and the connections are then opened with an
            // empty password.
            String pw = "";
            // Access drivers (ODBC or UCanAccess) get cloned connections without a prompt. Other
            // drivers ask for the password once and reuse it for every thread connection.
            if (driverName.contains("odbc") || driverName.contains("Ucanaccess")) {
                isAccess = true;
            } else {
                isAccess = false;
                JPasswordField pf = new JPasswordField();
                int okCxl = JOptionPane.showConfirmDialog(null, pf, "Please reenter password for user " + userName + "@" + url, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);

                if (okCxl == JOptionPane.OK_OPTION) {
                    pw = new String(pf.getPassword());
                }
            }
            LOGGER.log(Level.INFO, "NFPBIStandFactory: Access mode: {0}", isAccess);

            // Opens one connection per worker before any worker starts; an SQLException here
            // aborts the whole build with null.
            for (int i = 0; i < nthreads; i++) {
                if (isAccess) {
                    bCons[i] = cf.cloneAccessConection(readConGlob);
                } else {
                    if (driverName.toLowerCase().contains("postgresql")) {
                        // For PostgreSQL the factory is given the address without its JDBC scheme;
                        // other non-Access drivers get the full URL.
                        bCons[i] = cf.openDBConnection(3, url.replace("jdbc:postgresql:", ""), userName, pw, false, true);
                    } else {
                        bCons[i] = cf.openURL(url, userName, pw);
                    }
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(NFPBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            // When connections cannot be opened, no id query runs and no table is created.
            return null;
        }

        // A null result marks a failed id query; an empty list still reaches buildStands, which
        // then only creates the tables.
        ArrayList<Integer> ids0 = getIDs(sourcetables[0], stratIdCol, null);

        if (ids0 != null) {
            LOGGER.log(Level.INFO, "NFPBIStandFactoryExpStrat: building {0} stratified stands...", ids0.size());
            // The error count of this call is not passed on; the result names the new table.
            buildStands(newtablename, sourcetables, ids0);
        }

        //close all the threads connections
        for (int i = 0; i < nthreads; i++) {
            // Worker connections are closed only after buildStands has joined all workers and
            // writers.
            if (bCons[i] != null) {
                try {
                    bCons[i].close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", ex);
                }
            }
        }

        // Returns the table name even when some strata failed; those failures are only logged and
        // counted.
        return ids0 == null ? null : new String[]{newtablename};
    }

    /**
     * Counts the distinct values of the column by stepping through the result rows; buildStand
     * uses it with a where clause to count the plots of one stratum.
     */
    private int getNTotal(String sourcetable, String source_id_column, String where) {
        int count = 0;
        String sql = "SELECT DISTINCT " + source_id_column + " FROM " + sourcetable;
        if (where != null) {
            sql += " WHERE " + where;
        }

        try {
            readConGlob.setAutoCommit(true);
            try (Statement stmt = readConGlob.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    count++;
                }

            }
        } catch (SQLException e) {
            // On a database error the rows counted so far are returned, often 0.
            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", e);
        }

        return count;
    }

    /**
     * Runs the same query as getNTotal but collects the values as integers; returns null on a
     * database error, which buildStands treats as failure.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column, String where) {
        ArrayList<Integer> idsList = new ArrayList<>();

        String sql = "SELECT DISTINCT " + source_id_column + " FROM " + sourcetable;
        if (where != null) {
            sql += " WHERE " + where;
        }

        try {
            readConGlob.setAutoCommit(true);
            try (Statement stmt = readConGlob.createStatement();
                    ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    // getInt reads the first column; a SQL NULL id becomes 0.
                    idsList.add(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", e);
            return null;
        }

        return idsList;
    }

    /**
     * Runs the parallel build for the given ids with the worker connections in bCons, so it
     * depends on bCons and nthreads set by the other buildStands overload. Returns the number of
     * strata that failed.
     */
    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> idList) {
        // The list is kept by reference and read by getNextID during the run.
        ids = idList;
        stop = false;
        errorcount = 0;
        nomoreids = false;

        // The target tables are created before the empty-list check, so they exist even when
        // nothing is built.
        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(true);
        }

        if (ids.isEmpty()) {
            LOGGER.log(Level.INFO, "Parallel stand factory NOT started. id list is empty.)");
            return 0;
        }
        LOGGER.log(Level.INFO, "Starting parallel stand factory ({0} threads, {1} stratified stands)", new Object[]{nthreads, ids.size()});

        // Reset for each run so getNextID starts again at index 0.
        idcounter = -1;

        // Two fresh buffers per run; usebuffer 1 means workers fill buffer1 first.
        buffer1 = new Stand[buffersize];
        buffer2 = new Stand[buffersize];
        bufferplace = 0;
        ndone = 0;
        usebuffer = 1;

        threads = new NFPBIStandFactoryExpStrat.BuildingThread[nthreads];

        // Worker i gets connection i and reads plot data from sourcetables[0] and trees from
        // sourcetables[1].
        for (int i = 0; i < nthreads; i++) {
            threads[i] = new NFPBIStandFactoryExpStrat.BuildingThread(newtablename, sourcetables[0], sourcetables[1], bCons[i]);
            threads[i].start();
        }

        try {
            // All workers must finish before the last partial buffer is checked; otherwise a stand
            // could be added after the final flush.
            for (int i = 0; i < nthreads; i++) {
                threads[i].join();
            }

            // Writes stands left in the active buffer when no flush condition fired, for example
            // after forceStop. The previous writer is joined first so two writers never run
            // together.
            if (bufferplace > 0) {
                if (wbt != null && wbt.isAlive()) {
                    wbt.join();
                }
                wbt = new WriteBufferThread(usebuffer == 1 ? buffer1 : buffer2, bufferplace, usebuffer, newtablename);
                wbt.start();
                ndone += bufferplace;
                bufferplace = 0;
            }

            // Waits for the last writer so errorcount and percdone are final when returned.
            if (wbt != null && wbt.isAlive()) {
                wbt.join();
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "WPEngine", e);
        }

        threads = null;
        System.gc();

        return errorcount;
    }

    /**
     * Builds one stratum as a single Stand named after its id. Plot averages set location and
     * year, trees of all its plots are added with expansion factors, missing heights are
     * estimated, deadwood is adjusted and stand statistics are computed. Returns null on a
     * database, number or species error.
     */
    private Stand buildStand(int stratId, String plotmeta, String vorrat, GenerateXY gxy, TreeHeightCalibClient thcc,
            TreeHeightClient thc, TaperFunction tf, Connection readCon) {
        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(stratId);

        Statement stmt = null;
        ResultSet rs = null;

        // Number of plots in the stratum; for example 10 plots give modelStandSize = 530.93 * 10 /
        // 10000 ≈ 0.531 ha.
        int nStands = getNTotal(plotmeta, plotIdCol, stratIdCol + " = " + stratId);

        double modelStandSize = (size_13 * (double) nStands) / 10000.0;

        try {
            stmt = readCon.createStatement();

            // Aggregates over all plots of the stratum: repfl is summed, while year, slope,
            // coordinates and elevation are averaged.
            rs = stmt.executeQuery("SELECT sum(repfl) AS repfl, avg(stj) AS stj,"
                    + " avg(hang) AS hang, avg(rw) AS rw, avg(hw) AS hw, avg(hoehe) AS hoehe"
                    + " FROM " + plotmeta
                    + " WHERE " + stratIdCol + " = " + stratId);

            if (!rs.next()) {
                return st;
            }
            st.ed = rs.getDouble("repfl");
            // A sum of 0 or less, including a SQL NULL sum read as 0, falls back to the model
            // area.
            if (st.ed <= 0) {
                st.ed = modelStandSize;
                LOGGER.log(Level.WARNING, "NFPBiStandFactory: repfl <= 0 ({0})!", stratId);
            }

            st.year = rs.getInt("stj");
            double hangneigung = rs.getDouble("hang");
            st.rechtswert_m = rs.getDouble("rw");
            st.hochwert_m = rs.getDouble("hw");
            st.hoehe_uNN_m = rs.getDouble("hoehe");
            rs.close();

            // One row per species code and layer, with the tallest recorded height and the mean
            // dbh; negative layers and trees without dbh are left out.
            rs = stmt.executeQuery("SELECT vorr_ba, vorr_bestschicht, max(vorr_hoehe), avg(vorr_bhd) FROM " + vorrat
                    + " WHERE " + stratIdCol + " = " + stratId + " AND vorr_bhd > 0 AND vorr_bestschicht >=0 GROUP BY "
                    + "vorr_ba, vorr_bestschicht");

            ArrayList<String> directEstSpecies = new ArrayList<>();
            HashMap<String, Double> relDBH = new HashMap<>();

            while (rs.next()) {
                // A group whose tallest height is 0 or less has no measured height at all, so its
                // trees are candidates for the uncalibrated single-tree estimate below.
                if (rs.getDouble(3) <= 0.0) {
                    // Baumart_bestandschicht for direct estimation
                    String key = rs.getInt(1) + "_" + rs.getInt(2);
                    System.out.println("key direct estimation: " + key);
                    directEstSpecies.add(key);
                    // Mean dbh in cm, the divisor for each tree's relative diameter.
                    relDBH.put(key, rs.getDouble(4) / 10.0);  // average dbh
                }
            }
            rs.close();

            double r_plane = r13 * Math.sqrt(Math.cos(Math.toRadians(hangneigung)));
            double hang_corr_fac = size_13 / (Math.PI * r_plane * r13); // Korrekturfaktor wegen Hangneigung
            // The stand area is the plot count times the large plot area, not ed.
            st.addsize(modelStandSize);
            // Radius of a circle with that area; 0.531 ha gives sqrt(5309.3 / pi) ≈ 41.1 m.
            double radius = Math.sqrt((modelStandSize * 10000.0) / Math.PI);

            // Setting dummy corner coordinates
            for (int i = 0; i < 20; i++) {
                // 20 points at 18 degree steps on a circle centred at (radius, radius), so all
                // corner coordinates are non-negative; point 0 lies at (radius, 2 * radius).
                double winkelbogenmass = (i * 360 / 20.0 * Math.PI) / 180.0;
                double exp = radius + radius * Math.sin(winkelbogenmass);
                double eyp = radius + radius * Math.cos(winkelbogenmass);
                st.addcornerpoint("Eck" + i, exp, eyp, 0.0);
            }

            //vorrat
            rs = stmt.executeQuery("SELECT * FROM " + vorrat + " WHERE " + stratIdCol + " = " + stratId + " AND vorr_bhd > 0");
            st.ntrees = 0; // Zurücksetzen der Baumzahl (wird unten neu hochgezählt)
            st.nspecies = 0;

            //trees with a known height; their heights are copied to the duplicated trees later
            ArrayList<String> treesWithHId = new ArrayList<>();
            // Parallel lists holding the number and height of each original tree that had a height
            // when read, measured or estimated directly; used after duplication to give its copies
            // the same height.
            ArrayList<Double> treesWithHH = new ArrayList<>();

            while (rs.next()) {
                int plotId = rs.getInt(plotIdCol);
                int treeId = rs.getInt("vorr_id");
                if (treeId == -9) {
                    continue;
                }
                int treeCode = rs.getInt("vorr_ba");

                // Only three-digit codes pass, which keeps sg = treeCode / 100 in the range 1 to
                // 9.
                if ((treeCode < 100) || (treeCode > 999)) {
                    LOGGER.log(Level.WARNING, "Skipping tree {0}/{1} {2} is an invalid species code", new Object[]{plotId, treeId, treeCode});
                    continue;
                }

                int layer = rs.getInt("vorr_bestschicht");
                // The key is built from the code as read, before the remapping below, so it
                // matches the keys of the direct-estimation query.
                String key = treeCode + "_" + layer;
                int treeAlt = rs.getInt("vorr_alter");
                double treeD1 = rs.getDouble("vorr_bhd") / 10.0; // von mm in cm
                double treeD2 = rs.getDouble("vorr_bhdklup") / 10.0; // von mm in cm
                int nat1 = rs.getInt("vorr_natsch_1");
                int nat2 = rs.getInt("vorr_natsch_2");
                int treeStatus = rs.getInt("vorr_art");

                int treeHabitat;
                // A nat field equal to 1 or 2 marks a habitat tree; codes above 2 are handled as
                // removals further down.
                if ((nat1 == 2) || (nat2 == 2) || (nat1 == 1) || (nat2 == 1)) {
                    treeHabitat = 1; // Habitatbaum
                } else {
                    treeHabitat = 0;
                }
                int treeOutType = 0; //0=alive, 1=dead, 2=to be harvested
                int treeAlive = -1;

                // Remaps some codes. The catch-all codes 100, 200, 300, 400, 500, 600, 700 and 800
                // become a fixed species and are treated as dead four years before the inventory
                // year; the other listed codes map to a related code and stay alive.
                switch (treeCode) {
                    case 100:
                        treeCode = 111;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break; //sonstige Baeume                              -> Eiche (alt)
                    case 200:
                        treeCode = 211;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break; //sonstige Einzellaubbaeume                     -> Buche (alt)
                    case 300:
                        treeCode = 311;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break; //sonstige Edellaubbaeume                      -> Esche (alt)
                    case 320:
                        treeCode = 321;
                        break;          //Berg-/Spitzahorn                     -> Bergahorn
                    case 330:
                        treeCode = 331;
                        break;          //Linde,Winter-                        -> Sommerlinde
                    case 340:
                        treeCode = 341;
                        break;          //Vogelkirsche (Wildkirsche)           -> Vogelkirsche
                    case 400:
                        treeCode = 411;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break; //sonstige Rlb                                  -> Roteiche
                    case 420:
                        treeCode = 421;
                        break;          //Schwarzkiefer                        -> Waldkiefer
                    case 500:
                        treeCode = 511;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break; //sonstige Nadelbaeume                          -> Fichte (alt)
                    case 532:
                        treeCode = 531;
                        break;          //Omorika(Serbische Fichte)    (nicht -> Engelmannsfichte!) -> Omorikafichte
                    case 543:
                        treeCode = 542;
                        break;          //Staehlins Tanne              (nicht -> Weisstanne!)       -> Nordmanntanne
                    case 551:
                        treeCode = 512;
                        break;          //Koenig Karls Tanne           (nicht -> Harzer Fichte!)    -> Engelmannsfichte
                    case 561:
                        treeCode = 560;
                        break;          //Zweifarbtanne( soweit keine Nennung, dann Zypr)           -> Lebensba.
                    case 600:
                        treeCode = 611;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break; //sonstige Laerche                              -> Laerche (alt)
                    case 700:
                        treeCode = 711;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break; //(sonstige) Douglasien (incl. Duglasie grün)   -> nur Douglasie (Grün?)
                    case 713:
                        treeCode = 712;
                        break;           //Douglasie                            -> Douglasie grün
                    case 714:
                        treeCode = 711;
                        break;           //Douglasie                            -> Douglasie
                    case 800:
                        treeCode = 811;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;//(sonstige) Roteichen (incl. Roteiche grün)         -> nur Roteiche (Grün?)
                    case 810:
                        treeCode = 811;
                        break;  //Roteiche                             -> Roteiche grün
                    default:
                        break;
                }

                // The status column overrides the remapping: 2 marks a dead tree, and 1 marks a
                // tree to be harvested in the inventory year (outtype 2).
                if (treeStatus == 2) {
                    treeOutType = 1;
                    treeAlive = st.year - 4;
                }
                if ( treeStatus == 1) {
                    treeOutType = 2;
                    treeAlive = st.year;
                }

                //out codes: 1-2: nothing; 3,6: standing; 4,7: harvested/lying; 5,8: standing and lying
                if (nat1 > 2 || nat2 > 2) { // Ausscheidung
                    // Any nat code above 2 overrides the status; for example vorr_art 1 with nat1
                    // = 4 ends as dead with outtype 1.
                    treeAlive = st.year - 4;
                    treeOutType = 1;

                    // Unless a code marks a standing tree (3 or 6), treeAlive keeps the raw code,
                    // for example 4, 5, 7 or 8, instead of a year. The deadwood pass below looks
                    // for exactly these values in each tree's out field and then replaces them
                    // with year minus four.
                    if (!((nat1 == 3) || (nat1 == 6) || (nat2 == 3) || (nat2 == 6))) {
                        if (nat1 > 2) {
                            treeAlive = nat1;
                        } else {
                            treeAlive = nat2;
                        }
                    }
                }

                // Species group, the hundreds digit: 711 gives 7.
                int sg = (int) (treeCode / 100.);

                double treeH = rs.getDouble("vorr_hoehe") / 10.0; // von dm in m
                // A direct estimate is made only for a tree without height in a group with no
                // measured height, excluding code 221 and groups 3, 4 and 8.
                if ((treeH <= 0) && directEstSpecies.contains(key)
                        && (treeCode != 221)
                        && (sg != 3) && (sg != 4) && (sg != 8)) {

                    // Every key in directEstSpecies also has a mean in relDBH. A mean of 0 gives
                    // relD 1.0; otherwise, for example, 24 cm over a 30 cm mean gives 0.8.
                    double relD = relDBH.get(key);
                    if (relD == 0.0) {
                        relD = 1.0;
                    } else {
                        // diameter to mean dbh (bestandesschicht)
                        relD = treeD1 / relD;
                    }
                    // height estimate without calibration
                    try {
                        // Uses the first diameter only, before any averaging with the second
                        // diameter below.
                        treeH = thc.getHeight0(treeCode, treeAlt,
                                st.year, treeD1, relD, (int) st.hoehe_uNN_m,
                                (double) st.rechtswert_m, (double) st.hochwert_m);
                        System.out.println("ws height (no calib): " + treeH);
                        // A NaN answer is turned into the missing marker -9.
                        if (Double.isNaN(treeH)) {
                            System.out.println("WS TreeHeight returns NAN!: "
                                    + treeCode + "," + treeAlt + ","
                                    + st.year + "," + treeD1 + "," + relD + "," + st.hoehe_uNN_m + ","
                                    + st.rechtswert_m + "," + st.hochwert_m);
                            treeH = -9.0;
                        }
                    } catch (Exception e) {
                        // After a failed call, treeH keeps its value of 0 or less and becomes -9
                        // below.
                        LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", e);
                    }
                }

                // Heights of 0 or less become -9, the missing-value marker that later steps test
                // with h <= 0.
                if (treeH <= 0) {
                    treeH = -9;
                } else {
                    // Only trees with a positive height are remembered for copying to their
                    // duplicates.
                    treesWithHId.add(treeId + "@" + plotId);
                    treesWithHH.add(treeH);
                }

                // For example, 30.0 cm and 32.0 cm give 31.0 cm.
                if (treeD2 > 0.0) {
                    treeD1 = (treeD1 + treeD2) * 0.5; // Mittelwert aus Dicke in 1.30m und 0.8h
                }
                double treeCb = rs.getDouble("vorr_krone") / 10.0; //von dm in m
                // A crown base of 0 or less becomes -9 and is left for the missing-data steps.
                if (treeCb <= 0) {
                    treeCb = -9;
                }

                double treeFac;
                // Trees of 30 cm and more count once; thinner ones get fac_06, the ratio of large
                // to small plot area.
                if (treeD1 >= 30.0) {
                    treeFac = 1.0;
                } else {
                    treeFac = fac_06;
                }

                // The factor is split into whole tree copies: fac_06 ≈ 4.694 gives 4 entries of ≈
                // 1.174 each, so the represented number stays 4.694, while a factor of 1.0 gives
                // one entry of 1.0.
                int treeAnz = (int) treeFac;
                if (treeAnz == 0) {
                    treeAnz = 1;
                }
                treeFac = treeFac / (double) treeAnz;
                double xp = -9.0;
                double yp = -9.0;

                String treeNo = treeId + "@" + plotId; //unique tree id

                // Codes the species map does not know, even after remapping, are skipped with a
                // warning instead of failing the stand.
                if (sdm.getByCode(treeCode) == null) {
                    LOGGER.log(Level.WARNING, "NFPBIStandFactoryExpStrat: species{0} is not defined in {1}", new Object[]{treeCode, sdm.getActualURL().toString()});
                    continue;
                }

                // Living trees below 7 cm dbh are left out; dead trees and trees to be harvested
                // are kept at any diameter.
                if ((treeFac > 0.0 && ((treeD1 >= 7.0) || (treeOutType > 0)))) {
                    //adding trees
                    for (int i = 0; i < treeAnz; i++) {
                        // The first entry keeps the real tree number, height, crown base and
                        // layer.
                        if (i == 0) {
                            st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, treeD1, treeH, treeCb, 0.0, -9.0, xp, yp, -9, 0, 0, treeHabitat, treeFac);
                            st.tr[st.ntrees - 1].layer = layer;
                            st.tr[st.ntrees - 1].outtype = treeOutType;
                        } else {
                            // Copies get numbers such as 17@1203_1 and no height or crown base;
                            // the underscore marks them as copies for the calibration and for the
                            // height copy below.
                            st.addtreefac(treeCode, treeNo + "_" + i, treeAlt, treeAlive, treeD1, -9.0, -9.0, 0.0, -9, -9, -9, -9, 0, 0, treeHabitat, treeFac);
                            st.tr[st.ntrees - 1].layer = layer;
                            st.tr[st.ntrees - 1].outtype = treeOutType;
                        }
                    }
                }
            }

            /*
            Estimate missing tree heights
             */
            int year = st.year;
            // For each species and each layer from 1 to 4, heights are calibrated in two web
            // service steps. The measured living trees of the group are sent first, and the
            // returned coefficients are then sent with the original trees that lack a height.
            String stpm = "stand";
            ArrayList<Integer> record = new ArrayList<>();
            ArrayList<Integer> index = new ArrayList<>();
            ArrayList<Integer> age = new ArrayList<>();
            ArrayList<Double> height = new ArrayList<>();
            ArrayList<Double> dbh = new ArrayList<>();

            for (int i = 0; i < st.nspecies; i++) {
                int species = st.sp[i].code;
                // Layers outside 1 to 4 are never calibrated and keep -9 for the missing-data
                // steps.
                for (int l = 1; l < 5; l++) {
                    int layer = l;

                    record.clear();
                    age.clear();
                    height.clear();
                    dbh.clear();

                    // Collect living trees with height measurement for calibration.
                    for (int j = 0; j < st.ntrees; j++) {
                        // Only living trees with a height enter the calibration, meaning out is -1
                        // and the tree is not marked dead, harvested or removed. Copies never
                        // qualify here because they still carry -9.
                        Tree aTree = st.tr[j];
                        if (aTree.code == species && aTree.h > 0.0 && aTree.out == -1 && aTree.layer == layer) {
                            record.add(0);
                            age.add(aTree.age);
                            height.add(aTree.h);
                            dbh.add(aTree.d);
                        }
                    }

                    // record holds one 0 per tree; with no measured tree in the group the web
                    // service is not called.
                    int s = record.size();

                    double[] blup = null;
                    if (s > 0) {
                        // A failed call leaves blup null, so the missing heights of the group are
                        // left to the missing-data steps.
                        try {
                            //This webservice estimates the random effect parameters
                            blup = thcc.getTreeHeightCalibPart10(stpm, layer, year, species,
                                    toArrayInt(record), toArrayInt(age), toArrayDouble(height), toArrayDouble(dbh));
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", e);
                            System.err.println("request: "
                                    + species + " "
                                    + Arrays.toString(record.toArray()) + " "
                                    + Arrays.toString(age.toArray()) + " "
                                    + Arrays.toString(height.toArray()) + " "
                                    + Arrays.toString(dbh.toArray()));
                        }
                        if (blup != null) {
                            record.clear();
                            age.clear();
                            height.clear();
                            dbh.clear();
                            index.clear();

                            // We have to find the correct indexes to replace the heights.
                            for (int j = 0; j < st.ntrees; j++) {
                                // Copies are excluded by the underscore test, while dead trees
                                // without height are included; index keeps each tree's position in
                                // st.tr so the answers can be matched back in order.
                                Tree aTree = st.tr[j];
                                if (aTree.code == species && !st.tr[j].no.contains("_") && aTree.h <= 0.0
                                        && aTree.layer == layer) {
                                    // tree without height information
                                    record.add(0);
                                    age.add(aTree.age);
                                    dbh.add(aTree.d);
                                    index.add(j);
                                }
                            }

                            double[] estHeights = null;
                            try {
                                // Skipped when every original tree of the group already has a
                                // height.
                                if (record.size() > 0) {
                                    //This webservice calculates missing heights.
                                    estHeights = thcc.getTreeHeightCalibPart20(stpm, layer, year, species,
                                            toArrayInt(record), toArrayInt(age), toArrayDouble(dbh), blup);
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", e);
                                System.err.println("request: "
                                        + species + " "
                                        + Arrays.toString(record.toArray()) + " "
                                        + Arrays.toString(age.toArray()) + " "
                                        + Arrays.toString(height.toArray()) + " "
                                        + Arrays.toString(dbh.toArray()));
                            }
                            if (estHeights != null) {
                                for (int j = 0; j < index.size(); j++) {
                                    System.out.println("new height from ws: " + estHeights[j] + " old height: " + st.tr[index.get(j)].h);
                                    // Answers that are NaN, 0 or less leave the tree's height
                                    // unchanged.
                                    if (Double.isNaN(estHeights[j]) || estHeights[j] <= 0.0) {
                                        // model is unable to predict a proper height
                                        continue;
                                    }
                                    st.tr[index.get(j)].h = estHeights[j];
                                }
                            }
                        }
                    }
                }
            }

            // Runs before the height copy, so copies whose original had a known height get their
            // height overwritten from that original afterwards.
            st.sortbyd();
            st.missingData(); //Fehlende Daten fuer die Baeume generieren     
            st.descspecies();

            // Trees were added with coordinates -9; gxy.zufall runs once all trees are in the
            // stand.
            gxy.zufall(st);

            // copy height information
            for (int i = 0; i < treesWithHId.size(); i++) {
                // Copies get exactly the height their original had when read, with volume and
                // crown base recomputed; originals calibrated by web service are not in these
                // lists.
                String no_p = treesWithHId.get(i);
                double h_p = treesWithHH.get(i);

                // copy height information (only tree _x entries)
                for (int j = st.ntrees - 1; j >= 0; j--) {
                    // Splitting 17@1203_2 at the underscore gives 17@1203, the number of the
                    // original.
                    if (st.tr[j].no.contains("_")) {
                        String[] split_n = st.tr[j].no.split("_");
                        String no_c = split_n[0];
                        if (no_p.equals(no_c)) {
                            st.tr[j].h = h_p;
                            st.tr[j].v = st.tr[j].calculateVolume();
                            st.tr[j].cb = st.tr[j].calculateCb();
                        }
                    }
                }
            }

            // stehende und liegende Baeume
            for (int i = 0; i < st.ntrees; i++) {
                // Deadwood correction for dead trees only, keyed on the raw codes stored in out.
                Tree t = st.tr[i];
                System.out.println("baum: " + t.no + " " + t.v + " " + t.h + " " + t.d);
                if (t.outtype == 1) { // only dead trees
                    if ((t.out == 4) || (t.out == 7)) { // lying
                        // Volume comes from the taper function at 5.65 m with the tree's original
                        // height, and the height is then cut to 5.65 m.
                        double newH = l47;
                        double newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, l47, 0, 0);
                        System.out.println("deadwood vol. corr. -> old: " + t.h + " " + t.v + " new: " + newH + " " + newVol);
                        t.h = newH;
                        t.v = newVol;
                        t.out = st.year - 4;
                    } else if ((t.out == 5) || (t.out == 8)) { // standing and lying
                        // Half of the stem above 10 m is kept; for example h 30 m gives 20 m, and
                        // the volume is taken at that height.
                        double newH = (t.h - 10.0) * 0.5 + 10.0; // only half of the crown tipped
                        double newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, newH, 0, 0);
                        System.out.println("deadwood vol. corr. -> old: " + t.h + " " + t.v + " new: " + newH + " " + newVol);
                        t.h = newH;
                        t.v = newVol;
                        t.out = st.year - 4; //ALWAYS set korrekt to be sure
                    }
                }
            }

            // Each tree's own missing values are filled in height order; the stand is then sorted
            // by diameter again for the neighbour search and competition.
            st.sortbyh();
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].setMissingData();
            }

            st.sortbyd();
            st.selectNeighborTrees();
            st.updateCompetition();
            st.descspecies();

            System.out.println("done");

            return st;
        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException e) {
            System.err.println("Error building stand " + st.standname);
            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", e);
            return null;
        } finally {
            // Closes the last result set and statement on every path, including the early return.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", ex);
                }
            }
        }
    }

    /**
     * Unboxes into the plain arrays the web service calls take; a null element would throw.
     */
    private int[] toArrayInt(ArrayList<Integer> l) {
        int[] result = new int[l.size()];
        for (int i = 0; i < l.size(); i++) {
            result[i] = l.get(i);
        }
        return result;
    }

    /**
     * Same as toArrayInt for height and diameter lists.
     */
    private double[] toArrayDouble(ArrayList<Double> l) {
        double[] result = new double[l.size()];
        for (int i = 0; i < l.size(); i++) {
            result[i] = l.get(i);
        }
        return result;
    }

    private double corrDBH(double dbhmess, double messheight, int species) {
        double dbh;
        if (species < 500) {
            dbh = Math.pow(dbhmess, e1bu) * Math.pow(messheight, e2bu);
        } else if (species == 611) {
            dbh = Math.pow(dbhmess, e1dgl) * Math.pow(messheight, e2dgl);
        } else {
            dbh = Math.pow(dbhmess, e1fi) * Math.pow(messheight, e2fi);
        }
        System.out.println("d meassured in height: " + messheight + " " + dbhmess + " -> DBH:" + dbh);
        return dbh;
    }

    /**
     * Reflects stands written, not stands built, so it lags behind the workers by the stands still
     * held in buffers.
     */
    @Override
    public double getPercentageDone() {
        return percdone; //Prozent der Stands die bearbeitet wurden (0.00 - 1.00)
    }

    /**
     * Labels in the order buildStands expects: index 0 is plot metadata, index 1 is tree data.
     */
    @Override
    public String[] getTablesNeeded() {
        String[] result = new String[2];
        result[0] = "Plot-Metadaten:";
        result[1] = "Baumdaten (Version 0.92):";
        return result;
    }

    // synchronized return next id (stop = no more return or id -1)
    private synchronized int getNextID() {
        // Synchronized so each id goes to exactly one worker; after forceStop it returns -1
        // without advancing the counter.
        if (stop) {
            return -1;
        }

        int result;
        idcounter++;
        if (idcounter >= 0 && idcounter < ids.size()) {
            result = ids.get(idcounter);
        } else {
            result = -1;
        }

        // Reaching the end sets nomoreids, so a worker's last stand flushes the partial buffer;
        // every later call also returns -1.
        if (result == -1) {
            nomoreids = true;
        }
        return result;
    }

    //synchronized add stand
    private synchronized void addStandToBuffer(Stand stand, String newTableName) {
        //add stand to the buffer
        if (usebuffer == 1) {
            // Shares the object lock with getNextID, so only one worker fills a slot at a time and
            // bufferplace stays consistent.
            this.buffer1[bufferplace] = stand;
            bufferplace++;
        } else {
            this.buffer2[bufferplace] = stand;
            bufferplace++;
        }

        //write buffer into database if necessary
        if (bufferplace == buffersize || bufferplace >= ntotal || ndone + bufferplace >= ntotal || nomoreids) {
            //wait until writing the previous buffer in database is finished (should be most of the times)
            if (wbt != null && wbt.isAlive()) {
                // A flush happens when the buffer is full, when the last stand by count arrives or
                // when the ids ran out; with ntotal 45 it happens after 20, 40 and 45 stands, the
                // last because ndone 40 plus 5 reaches 45. The previous writer is joined first
                // because the buffer it is writing is the one workers fill next.
                try {
                    LOGGER.log(Level.INFO, "NFPBIStandFactoryExpStrat: waiting for buffer ...");
                    wbt.join();
                    LOGGER.log(Level.INFO, "NFPBIStandFactoryExpStrat: buffer empty");
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExpStrat", e);
                }
            }
            //write the buffer in database
            if (usebuffer == 1) {
                wbt = new WriteBufferThread(buffer1, bufferplace, usebuffer, newTableName);
            } else {
                wbt = new WriteBufferThread(buffer2, bufferplace, usebuffer, newTableName);
            }

            wbt.start();
            // ndone counts stands handed to writers, so ndone plus bufferplace reaches ntotal
            // exactly at the last stand.
            ndone += bufferplace;
            bufferplace = 0;
            //change buffer
            if (usebuffer == 1) {
                // Workers switch to the other buffer, which the writer just joined has finished
                // reading.
                usebuffer = 2;
            } else {
                usebuffer = 1;
            }
        }
    }
}
