/*
 * Builds one simulation stand per plot from two tables, plot values and single-tree values, and
 * writes all stands into a single output table. buildStands(String, String[], String) stores the
 * id column, reads the distinct plot ids from the plot table and passes them to the list overload.
 * That overload calls buildStand for each id and writes the stand and its metadata when a writer
 * is set. Each stand takes its area and year from the plot row and its trees from the tree rows,
 * each with factor 1, before positions and stand type are generated.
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

public class Level2StandFactory implements StandFactory{
    
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    private String modelregion;
    private ForestInventoryHelper sh;
    private double repsize;
    private double percdone;
    private volatile boolean stop=false;
    /**
     * Set only by the string overload of buildStands. buildStand puts it into both of its queries,
     * so that overload must run first.
     */
    private String source_id_column;
    private final GenerateXY gxy = new GenerateXY();
    
    public Level2StandFactory() {
    }

    public Level2StandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion,  boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion,  correctdg, mdm);
    }
    
    /**
     * Must run before any build. The no-argument constructor leaves the connection, writer and
     * helper null.
     */
    public void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion,  boolean correctdg, MetaDataManager mdm) {
        this.write = write;
        this.readCon = read;
        this.modelregion = modelregion;
        setMetaData(mdm);
    }
    
    @Override
    public void forceStop(){
        stop = true;
    }
    
    
    @Override
    public void setMetaData(MetaDataManager mdm){
        this.sdm = mdm.getSpeciesDefMap();
        // The helper is rebuilt from the metadata path whenever the metadata changes. buildStand
        // uses it to set the stand type.
        this.sh = new ForestInventoryHelper(mdm.getMetaDataPath());
    }
    
    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column){
        this.source_id_column=source_id_column;
        // Plot ids come from sourcetables[0], the plot table, and the returned error count is not
        // passed on.
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0], source_id_column));
        return new String[] {newtablename};
    }
    
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column){
        ArrayList<Integer> ids = new ArrayList<>();
        try {
            this.readCon.setAutoCommit(true);
            try (Statement stmt = this.readCon.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT DISTINCT "+source_id_column+" FROM "+sourcetable)) {
            while(rs.next()){
                ids.add(rs.getInt(1));
            }
            }
        } catch (SQLException ex) {
            Logger.getLogger(Level2StandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ids;
    }
    
    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids){
        stop=false;
        int errorcount = 0;
        percdone = 0;
        if(write!=null){
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            // Called with false on every call of this method, unlike the KSP factory, which
            // creates the metadata table only for the first key.
            write.makeTableMetadata(false);
        }
        int counter = 0;
        for(Integer id: ids){
            // Argument order is reversed relative to sourcetables: index 1 holds trees and index 0
            // holds plots.
            Stand st = buildStand(id, sourcetables[1], sourcetables[0]);
            if(st!=null){
            if(write!=null){
                write.writeStand(st, newtablename);
                write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
            }
            counter++;
            // ids.size() is at least 1 inside the loop, so the division is defined and reaches 1
            // after the last stand.
            percdone = (double)counter/(double)ids.size();
            }else{
                errorcount++;
            }
            if(stop) break;
        }
        return errorcount;
    }
    
    private Stand buildStand(int id, String sourcetable_tree, String sourcetable_plot){
        System.out.print("building stand (v1.2) "+id);
        int year = 0;
        try (Statement stmt = this.readCon.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT flha, jahr FROM "+sourcetable_plot+" WHERE "+source_id_column+" = "+id)) {
            if(rs.next()){
                this.repsize = rs.getDouble(1);
                year = rs.getInt(2);
            }
        } catch (SQLException ex) {
            Logger.getLogger(Level2StandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        System.out.println(" size: "+repsize+" year: "+year+" ...");
        Stand st = new Stand();
        st.setSDM(this.sdm);
        st.year=year;
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        st.addsize(repsize);
        st.ntrees = 0;
        st.nspecies=0;
        try (Statement stmt = this.readCon.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM "+sourcetable_tree+" WHERE "+source_id_column+" = "+id+" ORDER BY d DESC")) {
            int counter = 0;
            while(rs.next()){
                counter++;
                int no = rs.getInt("nr");
                int spec = rs.getInt("art");
                int age = rs.getInt("alt");
                // Diameter is divided by 100 and height by 10. A height of zero or less becomes
                // -9, so missingData can fill it.
                double dbh  = rs.getDouble("d")/100;
                double height = rs.getDouble("h")/10;
                if(height <= 0.0) height = -9.;
                // Each tree stands for itself with factor 1, with no crown or position (-9) and an
                // alive marker of -1.
                st.addtreefac(spec, Integer.toString(no), age, -1, dbh, height, -9., 0., -9., -9., -9., -9., 0, 0, 0, 1.);
            }
            rs.close();
            stmt.close();
            // missingData runs before zufall and descspecies, and the stand type is computed last
            // from the completed stand.
            st.sortbyd(); 
            st.missingData();
            
            this.gxy.zufall(st);
            
            st.descspecies();
            st.bt = this.sh.getStandType(st);
            System.out.println(counter+" trees, bt done");
        }catch (SQLException | SpeciesNotDefinedException ex) {
            Logger.getLogger(Level2StandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        System.out.println("stand done");
        return st;
    }
    
    @Override
    public double getPercentageDone() {
        return percdone;
    }
    
    @Override
    public String[] getTablesNeeded(){
        // The order matches the indices used by buildStands: index 0 is the plot table, index 1 is
        // the tree table.
        String[] result = new String[2];
        result[0] = "Plotwerte:";
        result[1] = "Einzelbaumwerte:";
        return result;
    }

}
