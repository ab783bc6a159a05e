/*
 * Builds simulated model stands from forest inventory tables read over a JDBC connection and, when
 * a StandQueries writer is set, writes each stand and a metadata row to new tables. buildStands
 * first collects the distinct stand keys, then buildStand turns each key into a Stand: it reads
 * the inventory year and represented area, then builds one part stand per DatZu_HauHilFl group and
 * lays these strips side by side along x. Each inventory row of a part stand becomes trees in one
 * of three ways: a diameter distribution from basal area, trees added until a volume target is
 * met, or a fixed count of regeneration trees. The fields keys, idcol and repsize are shared
 * between these steps, so the key list must be filled before building, and repsize holds only the
 * last stand built; the volatile stop flag and percdone let another thread end and watch the loop.
 */
package plugin;

import Database.BasicQueries;
import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import Helpers.ForestInventoryHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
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

public class NFPFoEStandFactoryVorrHa implements StandFactory {

    /**
     * Species definitions from the metadata manager; each new stand and the volume generation look
     * species up here.
     */
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    /**
     * Area of the model stand in hectares; the default of 0.25 is replaced by initFactory.
     */
    private double modelstandsize = 0.25;
    private String modelregion;
    /**
     * When true, a dg of 7 cm or more is passed through ForestInventoryHelper.getRealDG before
     * trees are made.
     */
    private boolean correctdg = false;
    private ForestInventoryHelper sh;
    /**
     * Represented area (DatBM_Flaeche) of the stand last read by buildStand; buildStands reads it
     * right after buildStand returns to write the metadata row, so that order must stay.
     */
    private double repsize;
    /**
     * Share of ids built so far, from 0 to 1; only successful stands count.
     */
    private double percdone;
    /**
     * Source key strings in query order; position i belongs to id i, so it must be filled by
     * getIDs before the int-returning buildStands runs.
     */
    private ArrayList<String> keys;
    /**
     * Volatile so that a forceStop call from another thread is seen by the build loop.
     */
    private volatile boolean stop = false;
    /**
     * Key column name used in every per-stand query; set only by the three-argument buildStands.
     */
    private String idcol;
    private final FunctionInterpreter fi = new FunctionInterpreter();
    public final int BLOESSE = 0;

    /**
     * Leaves the connection and metadata unset; initFactory must run before any stand is built.
     */
    public NFPFoEStandFactoryVorrHa() {
    }

    public NFPFoEStandFactoryVorrHa(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    /**
     * Calls setMetaData last, so mdm must not be null here.
     */
    public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        readCon = read;
        this.modelstandsize = modelstandsize;
        this.modelregion = modelregion;
        this.correctdg = correctdg;
        setMetaData(mdm);
    }

    @Override
    public void forceStop() {
        stop = true;
    }

