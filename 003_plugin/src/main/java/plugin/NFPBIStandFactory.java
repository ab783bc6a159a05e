/*
 * Builds forest simulation stands from inventory plot tables and writes them through a
 * StandQueries target. The public buildStands(String, String[], String) reads the distinct orga
 * keys, opens one database connection per worker, and runs the parallel build once per key. In
 * each build, BuildingThread workers pull plot ids from the synchronized getNextID and turn each
 * id into a Stand through buildStand. buildStand combines SQL reads, remote tree height services
 * and a taper function. Finished stands go to addStandToBuffer, which fills one of two 20-slot
 * arrays and hands a full one to a WriteBufferThread while the workers fill the other. The current
 * orga key, buffers, counters and stop flag live in instance fields that all these threads share,
 * and initFactory must run before any build.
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
 * Every run's state is kept in instance fields that buildStands resets at its start, so all calls
 * on one instance share those fields.
 */
public class NFPBIStandFactory implements StandFactory {

    private final boolean isDebug = false;
    private SpeciesDefMap sdm;                 // Deklaration der Artdefinitionen            
    private Connection readConGlob;                   // Verbindung zur Datenbank
    private StandQueries write;                     // Schreibzugriff
    /**
     * Fixed stand area in hectares. It scales each tree's represented count in buildStand and sets
     * the circular stand radius: 0.2 ha gives sqrt(2000/π) ≈ 25.23 m.
     */
    private final double modelstandsize = 0.2;            // Standgröße
    private String modelregion;               // Modellregion
    /**
     * Fraction in [0,1] of ntotal plots written so far. Only WriteBufferThread updates it, and
     * getPercentageDone reports it.
     */
    private double percdone;
    /**
     * st_counter keeps counting written stands across all orga keys of one public buildStands
     * call, and ntotal is its denominator, so progress spans the whole run rather than one key.
     */
    private int st_counter = 0, ntotal = 0;
    /**
     * Orga key of the build in progress. The outer loop sets it before the threads start. Workers
     * put it into every SQL filter, and the writer puts it into each metadata key.
     */
    private String act_orgakey;
    /**
     * False only for the first orga key, so the metadata table is created once per run and later
     * keys append to it.
     */
    private boolean updatemetada = false;
    /**
     * stop is volatile because worker threads read it through getNextID while another thread may
     * set it. isAccess selects unquoted identifiers for Access/ODBC drivers and double-quoted
     * identifiers for all others.
     */
    private volatile boolean stop = false, isAccess = false;

    // Transformationsprogramm
    private double fact_13, fact_6;
    /**
     * Horizontal area of the 13 m sample circle, π·13² ≈ 530.93 m². It is the numerator of the
     * slope correction in buildStand.
     */
    private double size_13, r13;
    /**
     * The e1/e2 pairs are the exponents corrDBH uses for its three species groups.
     */
    private final double e1bu = 0.99098;              // Laubbaumarten
    private final double e2bu = 0.096449;
    private final double e1fi = 0.98511;              // Fi
    private final double e2fi = 0.14025;
    private final double e1dgl = 0.98841;              // Dgl
    private final double e2dgl = 0.12338;
    /**
     * Height value 5.65 that the topping step assigns to out codes 4 and 7.
     */
    private final double l47 = 56.5 / 10.;

    // Logger
    private static final Logger LOGGER = Logger.getLogger(NFPBIStandFactory.class.getName());

    // Multhithreading Stuff
    private Stand buffer1[], buffer2[];
    /**
     * bufferplace is the number of stands in the active buffer. ndone is the number of stands
     * already handed to writer threads for the current id list. Both are changed only inside
     * synchronized addStandToBuffer, apart from the final flush after all workers have ended.
     */
    private int bufferplace = 0, ndone = 0;
    /**
     * Capacity of each of the two buffers, so at most 20 stands are flushed per writer thread.
     */
    private final int buffersize = 20;
    /**
     * Selects buffer1 (1) or buffer2 (2) as the array that receives new stands. It flips after
     * each flush, so workers fill one array while the writer drains the other.
     */
    private int usebuffer = 1;
    /**
     * Index of the last id handed out. It starts at -1 so the first getNextID call returns
     * ids.get(0).
     */
    private int idcounter;
    /**
     * Number of null stands the writer met in the current build. The inner buildStands returns it.
     */
    private int errorcount;
    /**
     * Plot ids of the current orga key. getNextID and the flush test in addStandToBuffer both read
     * this list.
     */
    ArrayList<Integer> ids;
    /**
     * Set once getNextID returns -1. From then on, each stand added is flushed at once.
     */
    private boolean nomoreids = false;

    /**
     * Most recently started writer. It is joined before the next writer starts, so at most one
     * writer runs at a time.
     */
    private WriteBufferThread wbt;
    private BuildingThread[] threads;
    private Connection[] bCons;
    private int nthreads;

    /**
     * Leaves readConGlob, write and sdm unset, so initFactory must be called before buildStands.
     */
    public NFPBIStandFactory() {

    }

    /**
     * Konstruktor
     *
     * @param read Originaldatenquelle
     * @param write Zieldatenquelle
     * @param modelstandsize Groesse der zu erzeugenden Staende [ha]
     * @param modelregion Modelregion N- oder W-Deutschland
     * @param correctdg korrigiere mit DG Daten
     * @param mdm MetaDataManager
     */
    public NFPBIStandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    /**
     * Sets the plot constants and stores the connections and region. The hectare factors equal
     * 10000/(π·r²): 10000/(π·169) ≈ 18.83 for the 13 m circle and 10000/(π·36) ≈ 88.42 for the 6 m
     * circle.
     */
    public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        fact_13 = 18.834904507916608; // Hektarfaktor für den Probekreis mit 13 m Radius
        fact_6 = 88.41941282883074; // Hektarfaktor für den Probekreis mit 6 m Radius (Verjüngung)
        // size_13 is derived from r13 here, so both must change together.
        r13 = 13.;
        size_13 = Math.PI * (r13 * r13);

        this.write = write;
        readConGlob = read;
        this.modelregion = modelregion;

