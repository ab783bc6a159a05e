/*
 * Builds model stands from two inventory tables, one row per stand and several species rows per
 * stand, and writes each stand with its metadata through the StandQueries writer. For each stand
 * id it lays out a rectangular plot of the model size and reads the stand row, which sets the
 * label, year and represented area. Each species row, oldest first, then becomes either trees
 * drawn until the row's per-hectare volume is reached or evenly spread young trees. The fields
 * repsize, standlabel and idcol carry values between buildStands and buildStand, so stands must be
 * built one after another on one instance.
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

import treegross.base.FunctionInterpreter;
import treegross.base.GenDistribution;
import treegross.base.GenerateXY;
import treegross.base.Species;
import treegross.base.SpeciesDefMap;
import treegross.base.Stand;
import treegross.base.Tree;

public class DefaultFoESTandFactory implements StandFactory {

    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    /**
     * Stand area in hectares given to each new stand; initFactory replaces this default.
     */
    private double modelstandsize = 0.25;
    private String modelregion;
    private boolean correctdg = false;
    private ForestInventoryHelper sh;
    /**
     * repsize and standlabel hold the values of the stand built last; buildStands writes them as
     * metadata right after each build, before the next stand overwrites them.
     */
    private double repsize;
    private String standlabel;
    /**
     * Fraction of ids built successfully so far, from 0 to 1, read through getPercentageDone.
     */
    private double percdone;
    /**
     * Volatile so that a forceStop from another thread is seen by the build loop, which checks it
     * after each stand.
     */
    private volatile boolean stop = false;
    /**
     * Set only by the three-argument buildStands; the queries in buildStand need it, so the
     * list-taking overload fails on every stand if called first on a fresh instance.
     */
    private String idcol;
    private final FunctionInterpreter fi = new FunctionInterpreter();

    public DefaultFoESTandFactory() {
    }

    public DefaultFoESTandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    @Override
    public void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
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
        this.sdm = mdm.getSpeciesDefMap();
        this.sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    /**
     * Ids come from the stands table at index 1, matching the order returned by getTablesNeeded.
     */
    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        idcol = source_id_column;
        this.buildStands(newtablename, sourcetables, getIDs(sourcetables[1], source_id_column));
        return new String[]{newtablename};
    }

    /**
     * Returns each distinct id as an int; on a query error it logs and returns what was collected
     * so far, possibly an empty list.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            readCon.setAutoCommit(true);
            try (Statement stmt = readCon.createStatement()) {

            ResultSet rs;
            String sql = "SELECT DISTINCT " + source_id_column
                    + " FROM " + sourcetable;
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            }
        } catch (SQLException ex) {
            Logger.getLogger(DefaultFoESTandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ids;
    }

    /**
     * Returns the number of ids whose stand could not be built; with a null writer stands are
     * built but not stored.
     */
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        stop = false;
        int errorcount = 0;
        percdone = 0;

        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(true);
        }

        int counter = 0;
        for (Integer id : ids) {
            Stand st = buildStand(id, sourcetables[0], sourcetables[1]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    // The stand name was made from the id with Integer.toString, so parsing it
                    // back gives the same id.
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata", standlabel);
                }
                counter++;
                // Failed stands do not count, so after an error the fraction never reaches 1; with
                // 4 ids and one failure it ends at 0.75.
                percdone = (double) counter / (double) ids.size();
            } else {
                errorcount++;
            }
            // The stand in progress is finished and written before the loop stops.
            if (stop == true) {
                break;
            }
        }
        return errorcount;
    }

    /**
     * Returns the built stand. On any exception the error is logged and null is returned.
     */
    private Stand buildStand(int id, String sourcetable_speciesrows, String table_stands) {

        Stand st = new Stand();

        st.setSDM(sdm);
        st.setModelRegion(modelregion);

        st.standname = Integer.toString(id);
        st.addsize(modelstandsize);

        // Width is the side of a square of the same area rounded up to a multiple of 20 m, and
        // height makes the rectangle keep the area: 0.25 ha gives 2500 m², sqrt 50, width 60,
        // height about 41.67.
        double ssqm = 10000 * st.size;
        double swidth = Math.ceil((Math.sqrt(ssqm)) / 20) * 20;
        double sheight = ssqm / swidth;
        st.addcornerpoint("skid1", 0, 0, 0);
        st.addcornerpoint("skid2", 0, sheight, 0);
        st.addcornerpoint("skid3", swidth, sheight, 0);
        st.addcornerpoint("skid4", swidth, 0, 0);

        String sql1 = "SELECT revf, abt, uabt, ufl, jahr, fl FROM " + table_stands
                + " WHERE " + idcol + "=" + id;
        String sql2 = "SELECT * FROM " + sourcetable_speciesrows
                + " WHERE " + idcol + "=" + id
                + " ORDER by alter DESC";

        try {
            readCon.setAutoCommit(true);
            try (Statement stmt = readCon.createStatement()) {

            ResultSet rs;
            rs = stmt.executeQuery(sql1);
            // The result of next is not checked; with no stand row the following reads throw and
            // the stand is counted as an error.
            rs.next();
            String revf = rs.getString("revf").trim();
            String abt = rs.getString("abt").trim();
            String uabt = rs.getString("uabt").trim();
            int ufl = rs.getInt("ufl");
            String uc = "";
            // Underscores pad revf plus abt to six characters: revf "12" and abt "345" give one
            // underscore, so with uabt "a" the label is "12_345a", and "12_345a_2" when ufl is 2.
            // From six characters up no underscore is added.
            int n_uc = 6 - (revf.length() + abt.length());
            for (int i = 0; i < n_uc; i++) {
                uc += "_";
            }
            standlabel = (revf + uc + abt + uabt);
            if (ufl > 0) {
                standlabel += "_" + ufl;
            }
            st.addYear(rs.getInt("jahr"));
            // Represented area of the stand; the area and volume values of each species row are
            // divided by it to get per-hectare values.
            repsize = rs.getDouble("fl");
            rs = stmt.executeQuery(sql2);
            while (rs.next()) {
                int species = rs.getInt("banr");
                int age = rs.getInt("alter");
                double dg = rs.getDouble("bhd");
                double hg = rs.getDouble("h");
                double dmax = -9;
                int lk = (int) Math.round(rs.getDouble("bon"));
                // Share of the stand for this row, scaled by bgr: afl 0.5, fl 2 and bgr 0.8 give
                // 0.2; it only sets the number of young trees.
                double percentage = rs.getDouble("afl") / repsize;
                double sdi = rs.getDouble("bgr");
                percentage *= sdi;
                double vol_ha = rs.getDouble("v") / repsize;
                // A zero or negative volume becomes -9, which makes generateNormalV add no trees
                // for this row.
                if (vol_ha <= 0) {
                    vol_ha = -9;
                }
                // The value read as bon is rounded and turned into ekl, which yields the site
                // value si and the fallback height.
                double ekl = sh.getEKLFromLKL(species, lk);
                double si = sh.getH100(species, ekl);

                //hg not present or negative is not accepted anymore
                if (hg <= 0) {
                    hg = sh.getHG(species, age, ekl);
                }
                //dg = 0 means the diameter is unknown and a mean diameter has to be chosen
                if (dg <= 0) {
                    dg = sh.getDGCorrWithHeight(species, age, lk, hg);
                }
                // Only diameters of at least 7 are corrected, the same threshold that separates
                // regeneration from grown trees.
                if (correctdg && dg >= 7) {
                    dg = sh.getRealDG(species, dg);
                }
                //dmax is not known and is derived from dg
                if (dmax < 0) {
                    // dmax is -9 on every row, so it is always 1.25 times dg: dg 20 gives 25.
                    dmax = dg * 1.25;
                }

                // Below 1.3 m there is no breast-height diameter, so dg becomes 0 and the row is
                // handled as regeneration.
                if (hg < 1.3) {
                    dg = 0;
                }
                if (dg == 0) {
                    int xy = 0;
                }

                boolean isregeneration = false;
                if (dg < 7) {
                    isregeneration = true;
                }

                // mix is 0 for every row, so grown trees get group radius 0.
                makeTreesFromFoERow(st, species, age, dg, hg, dmax, si, 0, isregeneration, percentage, vol_ha);

            }
            rs.close();
            stmt.close();

            // Trees are renumbered 0, 1, 2 … by array position, replacing the numbers given when
            // they were added.
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].no = Integer.toString(j);
            }

            st.descspecies();

            st.bt = sh.getStandType(st);
            return st;
            }

        } catch (SQLException ex) {
            Logger.getLogger(DefaultFoESTandFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception e) {
            Logger.getLogger(DefaultFoESTandFactory.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    /**
     * Adds the trees of one species row to st: grown rows go to generateNormalV, regeneration rows
     * become a count of identical small trees. Either way gxy.zufall is applied to the whole
     * stand.
     */
    private void makeTreesFromFoERow(Stand st, int species, int age, double dg, double hg, double dmax, double si, int mix, boolean isregeneration, double regperc, double vol_ha) throws Exception {

        GenDistribution dd = new GenDistribution();
        GenerateXY gxy = new GenerateXY();

        if (!isregeneration) {
            generateNormalV(st, species, age, dg, dmax, hg, vol_ha, 1, si);

            // setMissingData runs on every tree of the stand, including trees from earlier rows.
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].setMissingData();
            }

            // Maps mix 0 to 3 to group radii 0, 2, 5 and 10; any other value gives 0 unless it is
            // above 10.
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
            }

            if (mix > 10) {
                gxy.setGroupRadius(mix);
            }

            //...xy random im Bestand verteilen
            gxy.zufall(st);

        } else {

            // One tree per 4 m² of the row's share: 0.25 ha with share 0.2 gives 2500 / 4 * 0.2 =
            // 125 trees. The count is at least 1.
            int ntrees = (int) (st.size * 10000 / 4 * regperc);
            if (ntrees < 1) {
                ntrees = 1;
            }
            double h = hg;
            if (h < 0.5) {
                h = 0.5;
            }

            // The count is cut to the free slots in the tree array so that adding never overruns
            // it.
            if (st.ntrees + ntrees > st.tr.length) {
                ntrees = st.tr.length - st.ntrees;
                System.err.println("trying to add too much trees stand "+st.standname+" species "+species+" age "+age);
            }

            for (int i = 0; i < ntrees; i++) {
                
                    String nr = Integer.toString(st.ntrees + 1);
                    // Height is at least 0.5 and half of it is passed as the next argument.
                    st.addtree(species, nr, age, -1, dg, h, h / 2.0, 2.52, -9, -9, -9, 0, 0, 0, 0);
            }

            gxy.zufall(st);

            // Only trees still holding -9 as site value get si, which can include trees from
            // earlier rows.
            if ( si > -9 ) {
                for (int j = 0; j < st.ntrees; j++) {
                    if (st.tr[j].si <= -9 ) {
                        st.tr[j].si = si;
                    }
                }
            }
        }
    }

    /**
     * Draws trees of one species around dg until their summed volume, weighted by each tree's
     * factor, reaches volume_ha times the stand size or the tree array is full. An undefined
     * species code is reported and adds nothing.
     */
    private void generateNormalV(Stand st, int art, int alter, double dg, double dmax, double hg_d, double volume_ha, int layer, double si) throws Exception {
        double hg=hg_d;
        // The height floor of 3 applies only to the species mean height used by the height
        // functions; hg_d is not used further.
        if(hg<3)hg=3;

        Species dummyspecies = new Species();
        dummyspecies.spDef = sdm.getByCode(art);
        if (dummyspecies.spDef == null) {
            System.out.println("species " + art + " not defined!");
        } else {
            dummyspecies.spDef.modelRegion = st.modelRegion;

            dummyspecies.dg = dg;
            dummyspecies.hg = hg;

            double volume = volume_ha * st.size;
            // With a negative target, as from a -9 volume, the loop ends at once since 0 is not
            // below it.
            for (double vsum = 0; volume > vsum && st.ntrees < st.tr.length;) {
                double nz = st.random.nextNormal() / 3;
                // The normal draw divided by 3 scales the spread towards dmax: dg 20, dmax 25 and
                // a draw of 1.5 give 20 + 5 * 0.5 = 22.5. Values below 7 become 7.
                double dgen = dg + (dmax - dg) * nz; //generate diameters with normal distribution

                if (dgen < 7) {
                    dgen = 7;
                }

                //tree number in the stand
                String nr = Integer.toString(st.ntrees + 1);

                Tree tree = new Tree();
                tree.code = art;
                tree.sp = dummyspecies;
                tree.d = dgen;
                tree.code = art;
                tree.st = st;
                double th = this.fi.getValueForTree(tree, tree.sp.spDef.uniformHeightCurveXML);
                double hv = this.fi.getValueForTree(tree, tree.sp.spDef.heightVariationXML);
                // A negative height variation from the species definition is replaced by 0.15.
                if (hv < 0) {
                    hv = 0.15;
                }
                double ndv = st.random.nextNormal(3);
                tree.h = th + hv * ndv;
                tree.v = tree.calculateVolume();
                double vcheck = vsum + tree.v;

                st.addtree(art, nr, alter, -1, dgen, tree.h, -9, -9, -9, -9, -9, -9, 0, 0, 0);
                st.tr[st.ntrees - 1].v = tree.v;
                st.tr[st.ntrees - 1].layer = layer;
                st.tr[st.ntrees - 1].si = si;
                
                //reduce the factor of the last tree so the target volume is not exceeded
                if(vcheck>volume){
                    // The last tree's factor keeps the exact target: target 100, sum 98 and tree
                    // volume 4 give 102, so the factor is 1 - 2/4 = 0.5 and the sum becomes 100.
                    // The factor is at least 0.01.
                    st.tr[st.ntrees - 1].fac=1-(vcheck-volume)/st.tr[st.ntrees - 1].v;
                    if(st.tr[st.ntrees - 1].fac<0.01)st.tr[st.ntrees - 1].fac=0.01;
                }
                
                vsum += st.tr[st.ntrees - 1].v * st.tr[st.ntrees - 1].fac;
                
                
            }
        }
    }

    @Override
    public double getPercentageDone() {
        return percdone;
    }

    /**
     * Index 0 is the species row table and index 1 the stands table, the order buildStands reads.
     */
    @Override
    public String[] getTablesNeeded() {
        String[] result = new String[2];
        result[0] = "Baumartenzeilen";
        result[1] = "Unterflaechen";
        return result;
    }
}
