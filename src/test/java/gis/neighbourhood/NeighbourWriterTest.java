/*
 * Runs the three GIS table writers on the example stands into one in-memory HSQLDB and reads the
 * tables back by SQL. Each writer is a Thread that is started and joined before the next one. So
 * the writers never run at once, and every table is complete before any query.
 */
package gis.neighbourhood;

import static org.junit.Assert.assertEquals;

import gis.shapefile.Shapefile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

/** GIS > GIS-Tabellen generieren: neighbour, centroid and bounding box tables of the example stands. */
public class NeighbourWriterTest {

    @Test
    public void tablesOfTheExampleStands() throws Exception {
        // stands 1 and 2 side by side, stand 3 along the north of both; they only share edges
        Shapefile shp = new Shapefile("app/examples/demo_stands");
        // nanoTime makes the database name unique, so runs do not share tables; try-with-resources
        // closes the connection at the end.
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:gisnb" + System.nanoTime(), "SA", "")) {
            for (Thread w : new Thread[]{new NeighbourWriter(shp, 0, con, "gis_neighbours"),
                new CentroidWriter(shp, 0, con, "gis_centroids"), new BoundingBoxWriter(shp, 0, con, "gis_boundingboxes")}) {
                w.start();
                w.join();
            }
            ResultSet rs = con.createStatement().executeQuery("SELECT id, neighbours FROM gis_neighbours ORDER BY id");
            // One row per stand in id order, each neighbour list as ids joined by semicolons in
            // ascending order.
            for (String expected : new String[]{"1 2;3", "2 1;3", "3 1;2"}) {
                rs.next();
                assertEquals(expected, rs.getInt(1) + " " + rs.getString(2));
            }
            rs = con.createStatement().executeQuery("SELECT cx, cy FROM gis_centroids WHERE id = 3");
            rs.next();
            assertEquals(3562040, rs.getDouble(1), 1e-6);
            assertEquals(5712031.25, rs.getDouble(2), 1e-6);
            rs = con.createStatement().executeQuery("SELECT * FROM gis_boundingboxes WHERE id = 2");
            rs.next();
            // Columns 2 to 5 of the row are compared as one space-separated string.
            assertEquals("3562040.0 5712000.0 3562080.0 5712025.0", rs.getDouble(2) + " " + rs.getDouble(3) + " " + rs.getDouble(4) + " " + rs.getDouble(5));
        }
    }
}
