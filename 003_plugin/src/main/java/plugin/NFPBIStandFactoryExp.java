/*
 * Turns forest inventory plot records from a database into simulation stands and writes them to
 * new output tables, using several threads. The outer buildStands counts and reads the distinct
 * plot ids, asks for a password when needed and opens one connection per worker. The inner
 * buildStands creates the output tables and starts the workers. Each worker takes ids from the
 * synchronized getNextID, builds a Stand in buildStand, and hands it to addStandToBuffer. Two
 * 20-slot buffers take turns: while a WriteBufferThread writes one through StandQueries, workers
 * fill the other, and a new writer always waits for the previous one to finish. initFactory, or
 * the full constructor, must run before buildStands because it sets the read connection, the
 * writer and the species map.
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
 * Its fields hold the state of a single build run, and buildStands resets most of them at its
 * start.
 */
public class NFPBIStandFactoryExp implements StandFactory {

    private final boolean isDebug = true;

    private SpeciesDefMap sdm;
    private Connection readConGlob;

    private boolean isAccess = false;
    private StandQueries write;
    /**
     * Model plot area, fixed at 0.2 whatever initFactory receives; buildStand passes it to addsize
     * and scales the corner-point radius and the tree factors by it.
     */
    private final double modelstandsize = 0.2d;
    private String modelregion;
    /**
     * Share of stands written so far, from 0 to 1, updated by the writer threads and returned by
     * getPercentageDone.
     */
    private double percdone;
    private int st_counter = 0;
    private int ntotal = 0;
    /**
     * Volatile so that a forceStop from another thread is seen by getNextID in the worker threads.
     */
    private volatile boolean stop = false;
    /**
     * Base tree factors, set in initFactory; buildStand uses fact_13 for trees of 30 cm diameter
     * or more and fact_6 for thinner ones.
     */
    private double fact_13;
    private double fact_6;
    /**
     * Area of the 13 m circle (π·169 ≈ 530.93), the numerator of the slope correction in
     * buildStand.
     */
    private double size_13;
    private double r13;

    /**
     * Exponent pairs for corrDBH: the bu pair for species codes below 500, the dgl pair for code
     * 611, and the fi pair for all other codes.
     */
    private final double e1bu = 0.99098;
    private final double e2bu = 0.096449;
    private final double e1fi = 0.98511;
    private final double e2fi = 0.14025;
    private final double e1dgl = 0.98841;
    private final double e2dgl = 0.12338;
    private final double l47 = 56.5d / 10d;

    private static final Logger LOGGER = Logger.getLogger(NFPBIStandFactoryExp.class.getName());

    // für paralleles Einlesen
    private Stand[] buffer1, buffer2;
    /**
     * Number of stands held in the buffer currently being filled; it is reset to 0 after each
     * flush.
     */
    private int bufferplace = 0;
    /**
     * Number of stands already handed to writer threads; addStandToBuffer compares it with ntotal
     * to detect the last partial buffer.
     */
    private int ndone = 0;
    /**
     * Capacity of each of the two buffers, and the fill level that triggers a write.
     */
    private final int buffersize = 20;
    /**
     * Selects which buffer is being filled, 1 or 2; it flips after every flush so that workers
     * never fill the array a writer is reading.
     */
    private int usebuffer = 1;
    /**
     * idcounter is the position in ids of the last id handed out; errorcount counts the null
     * stands met by the writers.
     */
    private int idcounter, errorcount;
    ArrayList<Integer> ids;
    /**
     * Set once getNextID has no id left to give; from then on every stand added to the buffer
     * triggers an immediate flush.
     */
    private boolean nomoreids = false;
    /**
     * The most recently started writer thread; it is joined before a new one starts and at the end
     * of a run.
     */
    private WriteBufferThread wbt;
    private BuildingThread[] threads;
    private Connection[] bCons;
    /**
     * Worker count, which is also the size of bCons, so each worker gets its own connection.
     */
    private int nthreads;

    public NFPBIStandFactoryExp() {
    }

