/*
 * Collects the ID, bounding-box extremes and area of each shape object in one contiguous range.
 * The values go into parallel arrays indexed from the start of the range. IDs are read in the
 * constructor on the calling thread. Boxes and areas are filled only while run executes, so
 * callers read them after join.
 */
package gis.neighbourhood;

import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;

public class BoundingBoxThread extends Thread
{   
    /**
     * Parallel arrays of length n: entry k belongs to shape object start + k.
     */
    private final double[] xmin, ymin, xmax, ymax, area;
    private final String[] stands; // IDs der BestGridStands
    private final Shapefile shp;
    private final int id, start_index, n_stands;
    private boolean running = false;
    
    public BoundingBoxThread(int start, int n, Shapefile shp, int shpid)
    {
        xmin = new double[n];
        ymin = new double[n];
        xmax = new double[n];
        ymax = new double[n];
        area = new double[n];
        stands = new String[n];
        this.start_index = start;
        this.n_stands = n;
        // Example: start 3 and n 4 fill entries 0 to 3 from objects 3 to 6.
        for(int i = start; i < n+start; i++)
        {
            stands[i-start] =
                Integer.toString(getID(shp.getShapeObject(i), shpid));
        }
        this.shp = shp;
        this.id = shpid;
        this.running = false;
    }
    
    /**
     * Copies the minimum and maximum x and y of each object's bounding box, and its area, into the
     * arrays.
     */
    private void findAllCentroids()
    {
        for(int i = start_index; i < n_stands+start_index; i++)
        {
            ShapeObject obj = shp.getShapeObject(i);
            xmin[i-start_index] = obj.getBoundingBox().getXMin();
            ymin[i-start_index] = obj.getBoundingBox().getYMin();
            xmax[i-start_index] = obj.getBoundingBox().getXMax();
            ymax[i-start_index] = obj.getBoundingBox().getYMax();
            area[i-start_index] = obj.getArea();
        }
    }
    
    /**
     * Parses the record field at idcol as an int. A missing field or non-numeric text yields -99
     * instead of an exception.
     */
    private int getID(ShapeObject o, int idcol)
    {
        int result;
        try
        {
            result = Integer.parseInt(
                o.getRecord().getField(idcol).getValue());
        }
        catch(IndexOutOfBoundsException | NumberFormatException e){
            result = -99;
        }
        return result;
    }
    
    @Override
    public void run()
    {
        // running is true only while the values are being gathered.
        this.running = true;
        findAllCentroids();
        this.running = false;
    }
    
    public boolean isRunning()
    {
        return this.running;
    }
    
    public String[] getStandNames()
    {
        return stands;
    }
    
    public double[] getMinX()
    {
        return xmin;
    }
    
    public double[] getMinY()
    {
        return ymin;
    }
    
    public double[] getMaxX()
    {
        return xmax;
    }
    
    public double[] getMaxY()
    {
        return ymax;
    }
    
    public double[] getArea()
    {
        return this.area;
    }
}
