/*
 * Stores simulated forest stands in SQL tables and rebuilds stands from them. The make* methods
 * create the tables, adding a prefix only when missing: st_ for stand rows, tr_ for trees, iv_,
 * nc_ and ai_ for extra rows, plus metadata, cp_all and log tables. Writing goes stand row first,
 * then tree rows, then optional extra rows; values are stored as integers scaled by 100, 1000 or
 * 10000, and readStand divides them back and rebuilds corner points from a shape code. The
 * connection and species map must be set before reading or writing. The index accumulator fields
 * are shared instance state reset on each tree write, so calls on one instance must not overlap.
 */
package Database;

import Helpers.CrownProjection;
import Helpers.LeafArea;
import Helpers.StandHelper;
import Helpers.StandRow;
import Helpers.Valuation;

import Simulation.NaturalConservationParameter;
import Simulation.PreparedStandData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Corners;
import treegross.base.FunctionInterpreter;
import treegross.base.SpeciesDefMap;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Handles the queries for treegrowth model version "default"
 *
 */
public class DefaultStandQueries implements StandQueries, java.lang.Cloneable {

    /**
     * Used by every query; set by either setConnection overload.
     */
    private Connection con;
    /**
     * Kept so that clone can open a separate connection with the same parameters.
     */
    private ConnectionParameters cp;
    /**
     * Handed to every stand built by readStand, so it must be set before reading.
     */
    private SpeciesDefMap sdm;
    private final String modellregion = "default";
    private final CrownProjection sc;
    private final LeafArea la;
    private final StandHelper sh;
    private final Valuation valuation;
    private boolean valuate; //if true, the trees of each stand are valuated
    /**
     * When true, makeTableStands also creates the ai_ table, and writeTreeData sums stand indices
     * and inserts them there.
     */
    private boolean indices;
    /**
     * Period length in years: trees that left in st.year - backyears count as mortality, and the
     * mortality, harvest, thinning and increment sums are divided by it.
     */
    private int backyears;
    /**
     * Running sums filled by writeTreeData, then scaled by stand size and written as one ai_ row.
     */
    private double hout, tout, vol, mort, a_index, hmax, inc, ntrees_l, ntrees_h;
    /**
     * Scratch tree reused to evaluate a volume function at a tree's previous diameter and height.
     */
    private final Tree dummyt;
    private final FunctionInterpreter fi;
    private static final Logger LOGGER = Logger.getLogger(DefaultStandQueries.class.getName());

    
    /**
     * Valuation and index output start off; the connection and species map stay unset until their
     * setters run.
     */
    public DefaultStandQueries() {
        valuate = false; //default Werte für "valuate"
        indices = false;
        backyears = 0;
        dummyt = new Tree();
        fi = new FunctionInterpreter();
        sc = new CrownProjection();
        la = new LeafArea();
        sh = new StandHelper();
        valuation = new Valuation();
    }
    
    @Override
    public void setValuate(boolean valuate) {
        this.valuate = valuate;
    }
    
    @Override
    public void setSaveIndices(boolean aflag, int backyears) {
        this.indices = aflag;
        this.backyears = backyears;
    }

    /**
     * Only backyears is stored; writePreparedStand writes iv_ rows whenever its prepared data
     * holds rows.
     */
    @Override
    public void setSaveFoE(boolean aflag, int backyears) {
        this.backyears = backyears;
    }

    /**
     * The copy gets its own connection opened from cp and its own reloaded species map, so both
     * setters must have run first; valuate, indices and backyears go back to their defaults.
     */
    @Override
    public DefaultStandQueries clone() {
        DefaultStandQueries result = new DefaultStandQueries();
        result.setConnection(cp);
        result.setSpeciesDefinitionMap(sdm);
        return result;
    }

