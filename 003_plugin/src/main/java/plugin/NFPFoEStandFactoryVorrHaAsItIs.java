/*
 * Turns forest inventory rows into simulated model stands and optionally writes them, with their
 * metadata, through a StandQueries writer. The entry buildStands(String, String[], String) reads
 * the distinct stand keys and the id column name, then builds and writes one stand per key. Each
 * stand is made from part stands, one per 'DatZu_HauHilFl' value, each sized by its share of the
 * area read from BM. Each part's trees come either from a diameter distribution, from a volume
 * target, or as regeneration. The fields keys, idcol and repsize carry state between these
 * methods, so the call order matters.
 */
package plugin;

import Database.BasicQueries;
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

import treegross.base.FunctionInterpreter;
import treegross.base.GenDistribution;
import treegross.base.GenerateXY;
import treegross.base.SIofDistrib;
import treegross.base.Species;
import treegross.base.SpeciesDefMap;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Builds model stands from the Zu, Wab and BM tables. For each stand the
 * first-layer rows are grouped by 'DatZu_HauHilFl'; every group becomes a part
 * stand, and the part stands are placed next to each other inside the model
 * stand rectangle.
 */
public class NFPFoEStandFactoryVorrHaAsItIs implements StandFactory {

    private SpeciesDefMap sdm;
    private Connection readCon;
    /**
     * Optional writer; when null, stands are still built and counted but nothing is stored.
     */
    private StandQueries write;
    private double modelstandsize = 0.25; //standard size for a model stand
    private String modelregion;
    private boolean correctdg = false;
    private ForestInventoryHelper sh;
    /**
     * Area read from DatBM_Flaeche for the stand built last; buildStands reads it right after
     * buildStand returns to write the metadata.
     */
    private double repsize;
    /**
     * Fraction of the ids built successfully so far, from 0 to 1; failed stands do not raise it.
     */
    private double percdone;
    /**
     * Source keys in query order; index i belongs to the id at index i in the list getIDs returns.
     */
    private ArrayList<String> keys;
    /**
     * Volatile so forceStop can be called from another thread; the build loop checks it after each
     * stand.
     */
    private volatile boolean stop = false;
    /**
     * Id column name, set only by the String[] buildStands overload and used in every later query.
     */
    private String idcol;
    private final FunctionInterpreter fi = new FunctionInterpreter();
    /**
     * Mixture value compared against in the group radius switch of makeTreesFromFoERow.
     */
    public final int BLOESSE = 0;

    public NFPFoEStandFactoryVorrHaAsItIs() {
    }

    public NFPFoEStandFactoryVorrHaAsItIs(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    /**
     * Must run before building, because it sets the reader, the writer and the species metadata
     * the queries and tree generation use.
     */
    public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        this.readCon = read;
        this.modelstandsize = modelstandsize;
        this.modelregion = modelregion;
        this.correctdg = correctdg;
        this.setMetaData(mdm);
    }

    public void forceStop() {
        this.stop = true;
    }

