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
            
            Shapefile shp = new Shapefile("C:\\Dokumente und Einstellungen\\someuser\\Desktop\\Harz_overbaeck\\shp_wpid\\harz_stau");
            // This loads a shapefile, prints its description and computes ring orientation and
            // area before the data is rasterized.
            System.out.println("n polys: "+shp.getShapeObjectCount());
            ShapeDescibtor ds = new ShapeDescibtor();
            System.out.println(ds.DescribeShape(shp));
            shp.determineColckwiseAndArea();
            System.out.println("clockwise done");
            String col = "BODENID";
            
            // The grid loaded here is the target raster. After fillRasterWithShpData it is written
            // to a second file.
            GridASCII mask = new GridASCII("C:\\Dokumente und Einstellungen\\someuser\\Desktop\\raster\\harz_20_hoehe.asc", false);
            rt.fillRasterWithShpData(shp,0, mask, false, null, false, false);
            mask.saveASCII("C:\\Dokumente und Einstellungen\\someuser\\Desktop\\raster\\harz_20_stau.asc");
            
        } catch (IOException ex) {
            Logger.getLogger(ShapeToRaster.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

}