    @Override
    public void setMetaData(MetaDataManager mdm) {
        sdm = mdm.getSpeciesDefMap();
        sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        idcol = source_id_column;
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0], source_id_column));
        return new String[]{newtablename};
    }

    /**
     * The returned ids are positions 0 to n-1, not values from the table; the matching key strings
     * go to keys. If the query fails, the ids read so far are returned, possibly none.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        keys = new ArrayList<>();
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
                ids.add(count);
                count++;
            }
        } catch (SQLException e) {
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
        } finally {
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
        System.out.println("building " + ids.size() + " stand(s)...");
        return ids;
    }

    /**
     * Returns the count of stands that could not be built. Without a writer the stands are still
     * built and counted but then dropped.
     */
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        stop = false;
        int errorcount = 0;
        percdone = 0;
        // The query helper exists only with a writer and is used only inside the write branch
        // below.
        BasicQueries bq = write != null ? new BasicQueries(write.getConnection()) : null;
        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(true);
        }
        int counter = 0;
        for (int i = 0; i < ids.size(); i++) {
            Stand st = buildStand(ids.get(i), keys.get(i), sourcetables[0], sourcetables[1], sourcetables[2]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    // standname holds the id as text, so parseInt gives back the id; repsize is
                    // the area of the stand just built.
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
                    // Single quotes are doubled so the key can sit inside an SQL string literal; a
                    // null key becomes the text null.
                    String label = keys.get(i) == null ? null : keys.get(i).replace("'", "''");
                    bq.updateTable("UPDATE metadata SET standlabel='" + label + "' WHERE id=" + ids.get(i));
                }
                counter++;
                // Failed stands are not counted, so with 4 ids and 1 failure the value ends at
                // 0.75.
                percdone = (double) (counter) / ids.size();
            } else {
                errorcount++;
            }
            // The flag is checked only after a stand is finished, so the current stand is
            // completed before the loop ends.
            if (stop) {
                break;
            }
        }
        return errorcount;
    }

    /**
     * Returns null when the year table has no row for the key, when the represented area is zero
     * or less, or on an SQL or species error; buildStands counts each of these as an error.
     */
    private Stand buildStand(int id, String key, String t_zu, String t_wab, String t_bm) {
        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(modelstandsize);

        // stand width is rounded up to a multiple of 20 m
        double ssqm = 10000 * st.size;
        // For 0.25 ha: 2500 m², sqrt gives 50, 50 / 20 = 2.5, ceil gives 3, so the width is 60 m
        // and the height 2500 / 60 ≈ 41.67 m, keeping the area.
        double swidth = Math.sqrt(ssqm) / 20.0;
        swidth = Math.ceil(swidth) * 20.0;
        double sheight = ssqm / swidth;
        st.addcornerpoint("skid1", 0, 0, 0);
        st.addcornerpoint("skid2", 0, sheight, 0);
        st.addcornerpoint("skid3", swidth, sheight, 0);
        st.addcornerpoint("skid4", swidth, 0, 0);

        String sql1 = "SELECT DatWab_Stj, DatBM_Flaeche FROM " + t_wab + " LEFT JOIN " + t_bm + " ON " + t_wab + "." + idcol + "=" + t_bm + "." + idcol + " WHERE " + t_wab + "." + idcol + "=?";
        // Sums the mixture area per DatZu_HauHilFl group, using only rows of layer '1'; each group
        // becomes one part stand.
        String sql2 = "SELECT DatZu_HauHilFl, sum(DatZu_MischHa) FROM " + t_zu + " WHERE " + t_zu + "." + idcol + "=? AND DatZu_Bestschicht='1' GROUP BY DatZu_HauHilFl";
        System.out.println(sql2);
        int year = 0;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            readCon.setAutoCommit(true);
            stmt = readCon.prepareStatement(sql1);
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            // If there is no row, the stand cannot be built and is counted as an error.
            if (rs.next()) {
                year = rs.getInt("DatWab_Stj");
                st.addYear(year);
                repsize = rs.getDouble("DatBM_Flaeche");
            } else {
                return null;
            }
            if (repsize <= 0) {
                return null;
            }
            rs.close();
            System.out.println(repsize);

            stmt.close();
            stmt = readCon.prepareStatement(sql2);
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            double width_before = 0;
            while (rs.next()) {
                Integer hf = rs.getInt(1);
                double hf_size = rs.getDouble(2);
                System.out.println(hf_size);
                // Each group gets its share of the model stand: with 0.25 ha, a group area of 2
                // and repsize 8, this gives 0.0625 ha, and with a height of 41.67 m a strip 625 /
                // 41.67 = 15 m wide.
                double hf_model_stand_size = modelstandsize * (hf_size / repsize);
                double hf_width = hf_model_stand_size * 10000 / sheight;
                // buildPartStand returns its stand even after an error, so spart is used without a
                // null check.
                Stand spart = buildPartStand(id, key, t_zu, sheight, hf_width, hf_model_stand_size, hf_size, year, hf);

                for (int i = 0; i < spart.ntrees; i++) {
                    Tree t = spart.tr[i];
                    // The group number is added to the tree number because each part stand numbers
                    // its trees from 0; x is moved by the widths of the strips already placed.
                    st.addtreefac(t.code, t.no + "_" + hf, t.age, t.out, t.d, t.h, t.cb, t.cw, t.si,
                            t.x + width_before, t.y, t.z, 0, 0, 0, t.fac);

                }
                // Running x offset; the strips fill the full width only when the group areas add
                // up to repsize.
                width_before += hf_width;
            }

        } catch (SQLException | SpeciesNotDefinedException e) {
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
            return null;
        } finally {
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
        st.descspecies();
        return st;
    }

    /**
     * Returns the stand even when a query or tree generation fails, then with the trees made so
     * far.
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
        // Only rows whose DatZu_BA is 100 or more are read, oldest first; hf is an int, so it goes
        // straight into the SQL text.
        String sql2 = "SELECT * FROM " + t_zu + " WHERE " + idcol + "=? AND DatZu_HauHilFl=" + hf + " AND DatZu_BA >= 100 ORDER by DatZu_Alter DESC";

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            readCon.setAutoCommit(true);
            stmt = readCon.prepareStatement(sql2);
            stmt.setString(1, key);
            rs = stmt.executeQuery();

            int mix;
            while (rs.next()) {
                // mix is set to 0 for each row and nothing here sets another value, so trees are
                // placed with group radius 0.
                mix = 0;

                int species = rs.getInt("DatZu_BA");
                // Codes 330 and 520 are replaced by 331 and 521 before any lookup.
                switch (species) {
                    case 330:
                        species = 331;
                        break;
                    case 520:
                        species = 521;
                        break;
                    default:
                        break;
                }

                int age = rs.getInt("DatZu_Alter");
                double dg = rs.getDouble("DatZu_Durchmesser");
                double hg = rs.getDouble("DatZu_Hoehe");
                double sdi = rs.getDouble("DatZu_BestGrad");
                double ba = rs.getDouble("DatZu_Kreisflaeche");
                double vorr_ha = rs.getDouble("DatZu_VorrHa");
                int lk = rs.getInt("DatZu_LKL");
                // Share of this row in its group area, used to scale basal area, volume and the
                // regeneration count.
                double percentage = rs.getDouble("DatZu_MischHa") / hf_size;
                System.out.println("percentage: " + percentage);
                // The yield class comes from DatZu_LKL and the site index from the yield class.
                double ekl =    sh.getEKLFromLKL(species, lk);
                double si =     sh.getH100(      species, ekl);
                // A negative height or diameter counts as missing and is estimated from age and
                // yield class.
                if (hg < 0) {
                    hg = sh.getHG(species, age, ekl);
                }
                if (dg < 0) {
                    dg = sh.getDGCorrWithHeight(species, age, lk, hg);
                }
                // A tree at least 1.3 m high with no diameter gets one estimated from its height.
                if (hg >= 1.3 && dg <= 0) {
                    dg = sh.getDGCorrWithHeight(species, age, lk, hg);
                }

                if (correctdg && dg >= 7.0) {
                    dg = sh.getRealDG(species, dg);
                }

                // Upper diameter for the generated spread, 25 % above dg.
                double dmax = dg * 1.25;

                // Rows below 7 cm lose basal area and volume, since they are built as regeneration
                // below.
                if (dg < 7.0) {
                    ba = 0;
                    vorr_ha = 0;
                }

                ba = ba * percentage;
                vorr_ha = vorr_ha * percentage;
                // Basal area per hectare is turned into the absolute value for this part stand;
                // volume stays per hectare and is scaled inside generateNormalV.
                ba = ba * st.size;

                // Trees below breast height get no diameter.
                if (hg < 1.3) {
                    dg = 0.0;
                }
                if (dg == 0.0) {
                    mix = 0;
                }

                if (species != 0) {
                    boolean isregeneration = false;
                    if (dg < 7.0) {
                        isregeneration = true;
                    }
                    makeTreesFromFoERow(st, species, age, dg, hg, dmax, ba, si, mix, isregeneration, percentage, vorr_ha, sdi);
                }
            }

            // Renumbers all trees 0 to n-1 so numbers are unique within the part stand across all
            // rows.
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].no = Integer.toString(j);
            }

            st.descspecies();
            // The stand type is taken from the finished species list, so it comes after
            // descspecies.
            st.bt = sh.getStandType(st);
            return st;
        } catch (SQLException e) {
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
            return st;
        } catch (Exception e) {
            Logger.getLogger(NFPFoEStandFactoryVorrHa.class.getName()).log(Level.SEVERE, null, e);
            return st;
        } finally {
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
    }

    /**
     * A row with a dg of 7 cm or more and positive volume is filled by volume; with no volume but
     * positive basal area by a distribution; with neither, generateNormalV gets a zero target and
     * adds no trees. Regeneration rows get a tree count from area, share and stocking.
     */
    private void makeTreesFromFoERow(Stand st, int species, int age, double dg, double hg, double dmax, double ba,
            double si, int mix, boolean isregeneration, double regperc, double vol_ha, double bgrad) throws Exception {
        System.out.println("ba:" + ba + " dg:" + dg + " hg:" + hg + " spec:" + species);

        GenDistribution gdb = new GenDistribution();
        GenerateXY gxy = new GenerateXY();

        if (!isregeneration) {
            if (vol_ha <= 0 && ba > 0) {
                // Above 10 cm a Weibull distribution is used, otherwise all trees share one
                // diameter.
                if (dg > 10) {
                    gdb.weibull(st, species, age, dg, hg, dmax, ba, true);
                } else {
                    gdb.noDist(st, species, age, dg, hg, ba, true);
                }

                // Fills the site index of every tree in the stand still marked -9 or lower,
                // including trees from earlier rows.
                if (si > -9) {
                    for (int j = 0; j < st.ntrees; j++) {
                        if (st.tr[j].si <= -9) {
                            st.tr[j].si = si;
                        }
                    }
                }

                SIofDistrib siod = new SIofDistrib();
                siod.si(st, species, age, dg, hg);

                // Trees without height get one from the uniform height curve plus a normal
                // deviation scaled by the height variation, which falls back to 0.15 when
                // negative. tree.sp is the stand tree's own species object, so dg and hg are
                // written to that object.
                for (int j = 0; j < st.ntrees; j++) {
                    if(st.tr[j].h == 0){
                    Tree tree = new Tree();
                    tree.code = species;
                    tree.sp=st.tr[j].sp;
                    tree.sp.dg=dg;
                    tree.sp.hg=hg;
                    tree.sp.h100=0;
                    tree.sp.d100=0;
                    tree.d=st.tr[j].d;
                    tree.code=st.tr[j].code;
                    tree.sp=st.tr[j].sp;
                    tree.st=st;

                    double th = fi.getValueForTree(tree, tree.sp.spDef.uniformHeightCurveXML);
                    double hv = fi.getValueForTree(tree, tree.sp.spDef.heightVariationXML);
                    if (hv < 0){
                        hv = 0.15;
                    }
                    double ndv = st.random.nextNormal(3);
                    st.tr[j].h= th+hv*ndv;
                    }
                }

            } else {
                generateNormalV(st, species, age, dg, dmax, hg, vol_ha, isregeneration?0:1, si);
            }
            // Applies to every tree in the stand, not only the ones from this row.
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].setMissingData();
            }

            // mix values 1, 2 and 3 give group radii 2, 5 and 10; any other value gives 0.
            switch (mix) {
                case 0:
                    gxy.setGroupRadius(0);
                    break;
                case 1:
                    gxy.setGroupRadius(2);
                    break;
                case 2:
                    gxy.setGroupRadius(5);
                    break;
                case 3:
                    gxy.setGroupRadius(10);
                    break;
                default:
                    gxy.setGroupRadius(0);
                    break;
            }
            // Places the trees of the whole stand.
            gxy.zufall(st);
        }
        else {
            // Example: 0.0625 ha, share 0.5 and stocking 0.8 give 10000 × 0.0625 / 5 × 0.5 × 0.8 =
            // 50 trees; at least 1 tree is kept.
            int ntrees = (int) (10000.0 * st.size / 5.0 * regperc * bgrad);
            if (ntrees < 1) {
                ntrees = 1;
            }
            double h = hg;
            if (h < 0.5) {
                h = 0.5;
            }
            // Cuts the count to the free places in the tree array, so the trees added never
            // overrun it.
            if (st.ntrees + ntrees > st.tr.length) {
                ntrees = st.tr.length - st.ntrees;
                System.err.println("trying to add too much trees stand " + st.standname + " species " + species + " age " + age);
            }
            for (int i = 0; i < ntrees; i++) {
                String nr = Integer.toString(st.ntrees + 1);
                // Crown base is half the height and crown width 2.52 for each regeneration tree.
                st.addtree(species, nr, age, -1, dg, h, h / 2,
                        2.52, -9, -9, -9, 0, 0, 0, 0);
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
     * Adds trees one by one until their volume, weighted by fac, reaches volume_ha times the stand
     * area, the tree array is full, or a tree gets no volume. Heights below 3 m are raised to 3;
     * an unknown species code adds no trees.
     */
    private void generateNormalV(Stand st, int art, int alter, double dg, double dmax, double hg_d, double volume_ha, int layer, double si) throws Exception {
        double hg = hg_d;
        if (hg < 3) {
            hg = 3;
        }
        Species dummyspecies = new Species();
        dummyspecies.spDef = sdm.getByCode(art);
        if (dummyspecies.spDef != null) {
            dummyspecies.spDef.modelRegion = st.modelRegion;
            dummyspecies.dg = dg;
            dummyspecies.hg = hg;

            double vsum = 0.0;
            double volume = volume_ha * st.size;

            boolean stopl = false;
            // After each tree the loop adds that tree's volume times its fac to vsum, then tests
            // the target again.
            for (int ngen = 0; volume > vsum && ngen < st.tr.length && !stopl; ngen++, vsum += st.tr[st.ntrees - 1].v * st.tr[st.ntrees - 1].fac) {
                double nz = st.random.nextNormal() / 3.0;
                // The random factor is a normal deviate divided by 3: with dg 20, dmax 25 and a
                // deviate of 0.9, nz is 0.3 and dgen is 21.5; values below 7 cm are raised to 7.
                double dgen =  dg + (dmax - dg) * nz  ;

                if (dgen < 7.0) {
                    dgen = 7.0;
                }

                String nr = Integer.toString(st.ntrees + 1);

                Tree tree = new Tree();
                tree.code = art;
                tree.sp = dummyspecies;
                tree.d = dgen;
                tree.code = art;
                tree.st = st;
                tree.h = hg;
                // Volume is computed on a temporary tree before the real tree is added, to test
                // whether it overshoots the target.
                tree.v = tree.calculateVolume();

                double vcheck = vsum + tree.v;

                int nbefore = st.ntrees;

                st.addtree(art, nr, alter, -1, dgen, tree.h, -9, -9,
                        -9, -9, -9, -9, 0, 0, 0);

                if (tree.v <= 0) {
                    System.out.println("generating stopped: st, sp, vol: " + st.standname + ", " + art + ", " + tree.v + "-> vsoll :" + volume);
                    stopl = true;
                }
                st.tr[st.ntrees - 1].v = tree.v;
                st.tr[st.ntrees - 1].layer = layer;
                st.tr[st.ntrees - 1].si = si;
                if (vcheck > volume) {
                    // The tree that overshoots is weighted down to fill the target exactly: vsum
                    // 9.5, v 1.0 and target 10 give vcheck 10.5 and fac 1 − 0.5 / 1 = 0.5, so vsum
                    // ends at 10; fac never goes below 1e-8.
                    st.tr[st.ntrees - 1].fac = 1.0 - (vcheck - volume) / st.tr[st.ntrees - 1].v;
                    if (st.tr[st.ntrees - 1].fac < 1.0e-8) {
                        st.tr[st.ntrees - 1].fac = 1.0e-8;
                    }
                }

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
        String[] result = new String[3];
        result[0] = "Zu (Niedersachsen, v2.3):";
        result[1] = "Wab:";
        result[2] = "BM:";
        return result;
    }
}
