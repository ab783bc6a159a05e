/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * One tree (or, with fac > 1, that many equal trees) of a stand. Values <= 0 of h, cb, cw and
 * v mean "not known"; -9 marks unknown site index and position. out is -1 while the tree
 * lives, else the year it left the stand (outtype tells why). */
package treegross.base;

public class Tree implements Cloneable {

    public int code;
    public String no = "";
    public int age;
    public int out = -1;
    public int outtype;
    /** diameter at breast height in cm, height, crown base and crown width in m */
    public double d, h, cb, cw;
    public double si = -9;
    public double x = -9, y = -9, z = -9;
    /** number of trees this one stands for */
    public double fac = 1.0;
    /** volume in m³ */
    public double v;
    public int layer;
    public int origin;
    public boolean crop, tempcrop, habitat;
    /** last diameter (cm) and height (m) increment */
    public double bhdinc, hinc;
    /** competition at 2/3 of the crown length (Stand.updateCompetition): with the trees removed this year, and without them */
    public double c66xy, c66cxy;
    /** 1 for a fully vital tree */
    public double vitality = 1.0;
    /** value of the tree (money), its biomass */
    public double pwohc, bioMass;
    public Species sp;
    public Stand st;

    private static final FunctionInterpreter FI = new FunctionInterpreter();

    private double eval(Formula f) {
        return FI.getValueForTree(this, f);
    }

    public double calculateVolume() {
        if (d <= 0 || h <= 0) {
            return 0;
        }
        return Math.max(0, eval(sp.spDef.volumeFunctionXML));
    }

    public double calculateCw() {
        return Math.max(0, eval(sp.spDef.crownwidthXML));
    }

    public double calculateCb() {
        return Math.max(0, Math.min(h, eval(sp.spDef.crownbaseXML)));
    }

    /** maximum basal area per hectare (m²) of a pure stand of trees like this one */
    public double calculateMaxBasalArea() {
        return eval(sp.spDef.maximumBasalAreaXML);
    }

    /** crown width at height z: full below the crown base, narrowing to 0 at the top */
    public double calculateCwAtHeight(double z) {
        if (z <= cb) {
            return cw;
        }
        if (z >= h || h <= cb) {
            return 0;
        }
        return cw * Math.sqrt((h - z) / (h - cb));
    }

    /** fills height, crown base, crown width and volume where they are not known */
    public void setMissingData() {
        if (h <= 0 && d > 0) {
            h = sp.hg > 1.3 && sp.dg > 0 ? eval(sp.spDef.uniformHeightCurveXML) : eval(sp.spDef.heightCurveXML);
        }
        if (cb <= 0) {
            cb = calculateCb();
        }
        if (cw <= 0) {
            cw = calculateCw();
        }
        if (v <= 0) {
            v = calculateVolume();
        }
    }

    /** a copy with the same species and stand references */
    @Override
    public Tree clone() {
        try {
            return (Tree) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
