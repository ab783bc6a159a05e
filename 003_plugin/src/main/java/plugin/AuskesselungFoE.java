package plugin;

import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import Helpers.ForestInventoryHelper;
import Helpers.Yieldtable;
import Helpers.YieldtableRow;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.FunctionInterpreter;
import treegross.base.GenerateXY;
import treegross.base.Species;
import treegross.base.SpeciesDefMap;
import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Reads FoE like data from a table and converts it to our internal stand data
 * format. Input data is based on dg and age per species, trees are generated
 * with normally distributed diameters, a missing hg is estimated from the
 * yield table.
 *
 */
public class AuskesselungFoE implements StandFactory {

    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    private ForestInventoryHelper sh;
    private String modelregion;
    private String idcol;
    private String standLable;
    private final FunctionInterpreter fi = new FunctionInterpreter();
    private final Yieldtable yt = new Yieldtable();
    private final GenerateXY gXy = new GenerateXY(false, 0, 0);
    private double targetSizeHa = 0.5;
    private volatile boolean stop;
    private double percDone;

    @Override
    /**
     *
     * @param read connection to db with data for this stand
     * @param write connection to db to write stand data or null
     * @param modelstandsize size of stands to create in ha
     * @param modelregion model region of the stands
     * @param correctdg not used here
     * @param mdm meta data manager instance
     */
    public void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        this.readCon = read;
        targetSizeHa = modelstandsize;
        this.modelregion = modelregion;
        setMetaData(mdm);
    }

    @Override
    public void setMetaData(MetaDataManager mdm) {
        sdm = mdm.getSpeciesDefMap();
        // read yieldtable for ekl,si,hg ...
        sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    @Override
    /**
     *
     * @param newtablename name of the tables to write the stand data to
     * @param sourcetables name of the tables to use for input data
     * @param source_id_column name of the stand id column
     * @return name of the created table
     */
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        idcol = source_id_column;
        // Stand ids come from the first source table only.
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0], source_id_column));

        return new String[]{newtablename};
    }

    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        stop = false;
        int errorcount = 0;
        percDone = 0;
        // With write null, stands are built but nothing is stored.
        if (write != null) { // create tables only if needed
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(true);
        }

        int counter = 0;
        for (Integer id : ids) { // for all stand ids
            Stand st = buildStand(id, sourcetables[0]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    write.writeMetadata(Integer.parseInt(st.standname), 1.0, "metadata", standLable);
                }
                counter++;
                // Progress advances only for stands that were built.
                percDone = counter / (double) ids.size();
            } else {
                errorcount++;
            }
            // A forced stop takes effect after the current stand is finished.
            if (stop) {
                break; // for forced stops
            }
        }
        return errorcount;
    }

    @Override
    /**
     *
     * @return percentage done
     */
    public double getPercentageDone() {
        return percDone;
    }

    @Override
    public void forceStop() {
        stop = true;
    }
    
    @Override
    public String[] getTablesNeeded() {
        return new String[]{"beta 0.7 table with FoE like data (dg age etc)"};
    }

    private Stand buildStand(int id, String sourceTable) {
        Stand st = new Stand();
        st.random.setRandomType(12);
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(targetSizeHa);
        // The stand is a square of the target area. For example, 0.5 ha gives 5000 m² and a side
        // of 70.71 m.
        double ssqm = 10000.0 * st.size;
        double swidth = Math.sqrt(ssqm);
        double sheight = swidth;
        double nCropHa = 0;

        // define stand edges:
        st.addcornerpoint("c1", 0.0, 0.0, 0.0);
        st.addcornerpoint("c2", 0.0, sheight, 0.0);
        st.addcornerpoint("c3", swidth, sheight, 0);
        st.addcornerpoint("c4", swidth, 0.0, 0.0);

        // get year
        String sql1 = "SELECT DISTINCT jahr, mit_zbaum FROM " + sourceTable + " WHERE " + idcol + "=" + id;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            readCon.setAutoCommit(true);
            stmt = readCon.createStatement();
            rs = stmt.executeQuery(sql1);
            if (!rs.next()) {
                return null;
            }
            int year = rs.getInt("jahr");
            boolean withCrop = rs.getBoolean("mit_zbaum");

            String sql2 = "SELECT * FROM " + sourceTable + " WHERE " + idcol + "=" + id;
            if (withCrop) {
                // With crop trees only rows flagged zbaum or fuell are used, otherwise rows
                // flagged gesamt.
                sql2 += " AND (zbaum OR fuell)";
            } else {
                sql2 += " AND gesamt";
            }
            // Oldest rows are generated first, so they get the lowest tree numbers.
            sql2 += " ORDER by alter DESC";

            // standLable is a field. buildStands reads it for the metadata of the stand just
            // built, so it must be set here, before that write.
            standLable = id + "_" + year;
            st.addYear(year);
            // for each row > create trees!
            rs.close();
            rs = stmt.executeQuery(sql2);
            while (rs.next()) {
                int species = rs.getInt("code");
                int age = rs.getInt("alter");
                double dg = rs.getDouble("dg");
                double dmax = rs.getDouble("dmax");
                double hg = rs.getDouble("hg");
                double h100 = rs.getDouble("h100");
                double nHa = rs.getDouble("n_ha");
                boolean cropTree = rs.getBoolean("zbaum");
                if (cropTree) {
                    nCropHa += nHa;
                }
                double ekl;
                YieldtableRow ytr = yt.getRow(species, age, hg, h100);
                if (ytr != null) {
                    ekl = yt.getRow(species, age, hg, h100).getEkl();
                } else {
                    // Without a matching yield table row, ekl 1.5 is assumed.
                    ekl = 1.5;
                    System.out.println("ytr is null: " + species + " " + age + " " + hg + " " + h100);
                }
                double si = sh.getH100(species, ekl);

                // hg <= 0 counts as missing.
                if (hg <= 0) { // guess hg from the yield table
                    hg = sh.getHG(species, age, ekl);
                }
                // A negative dmax counts as missing. For example, dg 20 gives dmax 25.
                if (dmax < 0) {
                    dmax = dg * 1.25;
                }
                if (hg < 1.3) { // no diameter for trees lower than breast height
                    dg = 0;
                }

                makeTreesFromFoERow(st, species, age, dg, hg, dmax, si, nHa, cropTree);
            }
            // after all trees are created: update tree numbers:
            for (int j = 0; j < st.ntrees; j++) {
                st.tr[j].no = Integer.toString(j);
            }

            st.missingData();  // initialise all tree data

            boolean zTreesOnRaster = true;
            // Crop count for the modelled area. For example, 100 crop trees per ha on 0.5 ha gives
            // 50.
            zufall(st, withCrop, nCropHa*st.size, getAuskesselungsR(withCrop, nCropHa), zTreesOnRaster);

            st.descspecies();  // store species list in stand!
            st.bt = sh.getStandType(st);// store in stand
        } catch (SQLException ex) {
            // Errors are logged, and no stand is returned.
            Logger.getLogger(DefaultFoESTandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (Exception ex) {
            Logger.getLogger(DefaultFoESTandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    Logger.getLogger(AuskesselungFoE.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    Logger.getLogger(AuskesselungFoE.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        return st;
    }

    /**
     * Always 1.5, whatever the arguments.
     */
    private double getAuskesselungsR(boolean withCrop, double nCropHa) {
        double rAuskesselung = 1.5; // TODO: make dependend on parameter ncrop / ha
        return rAuskesselung;
    }

    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            readCon.setAutoCommit(true);
            try (Statement stmt = readCon.createStatement();
                    ResultSet rs = stmt.executeQuery("SELECT DISTINCT " + source_id_column + " FROM " + sourcetable + " ORDER BY " + source_id_column)) {
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(DefaultFoESTandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ids;
    }

    private void makeTreesFromFoERow(Stand st, int species, int age, double dg, double hg, double dmax, double si,
            double nHa, boolean cropTrees) throws Exception {
        generateNormalN(st, species, age, dg, dmax, hg, nHa, 1, si, cropTrees);

        // initialise missing tree data
        for (int j = 0; j < st.ntrees; j++) {
            st.tr[j].setMissingData();
        }
    }

    /**
     * Creates trees for one table row until their summed fac covers number_ha times the stand
     * size. The row is skipped if the species code is unknown or the stand's tree limit would be
     * exceeded.
     */
    private void generateNormalN(Stand st, int art, int alter, double dg, double dmax, double hg_d, double number_ha, int layer, double si, boolean cropTree) throws Exception {
        int ct = cropTree ? 1 : 0;
        double hg = hg_d;
        Species dummyspecies = new Species();
        dummyspecies.spDef = sdm.getByCode(art);
        if (dummyspecies.spDef != null) {
            System.out.println(dummyspecies.spDef.code + ": " + dummyspecies.spDef.crownwidthXML.getFunctionText());
            dummyspecies.spDef.modelRegion = st.modelRegion;
            dummyspecies.dg = dg;
            dummyspecies.hg = hg;
            double nsum = 0;

            double number = number_ha * st.size;
            // All or nothing: a row that would exceed maxStandTrees adds no trees at all.
            if (number + st.ntrees > st.maxStandTrees) {
                System.err.println("max tree number would be reached! nothing done:" + st.standname + " -> " + st.ntrees + " " + number + " " + st.maxStandTrees);
                return;
            }
            // calculate sd for generating normal distributed random numbers
            double diff = dmax - dg;
            // Below 10 cm dg the spread is fixed at 1 cm instead of dmax - dg.
            if (dg < 10.0) {
                diff = 1.0; // hard to change dg...
            }

            // number trees
            int maxDT = 20; // defines maximum of tree diameter tries to get a normal distributed tree which is acceptable
            // Also stops when the tree array is full, even if the number is not reached.
            while (number > nsum && st.ntrees < st.tr.length) {
                // get dg distributed like dg +/- (dmax - dg)
                double dgen = 0.0;
                int dtCount = 0;
                // Retries up to 20 times for a diameter of at least 1 cm. With dg 0 (below breast
                // height) every try gives less than 1 cm, and the floor of 0.001 below applies.
                while (dgen < 1.0 && dtCount < maxDT) {
                    double nz = st.random.nextNormal(1.0);
                    // Draws outside +/-1 sd become 0, so diameters stay within dg +/- diff. For
                    // example, dg 20 and dmax 25 give 15 to 25 cm.
                    if (nz > 1.0 || nz < -1.0) {
                        nz = 0.0; // do not use values out of bounds
                    }
                    dgen = dg + diff * nz;
                    dtCount++;
                }
                if (dgen < 0.001) {
                    dgen = 0.001;
                }

                String nr = Integer.toString(st.ntrees + 1);
                Tree tree = new Tree();
                tree.code = art;
                tree.sp = dummyspecies;
                tree.d = dgen;
                tree.code = art;
                tree.st = st;
                double th = fi.getValueForTree(tree, tree.sp.spDef.uniformHeightCurveXML);

                // variation of the height around the uniform height curve
                double hv = fi.getValueForTree(tree, tree.sp.spDef.heightVariationXML);
                // A negative height variation is replaced by 0.15.
                if (hv < 0.0) {
                    hv = 0.15;
                }
                double ndv = st.random.nextNormal(1.0);
                tree.h = th + hv * ndv; // TODO: lib.newnormal
                
                tree.v = tree.calculateVolume();

                st.addtree(art, nr, alter, -1, dgen, tree.h, -9, -9, -9.0, -9, -9, -9, ct, 0, 0);
                // addtree appends, so the new tree is at ntrees - 1.
                st.tr[st.ntrees - 1].v = tree.v;
                st.tr[st.ntrees - 1].layer = layer;
                st.tr[st.ntrees - 1].si = si;

                // the last tree only represents the remaining number
                if (nsum + 1.0 > number) {
                    st.tr[st.ntrees - 1].fac = (number - nsum);
                    if (st.tr[st.ntrees - 1].fac < 0.0001) {
                        st.tr[st.ntrees - 1].fac = 0.0001;
                    }
                }
                nsum += st.tr[st.ntrees - 1].fac;
            }
        } else {
            System.out.println("species " + art + " not defined!");
        }
    }

    /**
     * Places crop trees first, by raster or by spacing, then all other trees around them. Stands
     * without crop trees are placed entirely by GenerateXY.
     */
    private void zufall(Stand st, boolean hasCrop, double nCrop, double rAuskesselung, boolean zOnRaster) {
        if (hasCrop) {
            // if the random is turned off a random type is set temporarily,
            // the previous random type is restored afterwards.
            int oldRandom = st.random.getRandomType();
            // Placement needs random draws. If randomness is off, type 11 is set for the placement
            // and the previous type is restored afterwards.
            if (!st.random.randomOn) {
                st.random.setRandomType(11);
            }
            if (zOnRaster) {
                // The raster is filled in tree number order, which follows row order in the query
                // (oldest age first).
                st.sortbyNo(); // same order as tree numbers
                zufallZTreesRasterOnSuare(st, nCrop);
            } else {
                zufallZTrees(st, rAuskesselung);
            }
            // Remaining trees are placed in diameter order.
            st.sortbyd();
            zufallRemainingTrees(st, rAuskesselung, true, true);
            

            if (oldRandom != st.random.getRandomType()) {
                st.random.setRandomType(oldRandom);
            }
        } else {
            gXy.zufall(st);
        }
    }

    private void zufallZTreesRasterOnSuare(Stand st, double nCrop) {
        double ymin = Double.POSITIVE_INFINITY;
        double xmin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        int i;

        for (i = 0; i < st.ncpnt; i++) {
            if (st.cpnt[i].x < xmin) {
                xmin = st.cpnt[i].x;
            }
            if (st.cpnt[i].y < ymin) {
                ymin = st.cpnt[i].y;
            }
            if (st.cpnt[i].x > xmax) {
                xmax = st.cpnt[i].x;
            }
            if (st.cpnt[i].y > ymax) {
                ymax = st.cpnt[i].y;
            }
        }
        double diffX = xmax - xmin;
        double diffY = ymax - ymin;

        // Grid spacing from the planned crop number. For a 70.71 m square and nCrop 50:
        // ceil(sqrt(50)) = 8, so the spacing is 8.84 m in both directions.
        double offsetY = diffY / Math.ceil(Math.sqrt(nCrop));
        double offsetX = offsetY; // TODO: depending on how many exactly fit into x and y, offset X might be larger or smaller than offsetY

        double offsetXLastRow = offsetX; // the last row is distributed over the whole width with the remaining number of crop trees

        int nCropS = 0;
        for (i = 0; i < st.ntrees; i++) {
            if (st.tr[i].crop) {
                nCropS++;
            }
        }

        // nCropS counts the generated crop trees, which can differ from nCrop. With 50 crop trees
        // and nX 8, nY = 7. Since 7 < 8, rows are spread to 70.71 / 7 = 10.10 m.
        int nX = (int) Math.floor(diffX / offsetX);
        int nY = (int) Math.ceil((double) nCropS / (double) nX);
        if (nY < nX) {
            offsetY = diffY / nY;
        }

        System.out.println(st.standname + ": ox" + offsetX + " oy" + offsetY + " ncs" + nCropS + " nc" + nCrop + " nx" + nX + " ny" + nY);

        // Example: 50 % 8 = 2 trees are left for the last row, and they get 70.71 / 2 = 35.36 m
        // spacing.
        double lastRowN = (double) nCropS % (double) nX;
        if (lastRowN > 0 && lastRowN < nX) {
            offsetXLastRow = diffX / lastRowN;
            System.out.println("number trees last row: " + lastRowN + " offsetLastRow: " + offsetXLastRow + "diffX " + diffX);
        }

        double x = offsetX * 0.5;
        double y = offsetY * 0.5;

        // TODO: parameter for +/- zufall
        double fac = Math.min(1.0, offsetX * 0.5);
        int yRowCount = 1;
        for (i = 0; i < st.ntrees; i++) {
            // A tree counts as unplaced while both coordinates are <= 0. Only such crop trees are
            // set here.
            if ((st.tr[i].x <= 0 && st.tr[i].y <= 0) && st.tr[i].crop) {
                st.tr[i].x = x + st.random.nextNormal(1.0) * fac;
                st.tr[i].y = y + st.random.nextNormal(1.0) * fac;

                // increase   
                x += offsetX;
                // The row wraps once x reaches the width. From row nY on, the wider last-row
                // spacing is used.
                if (x >= diffX) {
                    yRowCount++;
                    if (yRowCount == nY) {
                        offsetX = offsetXLastRow;
                    }
                    x = offsetX * 0.5;
                    y += offsetY;
                }
            }
        }
    }

    private void zufallZTrees(Stand st, double rAuskesselung) {
        double ymin = Double.POSITIVE_INFINITY;
        double xmin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        int i;

        for (i = 0; i < st.ncpnt; i++) {
            if (st.cpnt[i].x < xmin) {
                xmin = st.cpnt[i].x;
            }
            if (st.cpnt[i].y < ymin) {
                ymin = st.cpnt[i].y;
            }
            if (st.cpnt[i].x > xmax) {
                xmax = st.cpnt[i].x;
            }
            if (st.cpnt[i].y > ymax) {
                ymax = st.cpnt[i].y;
            }
        }
        double diffX = xmax - xmin;
        double diffY = ymax - ymin;
        double xg = 0.0, yg = 0.0;

        // After 100 failed draws the last drawn point is accepted anyway.
        double maxtry = 100;
        for (i = 0; i < st.ntrees; i++) {
            if ((st.tr[i].x <= 0 && st.tr[i].y <= 0) && st.tr[i].crop) {
                double ntry = 0.0;
                while (true) {
                    // generate random number
                    xg = xmin + st.random.nextUniform() * diffX;
                    yg = ymin + st.random.nextUniform() * diffY;

                    // check distance
                    int ic = 0;
                    for (int j = 0; j < st.ntrees; j++) {
                        // Compared only with trees already placed (both coordinates > 0) whose out
                        // is negative. Clearance is half the summed crown widths plus
                        // rAuskesselung, e.g. cw 6 and 8 with r 1.5 give 8.5 m.
                        if (j != i && (st.tr[j].x > 0 && st.tr[j].y > 0) && st.tr[j].out < 0) {
                            ic = 0;
                            double e = Math.sqrt(Math.pow((xg - st.tr[j].x), 2) + Math.pow((yg - st.tr[j].y), 2));
                            if (e < ((st.tr[i].cw + st.tr[j].cw) * 0.5 + rAuskesselung)) {
                                ic = 1;
                                break;
                            }
                        }
                    }
                    ntry += 1.0;
                    // accept the point if it is valid or the maximum number of tries is reached
                    if (pnpolyRect(xg, yg, xmin, ymin, xmax, ymax) && ic != 1 || !(ntry < maxtry)) {
                        st.tr[i].x = xg;
                        st.tr[i].y = yg;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Distributes all non crop trees within a stand randomly. Sets their x,y
     * within the rectangle spanned by the stand's corner points.
     *
     * TODO: minimum distance for non crop trees (r for 10 cm diameter trees).
     *
     * @param strict True if set stand to fail if a tree location cannot be
     * found where it is not interfering with interference radius around a
     * crop tree. If false all remaining trees will still be randomly placed
     * (maybe there will be overlaps).
     *
     */
    public void zufallRemainingTrees(Stand st, double rK, boolean strict, boolean retry) {

        double ymin = Double.POSITIVE_INFINITY;
        double xmin = Double.POSITIVE_INFINITY;
        double ymax = Double.NEGATIVE_INFINITY;
        double xmax = Double.NEGATIVE_INFINITY;
        int i;

        for (i = 0; i < st.ncpnt; i++) {
            if (st.cpnt[i].x < xmin) {
                xmin = st.cpnt[i].x;
            }
            if (st.cpnt[i].y < ymin) {
                ymin = st.cpnt[i].y;
            }
            if (st.cpnt[i].x > xmax) {
                xmax = st.cpnt[i].x;
            }
            if (st.cpnt[i].y > ymax) {
                ymax = st.cpnt[i].y;
            }
        }
        double diffX = xmax - xmin;
        double diffY = ymax - ymin;

        int maxtry = 150; //parameter

        boolean failed = false;

        for (i = 0; i < st.ntrees; i++) {
            // distribute only non yet placed non crop trees
            if ((st.tr[i].x < 0 && st.tr[i].y < 0) && !st.tr[i].crop) {
                
                double yg = -9;
                double xg = -9;
                int ntry = 0;
                boolean found = false;
                while (!found && ntry < maxtry) {
                    ntry++;
                    xg = xmin + st.random.nextUniform() * diffX;
                    yg = ymin + st.random.nextUniform() * diffY;

                    // 1. to close to a crop tree        
                    if (toCloseToCropTree(st, xg, yg, st.tr[i].cw, rK)
                            // 2. the point is not inside of the border polygon
                            || !pnpolyRect(xg, yg, xmin, ymin, xmax, ymax)) {
                        continue;
                    }
                    // all criteria pass so far: is this point far enough to another, already placed non crop tree?
                    found = true;
                    for (int j = 0; j < st.ntrees; j++) {
                        if (j != i && st.tr[j].x >= 0 && st.tr[j].y >= 0 && st.tr[j].out < 0 && !st.tr[j].crop) {
                            double e = Math.sqrt(Math.pow(xg - st.tr[j].x, 2) + Math.pow(yg - st.tr[j].y, 2));
                            // With diameters in cm, this is half the summed diameters in m, so
                            // stems may not overlap. For 30 and 40 cm the minimum is 0.35 m.
                            if (e < (st.tr[i].d + st.tr[j].d) / 200) {
                                found = false;
                                break;
                            }
                        }
                    }
                }
                // if strict and failed (no position found): mark this as failed since also 
                // remaining trees are now more likely not to be found
                if (!found && strict) {
                    failed = true;
                } else {
                    // no fail -> use the found position for this tree
                    st.tr[i].x = xg;
                    st.tr[i].y = yg;
                }
            }
        }

        // The single retry uses 70% of the radius and is non strict, so every remaining tree gets
        // its last drawn point. For example, 1.5 becomes 1.05.
        if (failed && retry) {
            // try again with a lower r around the crop trees
            zufallRemainingTrees(st, rK * 0.70, false, false);
        }
    }

    /**
     * @param st the stand
     * @param tX x of the test point
     * @param tY y of the test point
     * @param tCw crown diameter (currently not used)
     * @param rK radius around the crop trees
     * @return true if there is a crop tree within the threshold radius 1 + rK
     */
    private boolean toCloseToCropTree(Stand st, double tX, double tY, double tCw, double rK) {
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].crop) {
                double e = Math.sqrt(Math.pow(st.tr[i].x - tX, 2) + Math.pow(st.tr[i].y - tY, 2));
                if (e < 1.0 + rK) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean pnpolyRect(double x, double y, double xmin, double ymin, double xmax, double ymax) {
        return x >= xmin && x <= xmax && y >= ymin && y <= ymax;
    }
}
