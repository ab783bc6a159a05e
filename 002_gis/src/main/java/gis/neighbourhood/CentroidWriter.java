/*
 * Writes one row per shape object, holding its ID and a representative x and y, into a database
 * table. Two CentroidThreads each handle half of the objects in parallel. After both are joined,
 * the table is cleared or created, and each half is inserted as a batch. Run as a thread, it
 * leaves the connection open.
 */
package gis.neighbourhood;

import Database.BasicQueries;

import gis.shapefile.Shapefile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CentroidWriter extends Thread
{
    private final Shapefile shp;
    private final int shpid;
    private final Connection con;
    private String table = "neighbours";
    
    public CentroidWriter(Shapefile shp, int shpid, Connection dbcon,
        String table)
    {
        super();
        this.shpid = shpid;
        this.shp = shp;
        this.con = dbcon;
        this.table = table;
    }
    
    public void writeCentroidsToDB(boolean close_con) throws SQLException
    {
        int n_stands = shp.getShapeObjectCount();
        int start1 = 0;
        // Split point: 7 objects give the first thread indices 0 to 2 and the second 3 to 6. With
        // 0 objects both halves are empty and only the table step runs.
        int n1 = n_stands / 2;
        int start2 = n1;
        int n2 = n_stands - n1;

        // create threads:
        CentroidThread thread1 = new CentroidThread(start1, n1, shp, shpid);
        CentroidThread thread2 = new CentroidThread(start2, n2, shp, shpid);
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
        // Clearing an existing table leaves only this run's rows. A new table gets columns id, cx
        // and cy and an index on id.
        if(bq.existsTable(table))
        {
            bq.executeSQL("DELETE FROM " + table);
        }
        else // create table
        {
            bq.executeSQL("CREATE TABLE " + table +
            " (id INT, cx FLOAT, cy FLOAT)");

            bq.createSimpleIndex(table, "id"); // create index
        }
        //write threads data to db:
        String[] stands = thread1.getStandNames();
        double[] x = thread1.getX();
        double[] y = thread1.getY();
        write(stands, x, y);
        stands = thread2.getStandNames();
        x = thread2.getX();
        y = thread2.getY();
        write(stands, x, y);
        // The connection is closed only when requested; run passes false.
        if(close_con)
        {
            con.close();
        }
    }
    
    /**
     * Inserts one half as a single batch. IDs come from Integer.toString, so parsing them back
     * succeeds, and unreadable IDs are stored as -99. An SQLException is logged, not rethrown, so
     * the other half is still attempted.
     */
    private void write(String[] stands, double[] x, double[] y)
    {
        try(PreparedStatement ps = con.prepareStatement("INSERT INTO " + table +
            " (id, cx, cy)VALUES (?, ?, ?)"))
        {
            for(int i = 0; i < stands.length; i++)
            {
                ps.setInt(1, Integer.parseInt(stands[i]));
                ps.setDouble(2, x[i]);
                ps.setDouble(3, y[i]);
                ps.addBatch();
            }
            ps.executeBatch();
        } catch(SQLException ex)
        {
            Logger.getLogger(CentroidWriter.class.getName()).
                log(Level.SEVERE, null, ex);
        }
    }
   
    /**
     * Thread entry: writes with the connection left open and logs an SQLException instead of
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
            Logger.getLogger(CentroidWriter.class.getName()).
                log(Level.SEVERE, null, e);
        }
    }
}