    public NFPBIStandFactoryExp(Connection read, StandQueries write,
            double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    public final void initFactory(Connection read, StandQueries write,
            double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        // These constants are used only as multipliers in buildStand: with modelstandsize 0.2 on
        // flat ground, fact_13 gives 3.767 and fact_6 gives 17.684 before each is split into whole
        // tree copies.
        this.fact_13 = 18.834904507916608;
        this.fact_6 = 88.41941282883074;
        r13 = 13d;
        size_13 = Math.PI * (r13 * r13);
        this.write = write;
        readConGlob = read;
        this.modelregion = modelregion;
        // mdm must not be null, because setMetaData calls a method on it at once.
        setMetaData(mdm);
    }

    public void forceStop() {
        // Takes effect at the next getNextID call, so stands already being built are still
        // finished and buffered.
        stop = true;
    }

    public void setMetaData(MetaDataManager mdm) {
        this.sdm = mdm.getSpeciesDefMap();
    }

    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        percdone = 0;
        st_counter = 0;
        int i;
        // ntotal is the number of distinct ids in the plot table; the flush test and the progress
        // value both divide by or compare with it.
        ntotal = getNTotal(sourcetables[0], "kspnr");
        // Twice the processor count, at least 1, since much of each stand's time is spent waiting
        // on the database and on height web services.
        nthreads = Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * 2.0));

        bCons = new Connection[nthreads];
        ConnectionFactory cf = new ConnectionFactory();
        String url, user, driver, pw;
        try {
            url = readConGlob.getMetaData().getURL();
            user = readConGlob.getMetaData().getUserName();
            driver = readConGlob.getMetaData().getDriverName();
            // The password stays empty when the user cancels the dialog, and for Access-type
            // drivers, whose connections are cloned instead of reopened.
            pw = "";
            if (driver.contains("odbc") || driver.contains("Ucanaccess")) {
                isAccess = true;
            } else {
                isAccess = false;
                JPasswordField pf = new JPasswordField();
                int okCxl = JOptionPane.showConfirmDialog(null, pf, "Please reenter password for user " + user + "@" + url, JOptionPane.YES_NO_OPTION,
                        JOptionPane.PLAIN_MESSAGE);
                if (okCxl == JOptionPane.OK_OPTION) {
                    pw = new String(pf.getPassword());
                }
            }
            LOGGER.log(Level.INFO, "NFPBIStandFactory: Access mode: {0}", isAccess);
        } catch (SQLException ex) {
            // Returning null here tells the caller that no table was built; no connections have
            // been opened yet at this point.
            Logger.getLogger(NFPBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }

        // One connection per worker, so that threads never share a JDBC connection; for PostgreSQL
        // the "jdbc:postgresql:" prefix is removed before the URL is passed on.
        for (i = 0; i < nthreads; i++) {
            if (isAccess) {
                bCons[i] = cf.cloneAccessConection(readConGlob);
            } else if (driver.toLowerCase().contains("postgresql")) {
                bCons[i] = cf.openDBConnection(3, url.replace("jdbc:postgresql:", ""), user, pw, false, true);
            } else {
                bCons[i] = cf.openURL(url, user, pw);
            }
        }

        // A null list means the id query failed; an empty list still reaches the inner
        // buildStands, which then returns without starting threads.
        ArrayList<Integer> ids0 = getIDs(sourcetables[0], "kspnr");
        if (ids0 != null) {
            LOGGER.log(Level.INFO, "NFPBIStandFactoryExp: building {0} stands...", ids0.size());
            buildStands(newtablename, sourcetables, ids0);
        }

        // The inner buildStands has joined all workers and writers before this point, so the
        // connections can be closed safely.
        for (int k = 0; k < nthreads; k++) {
            if (bCons[k] != null) {
                try {
                    bCons[k].close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", ex);
                }
            }
        }

        // On success the caller gets a one-element array holding the output table name.
        return ids0 == null ? null : new String[]{newtablename};
    }

    /**
     * Counts the distinct ids by walking the result set. On an SQL error it logs the error and
     * returns the count reached so far, which is often 0.
     */
    private int getNTotal(String sourcetable, String source_id_column) {
        String sql;
        int count = 0;
        sql = "SELECT DISTINCT " + source_id_column + " FROM " + sourcetable;
        try {
            // The read connection is switched to auto-commit before each query; getIDs does the
            // same.
            readConGlob.setAutoCommit(true);
            try (Statement stmt = readConGlob.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    count++;
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", e);
        }
        return count;
    }

    /**
     * Same query as getNTotal, but it keeps the ids as ints and returns null, not a partial list,
     * when the query fails.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        String sql;
        ArrayList<Integer> l = new ArrayList<>();
        sql = "SELECT DISTINCT " + source_id_column + " FROM " + sourcetable;
        try {
            readConGlob.setAutoCommit(true);
            try (Statement stmt = readConGlob.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    l.add(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", e);
            return null;
        }

        return l;
    }

    /**
     * Runs one parallel build over idList and returns how many stands came out null, meaning they
     * failed to build. The stop flag, the id state and the buffers are reset first, so a factory
     * can be reused for another run.
     */
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> idList) {

        ids = idList;
        errorcount = 0;
        stop = false;
        nomoreids = false;
        // Without a StandQueries writer, stands are still built and counted but nothing is
        // written.
        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(true);
        }

        if (ids.isEmpty()) {
            LOGGER.log(Level.INFO, "Parallel stand factory NOT started. id list is empty.)");
            return 0;
        } else {
            LOGGER.log(Level.INFO, "Starting parallel stand factory ({0} threads, {1} stands)", new Object[]{nthreads, ids.size()});
        }

        // Starts at -1 because getNextID increments before it reads, so the first id handed out is
        // ids[0].
        idcounter = -1;
        buffer1 = new Stand[buffersize];
        buffer2 = new Stand[buffersize];
        bufferplace = 0;
        ndone = 0;
        usebuffer = 1;
        threads = new BuildingThread[nthreads];
        // Each worker receives sourcetables[0] as the plot metadata table and sourcetables[1] as
        // the tree table, along with its own connection bCons[i].
        for (int i = 0; i < nthreads; i++) {
            threads[i] = new BuildingThread(newtablename, sourcetables[0], sourcetables[1], bCons[i]);
            threads[i].start();
        }
        try {
            // All workers must finish before the leftover buffer is checked, or a late
            // addStandToBuffer could change bufferplace during the final flush.
            for (int i = 0; i < nthreads; i++) {
                threads[i].join();
            }
            // After a stop, stands built before it may still wait in a part-filled buffer.
            if (bufferplace > 0) {
                // The previous writer must finish first, so that two writers never run at once.
                if (wbt != null && wbt.isAlive()) {
                    wbt.join();
                }
                // Writes whichever buffer is currently being filled, using the same bookkeeping as
                // addStandToBuffer.
                wbt = new WriteBufferThread(usebuffer == 1 ? buffer1 : buffer2, bufferplace, usebuffer, newtablename);
                wbt.start();
                ndone += bufferplace;
                bufferplace = 0;
            }
            // Waiting here makes errorcount and percdone final before they are returned or read.
            if (wbt != null && wbt.isAlive()) {
                wbt.join();
            }
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "WPEngine", e);
        }

        threads = null;
        System.gc();
        return (errorcount);
    }

    /**
     * Builds one stand from the plot row and the tree rows with kspnr = id, on this worker's
     * connection and clients. It fills in missing heights by direct estimation and calibration,
     * applies the deadwood corrections and computes competition. It returns null after an SQL,
     * number-format or species error. When the plot row is missing, it returns a stand that is
     * named but holds no trees.
     */
    private Stand buildStand(int id, String plotmeta, String vorrat, GenerateXY gxy, TreeHeightCalibClient thcc, TreeHeightClient thc, TaperFunction tf, Connection readCon) {
        Stand st;
        int i, treeno, treecode, bt, outwhy, treehab, treeage, sg, outtype;
        double hang_corr_fac, radius, phi, exp, eyp, treefac, treeent, treegon, treeh, xp, yp, treed1, treed2, treecb, hangneigung, easting, northing, repfl, newd, h;
        int nat1, nat2, treealive, treeanz;
        String stpm = "stand";

        st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);

        st.standname = Integer.toString(id);
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = readCon.createStatement();
            // The plot row gives the area factor repfl, the year, the slope, the stand type code,
            // the coordinates and the elevation; only the first matching row is used.
            rs = stmt.executeQuery("SELECT repfl, stj, hang, bt, rw, hw, hoehe FROM " + plotmeta + " WHERE kspnr = " + id);
            if (rs.next()) {
                repfl = rs.getDouble("repfl"); // in ha
                st.ed = repfl;
                // A zero or negative repfl is stored as 0 and only logged; the stand is still
                // built.
                if (st.ed <= 0) {
                    st.ed = 0d;
                    LOGGER.log(Level.WARNING, "NFPBiStandFactory: repfl <= 0 ({0})!", id);

                }
                st.year = rs.getInt("stj");
                bt = rs.getInt("bt");
                hangneigung = rs.getDouble("hang");
                easting = rs.getDouble("rw");
                northing = rs.getDouble("hw");
                st.rechtswert_m = easting;
                st.hochwert_m = northing;
                st.hoehe_uNN_m = rs.getDouble("hoehe");
                rs.close();

                // bhd-mittelwerte pro baumart und schicht sofern ein teil der bäume keine höhe bekommt
                rs = stmt.executeQuery("SELECT vorr_ba, vorr_bestschicht, max(vorr_hoehe), avg(vorr_bhd) FROM " + vorrat + " WHERE kspnr = " + id + " AND vorr_bhd > 0 AND vorr_bestschicht >=0 GROUP BY vorr_ba, vorr_bestschicht");

                // directEstSpecies holds "species_layer" keys such as "211_1" for groups whose
                // largest measured height is 0 or less, meaning no tree in the group has a height;
                // relDBH keeps that group's mean diameter divided by 10.
                ArrayList<String> directEstSpecies = new ArrayList<>();
                HashMap<String, Double> relDBH = new HashMap<>();
                while (rs.next()) {
                    if (rs.getDouble(3) <= 0) {
                        String key = rs.getInt(1) + "_" + rs.getInt(2);
                        System.out.println("key direct estimation: " + key);
                        directEstSpecies.add(key);
                        relDBH.put(key, rs.getDouble(4) / 10d);
                    }
                }
                rs.close();
                double r_plane;

                // Corrects the 13 m circle for slope. r_plane = 13·√cos(slope), so the factor
                // size_13/(π·r_plane·13) reduces to 1/√cos(slope): 1 on flat ground, about 1.414
                // at a 60° slope.
                r_plane = r13 * Math.sqrt(Math.cos(Math.toRadians(hangneigung)));
                hang_corr_fac = size_13 / (Math.PI * r_plane * r13);

                // addsize gets the same area that sets the radius below and the tree factors.
                st.addsize(modelstandsize);

                // A circle of 0.2·10000 = 2000 units of area has a radius of about 25.23; the plot
                // centre is placed at (radius, radius), so all coordinates stay non-negative.
                radius = Math.sqrt(modelstandsize * 10000d / Math.PI);
                for (i = 0; i < 20; i++) {                      // Polygoneckpunkte bzw. Bildpunkte Kreis um Mittelpunkt
                    phi = i * 360 / 20d * Math.PI / 180d;            // 20 Punkte dh 18° Unterschied
                    // Corner point i lies at angle i·18°, measured from the y axis toward x; i = 5
                    // gives (2·radius, radius).
                    exp = radius + radius * Math.sin(phi);
                    eyp = radius + radius * Math.cos(phi);
                    st.addcornerpoint("Eck" + i, exp, eyp, 0d);
                }

                // Only trees with a positive diameter are read; the flag values below then exclude
                // further rows.
                rs = stmt.executeQuery("SELECT * FROM " + vorrat + " WHERE kspnr = " + id + " AND vorr_bhd > 0");
                st.ntrees = 0;
                st.nspecies = 0;
                i = 0;
                // Tree numbers and heights of trees that have a measured or directly estimated
                // height; after gxy.zufall they are used to copy those heights onto the split
                // copies.
                ArrayList<Integer> treesWithHId = new ArrayList<>();
                ArrayList<Double> treesWithHH = new ArrayList<>();

                while (rs.next()) {
                    i++;

                    h = 0d;
                    treeno = rs.getInt("vorr_id");
                    // A tree number of -9 marks a row that is skipped entirely.
                    if (treeno == -9) {
                        continue;
                    }

                    treecode = rs.getInt("vorr_ba");
                    // Only three-digit species codes are accepted; anything else is logged and
                    // skipped before any remapping.
                    if (treecode < 100 || treecode > 999) {
                        LOGGER.log(Level.WARNING, "Skipping tree {0}/{1} {2} is an invalid species code", new Object[]{id, treeno, treecode});
                        continue;
                    }

                    int layer = rs.getInt("vorr_bestschicht");
                    // Same "species_layer" key format as the grouping query, so this tree can be
                    // matched with directEstSpecies and relDBH.
                    String key = treecode + "_" + layer;

                    treeage = rs.getInt("vorr_alter");
                    treegon = rs.getDouble("vorr_richtung");
                    // The distance is divided by 100 and the diameters below by 10, giving the
                    // units that the coordinate and diameter code after this expects.
                    treeent = rs.getDouble("vorr_abstand") / 100.0d;

                    treed1 = rs.getDouble("vorr_bhd") / 10.0d;
                    treed2 = rs.getDouble("vorr_bhdklup") / 10.0d;

                    nat1 = rs.getInt("vorr_natsch_1");
                    nat2 = rs.getInt("vorr_natsch_2");
                    outwhy = rs.getInt("vorr_art");
                    treehab = 0;

                    // A value of 1 or 2 in either field sets the habitat flag passed to
                    // addtreefac.
                    if ((nat1 == 2) || (nat2 == 2) || (nat1 == 1) || (nat2 == 1)) {
                        treehab = 1;
                    }

                    if (h != 0) {
                        h = h + 1.3d;
                    }

                    outtype = 0;
                    treealive = -1;

                    // Round codes 100 to 800 are turned into their x11 code and marked as dead,
                    // with treealive set to year − 4 and outtype 1; the other listed codes are
                    // only renumbered, and every unlisted code is kept as it is.
                    switch (treecode) {
                        case 100:
                            treealive = (st.year - 4);
                            treecode = 111;
                            outtype = 1;
                            break;
                        case 200:
                            treealive = (st.year - 4);
                            treecode = 211;
                            outtype = 1;
                            break;
                        case 300:
                            treealive = (st.year - 4);
                            treecode = 311;
                            outtype = 1;
                            break;
                        case 400:
                            treealive = (st.year - 4);
                            treecode = 411;
                            outtype = 1;
                            break;
                        case 500:
                            treealive = (st.year - 4);
                            treecode = 511;
                            outtype = 1;
                            break;
                        case 600:
                            treealive = (st.year - 4);
                            treecode = 611;
                            outtype = 1;
                            break;
                        case 700:
                            treealive = (st.year - 4);
                            treecode = 711;
                            outtype = 1;
                            break;
                        case 713:
                            treecode = 712;
                            break;
                        case 714:
                            treecode = 711;
                            break;
                        case 800:
                            treealive = (st.year - 4);
                            treecode = 811;
                            outtype = 1;
                            break;
                        case 810:
                            treecode = 811;
                            break;
                        case 551:
                            treecode = 512;
                            break;
                        case 420:
                            treecode = 421;
                            break;
                        case 543:
                            treecode = 542;
                            break;
                        case 320:
                            treecode = 321;
                            break;
                        case 330:
                            treecode = 331;
                            break;
                        case 532:
                            treecode = 531;
                            break;
                        case 340:
                            treecode = 341;
                            break;
                        case 561:
                            treecode = 560;
                            break;
                    }

                    // The row's vorr_art can override the switch: 2 gives outtype 1 and year − 4,
                    // and 1 gives outtype 2 with treealive equal to the stand year.
                    if ((outwhy == 2.0)) {
                        outtype = 1;
                        treealive = (st.year - 4);
                    } else if ((outwhy == 1.0)) {
                        outtype = 2;
                        treealive = st.year;
                    }

                    // Field values above 2 mark the tree as dead with outtype 1. Unless either
                    // field is 3 or 6, treealive is set to the field value itself, nat1 first. For
                    // example nat1 = 4 and nat2 = 0 give treealive = 4, which is later passed as
                    // the fourth argument of addtreefac.
                    if (nat1 > 2 || nat2 > 2) {
                        treealive = st.year - 4;
                        outtype = 1;
                        if (nat1 != 3 && nat1 != 6 && nat2 != 3 && nat2 != 6) {
                            if (nat1 > 2) {
                                treealive = nat1;
                            } else {
                                treealive = nat2;
                            }
                        }
                    }

                    // The species group is the hundreds digit, for example 611 → 6; groups 3, 4
                    // and 8 and code 221 are never estimated directly.
                    sg = (int) treecode / 100;
                    treeh = rs.getDouble("vorr_hoehe") / 10.0d;
                    // Direct estimation happens only when this tree has no height and no tree of
                    // its species and layer has one either.
                    if (treeh <= 0 && (directEstSpecies.contains(key) && treecode != 221 && sg != 3 && sg != 4 && sg != 8)) {

                        // relD is the tree's diameter relative to its group mean: a 40 cm tree in
                        // a 32 cm group gives 1.25, and a group mean of 0 gives 1.
                        double relD = relDBH.get(key);
                        if (relD == 0) {
                            relD = 1;
                        } else {
                            relD = treed1 / relD;
                        }
                        try {
                            // If the service call throws, the error is logged and treeh keeps its
                            // value of 0 or less, so the check below turns it into -9.
                            treeh = thc.getHeight0(treecode, treeage, st.year, treed1, relD, (int) st.hoehe_uNN_m, st.rechtswert_m, st.hochwert_m);

                            System.out.println("ws height (no calib): " + treeh);
                            if (Double.isNaN(treeh)) {
                                System.out.println("WS TreeHeight returns NAN!: " + treecode + "," + treeage + "," + st.year + "," + treed1 + "," + relD + "," + st.hoehe_uNN_m + "," + st.rechtswert_m + "," + st.hochwert_m);
                                treeh = -9;
                            }
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", e);
                        }
                    }

                    // -9 marks a missing height; only positive heights are recorded for copying to
                    // the tree's split copies later.
                    if (treeh <= 0) {
                        treeh = -9;
                    } else {
                        treesWithHId.add(treeno);
                        treesWithHH.add(treeh);
                    }

                    // Mittelwert beider Durchmessermessungen
                    if (treed2 > 0.0d) {
                        treed1 = (treed1 + treed2) * 0.5d;
                    }
                    treecb = rs.getDouble("vorr_krone") / 10.0d;

                    // A missing crown base is stored as -9 as well.
                    if (treecb <= 0) {
                        treecb = -9;
                    }

                    // In Messhöhe gemessenen Durchmesser auf BHD umrechnen
                    if (h != 0) {
                        newd = corrDBH(treed1, h, treecode);
                        if (newd > treed1) {
                            treed1 = newd;
                        }
                    }

                    // Trees of 30 cm or more use the smaller factor fact_13, thinner trees use
                    // fact_6, and both are multiplied by the slope correction.
                    if (treed1 >= 30.0d) {
                        treefac = fact_13 * modelstandsize * hang_corr_fac;
                    } else {
                        treefac = fact_6 * modelstandsize * hang_corr_fac;
                    }	// Flächenfaktor

                    // The factor is split into whole copies. On flat ground a 35 cm tree gives
                    // 3.767, so 3 copies of 1.256 each, and a 20 cm tree gives 17.684, so 17
                    // copies of 1.040 each. A factor below 1 keeps one copy with the factor
                    // unchanged.
                    treeanz = (int) treefac;
                    if (treeanz == 0) {
                        treeanz = 1;
                    }
                    treefac = treefac / treeanz;

                    // Koordinaten
                    if (treegon >= 0 && treeent >= 0) {
                        // The direction is in gon, with 400 to a full circle, so phi = gon·π/200;
                        // gon 100 at distance 10 gives (radius + 10, radius).
                        phi = treegon * Math.PI / 200d;
                        xp = radius + treeent * Math.sin(phi);
                        yp = radius + treeent * Math.cos(phi);
                        // Directions above 400 gon, and negative direction or distance, leave the
                        // position unknown, marked -9.
                        if (treegon > 400) {
                            xp = -9.0d;
                            yp = -9.0d;
                        }
                    } else {
                        xp = -9.0d;
                        yp = -9.0d;
                    }

                    String treeNo = Integer.toString(treeno);

                    // Trees whose species is missing from the species map are logged and dropped
                    // instead of raising an error.
                    if (sdm.getByCode(treecode) != null) {
                        // Living trees need a diameter of at least 7 cm, while trees with an
                        // outtype above 0 are kept at any diameter.
                        if (treefac > 0 && (treed1 >= 7.0d || outtype > 0)) {

                            for (int j = 0; j < treeanz; j++) {
                                if (j == 0) {
                                    // Only the first copy keeps the measured height, crown base
                                    // and position; st.tr[st.ntrees - 1] is the tree addtreefac
                                    // has just appended, which then gets its layer and outtype
                                    // set.
                                    st.addtreefac(treecode, treeNo, treeage, treealive, treed1, treeh, treecb, 0d, -9d, xp, yp, -9d, 0, 0, treehab, treefac);
                                    st.tr[st.ntrees - 1].layer = layer;
                                    st.tr[st.ntrees - 1].outtype = outtype;
                                } else {
                                    // The other copies are named "no_j", with height, crown base
                                    // and position set to -9; the "_" in the name is what the
                                    // later height steps use to recognise copies.
                                    st.addtreefac(treecode, treeNo + "_" + j, treeage, treealive, treed1, -9d, -9d, 0d, -9d, -9d, -9d, -9d, 0, 0, treehab, treefac);
                                    st.tr[st.ntrees - 1].layer = layer;
                                    st.tr[st.ntrees - 1].outtype = outtype;
                                }
                            }
                        }
                    } else {
                        LOGGER.log(Level.WARNING, "NFPBIStandFactoryExp: species{0} is not defined in {1}", new Object[]{treecode, sdm.getActualURL().toString()});
                    }

                }

                int year = st.year;

                // These parallel lists are rebuilt for every species and layer; record holds a 0
                // for each tree, so every array passed to the service has the same length.
                ArrayList<Integer> record = new ArrayList();
                ArrayList<Integer> index = new ArrayList();
                ArrayList<Integer> age = new ArrayList();
                ArrayList<Double> height = new ArrayList();
                ArrayList<Double> dbh = new ArrayList();

                for (i = 0; i < st.nspecies; i++) {
                    int species = st.sp[i].code;

                    // Calibration runs only for layers 1 to 4, and trees in any other layer are
                    // never calibrated.
                    for (int l = 1; l < 5; l++) {
                        int layer = l;
                        record.clear();
                        age.clear();
                        height.clear();
                        dbh.clear();

                        // lebende Bäume mit Höhe je Baumart und Schicht sammeln
                        for (int j = 0; j < st.ntrees; j++) {
                            Tree aTree = st.tr[j];
                            // The calibration sample is the living trees, those with out == -1,
                            // that have a height and belong to this species and layer.
                            if (aTree.code == species && aTree.h > 0 && aTree.out == -1 && aTree.layer == layer) {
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
                                // The first call returns calibration values from the trees with
                                // heights; if it fails, blup stays null and this species and layer
                                // keep their missing heights.
                                blup = thcc.getTreeHeightCalibPart10(stpm, layer, year, species, toArrayInt(record), toArrayInt(age), toArrayDouble(height), toArrayDouble(dbh));
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", e);
                                System.err.println("request: " + species + " " + Arrays.toString(record.toArray()) + " " + Arrays.toString(age.toArray()) + " " + Arrays.toString(height.toArray()) + " " + Arrays.toString(dbh.toArray()));
                            }

                            if (blup != null) {

                                record.clear();
                                age.clear();
                                height.clear();
                                dbh.clear();
                                index.clear();
                                for (int j = 0; j < st.ntrees; j++) {
                                    Tree aTree = st.tr[j];
                                    // Trees without a height in this species and layer, whatever
                                    // their out value, get heights from the second call; copies
                                    // named with "_" are left out, since they receive the first
                                    // copy's height later.
                                    if (aTree.code == species && !st.tr[j].no.contains("_") && aTree.h <= 0 && aTree.layer == layer) {
                                        record.add(0);
                                        age.add(aTree.age);
                                        dbh.add(aTree.d);
                                        index.add(j);
                                    }
                                }

                                double[] newH = null;
                                try {
                                    if (record.size() > 0) {
                                        // The second call takes the calibration values together
                                        // with each tree's age and diameter, and returns one
                                        // height per tree in the same order as index.
                                        newH = thcc.getTreeHeightCalibPart20(stpm, layer, year, species, toArrayInt(record), toArrayInt(age), toArrayDouble(dbh), blup);
                                    }
                                } catch (Exception e) {
                                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", e);
                                    System.err.println("request: " + species + " " + Arrays.toString(record.toArray()) + " " + Arrays.toString(age.toArray()) + " " + Arrays.toString(height.toArray()) + " " + Arrays.toString(dbh.toArray()));
                                }

                                if (newH != null) {
                                    // newH[j] belongs to the tree st.tr[index.get(j)]; NaN or
                                    // non-positive results leave that tree's height unchanged.
                                    for (int j = 0; j < index.size(); j++) {
                                        System.out.println("new height from ws: " + newH[j] + " old height: " + st.tr[index.get(j)].h);
                                        if (!Double.isNaN(newH[j]) && newH[j] > 0) {
                                            st.tr[index.get(j)].h = newH[j];
                                        }
                                    }
                                }

                            }

                        }
                    }
                }

                // Trees are sorted by diameter before missingData and the random placement, and
                // the tree indices gathered above are no longer used after this point.
                st.sortbyd();

                // Bereite Aufnahmedaten für CCF Berechnung vor, oder anderen Funktionen...
                st.missingData();

                st.descspecies();
                // gxy.zufall is called after missingData and descspecies, and before the split
                // copies get their heights.
                gxy.zufall(st);

                // Copies whose name before "_" matches a tree number with a measured or directly
                // estimated height get that height, and their volume and crown base are
                // recalculated to match. Heights added by the calibration step are not copied this
                // way.
                for (i = 0; i < treesWithHId.size(); i++) {
                    int no_p = treesWithHId.get(i);
                    double h_p = treesWithHH.get(i);
                    for (int j = st.ntrees - 1; j >= 0; j--) {
                        if (st.tr[j].no.contains("_")) {
                            String split_n[] = st.tr[j].no.split("_");
                            int no_c = Integer.parseInt(split_n[0]);
                            if (no_p == no_c) {
                                st.tr[j].h = h_p;
                                // calculate again
                                st.tr[j].v = st.tr[j].calculateVolume();
                                st.tr[j].cb = st.tr[j].calculateCb();
                            }
                        }
                    }
                }

                /*
                deadwood volume corrections
                 */
                for (i = 0; i < st.ntrees; i++) {
                    Tree t = st.tr[i];

                    // correct height for dead trees
                    if (t.outtype == 1) {

                        // Dead trees with out 4 or 7 are cut to a height of 5.65, with the volume
                        // taken from the taper function up to that height, using the tree's
                        // previous height.
                        if (((t.out == 4) || (t.out == 7))) {
                            double newH = 56.5 / 10;
                            double newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, 56.5 / 10, 0, 0);// ..v(id,d,hoe,cb)
                            System.out.println("deadwood vol. corr. -> old: " + t.h + " " + t.v + " new: " + newH + " " + newVol);
                            t.h = newH;
                            t.v = newVol;
                            // Once corrected, out is set to year − 4, so the codes 4, 5, 7 and 8
                            // cannot match a second time.
                            t.out = st.year - 4;
                        } else if (((t.out == 5) || (t.out == 8))) {
                            // For out 5 or 8 the height is halved above 10: a height of 30 becomes
                            // 20, and a height of 16 becomes 13.
                            double newH = (t.h - 10) * 0.5 + 10;
                            double newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, newH, 0, 0);
                            System.out.println("deadwood vol. corr. -> old: " + t.h + " " + t.v + " new: " + newH + " " + newVol);
                            t.h = newH;
                            t.v = newVol;
                            t.out = st.year - 4;
                        }

                    }
                }

                // After the height sort, each tree fills its missing values, then the trees are
                // sorted by diameter again before neighbours and competition are computed.
                st.bt = bt;
                st.sortbyh();

                for (int j = 0; j < st.ntrees; j++) {
                    st.tr[j].setMissingData();
                }
                st.sortbyd();
                st.selectNeighborTrees();
                st.updateCompetition();
                System.out.println("done");

            }

        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException e) {
            // The null returned here reaches addStandToBuffer like a normal stand, and the writer
            // counts it in errorcount.
            System.err.println("Error building stand " + st.standname);
            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", e);
            return null;

        } finally {
            // The result set and statement are closed on every path, including the early null
            // return.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", ex);
                }
            }
        }

        return st;
    }

                private int[]toArrayInt (ArrayList<Integer> l
        ){
            // Unboxes the list into a new array of the same length, as the web-service calls need;
            // toArrayDouble does the same for doubles.
            int[] result = new int[l.size()];
            for (int i = 0; i < l.size(); i++) {
                result[i] = l.get(i);
            }
            return result;
        }

                private double[]toArrayDouble (ArrayList<Double> l
        ){
            double[] result = new double[l.size()];
            for (int i = 0; i < l.size(); i++) {
                result[i] = l.get(i);
            }
            return result;
        }

                /**
                 * Converts a diameter measured at height messheight into a diameter at breast
                 * height, as dbhmess^e1 · messheight^e2, with the exponent pair chosen by species
                 * code.
                 */
                private double corrDBH ( double dbhmess, double messheight, int species
        ){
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

                public double getPercentageDone
        
        
            ( ) {
                return percdone;
            }

                public String[]getTablesNeeded
        
        
            ( ) {
                // The labels are in the order the two source tables are used: index 0 is the plot
                // metadata table and index 1 is the tree table.
                String[] result = new String[2];

                result[0] = "Plot-Metadaten:";
                result[1] = "Baumdaten (Version 0.92):";

                return result;
            }

                private synchronized int getNextID
        
        
            ( ) {
                // After forceStop, every later call returns -1 and sets nomoreids, so each worker
                // ends after its current stand.
                if (stop) {
                    nomoreids = true;
                    return (-1);
                }
                idcounter++;
                int result;
                // Past the end of the list the result is -1; an id of -1 in the list also sets
                // nomoreids, and any negative id ends the calling worker's loop.
                if (idcounter < 0 || idcounter >= ids.size()) {
                    result = -1;
                } else {
                    result = ids.get(idcounter);
                }
                if (result == -1) {
                    nomoreids = true;
                }
                return result;
            }

                private synchronized void addStandToBuffer
                    (Stand stand, String newTableName
        
            ){

                // Synchronized with getNextID, so only one worker changes the buffers, bufferplace
                // and ndone at a time.
                if (usebuffer == 1) {
                    buffer1[bufferplace] = stand;
                    bufferplace++;
                } else {
                    buffer2[bufferplace] = stand;
                    bufferplace++;
                }

                // A flush happens when the buffer is full, or when the stands written plus
                // buffered reach ntotal, or once no ids remain. With ntotal = 45 the flushes come
                // at 20, 40 and 45.
                if (bufferplace == buffersize || bufferplace >= ntotal || ndone + bufferplace >= ntotal || nomoreids) {
                    // The writer of the other buffer must finish before that buffer is refilled,
                    // so at most one writer runs at a time and workers block here meanwhile.
                    if (wbt != null && wbt.isAlive()) {
                        try {
                            LOGGER.log(Level.INFO, "NFPBIStandFactoryExp: waiting for buffer ...");
                            wbt.join();
                            LOGGER.log(Level.INFO, "NFPBIStandFactoryExp: buffer empty");
                        } catch (InterruptedException e) {
                            LOGGER.log(Level.SEVERE, "NFPBIStandFactoryExp", e);
                        }
                    }

                    if (usebuffer == 1) {
                        wbt = new WriteBufferThread(buffer1, bufferplace, usebuffer, newTableName);
                    } else {
                        wbt = new WriteBufferThread(buffer2, bufferplace, usebuffer, newTableName);
                    }

                    wbt.start();
                    // ndone counts stands as soon as they are handed to a writer, not when they
                    // are written.
                    ndone = ndone + bufferplace;
                    bufferplace = 0;

                    // Workers now fill the other array while the new writer reads this one.
                    if (usebuffer == 1) {
                        usebuffer = 2;
                    } else {
                        usebuffer = 1;
                    }
                }
            }

                /**
                 * Worker thread that repeatedly takes an id, builds that stand on its own
                 * connection and buffers the result.
                 */
                private class BuildingThread extends Thread {

                    private final String newTableName, pm, vorrat;
                    /**
                     * Each worker owns its own placement generator, web-service clients and taper
                     * function, so buildStand shares none of these between threads.
                     */
                    private final GenerateXY gxy = new GenerateXY();
                    private final TreeHeightCalibClient thcc;
                    private final TreeHeightClient thc;
                    private final TaperFunction tf;
                    private final Connection con;

                    public BuildingThread (String newTableName, String plotmeta, String vorrat, Connection con
                        
            
                )
            {
                this.newTableName = newTableName;

                pm = plotmeta;
                this.vorrat = vorrat;
                thc = new TreeHeightClient();
                thcc = new TreeHeightCalibClient();
                // Both clients read their endpoint from WPProperties and use the same user and
                // password keys, with empty values when those keys are missing.
                thcc.setURL(tools.WPProperties.getValue("web.url.treeheightcalib", "https://ws.forestry.example/ws/TreeHeightCalib/"));
                thcc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));

                thc.setURL(tools.WPProperties.getValue("web.url.treeheight", "https://ws.forestry.example/ws/TreeHeight/"));
                thc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));

                tf = new TaperFunction("treegross.base.TaperFunctionBySchmidt");
                this.con = con;
            }

                    @Override
                    public void run
                
                
                    ( ) {
                        int standId;

                        // The loop ends at the first negative id from getNextID, which covers both
                        // the end of the list and a stop.
                        while ((standId = getNextID()) > -1) {
                            Stand st = buildStand(standId, pm, vorrat, gxy, thcc, thc, tf, con);
                            addStandToBuffer(st, newTableName);
                        }
                    }
                }

            /**
             * Writer thread that writes the first n entries of one buffer array through the shared
             * StandQueries and updates progress and error counts.
             */
            private class WriteBufferThread extends Thread {

                    private final Stand[] buffer;
                    private final int n, usedb;
                    private final String newTableName;

                    public WriteBufferThread (Stand[] buffer, int nstands, int usedbuffer, String newTableName
                        
            
                )
            {
                this.buffer = buffer;
                this.newTableName = newTableName;
                n = nstands;
                usedb = usedbuffer;
                // Maximum priority so that a full buffer is written quickly, since workers that
                // fill the other buffer block until this writer finishes.
                this.setPriority(MAX_PRIORITY);
            }

                    @Override
                    public void run
                
                
                    ( ) {
                        LOGGER.log(Level.INFO, "NFPBIStandFactoryExp: writing buffer {0} to db...", usedb);
                        for (int i = 0; i < n; i++) {
                            if (buffer[i] != null) {
                                if (write != null) {
                                    // The metadata row receives repfl, stored in ed, and the stand
                                    // name as an int; ed is then set to 0 before the stand itself
                                    // is written.
                                    write.writeMetadata(Integer.parseInt(buffer[i].standname), buffer[i].ed, "metadata", buffer[i].standname);
                                    buffer[i].ed = 0d;

                                    write.writeStand(buffer[i], newTableName);
                                }

                                st_counter++;

                                // percdone is st_counter divided by ntotal, so 30 of 45 stands
                                // written gives about 0.667.
                                percdone = (double) st_counter / ntotal;
                            } else {
                                // A null entry is a stand that buildStand could not build; these
                                // are the errors that the inner buildStands returns.
                                errorcount++;
                            }
                        }
                        LOGGER.log(Level.INFO, "NFPBIStandFactoryExp: writing buffer to db... done -> {0}", percdone * 100);
                    }
                }
            }
