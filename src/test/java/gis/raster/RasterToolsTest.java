package gis.raster;

import static org.junit.Assert.assertEquals;

import gis.shapefile.Shapefile;
import gis.shapefile.TestShapefiles;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** GIS > BT-Durchmischung berechnen and Grid mit IDs füllen over three 20 m stands 1, 2, 3 in a row. */
public class RasterToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String shp;

    @Before
    public void setUp() throws Exception {
        shp = new File(tmp.getRoot(), "stands").getPath();
        TestShapefiles.writePolygons(shp, new String[]{"ID:N:4"}, new String[][]{{"1"}, {"2"}, {"3"}},
                new double[][][]{{{0, 0, 0, 20, 20, 20, 20, 0, 0, 0}}, {{20, 0, 20, 20, 40, 20, 40, 0, 20, 0}},
                    {{40, 0, 40, 20, 60, 20, 60, 0, 40, 0}}});
    }

    @Test
    public void mixOfStandTypesRelativeToTheMixOfStands() throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:gismix" + System.nanoTime(), "SA", "")) {
            // the first two stands of the same stand type
            con.createStatement().execute("CREATE TABLE st_v (id INT, bt SMALLINT)");
            con.createStatement().execute("INSERT INTO st_v VALUES (1, 20), (2, 20), (3, 50)");
            String out = tmp.getRoot().getPath() + File.separator;
            // stands: every cell differs from all its neighbours (1); types: 0, 1/2 and 1, mean 1/2
            assertEquals(0.5, new RasterTools().calculateMixIndexDB(shp, 0, 20, -99, out, con, "id", "st_v", "bt"), 1e-9);
            // the stand type raster is saved beside the mix rasters
            assertEquals("20.0 20.0 50.0", Files.readAllLines(new File(out + "bt.grd").toPath()).get(6).trim());
        }
    }

    /** as WPEngine.makeNewRasterWithIDs: each id of the list once, in the first cell of its stand from the lower left */
    @Test
    public void eachListedIdFillsOneCell() throws Exception {
        GridASCII mask = new GridASCII(new double[4][12], 0, 0, 5, -9999, true);
        new RasterTools().fillRasterWithShpData(new Shapefile(shp), 0, mask, true, new ArrayList<>(Arrays.asList(1.0, 3.0)), true, false);
        assertEquals(2, mask.getValidDataCount());
        assertEquals(1.0, mask.getRaster()[3][0], 0);
        assertEquals(3.0, mask.getRaster()[3][8], 0);
    }

    /** a grid file whose values are padded with runs of spaces keeps each value in its column */
    @Test
    public void paddedGridFileKeepsItsColumns() throws Exception {
        File f = new File(tmp.getRoot(), "padded.grd");
        Files.write(f.toPath(), Arrays.asList("ncols 3", "nrows 1", "xllcorner 0", "yllcorner 0", "cellsize 5",
                "NODATA_value -9999", "1   2    3"));
        GridASCII g = new GridASCII(f.getPath(), true);
        assertEquals(3, g.getValidDataCount());
        assertEquals(3.0, g.getRaster()[0][2], 0);
    }
}
