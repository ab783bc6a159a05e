/*
 * Turns forest inventory plots read from two database tables into simulation stands and writes
 * them, with one metadata row per plot, to a target database. buildStands with a column name first
 * loads every plot id from the plot table and stores that column name. The per-plot queries reuse
 * that column name, so the id-list overload depends on it having been set first. Each plot becomes
 * a circular model stand of modelstandsize hectares, whose measured trees are placed by azimuth
 * and distance and copied enough times to fill that area. Progress and a stop flag are fields that
 * are read and set from outside while a build runs.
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

/**
 * @see StandFactory
 */

public class WRStandFactory implements StandFactory{
    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    /**
     * Area of each model stand in hectares; 0.2 gives a circle of 2000 m² with radius sqrt(2000/π)
     * ≈ 25.2 m.
     */
    private double modelstandsize=0.2;
    private String modelregion;
    /**
     * Plot area ("flaeche") of the plot read last, written as metadata together with that plot's
     * stand.
     */
    private double repsize;
    /**
     * Fraction of plots built successfully, from 0 to 1, read through getPercentageDone while a
     * build runs.
     */
    private double percdone;       
    private int st_counter=0;
    private int ntotal=0;
    private String act_orgakey;
    private boolean updatemetada=false;
    private volatile boolean stop=false;

    private double fact;
    private double size;
    private double r;
    private final GenerateXY gxy=new GenerateXY();

    private String idCol;
    
    private ForestInventoryHelper sh;

    public WRStandFactory(){}
    
