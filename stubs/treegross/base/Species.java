/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * One species of a stand with its summary values, which Stand.descspecies() computes from the
 * living trees (out < 0) of that species. Per-hectare values use the stand size. */
package treegross.base;

public class Species implements Cloneable {

    public int code;
    public SpeciesDef spDef;
    public SpeciesTreatmentRule trule = new SpeciesTreatmentRule();

    /** stems per hectare */
    public double nha;
    /** basal area per hectare in m² */
    public double gha;
    /** quadratic mean diameter (cm) and basal-area weighted mean height (m) */
    public double dg, hg;
    /** quadratic mean diameter and mean height of the 100 thickest trees per hectare */
    public double d100, h100;
    /** mean site index (height at age 100) of the trees that have one */
    public double hbon;
    /** share of the crown projection area of the living trees, in percent */
    public double percCSA;

    @Override
    public Species clone() {
        try {
            Species s = (Species) super.clone();
            s.trule = trule.clone();
            return s;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
