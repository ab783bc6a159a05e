/*
 * Each test writes an ASCII grid over two stand polygons and runs one writer thread to completion
 * against an in-memory HSQLDB. It then compares the rows of the written table through rows().
 * setUp rebuilds the shapefile, the renderer's main shapefile and a fresh database for every test,
 * and tearDown closes the connection. ids holds the two stand numbers handed to each writer.
 */
package gis.raster;

import static org.junit.Assert.assertEquals;

import Database.BasicQueries;

import gis.map.MapRenderer;
import gis.shapefile.Shapefile;
import gis.shapefile.TestShapefiles;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GIS > Südexposition (Anteile), Gridwerte mitteln and Gridwerte gruppieren: stand tables from a
 * grid, over stand 7 (20 x 20 m) and stand 9 (20 x 10 m) beside it.
 */
public class StandGridWritersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Connection con;
    private BasicQueries bq;
    private final MapRenderer sfr = new MapRenderer(10);
    private final ArrayList<Integer> ids = new ArrayList<>(Arrays.asList(7, 9));

    @Before
    public void setUp() throws Exception {
        String shp = new File(tmp.getRoot(), "stands").getPath();
        TestShapefiles.writePolygons(shp, new String[]{"ID:N:4"}, new String[][]{{"7"}, {"9"}},
                new double[][][]{{{0, 0, 0, 20, 20, 20, 20, 0, 0, 0}}, {{20, 0, 20, 10, 40, 10, 40, 0, 20, 0}}});
        sfr.setMainShapeFile(new Shapefile(shp), 0);
        // nanoTime keeps each test's in-memory database separate.
        con = DriverManager.getConnection("jdbc:hsqldb:mem:gisgrid" + System.nanoTime(), "SA", "");
        bq = new BasicQueries(con);
    }

    @After
    public void tearDown() throws Exception {
        con.close();
    }

    /** ASCII grid of the given rows (north first) from (ll, ll) */
    private String grid(String name, int ll, int cellsize, String... rows) throws Exception {
        // ncols is counted from the space-separated values of the first row, so all rows must have
        // that many; the lower-left corner is (ll, ll).
        File f = new File(tmp.getRoot(), name);
        ArrayList<String> lines = new ArrayList<>(Arrays.asList("ncols " + rows[0].split(" ").length, "nrows " + rows.length,
                "xllcorner " + ll, "yllcorner " + ll, "cellsize " + cellsize, "NODATA_value -9999"));
        lines.addAll(Arrays.asList(rows));
        Files.write(f.toPath(), lines);
        return f.getPath();
    }

    /**
     * Reads an int and two doubles per row and joins them as id:a:b separated by spaces, so each
     * query must select exactly three columns in that order.
     */
    private String rows(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        ResultSet rs = con.createStatement().executeQuery(sql);
        while (rs.next()) {
            sb.append(rs.getInt(1)).append(':').append(rs.getDouble(2)).append(':').append(rs.getDouble(3)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Starting and then joining means the writer's table is complete before the test queries it.
     */
    private static void run(Thread t) throws InterruptedException {
        t.start();
        t.join();
    }

    /** a ridge along y = 10: south slopes below it, north slopes above; only the south part counts */
    @Test
    public void southAspectMeanAndShareOfTheStandArea() throws Exception {
        // 5 m cells from (-5,-5); heights -|y - 10| at the cell centres
        String dem = grid("dem.grd", -5, 5,
                "-12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5",
                "-7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5",
                "-2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5",
                "-2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5 -2.5",
                "-7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5 -7.5",
                "-12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5 -12.5");
        run(new SouthAspectWriter(bq, dem, sfr, ids));
        // Stand 7 spans y 0..20, half of it south of the ridge, giving share 0.5; stand 9 spans y
        // 0..10, all south, giving 1.0; the south slopes face due south, 180 degrees.
        assertEquals("7:180.0:0.5 9:180.0:1.0", rows("SELECT id, ROUND(south_asp_avg, 3), south_asp_perc FROM gis_south_asp_highres ORDER BY id"));
    }

    /** 10 m cells from (0,0): stand 7 covers the cells 1 1 / 1 2, stand 9 the cells 4 and 6 */
    private String values() throws Exception {
        return grid("val.grd", 0, 10, "1 1 4 4", "1 2 4 6");
    }

    @Test
    public void areaWeightedMeanPerStand() throws Exception {
        run(new StandMeanWriter(bq, values(), sfr, ids, false));
        // Stand 7 averages its four equal cells, (1+1+1+2)/4 = 1.25, and stand 9 its two, (4+6)/2
        // = 5; the constant 0 only fills the third column rows() reads.
        assertEquals("7:1.25:0.0 9:5.0:0.0", rows("SELECT id, grid_avg, 0 FROM gis_valgrd_highres ORDER BY id"));
    }

    @Test
    public void areaPerGridValueAndStand() throws Exception {
        run(new StandGroupedGridValuesWriter(bq, values(), sfr, ids));
        // Each 10 m cell covers 100 m², so stand 7 has 300 m² of value 1 and 100 of value 2, and
        // stand 9 has 100 each of 4 and 6.
        assertEquals("7:1.0:300.0 7:2.0:100.0 9:4.0:100.0 9:6.0:100.0",
                rows("SELECT id, grid_val, area FROM gis_grouped_valgrd_highres ORDER BY id, grid_val"));
    }
}
