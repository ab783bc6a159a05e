/*
 * Command-line tool that reads the shapefile named by args[0] and prints its shape count and
 * description, then loads the ASCII grid named by args[1]. It passes both to
 * RasterTools.fillRasterWithShpData and writes the grid to args[2].
 */
package gis.raster;

import gis.shapefile.ShapeDescibtor;
import gis.shapefile.Shapefile;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ShapeToRaster {

    public static void main(String[] args) {
        try {
            RasterTools rt = new RasterTools();
            
            Shapefile shp = new Shapefile(args[0]);
            System.out.println("n polys: "+shp.getShapeObjectCount());
            ShapeDescibtor ds = new ShapeDescibtor();
            System.out.println(ds.DescribeShape(shp));
            shp.determineColckwiseAndArea();
            System.out.println("clockwise done");
            String col = "BODENID";
            
            // Loaded with silent false, so the grid's describe text prints before and after
            // loading.
            GridASCII mask = new GridASCII(args[1], false);
            rt.fillRasterWithShpData(shp,0, mask, false, null, false, false);
            // Cells are written with Double.toString; a failed write is logged inside saveASCII
            // rather than thrown here.
            mask.saveASCII(args[2]);
            
        } catch (IOException ex) {
            Logger.getLogger(ShapeToRaster.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
