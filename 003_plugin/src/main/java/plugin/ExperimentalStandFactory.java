/*
 * Builds simulated stands from the rows of one source table, one stand for each distinct id, and
 * can write each stand through a StandQueries writer. The three-argument buildStands reads the
 * distinct ids from the first table and hands them to the list-based buildStands. That overload
 * calls buildStand for each id, counts failures and updates percdone as a fraction done.
 * initFactory, or the full constructor, must run before any build, because the connection, the
 * writer, the species map and the helper are all read during building. repsize is set by
 * buildStand and read straight afterwards when the metadata is written, and forceStop sets a flag
 * that the loop checks between stands.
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

import treegross.base.GenerateXY;
import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

public class ExperimentalStandFactory implements StandFactory
{
   private SpeciesDefMap sdm;
   private Connection readCon;
   private StandQueries write;
   /**
    * Stand area. buildStand multiplies it by 10000 and takes the square root to get the side of a
    * square, so the default 0.25 gives a side of 50.
    */
   private double modelstandsize = 0.25;
   private String modelregion;
   private boolean correctdg = false;
   private ForestInventoryHelper sh;
   /**
    * Holds the Bestandesflaeche_ha value of the stand built last. buildStands writes it as
    * metadata before the next buildStand call replaces it.
    */
   private double repsize;
   /**
    * Set to counter / ids.size() and raised only when a stand succeeds, so it ends below 1
    * whenever some ids fail.
    */
   private double percdone;
   /**
    * Volatile so that a forceStop call from another thread is seen by the running loop.
    */
   private volatile boolean stop = false;
   
   /**
    * Leaves the connection and writer null, so initFactory must be called before building.
    */
   public ExperimentalStandFactory()
   {
      
   }
   
   public ExperimentalStandFactory(Connection read, StandQueries write, 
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
      // Only the first source table is used, both for the ids and for the stand rows. The error
      // count from the inner call is not passed on, and the result holds only the new table name.
      buildStands(newtablename, sourcetables, 
                  getIDs(sourcetables[0], source_id_column));
      String[] result = new String[1];
      result[0] = newtablename;
      return result;
   }
   
   private ArrayList<Integer> getIDs(String sourcetable, String source_id_column)
   {
      ArrayList<Integer> ids = new ArrayList<>();
         
      try
      {
         readCon.setAutoCommit(true);
         Statement stmt = readCon.createStatement();
         // DISTINCT gives each id once. On an SQLException the ids read so far are returned,
         // possibly none, and buildStands then builds nothing.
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
      // Resets the flag and the progress so that a stop from an earlier run does not end this one
      // at once.
      stop = false;
      int errorcount = 0;
      percdone = 0;
      // With a null writer, stands are still built and counted but not stored.
      if(write != null)
      {
         write.makeTableTrees(newtablename);
         write.makeTableStands(newtablename);
         write.makeTableMetadata(false);
      }
      Stand st;
      int counter = 0;
      for(int i = 0; i < ids.size(); i++)
      {
         st = buildStand(ids.get(i), sourcetables[0]);
         if(st != null)
         {
            if(write != null)
            {
               write.writeStand(st, newtablename);
               // standname was set from the id, so parseInt gives the id back for the metadata
               // row.
               write.writeMetadata(Integer.parseInt(st.standname), repsize, "metadata");
            }
            counter++;
            // For example, with 4 ids and 3 stands done, percdone becomes 0.75.
            percdone = (double)counter/(double)ids.size();
         }
         else
         {
            errorcount++;
         }
         
         // Checked only after the current stand is finished, so a stop never interrupts a stand
         // halfway.
         if(stop) break;
      }
      
      return errorcount;
   }
   
   /**
    * Counts the rows of one id whose diameter is below 7. When dg is negative, the diameter is
    * first derived through the helper from species, ekl and age. Any exception is printed and the
    * count reached so far is returned.
    */
   private int getNumberOfRegenerationRows(int id, String sourcetable)
   {
      int result = 0;
      
      Statement stmt;
      ResultSet rs;
      String sql = "SELECT * FROM "+sourcetable+" WHERE id="+id+
                   " ORDER by Alter DESC";
      
      try
      {
         readCon.setAutoCommit(true);
         stmt = readCon.createStatement();
         rs = stmt.executeQuery(sql);
         int age;
         double dg, ekl;
         int species, lk;
         while(rs.next())
         {
            age = rs.getInt("Alter");
            dg = rs.getDouble("dg");
            ekl = rs.getDouble("ekl");
            species = rs.getInt("Art");
            if(dg < 0)
            {
               lk = sh.getLKFromEKL(species, ekl);
               dg = sh.getDG(species, age, lk);
            }
            if(dg < 7) result++;
         }
         rs.close();
         stmt.close();
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
      
      return result;
   }
   
   private Stand buildStand(int id, String sourcetable)
   {
      Stand st = new Stand();
      st.setSDM(sdm);
      st.setModelRegion(modelregion);
      st.standname = Integer.toString(id);
      st.addsize(modelstandsize);
      // The four corners form a square with a side of sqrt(10000*size). With size 0.25 they are
      // (0,0), (0,50), (50,50) and (50,0).
      st.addcornerpoint("Ecke1", 0, 0, 0);
      st.addcornerpoint("Ecke2", 0, Math.sqrt(10000*st.size), 0);
      st.addcornerpoint("Ecke3", Math.sqrt(10000*st.size), 
                                 Math.sqrt(10000*st.size), 0);
      st.addcornerpoint("Ecke4", Math.sqrt(10000*st.size), 0, 0);
      
      Statement stmt = null;
      ResultSet rs;
      String sql1 = "SELECT DISTINCT Jahr, Bestandesflaeche_ha FROM "+
                    sourcetable+" WHERE id="+id;
      String sql2 = "SELECT * FROM "+sourcetable+" WHERE id="+id+
                    " ORDER by Alter DESC";
      getNumberOfRegenerationRows(id, sourcetable);
      try
      {
         readCon.setAutoCommit(true);
         stmt = readCon.createStatement();
         //Stand data for overall area
         rs = stmt.executeQuery(sql1);
         // Only the first row of sql1 is used. If there is none, getInt throws an SQLException and
         // the stand becomes null.
         rs.next();
         st.addYear(rs.getInt("Jahr"));
         repsize = rs.getDouble("Bestandesflaeche_ha");
         
         //FoE data
         rs = stmt.executeQuery(sql2);
         int species, age;
         double dg, hg, dmax, G, ekl, anteil, bgrad;
         int mischung, schicht, ntrees;
         while(rs.next())
         {
            species = rs.getInt("Art");
            age = rs.getInt("Alter");
            dg = rs.getDouble("dg");
            hg = rs.getDouble("hg");
            dmax = rs.getDouble("dmax");
            G = rs.getDouble("G");
            mischung = rs.getInt("Mischung");
            ekl = rs.getDouble("ekl");
            anteil = rs.getDouble("Anteil");
            bgrad = rs.getDouble("BGrad");
            schicht = rs.getInt("Schicht");
            ntrees = rs.getInt("n");
            
            makeTreesFromFoERow(st, species, age, dg, hg, ntrees);
         }
         rs.close();
         stmt.close();
         
         // Runs only after all rows have added their trees, so that missingData, descspecies and
         // the stand type cover the whole stand.
         st.missingData();
         st.descspecies();
         st.bt = sh.getStandType(st);
      }
      catch(SQLException e)
      {
         System.err.println("Database Error at stand "+id+" ("+e.getErrorCode()+")");
         e.printStackTrace();
         // A null result is counted as an error by buildStands.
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
         // Runs on both success and failure; in JDBC, closing a statement that is already closed
         // has no effect.
         try { if(stmt != null) stmt.close(); } catch(SQLException e) { e.printStackTrace(); }
      }
      
      return st;
   }
   
   /**
    * n is per hectare and is scaled by the stand area with truncation. For example, 400 × 0.25
    * gives 100 trees, while 3 × 0.25 = 0.75 gives none. Tree numbers start again at "0" for every
    * row.
    */
   private void makeTreesFromFoERow(Stand st, int species, int age, double dg,
                                    double hg, int ntrees_ha)
      throws Exception
   {
      int ngen = (int)(ntrees_ha*st.size);
      for(int i = 0; i < ngen; i++)
      {
         st.addtree(species, Integer.toString(i), age, -1, dg, hg, 0, 0, 
                    -9, 0, 0, 0, 0, 0, 0);
      }
      GenerateXY gxy = new GenerateXY();
      gxy.setGroupRadius(0);
      // Places every tree in the stand at random again, including trees from earlier rows, using a
      // group radius of 0.
      gxy.zufall(st);  
   }

   @Override
   public double getPercentageDone()
   {
      return percdone;
   }

   @Override
   public String[] getTablesNeeded()
   {
      String[] result = new String[1];
      // A single label, matching the single source table that buildStands reads.
      result[0] = "FoE-Zeilen:";
      return result;
   }
}
