package gis.map;

import java.awt.Graphics;

/**
 * Use this interface to paint information about GIS-objects.
 */
public interface MapObjectInfo 
{  
    /**
     * Paint information about a GIS-object.
     * @param g the Graphics
     * @param atx screen x-coord
     * @param aty screen y-coord
     * @param fontsize the font size which is used
     * @param whichtxt describes how much information should be returned
    */
    public abstract void paintInfo(Graphics g, int atx, int aty, int fontsize, String whichtxt);
    
    /**
     * Use this method to clone the object.
     * @return 
     */
    public abstract MapObjectInfo clone();
}
