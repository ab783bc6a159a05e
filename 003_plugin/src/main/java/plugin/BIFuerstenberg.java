/*
 * Builds simulation stands from a plot table and a tree table, one stand for each distinct plot
 * ID, using several worker threads, and writes them through a StandQueries writer when one is set.
 * The String-returning buildStands reads the connection's driver data, collects the IDs and opens
 * one connection per worker before calling the ID-list overload, which starts the BuildingThreads
 * and waits for them. Each worker takes IDs from the synchronized getNextID, builds a stand with
 * buildStand and passes it to the synchronized addStandToBuffer. That method fills one of two
 * 20-slot buffers and, when a buffer must be flushed, starts a WriteBufferThread for it while the
 * other buffer fills. forceStop ends the ID handout, and stands already built are still written.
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

/**
 * Creates Stand objects from plot and tree tables
 */
public class BIFuerstenberg implements StandFactory {

    private final boolean isDebug = false;
    private SpeciesDefMap sdm;
    private java.sql.Connection readConGlob;
    private StandQueries write;
    /**
     * Stand area handed to each stand; the radius formula in buildStand multiplies it by 10000
     * before dividing by pi, so the default 0.1 gives a circle of 1000 square units.
     */
    private double modelstandsize = .1;
    private String modelregion;
    /**
     * Progress fraction from 0 to 1, updated only by writer threads as stand_count / ntotal.
     */
    private double percdone;
    private int st_counter = 0;
    /**
     * Number of IDs found in the first source table; it is both the progress denominator and one
     * of the flush triggers in addStandToBuffer.
     */
    private int ntotal = 0;
    /**
     * Volatile so that a forceStop call from another thread is seen by getNextID in the worker
     * threads.
     */
    private volatile boolean stop = false;
    /**
     * Selects SQL without quoted identifiers (ODBC or UCanAccess drivers) versus SQL with every
     * table and column name in double quotes.
     */
    private boolean isAccess = false;
    private static final Logger LOGGER = Logger.getLogger(BIFuerstenberg.class.getName());
    private String sourceIdColumn;
    private Stand[] buffer1;
    private Stand[] buffer2;
    /**
     * Next free slot in whichever buffer usebuffer points at; reset to 0 after each flush.
     */
    private int bufferplace = 0;
    /**
     * Stands already handed to writer threads, used with bufferplace to detect the last stand.
     */
    private int ndone = 0;
    private final int buffersize = 20;
    /**
     * Which buffer (1 or 2) workers currently fill; it toggles after each flush so writing and
     * filling never share an array.
     */
    private int usebuffer = 1;
    /**
     * Index into ids of the last ID handed out; it starts at -1 so the first increment yields
     * index 0.
     */
    private int idcounter;
    /**
     * Counts buffer entries that were null, that is stands whose build failed.
     */
    private int errorcount;
    ArrayList<Integer> ids;
    /**
     * Set once getNextID has returned -1; from then on every addStandToBuffer call flushes at
     * once.
     */
    private boolean nomoreids = false;
    /**
     * Most recently started writer; it is joined before another writer starts, so at most one
     * writes at a time.
     */
    private WriteBufferThread wbt;
    private BuildingThread[] threads;
    private java.sql.Connection[] bCons;
    private int nthreads;

    public BIFuerstenberg() {
    }

