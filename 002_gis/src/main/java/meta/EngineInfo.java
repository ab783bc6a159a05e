package meta;

import Database.ConnectionFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.meta.VersionInfo;

public class EngineInfo {

   private static final String version = "WPEngine Version 20.07 (10.20.2020)";

   /**
    * get the version string of this engine
    * 
    * @return version string
    */
   public static String getVersion() {
      return version + ". running with " + VersionInfo.getVersion();
   }
   
   /**
    * get the version string of this engine
    * 
    * @return version string
    */
   public static String getVersionEngine() {
      return version;
   }
   
   
   /**
    * gets the version number of the db-system
    * 
    * @param modeldataPath base path
    * @return db-system version
    */
   public static String getVersionHsql(String modeldataPath) {
      // Builds the database path, adding a separator only when missing, e.g. "/data" gives
      // "/data/wpengine_hsql".
      String separator  = System.getProperty("file.separator");
      String dbFile = modeldataPath.trim();
      if(!dbFile.endsWith(separator)) dbFile += separator;
      dbFile += "wpengine_hsql";
      // Kept as the result when no connection is returned.
      String result = "HSQL-Treiber nicht gefunden!";
      ConnectionFactory cf = new ConnectionFactory();
      Connection con = cf.openDBConnection(5, dbFile, "wpengine", "wpengine", false, true);           
      try{
         if(con!=null){
            DatabaseMetaData dmd = con.getMetaData();
            result = dmd.getDatabaseProductName()+" "+dmd.getDatabaseProductVersion();
         }         
      } catch(SQLException ex){
         // On a metadata error the caller gets the exception message instead of a version.
         result = ex.getLocalizedMessage();
         Logger.getLogger(EngineInfo.class.getName()).log(Level.SEVERE, null, ex);
      } finally{
         // Errors on close are ignored so the result is still returned.
         try {
            if(con!=null) con.close();
         } catch (SQLException ex2) {             
         }
      }   
      return result;
   }
}
