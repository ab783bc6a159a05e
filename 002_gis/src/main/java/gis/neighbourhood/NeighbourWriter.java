/*
 * Writes one row per shape object, holding its ID and its semicolon-separated neighbour IDs, into
 * a database table. Two NeighbourThreads each handle half of the objects in parallel, while still
 * testing against the whole file. After both are joined, the table is cleared or created, and each
 * half is inserted as a batch. Run as a thread, it leaves the connection open.
 */
package gis.neighbourhood;

import Database.BasicQueries;

import gis.shapefile.Shapefile;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NeighbourWriter extends Thread
{
    private final Shapefile shp;
    private final int shpid;
    private final Connection con;
    private String table = "neighbours";
    
    public NeighbourWriter(Shapefile shp, int shpid, Connection dbcon,
        String table)
    {
        super();
        this.shpid = shpid;
        this.shp = shp;
        this.con = dbcon;
        this.table = table;
        
    }
    
    public void writeNeighboursToDB(boolean close_con) throws SQLException
    {
        int n_stands = shp.getShapeObjectCount();
        int start1 = 0;
        // Split point: 7 objects give the first thread indices 0 to 2 and the second 3 to 6. With
        // 0 objects both halves are empty and only the table step runs.
        int n1 = n_stands / 2;
        int start2 = n1;
        int n2 = n_stands - n1;

        // create threads:
        NeighbourThread thread1 = new NeighbourThread(start1, n1, shp, shpid);
        NeighbourThread thread2 = new NeighbourThread(start2, n2, shp, shpid);
        thread1.start(); // starten
        thread2.start();

        // warten bis fertig ist:
        try{
            thread1.join();
            thread2.join();
        }catch(InterruptedException ex) {
        }

        // daten der threads aufnehmen und in DB schreiben:
        BasicQueries bq = new BasicQueries(con);
        // Clearing an existing table leaves only this run's rows. A new table stores the list in a
        // VARCHAR(512) column and gets an index on id.
        if(bq.existsTable(table))
        {
            bq.executeSQL("DELETE FROM " + table);
        }
        else // create table
        {
            bq.executeSQL("CREATE TABLE " + table +
            " (id INT, neighbours VARCHAR(512))");

            bq.createSimpleIndex(table, "id"); // create index
        }
        //write threads data to db:
        String[] stands = thread1.getStandNames();
        String[] neighbours = thread1.getNeighbours();
        write(stands, neighbours);
        stands = thread2.getStandNames();
        neighbours = thread2.getNeighbours();
        write(stands, neighbours);
        // The connection is closed only when requested; run passes false.
        if(close_con)
        {
            con.close();
        }
    }
    
    /**
     * Inserts one half as a single batch, pairing each stand ID with its neighbour string; IDs
     * that could not be read are stored as -99. An SQLException is logged, not rethrown, so the
     * other half is still attempted.
     */
    private void write(String[] stands, String[] neighbours)
    {
        try(PreparedStatement ps = con.prepareStatement("INSERT INTO " + table +
            " (id, neighbours)VALUES (?, ?)"))
        {
            for(int i = 0; i < stands.length; i++)
            {
                ps.setInt(1, Integer.parseInt(stands[i]));
                ps.setString(2, neighbours[i]);
                ps.addBatch();
            }
            ps.executeBatch();
            ps.close();
        } catch(SQLException ex)
        {
            Logger.getLogger(NeighbourWriter.class.getName()).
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
            writeNeighboursToDB(false);
        } catch(SQLException e)
        {
            Logger.getLogger(NeighbourWriter.class.getName()).
                log(Level.SEVERE, null, e);
        }
    }
}
