/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * One corner point of a stand's outline. */
package treegross.base;

public class Corners implements Cloneable {

    public String no = "";
    public double x, y, z;

    public Corners() {
    }

    public Corners(String no, double x, double y, double z) {
        this.no = no;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Corners clone() {
        return new Corners(no, x, y, z);
    }
}
