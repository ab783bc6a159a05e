/*
 * Computes one representative point for each shape object in a contiguous range. IDs and x and y
 * values are stored in parallel arrays indexed from the range start. IDs are read in the
 * constructor on the calling thread. Coordinates are filled only during run, so they are valid
 * after join.
 */
package gis.neighbourhood;

import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;

public class CentroidThread extends Thread
{   
    private final double[] x, y;
    private final String[] stands; // IDs der BestGridStands
    private final Shapefile shp;
    private final int id, start_index, n_stands;
    private boolean running = false;
    
    public CentroidThread(int start, int n, Shapefile shp, int shpid)
    {
        x = new double[n];
        y = new double[n];
        stands = new String[n];
        this.start_index = start;
        this.n_stands = n;
        // Entry k holds the ID of shape object start + k; for example, start 3 puts object 3 at
        // entry 0.
        for(int i = start; i < n+start; i++)
        {
            stands[i-start] =
                Integer.toString(getID(shp.getShapeObject(i), shpid));
        }
        this.shp = shp;
        this.id = shpid;
        running = false;
    }
    
    /**
     * Point shapes use their first point; every other shape type uses the centroid reported by its
     * bounding box.
     */
    private void findAllCentroids()
    {
        for(int i = start_index; i < n_stands+start_index; i++)
        {
            ShapeObject obj = shp.getShapeObject(i);
            if(obj.getType()==1) { // point shape
                x[i-start_index] = obj.getPoint(0).getX();
                y[i-start_index] = obj.getPoint(0).getY();
            }
            else {
                x[i-start_index] = obj.getBoundingBox().getCentroidX();
                y[i-start_index] = obj.getBoundingBox().getCentroidY();
            }
        }
    }
    
    /**
     * Parses the record field at idcol as an int; a missing field or non-numeric text gives -99.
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
        // running is true only while the coordinates are being computed.
        running = true;
        findAllCentroids();
        running = false;
    }
    
    public boolean isRunning()
    {
        return running;
    }
    
    public String[] getStandNames()
    {
        return stands;
    }
    
    public double[] getX()
    {
        return x;
    }
    
    public double[] getY()
    {
        return y;
    }
}
