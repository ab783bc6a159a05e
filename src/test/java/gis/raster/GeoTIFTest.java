/*
 * Writes a two-pixel TIFF with a world file and checks what GeoTIF loads from them. The white
 * pixel must become fully transparent and the red one stay unchanged. Cell height and origin y
 * must come from the world file.
 */
package gis.raster;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GeoTIFTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void tiffIsLoadedWithWorldFileAndWhiteMadeTransparent() throws Exception {
        String base = new File(tmp.getRoot(), "map").getPath();
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, Color.WHITE.getRGB());
        img.setRGB(1, 0, Color.RED.getRGB());
        ImageIO.write(img, "tif", new File(base + ".tif"));
        // World-file lines in order: cell width, two rotation terms, negative cell height, then x
        // and y of the upper-left cell.
        Files.write(new File(base + ".tfw").toPath(), Arrays.asList("25.0", "0", "0", "-25.0", "3500000", "5700000"));

        GeoTIF tif = new GeoTIF(base);
        assertEquals(2, tif.getImage().getWidth());
        // Shifting the ARGB value right by 24 leaves the alpha byte, which must be 0 for the white
        // pixel.
        assertEquals(0, tif.getImage().getRGB(0, 0) >>> 24);
        assertEquals(Color.RED.getRGB(), tif.getImage().getRGB(1, 0));
        assertEquals(-25.0, tif.getCellHeight(), 0);
        assertEquals(5700000, tif.getY(), 0);
    }
}
