/*
 * Builds simulation stands from forest plot inventory tables and stores them through StandQueries.
 * For each plot id in the plot table, buildStand reads the plot's sample radius and tree rows. It
 * expands each tree row into area-weighted records and places them on a circular stand, and
 * buildStands writes each stand with its representation size. initFactory, or the full
 * constructor, must run before building, because it sets the read connection, the writer, the
 * species map and the helper. Once all plots are done, site index values outside (0, 10000] are
 * replaced by the species mean, or by 2000 if the species has no valid value. The volatile stop
 * flag lets forceStop end the plot loop, and progress is read through getPercentageDone.
 */
package plugin;

import Database.BasicQueries;
import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import Helpers.ForestInventoryHelper;

import java.math.BigDecimal;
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

public class BergwaldBIStandFactory implements StandFactory {

    /**
     * Volatile so that a forceStop call from another thread is seen by the loop; it is checked
     * only after a plot, so the current stand is finished and written first.
     */
    private volatile boolean stop = false;
    /**
     * Fraction from 0 to 1 of plots built successfully; failed plots do not advance it, so it can
     * stay below 1 after a full run.
     */
    private double percDone;
    private SpeciesDefMap sdm;
    private Connection readConn;
    private StandQueries write;
    private String modelregion;
    private double modelStandSize;
    private final GenerateXY gxy = new GenerateXY();
    private ForestInventoryHelper sh;

    public BergwaldBIStandFactory() {
    }

    public BergwaldBIStandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.modelStandSize = modelstandsize;
        this.write = write;
        this.readConn = read;
        this.modelregion = modelregion;

