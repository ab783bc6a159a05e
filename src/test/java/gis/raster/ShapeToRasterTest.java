/*
 * Runs ShapeToRaster.main with a polygon shapefile, a template grid and an output path, then reads
 * the written ASCII grid. The 6 x 2 grid of 5 m cells spans x 0..30, while the two 10 m polygons
 * cover only x 0..20.
 */
package gis.raster;

import static org.junit.Assert.assertEquals;

import gis.shapefile.TestShapefiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShapeToRasterTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** the tool writes the grid given second, filled with the first column of the polygons, to the third file */
    @Test
    public void polygonValuesAreWrittenIntoTheGrid() throws Exception {
        String shp = new File(tmp.getRoot(), "soil").getPath();
        TestShapefiles.writePolygons(shp, new String[]{"BODENID:N:4", "NAME:C:10"}, new String[][]{{"7", "Lehm"}, {"9", "Sand"}},
                new double[][][]{{{0, 0, 0, 10, 10, 10, 10, 0, 0, 0}}, {{10, 0, 10, 10, 20, 10, 20, 0, 10, 0}}});
        File dem = tmp.newFile("dem.asc");
        Files.write(dem.toPath(), Arrays.asList("ncols 6", "nrows 2", "xllcorner 0", "yllcorner 0", "cellsize 5",
                "NODATA_value -9999", "1 1 1 1 1 1", "1 1 1 1 1 1"));
        File out = new File(tmp.getRoot(), "soil.asc");

        ShapeToRaster.main(new String[]{shp, dem.getPath(), out.getPath()});

        // List indices 0 to 5 hold the header, so the two grid rows are at 6 and 7.
        List<String> lines = Files.readAllLines(out.toPath());
        assertEquals("ncols 6", lines.get(0));
        // The first two cells fall in the polygon with BODENID 7 and the next two in the one with
        // 9. The last two lie outside both and get the NODATA value. The NAME column does not
        // appear.
        assertEquals("7.0 7.0 9.0 9.0 -9999.0 -9999.0", lines.get(6).trim());
        assertEquals("7.0 7.0 9.0 9.0 -9999.0 -9999.0", lines.get(7).trim());
    }
}
