package gis.map;

/**
 * A GeoMark stores a x-, y-coordinate in world-coordinates and a describing
 * text.
 */
public class GeoMark 
{
    /**
     * Coordinates are in world units; calcDistanceTo treats x and y as one plane.
     */
    public double x;
    public double y;
    public String txt;
    /**
     * -1 is kept when the three-argument constructor is used.
     */
    public int type = -1;
    
    /**
     * Instantiate a new GeoMark object
     * @param worldx
     * @param worldy
     * @param text 
     */
    public GeoMark(double worldx, double worldy, String text)
    {
        this.x = worldx;
        this.y = worldy;
        this.txt = text;
    }
    
    /**
     * Instantiate a new GeoMark object
     * @param worldx
     * @param worldy
     * @param text
     * @param type 
     */
    public GeoMark(double worldx, double worldy, String text, int type)
    {
        this.x = worldx;
        this.y = worldy;
        this.txt = text;
        this.type = type;
    }
    
    /**
     * Calculates the distance between this mark and the mark passed to this 
     * function.
     * @param gm the GeoMark
     * @return the distance
     */
    public double calcDistanceTo(GeoMark gm)
    {
        // Plain Euclidean distance, e.g. (0,0) to (3,4) gives 5. A null gm throws
        // NullPointerException.
        double diffx = this.x - gm.x;
        double diffy = this.y - gm.y;
        return Math.sqrt(diffx*diffx + diffy*diffy);
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Equality depends only on txt and type; x and y play no part.
        if(o instanceof GeoMark)
        {
            GeoMark other = (GeoMark) o;
            return this.type == other.type
                && (this.txt == null ? other.txt == null : this.txt.equals(other.txt));
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        // Example: txt null and type 2 give 23*(23*7+0)+2 = 3705.
        int hash = 7;
        hash = 23 * hash + (this.txt != null ? this.txt.hashCode() : 0);
        hash = 23 * hash + this.type;
        return hash;
    }
    
    @Override
    public GeoMark clone()
    {
        return new GeoMark(x, y, txt, type);
    }
}