        setMetaData(mdm);
    }

    public void setMetaData(MetaDataManager mdm) {

        this.sdm = mdm.getSpeciesDefMap();
        sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    /**
     * Plot ids come from the plot table in sourcetables[0]; the returned array holds only the new
     * table name.
     */
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0]));

        return new String[]{newtablename};
    }

    /**
     * sourcetables[0] is the plot table (plot_id, plot_repsize, plot_radius1) and sourcetables[1]
     * the tree table. Returns how many plots failed to build. With a null writer, stands are still
     * built but nothing is stored and the site index pass is skipped.
     */
    public int buildStands(final String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        stop = false;
        int errorcount = 0;
        percDone = 0;

        // create the tables for the stand and tree data
        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(false);
        }

        int counter = 0;
        for (int id : ids) {
            Stand st = buildStand(id, sourcetables[1], sourcetables[0]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    // standname holds the plot id as text, so parseInt gets the id back for the
                    // metadata row.
                    write.writeMetadata(Integer.parseInt(st.standname), getRepsize(sourcetables[0], id), "metadata");
                }
                counter++;
                // For example, 3 successful stands out of 4 ids gives 0.75.
                percDone = ((double) counter / ids.size());
            } else {
                errorcount++;
            }
            if (stop) {
                break;
            }
        }
        if (write == null) {
            return errorcount;
        }
        BasicQueries bq = new BasicQueries(write.getConnection());
        try {
            // Species that have at least one tree with a site index outside (0, 10000].
            ArrayList<ArrayList<Object>> wrongSi = bq.getDataByStatementAsList("SELECT DISTINCT species FROM tr_" + newtablename + " WHERE si <= 0 OR si > 10000;");
            ArrayList<ArrayList<Object>> goodSi = bq.getDataByStatementAsList("SELECT species, avg(si) FROM tr_" + newtablename + " WHERE si> 0 AND si <= 10000 GROUP BY species ORDER BY species;");
            // Each species with bad values gets the mean of its own valid values, truncated by
            // longValue; a mean of 1834.7 is written as 1834.
            for (ArrayList w : wrongSi) {
                for (ArrayList g : goodSi) {
                    if (w.get(0).equals(g.get(0))) {
                        String sql = "UPDATE tr_" + newtablename + " SET si = " + new BigDecimal(g.get(1)
                                .toString())
                                .longValue() + " WHERE species=" + w.get(0) + " AND (si <= 0 OR si > 10000);";
                        bq.executeSQL(sql);
                        break;
                    }
                }
            }
            // Runs after the per-species pass, so it only reaches species that had no valid value
            // at all.
            String sql = "UPDATE tr_" + newtablename + " SET si = 2000 WHERE si <= 0 OR si > 10000;";
            bq.executeSQL(sql);
        } catch (SQLException ex) {
            // A SQL failure here is logged, and the error count is still returned.
            Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }

        return errorcount;
    }

    public double getPercentageDone() {
        return percDone;
    }

    public void forceStop() {
        stop = true;
    }

    @Override
    public String[] getTablesNeeded() {
        // Labels for the two source tables, in the index order buildStands reads them.
        String[] result = new String[2];
        result[0] = "Plotwerte:";
        result[1] = "Einzelbaumwerte (0.9):";
        return result;
    }

    /**
     * Returns the distinct plot ids; if the query fails, it returns the ids read so far, possibly
     * none.
     */
    private ArrayList<Integer> getIDs(String sourcetable) {
        ArrayList<Integer> ids = new ArrayList<>();

        Statement stmt = null;
        ResultSet rs = null;
        try {
            readConn.setAutoCommit(true);
            stmt = readConn.createStatement();
            rs = stmt.executeQuery("SELECT DISTINCT plot_id FROM " + sourcetable);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        } catch (SQLException e) {
            Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, "", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }

        return ids;
    }

    /**
     * Returns -1 when the plot has no row or the query fails.
     */
    private double getRepsize(String sourcetable, int plotId) {
        double result = -1;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            readConn.setAutoCommit(true);
            stmt = readConn.createStatement();
            rs = stmt.executeQuery("SELECT plot_repsize FROM " + sourcetable + " WHERE plot_id = " + plotId);
            if (rs.next()) {
                result = rs.getDouble(1);
            }
        } catch (SQLException e) {
            Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, "", e);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException e) {
                }
            }
        }

        return result;
    }

    /**
     * Builds one stand for a plot, with metatable as the plot table and sourcetable as the tree
     * table. Returns null on a SQL, number or species error, which buildStands counts as a
     * failure.
     */
    private Stand buildStand(int id, String sourcetable, String metatable) {
        System.out.println("building stand " + id + " ...");
        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);

        st.addsize(modelStandSize);

        double standSize = modelStandSize;
        // Radius in metres of a circle whose area is the stand size in hectares; 0.05 ha is 500
        // m², which gives about 12.62 m.
        double radius = Math.sqrt(standSize * 10000 / Math.PI);
        // The 20 points sit every 18 degrees on a circle centred at (radius, radius), so all
        // coordinates are nonnegative.
        for (int i = 0; i < 20; i++) {
            // corner points on a circle around the stand
            double winkelbogenmass = (i * 360 / 20.0 * Math.PI / 180);
            double exp = radius + (radius * Math.sin(winkelbogenmass));
            double eyp = radius + (radius * Math.cos(winkelbogenmass));
            st.addcornerpoint("Eck" + i, exp, eyp, 0);
        }

        ArrayList<Integer> trees_with_h = new ArrayList<>();
        ArrayList<Double> measured_h = new ArrayList<>();

        try (Statement stmt = readConn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + metatable + " WHERE plot_id = " + id);
            rs.next();

            double standSizeVerjuengung = rs.getDouble("plot_repsize");
            double radiusDerbholz = rs.getDouble("plot_radius1");
            double radiusVerjuengung = rs.getDouble("plot_radius2");
            // Area in m² of the sample circle for the larger trees; it sets how many trees per
            // hectare each sampled tree stands for.
            double sizeDerbholz = radiusDerbholz * radiusDerbholz * Math.PI;
            double sizeVerjuengung = radiusVerjuengung * radiusVerjuengung * Math.PI;
            int standJahr = 2021;

            rs.close();

            st.year = standJahr;
            // Ordered by height, tallest first.
            rs = stmt.executeQuery("SELECT * FROM " + sourcetable + " WHERE plot_id = " + id + " ORDER BY tree_height DESC;");
            st.ntrees = 0;
            st.nspecies = 0;
            int treeAlive = -1;
            int counter = 0;

            while (rs.next()) {
                counter++;
                double treeCw = 0.0;
                int treeId = rs.getInt("tree_id");
                int treeCode = rs.getInt("spec_code");
                int treeAlt = rs.getInt("tree_age");
                double treeDir = rs.getDouble("tree_deg");
                double treeEnt = rs.getDouble("tree_dist");
                double treeD1 = rs.getDouble("tree_dia");
                Object treeHObj = rs.getObject("tree_height");
                // A null or nonpositive height becomes -9. Measured heights are kept by tree id so
                // they can be given to the duplicated records after positioning.
                double treeH = treeHObj == null ? -9 : rs.getDouble("tree_height");
                if (treeH <= 0) {
                    treeH = -9;
                } else {
                    trees_with_h.add(treeId);
                    measured_h.add(treeH);
                }
                double treeCb = -9;
                if (treeCb <= 0) {
                    treeCb = -9;
                }
                // Trees per hectare for one sample tree, times the stand size in hectares. A 500
                // m² circle gives 20/ha, so a 0.05 ha stand gives 1.0 and a 0.25 ha stand gives
                // 5.0.
                double treeFac = (10000.0 / sizeDerbholz * standSize); // Tree-Record staffeln, falls tree_factor > 1.
                int treeAnz = (int) treeFac;
                // Factors below 1 still give one record, which keeps its fractional factor, e.g.
                // 0.4.
                if (treeAnz == 0) {
                    treeAnz = 1;
                }
                // The factor is split evenly over the records; 7.5 becomes 7 records of about
                // 1.071 each, so their sum stays 7.5.
                treeFac = treeFac / (double) treeAnz;
                // extract coordinates from angle/distance
                double winkelbogenmass = (treeDir * Math.PI / 180);
                // The angle is in degrees, measured from the y axis by sin for x and cos for y,
                // and the point is shifted so the plot centre is the stand centre.
                double xp = radius + (treeEnt * Math.sin(winkelbogenmass));
                double yp = radius + (treeEnt * Math.cos(winkelbogenmass));

                // a direction above 360 means no coordinates
                if (treeDir > 360) {
                    xp = -9;
                    yp = -9;
                }
                String treeNo = Integer.toString(treeId);
                if (treeFac > 0) {
                    // Only the first record keeps the measured height and position; the numbered
                    // copies carry -9 and are placed later by gxy.zufall.
                    if (treeD1 >= 7) {
                        for (int i = 0; i < treeAnz; i++) {

                            if (i == 0) {
                                st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, treeD1, treeH, treeCb, treeCw, -9, xp, yp, -9, 0, 0, 0, treeFac);
                            } else {
                                st.addtreefac(treeCode, treeNo + "_" + i, treeAlt, treeAlive, treeD1, -9, -9, treeCw, -9, -9, -9, -9, 0, 0, 0, treeFac);
                            }
                        }
                    } else { // i.e. d < 7
                        // Trees below 7 cm get a diameter derived from height, a crown base of a
                        // third of the height, and no coordinates. Without a height the measured
                        // diameter is kept.
                        double dbhReg = treeH > 0 ? getDbhReg(treeCode, treeH) : (treeD1 > 0 ? treeD1 : -9);
                        for (int i = 0; i < treeAnz; i++) {

                            if (i == 0) {
                                // dbhReg is capped below 7, so these records stay in the
                                // small-tree class.
                                st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, dbhReg, treeH, treeH > 0 ? treeH / 3 : -9, treeCw, -9, -9, -9, -9, 0, 0, 0, treeFac);
                            } else {
                                st.addtreefac(treeCode, treeNo + "_" + i, treeAlt, treeAlive, dbhReg, -9, -9, treeCw, -9, -9, -9, -9, 0, 0, 0, treeFac);
                            }
                        }
                    }
                }
            }
            rs.close();
        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException e) {
            Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, "Error building stand " + st.standname, e);
            return null;
        }

        // Trees with out > 0 are given outtype 1.
        for (int i = st.ntrees - 1; i >= 0; i--) {
            if (st.tr[i].out > 0) {
                st.tr[i].outtype = 1;
            }
        }

        // This runs before random positioning so that gxy.zufall works on the finished, sorted
        // tree list.
        st.sortbyd();
        st.missingData();
        st.descspecies();

        gxy.zufall(st);

        // after positioning, assign the measured heights to the duplicated tree records
        for (int i = 0; i < trees_with_h.size(); i++) {
            int no_p = trees_with_h.get(i);
            double h_p = measured_h.get(i);
            for (int j = st.ntrees - 1; j >= 0; j--) {
                // Copies are recognised by the "_" suffix, and the part before it is the source
                // tree id. The first record has no suffix and already has its height. Copies under
                // 7 cm get a crown base of a third of the height, like their first record.
                if (st.tr[j].no.contains("_")) {
                    String[] split_n = st.tr[j].no.split("_");
                    int no_c = Integer.parseInt(split_n[0]);
                    if (no_p == no_c) {
                        st.tr[j].h = h_p;
                        if (st.tr[j].d < 7) {
                            st.tr[j].cb = st.tr[j].h / 3;
                        }
                    }
                }
            }
        }

        // The stand type is set last, from the completed tree list with positions and heights.
        st.bt = sh.getStandType(st);

        System.out.println("bt done");

        System.out.println("done");
        return st;
    }

    /**
     * Divides height by a height-to-diameter ratio chosen by the hundreds band of the species
     * code; codes of 900 and above keep ratio 1. For example, code 211 with h 5 gives 5 / 1.4 ≈
     * 3.57. Code 100 with h 10 gives 7.81, which is capped to 6.99.
     */
    private double getDbhReg(int code, double h) {
        double hd = 1;
        if (code < 200) {
            hd = 1.28;
        } else if (code >= 200 && code < 300) {
            hd = 1.4;
        } else if (code >= 300 && code < 400) {
            hd = 1.8;
        } else if (code >= 400 && code < 500) {
            hd = 1.2;
        } else if (code >= 500 && code < 600) {
            hd = 0.95;
        } else if (code >= 600 && code < 700) {
            hd = 0.85;
        } else if (code >= 700 && code < 800) {
            hd = 1.1;
        } else if (code >= 800 && code < 900) {
            hd = 0.95;
        }

        double dneu = h / hd;
        if (dneu >= 7) {
            dneu = 6.99;
        }
        return dneu;
    }

}
