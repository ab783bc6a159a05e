/*
 * Builds circular-plot stands from two tables joined on the chosen ID column: sourcetables[0]
 * gives each plot's represented area and year, and sourcetables[1] gives the tree rows. Each stand
 * gets the fixed model size as a circle. Each tree is placed from its direction in gon and its
 * distance, and each record is expanded into as many copies as its per-hectare factor times the
 * stand size allows. The repsize read by buildStand is kept in a field until buildStands writes it
 * as metadata, so for each ID the two steps run in that order. Progress and the stop flag are
 * shared with getPercentageDone and forceStop.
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

public class ThueringenTest implements StandFactory {
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    private double modelstandsize = 0.25;
    private String modelregion;
    private ForestInventoryHelper sh;
    /**
     * Set by buildStand and read right after it by buildStands for the metadata row, so the value
     * written belongs to the stand just built.
     */
    private double repsize;
    private double percdone;
    /**
     * volatile so a forceStop call from another thread reaches the build loop, which checks it
     * after each stand.
     */
    private volatile boolean stop = false;
    private String source_id_column;
    private double fact_13;
    private double fact_6;
    private final GenerateXY gxy = new GenerateXY();

    public ThueringenTest() {

    }

    public ThueringenTest(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {

        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);

    }

    /**
     * Must run before building: a no-argument construction leaves both circle factors at 0 and sdm
     * and sh unset until this is called.
     */
    public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        // trees per ha represented by one tree on a 13 m / 6 m radius circle
        fact_13 = 18.834904507916608;
        fact_6 = 88.41941282883074;
        this.write = write;
        this.readCon = read;
        this.modelstandsize = modelstandsize;
        this.modelregion = modelregion;
        setMetaData(mdm);
    }

    @Override
    public void forceStop() {
        this.stop = true;
    }

    @Override
    public void setMetaData(MetaDataManager mdm) {
        sdm = mdm.getSpeciesDefMap();
        sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        this.source_id_column = source_id_column;
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0], source_id_column));
        return new String[]{newtablename};
    }

    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        try {
            readCon.setAutoCommit(true);
            Statement stmt = readCon.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT DISTINCT " + source_id_column + " FROM " + sourcetable);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger(NDSBIStandFactory.class.getName()).log(Level.SEVERE, "", ex);
        }
        return ids;
    }

    /**
     * Returns how many IDs yielded no stand. Without a writer, stands are built but not stored.
     * The metadata area is repsize from the plot table, not the stand's model size.
     */
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        this.stop = false;
        int errorcount = 0;
        int counter;
        percdone = 0;
        Stand st;
        if (write != null) {
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            write.makeTableMetadata(false);
        }
        counter = 0;
        for (Integer id : ids) {

            // The argument order is swapped: tree rows come from sourcetables[1] and plot data
            // from sourcetables[0].
            st = buildStand(id, sourcetables[1], sourcetables[0]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
                }
                counter++;
                // Only successful stands count toward progress, so failures keep it below 1.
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

    private Stand buildStand(int id, String sourcetable, String metatable) {
        System.out.println("building stand " + id + " ...");
        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(modelstandsize);
        double standSize = modelstandsize;
        //all Bäume sitzen auf der Kreisfläche
        double radius = (Math.sqrt(standSize * 10000 / Math.PI));
        //Eckpunkte = 20 um die Kreisfläche anzugeben
        for (int i = 0; i < 20; i++) {
            // Steps of 18 degrees; i = 5 gives 90 degrees, so that point lies at (2·radius,
            // radius).
            double winkelbogenmass = i * 360 / 20.0 * Math.PI / 180;
            double exp = radius + radius * Math.sin(winkelbogenmass);
            double eyp = radius + radius * Math.cos(winkelbogenmass);
            st.addcornerpoint("Eck" + Integer.toString(i), exp, eyp, 0);
        }
        try (Statement stmt = readCon.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT repsize_ha, jahr FROM " + metatable + " WHERE " + this.source_id_column + " = " + id);
            rs.next();
            this.repsize = rs.getDouble("repsize_ha");
            int standJahr = rs.getInt("jahr");
            rs.close();
            st.year = standJahr;
            rs = stmt.executeQuery("SELECT * FROM " + sourcetable + " WHERE " + this.source_id_column + " = " + id);
            st.ntrees = 0;
            st.nspecies = 0;
            int counter = 0;
            int treeid, treeCode, treeAlt, treeAlive, treeAnz;
            double xp, yp, treeD1, treeD2, treeEnt, treeFac, treeH, treeCb, treeGon, winkelbogenmass;
            ArrayList<Integer> trees_with_h = new ArrayList<Integer>();
            ArrayList<Double> measured_h = new ArrayList<Double>();
            while (rs.next()) {
                counter++;
                treeid = rs.getInt("baumid");
                treeCode = rs.getInt("bart");
                treeAlt = rs.getInt("alter");
                treeGon = rs.getDouble("richt");
                // abst is divided by 100, while bhd, bhdkreuz, hoehe and kronenans are divided by
                // 10, so a bhd of 312 becomes 31.2.
                treeEnt = rs.getDouble("abst") / 100;
                treeD1 = rs.getDouble("bhd") / 10;
                treeD2 = rs.getDouble("bhdkreuz") / 10;
                treeH = rs.getDouble("hoehe") / 10;
                // A height of zero or below becomes -9. Measured heights are remembered by tree ID
                // so they can be copied to that tree's duplicates later.
                if (treeH <= 0) {
                    treeH = -9.0;
                } else {
                    trees_with_h.add(treeid);
                    measured_h.add(treeH);
                }
                treeCb = rs.getDouble("kronenans") / 10;
                if (treeCb <= 0) {
                    treeCb = -9.0;
                }
                treeAlive = -1;
                //codes x00 are mapped to x11 and get the inventory year
                switch (treeCode) {
                    case 100:
                        treeCode = 111;
                        treeAlive = standJahr;
                        break;
                    case 200:
                        treeCode = 211;
                        treeAlive = standJahr;
                        break;
                    case 300:
                        treeCode = 311;
                        treeAlive = standJahr;
                        break;
                    case 400:
                        treeCode = 411;
                        treeAlive = standJahr;
                        break;
                    case 500:
                        treeCode = 511;
                        treeAlive = standJahr;
                        break;
                    case 600:
                        treeCode = 611;
                        treeAlive = standJahr;
                        break;
                    case 700:
                        treeCode = 711;
                        treeAlive = standJahr;
                        break;
                    case 800:
                        treeCode = 811;
                        treeAlive = standJahr;
                        break;
                    default:
                        break;
                }

                // When a cross diameter exists the mean is used, including for the class choice
                // below: 31.2 and 29.6 give 30.4, which takes the 13 m factor.
                if (treeD2 > 0) {
                    treeD1 = (treeD1 + treeD2) / 2.0;
                }
                //trees with d>=30cm use the 13 m circle factor, smaller ones the 6 m circle factor
                if (treeD1 >= 30) {
                    treeFac = this.fact_13 * standSize;
                } else {
                    treeFac = this.fact_6 * standSize;
                }
                // Whole copies come from truncating the factor. At 0.25 ha a tree in the 13 m
                // class gives 18.83 × 0.25 ≈ 4.71, so 4 copies of about 1.18 each; a tree in the 6
                // m class gives 22.10, so 22 copies of about 1.005. The copies' factors add back
                // up to the untruncated value.
                treeAnz = (int) treeFac;
                // At 0.01 ha, for example, 0.19 truncates to 0, and the single copy then carries
                // the factor 0.19 alone.
                if (treeAnz == 0) { // at least one tree per record
                    treeAnz = 1;
                }

                // spread the factor over the copies of the tree
                treeFac /= treeAnz;
                // calculate the trees position by using gon and distance
                winkelbogenmass = treeGon * Math.PI / 200;
                // A circle has 400 gon and 100 gon points along +x: a tree 5 m away at 100 gon
                // lands at (radius + 5, radius), and at 200 gon it lands at (radius, radius - 5).
                xp = radius + treeEnt * Math.sin(winkelbogenmass);
                yp = radius + treeEnt * Math.cos(winkelbogenmass);
                // Directions above 400 gon get no position and are marked with -9, -9.
                if (treeGon > 400) {
                    xp = -9;
                    yp = -9;
                }
                String treeNo = Integer.toString(treeid);
                //skip trees with treefac <= 0
                if (treeFac > 0) {
                    // only trees with d >= 7cm are added
                    if (treeD1 >= 7) {
                        // Records under 7 cm, measured after averaging, are dropped whatever their
                        // factor.
                        for (int i = 0; i < treeAnz; i++) {
                            //copies get unique tree numbers with suffix "_i"
                            if (i == 0) {
                                // Only the first copy gets the measured height, crown base and
                                // position; later copies get -9 for all three.
                                st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, treeD1, treeH, treeCb, 0, -9, xp, yp, -9, 0, 0, 0, treeFac);
                            } else {
                                st.addtreefac(treeCode, treeNo + "_" + Integer.toString(i), treeAlt, treeAlive, treeD1, -9, -9, 0, -9, -9, -9, -9, 0, 0, 0, treeFac);

                            }
                        }
                    }
                }
            }
            rs.close();
            stmt.close();

            // Any tree whose out field is positive after loading is marked with outtype 1.
            for (int i = st.ntrees - 1; i >= 0; i--) {
                if (st.tr[i].out > 0) {
                    st.tr[i].outtype = 1;
                }
            }
            // Sorting, completion and species description run only after all copies exist.
            st.sortbyd();
            st.missingData();
            st.descspecies();
            gxy.zufall(st);
            // copy measured heights to the copies of the measured trees
            for (int i = 0; i < trees_with_h.size(); i++) {
                // Runs after missingData, so the measured height overwrites whatever the copies
                // hold at that point. For tree 17 with 4 copies it sets the height of 17_1, 17_2
                // and 17_3, matching on the part before '_' parsed back to an int.
                int no_p = trees_with_h.get(i);
                double h_p = measured_h.get(i);
                for (int j = st.ntrees - 1; j >= 0; j--) {
                    if (st.tr[j].no.contains("_")) {
                        String[] split_n = st.tr[j].no.split("_");
                        int no_c = Integer.parseInt(split_n[0]);
                        if (no_p == no_c) {
                            st.tr[j].h = h_p;
                        }
                    }
                }
            }
            // Computed last, from the sorted and completed stand.
            st.bt = sh.getStandType(st);
            System.out.println("bt done");
            System.out.println("done");
            return st;
        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException ex) {
            // st is declared before the try, so its name is still available for the log message.
            Logger.getLogger(NDSBIStandFactory.class.getName()).log(Level.SEVERE, "Error building stand " + st.standname, ex);
        }
        return null;
    }

    public double getPercentageDone() {
        return percdone;
    }

    /**
     * The labels follow the index order buildStands reads: plot table first, tree table second.
     */
    public String[] getTablesNeeded() {
        String[] result = new String[2];
        result[0] = "Plotwerte:";
        result[1] = "Einzelbaumwerte:";
        return result;
    }
}
