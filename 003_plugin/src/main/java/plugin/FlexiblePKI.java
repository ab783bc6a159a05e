/*
 * Builds simulation stands from sample-plot tables in a database, in parallel, and writes them
 * back through a StandQueries writer. buildStands reads the distinct plot ids and opens one
 * connection per worker. It then starts BuildingThreads that pull ids from getNextID and pass each
 * finished Stand to addStandToBuffer. Stands collect in two alternating 20-slot arrays: each time
 * one fills, a WriteBufferThread writes it while the workers fill the other, and a new writer
 * starts only after the previous one is joined. buildStand turns one plot into a Stand: it scales
 * tree counts by sample-circle expansion factors, estimates missing heights through two web
 * services, places the trees and computes competition.
 */
package plugin;

import Database.ConnectionFactory;
import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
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
 * StandFactory for plots sampled with up to three nested sample circles around one centre, each
 * circle with its own radius and dbh threshold.
 */
public class FlexiblePKI implements StandFactory {

    private final boolean isDebug = false;
    private SpeciesDefMap sdm;
    private Connection readConGlob;
    private StandQueries write;
    /**
     * Size of the generated stand in hectares. It scales every tree factor and sets the radius of
     * the circular stand outline, e.g. 0.2 ha gives a radius of about 25.2 m.
     */
    private double modelstandsize = 0.2; // hectars
    private String modelregion;
    /**
     * Share of stands written so far, from 0 to 1. Only a WriteBufferThread updates it, as
     * st_counter divided by ntotal.
     */
    private double percdone;
    private int st_counter = 0;
    /**
     * Number of ids read from the first source table; addStandToBuffer also uses it to decide when
     * to flush.
     */
    private int ntotal = 0;
    /**
     * Set by forceStop from another thread and read by getNextID, so volatile makes the request
     * visible to the workers.
     */
    private volatile boolean stop = false;
    /**
     * True for ODBC or UCanAccess drivers. It decides whether table and column names are quoted in
     * SQL and whether a password is asked for.
     */
    private boolean isAccess = false;
    private final double fixedHeight = 5.6499999999999995;

    private static final Logger LOGGER = Logger.getLogger(FlexiblePKI.class.getName());

    /**
     * Name of the plot id column, used for both the plot table and the tree table in every query.
     */
    private String sourceIdColumn;

    /**
     * The two buffers are used alternately: workers fill one while a WriteBufferThread writes the
     * other.
     */
    private Stand[] buffer1; // Done stands
    private Stand[] buffer2;
    /**
     * Next free slot in the buffer selected by usebuffer; reset to 0 after each flush.
     */
    private int bufferplace = 0;
    /**
     * Stands already handed to a writer, counted at flush time rather than when they are written.
     */
    private int ndone = 0;
    private final int buffersize = 20;
    /**
     * Either 1 or 2, naming the buffer currently being filled.
     */
    private int usebuffer = 1;

    /**
     * Index of the last id handed out. It starts at -1 so that the first getNextID call returns
     * ids.get(0).
     */
    private int idcounter;
    /**
     * Count of null stands met by the writers, i.e. plots whose build failed; the list-based
     * buildStands returns it.
     */
    private int errorcount;
    ArrayList<Integer> ids;
    /**
     * Set once getNextID runs past the end of ids. The next addStandToBuffer call then flushes a
     * part-filled buffer.
     */
    private boolean nomoreids = false;
    private WriteBufferThread wbt;
    private BuildingThread[] threads;
    /**
     * One connection per worker thread, opened by buildStands and closed after all work has ended.
     */
    private Connection[] bCons;

    private int nthreads;

    public FlexiblePKI() {
    }

