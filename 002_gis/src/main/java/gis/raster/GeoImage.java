package gis.raster;

import gis.map.MapLayer;

import java.awt.image.BufferedImage;

/**
 * Interface for geograpfically referenced raster images (e.g. Jpeg and PNG)
 */
public interface GeoImage {
    
    /**
     * 
     * @return buffered image
     */
    public BufferedImage getImage();


    /**
     * 
     * @return upper left point, x 
     */
    public double getX();
    
    
    /**
     * 
     * @return upper left point, y
     */
    public double getY();

    
    /**
     * 
     * @return cell height
     */
    public double getCellHeight();

    /**
     * 
     * @return cell width
     */
    public double getCellWidth();

    
    /**
     * 
     * @return image rotation, x
     */
    public double getRotX();
    
    /**
     * 
     * @return image rotation, y
     */
    public double getRotY();
    
    /**
     * 
     * @return corresponding MapLayer appropriate for the GeoImage
     */
    public MapLayer getMapLayer();
    
}