    @Override
    public void makeTableStands(String name) {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);
        String tablename = name;
        // "x" and "st_x" both name the table st_x.
        if (!tablename.startsWith("st_")) {
            tablename = "st_" + tablename;
        }
        boolean created = bq.makeTable(tablename,
                "id INT, size FLOAT,"
                + " year SMALLINT, shape SMALLINT, singlecovering SMALLINT,"
                + " bt SMALLINT, lai SMALLINT, h100 SMALLINT,"
                + " meanage_vol SMALLINT, bl_percentage SMALLINT,"
                + " exeguity_t SMALLINT, exeguity_h SMALLINT, status SMALLINT,"
                + " wet SMALLINT, wet_t SMALLINT, deg_stocking SMALLINT, g SMALLINT,"
                + " lai_max_corr SMALLINT, lai_min_corr SMALLINT,"
                + " mkd_p SMALLINT, gwd_p SMALLINT, gwh SMALLINT");
        // The id index is added only when makeTable reports that it created the table.
        if (created) {
            bq.createSimpleIndex(tablename, "id");
        }
        if (indices) {
            makeTableAddIndices(name);
        }
    }
    
    /**
     * size_ha1000 holds hectares times 1000, as written by writeMetadata; the label column is
     * added only on request.
     */
    @Override
    public void makeTableMetadata(boolean withlabels) {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);
        String ms = "id INT, size_ha1000 INT, treatment_group SMALLINT, wet INT"
                + ", std_wbrule INT";    
        if (withlabels) {
            ms = ms + ", standlabel VARCHAR(100)";
        }
        boolean created = bq.makeTable("metadata", ms);
        if (created) {
            bq.createSimpleIndex("metadata", "id");
        }
    }

    /**
     * Integer columns hold scaled values; see writeTreeData for the factors and readStand for the
     * reverse.
     */
    @Override
    public void makeTableTrees(String name) {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);        
        String tablename = name;
        if (!tablename.startsWith("tr_")) {
            tablename = "tr_" + tablename;
        }
        boolean created = bq.makeTable(tablename,
                "id INT, treeno VARCHAR(30), species SMALLINT, age SMALLINT,"
                + " x INT, y INT, dbh INT,"
                + "height INT, vol_1000 INT,"
                + " factor FLOAT, crownbase INT, crownwidth INT,"
                + " si INT, outyear SMALLINT, outtype SMALLINT,"
                + " habitattree SMALLINT,"
                + "croptree SMALLINT,"
                + " tempcroptree SMALLINT, old_si SMALLINT, pwohc INT,"
                + " c66 INT, c66c INT, vitality INT, layer SMALLINT, biomass INT");
        if (created) {
            bq.createSimpleIndex(tablename, "id");
        }
    }

    /**
     * Both writes are attempted even when the first fails; one message is printed if either of
     * them fails.
     */
    @Override
    public void writeStand(Stand st, String name) {
        int counter = 0;
        if (writeStandData(st, "st_" + name)) {
            counter++;
        } if (writeTreeData(st, "tr_" + name)) {
            counter++;
        }
        if (counter != 2) {
            System.err.println("Stand " + st.standname + " NOT saved to " + name);
        }
    }

    /**
     * name is the full table name. Hectares are stored times 1000 and truncated, so 2.5 becomes
     * 2500 and 0.0015 becomes 1; treatment_group is always 0.
     */
    @Override
    public boolean writeMetadata(int id, double ha, String name) {
        int ha_int = (int) (ha * 1000.);
        PreparedStatement ps = null;
        boolean result = false;
        try {
            ps = con.prepareStatement("INSERT INTO "  + name
                    + " (id, size_ha1000, treatment_group) VALUES (?, ?, 0)");
            ps.setInt(1, id);
            ps.setInt(2, ha_int);
            ps.executeUpdate();
            result = true;
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, 
                    "WPEngine: SpecialQueries(writeMetadata): Error saving metadata of stand " + id, e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        return result;
    }

    /**
     * Same as the overload above, plus the stand label.
     */
    @Override
    public boolean writeMetadata(int id, double ha, String name, String label) {
        int ha_int = (int) (ha * 1000.);
        PreparedStatement ps = null;
        boolean result = false;
        try {
                        
            ps = con.prepareStatement("INSERT INTO " + name
                    + " (id, size_ha1000, standlabel,treatment_group ) VALUES (?, ?, ?, 0)");
            ps.setInt(1, id);
            ps.setInt(2, ha_int);
            ps.setString(3, label);
            ps.executeUpdate();
            result = true;
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, 
                    "WPEngine: SpecialQueries(writeMetadata): Error saving metadata of stand " + id, e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        return result;
    }
    
    /**
     * st.standname must parse as an integer; the parse runs outside the try, so a
     * NumberFormatException reaches the caller.
     */
    private boolean writeTreeData(Stand st, String name) {
        int id = Integer.parseInt(st.standname);
        // Valuation runs before any tree is written, so the values it sets are in place when the
        // rows are built.
        if (valuate) {
            valuation.valuateAllTreesOfStand(st);
        }
        // Sums are cleared per stand only when indices are on; when they are off they are neither
        // used nor written.
        if (indices) {
            vol = 0.;
            mort = 0.;
            hout = 0.;
            tout = 0.;
            a_index = 0.;
            hmax = 0.;
            ntrees_l = 0.;
            ntrees_h = 0.;
            inc = 0.;
        }
        boolean result = true;
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + name + " (id, treeno, species, age, x, y, dbh,"
                + " height, vol_1000, factor, crownbase, crownwidth,"
                + " si, outyear, outtype, habitattree, croptree, tempcroptree, pwohc,"
                + " c66, c66c, vitality, layer, biomass)"
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (int i = 0; i < st.ntrees; i++) {
                // Factors below 1e-7, negatives included, are stored as 0; readStand turns a
                // stored 0 back into 0.0001.
                if (st.tr[i].fac < 0.0000001) {
                    st.tr[i].fac = 0.;
                }
                ps.setInt(1, id);
                ps.setString(2, st.tr[i].no.trim());
                ps.setInt(3, st.tr[i].sp.code);
                ps.setInt(4, st.tr[i].age);
                // Coordinates and heights are stored times 100 and diameter times 1000, each
                // truncated, so a diameter of 32.5 becomes 32500.
                ps.setInt(5, (int) (st.tr[i].x * 100.));
                ps.setInt(6, (int) (st.tr[i].y * 100.));
                ps.setInt(7, (int) (st.tr[i].d * 1000.));
                ps.setInt(8, (int) (st.tr[i].h * 100.));
                ps.setInt(9, (int) (st.tr[i].v * 1000.));
                ps.setFloat(10, (float) (st.tr[i].fac * 100.));
                ps.setInt(11, (int) (st.tr[i].cb * 100.));
                ps.setInt(12, (int) (st.tr[i].cw * 100.));
                ps.setInt(13, (int) (st.tr[i].si * 100.));
                // out is the year the tree left the stand, and -1 marks a tree still standing, as
                // the index branches below and readStand's filter show.
                ps.setInt(14, (int) st.tr[i].out);
                ps.setInt(15, st.tr[i].outtype);
                ps.setInt(16, makeIntFromBoolean(st.tr[i].habitat));
                ps.setInt(17, makeIntFromBoolean(st.tr[i].crop));
                ps.setInt(18, makeIntFromBoolean(st.tr[i].tempcrop));
                ps.setInt(19, (int) (st.tr[i].pwohc * 100.));
                ps.setInt(20, (int) (st.tr[i].c66xy * 1000.));
                ps.setInt(21, (int) (st.tr[i].c66cxy * 1000.));
                ps.setInt(22, (int) (st.tr[i].vitality * 10000.));
                ps.setInt(23, (int) (st.tr[i].layer));
                ps.setInt(24, (int) (st.tr[i].bioMass));

                // All rows are sent in one batch after the loop.
                ps.addBatch();
                
                // Only trees with diameter at least 7 count. The branches cover trees still
                // standing, trees that left exactly backyears ago, and trees that left this year;
                // trees that left in any other year add nothing.
                if (indices && st.tr[i].d >= 7.) {
                    if (st.tr[i].out == -1) {
                        // Standing trees add volume times factor, stem count, habitat stem count
                        // and maximum height.
                        vol += st.tr[i].v * st.tr[i].fac;
                        ntrees_l += st.tr[i].fac;
                        if (st.tr[i].habitat) {
                            ntrees_h += st.tr[i].fac;
                        }
                        if (st.tr[i].h > hmax) {
                            hmax = st.tr[i].h;
                        }
                        //calculate volume increment of each tree
                        dummyt.d = st.tr[i].d - st.tr[i].bhdinc;
                        dummyt.h = st.tr[i].h - st.tr[i].hinc;
                        inc += st.tr[i].fac * (st.tr[i].v - fi.getValueForTree(dummyt, st.tr[i].sp.spDef.volumeFunctionXML));
                    } else if (st.tr[i].out == st.year - this.backyears) { //Mortality
                        // Exits of types 2 and 3 are left out of mortality; those types are summed
                        // as thinning and harvest when they happen in the current year.
                        if (st.tr[i].outtype != 2 && st.tr[i].outtype != 3) {
                            mort += st.tr[i].v * st.tr[i].fac;
                        }
                    } else if (st.tr[i].out == st.year) { //removed in the current year
                        //calculate volume increment of each tree
                        dummyt.d = st.tr[i].d - st.tr[i].bhdinc;
                        dummyt.h = st.tr[i].h - st.tr[i].hinc;
                        inc += st.tr[i].fac * (st.tr[i].v
                                - fi.getValueForTree(dummyt, st.tr[i].sp.spDef.volumeFunctionXML));
                        // Type 2 goes to tout, written as thinning_ha, and type 3 goes to hout,
                        // written as harvest_ha; other types add only increment.
                        switch (st.tr[i].outtype) {
                            case 2:
                                tout += st.tr[i].v * st.tr[i].fac;
                                break;
                            case 3:
                                hout += st.tr[i].v * st.tr[i].fac;
                                break;
                            default:
                                break;
                        }
                    }
                }
          
            }
            // An empty stand skips the batch call.
            if (st.ntrees > 0) {
                ps.executeBatch();
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "SpecialQueries(saveTreesToDB): Error saving trees of stand "
                    + st.standname, ex);
            result = false;
        }
        
        // Indices are written only when the tree rows were saved. Sums are divided by stand size
        // and multiplied by 100, and period sums are also divided by backyears: mort 20, size 0.5
        // and backyears 5 give 20 / 0.5 * 100 / 5 = 800.
        if (indices && result) {
            a_index = sh.getAIndex(st, hmax) * 100.;
            vol = vol / st.size * 100.;
            mort = mort / st.size * 100. / this.backyears;
            hout = hout / st.size * 100. / this.backyears;
            tout = tout / st.size * 100. / this.backyears;
            ntrees_l = ntrees_l / st.size * 100.;
            ntrees_h = ntrees_h / st.size * 100.;
            inc = inc / st.size * 100. / this.backyears;
            
            try (Statement stmt = con.createStatement()) {
                // The ai_ table name comes from the tree table name with every "tr_" removed, so
                // tr_x gives ai_x; values are rounded to whole numbers.
                stmt.executeUpdate("INSERT INTO ai_" + name.replace("tr_", "") + " (id, vol_ha, a_index,"
                        + " n_trees, harvest_ha, thinning_ha, mort_ha, n_habitat, increment_ha)"
                        + " VALUES("
                        + id + ", " + (int) Math.round(vol)
                        + ", " + (int) Math.round(a_index)
                        + ", " + (int) Math.round(ntrees_l)
                        + ", " + (int) Math.round(hout)
                        + ", " + (int) Math.round(tout)
                        + ", " + (int) Math.round(mort)
                        + ", " + (int) Math.round(ntrees_h)
                        + ", " + (int) Math.round(inc) + ")");
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "SpecialQueries(saveTreesToDB): Error saving trees of stand "
                        + st.standname, ex);
                result = false;
            }
        }
        return result;
    }

    /**
     * Shape codes are shared with readStand. A first corner named "poly..." gives 2; otherwise 4
     * corners give 3 when the first is "skid..." and 0 when it is not, 20 corners give 1, and any
     * other count stays -1. The first corner point must exist.
     */
    private boolean writeStandData(Stand st, String name) {
        int year = st.year;
        int id = Integer.parseInt(st.standname);
        int shape = -1;
        if (st.cpnt[0].no.startsWith("poly")) {
            shape = 2;
        } else {
            if (st.ncpnt == 4) {
                //auf Rückegasse Vollerntler einführen
                if (st.cpnt[0].no.startsWith("skid")) {
                    shape = 3;
                } else {
                    shape = 0;
                }
            }
            if (st.ncpnt == 20) {
                shape = 1;
            }
        }
        // Size and covering are stored times 100.
        double size = (st.size * 100.);
        int covering = (int) (sc.getCrownProjectionPercentage(st) * 100.);
        int lai = (int) (la.getLAIOfStand(st) * 100.);
        // Because LAI is stored times 100, anything above 10000 is an LAI above 100.
        if (lai > 10000) {
            LOGGER.log(Level.WARNING, "Unrealistic LAI@stand {0} ({1}) not saved.",
                    new Object[]{st.standname, lai / 100.});
            lai = -99; //discard if unrealistic
        }
        // Mean age is truncated to whole years and the broadleaf share is stored times 100.
        int mean_age = (int) sh.getMeanAgeByVolume(st);
        int blp = (int) (sh.getBroadLeafPercentageByVolume(st) * 100.);
        boolean result = true;

        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + name + " (id, size, year, shape, singlecovering, bt,"
                + " lai, h100, meanage_vol, bl_percentage, exeguity_t, exeguity_h,"
                + " status, wet, wet_t, deg_stocking, g)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");) {            
            ps.setInt(1, id);
            ps.setFloat(2, (float) size);
            ps.setInt(3, year);
            ps.setInt(4, shape);
            ps.setInt(5, covering);
            ps.setInt(6, (int) st.bt);
            ps.setInt(7, lai);
            ps.setInt(8, (int) (st.h100 * 100.));
            ps.setInt(9, mean_age);
            ps.setInt(10, blp);
            ps.setInt(11, (int) (st.pd * 100.));
            ps.setInt(12, (int) (st.ed * 100.));
            ps.setInt(13, (int) st.status);
            ps.setInt(14, (int) st.trule.targetType);
            ps.setInt(15, (int) st.trule.standTypeAtStatus1);
            // Degree of stocking is stored times 1000 and basal area times 100.
            ps.setInt(16, (int) (1000 * st.degreeOfDensity));
            ps.setInt(17, (int) (100 * st.bha));

            ps.executeUpdate();
        } catch (SQLException e) {
            // The message carries the computed values so that a rejected row can be traced.
            String msg = "DefaultStandQueries(saveStandToDB): Error saving indices of stand " + st.standname;
            msg = msg + "critical values: sc" + covering + ", lai" + lai + ", age" + mean_age + ", blp" + blp
                    + ", dgd" + (1000 * st.degreeOfDensity) + ", ba" + (100 * st.bha);
            LOGGER.log(Level.SEVERE, msg, e);
            result = false;
        }
        
        return result;
    }

    /**
     * name is the full iv_ table name. One batched row is written per StandRow, and an empty list
     * sends an empty batch; any SQL error fails the whole call.
     */
    public boolean writeFoEData(int id, ArrayList<StandRow> rows, String name) {
        boolean result = true;
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + name + " (id, species, age, layer, dg, hg, g, vol, n_ha,"
                + " ekl, dos, incr, perc_layer, csa, leading_sg, vol_et08)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            for (StandRow row : rows) {                
                ps.setInt(1, id);
                ps.setInt(2, row.species);
                ps.setInt(3, row.age);
                ps.setInt(4, row.layer);
                ps.setFloat(5, (float) row.dg);
                ps.setFloat(6, (float) row.hg);
                ps.setFloat(7, (float) row.baRowHa);
                ps.setFloat(8, (float) row.v);
                ps.setFloat(9, row.nTrees);                
                ps.setFloat(10, (float) row.siteIndex);
                ps.setFloat(11, (float) row.standDensityIndex);
                ps.setFloat(12, (float) row.sitesize_1);
                ps.setFloat(13, (float) row.layerPercInventory);
                ps.setFloat(14, (float) row.crownSurfaceArea);
                ps.setInt(15, (int) row.leadinglayer);
                ps.setFloat(16, (float) row.v_total_inv);
                ps.addBatch();
            }
            ps.executeBatch();            
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "DefaultStandQueries(saveFoEData): Error saving rows of stand "
                    + id, e);
            result = false;
        }
        return result;
    }
    
    /**
     * Writes a single row for the stand, with every parameter truncated to an int.
     */
    public boolean writeNCData(int id, String name, NaturalConservationParameter ncp) {
        boolean result = true;
        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + name + " (id, anteil_p1, anteil_p2, anteil_p3, anteil_p4, anteil_p5,"
                + " anzahl_pha, schicht, htree_ha, mort_htree_ha,"
                + " anteil_ei, anteil_bu, anteil_lh, anteil_nsba)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {                
            
                ps.setInt(1, id);
                ps.setInt(2, (int) ncp.p1);
                ps.setInt(3, (int) ncp.p2);
                ps.setInt(4, (int) ncp.p3);
                ps.setInt(5, (int) ncp.p4);
                ps.setInt(6, (int) ncp.p5);
                ps.setInt(7, (int) ncp.npha);
                ps.setInt(8, (int) ncp.layerindex);
                ps.setInt(9, (int) ncp.htree);
                ps.setInt(10, (int) ncp.morthtree);                
                ps.setInt(11, (int) ncp.p_ei);
                ps.setInt(12, (int) ncp.p_bu);
                ps.setInt(13, (int) ncp.p_lh);
                ps.setInt(14, (int) ncp.p_nhba);
                ps.executeUpdate();                                
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "DefaultStandQueries(saveNCEData): Error saving parameters of stand "
                    + id, e);
            result = false;
        }
        return result;
    }
    
        
    /**
     * Returns null when the stand row is missing or on SQL, number-parsing or species errors.
     * Scaled columns are divided back by the same factors that writeTreeData and writeStandData
     * use.
     */
    @Override
    public Stand readStand(int stid, String name, boolean with_deadtrees) {
        Stand st = new Stand();
        st.debug = true;
        st.setSDM(sdm);
        st.setModelRegion("default");
        st.addName(Integer.toString(stid));                        
        // The LEFT JOIN reads the stand even without a metadata row; wetmeta is then SQL NULL and
        // getInt gives 0.
        String sql = "SELECT st_" + name + ".*, metadata.wet AS wetmeta FROM st_" + name
                + " LEFT JOIN metadata ON metadata.id=st_" + name + ".id"
                + " WHERE st_" + name + ".id = " + stid;
        try {
            con.setAutoCommit(true);
            int shape = -1;
            /* 1. read standinformation  */
            try (Statement stmt = con.createStatement()) {
                //standtable
                ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    //Note If the value is SQL NULL, the value returned is 0
                    shape = rs.getInt("shape");
                    int year = rs.getInt("year");
                    // Size was stored times 100.
                    double size = rs.getFloat("size") / 100.;
                    int bt = rs.getInt("bt");
                    st.addYear(year);
                    st.size = size;
                    st.bt = bt;
                    // Stand tables with fewer columns leave status and both target types to the
                    // caller.
                    if (rs.getMetaData().getColumnCount() >= 17) {
                        //else made in calling procedure
                        st.status = rs.getInt("status");
                        st.trule.targetType = rs.getInt("wet");
                        st.trule.standTypeAtStatus1 = rs.getInt("wet_t");
                    }
                    // The metadata value is used as is below 100. Larger values are split into
                    // two-digit codes and one is picked: 1223 gives 12 or 23. With three or more
                    // codes, Math.round makes the first and last half as likely as inner ones, and
                    // a trailing odd digit is never picked.
                    if (st.trule.targetType <= 0) {
                        //fall back if zero or negative                        
                        int allwet = rs.getInt("wetmeta");
                        if (allwet < 100) {
                            st.trule.targetType = allwet;                        
                        } else {
                            //several two-digit codes are concatenated, one of them is picked at random
                            String aws = Integer.toString(allwet);
                            int l = aws.length() / 2;
                            l = (int) Math.round(Math.random() * (l - 1)); //random index
                            st.trule.targetType = Integer.parseInt(aws.substring(l * 2, l * 2 + 2));                            
                        }
                    }
                    /* 2. read tree information */
                    if (!with_deadtrees) {
                        sql = "SELECT * FROM tr_" + name + " WHERE id = " + stid
                                + " AND (outyear=-1 OR (outyear>-1 AND dbh>7000))";
                    } else {
                        sql = "SELECT * FROM tr_" + name + " WHERE id = " + stid;
                    }
                    
                    rs = stmt.executeQuery(sql);
                    // The column count decides below whether the vitality column can be read;
                    // without it vitality stays 1.
                    int nc = rs.getMetaData().getColumnCount(); //number columns, version issue
                    while (rs.next()) {
                        String no = rs.getString("treeno").trim();
                        int species = rs.getInt("species");
                        int age = rs.getInt("age");
                        double x = rs.getInt("x") / 100.;
                        double y = rs.getInt("Y") / 100.;
                        double dbh = rs.getInt("dbh") / 1000.;
                        double height = rs.getInt("height") / 100.;
                        double crownbase = rs.getInt("crownbase") / 100.;
                        double crownwidth = rs.getInt("crownwidth") / 100.;
                        double factor = rs.getFloat("factor") / 100.;
                        double si = rs.getInt("si") / 100.;
                        // A site index above 110 is replaced by -9.
                        if (si > 110) {
                            si = -9;
                        }
                        int out = rs.getInt("outyear");//out
                        int outtype = rs.getInt("outtype");
                        int croptree = rs.getInt("croptree");
                        int tempcrop = rs.getInt("tempcroptree");
                        int habitat = rs.getInt("habitattree");
                        double vitality = 1.;
                        if (nc > 22) {
                            vitality = rs.getInt("vitality") / 10000.;
                        }
                        // A stored 0 factor is raised to 0.0001.
                        if (factor == 0) {
                            factor = 0.0001;
                        }
                        // Trees beyond the capacity of the stand's tree array are skipped with a
                        // message.
                        if (st.ntrees < st.tr.length) {
                            st.addtreefac(species, no, age, out,
                                    dbh, height, crownbase,
                                    crownwidth, si, x, y, 0,
                                    croptree, tempcrop, habitat, factor);
                            // addtreefac takes neither outtype nor vitality, so both are set on
                            // the tree it just appended.
                            st.tr[st.ntrees - 1].outtype = outtype;
                            st.tr[st.ntrees - 1].vitality = vitality;                                   
                        } else {
                            System.err.println("SpecialQuereis (makeTGS) tree not added"
                                    + " stand tree array is full " + st.tr.length);
                        }
                    }
                    rs.close();                                
                } else {
                    LOGGER.log(Level.SEVERE, "Stand {0} not build", stid);
                    return null;
                }
            }
            /* 3. define corner points of the stand */
            switch (shape) {
                case 0:
                    //quadratic
                    st.addcornerpoint("Ecke1", 0, 0, 0);
                    st.addcornerpoint("Ecke2", 0, Math.sqrt(10000.0 * st.size), 0);
                    st.addcornerpoint("Ecke3", Math.sqrt(10000.0 * st.size), Math.sqrt(10000.0 * st.size), 0);
                    st.addcornerpoint("Ecke4", Math.sqrt(10000.0 * st.size), 0, 0);
                    break;
                // The radius keeps the circle's area equal to size * 10000; the 20 points are 18
                // degrees apart, and the circle is centred at (radius, radius) so all coordinates
                // are non-negative.
                case 1:
                    //circular with 20 corners
                    double radius = Math.sqrt(st.size * 10000.0 / Math.PI);
                    for (int i = 0; i < 20; i++) {
                        double winkelbogenmass = i * 360 / 20 * Math.PI / 180;
                        double exp = radius + radius * Math.sin(winkelbogenmass);
                        double eyp = radius + radius * Math.cos(winkelbogenmass);
                        Integer nrx = i + 1;
                        st.addcornerpoint("Eck" + nrx.toString(), exp, eyp, 0);
                    }
                    break;
                // Polygon corners are loaded from cp_all.
                case 2:
                    addCPsFromTable(st, stid);
                    break;
                case 3: //Rückegasse
                    //Annahme Breite: Seele ca. 20m (in 20er Schritten)
                    double ssqm = 10000.0 * st.size;
                    double swidth = Math.ceil(Math.sqrt(ssqm) / 20.0) * 20.0; //rounded up to a multiple of 20
                    double sheight = ssqm / swidth;
                    st.addcornerpoint("skid1", 0, 0, 0);
                    st.addcornerpoint("skid2", 0, sheight, 0);
                    st.addcornerpoint("skid3", swidth, sheight, 0);
                    st.addcornerpoint("skid4", swidth, 0, 0);
                    break;
                // Any other shape code, including -1 from an empty result, adds no corner points.
                default:
                    break;
            }
            // These finishing calls run only after all trees and corners are in place.
            st.sortbyd();
            st.missingData();
            st.descspecies();
            return st;
        } catch (SQLException | NumberFormatException | SpeciesNotDefinedException e) {
            LOGGER.log(Level.SEVERE, "SpecialQueries (creating Stand): " + sql, e);
            return null;
        }
    }

    /**
     * Digits left after removing letters give the order, so "poly12" sorts as 12 and poly10 comes
     * after poly9. A repeated number keeps the last row, and a name with no digits throws a
     * NumberFormatException, which makes readStand return null.
     */
    private void addCPsFromTable(Stand st, int id) throws SQLException {
        con.setAutoCommit(true);
        try (Statement stmt = con.createStatement();
                ResultSet rs = stmt.executeQuery("SELECT nr,x,y FROM cp_all WHERE id = " + id)) {
            TreeMap<Integer,Corners> tm = new TreeMap<>();
            while (rs.next()) {
                String nr = rs.getString(1).trim();
                int order = Integer.parseInt(nr.replaceAll("[a-zA-Z]", ""));
                double x = rs.getDouble(2);
                double y = rs.getDouble(3);
                tm.put(order, new Corners(nr, x, y, 0));
            }
            for (Integer key: tm.keySet()) {
                Corners c = tm.get(key);
                st.addcornerpoint(c.no, c.x, c.y, c.z);
            }
        }
    }
    
    /**
     * Indexes on id and on the tree column are added only when the table was newly created; the
     * return value reports that.
     */
    @Override
    public boolean makeTableLogs(String table) {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);

        boolean created = bq.makeTable(table,
                "id INT, baum VARCHAR(30), entnahme SMALLINT, entnahmeart SMALLINT,"
                + " name VARCHAR(30), volumen FLOAT, start_h FLOAT,"
                + " laenge FLOAT, d_m FLOAT, d_u FLOAT, d_o FLOAT,"
                + " erloes FLOAT, verbleibt SMALLINT, natschutz SMALLINT,"
                + " treefac FLOAT, akt_jahr SMALLINT");
        if (created) {
            bq.createSimpleIndex(table, "id");
        }
        if (created) {
            bq.createSimpleIndex(table, "baum");
        }
        return created;
    }
    
    @Override
    public boolean makeTableCumLogs(String table) {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);
        boolean created = bq.makeTable(table, "id INT, Name VARCHAR(30), Volumen FLOAT");
        if (created) {
            bq.createSimpleIndex(table, "id");
        }        
        return created;
    }
    
    /**
     * The fixed name cp_all is the table that addCPsFromTable reads.
     */
    public boolean makeTableCPs() {
        BasicQueries bq = new BasicQueries();
        String table = "cp_all";
        bq.setConnection(con);
        boolean created = bq.makeTable(table, "id INT, nr VARCHAR(30), x FLOAT, y FLOAT");
        if (created) {
            bq.createSimpleIndex(table, "id");
        }        
        return created;
    }

    /**
     * The iv_ prefix matches the table name that writePreparedStand passes to writeFoEData.
     */
    @Override
    public boolean makeTableFoE(String name) {
        String tablename = name;
        if (!tablename.startsWith("iv_")) {
            tablename = "iv_" + tablename;
        }
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);
        boolean created = bq.makeTable(tablename,
                "id INT, species INT, age INT, layer INT, dg FLOAT,"
                + " hg FLOAT, g FLOAT, vol FLOAT, n_ha FLOAT,"
                + " ekl FLOAT, dos FLOAT, incr FLOAT, perc_layer FLOAT,"
                + " csa FLOAT, leading_sg SMALLINT, vol_et08 FLOAT");
        if (created) {
            bq.createSimpleIndex(tablename, "id");
        }
        return created;
    }

    /**
     * The nc_ prefix matches the table name that writePreparedStand passes to writeNCData.
     */
    public boolean makeTableNC(String name) {
        String tablename = name;
        if (!tablename.startsWith("nc_")) {
            tablename = "nc_" + tablename;
        }
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);
        boolean created = bq.makeTable(tablename,
                "id INT, anteil_p1 INT, anteil_p2 INT, anteil_p3 INT, anteil_p4 INT,"
                + " anteil_p5 INT, anzahl_pha INT, schicht INT, htree_ha INT,"
                + " mort_htree_ha INT, anteil_ei INT, anteil_bu INT,"
                + " anteil_lh INT, anteil_nsba INT");
        if (created) {
            bq.createSimpleIndex(tablename, "id");
        }
        return created;
    }
    
    /**
     * writeTreeData fills every column except dg and hg.
     */
    @Override
    public void makeTableAddIndices(String name) {
        String tablename = name;
        if (!tablename.startsWith("ai_")) {
            tablename = "ai_" + tablename;
        }
        BasicQueries bq = new BasicQueries();
        bq.setConnection(con);
        boolean created = bq.makeTable(tablename,
                "id INT, Vol_ha INT,"
                + " dg INT, hg INT, a_index INT, n_trees INT,"
                + " increment_ha INT, harvest_ha INT, mort_ha INT, thinning_ha INT, n_habitat INT");
        if (created) {
            bq.createSimpleIndex(tablename, "id");
        }
    }

    @Override
    public Connection getConnection() {
        return con;
    }
    
    @Override
    public ConnectionParameters getConnectionParameters() {
        return cp;
    }

    /**
     * Each call opens a new connection from the parameters and keeps them for clone.
     */
    @Override
    public void setConnection(ConnectionParameters cp) {
        ConnectionFactory cf = new ConnectionFactory();
        this.con = cf.openDBConnection(cp.type, cp.db, cp.user, cp.pw, false, true);
        this.cp = cp;
    }
    
    /**
     * Uses the given connection without changing cp, so clone would still open a connection from
     * the old parameters.
     */
    void setConnection(Connection con) {
        this.con = con;
    }

    /**
     * A new map is read from the given map's URL instead of keeping the passed object.
     */
    @Override
    public void setSpeciesDefinitionMap(SpeciesDefMap sdm) {
        this.sdm = new SpeciesDefMap();
        this.sdm.readFromURL(sdm.getActualURL());
    }

    public int makeIntFromBoolean(boolean value) {
        int result = 0;
        if (value) {
            result = 1;
        }
        return result;
    }
    
    /**
     * Any positive value gives true; zero and negative values give false.
     */
    public boolean makeBooleanFromInt(int value) {
        boolean result = false;
        if (value > 0) {
            result = true;
        }
        return result;
    }
    
    /**
     * The connection is not closed here.
     */
    @Override
    public void close() {
        //is handled outside
    }

    /**
     * The iv_ and nc_ rows are written only when both the stand and tree rows succeeded; a failed
     * nc_ write is only logged by writeNCData.
     */
    @Override
    public void writePreparedStand(Stand st, String name, PreparedStandData psd) {
        int counter = 0;
        if (writePreparedStandData(st, "st_" + name, psd)) {
            counter++;
        }
        if (writeTreeData(st, "tr_" + name)) {
            counter++;
        }
        if (counter == 2) {
            if (psd.rows != null) {
                if (!writeFoEData(Integer.parseInt(st.standname), psd.rows, "iv_" + name)) {
                    System.err.println("Stand " + st.standname + " FoE NOT saved to " + name);
                }
            }
            if (psd.ncp != null) {
                writeNCData(Integer.parseInt(st.standname), "nc_" + name, psd.ncp);
            }
        } else {
            System.err.println("Stand " + st.standname + " NOT saved to " + name);
        }
    }
 
    /**
     * Takes covering, LAI, mean age and broadleaf share from the prepared data instead of
     * computing them, and adds mkd_p, gwd_p and the water value as gwh.
     */
    private boolean writePreparedStandData(Stand st, String name, PreparedStandData psd) {
        int year = st.year;
        int id = Integer.parseInt(st.standname);
        int shape = -1;
        if (st.cpnt[0].no.startsWith("poly")) {
            shape = 2;
        } else {
            if (st.ncpnt == 4) {
                //auf Rückegasse Vollerntler einführen
                if (st.cpnt[0].no.startsWith("skid")) {
                    shape = 3;
                } else {
                    shape = 0;
                }
            }
            if (st.ncpnt == 20) {
                shape = 1;
            }
        }
        double size = (st.size * 100.);
        int ba = (int) (100 * st.bha);
        // A basal area outside 0 to 150 is logged and stored as -99.
        if (st.bha < 0 || st.bha > 150) {
            //healtcheck shows if it is unpossible
            ba = -99;
            LOGGER.log(Level.WARNING, "Basal area of stand {0} unpossible: {1}",
                    new Object[]{st.standname, st.bha});
        }
        int covering = psd.covering;
        int lai = psd.lai;
        int mean_age = psd.mean_age;
        int blp = psd.blp;
        boolean result = true;

        try (PreparedStatement ps = con.prepareStatement(
                "INSERT INTO " + name + " (id, size, year, shape, singlecovering, bt,"
                + " lai, h100, meanage_vol, bl_percentage, exeguity_t, exeguity_h,"
                + " status, wet, wet_t, deg_stocking, g,"
                + " mkd_p, gwd_p, gwh)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");) {
            ps.setInt(1, id);
            ps.setFloat(2, (float) size);
            ps.setInt(3, year);
            ps.setInt(4, shape);
            ps.setInt(5, covering);
            ps.setInt(6, (int) st.bt);
            ps.setInt(7, lai);
            ps.setInt(8, (int) (st.h100 * 100.));
            ps.setInt(9, mean_age);
            ps.setInt(10, blp);
            ps.setInt(11, (int) (st.pd * 100.));
            ps.setInt(12, (int) (st.ed * 100.));
            ps.setInt(13, (int) st.status);
            ps.setInt(14, (int) st.trule.targetType);
            ps.setInt(15, (int) st.trule.standTypeAtStatus1);
            ps.setInt(16, (int) (1000 * st.degreeOfDensity));
            ps.setInt(17, ba);
            ps.setInt(18, psd.mkd_p);
            ps.setInt(19, psd.gwd_p);
            ps.setInt(20, (int) st.water);

            ps.executeUpdate();
        } catch (SQLException ex) {
            String msg = "SpecialQueries(writePreparedStandData): Error saving indices of stand "
                    + st.standname +
                      "\n\th100: " + st.h100 + "\n\tba: " + st.bha +
                      psd;
            LOGGER.log(Level.SEVERE, msg, ex);
            result = false;
        }
        return result;
    }
    
    /**
     * Sets the layer of each tree row found by stand id, tree number and outtype; the batch runs
     * even for an empty stand, and an SQL error is only logged.
     */
    @Override
    public void updateLayer(Stand st, String variant) {
       int id = Integer.parseInt(st.standname);       
       try (PreparedStatement batch = con.prepareStatement("UPDATE tr_" + variant
                + " SET layer=? WHERE id=? AND treeno LIKE ? AND outtype=?")) {
            for (int i = 0; i < st.ntrees; i++) {                
                batch.setInt(1, st.tr[i].layer);
                batch.setInt(2, id);
                batch.setString(3, st.tr[i].no.trim());
                batch.setInt(4, st.tr[i].outtype);
                batch.addBatch(); 
            }
            batch.executeBatch();
       } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
       }
    }

}
