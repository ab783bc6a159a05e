/*
 * Builds simulation stands from plot-based forest inventory data, one stand per distinct plot id,
 * reading a plot table and a tree table over JDBC and optionally writing each stand through a
 * StandQueries writer. initFactory, called by the constructor or directly, sets the connection,
 * writer, plot constants and species map, and must run before buildStands. The String overload of
 * buildStands collects the ids and passes them to the ArrayList overload. That overload calls
 * buildStand per id, which turns each tree row into one or more trees with expansion factors and
 * circular-plot coordinates. After writing, site index values outside (0, 10000] are replaced by
 * the species mean or by 2000.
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
import java.sql.ResultSetMetaData;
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
 * StandFactory für Inventurdaten (HZ 1.0)
 *
 */
public class HZBIStandFactory implements StandFactory{
  
  private SpeciesDefMap sdm;
  private Connection readCon;
  private StandQueries write;
  /**
   * Stand area in hectares; buildStand multiplies it by 10000 to get the plot radius in metres.
   */
  private double modelstandsize = 0.25;
  private String modelregion;
  private ForestInventoryHelper sh;
  /**
   * repsize holds repsize_ha of the plot read last by buildStand, so it must be written as
   * metadata right after that stand is built and before the next one.
   */
  private double repsize, percdone;
  /**
   * volatile so that forceStop, called from another thread, is seen by the running build loop.
   */
  private volatile boolean stop = false;
  private String source_id_column;
  /**
   * The fact_ values are per-hectare expansion factors for one tree on a 12, 6 or 3 m circle.
   */
  private double fact_12, fact_6, size_12, size_3, fact_3;
  final private GenerateXY gxy = new GenerateXY();

  /**
   * Empty constructor
   */
  public HZBIStandFactory() {
  }
  