    public WRStandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm){
        initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
    }
    
    @Override
    public void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        // Inventory plot of 400 m²: r ≈ 11.28 m and fact = 10000/400 = 25, so each sampled tree
        // stands for 25 trees per hectare.
        size=400;
        r=Math.sqrt(size/Math.PI);
        fact=10000d/(r*r*Math.PI);
        
        this.write=write;
        this.readCon=read;
        this.modelregion=modelregion;
        this.modelstandsize=modelstandsize;
        setMetaData(mdm);
    }
    
    @Override
    public void forceStop() {
        stop=true;
    }
    
    @Override
    public void setMetaData(MetaDataManager mdm){
        sh=new ForestInventoryHelper(mdm.getMetaDataPath());
        sdm=mdm.getSpeciesDefMap();
    }

    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
        // Stored before the ids are fetched because buildStand filters both source tables by this
        // column.
        idCol=source_id_column;
        // sourcetables[0] is the plot table and sourcetables[1] the single-tree table, in the
        // order getTablesNeeded lists them.
        buildStands(newtablename, sourcetables, getIDs(sourcetables[0],source_id_column));
        return new String[]{newtablename};
    }

    /**
     * Retrieves all plot id's that are available in the database
     * @param sourceTablePlots which table?
     * @param source_id_column which column contains the plot id's?
     * @return
     */
    private ArrayList<Integer> getIDs(String sourceTablePlots, String source_id_column){
        ArrayList<Integer> ids=new ArrayList<>();
        
        Integer id;
        Statement stmt=null;
        ResultSet rs=null;
        String sql="SELECT "+source_id_column+" FROM "+sourceTablePlots+";";
        
        // On an SQLException the error is logged and the ids read so far, possibly none, are
        // returned.
        try {
            readCon.setAutoCommit(true);
            stmt=readCon.createStatement();
            rs=stmt.executeQuery(sql);
            
            while(rs.next()){
                id=rs.getInt(1);
                ids.add(id);
            }                
            
        } catch (SQLException ex) {
            Logger.getLogger(WRStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }finally{
            try {
                if(rs!=null)rs.close();
            } catch (SQLException ex) {
                Logger.getLogger(WRStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                if(stmt!=null)stmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(WRStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }        
        return ids;
    }
        
    /**
     * Retrieves all specified stands from the database and saves them in the target database
     */
    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
        Stand st;
        // Resets the stop flag and counter so the same factory can run again after forceStop.
        stop=false;
        st_counter=0;
        
        ntotal=ids.size();
        int errorcount=0;
        
        if(write!=null){
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            if(!updatemetada)write.makeTableMetadata(true);
        }
        
        //plot id
        for(Integer id:ids){
            // A null stand means that plot failed; it is counted and nothing is written for it.
            st=buildStand(id, sourcetables[0], sourcetables[1]);
            if(st!=null){
                if(write!=null){
                    write.writeStand(st, newtablename);
                    // The stand name is the plot id, so parsing it gives the id back; repsize
                    // holds this plot's area because buildStand has just read it.
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata", act_orgakey+"-"+st.standname);
                }
            
                st_counter++;
                // Only successful plots advance the fraction, so with failures it ends below 1.
                percdone=(double)st_counter/ntotal;                
            }else{
                errorcount++;
            }
            
            // Checked after a plot is finished, so a forceStop from another thread lets the
            // current plot complete first.
            if(stop)break;
        }  
        return errorcount;
    }
            
    /**
     * Creates a new stand (representing a single plot in this case)
     * @param id
     * @return 
     */
    private Stand buildStand(int id, String plotTable, String singleTreeTable){
        double exp,eyp, winkelbogenmass, xp,yp;
        int counter;
        
        System.out.println("building stand "+id+" ...");
        Stand st=new Stand();
        st.setSDM(sdm);
        st.setModelRegion(modelregion);
        st.standname=Integer.toString(id);
        
        Statement stmt=null;
        try {
            stmt=readCon.createStatement();

            ResultSet rs=stmt.executeQuery("SELECT jahr,hangneigung,flaeche FROM "+plotTable+" WHERE "+idCol+" = "+id+";");
            // rs.next() is not checked: with no plot row, reading the columns throws SQLException,
            // which is logged and makes the method return null.
            rs.next();
            repsize=rs.getDouble("flaeche");
            int standJahr=rs.getInt("jahr");
            double hangneigung=rs.getDouble("hangneigung");
            rs.close();
            
            // hang_corr_fac reduces to 1/sqrt(cos(slope in degrees)). It is 1 on flat ground and
            // about 1.41 at 60°, raising the tree count to offset the smaller horizontal area of a
            // sloped plot.
            double r_plane=r*Math.sqrt(Math.cos(Math.toRadians(hangneigung)));
            double hang_corr_fac=size/(Math.PI*r_plane*r);
            
            st.addsize(modelstandsize);
            // Radius of the model stand circle; the 20 corner points lie every 18° around the
            // centre (radius, radius), so all coordinates are non-negative.
            double radius=Math.sqrt(modelstandsize*10000d/Math.PI);
            for(int i=0;i<20;i++){
                winkelbogenmass=(double)(360*i/20.0)*Math.PI/180;
                exp=radius+(radius*Math.sin(winkelbogenmass));
                eyp=radius+(radius*Math.cos(winkelbogenmass));
                st.addcornerpoint("Eck"+i, exp, eyp, 0d);
            }
            st.year=standJahr;
            st.ntrees=0;
            st.nspecies=0;
            
            // Only trees with a bhd of at least 12 are read.
            rs=stmt.executeQuery("SELECT * FROM "+singleTreeTable+" WHERE "+idCol+" = "+id+" AND bhd >= 12;");

            double treeCb=-9;
            int treeAlive=-1;
            counter=0;

            ArrayList<Integer> trees_with_h=new ArrayList<>();
            ArrayList<Double> measured_h=new ArrayList<>();
            
            int treeId;
            int treeCode;
            int treeAlt;
            double treeGon;
            double treeEnt;
            double treeD1;
            double treeH;
            double treeFac;
            int treeAnz;
            String treeNo;
                        
            while(rs.next()){
                counter++;
                treeId=rs.getInt("baumnr");
                treeCode=rs.getInt("baumart");
                treeAlt=rs.getInt("alter");
                treeGon=rs.getDouble("azimut");
                treeEnt=rs.getDouble("distanz")/10; // distance in meters
                treeD1=rs.getDouble("bhd");
                treeH=rs.getDouble("hoehe")/10; //tree height in meters
                
                // -9 marks an unmeasured height; measured heights are remembered by tree number so
                // they can be given to the copies below.
                if(treeH<=0){
                    treeH=-9;
                }else{
                    trees_with_h.add(treeId);
                    measured_h.add(treeH);
                }
                // Flat ground with 0.2 ha: 25 × 0.2 × 1 = 5, so 5 copies with factor 1; at 60°
                // slope, 7.07 gives 7 copies with factor ≈ 1.01. At least one copy is kept, and
                // copies times factor always equals the original value.
                treeFac=fact*modelstandsize*hang_corr_fac;
                treeAnz=(int)treeFac;
                if(treeAnz==0)treeAnz=1;
                treeFac=treeFac/(double)treeAnz;

                // Azimuth is in gon (400 per full circle), hence π/200; x uses sine and y cosine,
                // so 0 gon points along +y from the centre.
                winkelbogenmass=(double)(treeGon)*Math.PI/200d;
                xp=radius+(treeEnt*Math.sin(winkelbogenmass));
                yp=radius+(treeEnt*Math.cos(winkelbogenmass));
                
                treeNo=Integer.toString(treeId);
                
                if(treeFac >0 && treeD1>=7d){
                    for(int i=0;i<treeAnz;i++){
                        // Only the first copy keeps the measured position and height; the others
                        // are numbered "<no>_<i>" and get -9 for height and coordinates.
                        if(i==0){
                            st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, treeD1, treeH, treeCb, 0d, -9, xp, yp, -9, 0, 0, 0, treeFac);
                        }else{
                            st.addtreefac(treeCode, treeNo+"_"+i, treeAlt, treeAlive, treeD1, -9, -9, 0d, -9, -9, -9, -9, 0, 0, 0, treeFac);                    
                        }
                    }
                }                
            }
            rs.close();
            stmt.close();

            for(int i=st.ntrees-1;i>=0;i--){
                // Trees with a positive out value are given outtype 1.
                if(st.tr[i].out>0)st.tr[i].outtype=1;
            }
            st.sortbyd();
            st.missingData();
            st.descspecies();
            gxy.zufall(st);

            //copy the measured heights to the duplicated trees ("<no>_<i>")
            for(int i=0;i<trees_with_h.size();i++){
                int no_p=trees_with_h.get(i);
                double h_p=measured_h.get(i);
                for(int j=st.ntrees-1;j>=0;j--){
                    // Matches on the part before "_" instead of array position, since sortbyd has
                    // reordered the trees; the first copies have no "_" and keep their own height.
                    if(st.tr[j].no.contains("_")){
                        String[] split_n=st.tr[j].no.split("_");
                        int no_c=Integer.parseInt(split_n[0]);
                        if(no_p==no_c) st.tr[j].h=h_p;
                    }
                }
            }
                        
            st.bt=sh.getStandType(st);
            System.out.println("done");
            return st;
            
        } catch (NumberFormatException | SQLException | SpeciesNotDefinedException ex) {
            Logger.getLogger(WRStandFactory.class.getName()).log(Level.SEVERE, "Error building stand "+st.standname, ex);
        }finally{
            try {
                if(stmt!=null)stmt.close();
            } catch (SQLException ex) {
                Logger.getLogger(WRStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return null;
    }
    
    @Override
    public double getPercentageDone(){
        return percdone;
    }

    @Override
    public String[] getTablesNeeded() {
        // Labels for the two source tables, in the order buildStands expects them.
        String[] result=new String[2];
        result[0]="Plot-Metadaten:";
        result[1]="Einzelbaumwerte:";

        return result;
    }
}