    public BIFuerstenberg(java.sql.Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    /**
     * Stores the read connection, writer, stand size and region and takes the species map from the
     * metadata manager; it must run before buildStands.
     */
    public final void initFactory(java.sql.Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        this.readConGlob = read;
        this.modelstandsize = modelstandsize;
        this.modelregion = modelregion;
        this.setMetaData(mdm);
    }

    @Override
    public void forceStop() {
        // getNextID then returns -1, so each worker finishes its current stand and ends, and those
        // stands are still flushed.
        this.stop = true;
    }

    @Override
    public void setMetaData(MetaDataManager mdm) {
        this.sdm = mdm.getSpeciesDefMap();
    }

    /**
     * Returns null if the connection metadata or the ID query fails; otherwise it returns a
     * one-element array holding newtablename.
     */
    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String sic) {
        this.sourceIdColumn = sic;
        this.percdone = 0.0;
        this.st_counter = 0;
        String url;
        String userName;
        String driverName;
        String pw;
        ConnectionFactory cf = new ConnectionFactory();

        try {
            url = this.readConGlob.getMetaData().getURL();
            userName = this.readConGlob.getMetaData().getUserName();
            driverName = this.readConGlob.getMetaData().getDriverName();
            pw = "";

            // Access-style drivers need no password. For the others the password is requested
            // again, because it cannot be read back from the connection. If the dialog is not
            // answered with OK, pw keeps its initial value.
            if (driverName.contains("odbc") || driverName.contains("Ucanaccess")) {
                this.isAccess = true;
            } else {
                this.isAccess = false;
                JPasswordField pf = new JPasswordField();
                int okCxl = JOptionPane.showConfirmDialog(null, pf, "Please reenter password for user " + userName + "@" + url, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                if (okCxl == JOptionPane.OK_OPTION) {
                    pw = new String(pf.getPassword());
                }
            }

            LOGGER.log(Level.INFO, "BIFuerstenberg: Access mode: {0}", this.isAccess);

        } catch (SQLException ex) {
            Logger.getLogger(NFPBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        // A null list means the ID query failed. An empty list is passed on and ends in the
        // overload without starting any thread.
        ArrayList<Integer> ids0 = this.getIDs(sourcetables[0]);
        if (ids0 == null) {
            return null;
        }

        this.ntotal = ids0.size();
        // One thread per processor, but never more than there are stands and never fewer than one;
        // for example 8 processors and 3 stands give 3 threads, and 0 stands give 1.
        this.nthreads = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), this.ntotal));
        this.bCons = new java.sql.Connection[this.nthreads];
        LOGGER.log(Level.INFO, "BIFuerstenberg: building {0} stands.", this.ntotal);

        System.out.println(driverName);

        // Each thread gets its own connection: odbc ones are cloned, postgresql ones reopened with
        // the password, and any other driver reopens the same URL. A slot whose opening fails stays
        // null, which is why the close loop checks for null.
        for (int i = 0; i < this.nthreads; i++) {

            if (driverName.contains("odbc")) {
                this.bCons[i] = cf.cloneAccessConection(this.readConGlob);
            } else if (driverName.toLowerCase().contains("postgresql")) {
                this.bCons[i] = cf.openDBConnection(3, url.replace("jdbc:postgresql:", ""), userName, pw, false, true);
            } else {
                this.bCons[i] = cf.openURL(url, userName, pw);
            }

        }

        // Blocks until all workers and the last writer have finished, so the connections can be
        // closed afterwards.
        this.buildStands(newtablename, sourcetables, ids0);

        for (int i = 0; i < this.nthreads; i++) {
            if (this.bCons[i] != null) {
                try {
                    this.bCons[i].close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "BIFuerstenberg", ex);
                }
            }
        }

