/*
 * Builds simulated stands from three source tables, read in the order stand data, layer areas and
 * rows, with one stand for each distinct id in the first table; each stand can be written through
 * StandQueries. The three-argument buildStands stores the id column name in idcolname first,
 * because the queries in buildStand and buildStandWithSichten filter on it. Rows that are not
 * regeneration go to generateNormalV, which draws trees until the row's volume per hectare, scaled
 * to the stand area, is reached; regeneration rows get a fixed density of trees. The function
 * interpreter, the position generator and the site-index object are shared by all stands, while
 * repsize, percdone and layers carry state between calls.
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
import java.util.Arrays;
import java.util.HashMap;

import treegross.base.FunctionInterpreter;
import treegross.base.GenerateXY;
import treegross.base.SIofDistrib;
import treegross.base.Species;
import treegross.base.SpeciesDefMap;
import treegross.base.Stand;
import treegross.base.Tree;

public class GoeFoEStandFactory implements StandFactory
{
   private SpeciesDefMap sdm;
   private Connection readCon;
   private StandQueries write;
   private double modelstandsize = 0.25;
   private String modelregion;
   private boolean correctdg = false;
   private ForestInventoryHelper sh;
   private double repsize;
   private double percdone;
   private volatile boolean stop = false;
   /**
    * Created once and reused for the height of every generated tree.
    */
   private FunctionInterpreter fi = new FunctionInterpreter();
   private GenerateXY gxy = new GenerateXY();
   private SIofDistrib siod = new SIofDistrib();
   private String idcolname;
   /**
    * Maps a layer key to its area. Main-stand layers use schichtnummer as the key, and sub-stand
    * layers use 10*bestand+schichtnummer. The map is cleared at the start of each
    * buildStandWithSichten call.
    */
   private HashMap<Integer, Double> layers = new HashMap<Integer, Double>();
   
   public GoeFoEStandFactory()
   {
      
   }
   
   public GoeFoEStandFactory(Connection read, StandQueries write, 
      double modelstandsize, String modelregion, boolean correctdg,
      MetaDataManager mdm)
   {
      initFactory(read, write, modelstandsize, modelregion, correctdg, mdm);
   }
   
   @Override
   public void initFactory(Connection read, StandQueries write, 
      double modelstandsize, String modelregion, boolean correctdg,
      MetaDataManager mdm)
   {
      this.write = write;
      readCon = read;
      this.modelstandsize = modelstandsize;
      this.modelregion = modelregion;
      this.correctdg = correctdg;
      setMetaData(mdm);
   }
   
   public void forceStop()
   {
      stop = true;
   }
   
   @Override
   public void setMetaData(MetaDataManager mdm)
   {
      sdm = mdm.getSpeciesDefMap();
      sh = new ForestInventoryHelper(mdm.getMetaDataPath());
   }

   @Override
   public String[] buildStands(String newtablename, String[] sourcetables,
                               String source_id_column)
   {
      // Set before the list overload runs, since buildStand reads it. Calling the list overload
      // directly depends on a value stored by an earlier call.
      idcolname = source_id_column;
      buildStands(newtablename, sourcetables, 
                  getIDs(sourcetables[0], source_id_column));
      String[] result = new String[1];
      result[0] = newtablename;
      return result;
   }
   
   private ArrayList<Integer> getIDs(String sourcetable, String source_id_column)
   {
      ArrayList<Integer> ids = new ArrayList<Integer>();
         
      try
      {
         readCon.setAutoCommit(true);
         Statement stmt = readCon.createStatement();
         ResultSet rs = stmt.executeQuery("SELECT DISTINCT "+source_id_column+
                                          " FROM "+sourcetable);
         while(rs.next())
         {
            ids.add(rs.getInt(1));
         }
         rs.close();
         stmt.close();
      }
      catch(SQLException e)
      {
         e.printStackTrace();
      }
      return ids;
   }
   
   @Override
   public int buildStands(String newtablename, String[] sourcetables, ArrayList<Integer> ids)
   {
      stop = false;
      int errorcount = 0;
      percdone = 0;
      if(write != null)
      {
         write.makeTableTrees(newtablename);
         write.makeTableStands(newtablename);
         write.makeTableMetadata(false);
      }
      Stand st;
      System.out.println("tables-> "+Arrays.toString(sourcetables));
      int counter = 0;
      for(int i = 0; i < ids.size(); i++)
      {
         // sourcetables must hold at least three entries, in the order that getTablesNeeded lists.
         st = buildStand(ids.get(i), sourcetables[0], sourcetables[1], sourcetables[2]);
         if(st != null)
         {
            if(write != null)
            {
               write.writeStand(st, newtablename);
               write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
            }
            counter++;
            percdone = (double)counter/(double)ids.size();
         }
         else
         {
            errorcount++;
         }
         
         if(stop) break;
      }
      
      return errorcount;
   }
   
   /**
    * Reads the year and area of the id from st_stand, then turns each row of st_row with banr
    * below 900 into trees. Any failure returns null.
    */
   private Stand buildStand(int id, String st_stand, String st_layer, String st_row)
   {
      Stand st = new Stand();
      st.setSDM(sdm);
      st.setModelRegion(modelregion);
      st.standname = Integer.toString(id);
      st.addsize(modelstandsize);
      st.addcornerpoint("Ecke1", 0, 0, 0);
      st.addcornerpoint("Ecke2", 0, Math.sqrt(10000*st.size), 0);
      st.addcornerpoint("Ecke3", Math.sqrt(10000*st.size), 
                                 Math.sqrt(10000*st.size), 0);
      st.addcornerpoint("Ecke4", Math.sqrt(10000*st.size), 0, 0);
      
      Statement stmt = null;
      ResultSet rs;
      String sql1 = "SELECT DISTINCT jahr, flaeche_ha FROM "+st_stand+
                    " WHERE "+idcolname+"="+id;
      String sql2 = "SELECT * FROM "+st_row+" WHERE "+idcolname+"="+id+
                    " AND banr<900";
      try
      {
         readCon.setAutoCommit(true);
         stmt = readCon.createStatement();
         //Stand data for overall area
         rs = stmt.executeQuery(sql1);
         // Only the first matching row gives the year and repsize. No row makes getInt throw, and
         // the stand fails.
         rs.next();
         st.addYear(rs.getInt("jahr"));
         repsize = rs.getDouble("flaeche_ha");
         
         //FoE data
         rs = stmt.executeQuery(sql2);
         int species, age;
         double dg, hg, vol, percentage, vol_ha, dmax;
         int layer;
         boolean isregeneration;
         while(rs.next())
         {
            species = rs.getInt("banr");
            age = rs.getInt("alter");
            dg = rs.getDouble("bhd");
            hg = rs.getDouble("h");
            layer = rs.getInt("bschicht");
            vol = rs.getDouble("v");
            // mip is a percentage, so 40 becomes 0.4.
            percentage = rs.getDouble("mip")/100;
            // Volume per hectare over the whole area; for example, v 120 with repsize 2 gives 60.
            vol_ha = vol/repsize;
            // The spread limit for generated diameters; a dg of 20 gives a dmax of 25.
            dmax = dg*1.25;
            isregeneration = false;
            
            // A row counts as regeneration when its mean diameter is below 7 or its bschicht is 5.
            if(dg < 7 || layer==5) isregeneration = true;
            
            makeTreesFromFoERow(st, species, age, dg, hg, dmax, vol_ha,
                                isregeneration, percentage, layer);
         }
         rs.close();
         stmt.close();
         
         st.descspecies();
         st.bt = sh.getStandType(st);
      }
      catch(SQLException e)
      {
         System.err.println("Database Error at stand "+id+" ("+e.getErrorCode()+")");
         e.printStackTrace();
         System.err.println("sql1: "+sql1);
         System.err.println("sql2: "+sql2);
         // The statements are printed to help locate the failing id, and the null result is
         // counted as an error.
         return null;
      }
      catch(Exception e)
      {
         System.err.println("Error at stand building row");
         e.printStackTrace();
         return null;
      }
      finally
      {
         if(stmt != null)
         {
            try
            {
               stmt.close();
            }
            catch(SQLException e)
            {
               e.printStackTrace();
            }
         }
      }
      
      return st;
   }
   
   /**
    * A variant that uses layer areas. It fills layers from st_layer, then divides each row's
    * volume by its own layer area instead of by repsize. Once sub-stands exist, a fall in bschicht
    * between consecutive rows marks the start of the next sub-stand, so the result depends on the
    * order in which sql2 returns rows.
    */
   private Stand buildStandWithSichten(int id, String st_stand, String st_layer, String st_row)
   {
      Stand st = new Stand();
      st.setSDM(sdm);
      st.setModelRegion(modelregion);
      st.standname = Integer.toString(id);
      st.addsize(modelstandsize);
      st.addcornerpoint("Ecke1", 0, 0, 0);
      st.addcornerpoint("Ecke2", 0, Math.sqrt(10000*st.size), 0);
      st.addcornerpoint("Ecke3", Math.sqrt(10000*st.size), 
                                 Math.sqrt(10000*st.size), 0);
      st.addcornerpoint("Ecke4", Math.sqrt(10000*st.size), 0, 0);
      
      Statement stmt;
      ResultSet rs;
      String sql1 = "SELECT DISTINCT jahr, flaeche_ha FROM "+st_stand+
                    " WHERE "+idcolname+"="+id;
      String sql1b = "SELECT schichtnummer, schichtflaeche FROM "+st_layer+" WHERE "+idcolname+"="+id+" AND bestand IS NULL";
      String sql1c = "SELECT bestand, schichtnummer, schichtflaeche FROM "+st_layer+" WHERE "+idcolname+"="+id+" AND bestand >= 1";
      String sql2 = "SELECT * FROM "+st_row+" WHERE "+idcolname+"="+id+
                    " AND banr<900";
      boolean hassubstand = false;
      try
      {
         readCon.setAutoCommit(true);
         stmt = readCon.createStatement();
         //Stand data for overall area
         rs = stmt.executeQuery(sql1);
         rs.next();
         st.addYear(rs.getInt("jahr"));
         repsize = rs.getDouble("flaeche_ha");
         
         //read size of layers (sub-stands still to be read!)
         rs = stmt.executeQuery(sql1b);
         layers.clear();
         while(rs.next())
         {
            layers.put(rs.getInt("schichtnummer"), rs.getDouble("schichtflaeche"));
         }
         
         //read size of substands (layers and trees still to be read)
         rs = stmt.executeQuery(sql1c);
         
         while(rs.next())
         {
            // Builds the sub-stand key; for example, bestand 2 with schichtnummer 1 gives 21.
            int layernr = 10*rs.getInt("bestand")+rs.getInt("schichtnummer");
            double layer_a = rs.getDouble("schichtflaeche");
            
            layers.put(layernr, layer_a);
            System.out.println("sublayer: "+layernr+" ha: "+layer_a);
            
            if(!hassubstand) hassubstand = true;
         }
         
         //FoE data
         rs = stmt.executeQuery(sql2);
         int species, age;
         double dg, hg, vol, percentage, vol_ha, dmax;
         int layer;
         int old_layer = -1;
         int layer_add = 0;
         boolean isregeneration;
         boolean mainstand = true;
         while(rs.next())
         {
            species = rs.getInt("banr");
            age = rs.getInt("alter");
            dg = rs.getDouble("bhd");
            hg = rs.getDouble("h");
            layer = rs.getInt("bschicht");
            vol = rs.getDouble("v");
            percentage = rs.getDouble("mip")/100;
            
            // The first fall in layer number, such as 1 then 2 then 1, ends the main stand, but
            // only when sql1c found sub-stand rows.
            if(mainstand && hassubstand && layer<old_layer)
            {
               mainstand = false;
            }
            if(mainstand)
            {
               //main stand
               vol_ha = vol/layers.get(layer);
               // Scales the share by the layer's part of the whole area; a layer of 1.5 within a
               // repsize of 3 halves it.
               percentage *= layers.get(layer)/repsize;
            }
            else
            {
               //sub stand
               if(old_layer > layer)
               {
                  // Each fall in layer adds 10. After main layers 1 and 2, the next row with layer
                  // 1 is looked up as 11, which matches bestand 1.
                  layer_add += 10;
               }
               int sublayer = layer+layer_add;
               // A key missing from layers makes the unboxing throw. The handler below catches
               // this, and trees from earlier rows stay in the stand.
               vol_ha = vol/layers.get(sublayer);
               percentage *= layers.get(sublayer)/repsize;
               
               System.out.println("substand added with size "+layers.get(sublayer)+" layer: "+sublayer);
            }
            
            dmax = dg*1.25;
            isregeneration = false;
            
            if(dg < 7 || layer==5) isregeneration = true;
            
            // Here regeneration rows add no trees at all.
            if(!isregeneration)
               makeTreesFromFoERow(st, species, age, dg, hg, dmax, vol_ha,
                                   isregeneration, percentage, layer);
            
            old_layer = layer;
         }
         rs.close();
         stmt.close();
         
         st.descspecies();
         st.bt = sh.getStandType(st);
      }
      catch(SQLException e)
      {
         System.err.println("Database Error at stand "+id+" ("+e.getErrorCode()+")");
         // Unlike buildStand, errors are only printed, and the partly built stand is still
         // returned.
         e.printStackTrace();
      }
      catch(Exception e)
      {
         System.err.println("Error at stand building row");
         e.printStackTrace();
      }
      
      return st;
   }
   
   /**
    * Regeneration rows add one tree per 4 m² of stand area, times the share, with at least one
    * tree. For example, 0.25 ha gives 625, and with a share of 0.4 that is 250 trees, each at
    * least 0.5 high. Other rows need a height, and a hg of 0 returns before the site index and
    * positioning steps. After trees are added, the site index uses the row's values, missing data
    * is filled for every tree, and all trees are placed at random again.
    */
   private void makeTreesFromFoERow(Stand st, int species, int age, double dg,
                                    double hg, double dmax, double volume_ha, boolean isregeneration,
                                    double regperc, int layer)
      throws Exception
   {
      int ngen;
      String nr;
      
      if(!isregeneration)
      {
         if(hg == 0)
         {
            System.err.println("height is 0!");
            return;
         }
         
         generateNormalV(st, species, age, dg, dmax, hg, volume_ha, layer);
      }
      else
      {
         //one tree per 4 m^2, scaled by the share of the row
         ngen = (int)(st.size*10000.0/4.0*regperc);
         if(ngen<1) ngen = 1;
         
         double h = hg;
         if(h < 0.5) h = 0.5;
         for(int i = 0; i < ngen; i++)
         {
            nr = Integer.toString(st.ntrees+1);
            st.addtree(species, nr, age, -1, dg, h, h/2, 2, -9, -9, -9, 0, 0, 0, 0);
            // addtree appends, so the newest tree is at ntrees-1.
            st.tr[st.ntrees-1].layer = layer;
         }
      }
      
      siod.si(st, species, age, dg, hg);
      for(int j=0;j<st.ntrees;j++) st.tr[j].setMissingData();
      gxy.setGroupRadius(0);
      gxy.zufall(st);
   }
   
   /**
    * Adds trees of one row until their summed volume reaches volume_ha times the stand area. A
    * diameter is dg+(dmax-dg)*z, where z is a normal draw divided by 3, with a floor of 7; for
    * example, dg 20, dmax 25 and z 0.3 give 21.5. The height comes from the species' height curve
    * plus a random deviation. A species code missing from the map adds no trees.
    */
   private void generateNormalV(Stand st, int art, int alter, double dg,
                                double dmax, double hg, double volume_ha, int layer)
      throws Exception
   {
      int ngen;
      double nz, dgen;
      Species dummyspecies;
      double vsum, vcheck, volume;
      String nr;
      
      //species definition
      dummyspecies = new Species();
      dummyspecies.spDef = sdm.getByCode(art);
      if(dummyspecies.spDef != null)
      {
         // Sets the model region on the definition object returned by the map, so any other holder
         // of that object also sees the change.
         dummyspecies.spDef.modelRegion = st.modelRegion;
         dummyspecies.dg = dg;
         dummyspecies.hg = hg;
         
         nz = 0.0;
         dgen = 0.0;
         vsum = 0.0;
         vcheck = 0.0;//volume including the new tree
         volume = volume_ha*st.size;
         nr = "";
         ngen = 0;
         
         while(volume > vsum)
         {//generating trees until sum of vol is >= volume per ha * area
            nz = st.random.nextNormal()/3;
            dgen = dg+(dmax-dg)*nz;
            if(dgen < 7) dgen = 7;
            nr = Integer.toString(st.ntrees+1);
            Tree tree = new Tree();
            tree.code = art;
            tree.sp = dummyspecies;
            tree.d = dgen;
            tree.code = art;
            tree.st = st;
            
            double th;
            th = fi.getValueForTree(tree, tree.sp.spDef.uniformHeightCurveXML);
            //correct by deviation from curve:
            double hv = fi.getValueForTree(tree, tree.sp.spDef.heightVariationXML);
            // A negative height variation from the function is replaced by 0.15.
            if(hv < 0.0) hv = 0.15;
            double ndv = st.random.nextNormal(3.0);
            tree.h = th+(hv*ndv);
            
            tree.v = tree.calculateVolume();
            vcheck = vsum + tree.v;
            
            st.addtree(art, nr, alter, -1, dgen, tree.h, -9, -9, -9, -9, -9, -9, 0, 0, 0);
            st.tr[st.ntrees-1].v = tree.v;
            st.tr[st.ntrees-1].layer = layer;
            // Trims the last tree's fac so that the sum lands on the target. For example, a target
            // of 10, a sum of 9.6 and a tree of 0.8 give vcheck 10.4 and fac 1-0.4/0.8 = 0.5,
            // which adds 0.4. fac never falls below 0.01.
            if(vcheck > volume)
            {
               //correct fac-value to compensate last tree
               st.tr[st.ntrees-1].fac = 1-(vcheck-volume)/st.tr[st.ntrees-1].v;
               if(st.tr[st.ntrees-1].fac < 0.01) st.tr[st.ntrees-1].fac = 0.01;
            }
            
            // The loop counts each tree's volume weighted by its fac, so the trimmed last tree
            // completes the target.
            vsum += st.tr[st.ntrees-1].v * st.tr[st.ntrees-1].fac;
            ngen++;
         }
      }
      else
      {
         System.out.println("species "+art+" not defined!");
      }
   }

   @Override
   public double getPercentageDone()
   {
      return percdone;
   }

   @Override
   public String[] getTablesNeeded()
   {
      // Three labels, in the order buildStand reads sourcetables: stand, layer and rows.
      String[] result = new String[3];
      result[0] = "Bestandesdaten:";
      result[1] = "Schichtflächen:";
      result[2] = "FoE-Zeilen:";
      return result;
   }
}
