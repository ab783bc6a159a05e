/*
 * Builds simulation stands from a sample-plot inventory spread over three tables: phase 1 plot
 * values, phase 2 plot values and single-tree records. buildStands(String, String[], String)
 * splits the work by each distinct DatOrga_Key and creates one output table per key. For each key
 * it passes the plot numbers to the list overload, which calls buildStand once per plot and writes
 * each result through the StandQueries writer when one is set. buildStand reads a 7 m radius
 * sample circle, corrects for slope and measurement height, and scales every tree up to a circular
 * model stand of modelstandsize times 10000 m² by replicating it. Shared fields such as
 * act_orgakey, updatemetada, repsize and the progress counters carry state from the outer loop
 * into each stand, so initFactory must run first.
 */
package plugin;

import Database.MetaDataManager;
import Database.StandFactory;
import Database.StandQueries;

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

public class KSP7mStandFactory implements StandFactory {

    private SpeciesDefMap sdm;
    private Connection readCon;
    private StandQueries write;
    /**
     * Overwritten by initFactory; it is multiplied by 10000 to get the model stand area in m², so
     * 0.2 gives 2000 m².
     */
    private double modelstandsize = 0.2;
    private String modelregion;
    private double repsize;
    private double percdone;
    private int st_counter = 0;
    private int ntotal = 0;
    private String act_orgakey;
    /**
     * False only while the first orga key is built, so the metadata table is created once per run
     * and later keys append to it.
     */
    private boolean updatemetada=false;
    /**
     * Volatile so that a forceStop call from another thread is seen by the running build loops.
     */
    private volatile boolean stop=false;
    
    /**
     * These three are set only in initFactory and stay zero until it runs.
     */
    private double fact_7;
    private double size_7;
    private double r7;
    private final GenerateXY gxy = new GenerateXY();
    
    /**
     * Exponent pairs for corrDBH: the first of each pair applies to the diameter, the second to
     * the measurement height.
     */
    private final double e1bu=.99098;
    private final double e2bu=.096449;            
    private final double e1fi=.98511;
    private final double e2fi=.14025;            
    private final double e1dgl=.98841;
    private final double e2dgl=.12338;
    
    public KSP7mStandFactory() {
    }