    public FlexiblePKI(Connection read, StandQueries write,
            double modelstandsize,
            String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    /**
     * Stores the connections and settings. mdm must not be null, since its species map is fetched
     * at once.
     */
    @Override
    public final void initFactory(Connection read, StandQueries write,
            double modelstandsize,
            String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        this.readConGlob = read;
        this.modelstandsize = modelstandsize;
        this.modelregion = modelregion;
        setMetaData(mdm);
    }

    /**
     * Workers finish the stand they are building and stop at their next getNextID call; stands
     * already built are still written.
     */
    @Override
    public void forceStop() {
        stop = true;
    }

    @Override
    public void setMetaData(MetaDataManager mdm) {
        this.sdm = mdm.getSpeciesDefMap();
    }

    /**
     * Prepares connections and then delegates to the id-list overload. Returns null when the
     * connection metadata cannot be read or the id query fails; otherwise returns the new table
     * name in a one-element array.
     */
    @Override
    public String[] buildStands(String newtablename,
            String[] sourcetables,
            String sic) {
        sourceIdColumn = sic;
        percdone = 0;
        st_counter = 0;
        ConnectionFactory cf = new ConnectionFactory();
        ArrayList<Integer> ids0;
        String url;
        String userName;
        String driverName;
        String pw;
        try {
            url = readConGlob.getMetaData().getURL();
            userName = readConGlob.getMetaData().getUserName();
            driverName = readConGlob.getMetaData().getDriverName();
            pw = "";
            // Access-type drivers get no password prompt. For the rest the password is asked
            // again, and pw stays empty if the dialog is cancelled.
            if (driverName.contains("odbc") || driverName.contains("Ucanaccess")) {
                isAccess = true;
            } else {
                isAccess = false;
                JPasswordField pf = new JPasswordField();
                int okCxl = JOptionPane.showConfirmDialog(null, pf,
                        "Please reenter password for user " + userName + "@" + url,
                        JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
                if (okCxl == JOptionPane.OK_OPTION) {
                    pw = new String(pf.getPassword());
                }
            }
            LOGGER.log(Level.INFO, "FlexiblePKI: Access mode: {0}", isAccess);
        } catch (SQLException ex) {
            java.util.logging.Logger.getLogger(NFPBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        // Ids come only from the first source table, the plot table; each distinct id becomes one
        // stand.
        ids0 = getIDs(sourcetables[0]);
        if (ids0 == null) {
            return null;
        }
        ntotal = ids0.size();
        // One worker per processor, but never more than there are ids and never fewer than one.
        // E.g. 8 processors and 3 ids give 3 threads, and 0 ids still give 1.
        nthreads = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), ntotal));
        bCons = new Connection[nthreads];
        LOGGER.log(Level.INFO, "FlexiblePKI: building {0} stands.", new Object[]{Integer.valueOf(ntotal)});
        System.out.println(driverName);
        // Each worker gets its own connection. ODBC connections are cloned, PostgreSQL ones are
        // reopened with the re-entered password, and other drivers reopen the same URL.
        for (int i = 0; i < nthreads; i++) {
            if (driverName.contains("odbc")) {
                bCons[i] = cf.cloneAccessConection(this.readConGlob);
            } else if (driverName.toLowerCase().contains("postgresql")) {
                // The PostgreSQL prefix is stripped from the URL before it is handed to
                // openDBConnection.
                bCons[i] = cf.openDBConnection(3, url.replace("jdbc:postgresql:", ""), userName, pw, false, true);
            } else {
                bCons[i] = cf.openURL(url, userName, pw);
            }
        }
        // Blocks until all workers and writers have finished, so the connections below are closed
        // only after their last use.
        this.buildStands(newtablename, sourcetables, ids0);
        for (int i = 0; i < nthreads; i++) {
            if (bCons[i] != null) {
                try {
                    bCons[i].close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "FlexiblePKI", ex);
                }
            }
        }
        return new String[]{newtablename};
    }

    /**
     * Returns all ids from a shortlist table
     *
     * @param sourcetable the table
     * @return collection of ids
     */
    private ArrayList<Integer> getIDs(String sourcetable) {
        // An SQLException is logged and null is returned instead of an empty or partial list.
        ArrayList<Integer> idsList = new ArrayList<>();

        // Access-type drivers get bare names; the others get double-quoted identifiers, as in the
        // tree query of buildStand.
        String sql;
        if (isAccess) {
            sql = "SELECT DISTINCT " + sourceIdColumn + " FROM " + sourcetable;
        } else {
            sql = "SELECT DISTINCT \"" + sourceIdColumn + "\" FROM \"" + sourcetable + "\"";
        }

        System.out.println(sql);

        try {
            readConGlob.setAutoCommit(true);

            try (Statement stmt = readConGlob.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        // DISTINCT removes duplicate ids. A SQL NULL id would be read by getInt as
                        // 0.
                        idsList.add(Integer.valueOf(rs.getInt(1)));
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "FlexiblePKI", e);
            return null;
        }

        return idsList;
    }

