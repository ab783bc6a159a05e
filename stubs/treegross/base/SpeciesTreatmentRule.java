/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Treatment settings of one species in a stand (Species.trule). */
package treegross.base;

public class SpeciesTreatmentRule implements Cloneable {

    /** target diameter at breast height in cm */
    public double targetDiameter;
    /** wanted share of the crown surface area in percent */
    public double targetCrownPercent;
    /** height in m from which crop trees are selected */
    public double minCropTreeHeight;
    public int numberCropTreesWanted;

    @Override
    public SpeciesTreatmentRule clone() {
        try {
            return (SpeciesTreatmentRule) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
