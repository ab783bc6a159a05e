/*
 * Builds simulation stands from a tree-level inventory table and, when a StandQueries writer is
 * set, stores them. The name-based buildStands reads distinct plot ids, computed as Tnr*10+Enr,
 * from the first source table. The list-based overload then calls buildStand once per id.
 * buildStand queries that plot's trees, converts units and species codes, and scales per-hectare
 * counts to the model stand area. It returns a finished Stand, or null on failure. initFactory, or
 * the constructor that calls it, must run before building, because readCon, sdm and sh are used on
 * every stand. A volatile stop flag lets forceStop end the loop between stands, and percdone
 * tracks progress.
 */
package plugin;

import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import Helpers.ForestInventoryHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.GenerateXY;
import treegross.base.SpeciesDefMap;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;

public class BWI3StandFactory implements StandFactory {
     private static final Logger LOGGER = Logger.getLogger(BWIStandFactory.class.getName());
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    /**
     * Model stand area in hectares, 0.25 unless initFactory sets it. It scales N_ha into tree
     * counts and sizes the circular outline.
     */
    private double modelstandsize = 0.25;
    private String modelregion;
    private ForestInventoryHelper sh;
    private double repsize;
    /**
     * Fraction of ids built so far, from 0 to 1, not a percentage. Stands that fail do not advance
     * it.
     */
    private double percdone;
    /**
     * Volatile, so a forceStop call from another thread is seen by the build loop.
     */
    private volatile boolean stop = false;
    private final GenerateXY gxy = new GenerateXY();

    /**
     * Creates a new uninitialized instance
     */
    public BWI3StandFactory() {
       
    }

