/*
 * For each shape object in one contiguous range, builds a semicolon-separated list of the IDs of
 * all objects in the whole file that it neighbours. Stand IDs are read in the constructor on the
 * calling thread. Neighbour lists are built during run and are complete only after join.
 */
package gis.neighbourhood;

import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;

import java.util.Iterator;

public class NeighbourThread extends Thread
{   
    private final String[] neighbours, stands; // IDs der BestGridStands
    private final Shapefile shp;
    private final int id, start_index, n_stands;
    private boolean running = false;
    
    public NeighbourThread(int start, int n, Shapefile shp, int shpid)
    {
        neighbours = new String[n];
        stands = new String[n];
        this.start_index = start;
        this.n_stands = n;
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
     * Each object in the range is tested against every object in the file, so the work grows with
     * range size times file size.
     */
    private void findAllNeighbours()
    {
        for(int i = start_index; i < n_stands+start_index; i++)
        {
            String neighbours_s = "";
            ShapeObject obj = shp.getShapeObject(i);
            Iterator itrShapeObjects = shp.getShapeObjects().iterator();
            while(itrShapeObjects.hasNext())
            {
                ShapeObject obj_pn = (ShapeObject)itrShapeObjects.next();
                // Skips a null object and compares the object with itself by reference so it never
                // lists itself; isNeighbour decides adjacency.
                if(obj != null && obj!=obj_pn && obj.isNeighbour(obj_pn))
                {
                    // Each ID gets a leading separator; an unreadable ID appears as -99.
                    neighbours_s += ";" + Integer.toString(getID(obj_pn, id));
                }
            }
            // Example: neighbours 12 and 40 build ";12;40", which is stored as "12;40". No
            // neighbours leaves an empty string.
            if(neighbours_s.startsWith(";")) // strip leading separator
            {
                neighbours_s = neighbours_s.substring(1);
            }
            neighbours[i-start_index] = neighbours_s;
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
        this.running = true;
        findAllNeighbours();
        this.running = false;
    }
    
    public boolean isRunning()
    {
        return this.running;
    }
    
    public String[] getStandNames()
    {
        return this.stands;
    }
    
    public String[] getNeighbours()
    {
        return neighbours;
    }
}