        // The species map taken here is what buildStand checks each tree code against and what
        // every Stand receives.
        setMetaData(mdm);
    }

    /**
     * After this, getNextID returns -1, so each worker finishes the stand it is on and ends. The
     * flag also stays set for the outer key loop, which then breaks.
     */
    public void forceStop() {
        stop = true;
    }

    public void setMetaData(MetaDataManager mdm) {
        sdm = mdm.getSpeciesDefMap();
    }

    /**
     * The sourcetables array is indexed like getTablesNeeded: [0] phase 1 plots, [1] phase 2
     * plots, [2] stock. It returns one output table name per orga key. Entries stay null for keys
     * skipped after a stop.
     */
    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        percdone = 0.;
        st_counter = 0;
        // Two workers per processor, each with its own connection. For example, 4 processors give
        // 8 threads and 8 connections.
        nthreads = Math.max(1, (int) (Runtime.getRuntime().availableProcessors() * 2));
        bCons = new Connection[nthreads];
        ConnectionFactory cf = new ConnectionFactory();
        String url, userName, driverName, pw = "";
        try {
            url = readConGlob.getMetaData().getURL();
            userName = readConGlob.getMetaData().getUserName();
            driverName = readConGlob.getMetaData().getDriverName();
            // The driver name decides both the SQL dialect and how worker connections are cloned.
            if (driverName.contains("odbc") || driverName.contains("Ucanaccess")) {
                isAccess = true;
            } else {
                isAccess = false;
                // ask for password:
                JPasswordField pf = new JPasswordField();
                // JDBC metadata gives URL and user but no password, so non-Access connections need
                // it again. If the dialog is cancelled, pw stays the empty string.
                int okCxl = JOptionPane.showConfirmDialog(null, pf, "Please reenter password for user " + userName + "@" + url, JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);

                if (okCxl == JOptionPane.OK_OPTION) {
                    pw = new String(pf.getPassword());
                }
            }
            LOGGER.log(Level.INFO, "NFPBIStandFactory: Access mode: {0}", isAccess);
        } catch (SQLException ex) {
            Logger.getLogger(NFPBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            // Fails before any worker connection is opened, so nothing needs closing here.
            return null;
        }

        // Orga keys come from the phase 2 table. If the query fails, the list is empty and no
        // stand is built.
        ArrayList<String> orgakey = getOrgaKeys(sourcetables[1]);
        String nvs[] = new String[orgakey.size()];
        // Counts distinct (orga key, plot) pairs over all keys. It drives percdone.
        ntotal = getNTotal(sourcetables[1],"DatPh2_KSPNr"); // lese alle Daten für alle IDs

        LOGGER.log(Level.INFO, "NFPBIStandFactory: building {0} stands for n orga_key: {1}", new Object[]{ntotal, nvs.length});

        // stelle die Verbindungen bereit:
        for (int i = 0; i < nthreads; i++) {
            // Erzeuge eine neue Datenbankverbindung (clone)
            if (isAccess) {
                bCons[i] = cf.cloneAccessConection(readConGlob);
            } else if (driverName.toLowerCase().contains("postgresql")) {
                // The "jdbc:postgresql:" prefix is removed so the ConnectionFactory call receives
                // only the rest of the URL.
                bCons[i] = cf.openDBConnection(3, url.replace("jdbc:postgresql:", ""), userName, pw, false, true);
            } else {
                // any other driver reopens the same URL
                bCons[i] = cf.openURL(url, userName, pw);
            }
        }

        // Keys run one after another. The inner buildStands joins all workers and the last writer
        // before it returns, so act_orgakey changes only when no thread is using it.
        for (int i = 0; i < orgakey.size(); i++) { // für jeden Orga Key 
            if (stop) {
                break;
            }
            act_orgakey = orgakey.get(i);
            // Hyphens become underscores in the table name. For example, base "out" with key
            // "2012-A" gives "out_2012_A".
            nvs[i] = newtablename + "_" + act_orgakey.replaceAll("-", "_"); // wird nun für jeden Orga_Key gefüllt
            // True for every key after the first, which stops the inner build from recreating the
            // metadata table.
            updatemetada = i != 0; // Metadaten sollen nur bei 0 gemacht werden
            ArrayList<Integer> ids0 = this.getIDs(sourcetables[1], "DatPh2_KSPNr", act_orgakey);
            LOGGER.log(Level.INFO, "NFPBIStandFactory: building {0} stands for orga_key: {1}", new Object[]{ids0.size(), act_orgakey});

            buildStands(nvs[i], sourcetables, ids0);
        }

        // Worker connections are closed only after all keys are done, because the same bCons are
        // reused for every key.
        for (int i = 0; i < nthreads; i++) {
            if (bCons[i] != null) {
                try {
                    bCons[i].close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactory", ex);
                }
            }
        }

        return nvs;
    }

    // escapes single quotes for use inside an SQL string literal
    private static String escapeSql(String value) {
        // Doubling quotes keeps the key inside its string literal. For example, a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the distinct DatOrga_Key values over the shared read connection. On an SQL error it
     * logs and returns what was read so far, possibly empty.
     */
    private ArrayList<String> getOrgaKeys(String sourcetable) {
        ArrayList<String> idsO = new ArrayList<>();
        String sql;

        // DatOrga_Key der Stichprobenpunkte lesen
        if (isAccess) {
            sql = "SELECT DISTINCT DatOrga_Key FROM " + sourcetable;
        } else {
            sql = "SELECT DISTINCT \"DatOrga_Key\" FROM \"" + sourcetable + "\"";
        }
        System.out.println(sql);
        try {
            // Autocommit is set on the shared read connection before each query, so these reads
            // never wait on an open transaction.
            readConGlob.setAutoCommit(true);
            try (Statement stmt = readConGlob.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        idsO.add((rs.getString(1)));
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e + "\n" + sql);
        }
        return idsO;
    }

    /**
     * Returns the distinct plot ids for one key. rs.getInt yields 0 for an SQL NULL, so a NULL id
     * becomes plot 0.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column, String orgakey) {
        ArrayList<Integer> idsList = new ArrayList<>();
        String sql;

        // IDs der Stichprobenpunkte eines Orga Keys lesen
        if (isAccess) {
            sql = "SELECT DISTINCT " + source_id_column + " FROM " + sourcetable + " WHERE DatOrga_Key = '" + escapeSql(orgakey) + "'";
        } else {
            sql = "SELECT DISTINCT \"" + source_id_column + "\" FROM \"" + sourcetable + "\" WHERE \"DatOrga_Key\" = '" + escapeSql(orgakey) + "'";
        }
        System.out.println(sql);
        try {
            readConGlob.setAutoCommit(true);
            try (Statement stmt = readConGlob.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        idsList.add(rs.getInt(1));
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e);
        }
        return idsList;
    }

    /**
     * Counts the rows by stepping through the distinct key/id pairs. On error it returns the count
     * reached so far.
     */
    private int getNTotal(String sourcetable, String source_id_column) {
        int count = 0;
        String sql;

        // Anzahl der Stichprobenpunkte über alle Orga Keys zählen
        if (isAccess) {
            sql = "SELECT DISTINCT DatOrga_Key," + source_id_column + " FROM " + sourcetable;
        } else {
            sql = "SELECT DISTINCT \"DatOrga_Key\", \"" + source_id_column + "\" FROM \"" + sourcetable + "\"";
        }
        try {
            readConGlob.setAutoCommit(true);
            try (Statement stmt = readConGlob.createStatement()) {
                try (ResultSet rs = stmt.executeQuery(sql)) {
                    while (rs.next()) {
                        count++;
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e);
        }
        return count;
    }

    /**
     * Builds one table of stands from idList. It depends on nthreads and bCons being set by the
     * other buildStands and on act_orgakey naming the key of idList. It returns the number of null
     * stands written.
     */
    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> idList) {
        this.ids = idList;

        // A stopped run leaves stop true when it returns, so the caller sees it. It is cleared
        // here for the next run.
        stop = false;
        errorcount = 0;
        nomoreids = false;

        if (write != null) {
            // erzeuge Tabellen:
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            if (!updatemetada) {
                write.makeTableMetadata(true);
            }
        }

        // Tables are already created at this point, so an empty key still yields empty output
        // tables.
        if (ids.isEmpty()) {
            LOGGER.log(Level.INFO, "Parallel stand factory NOT started. id list is empty.)");
            return 0;
        } else {
            LOGGER.log(Level.INFO, "Starting parallel stand factory ({0} threads, {1} stands)", new Object[]{nthreads, ids.size()});
            // Starte die Threads:
            idcounter = -1;
            buffer1 = new Stand[buffersize];
            buffer2 = new Stand[buffersize];
            bufferplace = 0;
            ndone = 0;
            usebuffer = 1;

            threads = new BuildingThread[nthreads];
            // Worker i always uses connection i, so no connection is shared between workers.
            for (int i = 0; i < nthreads; i++) {
                threads[i] = new BuildingThread(newtablename, sourcetables[0], sourcetables[1], sourcetables[2], bCons[i]);
                threads[i].start();
            }
            // Warte, bis alle Threads fertig sind...
            try {
                for (int i = 0; i < nthreads; i++) {
                    threads[i].join();
                }
                // After a stop, stands built before it may still wait in a part-filled buffer.
                if (bufferplace > 0) {
                    if (wbt != null && wbt.isAlive()) {
                        wbt.join();
                    }
                    // Writes the stands left in the active buffer under the same table name. ndone
                    // is updated so the counts stay consistent.
                    wbt = new WriteBufferThread(usebuffer == 1 ? buffer1 : buffer2, bufferplace, usebuffer, newtablename);
                    wbt.start();
                    ndone += bufferplace;
                    bufferplace = 0;
                }
                // Waits for the last writer so every stand is stored before returning and before
                // the caller closes the connections.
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
    }

    /**
     * Builds the stand for plot id under act_orgakey using this worker's connection and clients.
     * It returns a stand with only its name set when the plot row is missing, and null on SQL,
     * number-format or species errors. The writer counts a null as an error.
     */
    private Stand buildStand(int id, String ph1, String ph2, String vorrat, GenerateXY gxy, TreeHeightCalibClient thcc, TreeHeightClient thc, TaperFunction tf, Connection readCon){

        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);

        String sql;
        Statement stmt = null;
        ResultSet rs = null;

        try {

            // Erzeugungsdaten ermitteln:
            if (isAccess) {
                // DatPh1_RepFl is selected as the literal 1.0, so st.ed is 1.0 whenever a row
                // exists. Only the first row of the join is read.
                sql = "SELECT 1.0 AS DatPh1_RepFl, DatPh2_STJ, DatPh2_Hang, DatPh2_BT, DatPh2_RW, DatPh2_HW, DatPh2_Hoehe "
                        + "FROM " + ph2 + " "
                        + "LEFT JOIN " + ph1 + " ON " + ph2 + ".DatPh2_KSPNr=" + ph1 + ".DatPh1_KSPNr "
                        + "WHERE DatPh2_KSPNr = " + id + " AND " + ph2 + ".DatOrga_Key = '" + escapeSql(act_orgakey) + "'";
            } else {
                sql = "SELECT 1.0 AS \"DatPh1_RepFl\", \"DatPh2_STJ\", \"DatPh2_Hang\", \"DatPh2_BT\", \"DatPh2_RW\", \"DatPh2_HW\", \"DatPh2_Hoehe\" "
                        + "FROM \"" + ph2 + "\" "
                        + "LEFT JOIN \"" + ph1 + "\" ON \"" + ph2 + "\".\"DatPh2_KSPNr\" = \"" + ph1 + "\".\"DatPh1_KSPNr\" "
                        + "WHERE \"DatPh2_KSPNr\" = " + id + " AND \"" + ph2 + "\".\"DatOrga_Key\" = '" + escapeSql(act_orgakey) + "'";
            }
            stmt = readCon.createStatement();
            rs = stmt.executeQuery(sql);

            // A missing plot row yields a stand with no trees, and it is still buffered and
            // written.
            if (!rs.next()) {
                return st;
            }
            st.ed = rs.getDouble("DatPh1_RepFl"); //Repräsentativfläche
            // Caps negative areas at 0 and logs them.
            if (st.ed <= 0.) {
                st.ed = 0.;
                LOGGER.log(Level.WARNING, "NFPBiStandFactory: DatPh1_RepFl <= 0 ({0}/{1})!", new Object[]{act_orgakey, id});
            }

            st.year = rs.getInt("DatPh2_STJ");
            int bt = rs.getInt("DatPh2_BT");
            double hangneigung = rs.getDouble("DatPh2_Hang");
            st.rechtswert_m = rs.getDouble("DatPh2_RW");
            st.hochwert_m = rs.getDouble("DatPh2_HW");
            st.hoehe_uNN_m = rs.getDouble("DatPh2_Hoehe");
            // The result set is closed before the statement is reused for the next query.
            rs.close();

            //  fetch species codes for tree height cannot be calculated by nwfva/winconsens 
            String sql1;
            if (isAccess) {
                // One row per raw species code and layer with its maximum height and mean
                // diameter. A group whose maximum height is ≤0 has no measured height, so it is
                // marked for direct estimation. Its mean diameter is stored in cm under a key such
                // as "211_1".
                sql1 = "SELECT DatPh2_Vorr_BA, DatPh2_Vorr_BestSchicht, max(DatPh2_Vorr_Hoehe), avg(DatPh2_Vorr_BHD) "
                        + "FROM " + vorrat + " WHERE "
                        + "DatPh2_KSPNr = " + id + " AND DatPh2_Vorr_BHD > 0 AND DatOrga_Key = '" + escapeSql(act_orgakey) + "' "
                        + "GROUP BY DatPh2_Vorr_BA, DatPh2_Vorr_BestSchicht";
            } else {
                sql1 = "SELECT \"DatPh2_Vorr_BA\", \"DatPh2_Vorr_BestSchicht\", max(\"DatPh2_Vorr_Hoehe\"), avg(\"DatPh2_Vorr_BHD\") "
                        + "FROM \"" + vorrat + "\" WHERE "
                        + "\"DatPh2_KSPNr\" = " + id + " AND \"DatPh2_Vorr_BHD\" > 0 AND \"DatOrga_Key\" = '" + escapeSql(act_orgakey) + "' "
                        + "GROUP BY \"DatPh2_Vorr_BA\", \"DatPh2_Vorr_BestSchicht\"";
            }

            rs = stmt.executeQuery(sql1);
            ArrayList<String> directEstSpecies = new ArrayList<>();
            HashMap<String, Double> relDBH = new HashMap<>();
            while (rs.next()) {
                if (rs.getDouble(3) <= 0.) {
                    String key = (rs.getInt(1) + "_" + rs.getInt(2));
                    directEstSpecies.add(key);
                    relDBH.put(key, rs.getDouble(4) / 10.);
                }
            }
            rs.close();

            // Korrekturfaktor für geneigte Flächen:
            double r_plane = r13 * Math.sqrt(Math.cos(Math.toRadians(hangneigung)));
            // Slope correction: r_plane = 13·sqrt(cos slope), and π·13² / (π·r_plane·13) reduces
            // to 1/sqrt(cos slope). For example, 0° gives 1, and 60° gives 1/sqrt(0.5) ≈ 1.414.
            // The slope is read as degrees.
            double hang_corr_fac = size_13 / (Math.PI * r_plane * r13);

            st.addsize(modelstandsize); // dies ist die Festlegung der Standgröße (bezieht sich auf Vorrat)

            // Eckpunkte setzen (z=0), Radius Stand Annahme: Kreisstand
            double r_plane_st = Math.sqrt((modelstandsize * 10000.) / Math.PI);

            // Twenty corner points lie on a circle of radius r_plane_st centred at (r, r), so all
            // coordinates are ≥0. i*360/20 is integer arithmetic, giving exact steps of 18°. For
            // example, i=5 gives 90° and the point (2r, r).
            for (int i = 0; i < 20; i++) {
                double winkelbogenmass = i * 360 / 20 * Math.PI / 180.; // 20 Eckpunkte im Abstand von 18°
                double exp = r_plane_st + r_plane_st * Math.sin(winkelbogenmass);
                double eyp = r_plane_st + r_plane_st * Math.cos(winkelbogenmass);
                st.addcornerpoint("Eck" + i, exp, eyp, 0.0);

            }

            // generiere Baeume:
            if (isAccess) {
                // Only trees with positive diameter are read. This matches the diameter filter of
                // the group query, so the group keys line up.
                sql = "SELECT * FROM " + vorrat + " WHERE DatPh2_KSPNr = " + id + " AND DatPh2_Vorr_BHD > 0 AND DatOrga_Key = '" + escapeSql(act_orgakey) + "'";

            } else {
                sql = "SELECT * FROM \"" + vorrat + "\" WHERE \"DatPh2_KSPNr\" = " + id + " AND \"DatPh2_Vorr_BHD\" > 0 AND \"DatOrga_Key\" = '" + escapeSql(act_orgakey) + "'";
            }

            rs = stmt.executeQuery(sql);
            st.ntrees = 0;
            st.nspecies = 0;
            int counter = 0;

            ArrayList<Integer> treesWithHId = new ArrayList<>(); // container für Bäume mit gemessener Höhe
            ArrayList<Double> treesWithHH = new ArrayList<>(); // container für Baumhöhen

            while (rs.next()) {
                counter++;
                // A nonzero value is an offset added to 1.3 m below. For example, 20 becomes 0.2 +
                // 1.3 = 1.5 m. Zero skips the diameter correction.
                double messHeight = rs.getDouble("DatPh2_Vorr_BHDdiff") / 100.; // Mess-Höhe BHD in m
                int treeId = rs.getInt("DatPh2_Vorr_ID");            // Baum ID
                int treeCode = rs.getInt("DatPh2_Vorr_BA");            // BA Code
                int treeSchicht = rs.getInt("DatPh2_Vorr_BestSchicht");      // Schicht
                String key = treeCode + "_" + treeSchicht;
                int treeAlt = rs.getInt("DatPh2_Vorr_Alter");         // Alter	
                double treeGon = rs.getDouble("DatPh2_Vorr_Richtung");      // Baum Richtung 
                // Distance is divided by 100 to give metres. Both diameters are divided by 10 to
                // give cm.
                double treeEnt = rs.getDouble("DatPh2_Vorr_Abstand") / 100.;  // Baum Entfernung Meter! 
                double treeD1 = rs.getDouble("DatPh2_Vorr_BHD") / 10.;    // Brusthoehendurchmesser in cm !!!
                double treeD2 = rs.getDouble("DatPh2_Vorr_BHDKlup") / 10.;   // Brusthoehendurchmesser ueber Kluppung in cm !!!

                // Natural Shoots 
                int nat1 = rs.getInt("DatPh2_Vorr_NatSch_1");
                int nat2 = rs.getInt("DatPh2_Vorr_NatSch_2");

                int treeStatus = rs.getInt("DatPh2_Vorr_Art");// Art der Entnahme oder des Ausfalls (Code)

                // The habitat flag is 1 when either natural-shoot code is 1 or 2.
                int treeHabitat = nat1 == 2 || nat2 == 2 || nat1 == 1 || nat2 == 1 ? 1 : 0;
                if (messHeight != 0) {
                    messHeight += 1.3;
                }

                //in spezielle Kategorie einsortieren
                int treeOutType = 0; // in Bestand
                int treeAlive = -1; // nicht relevant

                // Baumartencodes umcodieren bzw. gruppieren:            
                switch (treeCode) {
                    // The group key was built from the raw code above, so the direct-estimation
                    // lookup still uses raw codes. From here on, the recoded value is used. Codes
                    // ending in 00 map to their x11 code and are marked out at the previous
                    // inventory, for example 200 → 211 with treeAlive = year − 4. Other listed
                    // codes only remap, and unlisted codes are kept as they are.
                    case 100:
                        treeCode = 111;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;
                    case 200:
                        treeCode = 211;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;
                        case 300:
                        treeCode = 311;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;
                        case 320:
                        treeCode = 321;
                        break;
                        case 330:
                        treeCode = 331;
                        break;
                        case 340:
                        treeCode = 341;
                        break;
                    case 400:
                        treeCode = 411;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;
                        case 420:
                        treeCode = 421;
                        break;
                    case 500:
                        treeCode = 511;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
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
                    case 600:
                        treeCode = 611;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;
                    case 700:
                        treeCode = 711;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;
                    case 713:
                        treeCode = 712;
                        break;
                    case 714:
                        treeCode = 711;
                        break;
                    case 715:
                        treeCode = 711;
                        break;
                    case 800:
                        treeCode = 811;
                        treeAlive = st.year - 4;
                        treeOutType = 1;
                        break;
                    case 810:
                        treeCode = 811;
                        break;
                }

                // The status checks run after the switch and override it. Status 2 means dead at
                // year − 4. Status 1 sets outtype 2 with the current year.
                if (treeStatus == 2) { // tote Bäume
                    treeOutType = 1;
                    treeAlive = st.year - 4;
                }
                if (treeStatus == 1) { // in 1 Folgeinventur entnommene Bäume
                    treeOutType = 2;
                    treeAlive = st.year;
                }

                // These checks run last and override both switch and status. If neither code is 3
                // or 6, treeAlive takes the raw value of the first code above 2. For example,
                // nat1=0 and nat2=5 give 5.
                if (nat1 > 2 || nat2 > 2) {
                    // treeAlive stand at last inventory before topping 
                    treeAlive = st.year - 4;
                    treeOutType = 1;
                    // bei den Codes 3 und 6 bleibt es beim Ausscheiden zur letzten Inventur
                    if (nat1 != 3 && nat1 != 6 && nat2 != 3 && nat2 != 6) {
                        if (nat1 > 2) {
                            treeAlive = nat1;
                        } else {
                            treeAlive = nat2;
                        }
                    }
                }

                // Baumhohen direkt schaetzen
                int sg = (int) ((double) treeCode / 100.0); //Für die Baumartengruppen Laubh./ Eiche / Buche
                // sg is the hundreds digit of the recoded code, for example 611 → 6. Direct
                // estimation runs only for trees with no height in a group marked above, and skips
                // code 221 and groups 3, 4 and 8.
                double treeH = rs.getDouble("DatPh2_Vorr_Hoehe") / 10.; // Baumhoehe
                if (treeH <= 0 && directEstSpecies.contains(key) && treeCode != 221 && sg != 3 && sg != 4 && sg != 8) {// für die man eine direkte Schätzung braucht
                    double relD;
                    // The contains check guarantees the key exists, so get returns a value. relD
                    // is the diameter relative to the group mean: 36 cm against a mean of 30 gives
                    // 1.2, and a zero mean gives 1.
                    relD = relDBH.get(key);
                    if (relD == 0.) {
                        relD = 1.;
                    } else {
                        relD = treeD1 / relD;
                    }
                    try {

                        treeH = thc.getHeight0(treeCode, treeAlt, st.year, treeD1, relD, (int) st.hoehe_uNN_m, (double) st.rechtswert_m, (double) st.hochwert_m);
                        // A NaN height becomes -9. After an exception, treeH keeps its
                        // non-positive value, so the next step also sets it to -9.
                        if (Double.isNaN(treeH)) {
                            treeH = -9.;
                        }
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e);
                    }
                }

                // Heights known at this point are stored by tree id so they can be copied to the
                // tree's split copies after positioning.
                if (treeH <= 0.) {
                    treeH = -9.;
                } else {
                    // collect trees wit known height and dbh:
                    treesWithHId.add(treeId);
                    treesWithHH.add(treeH);
                }

                // If a caliper reading exists, the diameter becomes the mean of the two readings.
                if (treeD2 > 0) {
                    treeD1 = (treeD1 + treeD2) / 2;
                }
                double treeCb = rs.getDouble("DatPh2_Vorr_Krone") / 10.;        // kl. Kronenansatz
                if (treeCb <= 0) {
                    treeCb = -9.;
                }

                // corrDBH gets the recoded species and can only raise the diameter, never lower
                // it.
                if (messHeight != 0) {
                    double newd = corrDBH(treeD1, messHeight, treeCode);
                    if (newd > treeD1) {
                        treeD1 = newd;
                    }
                }

                // Trees of 30 cm and more use the 13 m circle factor, and smaller trees the 6 m
                // circle factor. Each is scaled to the stand area and slope. On flat ground at 0.2
                // ha: 18.83·0.2 = 3.77, which gives 3 copies of factor 1.256. For small trees,
                // 88.42·0.2 = 17.68 gives 17 copies of factor 1.04.
                double treeFac;
                if (treeD1 >= 30.) {
                    treeFac = fact_13 * modelstandsize * hang_corr_fac;
                } else {
                    treeFac = fact_6 * modelstandsize * hang_corr_fac;
                }

               
                // Truncating to copies and then dividing the factor by the copy count keeps the
                // total represented number unchanged. A factor below 1 gives one copy with the
                // factor unchanged.
                int treeAnz=(int) treeFac; 
           
               if (treeAnz==0){ 
               //es braucht mind einen Baum, ansonsten waere nichts drin in DB divisionsgetreu
               treeAnz=1;
               }               
               treeFac=treeFac/treeAnz;

                double xp, yp;
                //Baumkoordinaten aus Richtung und Entfernung bestimmen
                if (treeGon != -9. && treeEnt >= 0.) {
                    // Gon to radians: 400 gon is a full turn, so 100 gon gives π/2 and x = r +
                    // distance. Values above 400 and a missing direction give -9 coordinates.
                    double winkelbogenmass = (treeGon * Math.PI) / 200.; // Gon in Bogenmaß
                    xp = r_plane_st + treeEnt * Math.sin(winkelbogenmass);
                    yp = r_plane_st + treeEnt * Math.cos(winkelbogenmass);
                    if (treeGon > 400) {
                        xp = -9.;
                        yp = -9.;
                    }
                } else {
                    xp = -9.;
                    yp = -9.;
                }

               String treeNo = Integer.toString(treeId);
                      
                // A code missing from the species map is logged and the tree is dropped.
                if(sdm.getByCode(treeCode)!=null){
                    //soweit alles passt aufnehmen
                    if (treeFac > 0 && (treeD1 >= 7 || treeOutType > 0)) {
                       
                        // Only trees with factor > 0 and either ≥7 cm or an outtype are kept, so
                        // small living trees are left out.
                        for (int i = 0; i < treeAnz; i++) {//generierte Baeume hinzufuegen 
                          
                            if(i==0){ 
 
                                // The first copy keeps the plot tree id, measured height, crown
                                // base and position. The other copies get the id plus "_i" and no
                                // height, crown or position. Later steps rely on that underscore
                                // to tell copies apart.
                                st.addtreefac(treeCode, treeNo , 
                                  treeAlt, treeAlive, treeD1, treeH, treeCb, 0.0, -9., xp, yp, -9., 0, 0, treeHabitat, treeFac);
                                               
                                  //alle originalen Bäume bekommen Referenzschichtzugehörigkeit                            
                                  st.tr[st.ntrees - 1].layer = treeSchicht;
                                  st.tr[st.ntrees - 1].outtype=treeOutType;
                             
                            }
                            else{ 
                            
                              //jetzt ohne Krone sonst schiebt der auch Faktor!
                               st.addtreefac(treeCode, treeNo+"_"+i, treeAlt, treeAlive, treeD1,-9., -9., 
                                       0.0, -9., -9., -9., -9., 0, 0, treeHabitat, treeFac);
                                          
                                  st.tr[st.ntrees - 1].layer=treeSchicht;
                                  st.tr[st.ntrees - 1].outtype=treeOutType;
                            }
                        }
                    }        
            }
                else{
                    LOGGER.log(Level.WARNING, "NFPBIStandFactory: species{0} is not defined in {1}", new Object[]{treeCode, sdm.getActualURL().toString()});
                }
            }

            int year = st.year;
            String stpm = "stand";
            ArrayList<Integer> record = new ArrayList<>();
            ArrayList<Integer> index = new ArrayList<>();
            ArrayList<Integer> age = new ArrayList<>();
            ArrayList<Double> height = new ArrayList<>();
            ArrayList<Double> dbh = new ArrayList<>();
            double[] blup;
            double[] estHeights;

            // Höhenkalibrierung je Art und Schicht:
            for (int i = 0; i < st.nspecies; i++) {
                // Height calibration runs per species in the stand and per layer 1–4. Part 10 fits
                // on living trees (out == -1) with a known height. If it returns a blup, part 20
                // estimates heights for the trees of that layer that are not copies and have no
                // height, living or not.
                int species = st.sp[i].code;

                for (int l = 1; l < 5; l++) {
                    int layer = l;
                    record.clear();
                    age.clear();
                    height.clear();
                    dbh.clear();

                    for (int j = 0; j < st.ntrees; j++) {
                        Tree aTree = st.tr[j];
                        // The same lists are reused for every species and layer, so they are
                        // cleared before each pass.
                        if (aTree.code == species && (aTree.h > 0) && (aTree.out == -1) && (aTree.layer == layer)) {
                            record.add(0);
                            age.add(aTree.age);
                            height.add(aTree.h);
                            dbh.add(aTree.d);
                        }
                    }

                    int s = record.size();
                    blup = null;
                    
                    if (s > 0) {                      
                        // collect blup's for each species on stand
                        try {
                            // A service failure is logged and leaves blup null, so that species
                            // and layer keep their missing heights.
                            blup = thcc.getTreeHeightCalibPart10(stpm, layer, year, species, this.toArrayInt(record), this.toArrayInt(age), this.toArrayDouble(height), this.toArrayDouble(dbh));
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e);
                            System.err.println("request: " + species + " " + Arrays.toString(record.toArray()) + " " + Arrays.toString(age.toArray()) + " " + Arrays.toString(height.toArray()) + " " + Arrays.toString(dbh.toArray()));
                        }

                        if (blup != null) { // without blup nothing can be estimated
                            // get all samples, where no height is known and use blup to estimate height:
                            record.clear();
                            age.clear();
                            height.clear();
                            dbh.clear();
                            index.clear();
                            for (int j = 0; j < st.ntrees; j++) {
                                Tree aTree = st.tr[j];
                                // Copies are excluded because they get their heights from their
                                // source tree in a later step.
                                if (aTree.code == species && !st.tr[j].no.contains("_") && aTree.h <= 0. && aTree.layer==layer) {
                                    record.add(0);
                                    age.add(aTree.age);
                                    dbh.add(aTree.d);
                                    index.add(j);
                                }
                            }

                            // estimate all heights for those, remember the final height assignment must consider the depending trees (authors trees) also!
                            estHeights = null;
                            try {
                                if (record.size() > 0) {
                                    estHeights = thcc.getTreeHeightCalibPart20(stpm, layer, year, species, this.toArrayInt(record), this.toArrayInt(age), this.toArrayDouble(dbh), blup);
                                }
                            } catch (Exception e) {
                                LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e);
                                System.err.println("request: " + species + " " + Arrays.toString(record.toArray()) + " " + Arrays.toString(age.toArray()) + " " + Arrays.toString(height.toArray()) + " " + Arrays.toString(dbh.toArray()));
                            }

                            if (estHeights != null) {
                                // fill results into stand:
                                for (int j = 0; j < index.size(); j++) {
                                    // estHeights is parallel to index. NaN and non-positive
                                    // estimates are skipped, so those trees keep their previous
                                    // value.
                                    if (!Double.isNaN(estHeights[j]) && estHeights[j] > 0.) {
                                        st.tr[index.get(j)].h = estHeights[j];
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // optionale funktionen
            st.sortbyd();
            // Positions are assigned after sorting and species description, and before the copy
            // heights are filled in.
            st.missingData();
            st.descspecies();

            // position der bäume setzen
            gxy.zufall(st);

            // distribute known heights for auxiliary trees: set all auxiliary trees heights to the heights of the author trees:
            for (int i = 0; i < treesWithHId.size(); i++) {
                // Only heights read or directly estimated in the tree loop are stored in
                // treesWithHH, so heights set by calibration are not copied here. A copy's id
                // prefix before "_" is matched to the source id, and its volume and crown base are
                // then recalculated.
                int no_p = treesWithHId.get(i);// tree number of author tree
                double h_p = treesWithHH.get(i);// height of author tree
                for (int j = st.ntrees - 1; j >= 0; j--) { // nehme nur splittertrees
                    if (st.tr[j].no.contains("_")) {
                        String[] split_n = st.tr[j].no.split("_");
                        int no_c = Integer.parseInt(split_n[0]); // nummer des splitterbaums
                        if (no_p == no_c) { // Wurzelbaum gefunden
                            st.tr[j].h = h_p;
                            st.tr[j].v = st.tr[j].calculateVolume();
                            st.tr[j].cb = st.tr[j].calculateCb();
                        }
                    }
                }
            }

            // mark trees without height:
            for (int j = st.ntrees - 1; j >= 0; j--) {
                // Any tree of 7 cm or more that is still without a height gets -9.
                if (st.tr[j].d >= 7. && (st.tr[j].h <= 0. || Double.isNaN(st.tr[j].h))) {
                    st.tr[j].h = -9.;
                }
            }
            
            //Trees die Top-outtypen geben
            for (int i = 0; i < st.ntrees; i++) {
                // Topping applies only to trees with outtype 1.
                Tree t = st.tr[i];
                if (t.outtype == 1) {
                    // For out codes 4 and 7, the diameter is raised to at least 30 cm. The volume
                    // is cumulated up to 5.65 m using the old height, and then the height becomes
                    // 5.65 and out becomes year − 4.
                    if (t.out == 4 || t.out == 7) {
                        double newH = l47;
                        if (t.d < 30) {
                            t.d = 30;
                        }
                        double newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, l47, 0, 0);
                        t.h = newH;
                        t.v = newVol;
                        t.out = st.year - 4;
                    } else if (t.out == 5 || t.out == 8) {
                        double newH = 10 + (t.h - 10) * 0.5;
                        if (t.d < 30) {
                            t.d = 30;
                        }
                        double newVol = tf.getCumVolume(tf.getFunctionNumber(t.code), t.d, t.h, newH, 0, 0);
                        t.h = newH;
                        t.v = newVol;
                        t.out = st.year - 4;
                    }
                }
            }
            // bt is assigned only after all tree steps.
            st.bt = bt;
            st.sortbyh();

            // Each tree fills its missing values after the sort by height. The stand is then
            // sorted by diameter again.
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].setMissingData();
            }
            st.sortbyd();

            // update neighborhood trees:
            st.selectNeighborTrees();
            // Neighbours and competition are computed last, once positions, heights and diameters
            // are final.
            st.updateCompetition();

 
            return st;
        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException e) {
            // Listed exceptions give null. The finally block closes the result set and statement
            // on every path.
            System.err.println("Error building stand " + st.standname);
            LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactory", ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactory", ex);
                }
            }
        }

        return null;
    }

    /**
     * Unboxes into a new int array of the same length and order.
     */
    private int[] toArrayInt(ArrayList<Integer> l) {
        int[] result = new int[l.size()];
        for (int i = 0; i < l.size(); i++) {
            result[i] = l.get(i).intValue();
        }
        return result;
    }

    /**
     * Unboxes into a new double array of the same length and order.
     */
    private double[] toArrayDouble(ArrayList<Double> l) {
        double result[] = new double[l.size()];

        for (int i = 0; i < l.size(); i++) {
            result[i] = l.get(i).doubleValue();
        }

        return result;
    }

    /**
     *
     * @param dbhmess bhd gemessen
     * @param messheight Messhöhe
     * @param species species code
     * @return corrected bhd
     */
    private double corrDBH(double dbhmess, double messheight, int species) {
        // The formula is d = dmess^e1 · h^e2. Codes below 500 use the broadleaf pair, 611 the
        // Douglas fir pair, and all others the spruce pair. For example, 30 cm at 1.5 m with the
        // broadleaf pair gives 29.09·1.040 ≈ 30.25 cm.
        double dbh;

        if (species < 500) { // Laubbäume = < 500.
            dbh = Math.pow(dbhmess, e1bu) * Math.pow(messheight, e2bu);
        } else if (species == 611) { //611=Dglas
            dbh = Math.pow(dbhmess, e1dgl) * Math.pow(messheight, e2dgl);
        } else {
            dbh = Math.pow(dbhmess, e1fi) * Math.pow(messheight, e2fi);
        }
        return dbh;
    }

    /**
     * This is a fraction in [0,1], not a percentage.
     */
    @Override
    public double getPercentageDone() {
        return percdone;
    }

    /**
     * The order of these labels defines the indices of the sourcetables array in buildStands.
     */
    @Override
    public String[] getTablesNeeded() {
        String result[] = new String[3];

        result[0] = "Plotwerte Phase 1:";
        result[1] = "Plotwerte Phase 2:";
        result[2] = "Vorrat (_Vorr, Version 1.2):";

        return result;
    }

    /**
     * Synchronized so each id goes to exactly one worker. It returns -1 after a stop or once the
     * list is used up, and then sets nomoreids. The counter is incremented on every call, even
     * past the end.
     */
    private synchronized int getNextID() {
        int result;

        if (stop) {
            return -1;
        }

        idcounter++;
        if (idcounter >= 0 && idcounter < ids.size()) {
            result = ids.get(idcounter);
        } else {
            result = -1;
        }
        if (result == -1) {
            nomoreids = true;
        }
        return result;
    }

    /**
     * Synchronized, so only one worker adds or flushes at a time. A worker that triggers a flush
     * holds the lock while it waits for the previous writer.
     */
    private synchronized void addStandToBuffer(Stand stand, String newTableName) {
        if (usebuffer == 1) {
            buffer1[bufferplace] = stand;
            bufferplace++;
        } else {
            buffer2[bufferplace] = stand;
            bufferplace++;
        }

        // Flushes when the active buffer is full, when stands written plus buffered reach the id count,
        // or once getNextID has handed out -1. After nomoreids is set, every further stand flushes
        // on its own, so no stand is left in a buffer when the builders end.
        if (bufferplace == buffersize || bufferplace >= ids.size() || ndone + bufferplace >= ids.size() || nomoreids) {
            // Blockiere mich solange selbst, bis der letzte Schreibteil fertig ist:
            if (wbt != null && wbt.isAlive()) {
                // Joining the previous writer ensures that the array about to become active has
                // been fully written before workers overwrite it.
                try {
                    LOGGER.log(Level.INFO, "NFPBIStandFactory: waiting for buffer ...");
                    wbt.join();
                    LOGGER.log(Level.INFO, "NFPBIStandFactory: buffer empty");
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "NFPBIStandFactory", e);
                }
            }
            // Starte Schreibthread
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

    /**
     * Each worker has its own position generator, height clients, taper function and connection,
     * so none of these are shared between threads.
     */
    private class BuildingThread extends Thread {

        private final String newTableName;
        private final String ph1, ph2, vorrat;
        private final GenerateXY gxy = new GenerateXY(); // zufallsgenerator

        private final TreeHeightCalibClient thcc;
        private final TreeHeightClient thc;
        private final TaperFunction tf;

        private final Connection con;

        public BuildingThread(String newTableName, String ph1, String ph2, String vorrat, Connection con) {
            this.newTableName = newTableName;
            this.ph1 = ph1;
            this.ph2 = ph2;
            this.vorrat = vorrat;

            // Service endpoints and credentials come from WPProperties, with default values when a
            // key is absent.
            thc = new TreeHeightClient();
            thcc = new TreeHeightCalibClient();
            thcc.setURL(tools.WPProperties.getValue("web.url.treeheightcalib", "https://ws.example/ws/TreeHeightCalib/"));
            thcc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));

            thc.setURL(tools.WPProperties.getValue("web.url.treeheight", "https://ws.example/ws/TreeHeight/"));
            thc.setAuthentication(tools.WPProperties.getValue("web.user.treeheight", ""), tools.WPProperties.getValue("web.pw.treeheight", ""));
            // The taper function is loaded by class name and later used for the volumes of topped
            // trees.
            tf = new TaperFunction("treegross.base.TaperFunctionBySchmidt");
            // bereitgestellte Verbindung übernehmen:
            this.con = con;
        }

        @Override
        public void run() {

            int standId;
            // Null stands are buffered as well, so the writer can count them as errors.
            while ((standId = getNextID()) > -1) {
                addStandToBuffer(buildStand(standId, ph1, ph2, vorrat, gxy,thcc,thc,tf, con), newTableName);
            }
        }
    }

    /**
     * Priority 10 equals Thread.MAX_PRIORITY, so writing is favoured over building.
     */
    private class WriteBufferThread extends Thread {

        private final Stand[] buffer;
        private final int n, usedb;
        private final String newTableName;

        public WriteBufferThread(Stand[] buffer, int nstands, int usedbuffer, String newTableName) {
            this.buffer = buffer;
            this.newTableName = newTableName;

            this.n = nstands;
            this.usedb = usedbuffer;

            // Setze Priority für diesen Thread hoch:
            setPriority(10);
        }

        @Override
        public void run() {
            LOGGER.log(Level.INFO, "NFPBIStandFactory: writing buffer {0} to db...", usedb);
            for (int i = 0; i < n; i++) {
                // Only the first n slots are read, because slots beyond n may still hold stands
                // from an earlier flush.
                if (buffer[i] != null) {
                    if (write != null) {
                        // The metadata key is orga key plus stand name. ed is written to metadata
                        // and then set to 0 before the stand is written.
                        write.writeMetadata(Integer.parseInt(buffer[i].standname), buffer[i].ed, "metadata", act_orgakey + "_" + buffer[i].standname);
                        buffer[i].ed=0;
                        write.writeStand(buffer[i], newTableName);
                    }
                    st_counter++;
                    // For example, 150 stands written out of 600 gives 0.25.
                    percdone = (double) st_counter / ntotal;
                } else {
                    // A null slot counts as one error for the current build.
                    errorcount++;
                }
            }
            LOGGER.log(Level.INFO, "NFPBIStandFactory: writing buffer to db... done -> {0}", percdone * 100.);
        }
    }

}