    public BWI3StandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    /**
     * setMetaData dereferences mdm, so mdm must not be null. The correctdg argument is accepted
     * here but never read.
     */
    public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        readCon = read;
        this.modelstandsize = modelstandsize;
        // The source holds no represented area, so each stand stands for its model size.
        this.repsize = modelstandsize;
        this.modelregion = modelregion;
        setMetaData(mdm);
    }

    /**
     * The flag is only checked after each stand, so the stand in progress still finishes and is
     * written.
     */
    public void forceStop() {
        stop = true;
    }

    @Override
    public void setMetaData(MetaDataManager mdm) {
        // The species map is attached to every new Stand, and the helper later assigns each stand
        // its type.
        sdm = mdm.getSpeciesDefMap();
        sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }


    /**
     * Only sourcetables[0] is read, and the error count from the overload is discarded. The caller
     * just gets the table name back.
     */
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0], source_id_column));
        return new String[] { newtablename };
    }

    /**
     * Each id packs plot and corner into one number, e.g. Tnr 1234 and Enr 2 give 12342, which
     * buildStand matches with the same expression. On an SQL error the failure is logged and the
     * ids collected so far are returned, possibly none.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            readCon.setAutoCommit(true);
            try (Statement stmt = readCon.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT DISTINCT (Tnr*10+Enr) AS id FROM " + sourcetable)) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "", e);
        }
        return ids;
    }

    /**
     * Resetting stop and percdone first means an earlier forceStop cannot cut a new run short.
     * Returns how many ids gave no stand. Without a writer, stands are still built but not stored.
     */
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        stop = false;              // reset stop
        int errorcount = 0;
        percdone = 0;
        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(false);
        }
        int counter = 0;
        for (Integer id : ids) {
            Stand st = buildStand(id, sourcetables[0]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    // standname holds the id as text, so parsing it recovers the plot id for the
                    // metadata row.
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
                }
                counter++;
                // E.g. 3 built out of 4 ids gives 0.75.
                percdone = (double) counter / ids.size();
            } else {
                errorcount++;
            }
            if (stop) {
                break;
            }
        } // next cluster
        return errorcount;
    }

    /**
     * Creates the stand shell and outline, then adds one or more trees per inventory record. It
     * then sorts, fills gaps, places and types the stand. On any SQL or species error it returns
     * null.
     */
    private Stand buildStand(int id, String sourcetable) {
        System.out.println("building stand " + id + " ...");
        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(modelstandsize);
        
        // One regeneration tree at most per 5 m² of stand area. E.g. 0.25 ha is 2500 m², which
        // allows 500.
        int maxNReg = (int) Math.round(modelstandsize * 10000d / 5d);
        
        // the BWI3 is from 2012
        st.year = 2012;
        
        // circular stand outline made of 20 corner points
        double standSize = modelstandsize;
        // Radius of a circle with the stand's area. E.g. 2500 m² gives sqrt(2500/π) ≈ 28.21 m.
        double radius = Math.sqrt(standSize * 10000 / Math.PI);
        for (int i = 0; i < 20; i++) {
            // i*(360)/20 is integer arithmetic but divides evenly, giving 18*i degrees. Corners
            // are centred on (radius, radius), so every coordinate is zero or more. E.g. i=0 gives
            // (radius, 2*radius).
            final double winkelbogenmass = i * (360) / 20 * Math.PI / 180;
            double exp = radius + radius * Math.sin(winkelbogenmass);
            double eyp = radius + radius * Math.cos(winkelbogenmass);
            st.addcornerpoint("Eck" + i, exp, eyp, 0);
        }

        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = readCon.createStatement();
            // The plot id is concatenated straight into the SQL. Rows come oldest first, though
            // sortbyd reorders the trees afterwards.
            rs = stmt.executeQuery("SELECT Bnr, Av, Ba, Al_ba, Bs, Bhd, Hoehe, N_ha, Alkl5 FROM " + sourcetable + " WHERE (Tnr*10+Enr) = " + id + " ORDER BY Al_ba DESC");
            st.ntrees = 0;
            st.nspecies = 0;
            // -9 marks crown base and position as unknown for the first copy of each main-stand
            // tree.
            double treeCb = -9;
            int counter = 0;
            double xp = -9, yp = -9;
            while (rs.next()) {
                
                // table structure:
                // Bnr = tree number
                // Av > 0 --> regeneration
                // Ba: species 
                // Al_ba: age
                // Bhd: DBH in mm
                // Hoehe: Tree height in dm !!!!!
                // N_ha trees per hectare, expansion factor!
                // Alkl5: Age Class 5
                
                counter++;
                int treeid = rs.getInt("Bnr");
                // Codes without a mapping become -9, and 900, 998 and 999 become 0.
                int treeCode = getNDSCode(rs.getInt("Ba"));
                
                // Millimetres to centimetres, e.g. 325 mm gives 32.5 cm. The height on the next
                // line goes from decimetres to metres the same way.
                double treeD1 = rs.getDouble("Bhd") / 10d;
                double treeH = rs.getDouble("Hoehe") / 10d;
                int av = rs.getInt("Av");
                boolean is_reg = av > 0;
                // Expected trees on the model area, e.g. N_ha 40.8 on 0.25 ha gives 10.2.
                double treeFac = rs.getDouble("N_ha") * modelstandsize;
                double nReg = treeFac;
                int treeAlt = rs.getInt("Al_ba");
                int alk5 = rs.getInt("Alkl5");
                
                // Truncated copy count. A record under one tree still yields one copy, so it is
                // never lost.
                int treeAnz = (int) treeFac;
                if (treeAnz == 0) {
                    treeAnz = 1;
                }

                // save the treefactor
                treeFac = treeFac / (double) treeAnz;
                
                // Catches records whose N_ha is zero or negative.
                if ( treeFac <= 0 ) {
                    // treeFac == 0! skipping
                    continue;
                }
                
                // treat only trees >= 7cm of the main stand!
                if ( treeD1 >= 7 && !is_reg ) {
                    // add tree, with the treefactor, which also determines representation size!
                    for ( int i=0; i<treeAnz; i++ ) {
                        if ( i == 0 ) {
                            // Only this copy carries the record's tree number unchanged. Later
                            // copies are named like "17_1".
                            st.addtreefac(treeCode, Integer.toString(treeid), treeAlt, -1, treeD1, treeH, treeCb, 0d, -9d, xp, yp, -9d, 0, 0, 0, treeFac );
                        }
                        else {
                            // only the first copy keeps the measured height
                            st.addtreefac(treeCode, Integer.toString(treeid) + "_" + i, treeAlt, -1, treeD1, -9, -9, 0d, -9d, -9d, -9d, -9d, 0, 0, 0, treeFac );
                        }
                    }
                }
                
                // for all the regeneration, add the trees with a defined dbh
                else {
                    // Uses the count before splitting, one tree per five. E.g. N_ha 800 on 0.25 ha
                    // gives 200, and round(200/5) = 40. Below 2.5 expected trees it rounds to 0
                    // and the record adds nothing.
                    int n_reg = (int) Math.round( nReg / 5d );
                    if ( n_reg > maxNReg ) {
                        LOGGER.log(Level.INFO, "adding regeneration: wanted: {0} reduced to: {1}", new Object[]{n_reg, maxNReg});
                        n_reg = maxNReg;
                    }
                    
                    // height from a species group specific h/d ratio
                    double vH = getRegHeight(treeCode, treeD1);
                    
                    // Both branches make the same call. Every copy, including the first, is named
                    // treeid_i, and alk5*5 is passed in the age position, e.g. Alkl5 3 gives 15.
                    for ( int i=0; i<n_reg; i++ ) {
                        if ( i == 0 ) {
                            st.addtree(treeCode, Integer.toString(treeid) + "_" + i, alk5 * 5, -1, treeD1, vH, 0.01, 2.52, -9d, -9d, -9d, 0d, 0, 0, 0 );
                        }
                        else {
                            st.addtree(treeCode, Integer.toString(treeid) + "_" + i, alk5 * 5, -1, treeD1, vH, 0.01, 2.52, -9d, -9d, -9d, 0d, 0, 0, 0 );
                        }
                    }
                 }
            }
            
            // sort by d
            st.sortbyd();
            // automatically fill in missing hg, hc, cb, cr values with regression
            st.missingData();
            st.descspecies();
            // Runs on the finished, sorted tree list after missing values are filled.
            gxy.zufall(st);
            for (int i = 0; i < st.ntrees; i++) {
                // Each tree with a site index of 70 or more is reset to 30, and each change is
                // logged.
                if (st.tr[i].si >= 70) {
                    LOGGER.log(Level.SEVERE, "SI @ stand {0} [species={1}, treeno={2}, si={3}] corrected to 30m.", new Object[]{st.standname, st.tr[i].sp.code, st.tr[i].no, st.tr[i].si});
                    st.tr[i].si = 30;
                }
            }
            // Typed only after all trees and corrections are in place, since it reads the whole
            // stand.
            st.bt = sh.getStandType(st);
            
            System.out.println(" Stand done");

        } catch (SQLException | SpeciesNotDefinedException ex) {
            LOGGER.log(Level.SEVERE, "Error building stand " + st.standname, ex);
            st = null;
        } finally {
            // Result set and statement are closed on success and on error alike, and close
            // failures are ignored.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignore) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ignore) {
                }
            }
        }
        
        return st;
    }
    
    // dbh times a species group specific h/d factor
    private double getRegHeight( int code, double dbh) {
        
        double hd = 1;
        
        if ( code < 200 ) {
            hd = 1.28;
        }
        else if ( code >= 200 && code < 300 ) {
            hd = 1.4;
        }
        else if ( code >= 300 && code < 400 ) {
            hd = 1.8;
        }
        else if ( code >= 400 && code < 500 ) {
            hd = 1.2;
        }
        else if ( code >= 500 && code < 600 ) {
            hd = .95;
        }
        else if ( code >= 600 && code < 700 ) {
            hd = .85;
        }
        else if ( code >= 700 && code < 800 ) {
            hd = 1.1;
        }
        else if ( code >= 800 && code < 900 ) {
            hd = .95;
        }
        
        return hd * dbh;
    }

    @Override
    public double getPercentageDone() {
        // A fraction from 0 to 1, written by buildStands.
        return percdone;
    }

    /**
     * List the tables that this StandFactory needs to build the stands
     *
     * @return the tables needed to build the standfiles
     */
    @Override
    public String[] getTablesNeeded() {
        // A single table description. buildStands reads the table named in sourcetables[0].
        String[] result = new String[1];
        result[0] = "Einzelbaumwerte (BWI III, v1.0):";
        return result;
    }

    // maps BWI species codes to model species codes; unknown codes give -9
    private int getNDSCode(int bwicode) {
        int result = -9;
        switch (bwicode) 
        {
            case 10 :  result= 511;
            break;
            case 11 :  result= 513;
            break;
            case 12 :  result= 512;
            break;
            case 13 :  result= 515;
            break;
            case 14 :  result= 511;
            break;
            case 15 :  result= 514;
            break;
            case 16 :  result= 511;
            break;
            case 19 :  result= 511;
            break;
            case 20 :  result= 711;
            break;
            case 21 :  result= 713;
            break;
            case 22 :  result= 712;
            break;
            case 23 :  result= 741;
            break;
            case 24 :  result= 711;
            break;
            case 25 :  result= 731;
            break;
            case 26 :  result= 716;
            break;

            case 27 :  result= 711;
            break;
            case 29 :  result= 711;
            break;
            case 30 :  result= 521;
            break;
            case 31 :  result= 525;
            break;
            case 32 :  result= 524;
            break;
            case 33 :  result= 523;
            break;  
            case 34 :  result= 562;
            break;

            case 35 :  result= 522;
            break;

            case 36 :  result= 528;
            break;


            case 39 :  result= 521;
            break;
            case 40 :  result= 611;
            break;
            case 50 :  result= 811;
            break;
            case 51 :  result= 812;
            break;
            case 90 :  result= 511;
            break;
            case 91 :  result= 542;
            break;
            case 92 :  result= 541;
            break;
            case 93 :  result= 551;
            break;
            case 94 :  result= 560;
            break;
            case 95 :  result= 543;
            break;

            case 99 :  result= 511;
            break;

            case 100 :  result= 211;
            break;


            case 110 :  result= 111;
                break;
            case 111 :  result= 112;
                break;
            case 112 :  result= 113;
                break;
            case 113 :  result= 114;
                break;
            case 114 :  result= 115;
                break;


            case 120 :  result= 311;
                break;
            case 121 :  result= 311;
                break;
            case 130 :  result= 221;
                break;

            case 140 :  result= 321;
                break;
            case 141 :  result= 322;
                break;
            case 142 :  result= 323;
                break;
            case 143 :  result= 321;
                break;

            case 144 :  result= 321;
                break;           
            case 150 :  result= 342;
                break;

            case 160 :  result= 351;
                break;
            case 170 :  result= 331;
                break;
            case 180 :  result= 442;
                break;
            case 181 :  result= 352;
                break;
            case 190 :  result= 321;
                break;
            
            case 191 :  result= 358;
                break;
            case 192 :  result= 321;
                break;
            case 193 :  result= 359;
                break;
            case 194 :  result= 353;
                break;
            case 195 :  result= 321;
                break;
            case 196 :  result= 363;
                break;
            case 199 :  result= 321;
                break;
            case 200 :  result= 411;
                break;
            case 201 :  result= 412;
                break;
            case 210 :  result= 421;
                break;
            case 211 :  result= 421;
                break;
            case 212 :  result= 422;
                break;
            case 213 :  result= 423;
                break;
            case 220 :  result= 431;
                break;
            case 221 :  result= 432;
                break;
            case 222 :  result= 433;
                break;
            case 223 :  result= 433;
                break;
            case 224 :  result= 434;
                break;
            case 230 :  result= 451;
                break;
            case 240 :  result= 441;
                break;
            case 250 :  result= 452;
                break;
            case 251 :  result= 354;
                break;
            case 252 :  result= 452;
                break;
            case 290 :  result= 452;
                break;
            case 291 :  result= 452;
                break;
            case 292 :  result= 355;
                break;
            case 293 :  result= 356;
                break;
            case 294 :  result= 452;
                break;
            case 295 :  result= 357;
                break;
            case 296 :  result= 452;    
                break;

            case 299 :  result= 452;
                break;
            // Codes 900, 998 and 999 map to 0, unlike unlisted codes, which keep -9.
            case 900 :  result= 0;
                break;
            case 901 :  result= 321;
                break;
            case 902 :  result= 321;
                break;
            case 903 :  result= 411;
                break;
            case 904 :  result= 321;
                break;
            case 905 :  result= 434;
                break;
            case 906 :  result= 211;
                break;
            case 907 :  result= 611;
                break;
            case 908 :  result= 110;
                break;
                
            case 909 :  result= 357;
                break;
            case 910 :  result= 811;
                break;
            case 911 :  result= 421;
                break;
            case 912 :  result= 311;
                break;
            case 913 :  result= 323;
                break;
            case 914 :  result= 511;
                break;
            case 915 :  result= 221;
                break;
            case 916 :  result= 812;
                break;
            case 917 :  result= 442;
                break;
            case 918 :  result= 711;
                break;
            case 919 :  result= 354;
                break;
            case 920 :  result= 523;
                break;
            case 921 :  result= 811;
                break;
            case 922 :  result= 342;
                break;
            case 923 :  result= 432;
                break;
            case 924 :  result= 113;
                break;
            case 925 :  result= 351;
                break;
            case 926 :  result= 322;
                break;
            case 927 :  result= 512;
                break;
            case 928 :  result= 712;
                break;
            case 929 :  result= 452;
                break;
            case 930 :  result= 511;
                break;
            case 931 :  result= 521;
                break;
            case 932 :  result= 542;
                break;
            case 933 :  result= 541;
                break;
            case 934 :  result= 331;
                break;
            case 935 :  result= 451;
                break;
            case 936 :  result= 441;
                break;
            case 937 :  result= 731;
                break;
            case 998 :  result= 0;    
                break;
            case 999 :  result= 0;
                 break;

            
        
        }
        return result;
    }
}