    /**
     * Requires that nthreads and bCons were set by the other buildStands overload, since one
     * worker is started per connection slot. Returns the number of plots whose stand could not be
     * built.
     */
    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> idList) {
        this.ids = idList;
        this.stop = false;
        this.errorcount = 0;
        this.nomoreids = false;
        // Output tables are created before any worker starts, so writers can insert at once.
        if (this.write != null) {
            this.write.makeTableTrees(newtablename);
            this.write.makeTableStands(newtablename);
            this.write.makeTableMetadata(true);
        }
        // With no ids no worker runs, and nothing is written besides the tables created above.
        if (this.ids.isEmpty()) {
            LOGGER.log(Level.INFO, "Parallel stand factory NOT started. id list is empty.)");
            return 0;
        } else {
            LOGGER.log(Level.INFO, "Starting parallel stand factory ({0} threads, {1} stands)", new Object[]{Integer.valueOf(nthreads), Integer.valueOf(this.ids.size())});
        }
        // All shared counters and both buffers are reset, so a factory instance can be run again.
        this.idcounter = -1;
        this.buffer1 = new Stand[buffersize];
        this.buffer2 = new Stand[buffersize];
        bufferplace = 0;
        ndone = 0;
        usebuffer = 1;
        threads = new BuildingThread[nthreads];
        for (int i = 0; i < nthreads; i++) {
            threads[i] = new BuildingThread(newtablename, sourcetables, bCons[i]);
            threads[i].start();
        }

        try {
            // Workers are joined first; only after that can no more stands reach addStandToBuffer.
            for (int i = 0; i < nthreads; i++) {
                threads[i].join();
            }
            // After a stop, stands built before it may still wait in a part-filled buffer.
            if (this.bufferplace > 0) {
                // The pending writer must finish before the leftover buffer goes to a new one,
                // which keeps a single writer at a time.
                if (this.wbt != null && this.wbt.isAlive()) {
                    this.wbt.join();
                }
                this.wbt = new WriteBufferThread(this.usebuffer == 1 ? this.buffer1 : this.buffer2, this.bufferplace, this.usebuffer, newtablename);
                this.wbt.start();
                this.ndone += this.bufferplace;
                this.bufferplace = 0;
            }
            // Waits for the last writer so that the returned errorcount and percdone include every
            // stand.
            if (this.wbt != null) {
                if (this.wbt.isAlive()) {
                    this.wbt.join();
                }
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "WPEngine", e);
        }
        threads = null;
        System.gc();
        return this.errorcount;
    }

    /**
     * Returns NaN instead of getDouble's 0 when the column is SQL NULL, so buildStand can tell an
     * absent sample circle from a radius of 0.
     */
    @SuppressWarnings("UnusedAssignment")
    private double getDoubleFromRs(ResultSet rs, String col) throws SQLException {
        double result = Double.NaN;
        if (rs.getObject(col) != null) {
            result = rs.getDouble(col);
        }
        return result;
    }

    @SuppressWarnings("ClassWithoutLogger")
    private class BuildingThread extends Thread {

        private final String newTableName;
        private final String[] tables;
        private final GenerateXY gxy;
        private final TreeHeightCalibClient thcc;
        private final TreeHeightClient thc;
        private final TaperFunction tf;
        private final Connection con;

        public BuildingThread(String newTableName, String[] tables, Connection con) {
            this.gxy = new GenerateXY();
            this.newTableName = newTableName;
            this.tables = tables;
            this.thc = new TreeHeightClient();
            this.thcc = new TreeHeightCalibClient();
            // Service addresses and credentials come from WPProperties, with the given defaults
            // when a key is absent; both clients use the same user and password keys.
            this.thcc.setURL(tools.WPProperties.getValue("web.url.treeheightcalib", "https://treeservice.example/ws/TreeHeightCalib/"));
            this.thcc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));
            this.thc.setURL(tools.WPProperties.getValue("web.url.treeheight", "https://treeservice.example/ws/TreeHeight/"));
            this.thc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));
            this.tf = new TaperFunction("treegross.base.TaperFunctionBySchmidt");
            this.con = con;
        }

        @Override
        public void run() {
            int id;
            while ((id = getNextID()) > -1) {
                // A failed build yields null. It is still buffered, so the writer can count it as
                // an error.
                addStandToBuffer(buildStand(id, tables, gxy, thcc, thc, tf, con), newTableName);
            }
        }
    }

    /**
     * Builds one stand from the plot row in tables[0] and its tree rows in tables[1]. Returns an
     * empty stand when the plot row is missing, and null when a SQL, number-format or species
     * error occurs; the statement and result set are closed in every case.
     */
    private Stand buildStand(int id, String[] tables, GenerateXY gxy,
            TreeHeightCalibClient thcc, TreeHeightClient thc, TaperFunction tf, Connection con) {
        Stand st = new Stand();
        st.setSDM(sdm);
        Statement stmt = null;
        ResultSet rs = null;
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        try {
            String sql;
            // rep_fl is the stratum area divided by its plot count and becomes the stand's ed; the
            // year is fixed in the query itself.
            sql = "SELECT stratum_flha::numeric / stratum_anzahl_pk::numeric AS rep_fl, 2018 AS jahr, hangneig, "
                    + "btid, x, y, pkradius1_m,grenzbhd1_cm, pkradius2_m,grenzbhd2_cm, pkradius3_m,grenzbhd3_cm FROM "
                    + tables[0] + " WHERE " + sourceIdColumn + " = " + String.valueOf(id);
            stmt = con.createStatement();
            rs = stmt.executeQuery(sql);
            // With no plot row, an empty stand without trees is returned rather than null, so it
            // is not counted as an error.
            if (!rs.next()) {
                return st;
            }
            st.ed = rs.getDouble("rep_fl");
            if (st.ed <= 0) //Fehlerkennung NFPBI: Kulissenplots
            {
                st.ed = 0;
            }
            st.year = rs.getInt("jahr");
            int bt = rs.getInt("btid");
            double hangneigung = rs.getDouble("hangneig");
            st.rechtswert_m = rs.getDouble("x");
            st.hochwert_m = rs.getDouble("y");

            // NULL radii or thresholds come back as NaN. A second circle counts only if r2 is set,
            // and a third only if r2 and r3 both are.
            double r1 = getDoubleFromRs(rs, "pkradius1_m");
            double gBhd1 = getDoubleFromRs(rs, "grenzbhd1_cm");
            double r2 = getDoubleFromRs(rs, "pkradius2_m");
            double gBhd2 = getDoubleFromRs(rs, "grenzbhd2_cm");
            double r3 = getDoubleFromRs(rs, "pkradius3_m");
            double gBhd3 = getDoubleFromRs(rs, "grenzbhd3_cm");

            double r = r1;
            boolean hasR2 = false;
            boolean hasR3 = false;
            double fac3 = Double.NaN;
            double fac2 = Double.NaN;

            // expansion factors per hectare for each sample circle
            double fac1 = 10000.0 / (r1 * r1 * Math.PI);
            if (!Double.isNaN(r2)) {
                hasR2 = true;
                fac2 = 10000.0 / (r2 * r2 * Math.PI);
                r = Math.max(r2, r);
                if (!Double.isNaN(r3)) {
                    hasR3 = true;
                    fac3 = 10000.0 / (r3 * r3 * Math.PI);
                    r = Math.max(r, r3);
                }
            }
            // Area of the largest circle, used below for the slope correction.
            double maxPkSize = Math.PI * (r * r);

            rs.close();
            // species/layer groups and their maximum height and mean dbh
            sql = "SELECT artid, schichtid, max(h),avg(bhd) FROM " + tables[1]
                    + " WHERE " + sourceIdColumn + " = " + String.valueOf(id)
                    + " AND bhd > 0"
                    + " GROUP BY artid, schichtid";

            // Only species/layer groups in which no tree has a positive height are kept. Their
            // mean dbh divided by 10 becomes the reference for relD below. Keys use the raw artid,
            // before the code remapping in the tree loop, which builds its key the same way.
            rs = stmt.executeQuery(sql);
            ArrayList<String> directEstSpecies = new ArrayList<>(); //Schlüssel: art_schicht
            HashMap<String, Double> relDBH = new HashMap<>(); //Schlüssel: art_schicht
            while (rs.next()) {
                if (rs.getDouble(3) <= 0) {
                    String key = rs.getInt(1) + "_" + rs.getInt(2);
                    directEstSpecies.add(key);
                    relDBH.put(key, new Double(rs.getDouble(4) / 10.0));
                }
            }
            rs.close();
            // slope correction of the plot area
            double r_plane = r * Math.sqrt(Math.cos(Math.toRadians(hangneigung)));
            double hang_corr_fac = maxPkSize / (Math.PI * r_plane * r);
            st.addsize(modelstandsize);
            // Radius of a circle of modelstandsize hectares; 0.2 ha gives sqrt(2000/π) ≈ 25.23 m.
            double radius = Math.sqrt(modelstandsize * 10000 / Math.PI);
            // Outline of the stand as 20 points, one every 18°, on a circle centred at (radius,
            // radius), so all coordinates are non-negative.
            for (int i = 0; i < 20; i++) {
                double winkelbogenmass, exp, eyp;
                winkelbogenmass = i * 360 / 20.0 * Math.PI / 180;
                exp = radius + radius * Math.sin(winkelbogenmass);
                eyp = radius + radius * Math.cos(winkelbogenmass);
                st.addcornerpoint("Eck" + String.valueOf(i), exp, eyp, 0);
            } // end for
            //Jetzt Bäume

            if (isAccess) {
                // Reads all tree columns for trees with positive dbh; names are quoted only for
                // non-Access drivers.
                sql = "SELECT *"
                        + " FROM " + tables[1]
                        + " WHERE " + sourceIdColumn + " = " + String.valueOf(id)
                        + " AND bhd > 0";
            } else {
                sql = "SELECT *"
                        + " FROM \"" + tables[1]
                        + "\" WHERE \"" + sourceIdColumn + "\" = " + String.valueOf(id)
                        + " AND bhd > 0";
            }

            rs = stmt.executeQuery(sql);

            // Crown base is read only when a column labelled exactly kronenans is present.
            ResultSetMetaData rsm = rs.getMetaData();
            boolean hasCb = false;
            for (int i = 1; i <= rsm.getColumnCount(); i++) {
                if (rsm.getColumnLabel(i).equals("kronenans")) {
                    hasCb = true;
                    break;
                }
            }

            // Counters are reset before trees are added with addtreefac.
            st.ntrees = 0;
            st.nspecies = 0;
            // Ids and heights of trees that got a positive height here, measured or directly
            // estimated. They are copied to the tree's duplicates after positions are generated.
            ArrayList<Integer> treesWithHId = new ArrayList<>();
            ArrayList<Double> treesWithHH = new ArrayList<>();
            while (rs.next()) {
                // hasCb: Kronenansatz aus Spalte kronenans, sonst -9.0 => unbekannt
                double treeCb;
                if (hasCb) {
                    treeCb = rs.getDouble("kronenans");
                } else {
                    treeCb = -9.0;
                }
                int treeOutType = 0; // not dead
                int treeAlive = -1; // standing
                int treeId = rs.getInt("baumnr");
                int treeCode = rs.getInt("artid");
                int treeSchicht = rs.getInt("schichtid");
                String key = treeCode + "_" + treeSchicht;
                int treeAlt = rs.getInt("alter");
                double treeGon = rs.getDouble("azimut");
                double treeEnt = rs.getDouble("dist");
                double treeD1 = rs.getDouble("bhd");
                double spiegelFak = rs.getDouble("spiegelfak");

                // species to be corrected with unknown identifier
                switch (treeCode) {
                    // Codes not listed pass unchanged. The remapped code is used for the group,
                    // the service calls and the species lookup, while key keeps the original code.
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
                }

                // Hundreds digit of the code, e.g. 321 gives group 3.
                int sg = (int) (treeCode / 100.0); // nur Gruppe

                double treeH = rs.getDouble("h");
                if (treeH <= 0) {
                    // Identification for direct height estimation:
                    // species and layer have no height measurements
                    // species 221 and species groups 3, 4 and 8 are not estimated
                    if (treeH <= 0 && directEstSpecies.contains(key) && treeCode != 221 && sg != 3 && sg != 4 && sg != 8) {
                        // relD is the tree's dbh over the group's stored value (mean dbh / 10); a
                        // stored value of 0 gives relD = 1.
                        double relD = relDBH.get(key);
                        if (relD == 0) {
                            relD = 1;
                        } else {
                            relD = treeD1 / relD;
                        }
                        try {
                            // A NaN result becomes -9.0. If the call throws, treeH keeps its
                            // non-positive value and is set to -9.0 below.
                            treeH = thc.getHeight0(treeCode, treeAlt, st.year, treeD1, relD, (int) st.hoehe_uNN_m, st.rechtswert_m, st.hochwert_m);
                            treeH = Double.isNaN(treeH) ? -9.0 : treeH;
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "FlexiblePKI", e);
                        }
                    }
                }
                // -9.0 marks an unknown height for the later calibration and missing-data steps.
                if (treeH <= 0) {
                    treeH = -9.0;
                } else {
                    treesWithHId.add(treeId);
                    treesWithHH.add(treeH);
                }
                double treeFac;
                // The factor comes from the largest circle whose dbh threshold the tree reaches,
                // and a NaN threshold never matches. E.g. thresholds of 7, 10 and 30 cm with a dbh
                // of 35 choose fac3; a tree below gBhd1 gets 0 and is skipped below.
                if (hasR3 && treeD1 >= gBhd3) {
                    treeFac = fac3 * modelstandsize * hang_corr_fac;
                } else if (hasR2 && treeD1 >= gBhd2) {
                    treeFac = fac2 * modelstandsize * hang_corr_fac;
                } else if (treeD1 >= gBhd1) {
                    treeFac = fac1 * modelstandsize * hang_corr_fac;
                } else {
                    treeFac = 0;
                }
                // The factor is split into treeAnz whole copies, each carrying the remaining
                // fraction. E.g. 6.37 gives 6 copies of 1.06 each, while a factor under 1 gives
                // one copy with that factor; spiegelFak then multiplies each copy's factor.
                int treeAnz = (int) treeFac;
                if (treeAnz == 0) {
                    treeAnz = 1;
                }
                treeFac = treeFac / (double) treeAnz;
                treeFac *= spiegelFak;

                double xp, yp;
                // Azimuth is in gon, 400 per full turn, measured from the y axis. Positions are
                // relative to the stand centre (radius, radius).
                double winkelbogenmass = treeGon * Math.PI / 200;
                xp = radius + treeEnt * Math.sin(winkelbogenmass);
                yp = radius + treeEnt * Math.cos(winkelbogenmass);
                if (treeGon > 400) {
                    xp = -9;
                    yp = -9;
                } // Baum ohne Position => Verdrängung bei GenerateXY
                String treeNo = Integer.toString(treeId);
                // Trees whose species is missing from the species map are logged and left out.
                if (sdm.getByCode(treeCode) == null) {
                    LOGGER.log(Level.WARNING, "FlexiblePKI: species{0} is not defined in {1}", new Object[]{treeCode, sdm.getActualURL().toString()});
                } else {
                    // Only trees with a dbh of at least 7 or an outtype above 0 are added.
                    if (treeFac > 0 && (treeD1 >= 7 || treeOutType > 0)) {
                        for (int i = 0; i < treeAnz; i++) {
                            // The first copy keeps height, crown base and position. The others get
                            // the suffix _i plus unknown height, crown base and position, and are
                            // filled in later.
                            if (i == 0) {
                                st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, treeD1, treeH, treeCb, 0, -9, xp, yp, -9, 0, 0, 0, treeFac);
                                st.tr[st.ntrees - 1].layer = treeSchicht;
                                st.tr[st.ntrees - 1].outtype = treeOutType;
                            } else {
                                st.addtreefac(treeCode, treeNo + "_" + i, treeAlt, treeAlive, treeD1, -9, -9, 0, -9, -9, -9, -9, 0, 0, 0, treeFac);
                                st.tr[st.ntrees - 1].layer = treeSchicht;
                                st.tr[st.ntrees - 1].outtype = treeOutType;
                            }
                        }
                    }
                }
            }

            int year = st.year;
            String stpm = "stand";

            ArrayList<Integer> record = new ArrayList<>();
            ArrayList<Integer> index = new ArrayList<>();
            ArrayList<Integer> age = new ArrayList<>();
            ArrayList<Double> height = new ArrayList<>();
            ArrayList<Double> dbh = new ArrayList<>();
            int species, layer;
            // Height calibration runs per species and per layer 1 to 4. Trees with a height and
            // out == -1 feed getTreeHeightCalibPart10, whose result getTreeHeightCalibPart20 uses
            // to estimate heights for the same group's trees without one.
            for (int i = 0; i < st.nspecies; i++) {
                species = st.sp[i].code;
                for (int l = 1; l < 5; l++) {
                    layer = l;
                    record.clear();
                    age.clear();
                    height.clear();
                    dbh.clear();
                    for (int j = 0; j < st.ntrees; j++) {
                        Tree aTree = st.tr[j];
                        if (aTree.code == species && aTree.h > 0 && aTree.out == -1 && aTree.layer == layer) {
                            // record holds one 0 per tree; only its length and its zeros are sent.
                            record.add(0);
                            age.add(aTree.age);
                            height.add(aTree.h);
                            dbh.add(aTree.d);
                        }
                    }
                    int s = record.size();
                    double[] blup = null;
                    if (s > 0) {
                        try {
                            blup = thcc.getTreeHeightCalibPart10(stpm, layer, year, species, toArrayInt(record), toArrayInt(age), toArrayDouble(height), toArrayDouble(dbh));
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "FlexiblePKI", e);
                            System.err.println("request: " + species + " " + Arrays.toString(record.toArray()) + " " + Arrays.toString(age.toArray()) + " " + Arrays.toString(height.toArray()) + " " + Arrays.toString(dbh.toArray()));
                        }
                        // If the first call failed, blup stays null and the group keeps its
                        // missing heights.
                        if (blup != null) {
                            record.clear();
                            age.clear();
                            height.clear();
                            dbh.clear();
                            index.clear();
                            for (int j = 0; j < st.ntrees; j++) {
                                Tree aTree = st.tr[j];
                                // Copies with _ in their number are left out here; they later
                                // receive the first copy's height recorded in treesWithHH, if any.
                                if (aTree.code == species && !st.tr[j].no.contains("_") && aTree.h <= 0 && aTree.layer == layer) {
                                    record.add(0);
                                    age.add(aTree.age);
                                    dbh.add(aTree.d);
                                    index.add(j);
                                }
                            }
                            double[] estHeights = null;
                            try {
                                if (record.size() > 0) {
                                    estHeights = thcc.getTreeHeightCalibPart20(stpm, layer, year, species, toArrayInt(record), toArrayInt(age), toArrayDouble(dbh), blup);
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "FlexiblePKI", e);
                                System.err.println("request: " + species + " " + Arrays.toString(record.toArray()) + " " + Arrays.toString(age.toArray()) + " " + Arrays.toString(height.toArray()) + " " + Arrays.toString(dbh.toArray()));
                            }
                            if (estHeights != null) {
                                for (int j = 0; j < index.size(); j++) {
                                    // Only positive, non-NaN estimates overwrite a height; index
                                    // maps each estimate back to its tree in st.tr.
                                    if (!Double.isNaN(estHeights[j]) && estHeights[j] > 0) {
                                        st.tr[index.get(j)].h = estHeights[j];
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // These steps run after calibration, so gxy.zufall and the derived values work on the
            // estimated heights.
            st.sortbyd();
            st.missingData();
            st.descspecies();
            gxy.zufall(st);
            // Each recorded height goes to every copy whose number starts with the same tree
            // number before _. The copy's crown base, crown width and volume are then recomputed
            // from that height.
            for (int i = 0; i < treesWithHId.size(); i++) {
                int no_p = treesWithHId.get(i);
                double h_p = treesWithHH.get(i);
                for (int j = st.ntrees - 1; j >= 0; j--) {
                    if (st.tr[j].no.contains("_")) {
                        String split_n[] = st.tr[j].no.split("_");
                        int no_c = Integer.parseInt(split_n[0]);
                        if (no_p == no_c) {
                            st.tr[j].h = h_p;
                            st.tr[j].cb = st.tr[j].calculateCb();
                            st.tr[j].cw = st.tr[j].calculateCw();
                            st.tr[j].v = st.tr[j].calculateVolume();
                        }
                    }
                }
            }

            // height and volume adjustment of trees with outtype 1
            double newH, newVol;
            Tree t;
            for (int i = 0; i < st.ntrees; i++) {
                t = st.tr[i];
                if (t.outtype == 1) {
                    if ((t.out == 4) || (t.out == 7)) {
                        newH = fixedHeight;
                        if (t.d < 30) {
                            t.d = 30;
                        }
                        newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, fixedHeight, 0, 0);
                        t.h = newH;
                        t.v = newVol;
                        t.out = st.year - 4;
                    } else if ((t.out == 5) || (t.out == 8)) {
                        newH = (t.h - 10) * 0.5 + 10;
                        if (t.d < 30) {
                            t.d = 30;
                        }
                        newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, newH, 0, 0);
                        t.h = newH;
                        t.v = newVol;
                        t.out = st.year - 4;
                    }
                }
            }
            // Per-tree missing data are filled while the trees are sorted by height. The stand is
            // then sorted by dbh again, and neighbours and competition are computed as the last
            // step.
            st.bt = bt;
            st.sortbyh();
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].setMissingData();
            }
            st.sortbyd();
            st.selectNeighborTrees();
            st.updateCompetition();
            return st;
        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException e) {
            System.err.println("Error building stand " + st.standname);
            LOGGER.log(Level.SEVERE, "FlexiblePKI", e);
            return null;
        } // end catch
        finally {
            // Closed here on every path, including the early return for a missing plot row.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "FlexiblePKI", ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "FlexiblePKI", ex);
                }
            }

        }
    }

    /**
     * Unboxes a list for the web service calls; a null element would throw during unboxing.
     */
    private int[] toArrayInt(ArrayList<Integer> l) {
        int[] result = new int[l.size()];
        for (int i = 0; i < l.size(); i++) {
            result[i] = l.get(i);
        }
        return result;
    }

    private double[] toArrayDouble(ArrayList<Double> l) {
        double[] result = new double[l.size()];
        for (int i = 0; i < l.size(); i++) {
            result[i] = l.get(i);
        }
        return result;
    }

    /**
     * Read by callers while writers update it; values run from 0 to 1.
     */
    @Override
    public double getPercentageDone() {
        return percdone;
    }

    /**
     * Labels for the source tables this factory expects; buildStand reads only the first two.
     */
    @Override
    public String[] getTablesNeeded() {
        String[] result = new String[3];
        result[0] = "Plots:";
        result[1] = "Bäume:";
        result[2] = "Verjüngung:";
        return result;
    }

    /**
     * Synchronized, so each id goes to exactly one worker. After a stop it returns -1 without
     * advancing. Once the counter passes the end it returns -1 and sets nomoreids, and every later
     * call does the same.
     */
    private synchronized int getNextID() {
        if (stop) {
            return -1;
        } else {
            this.idcounter++;
        }
        int result;
        if (this.idcounter >= 0 && this.idcounter < this.ids.size()) {
            result = this.ids.get(this.idcounter).intValue();
        } else {
            result = -1;
        }
        if (result == -1) {
            this.nomoreids = true;
        }
        return result;
    }

    /**
     * Shares the instance lock with getNextID, so only one worker touches the buffers at a time,
     * and others block while it waits for a writer. A flush happens when the buffer is full, when
     * all ntotal stands are accounted for, or once ids are exhausted. With one worker and 45 ids,
     * flushes happen at 20, 40 and 45.
     */
    private synchronized void addStandToBuffer(Stand stand, String newTableName) {
        if (usebuffer == 1) {
            buffer1[bufferplace] = stand;
            bufferplace++;
        } else {
            buffer2[bufferplace] = stand;
            bufferplace++;
        }
        if (bufferplace == buffersize
                || bufferplace >= ntotal
                || ndone + bufferplace >= ntotal
                || nomoreids) {
            // Joining the previous writer before starting a new one also ensures that the buffer
            // about to be refilled is no longer being written.
            if (this.wbt != null) {
                if (this.wbt.isAlive()) {
                    try {
                        LOGGER.log(Level.INFO, "FlexiblePKI: waiting for buffer ...");
                        this.wbt.join();
                        LOGGER.log(Level.INFO, "FlexiblePKI: buffer empty");
                    } catch (InterruptedException e) {
                        LOGGER.log(Level.SEVERE, "FlexiblePKI", e);
                    }
                }
            }
            if (usebuffer == 1) {
                wbt = new WriteBufferThread(buffer1, bufferplace, usebuffer, newTableName);
            } else {
                wbt = new WriteBufferThread(buffer2, bufferplace, usebuffer, newTableName);
            }
            wbt.start();

            ndone += bufferplace;
            bufferplace = 0;
            if (usebuffer == 1) {
                usebuffer = 2;
            } else {
                usebuffer = 1;
            }
        }
    }

    @SuppressWarnings("ClassWithoutLogger")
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
            this.setPriority(MAX_PRIORITY);
        }

        @Override
        public void run() {
            LOGGER.log(Level.INFO, "FlexiblePKI: writing buffer {0} to db...", this.usedb);
            for (int i = 0; i < this.n; i++) {
                if (this.buffer[i] != null) {
                    if (write != null) {
                        // The stand's ed goes into the metadata record keyed by the numeric stand
                        // name, and ed is set to 0 before writeStand.
                        write.writeMetadata(Integer.parseInt(this.buffer[i].standname), this.buffer[i].ed, "metadata", this.buffer[i].standname);
                        this.buffer[i].ed = 0;
                        write.writeStand(this.buffer[i], this.newTableName);
                    }
                    // Progress and errorcount are updated without locking; only one writer runs at
                    // a time, since each new one starts after the previous one is joined.
                    st_counter++;
                    percdone = (double) (st_counter) / (double) (ntotal);
                } else {
                    errorcount++;
                }
            }
            LOGGER.log(Level.INFO, "FlexiblePKI: writing buffer to db... done -> {0}", percdone * 100);
        }
    }
}