    public void setMetaData(MetaDataManager mdm) {
        sdm = mdm.getSpeciesDefMap();
        sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        // idcol must be set before getIDs and buildStand run, because their SQL is built from it.
        this.idcol = source_id_column;
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0], source_id_column));
        return new String[]{newtablename};
    }

    /**
     * Doubles single quotes so a value can be placed inside an SQL string
     * literal.
     */
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the distinct keys of the source table into {@code keys} and
     * returns a running id for each of them.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        // Replaced on every call, so keys always matches the ids returned from this call.
        this.keys = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        int count = 0;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            readCon.setAutoCommit(true);
            stmt = readCon.createStatement();
            rs = stmt.executeQuery("SELECT DISTINCT " + source_id_column + " FROM " + sourcetable);
            while (rs.next()) {
                keys.add(rs.getString(1));
                // Ids are simply 0, 1, 2 and so on in result order; they do not come from the
                // table.
                ids.add(count);
                count++;
            }
        } catch (SQLException e) {
            // On failure the ids read so far are still returned, so the build may cover only some
            // keys.
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    /*ignored*/ }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    /*ignored*/ }
            }
        }
        System.out.println("building " + ids.size() + " stand(s)...");
        return ids;
    }

    /**
     * @return returns the number of stands with errors
     */
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        // Resets stop, so a forceStop made before this call has no effect on it.
        stop = false;
        int errorcount = 0;
        percdone = 0.0;
        BasicQueries bq = null;
        if (write != null) {
            bq = new BasicQueries(write.getConnection());
        }
        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(true);
        }
        int counter = 0;
        // Relies on keys from a prior getIDs call with the same order; calling this overload
        // directly with other ids would pair stands with the wrong keys.
        for (int i = 0; i < ids.size(); i++) {
            // Source tables are expected in the order of getTablesNeeded: Zu, Wab, BM.
            Stand st = buildStand(ids.get(i), keys.get(i), sourcetables[0], sourcetables[1], sourcetables[2]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    // Parses the stand name back to the id, since buildStand sets standname from
                    // it, and uses the area just stored in repsize.
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
                    bq.updateTable("UPDATE metadata SET standlabel='" + escapeSql(keys.get(i)) + "' WHERE id=" + ids.get(i));
                }
                counter++;
                // Example: with 4 ids and the second finished, this is 2/4 = 0.5.
                percdone = (double) counter / (double) ids.size();
            } else {
                errorcount++;
            }
            if (stop) {
                break;
            }
        }
        return errorcount;
    }

    private Stand buildStand(int id, String key, String t_zu, String t_wab, String t_bm) {
        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(modelstandsize);
        //one stand is represented by a rectangle
        double ssqm = 10000 * st.size;
        // The width is rounded up to a multiple of 20 m and the height fits the area; for 0.25 ha,
        // ssqm is 2500, sqrt gives 50, ceil(2.5)*20 = 60 m wide and 2500/60 ≈ 41.67 m high.
        double swidth = Math.ceil(Math.sqrt(ssqm) / 20) * 20;
        double sheight = ssqm / swidth;
        st.addcornerpoint("skid1", 0, 0, 0);
        st.addcornerpoint("skid2", 0, sheight, 0);
        st.addcornerpoint("skid3", swidth, sheight, 0);
        st.addcornerpoint("skid4", swidth, 0, 0);
        // Only the first row of this join is read, giving the survey year and the area.
        String sql1 = "SELECT DatWab_Stj, DatBM_Flaeche"
                + " FROM " + t_wab + " LEFT JOIN " + t_bm + " ON " + t_wab + "." + idcol + "=" + t_bm + "." + idcol
                + " WHERE " + t_wab + "." + idcol + "='" + escapeSql(key) + "'";
        // Sums the share of each first-layer 'DatZu_HauHilFl' group; each group becomes one part
        // stand.
        String sql2 = "SELECT DatZu_HauHilFl, sum(DatZu_MischHa)"
                + " FROM " + t_zu
                + " WHERE " + t_zu + "." + idcol + "='" + escapeSql(key) + "' AND DatZu_Bestschicht='1'"
                + " GROUP BY DatZu_HauHilFl";
        System.out.println(sql2);
        ResultSet rs = null;
        int year = 0;
        Statement stmt = null;
        try {
            readCon.setAutoCommit(true);
            stmt = readCon.createStatement();
            rs = stmt.executeQuery(sql1);
            // If there is no Wab row, the area stays 0 and the stand is not built.
            this.repsize = 0;
            // If there is no row, year stays 0 and the stand is not built.
            if (rs.next()) {
                year = rs.getInt("DatWab_Stj");
                st.addYear(year);
                this.repsize = rs.getDouble("DatBM_Flaeche");
            }
            rs.close();
            System.out.println(repsize);
            if (repsize == 0) {
                return null;
            }
            rs = stmt.executeQuery(sql2);
            double width_before = 0;
            while (rs.next()) {
                Integer hf = rs.getInt(1);
                double hf_size = rs.getDouble(2);
                System.out.println(hf_size);
                // Example: model size 0.25 ha, repsize 10 and hf_size 4 give 0.1 ha; at height
                // 41.67 m that is 1000/41.67 = 24 m wide. If the groups add up to repsize, the
                // strips fill the full 60 m.
                double hf_model_stand_size = modelstandsize * (hf_size / repsize);
                double hf_width = hf_model_stand_size * 10000 / sheight;
                Stand spart = buildPartStand(id, key, t_zu, sheight, hf_width, hf_model_stand_size, hf_size, year, hf);
                for (int i = 0; i < spart.ntrees; i++) {
                    Tree t = spart.tr[i];
                    // Tree names get the group suffix so that numbers from different part stands
                    // stay apart, and x is shifted by the widths of the strips placed before.
                    st.addtreefac(t.code, t.no + "_" + hf, t.age, t.out, t.d, t.h, t.cb, t.cw, t.si, t.x + width_before, t.y, t.z, 0, 0, 0, t.fac);
                }
                width_before += hf_width;
            }
        } catch (SQLException | SpeciesNotDefinedException e) {
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
            // Any SQL or species error discards the whole stand, and buildStands counts it as an
            // error.
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    /*ignored*/ }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    /*ignored*/ }
            }
        }
        st.descspecies();
        return st;
    }

    /**
     * Builds one strip of the stand with its own size and rectangle; errors are only logged, so a
     * strip may come back with only the trees added before the failure.
     */
    private Stand buildPartStand(int id, String key, String t_zu, double height, double width, double model_size_hf, double hf_size, int year, int hf) {
        Stand st = new Stand();
        st.setSDM(sdm);
        st.addYear(year);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(model_size_hf);
        st.addcornerpoint("skid1", 0, 0, 0);
        st.addcornerpoint("skid2", 0, height, 0);
        st.addcornerpoint("skid3", width, height, 0);
        st.addcornerpoint("skid4", width, 0, 0);
        // Only rows with DatZu_BA of at least 100 are read, oldest first.
        String sql2 = "SELECT * FROM " + t_zu
                + " WHERE " + this.idcol + "='" + escapeSql(key) + "'" + "AND DatZu_HauHilFl=" + hf
                //select only major species
                + " AND DatZu_BA >= 100"
                + " ORDER by DatZu_Alter DESC";
        ResultSet rs = null;
        Statement stmt = null;
        int mix = 0;
        try {
            readCon.setAutoCommit(true);
            stmt = readCon.createStatement();
            rs = stmt.executeQuery(sql2);
            while (rs.next()) {
                int species = rs.getInt("DatZu_BA");
                //switch to 'baumart'
                switch (species) {
                    // Two species codes are mapped to other codes; all other codes are kept.
                    case 330:
                        species = 331;
                        break;
                    case 520:
                        species = 521;
                        break;
                    default:
                }
                int age = rs.getInt("DatZu_Alter");
                double dg = rs.getDouble("DatZu_Durchmesser");
                double hg = rs.getDouble("DatZu_Hoehe");
                double sdi = rs.getDouble("DatZu_BestGrad");
                double ba = rs.getDouble("DatZu_Kreisflaeche");
                // Rows with a volume per hectare later fill their trees by volume rather than by
                // basal area.
                double vorr_ha = rs.getDouble("DatZu_VorrHa");
                int lk = rs.getInt("DatZu_LKL");
                // Share of this row in the group; for example 2 of a 4 ha group gives 0.5.
                double percentage = rs.getDouble("DatZu_MischHa") / hf_size;
                System.out.println("percentage: " + percentage);
                // The class from LKL gives the site index, and the site index gives missing
                // heights. Heights are filled before diameters because getDGCorrWithHeight needs a
                // height.
                double ekl = sh.getEKLFromLKL(species, lk);
                double si = sh.getH100(species, ekl);
                // Negative values mean missing and are derived from age and site class.
                if (hg < 0.0) {
                    hg = sh.getHG(species, age, ekl);
                }
                if (dg < 0.0) {
                    dg = sh.getDGCorrWithHeight(species, age, lk, hg);
                }
                if (hg >= 1.3 && dg <= 0) {
                    dg = sh.getDGCorrWithHeight(species, age, lk, hg);
                }
                if (this.correctdg) {
                    if (dg >= 7.0) {
                        dg = sh.getRealDG(species, dg);
                    }
                }
                //dg max is dg * 1.25
                double dmax = dg * 1.25;
                //if dg < 7 set volume and ba to 0
                if (dg < 7.0) {
                    ba = 0.0;
                    vorr_ha = 0.0;
                }
                // Turns basal area per hectare into this row's amount on the strip; for example 30
                // m²/ha × 0.5 × 0.1 ha = 1.5 m².
                ba *= percentage;
                ba *= st.size;
                //Here only main species taken into account!
                if (hg < 1.3) {
                    //regeneration
                    dg = 0.0;
                }
                if (dg == 0.0) {
                    mix = BLOESSE;
                }
                if (species != 0) {
                    boolean isregeneration = false;
                    if (dg < 7.0) {
                        isregeneration = true;
                    }

                    makeTreesFromFoERow(st, species, age, dg, hg, dmax, ba, si, mix, isregeneration, percentage, vorr_ha, sdi);
                }
            }

            for (int j = 0; j < st.ntrees; j++) {
                // Trees are renumbered 0 to n-1 after all rows, overwriting the numbers given when
                // they were added.
                st.tr[j].no = Integer.toString(j);
            }
            st.descspecies();
            // Stand type is derived only once all species are in place, after descspecies.
            st.bt = sh.getStandType(st);
        } catch (SQLException e) {
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
        } catch (Exception e) {
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    /*ignored*/ }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                    /*ignored*/ }
            }
        }
        return st;
    }

    /**
     * Adds the trees of one Zu row to the stand and places them, using a
     * group radius given by the mixture type.
     */
    private void makeTreesFromFoERow(Stand st, int species, int age, double dg, double hg, double dmax, double ba, double si, int mix, boolean isregeneration, double regperc, double vol_ha, double bgrad) throws Exception {

        System.out.println("ba:" + ba + " dg:" + dg + " hg:" + hg + " spec:" + species);
        GenDistribution gdb = new GenDistribution();
        GenerateXY gxy = new GenerateXY();

        // Trees of 7 cm and above come from a distribution; smaller ones take the regeneration
        // branch, which uses the share and density instead of basal area.
        if (!isregeneration) {
            // The basal area distribution is used only when no volume is given; otherwise
            // generateNormalV fills trees up to the volume. If both are zero or less, the volume
            // loop adds nothing.
            if (vol_ha <= 0 && ba > 0) {
                // Above 10 cm the distribution uses weibull with dmax; at or below it uses noDist
                // with the mean diameter alone.
                if (dg > 10) {
                    gdb.weibull(st, species, age, (dg), hg, (dmax), ba, true);
                } else {
                    gdb.noDist(st, species, age, (dg), hg, ba, true);
                }
                // -9 and below mark a missing site index; only those trees are filled. The loop
                // covers every tree in the stand, including those from earlier rows.
                if (si > -9) {
                    for (int j = 0; j < st.ntrees; j++) {
                        if (st.tr[j].si <= -9) {
                            st.tr[j].si = si;
                        }
                    }
                }
                //determine si of each tree by regression
                SIofDistrib siod = new SIofDistrib();
                siod.si(st, species, age, dg, hg);
                //test if h is still 0
                for (int j = 0; j < st.ntrees; j++) {
                    // Trees still without a height get one from the species height curve plus
                    // random variation scaled by hv.
                    if (st.tr[j].h == 0) {
                        Tree tree = new Tree();
                        tree.code = species;
                        tree.sp = st.tr[j].sp;
                        tree.sp.dg = dg;
                        tree.sp.hg = hg;
                        tree.sp.h100 = 0;
                        tree.sp.d100 = 0;
                        tree.d = st.tr[j].d;
                        tree.code = st.tr[j].code;
                        tree.sp = st.tr[j].sp;
                        tree.st = st;
                        double th = fi.getValueForTree(tree, tree.sp.spDef.uniformHeightCurveXML);
                        //add height variation
                        double hv = fi.getValueForTree(tree, tree.sp.spDef.heightVariationXML);
                        if (hv < 0) {
                            // Fallback variation when the species gives a negative value.
                            hv = 0.15;
                        }
                        double ndv = st.random.nextNormal(3);
                        st.tr[j].h = th + hv * ndv;
                    }
                }
            } else {
                generateNormalV(st, species, age, dg, dmax, hg, vol_ha, 1, si);
            }
            // Also runs over trees from earlier rows, not only those just added.
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].setMissingData();
            }
            // Maps the mixture value to a group radius of 0, 2, 5 or 10; any unknown value gets 0.
            switch (mix) {
                case BLOESSE: {
                    gxy.setGroupRadius(0);
                    break;
                }
                case 1: {
                    gxy.setGroupRadius(2);
                    break;
                }
                case 2: {
                    gxy.setGroupRadius(5);
                    break;
                }
                case 3: {
                    gxy.setGroupRadius(10);
                    break;
                }
                default: {
                    gxy.setGroupRadius(0);
                    break;
                }
            }
            gxy.zufall(st);
        } else {
            // Regeneration
            //hg im meter, d.h., minimal 0.5m hoch
            //one tree per 5 m2

            int ntrees = (int) (st.size * 10000 / 5.0 * regperc * bgrad);
            //mindestens ein baum
            if (ntrees < 1) {
                ntrees = 1;
            }
            double h = hg;
            if (h < 0.5) {
                h = 0.5;
            }
            // Caps the count to the free slots of the tree array, so addtree is never asked to go
            // beyond it.
            if (st.ntrees + ntrees > st.tr.length) {
                //limit to the remaining tree capacity of the stand
                ntrees = st.tr.length - st.ntrees;
                System.err.println("trying to add too much trees stand " + st.standname + " species " + species + " age " + age);
            }
            for (int i = 0; i < ntrees; i++) {
                String nr = Integer.toString(st.ntrees + 1);
                // Each tree takes the row diameter (below 7 cm, possibly 0), a height of at least
                // 0.5 m, a crown base at half the height and a crown width of 2.52.
                st.addtree(species, nr, age, -1, dg, h, (h / 2.0), 2.52, -9, -9, -9.0, 0, 0, 0, 0);
            }
            gxy.zufall(st);
            if (si > -9) {
                for (int j = 0; j < st.ntrees; j++) {
                    if (st.tr[j].si <= -9) {
                        st.tr[j].si = si;
                    }
                }
            }
        }
    }

    /**
     * Generates trees with given parameters until the given volume per
     * hectare is reached
     */
    private void generateNormalV(Stand st, int art, int alter, double dg, double dmax,
            double hg_d, double volume_ha, int layer, double si) throws Exception {
        double vsum;
        double vcheck;
        double volume;
        double dgen;
        Tree tree;
        String nr;
        Species dummyspecies;
        double nz;
        // Heights below 3 m are raised to 3 m for volume calculation.
        double hg = hg_d;
        if (hg < 3.0) {
            hg = 3.0;
        }
        dummyspecies = new Species();
        // All generated trees share this one species object, which carries the stand's dg and hg
        // for the volume function.
        dummyspecies.spDef = sdm.getByCode(art);
        if (dummyspecies.spDef != null) {
            dummyspecies.spDef.modelRegion = st.modelRegion;
            dummyspecies.dg = dg;
            dummyspecies.hg = hg;
            //target volume of the species on the stand
            vsum = 0;
            volume = volume_ha * st.size;
            boolean stopl = false;
            int ngen = 0;
            // Stops when the target is reached, when as many trees have been made as the array
            // holds, or when a tree has no volume.
            while (volume > vsum && ngen < st.tr.length && !stopl) {
                nz = st.random.nextNormal() / 3.0;
                // Spread around dg scaled by the gap to dmax; for dg 20 and dmax 25, nz = 0.3
                // gives 21.5 cm. Results below 7 cm are raised to 7 cm.
                dgen = dg + ((dmax - dg) * (nz));
                if (dgen < 7.0) {
                    dgen = 7.0;
                }
                nr = Integer.toString(st.ntrees + 1);
                tree = new Tree();
                tree.code = art;
                tree.sp = dummyspecies;
                tree.d = dgen;
                tree.code = art;
                tree.st = st;
                tree.h = hg;
                tree.v = tree.calculateVolume();
                vcheck = vsum + tree.v;
                int nbefore = st.ntrees;
                st.addtree(art, nr, alter, -1, dgen, tree.h, -9.0, -9.0, -9, -9, -9, -9, 0, 0, 0);
                // A tree with zero or negative volume would never raise vsum, so the loop ends
                // after adding it.
                if (tree.v <= 0) {
                    System.out.println("generating stopped: st, sp, vol: " + st.standname + ", " + art + ", " + tree.v + "-> vsoll :" + volume);
                    stopl = true;
                }
                st.tr[st.ntrees - 1].v = tree.v;
                st.tr[st.ntrees - 1].layer = layer;
                st.tr[st.ntrees - 1].si = si;

                // The last tree's factor is cut so the total matches the target; for a target of
                // 10, vsum 9.5 and a tree of 1, vcheck is 10.5, so fac = 1 − 0.5/1 = 0.5 and vsum
                // ends at 10.
                if (vcheck > volume) {
                    st.tr[st.ntrees - 1].fac = 1.0 - ((vcheck - volume) / st.tr[st.ntrees - 1].v);
                    if (st.tr[st.ntrees - 1].fac < 0.00000001) {
                        // Keeps the factor above zero when the overshoot is almost the whole tree.
                        st.tr[st.ntrees - 1].fac = 0.00000001;
                    }
                }
                ngen++;
                // Sums volume times factor, so the scaled last tree brings the sum exactly to the
                // target.
                vsum += st.tr[st.ntrees - 1].v * st.tr[st.ntrees - 1].fac;
            }
        } else {
            System.out.println("species " + art + " not defined!");
        }
    }

    @Override
    public double getPercentageDone() {
        return percdone;
    }

    @Override
    public String[] getTablesNeeded() {
        // The order must match the sourcetables indices used in buildStands: 0 Zu, 1 Wab, 2 BM.
        String[] result = new String[3];
        result[0] = "Zu (Niedersachsen, v2.3):";
        result[1] = "Wab:";
        result[2] = "BM:";
        return result;
    }
}