        return new String[]{newtablename};

    }

    /**
     * Returns the distinct ID values of the source table as ints, so duplicate IDs appear once. It
     * returns an empty list when there are no rows and null on an SQL error.
     */
    private ArrayList<Integer> getIDs(String sourcetable) {
        ArrayList<Integer> idsList = new ArrayList<>();

        String sql;
        if (this.isAccess) {
            sql = "SELECT DISTINCT " + this.sourceIdColumn + " FROM " + sourcetable;
        } else {
            sql = "SELECT DISTINCT \"" + this.sourceIdColumn + "\" FROM \"" + sourcetable + "\"";
        }

        try {
            this.readConGlob.setAutoCommit(true);
            try (Statement stmt = this.readConGlob.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    idsList.add(rs.getInt(1));
                }
            }

        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "BIFuerstenberg", e);
            return null;
        }

        return idsList;
    }

    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> idList) {

        this.ids = idList;
        this.stop = false;
        this.errorcount = 0;
        this.nomoreids = false;

        if (this.write != null) {
            this.write.makeTableTrees(newtablename);
            this.write.makeTableStands(newtablename);
            this.write.makeTableMetadata(true);
        }

        // The output tables have already been created at this point even when nothing is built.
        if (this.ids.isEmpty()) {
            LOGGER.log(Level.INFO, "Parallel stand factory NOT started. id list is empty.)");
            return 0;
        } else {
            LOGGER.log(Level.INFO, "Starting parallel stand factory ({0} threads, {1} stands)", new Object[]{this.nthreads, this.ids.size()});
        }

        // All buffer state is reset here, because a previous run may have left usebuffer at 2 or a
        // part-filled count.
        this.idcounter = -1;
        this.buffer1 = new Stand[this.buffersize];
        this.buffer2 = new Stand[this.buffersize];
        this.bufferplace = 0;
        this.ndone = 0;
        this.usebuffer = 1;

        this.threads = new BIFuerstenberg.BuildingThread[this.nthreads];

        for (int i = 0; i < this.nthreads; i++) {
            this.threads[i] = new BIFuerstenberg.BuildingThread(newtablename, sourcetables, this.bCons[i]);
            this.threads[i].start();
        }

        try {
            // Workers end only when getNextID returns -1, so after these joins no more stands can
            // enter the buffers.
            for (int i = 0; i < this.nthreads; i++) {
                this.threads[i].join();
            }
            // After a stop, stands built before it may still wait in a part-filled buffer.
            if (this.bufferplace > 0) {
                // The previous writer must finish first, since it may still be reading the other
                // buffer and two writers would then update the shared counters together.
                if (this.wbt != null && this.wbt.isAlive()) {
                    this.wbt.join();
                }
                this.wbt = new BIFuerstenberg.WriteBufferThread(this.usebuffer == 1 ? this.buffer1 : this.buffer2, this.bufferplace, this.usebuffer, newtablename);
                this.wbt.start();
                this.ndone += this.bufferplace;
                this.bufferplace = 0;
            }

            // Waiting for the last writer makes errorcount and the output tables complete before
            // returning.
            if (this.wbt != null) {
                if (this.wbt.isAlive()) {
                    this.wbt.join();
                }
            }

        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "WPEngine", e);
        }

        this.threads = null;
        System.gc();
        // Includes stands that failed in buildStand, because those reach the buffer as null and
        // are counted by the writer.
        return this.errorcount;

    }

    /**
     * Returns an empty stand, which is written and not counted as an error, when the plot has no
     * row. It returns null on SQL, number or undefined-species errors. Both queries share one
     * Statement, closed in finally on every path.
     */
    private Stand buildStand(int id, String[] tables, GenerateXY gxy, TreeHeightCalibClient thcc, TreeHeightClient thc, TaperFunction tf, java.sql.Connection readCon) {
        Stand st = new Stand();
        st.setSDM(this.sdm);
        st.setModelRegion(this.modelregion);
        st.standname = Integer.toString(id);
        st.ntrees = 0;
        st.nspecies = 0;

        ResultSet rs = null;
        Statement stmt = null;
        try {

            // Plot information
            String sql;
            if (this.isAccess) {
                sql = "SELECT year FROM " + tables[0] + " WHERE " + this.sourceIdColumn + " = " + id;
            } else {
                sql = "SELECT year FROM \"" + tables[0] + "\" WHERE \"" + this.sourceIdColumn + "\" = " + id;
            }
            stmt = readCon.createStatement();
            rs = stmt.executeQuery(sql);

            if (!rs.next()) {
                return st;
            }

            st.year = rs.getInt("year");
            rs.close();
            // Must come before the tree loop, because each tree's factor is multiplied by st.size.
            st.addsize(this.modelstandsize);

            // 20-Eckpunktsystem zur Modellfläche
            double radius = Math.sqrt(this.modelstandsize * 10000.0 / Math.PI);
            for (int i = 0; i < 20; i++) {
                // Steps of 18 degrees converted to radians; for i = 5 the angle is 90 degrees,
                // giving the corner (2 * radius, radius).
                double winkelbogenmass = (i * (360 / 20.0)) * Math.PI / 180;
                double exp = radius + radius * Math.sin(winkelbogenmass);
                double eyp = radius + radius * Math.cos(winkelbogenmass);
                st.addcornerpoint("Eck" + i, exp, eyp, 0.);
            }

            String sql2;
            int treeAlt;
            int treeId;
            int treeCode;
            double treeGon;
            double treeEnt;
            double treeD1;
            double treeH;
            // Every tree is added with this same status value.
            int treeAlive = -1;
            // Tree information

            if (this.isAccess) {
                // Only rows with a positive diameter are read; further filters come after species
                // and factor checks.
                sql2 = "SELECT * FROM " + tables[1] + " WHERE " + this.sourceIdColumn + " = " + id + " AND dbh > 0";
            } else {
                sql2 = "SELECT * FROM \"" + tables[1] + "\" WHERE \"" + this.sourceIdColumn + "\" = " + id + " AND dbh > 0";
            }
            
            rs = stmt.executeQuery(sql2);

            while (rs.next()) {
                
                treeId = rs.getInt("treeno");
                treeCode = rs.getInt("species");
                
                treeAlt = rs.getInt("age");
                treeGon = rs.getDouble("gon");
                treeEnt = rs.getDouble("dist");
                treeD1 = rs.getDouble("dbh");
                treeH = rs.getDouble("height");
                
                double treeFac = rs.getDouble("factor") * st.size;
                
                // Some source species codes are mapped to other codes before the species lookup;
                // unlisted codes pass through unchanged.
                switch (treeCode) {
                    case 320:
                        treeCode = 321;
                        break;
                    case 330:
                        treeCode = 331;
                        break;
                    case 340:
                        treeCode = 341;
                        break;
                    case 366:
                        treeCode = 452;
                        break;
                    case 420:
                        treeCode = 421;
                        break;
                    case 532:
                        treeCode = 531;
                        break;
                    case 543:
                        treeCode = 542;
                        break;
                    case 551:
                        treeCode = 512;
                        break;
                    case 561:
                        treeCode = 560;
                        break;
                    case 713:
                        treeCode = 712;
                        break;
                    case 714:
                        treeCode = 711;
                        break;
                    case 810:
                        treeCode = 811;
                        break;
                    default:
                        break;
                }
                

                //Faktor auf ganze Bäume aufteilen, mindestens einer
                int treeAnz = (int) treeFac;
                if (treeAnz == 0) {
                    treeAnz = 1;
                }
                treeFac /= (double) treeAnz;

                //Baumkoordinaten

                double yp = -1.0;
                double xp = -1.0;
                // -9 marks a missing distance or angle, and then the coordinates stay -1. The
                // angle is in gon, so dividing by 200 gives radians; gon 100 yields (radius +
                // dist, radius). Angles above 400 gon set both coordinates to -9.
                if (treeEnt != -9 && treeGon != -9) {
                    double winkelbogenmass = (treeGon * Math.PI) / 200;
                    xp = radius + treeEnt * Math.sin(winkelbogenmass);
                    yp = radius + treeEnt * Math.cos(winkelbogenmass);
                    if (treeGon > 400) {
                        xp = -9;
                        yp = -9;
                    }
                }
                
                String treeNo = Integer.toString(treeId);
                // Trees of a species missing from the species map are logged and skipped, not
                // failed.
                if (this.sdm.getByCode(treeCode) == null) {
                    LOGGER.log(Level.WARNING, "BIFuerstenberg: species{0} is not defined in {1}", new Object[]{treeCode,
                        this.sdm.getActualURL().toString()});
                    continue;
                }

                // Trees with a non-positive factor or a diameter below 7 are not added.
                if (treeFac > 0) {
                    if (treeD1 < 7.0) {
                        continue;
                    }
                    // The first copy keeps the tree number and measured position. Further copies
                    // get a suffix and -9 coordinates, so tree 12 split three times becomes "12",
                    // "12_1" and "12_2".
                    for (int i = 0; i < treeAnz; i++) {
                        if (i == 0) {
                            st.addtreefac(
                                    treeCode,
                                    treeNo,
                                    treeAlt,
                                    treeAlive,
                                    treeD1,
                                    treeH,
                                    -9.0,
                                    0.0,
                                    -9.0,
                                    xp,
                                    yp,
                                    -9.0,
                                    0,
                                    0,
                                    0,
                                    treeFac);
                        } else {
                            st.addtreefac(
                                    treeCode,
                                    treeNo + "_" + i,
                                    treeAlt,
                                    treeAlive,
                                    treeD1,
                                    treeH,
                                    -9.0,
                                    0.0,
                                    -9.0,
                                    -9.0,
                                    -9.0,
                                    -9.0,
                                    0,
                                    0,
                                    0,
                                    treeFac);
                        }

                    }
                }
                
            }

            // The order that follows fills missing heights and crowns, places unpositioned trees,
            // recomputes per-tree data in height order, and then re-sorts by diameter for
            // neighbour and competition updates.
            st.sortbyd();

            //Compute missing data: H, CRL, CR
            st.missingData();
            st.descspecies();

            //Generate spatial tree distribution
            gxy.zufall(st);

            //Compute missing data: H, CRL, CR from spatial structure
            st.sortbyh();
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].setMissingData();
            }

            st.sortbyd();
            st.selectNeighborTrees();
            st.updateCompetition();
            
            
        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException e) {
            // A null result is stored in the buffer like a stand and later counted by the writer
            // in errorcount.
            System.err.println("Error building stand " + st.standname);
            LOGGER.log(Level.SEVERE, "BIFuerstenberg", e);
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "BIFuerstenberg", ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "BIFuerstenberg", ex);
                }
            }
        }

        return st;
    }

    @Override
    public double getPercentageDone() {
        return this.percdone;
    }

    @Override
    public String[] getTablesNeeded() {
        // The labels are in the order buildStands expects: sourcetables[0] holds the plots and
        // sourcetables[1] holds the trees.
        String[] result = new String[2];
        result[0] = "Plots:";
        result[1] = "Bäume:";
        return result;
    }

    //#######Thread-methods################
    private synchronized int getNextID() {
        if (this.stop) {
            return -1;
        }

        int result;
        this.idcounter++;
        if (this.idcounter >= 0 && this.idcounter < this.ids.size()) {
            result = this.ids.get(this.idcounter);
        } else {
            result = -1;
        }

        if (result == -1) {
            this.nomoreids = true;
        }

        return result;
    }

    /**
     * Synchronized, so waiting on the old writer holds off other workers until the buffer about to
     * be reused is free. It flushes when the buffer is full, when the last stand arrives or once
     * IDs have run out; with ntotal 45 the flushes come at 20, 40 and then 45, because ndone 40
     * plus 5 reaches ntotal. A null stand takes a slot like any other.
     */
    private synchronized void addStandToBuffer(Stand stand, String newTableName) {
        if (this.usebuffer == 1) {
            this.buffer1[this.bufferplace] = stand;
            this.bufferplace++;
        } else {
            this.buffer2[this.bufferplace] = stand;
            this.bufferplace++;
        }

        if (this.bufferplace == this.buffersize || this.bufferplace >= this.ntotal || this.ndone + this.bufferplace >= this.ntotal
                || this.nomoreids) {

            if (this.wbt != null) {
                if (this.wbt.isAlive()) {
                    try {

                        LOGGER.log(Level.INFO, "BIFuerstenberg: waiting for buffer ...");

                        this.wbt.join();
                        LOGGER.log(Level.INFO, "BIFuerstenberg: buffer empty");

                    } catch (InterruptedException e) {
                        LOGGER.log(Level.SEVERE, "BIFuerstenberg", e);
                    }
                }
            }

            // The writer receives the array and the count, and the active buffer is switched
            // afterwards, so new stands go to the other array.
            if (this.usebuffer == 1) {
                this.wbt = new BIFuerstenberg.WriteBufferThread(this.buffer1, this.bufferplace, this.usebuffer, newTableName);
            } else {
                this.wbt = new BIFuerstenberg.WriteBufferThread(this.buffer2, this.bufferplace, this.usebuffer, newTableName);
            }

            this.wbt.start();

            this.ndone += this.bufferplace;
            this.bufferplace = 0;

            if (this.usebuffer == 1) {
                this.usebuffer = 2;
            } else {
                this.usebuffer = 1;
            }
        }
    }

    /**
     * Each worker has its own coordinate generator, web service clients, taper function and
     * database connection, so stands are built without sharing these objects. Service addresses
     * and credentials come from WPProperties, with defaults.
     */
    private class BuildingThread extends Thread {

        private final String newTableName;
        private final String[] tables;
        private final GenerateXY gxy = new GenerateXY();
        private final TreeHeightCalibClient thcc;
        private final TreeHeightClient thc;
        private final TaperFunction tf;
        private final java.sql.Connection con;

        public BuildingThread(String newTableName, String[] tables, java.sql.Connection con) {
            this.newTableName = newTableName;
            this.tables = tables;
            this.thc = new TreeHeightClient();
            this.thcc = new TreeHeightCalibClient();
            this.thcc.setURL(tools.WPProperties.getValue("web.url.treeheightcalib", "https://ws.forestry.example/ws/TreeHeightCalib/"));
            this.thcc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));
            this.thc.setURL(tools.WPProperties.getValue("web.url.treeheight", "https://ws.forestry.example/ws/TreeHeight/"));
            this.thc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));
            this.tf = new TaperFunction("treegross.base.TaperFunctionBySchmidt");
            this.con = con;
        }

        @Override
        public void run() {

            int standId;

            // Any ID of -1 or less ends the loop, which is how getNextID signals a stop or the end
            // of the list.
            while ((standId = getNextID()) > -1) {
                Stand thisst = buildStand(standId, this.tables, this.gxy, this.thcc, this.thc, this.tf, this.con);
                addStandToBuffer(thisst, this.newTableName);
            }

        }

    }

    /**
     * Writes one flushed buffer. For each non-null stand it writes metadata, then the stand, and
     * updates progress; for each null entry it counts an error. Runs at maximum thread priority.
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
            this.setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            LOGGER.log(Level.INFO, "BIFuerstenberg: writing buffer {0} to db...", this.usedb);

            for (int i = 0; i < this.n; i++) {
                if (this.buffer[i] != null) {
                    if (BIFuerstenberg.this.write != null) {

                        // The stand name was built from an int ID, so it parses back to that ID.
                        // The stand's ed value goes into the metadata record and is set to 0
                        // before the stand itself is written.
                        BIFuerstenberg.this.write.writeMetadata(Integer.parseInt(this.buffer[i].standname), this.buffer[i].ed,
                                "metadata", this.buffer[i].standname);

                        this.buffer[i].ed = 0.0;

                        BIFuerstenberg.this.write.writeStand(this.buffer[i], this.newTableName);
                    }
                    // Advances even when no writer is set, so progress reaches 1 without writing.
                    // Only one writer runs at a time, so these shared counters are not updated
                    // concurrently.
                    BIFuerstenberg.this.st_counter++;

                    BIFuerstenberg.this.percdone = (double) BIFuerstenberg.this.st_counter / (double) BIFuerstenberg.this.ntotal;
                } else {
                    BIFuerstenberg.this.errorcount++;
                }
            }

            LOGGER.log(Level.INFO, "BIFuerstenberg: writing buffer to db... done -> {0}", BIFuerstenberg.this.percdone * 100);

        }
    }
}
