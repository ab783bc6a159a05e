package gis.map;

import java.awt.Graphics;
import java.awt.Paint;
import java.util.ArrayList;

/**
 * A shader gives a value and a Paint per shape-object key and paints its legend. MapShader adds
 * put for changeable shaders.
 */
public interface Shader
{
	/**
	 * Paint the shader legend.
	 * @param g
	 * @param atx x-coordinate of the upper left down
	 * @param aty y-coordinate of the upper left down
	 */
    public abstract void paintLegend(Graphics g, int atx, int aty);

    /**
    * looks, if a color is assigned to the selected object that should be
    * visualized with the used Shader
    * @param ob the ShapeObject unique key
    * @return Paint
    */
    public abstract Paint getPaint(Object ob);

    /**
    * Retrieve a value from the Shader.
    * @param ob the shape object
    * @return an object
    */
    public abstract Object get(Object ob);

    /**
    * Each shader should have a name, describing the visualization method.
    * @return
    */
    public abstract String getName();

    public abstract void setName(String x);

    /**
    * Make image-like data from extern available
    *
    * @param data ArrayList with BinSortRecord 0=key, 1=value
    */
    public abstract void setData(ArrayList<ArrayList<Object>> data);
    
    /**
     * Use this method to clone the shader.
     * @return 
     */
     public abstract Shader clone();
}
