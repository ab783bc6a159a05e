/*
 * Turns rows of a single-tree table into simulation stands, one for each distinct value of the
 * chosen ID column, and hands each stand to the StandQueries writer. buildStands(String...) stores
 * the ID column, collects the IDs and passes them to the list overload, which creates the output
 * tables and calls buildStand once per ID. buildStand reads area and year from the first matching
 * row, lays out a square of that area, and adds every tree row with a factor of one. It then
 * sorts, completes and layers the stand. The stop flag and percdone are shared with forceStop and
 * getPercentageDone, so callers can stop the build and read its progress.
 */
package plugin;

import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

import Helpers.ForestInventoryHelper;
import Helpers.HeightProfile;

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

public class SimpleSingleTreeStandFactory implements StandFactory {
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    private double modelstandsize = 0.25;
    private String modelregion;
    private ForestInventoryHelper sh;
    private double percdone;
    /**
     * volatile so a forceStop call from another thread is seen by the build loop, which checks the
     * flag once per stand.
     */
    private volatile boolean stop = false;
    private String source_id_column;
    private final GenerateXY gxy = new GenerateXY();
    private final HeightProfile hp = new HeightProfile();

    public SimpleSingleTreeStandFactory() {

    }

    public SimpleSingleTreeStandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {

        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);

    }

    /**
     * Must run before buildStands, because both sdm and sh are only set through setMetaData.
     */
    public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {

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

    /**
     * Each distinct ID is read once, as an int from the first column. On an SQLException the error
     * is logged and the IDs gathered so far are returned, possibly none, in which case no stands
     * are built.
     */
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column) {
        ArrayList<Integer> ids = new ArrayList<>();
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
            Logger.getLogger(SimpleSingleTreeStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ids;
    }

    /**
     * The tree, stand and metadata tables are created only when a writer is present; with write
     * null, stands are built and counted but not stored. Returns how many IDs yielded no stand.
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
            st = buildStand(id, sourcetables[0]);
            if (st != null) {
                if (write != null) {
                    write.writeStand(st, newtablename);
                    write.writeMetadata(Integer.parseInt(st.standname), st.size, "metadata");
                }
                counter++;
                // Progress counts successful stands only: with 4 IDs and one failure it ends at
                // 0.75, not 1.
                percdone = (double) counter / (double) ids.size();
            } else {
                errorcount++;
            }
            // Checked after each stand, so a stop request lets the current stand finish and be
            // written before the loop ends.
            if (stop) {
                break;
            }
        }
        return errorcount;
    }

    /**
     * Returns null when either query fails or a species is not defined; buildStands counts that as
     * an error.
     */
    private Stand buildStand(int id, String sourcetable) {
        System.out.println("building stand " + id + " ...");
        double sizeha = 0;
        int aufn = 0;
        try (Statement stmt = readCon.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT DISTINCT flha, aufn FROM " + sourcetable + " WHERE " + this.source_id_column + " = " + id)) {
            // Only the first returned pair is used; with no row, area and year stay 0 and all four
            // corners fall on the origin.
            if (rs.next()) {
                sizeha = rs.getDouble("flha");
                aufn = rs.getInt("aufn");
            }
            rs.close();
            stmt.close();

        } catch (SQLException ex) {
            Logger.getLogger(SimpleSingleTreeStandFactory.class
                .getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        int treeid, species, bgr, age;
        double treeD1, treeH, si, ekl;
        Stand st = new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(sizeha);
        st.year = aufn;
        // Side of a square with the stand's area in metres: 0.25 ha gives sqrt(2500) = 50, so the
        // corners are (0,0), (0,50), (50,50) and (50,0).
        double sq = Math.sqrt(sizeha * 10000);
        st.addcornerpoint("e0", 0, 0, 0);
        st.addcornerpoint("e1", 0, sq, 0);
        st.addcornerpoint("e2", sq, sq, 0);
        st.addcornerpoint("e3", sq, 0, 0);
        try (Statement stmt = readCon.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT * FROM " + sourcetable + " WHERE " + this.source_id_column + " = " + id)) {
            st.ntrees = 0;
            st.nspecies = 0;
            double treeCb = -9.0;
            while (rs.next()) {
                treeid = rs.getInt("nr");
                species = rs.getInt("art");
                age = rs.getInt("alt");
                // Diameter and height are divided by 10, so a stored 325 becomes 32.5.
                treeD1 = rs.getDouble("d") / 10;
                treeH = rs.getDouble("h") / 10;
                ekl = rs.getDouble("ekl");
                si = sh.getH100(species, ekl);
                // Heights of zero or below are replaced by the value sh.getHG returns for species,
                // age and ekl.
                if (treeH <= 0) {
                    treeH = sh.getHG(species, age, ekl);
                }
                bgr = 0;
                // Every row stands for exactly one tree, passed as the last argument of
                // addtreefac; crown base -9 and bgr 0 are the same for all trees.
                int g = 1;
                st.addtreefac(species, Integer.toString(treeid), age, -1, treeD1, treeH, treeCb, 0, si, -9, -9, -9, bgr, 0, 0, g);
            }
            rs.close();
            stmt.close();
            // These steps run only after all rows are added, and the height-profile layering below
            // works on the completed stand.
            st.sortbyd();
            st.missingData();
            st.descspecies();            
            gxy.zufall(st);
            st.bt = sh.getStandType(st);
      
            //repair up the Layering
            this.hp.setLayersByHeightProfile(hp.getHeightKSFProfile(st, 1.5), 1.5, st);
  
            System.out.println("done");
            return st;
        } catch (SQLException | SpeciesNotDefinedException ex) {
            Logger.getLogger(SimpleSingleTreeStandFactory.class
                .getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public double getPercentageDone() {
        return percdone;
    }

    /**
     * One label, for the single table this factory reads through sourcetables[0].
     */
    public String[] getTablesNeeded() {
        String[] result = new String[1];
        result[0] = "v1.1 Einzelbaumwerte:";
        return result;
    }
}
