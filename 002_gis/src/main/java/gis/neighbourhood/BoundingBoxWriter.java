/*
 * Writes one row per shape object, with its ID, bounding-box extremes and area, into a database
 * table. The objects are split into two halves, and each half is gathered by its own
 * BoundingBoxThread in parallel. After both threads are joined, the table is emptied or created,
 * and each half is inserted as a batch. Run as a thread, it leaves the connection open.
 */
package gis.neighbourhood;

import Database.BasicQueries;

import gis.shapefile.Shapefile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BoundingBoxWriter extends Thread
{
    private final Shapefile shp;
    private final int shpid;
    private final Connection con;
    private String table = "boundingbox";
    
    public BoundingBoxWriter(Shapefile shp, int shpid, Connection dbcon,
        String table)
    {
        super();
        this.shpid = shpid;
        this.shp = shp;
        // Called once here, before either thread reads an object's area.
        this.shp.determineColckwiseAndArea();
        this.con = dbcon;
        this.table = table;
    }
    
    public void writeCentroidsToDB(boolean close_con) throws SQLException
    {
        int n_stands = shp.getShapeObjectCount();
        int start1 = 0;
        // Split point: with 7 objects the first thread takes indices 0 to 2 and the second takes 3
        // to 6, so an odd count gives the second half the extra object. With 0 objects both halves
        // are empty, and only the table step runs.
        int n1 = n_stands / 2;
        int start2 = n1;
        int n2 = n_stands - n1;

        // create threads:
        BoundingBoxThread thread1 = 
            new BoundingBoxThread(start1, n1, shp, shpid);
        BoundingBoxThread thread2 = 
            new BoundingBoxThread(start2, n2, shp, shpid);
        thread1.start(); // starten
        thread2.start();

        // warten bis fertig ist:
        try{
            thread1.join();
            thread2.join();
        }
        catch(InterruptedException uups){ }

        // daten der threads aufnehmen und in DB schreiben:
        BasicQueries bq = new BasicQueries(con);
        // An existing table is cleared, so afterwards it holds only this run's rows. A new table
        // gets the six columns and an index on id.
        if(bq.existsTable(table))
        {
            bq.executeSQL("DELETE FROM " + table);
        }
        else // create table
        {
            bq.executeSQL("CREATE TABLE " + table + " (id INT, minx FLOAT, "+
                "miny FLOAT, maxx FLOAT, maxy FLOAT, area FLOAT)");

            bq.createSimpleIndex(table, "id"); // create index
        }
        //write threads data to db:
        String[] stands = thread1.getStandNames();
        double[] xmin = thread1.getMinX();
        double[] ymin = thread1.getMinY();
        double[] xmax = thread1.getMaxX();
        double[] ymax = thread1.getMaxY();
        double[] area = thread1.getArea();
        // Each half is inserted in its own batch, the first thread's half first.
        write(stands, xmin, ymin, xmax, ymax, area);
        stands = thread2.getStandNames();
        xmin = thread2.getMinX();
        ymin = thread2.getMinY();
        xmax = thread2.getMaxX();
        ymax = thread2.getMaxY();
        area = thread2.getArea();
        write(stands, xmin, ymin, xmax, ymax, area);
        // The connection is closed only on request; run passes false.
        if(close_con)
        {
            con.close();
        }
    }
    
    /**
     * Inserts all entries of one half as one batch. IDs are parsed back from strings built by
     * Integer.toString, so unreadable IDs arrive as -99 rows. An SQLException is logged and not
     * rethrown, so the caller still goes on to the other half.
     */
    private void write(String[] stands, double[] xmin, double[] ymin,
        double[] xmax, double[] ymax, double[] area)
    {
        try(PreparedStatement ps = con.prepareStatement("INSERT INTO " + table
            + " (id, minx, miny, maxx, maxy, area)"
            + "VALUES (?, ?, ?, ?, ?, ?)"))
        {
            for(int i = 0; i < stands.length; i++)
            {
                ps.setInt(1, Integer.parseInt(stands[i]));
                ps.setDouble(2, xmin[i]);
                ps.setDouble(3, ymin[i]);
                ps.setDouble(4, xmax[i]);
                ps.setDouble(5, ymax[i]);
                ps.setDouble(6, area[i]);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch(SQLException ex)
        {
            Logger.getLogger(BoundingBoxWriter.class.getName()).
                log(Level.SEVERE, null, ex);
        }
    }
   
    /**
     * Thread entry: writes without closing the connection and logs any SQLException instead of
     * propagating it.
     */
    @Override
    public void run()
    {
        try
        {
            writeCentroidsToDB(false);
        } catch(SQLException e)
        {
            Logger.getLogger(BoundingBoxWriter.class.getName()).
                log(Level.SEVERE, null, e);
        }
    }
}
