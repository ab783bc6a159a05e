package dordatec;

/**
 * Data holder for the two locations and widths of a deadwood object.
 */
public class DeadWoodData {
    /**
     * Index 1 and 2 mark the two end locations; d1 and d2 are the widths at those ends.
     */
    public double x1,y1,z1,d1,x2,y2,z2,d2;

    public DeadWoodData(double ax1, double ay1, double az1, double ad1,
                        double ax2, double ay2, double az2, double ad2) {
        x1 = ax1;
        y1 = ay1;
        z1 = az1;
        d1 = ad1;
        x2 = ax2;
        y2 = ay2;
        z2 = az2;
        d2 = ad2;
    }
    
}