    public KSP7mStandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        initFactory(read, write, modelstandsize, modelregion,  correctdg, mdm);
    }
    /**
     * Must run before any build, because the no-argument constructor leaves every reference null.
     * size_7 is pi*7² = 153.94 m², and fact_7 = 10000/153.94 = 64.96 is the per-10000 m² weight of
     * one tree on the circle.
     */
    public void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm) {
        r7 = 7.;
        fact_7 = 64.9612012619981;    //10000 m2 / area of the 7 m circle
        size_7 = 153.938040025899850;
        this.write = write;
        this.readCon = read;
        this.modelregion = modelregion;
        this.modelstandsize = modelstandsize;
        setMetaData(mdm);
    }
    
    /**
     * The flag is checked after each stand and before each orga key, but the list overload of
     * buildStands resets it to false on entry, so a stop set before a build starts is discarded.
     */
    public void forceStop(){
        stop = true;
    }
    
    
    public void setMetaData(MetaDataManager mdm){
        this.sdm = mdm.getSpeciesDefMap();
    }
    
    @Override
    public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column){
        // sourcetables[1] is the phase 2 plot table. Its distinct DatOrga_Key values decide how
        // many output tables are made.
        ArrayList<String> orgakey = getOrgaKeys(sourcetables[1]);
        String[] nvs = new String[orgakey.size()];
        this.percdone = 0;
        this.st_counter = 0;
        // Counts every (orga key, plot) pair across all keys, so percdone climbs once from 0 to 1
        // over the whole run, not once per key.
        this.ntotal = getNTotal(sourcetables[1], "DatPh2_KSPNr");
        System.out.println("building "+this.ntotal+" stands for n orga_key: "+nvs.length);
        for(int i=0; i<orgakey.size()&&!stop; i++){
            act_orgakey = orgakey.get(i);
            // Hyphens become underscores in the table name, e.g. table "ksp" with key "A-1" gives
            // "ksp_A_1".
            nvs[i] = newtablename+"_"+act_orgakey.replaceAll("-","_");
            updatemetada = (i!=0);
            ArrayList<Integer> ids = getIDs(sourcetables[1], "DatPh2_KSPNr", act_orgakey);
            System.out.println("building "+ids.size()+" stands for orga_key: "+act_orgakey);
            buildStands(nvs[i], sourcetables, ids);
        }
        // If stop ends the loop early, the entries for keys not reached stay null.
        return nvs;
    }
    
    private ArrayList<String> getOrgaKeys(String sourcetable){
        ArrayList<String> ids = new ArrayList<>();
        try {
            this.readCon.setAutoCommit(true);
            Statement stmt = this.readCon.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT DISTINCT DatOrga_Key FROM " + sourcetable);
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger(KSP7mStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ids;
    }
    
    private ArrayList<Integer> getIDs(String sourcetable, String source_id_column, String orgakey){
        ArrayList<Integer> ids = new ArrayList<>();
        // Single quotes in the key are doubled so it can sit inside the string literal. Because
        // LIKE is used, any % or _ in a key still acts as a wildcard.
        String sql= "SELECT DISTINCT "+source_id_column+" FROM "+sourcetable+" WHERE DatOrga_Key LIKE \'"+orgakey.replace("'", "''")+"\'";
        try {
            this.readCon.setAutoCommit(true);
            Statement stmt = this.readCon.createStatement();
            ResultSet rs    = stmt.executeQuery(sql);
            while(rs.next()){
                ids.add(rs.getInt(1));
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger(KSP7mStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ids;
    }
    
    private int getNTotal(String sourcetable, String source_id_column){
        int count = 0;
        // Rows are counted one by one while reading. On an SQLException, the count reached so far
        // is returned.
        String sql= "SELECT DISTINCT DatOrga_Key,"+source_id_column+" FROM "+sourcetable;
        try {
            this.readCon.setAutoCommit(true);
            Statement stmt = this.readCon.createStatement();
            ResultSet rs    = stmt.executeQuery(sql);
            while(rs.next()){
                count++;
            }
            rs.close();
            stmt.close();
        } catch (SQLException ex) {
            Logger.getLogger(KSP7mStandFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        return count;
    }
    
    @Override
    public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids){
        // stop, st_counter and ntotal are shared with the string overload. The counters are not
        // reset here, so progress continues across orga keys.
        stop = false;
        int errorcount = 0;
        if(write!=null){
            write.makeTableTrees(newtablename);
            write.makeTableStands(newtablename);
            if(!updatemetada)write.makeTableMetadata(true);
        }
        
        for(Integer id: ids){
            Stand st = buildStand(id, sourcetables[0], sourcetables[1], sourcetables[2]);
            if(st!=null){
                if(write!=null){
                    write.writeStand(st, newtablename);
                    // The metadata key joins the current orga key and the plot number, e.g.
                    // "A-1-4711". parseInt cannot fail because standname came from
                    // Integer.toString(id).
                    write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata", act_orgakey+"-"+st.standname);
                }
                st_counter++;
                percdone = (double)st_counter/(double)ntotal;
            }else{
                errorcount++;
            }
            // The flag is only tested after a stand is finished and written, so a stop never
            // leaves a half-written stand.
            if(stop) break;
        }
        return errorcount;
    }
    
    private Stand buildStand(int id, String ph1, String ph2, String vorrat){
        System.out.println("building stand "+id+" ...");
        Stand st = new Stand();
        st.setSDM(this.sdm);
        st.setModelRegion(modelregion);
        st.standname = Integer.toString(id);
        try (Statement stmt = this.readCon.createStatement()) {
            // The phase 1 table is left-joined on the plot number to get the representation size.
            // Only the first returned row is read.
            ResultSet rs    = stmt.executeQuery("SELECT DatPh1_RepFl, DatPH2_STJ, DatPh2_Hang, DatPh2_BT FROM "+ph2+" LEFT JOIN "+ph1+" ON "+ph2+".DatPh2_KSPNr="+ph1+".DatPh1_KSPNr "+
                                                "WHERE DatPh2_KSPNr = "+id+" AND "+ph2+".DatOrga_Key LIKE \'"+act_orgakey.replace("'", "''")+"\'");
            rs.next();
            // Stored in a field so the caller can write it as metadata right after this method
            // returns.
            this.repsize = rs.getDouble("DatPh1_RepFl");
            int standJahr = rs.getInt("DatPH2_STJ");
            int bt = rs.getInt("DatPH2_BT");
            double hangneigung = rs.getDouble("DatPh2_Hang");
            // Slope correction: hang_corr_fac = size_7/(pi·r_plane·7) reduces to
            // 1/sqrt(cos(slope)). A slope of 0° gives 1, and 60° gives cos 0.5 → 1/0.7071 = 1.414,
            // which raises each tree's weight.
            double r_plane = r7*Math.sqrt(Math.cos(Math.toRadians(hangneigung)));
            double hang_corr_fac = size_7/(Math.PI*r_plane*r7);
            st.addsize(modelstandsize);
            // Radius of a circle with the model stand area: 0.2 gives sqrt(2000/pi) = 25.23 m. The
            // circle is centred at (radius, radius) so all coordinates stay positive.
            double radius = Math.sqrt(modelstandsize*10000/Math.PI);
            // Twenty corner points, 18° apart (i*360/20 divides exactly), approximate the circle.
            // Point 0 lies at (radius, 2·radius).
            for(int i=0;i<20;i++){
                double winkelbogenmass = ((double)(i*360/20))*Math.PI/180.;
                double exp = radius+radius*Math.sin(winkelbogenmass);
                double eyp = radius+radius*Math.cos(winkelbogenmass);
                st.addcornerpoint("Eck"+i, exp, eyp, 0.);
            }
            rs.close();
            st.year = standJahr;
            
            rs = stmt.executeQuery("SELECT * FROM "+vorrat+" WHERE DatPh2_KSPNr = "+id+" AND DatOrga_Key LIKE \'"+act_orgakey.replace("'", "''")+"\'");
            st.ntrees = 0;
            st.nspecies=0;
            int counter = 0;
            ArrayList<Integer> trees_with_h = new ArrayList<>();
            ArrayList<Double> measured_h = new ArrayList<>();
            while(rs.next()){
                counter++;
                int treeid = rs.getInt("DatPh2_Vorr_ID");
                int treeCode = rs.getInt("DatPh2_Vorr_BA");
                int treeAlt = rs.getInt("DatPh2_Vorr_Alter");
                double treeGon = rs.getDouble("DatPh2_Vorr_Richtung");
                double treeEnt = rs.getDouble("DatPh2_Vorr_Abstand")/100.;
                double treeD1  = rs.getDouble("DatPh2_Vorr_BHD")/10.;
                double treeD2  = rs.getDouble("DatPh2_Vorr_BHDKlup")/10.;
                double messHeight = rs.getDouble("DatPh2_Vorr_BHDdiff")/100.;
                // A zero offset means no correction and later skips corrDBH. Otherwise the offset
                // is added to 1.3 to give the height at which the diameter was measured.
                if(messHeight != 0.0)   messHeight += 1.3;
                double treeH = rs.getDouble("DatPh2_Vorr_Hoehe")/10.;
                // Missing heights become -9. Measured ones are remembered by tree id so they can
                // later be copied onto that tree's replicas.
                if(treeH <= 0.0){
                    treeH = -9.;
                }else{
                    trees_with_h.add(treeid);
                    measured_h.add(treeH);
                }
                double treeCb = rs.getDouble("DatPh2_Vorr_Krone")/10.;
                if(treeCb <= 0.0){
                    treeCb = -9.;
                }
                
                int treeAlive = -1;
                // The x00 codes become x11 and are marked with treeAlive = standJahr. The other
                // listed codes are remapped with treeAlive left at -1, and unlisted codes pass
                // unchanged. The remapped code is what corrDBH and addtreefac receive.
                switch(treeCode){
                    case 100:{
                            treeCode = 111;
                            treeAlive = standJahr;
                            break;
                    }
                    case 200:{
                        treeCode = 211;
                        treeAlive = standJahr;
                        break;
                    }
                    case 300:{
                        treeCode = 311;
                        treeAlive = standJahr;
                        break;
                    }
                    case 320:{
                        treeCode = 321;
                        break;
                    }
                    case 330:{
                        treeCode = 331;
                        break;
                    }
                    case 340:{
                        treeCode = 341;
                        break;
                    }
                    case 400:{
                        treeCode = 411;
                        treeAlive = standJahr;
                        break;
                    }
                    case 420:{
                        treeCode = 421;
                        break;
                    }
                    case 500:{
                        treeCode = 511;
                        treeAlive = standJahr;
                        break;
                    }
                    case 532:{
                        treeCode = 531;
                        break;
                    }
                    case 543:{
                        treeCode = 542;
                        break;
                    }
                    case 600:{
                        treeCode = 611;
                        treeAlive = standJahr;
                        break;
                    }
                    case 700:{
                        treeCode = 711;
                        treeAlive = standJahr;
                        break;
                    }
                    case 713:{
                        treeCode = 712;
                        break;
                    }
                    case 800:{
                        treeCode = 811;
                        treeAlive = standJahr;
                        break;
                    }
                    case 810:{
                        treeCode = 811;
                        break;
                    }   
                }
                // When a second, callipered diameter is present, the two are averaged.
                if(treeD2>0)treeD1 = (treeD1+treeD2)/2.;
                if(messHeight != 0.0){
                    double newd = corrDBH(treeD1, messHeight, treeCode);
                    // The corrected diameter is only ever used to raise the value, never to lower
                    // it.
                    if(newd > treeD1) treeD1 = newd;
                }
                // Example: 64.96·0.2·1 = 12.99 gives 12 copies, each with factor 1.0827, so the
                // copies together keep the full weight. A total below 1 gives one copy with the
                // fractional factor.
                double treeFac = this.fact_7*this.modelstandsize*hang_corr_fac;
                int treeAnz = (int)treeFac;
                if(treeAnz==0)treeAnz=1;
                treeFac /= (double)treeAnz;
                // Direction is in gon (400 per circle). 0 gon points along +y and 100 gon along
                // +x.
                double winkelbogenmass = ((double)(treeGon))*Math.PI/200.;
                
                double xp = radius+treeEnt*Math.sin(winkelbogenmass);
                double yp = radius+treeEnt*Math.cos(winkelbogenmass);
                // A direction over 400 gon cannot be placed, so both coordinates get the -9
                // marker.
                if(treeGon>400){
                    xp = -9.;
                    yp = -9.;
                }
                String treeNo = Integer.toString(treeid);
                // Trees with a diameter below 7 are dropped entirely.
                if(treeFac>0 && treeD1>=7){
                    for(int i=0;i<treeAnz;i++){
                        // Only the first copy keeps the measured height, crown base and position.
                        // The others get -9 and an id suffix "_i".
                        if(i==0){
                            st.addtreefac(treeCode, treeNo, treeAlt, treeAlive, treeD1, treeH, treeCb, 0., -9., xp, yp, -9., 0, 0, 0, treeFac);
                        }else{
                            st.addtreefac(treeCode, treeNo+"_"+i, treeAlt, treeAlive, treeD1, -9., -9., 0., -9., -9., -9., -9., 0, 0, 0, treeFac);
                        }
                    }
                }
            }
            rs.close();
            stmt.close();

            // Any tree with out above zero is given outtype 1.
            for(int i = st.ntrees-1; i>=0; i--){
                if(st.tr[i].out > 0){
                    st.tr[i].outtype = 1;
                }
            }

            st.sortbyd();
            st.missingData();
            st.descspecies();
            gxy.zufall(st);
            //set heights
            for(int i = 0; i<trees_with_h.size(); i++){
                int no_p = trees_with_h.get(i);
                double h_p = measured_h.get(i);
                // Copies were added without height. After the stand is completed, every copy whose
                // number before "_" matches a measured tree receives that tree's measured height;
                // original trees have no underscore and keep their own.
                for(int j = st.ntrees-1;j >= 0; j--){
                    if(st.tr[j].no.contains("_")){
                        String[] split_n = st.tr[j].no.split("_");
                        int no_c = Integer.parseInt(split_n[0]);
                        if(no_p==no_c){
                            st.tr[j].h = h_p;
                        }
                    }
                }
            }
            
            st.bt = bt;
        }catch (NumberFormatException | SQLException | SpeciesNotDefinedException ex) {
            Logger.getLogger(KSP7mStandFactory.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
        System.out.println("done");
        return st;
    }

    /**
     * Species codes below 500 use the first pair, 611 the third, and all others the second.
     * Example: 30 measured at 2.3 with species 211 gives 30^0.99098·2.3^0.096449 ≈ 31.5.
     */
    private double corrDBH(double dbhmess, double messheight, int species){
        double dbh;
        if(species < 500){
            dbh = Math.pow(dbhmess,e1bu)*Math.pow(messheight,e2bu);
        }else{
            if(species==611){
                dbh = Math.pow(dbhmess,e1dgl)*Math.pow(messheight,e2dgl);
            }else{
                dbh = Math.pow(dbhmess,e1fi)*Math.pow(messheight,e2fi);
            }
        }
        System.out.println("d meassured in height: "+messheight+" "+dbhmess+" -> DBH:"+dbh);
        return dbh;
    }
    
    @Override
    public double getPercentageDone() {
        return percdone;
    }
    
    @Override
    public String[] getTablesNeeded(){
        // The order matches buildStand's arguments: index 0 phase 1, index 1 phase 2, index 2
        // trees.
        String[] result = new String[3];
        result[0] = "Plotwerte Phase 1:";
        result[1] = "Plotwerte Phase 2:";
        result[2] = "Vorrat/Einzelbaumwerte:";
        return result;
    }

}