  public HZBIStandFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm){
      initFactory( read, write, modelstandsize, modelregion, correctdg, mdm);  
  }
  
  
  /**
   * mdm must not be null, because setMetaData reads the species map and metadata path from it.
   */
  public final void initFactory(Connection read, StandQueries write, double modelstandsize, String modelregion, boolean correctdg, MetaDataManager mdm){
    size_3 = 28.274333882308138; //m², circle with r = 3 m
    size_12 = 452.3893421169302; //m², circle with r = 12 m
    // 10000 / 452.39 gives about 22.1 trees per hectare for one tree on the 12 m circle.
    fact_12 = 10000.0/size_12;
    fact_6 = 88.41941282883074; //10000 / area of circle with r = 6 m
    fact_3 = 353.677651315323; //10000 / size_3
    this.write = write;
    readCon = read;
    this.modelstandsize = modelstandsize;
    this.modelregion = modelregion;
    setMetaData(mdm);   
  }
  
  /**
   * Externally stops the stand factory (e.g. for GUI)
   */
  @Override
  public void forceStop(){
    stop = true;
  }
  
  /**
   * Sets the metadata manager
   * @param mdm metadata manager providing species definitions and metadata path
   */
  @Override
  public void setMetaData(MetaDataManager mdm){
    sdm = mdm.getSpeciesDefMap();
    sh = new ForestInventoryHelper(mdm.getMetaDataPath());
  }
  
  /**
   * Builds tree table
   * @param newtablename name for the new tree table
   * @param sourcetables one or two input tables: plot coordinates and/or trees
   * @param source_id_column column that identifies related rows across both tables
   * @return names of new tables
   */
  @Override
  public String[] buildStands(String newtablename, String[] sourcetables, String source_id_column) {
    // Stored in a field because buildStand uses it in its queries, so the ArrayList overload
    // relies on it having been set here.
    this.source_id_column = source_id_column;
    // sourcetables[0] is the plot table and sourcetables[1] the tree table; ids come from the plot
    // table.
    this.buildStands(newtablename, sourcetables, getIDs(sourcetables[0],source_id_column));
    return new String[]{newtablename}; //-> only one table with plot and tree information
  }
  
  /**
   * Returns the distinct plot ids; on an SQL error it logs and returns whatever was read so far,
   * possibly an empty list, so no stands are built.
   */
  private ArrayList<Integer> getIDs(String sourcetable,String source_id_column){
    ArrayList<Integer> ids = new ArrayList<>();
    try {
      readCon.setAutoCommit(true);
      Statement stmt = readCon.createStatement();
      ResultSet rs = stmt.executeQuery("SELECT DISTINCT "+source_id_column+" FROM " + sourcetable);
      while (rs.next()) {
        ids.add(rs.getInt(1));
      }
      rs.close();
      stmt.close();
    } catch (SQLException e) {
      Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, "", e);
    }
    return ids;
  }
  
  /**
   * Builds the stands
   * @param newtablename name of the destination table
   * @param sourcetables source tables: plot table and tree table
   * @param ids ids of the stands to build
   * @return the number of errors
   */
  public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids) {
    // Reset so that a forceStop from an earlier run does not end this one at once.
    stop = false;
    Stand st;
    int errorcount = 0, counter =0;
    percdone =0;
    // With no writer, stands are only built and failures counted.
    if(write != null){
      write.makeTableTrees(newtablename);
      write.makeTableStands(newtablename);
      write.makeTableMetadata(false);
    }
    for(Integer id : ids){
      st = buildStand(id, sourcetables[1], sourcetables[0]);
      if(st != null){
        if(write!=null){
          write.writeStand(st, newtablename);
          // standname is the plot id as text, so parsing it recovers the id for the metadata row.
          write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
        }
        counter++;
        // Only successful stands advance the fraction: with 4 ids and one failure it ends at 0.75.
        percdone = counter/(double)ids.size();        
      }
      else errorcount++;
      // Checked after the current stand is finished and written, so a stop never leaves a stand
      // half written.
      if(stop) break;
    }
    if(write == null) return errorcount; //nothing written, no site index correction possible
    BasicQueries bq = new BasicQueries(write.getConnection());
    try {
      // Species that have at least one invalid site index; goodSi pairs each species with its mean
      // valid value.
      ArrayList<ArrayList<Object>> wrongSi = bq.getDataByStatementAsList("SELECT DISTINCT species FROM tr_"+newtablename+" WHERE si <= 0 OR si > 10000;");
      ArrayList<ArrayList<Object>> goodSi = bq.getDataByStatementAsList("SELECT species, avg(si) FROM tr_"+newtablename+" WHERE si> 0 AND si <= 10000 GROUP BY species ORDER BY species;");
      for(ArrayList w: wrongSi){
        for(ArrayList g : goodSi){
          if(w.get(0).equals(g.get(0))){
            // The mean is truncated via BigDecimal.longValue, e.g. an average of 1234.7 becomes
            // 1234.
            String sql = "UPDATE tr_"+newtablename+" SET si = " + new BigDecimal(g.get(1).toString()).longValue() + " WHERE species="+w.get(0)+" AND (si <= 0 OR si > 10000);";
            bq.executeSQL(sql);
            break;
          }
        }
      }
      // Remaining invalid values belong to species with no valid site index at all and get the
      // fixed value 2000.
      String sql = "UPDATE tr_"+newtablename+" SET si = 2000 WHERE si <= 0 OR si > 10000;";
      bq.executeSQL(sql);
    } catch (SQLException ex) {
      Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
      errorcount++;
    }
    return errorcount;
  }
  
  /**
   * Returns the finished stand, or null after logging when reading or building fails.
   */
  private Stand buildStand(int id, String sourcetable, String metatable){
    System.out.println("building stand "+id+" ...");
    Stand st = new Stand();
    st.setSDM(sdm);
    st.setModelRegion(modelregion);

    ResultSet rs;
    double standSize, winkelbogenmass;
    
    st.standname = Integer.toString(id);
    st.addsize(modelstandsize); //for qmd calculation
    standSize = modelstandsize; //for tree transformation
    //radius of the circular plot
    double radius = Math.sqrt(standSize * 10000 / Math.PI);
    //Vertices coordinates for every 18 degree
    double exp, eyp;
    // 20 corner points, 18 degrees apart, on a circle centred at (radius, radius) so every
    // coordinate is non-negative; 0.25 ha gives a radius of about 28.21 m.
    for(int i=0;i<20;i++){
      winkelbogenmass = (double)i*360/20.0*Math.PI/180.0;
      exp = radius + (radius * Math.sin(winkelbogenmass));
      eyp = radius + (radius * Math.cos(winkelbogenmass));
      st.addcornerpoint("Eck"+i,exp, eyp, 0);
    }
    
    Statement stmt = null;
    try {
      //read stand-table
      stmt = readCon.createStatement();
      rs = stmt.executeQuery("SELECT * FROM "+ metatable +" WHERE " + source_id_column + " = "+id);
      // If the plot has no row, getDouble throws an SQLException and the stand becomes null.
      rs.next();
      repsize = rs.getDouble("repsize_ha");
      int standJahr = rs.getInt("jahr");

      double hangneigung = 0.0;
      ResultSetMetaData m = rs.getMetaData();
      int nc = m.getColumnCount();
      // The slope column is optional: it is searched by name and the slope stays 0 when absent.
      try {
        for (int i = 0; i < nc; i++) {
          if (m.getColumnName(i + 1).equalsIgnoreCase("hangneigung")) {
            hangneigung = rs.getDouble(i + 1);
            break;
          }
        }
      } catch (SQLException e) {
        Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, "Error hangneigung " + st.standname, e);
      }
      // The slope in percent shrinks the horizontal radius: at 0 % r_plane is 12 and the factor is
      // 1.0; at 100 % cos(45°)=0.707, sqrt 0.841, r_plane about 10.09 and the factor about 1.19.
      double r_plane = 12.0 * Math.sqrt(Math.cos(Math.atan((hangneigung) / 100.0)));
      double hang_corr_fac = size_12 / (Math.PI * r_plane * 12.0);
      System.out.println("factor nach hangkorrektur[" + hangneigung + "]: " + hang_corr_fac);
      rs.close();

      st.year=standJahr;
      ArrayList<Integer> trees_with_h= new ArrayList<>();
      ArrayList<Double> measured_h = new ArrayList<>();


      //***************************************************************
      //read inventory data
      //calculate distance to origin
      //Werte einlesen
      //***************************************************************
        int treeId, treeCode, treeAlt, treeAlive;
        double treeFac, treeD1=0, treeD2=0, treeGon, treeEnt, treeH, treeCb=0, treeCw, treeAnzVerj, xp=0, yp=0;
        String treeNo;
        //Anzahl Verjüngungsbäume (richt=0, abst=0) bestimmen zur prop. Berücksichtigung
        rs = stmt.executeQuery("SELECT sum(anzahl) AS sumv FROM "+sourcetable+" WHERE richt=0 AND abst=0 AND "+source_id_column+" = "+id);
        double nVerjGes = 0;
        // A NULL sum reads as 0 through getDouble.
        if(rs.next()) nVerjGes = rs.getDouble("sumv");

        //read data sorted by tree height
        rs = stmt.executeQuery("SELECT * FROM "+sourcetable+" WHERE "+source_id_column+" = "+id+" ORDER BY hoehe DESC;");
        st.ntrees=0;
        st.nspecies=0;
        int counter = 0;
        while(rs.next()){
          counter++;
          treeCw = 0;
          treeId=rs.getInt("baumid");
          treeCode=rs.getInt("bart");
          treeAlt=rs.getInt("alter");
          treeGon=rs.getDouble("richt");
          treeEnt=rs.getDouble("abst")/100.0;
          treeD1=rs.getDouble("bhd")/10.0;
          treeD2=rs.getDouble("bhdkreuz")/10.0;
          treeH=rs.getDouble("hoehe")/10.0;
          treeAnzVerj=rs.getDouble("anzahl");
          
          // -9.0 marks a missing value throughout the stand arrays.
          if(treeH<=0){ treeH = -9.0; }
          else{ trees_with_h.add(treeId); measured_h.add(treeH);} //save arrlist with trees with measured h
          treeCb=rs.getDouble("kronenans")/10.0;
          if(treeCb<=0){ treeCb = -9.0; }
          //set tree species
          //X00: tree standing
          treeAlive = -1; //alive_before parameter
          // Codes 100 to 800 become the X11 code and count as alive in the stand year; other codes
          // stay as read with treeAlive -1.
          switch(treeCode){
            case 100: treeCode = 111; treeAlive = standJahr; break;
            case 200: treeCode = 211; treeAlive = standJahr; break;
            case 300: treeCode = 311; treeAlive = standJahr; break;
            case 400: treeCode = 411; treeAlive = standJahr; break;
            case 500: treeCode = 511; treeAlive = standJahr; break;
            case 600: treeCode = 611; treeAlive = standJahr; break;
            case 700: treeCode = 711; treeAlive = standJahr; break;
            case 800: treeCode = 811; treeAlive = standJahr; break;
          }
          
          //calculate factor
          if(treeD2 > 0){
            // When a cross diameter exists, the two diameters are averaged.
            treeD1 = (treeD1 + treeD2)/2;
          }
          // Diameter 30 or more uses the 12 m circle, above 0 the 6 m circle, and 0 means a
          // regeneration row on the 3 m circle weighted by its count.
          if(treeD1 >= 30){
            treeFac = fact_12*standSize*hang_corr_fac;
          }
          else if(treeD1 > 0){
            treeFac = fact_6*standSize*hang_corr_fac;
          }
          else{
            // Caps all regeneration rows of a plot at 7 trees together: with a total of 14, a row
            // counting 4 becomes 2.
            if(nVerjGes > 7) treeAnzVerj = 7 * (treeAnzVerj/nVerjGes); //nur max. 7 Bäume von allen pro Plot
            treeFac = treeAnzVerj*fact_3*standSize*hang_corr_fac;
            treeCw = 2.52;
          }
          // The factor is split into whole copies: 0.25 ha, flat, 6 m circle gives 22.10, so 22
          // copies with 1.0048 each; a factor below 1 stays one copy with that factor.
          int treeAnz = (int)treeFac;
          if(treeAnz == 0) treeAnz = 1;
          treeFac = treeFac / (double)treeAnz;

          // Directions are in gon (400 per circle) and are measured from the plot centre at
          // (radius, radius).
          winkelbogenmass = treeGon * Math.PI / 200.0;
          xp = radius + (treeEnt*Math.sin(winkelbogenmass));
          yp = radius + (treeEnt*Math.cos(winkelbogenmass));
          
          // Directions above 400 are invalid, so the position is set to unknown.
          if(treeGon >400){ xp = -9.0; yp = -9.0; } //invalid direction -> unknown position
          treeNo = Integer.toString(treeId);

          if(treeFac > 0){   
            // For trees of 7 or more, only the first copy keeps measured height, crown base and
            // position; the other copies get -9.
            if(treeD1 >= 7){
              for(int i = 0; i < treeAnz; i++){
                if(i == 0)
                  //Add tree to stand
                  st.addtreefac(treeCode,treeNo,treeAlt, treeAlive, treeD1,treeH,treeCb,treeCw,-9.0,xp,yp,-9.0, 0,0,0, treeFac);
                else
                  st.addtreefac(treeCode,treeNo+"_"+i,treeAlt, treeAlive, treeD1,-9.0,-9.0,treeCw,-9.0,-9.0,-9.0,-9.0, 0,0,0, treeFac);
              }
            }else{
              // The derived dbh is the same for every copy of this row. Without a height the
              // measured dbh is kept.
              double dbhReg = treeH > 0 ? getDbhReg(treeCode, treeH) : (treeD1 > 0 ? treeD1 : -9.0);
              for(int i = 0; i < treeAnz; i++){
                if(i == 0)
                  //Add tree to stand
                  st.addtreefac(treeCode,treeNo,treeAlt, treeAlive, dbhReg,treeH,treeH > 0 ? treeH/3.0 : -9.0,treeCw,-9.0,-9.0,-9.0,-9.0, 0,0,0, treeFac);
                else
                  st.addtreefac(treeCode,treeNo+"_"+i,treeAlt, treeAlive, dbhReg,-9.0,-9.0,treeCw,-9.0,-9.0,-9.0,-9.0, 0,0,0, treeFac);
              }
            }
          }
        }
      rs.close();
      stmt.close();
      
      //set outtype
      for (int i = st.ntrees-1; i >= 0; i--)
        if(st.tr[i].out > 0) st.tr[i].outtype = 1;
      //***************************************************************
      //check data
      //sortiere Bäume nach Durchmesser absteigend
        st.sortbyd();
      //leere Speziesfelder auffüllen
        st.missingData();
        st.descspecies();
      //Zufallswinkel in Richtung (gon) generieren
        gxy.zufall(st);
      //***************************************************************
      
      //finally add measured heights to related duplicated trees
      for (int i = 0; i < trees_with_h.size(); i++) {
          // Copies named id_i got no height when added; each takes the measured height of its
          // source row, and those below 7 also get the crown base h/3.
          int no_p = trees_with_h.get(i);
          double h_p = measured_h.get(i);
        for (int j = st.ntrees-1; j >= 0; j--) {
          if(st.tr[j].no.contains("_")){
            String[] split_n = st.tr[j].no.split("_");
            int no_c = Integer.parseInt(split_n[0]);
            if(no_p==no_c){
              st.tr[j].h = h_p;
              if(st.tr[j].d < 7)
                st.tr[j].cb = st.tr[j].h/3.0;
            }
          }
        }
      }
      
      //get stand type
      st.bt = sh.getStandType(st);
      System.out.println("bt done");
      
      System.out.println("done");
      return st;
    } catch (NumberFormatException ex) {
      // Any failure is logged with the stand name and buildStand falls through to return null,
      // which the caller counts as an error.
      Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, "Error building stand " + st.standname, ex);
    } catch (SQLException ex) {
      Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, "Error building stand " + st.standname, ex);
    } catch (SpeciesNotDefinedException ex) {
      Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE,"Error building stand "+ st.standname, ex);
    } finally {
      try {
        // Runs on success and failure; closing an already closed JDBC statement has no effect.
        if(stmt != null) stmt.close();
      } catch (SQLException ex) {
        Logger.getLogger(HZBIStandFactory.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    return null;
  }
  
  /**
   * Divides height by a ratio chosen by the hundreds of the species code; codes 900 and up keep
   * 1.0. Code 211 with height 8.4 gives 8.4/1.4 = 6.0.
   */
  private double getDbhReg(int code, double h){
    double hd = 1.0;
    if(code < 200) hd = 1.28;
    else if(code >= 200 && code < 300) hd = 1.4;
    else if(code >= 300 && code < 400) hd = 1.8;
    else if(code >= 400 && code < 500) hd = 1.2;
    else if(code >= 500 && code < 600) hd = 0.95;
    else if(code >= 600 && code < 700) hd = 0.85;
    else if(code >= 700 && code < 800) hd = 1.10;
    else if(code >= 800 && code < 900) hd = 0.95;
    double dneu = h/hd;
    // Capped at 6.99 so the derived diameter stays below the 7 threshold used in buildStand; code
    // 111 with height 12 gives 9.375, capped to 6.99.
    if(dneu>=7) dneu=6.99;
    return dneu;
  }
  
  /**
   * Gives the percentage of work done
   * @return fraction of stands built so far
   */
  @Override
  public double getPercentageDone() {
    // A fraction from 0 to 1, not a percentage.
    return percdone;
  }

  /**
   * Gives the table names needed
   * @return String[]
   */
  public String[] getTablesNeeded(){
    // Labels in the order buildStands expects its source tables: plot table first, tree table
    // second.
    String[] result = new String [2];
    result[0] = "Plotwerte (HZ 1.0):";
    result[1] = "Einzelbaumwerte (HZ 1.0):";
    return result;
  }

}
