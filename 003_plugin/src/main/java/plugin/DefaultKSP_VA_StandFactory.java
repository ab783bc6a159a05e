/*
 * Builds model stands from single-tree records of circular sample plots and writes them with
 * metadata through the StandQueries writer. For each plot id it draws a circle of the model stand
 * size and reads the selected trees. Each tree at or above 7 cm is then added several times with a
 * weight, so the copies together stand for the model area. The first copy keeps the measured
 * position and height; the others get the measured height back after missing values are filled.
 * Progress, stop handling and error counting follow one stand per id.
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

public class DefaultKSP_VA_StandFactory implements StandFactory {

    /** the plot's area in ha (250 m²) */
    private final double ksp_size = 0.025;
    /**
     * sdm and sh are set by setMetaData, which initFactory calls, so a factory made with the empty
     * constructor needs initFactory before building.
     */
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    private double modelstandsize = 0.25;
    private String modelregion;
    private ForestInventoryHelper sh;
    private double repsize;
    private double percdone;
    private volatile boolean stop = false;
    private String source_id_column;
    private final GenerateXY gxy = new GenerateXY();

    public DefaultKSP_VA_StandFactory() {
    }

    public DefaultKSP_VA_StandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }

    @Override
    public void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        this.readCon = read;
        this.modelstandsize = modelstandsize;
        // The source holds no represented area, so each stand stands for its model size.
        this.repsize = modelstandsize;
        this.modelregion = modelregion;
        this.setMetaData(mdm);
    }

    public void forceStop() {
        this.stop = true;
    }

    public void setMetaData(MetaDataManager mdm) {
        this.sdm = mdm.getSpeciesDefMap();
        this.sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }

    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        this.source_id_column = source_id_column;
        this.buildStands(newtablename, sourcetables, getIDs(sourcetables[0], source_id_column));
        return new String[]{newtablename};
    }

    /**
     * Returns each distinct id as an int; on a query error it logs and returns what was read so
     * far.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            readCon.setAutoCommit(true);
            Statement stmt = readCon.createStatement();

            ResultSet rs;
            String sql = "SELECT DISTINCT " + source_id_column
                    + " FROM " + sourcetable;
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger(DefaultKSP_VA_StandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ids;
    }

    /**
     * Returns the number of ids whose stand failed; a stop request takes effect after the current
     * stand.
     */
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        stop = false;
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
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
                }
                counter++;
                percdone = (double) counter / (double) ids.size();
            } else {
                errorcount++;
            }
            if (stop == true) {
                break;
            }
        }
        return errorcount;
    }

    /**
     * Returns null when a query or species lookup fails; buildStands counts that
     * as an error.
     */
    private Stand buildStand(int id, String sourcetable) {

        System.out.println("building stand " + id + " ...");
        Stand st = new Stand();

        st.setSDM(sdm);
        st.setModelRegion(modelregion);

        st.standname = Integer.toString(id);
        st.addsize(modelstandsize);

        double standSize = modelstandsize;

        // Radius of a circle with the model area, whose centre sits at (radius, radius): 0.25 ha
        // gives 2500 m² and a radius of about 28.21 m.
        double radius = Math.sqrt((standSize * 10000) / Math.PI);// fill in the position values for the 'boundary of the model area' only for plots
        for (int i = 0; i < 20; i++) {
            // Twenty boundary points 18 degrees apart; sine gives x and cosine gives y, so 0
            // degrees lies straight along y from the centre.
            double winkelbogenmass = (i * 360 / 20.0) * Math.PI / 180;
            double exp = radius + radius * Math.sin(winkelbogenmass);
            double eyp = radius + radius * Math.cos(winkelbogenmass);
            st.addcornerpoint("Eck" + i, exp, eyp, 0);
        }

        try (Statement stmt = readCon.createStatement()) {

            ResultSet rs;

            rs = stmt.executeQuery("SELECT * FROM " + sourcetable + " WHERE "
                    + source_id_column + " = " + id + " AND ibanr<900 AND iaufn LIKE 'K'");
            st.ntrees = 0;
            st.nspecies = 0;
            int stjahr = 0;

            // The ratio of model area to plot area is split into anz whole copies of weight fac
            // each: 0.25 ha gives 10 copies of weight 1, 0.26 ha gives 10 copies of weight 1.04.
            // Below 0.025 ha anz is 0 and no tree is added.
            double fac = modelstandsize / ksp_size;
            int anz = (int) Math.floor(fac);
            fac = fac / (double) anz;
            int counter = 0;
            ArrayList<String> trees_with_h = new ArrayList<>();
            ArrayList<Double> measured_h = new ArrayList<>();
            while (rs.next()) {
                counter++;
                String treeNo = rs.getString("ibaumnr").trim();
                int treeCode = rs.getInt("ibanr");
                // The year of the last row read becomes the stand year, and 0 when no row matches.
                stjahr = rs.getInt("aufjahr");
                int treeAlt = rs.getInt("ialter");
                double treeGrad = rs.getDouble("iazimut");
                double treeEnt = rs.getDouble("iradius");
                // Diameters are divided by 10; when ibhd2 is positive the two are averaged: 305
                // and 315 give 31.0.
                double treeD1 = rs.getDouble("ibhd") / 10.0;
                double treeD2 = rs.getDouble("ibhd2") / 10.0;
                if (treeD2 > 0) {
                    treeD1 = (treeD1 + treeD2) / 2.0;
                }
                double treeH = rs.getDouble("ih") / 10.0;
                if (treeH <= 0) {
                    treeH = -9;
                } else {
                    trees_with_h.add(treeNo);
                    measured_h.add(treeH);
                }
                double treeCb = -9;//not known!

                int treeAlive = -1;
                // The value 1900 is passed only when the tree number equals "m", ignoring case;
                // all other trees pass -1.
                if (rs.getString("ibaumnr").trim().equalsIgnoreCase("m")) {
                    treeAlive = 1900;
                }

                // calculate the position values
                double winkelbogenmass = (treeGrad) * Math.PI / 180;

                // Polar to plot coordinates around the centre: azimuth 90 and distance 10 give x =
                // radius + 10 and y = radius. An azimuth above 360 gives no position (-9).
                double xp = radius + treeEnt * Math.sin(winkelbogenmass);
                double yp = radius + treeEnt * Math.cos(winkelbogenmass);
                if (treeGrad > 360) {
                    xp = -9;
                    yp = -9;
                }

                if (fac > 0.0 && treeD1 >= 7) {
                    for (int i = 0; i < anz; i++) {
                        if (i == 0) {
                            st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, treeD1, treeH, treeCb, 0, -9, xp, yp, -9, 0, 0, 0, fac);
                        } else {
                            // Extra copies are numbered treeNo_1, treeNo_2 … and carry neither
                            // height nor position.
                            st.addtreefac(treeCode, treeNo + "_" + i, treeAlt, treeAlive, treeD1, -9, -9, 0, -9, -9, -9, -9, 0, 0, 0, fac);
                        }
                    }
                }
            }
            st.year = stjahr;
            rs.close();
            stmt.close();

            // mark removed trees instead of deleting them
            for (int i = st.ntrees - 1; i >= 0; i--) {
                if (st.tr[i].out > 0) {
                    st.tr[i].outtype = 1;
                }
            }

            // Sorting by diameter, filling missing values and describing species come before the
            // random placement and before the heights of copies are restored.
            st.sortbyd();
            st.missingData();
            st.descspecies();

            gxy.zufall(st);

            // Copies whose number contains "_" receive a stored measured height where the part
            // before "_" equals the stored tree number. The numbers are compared as text.
            for (int i = 0; i < trees_with_h.size(); i++) {
                String no_p = trees_with_h.get(i);
                double h_p = measured_h.get(i);
                for (int j = st.ntrees - 1; j >= 0; j--) {
                    if (st.tr[j].no.contains("_")) {
                        String[] split_n = st.tr[j].no.split("_");
                        String no_c = split_n[0];
                        if (no_p.equals(no_c)) {
                            st.tr[j].h = h_p;
                        }
                    }
                }
            }

            // getStandType can throw SpeciesNotDefinedException, which the catch below turns into
            // a null result.
            st.bt = sh.getStandType(st);
            System.out.println("bt done");
            System.out.println("done");
            return st;

        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException ex) {
            Logger.getLogger(DefaultKSP_VA_StandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    @Override
    public double getPercentageDone() {
        return percdone;
    }

    @Override
    public String[] getTablesNeeded() {
        // The one name given is the table that buildStands reads ids and trees from at index 0.
        String[] result = new String[1];
        result[0] = "Einzelbaumwerte:";
        return result;
    }
}
