/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Treatment settings of a stand (Stand.trule), read by the treatment. */
package treegross.base;

public class StandTreatmentRule implements Cloneable {

    /** stand development target type, and the type it had at status 1 */
    public int targetType;
    public int standTypeAtStatus1;

    public boolean skidtrails;
    public boolean protectMinorities;
    public int nHabitat;

    public int typeOfThinning;
    public double thinningIntensity;
    public boolean thinArea;
    public boolean thinAreaSpeciesDependent;
    public double thinningIntensityArea;
    /** thinning volume per hectare and treatment, in m³ */
    public double minThinningVolume;
    public double maxThinningVolume;

    public boolean selectCropTrees;
    public boolean reselectCropTrees;
    public boolean selectCropTreesOfAllSpecies;
    public boolean releaseCropTrees;
    public boolean releaseCropTreesSpeciesDependent;
    public boolean cutCompetingCropTrees;

    public int typeOfHarvest;
    /** harvest volume per hectare and treatment, in m³ */
    public double minHarvestVolume;
    public double maxHarvestVolume;
    public boolean harvestLayerFromBelow;
    public int maxHarvestingPeriode;
    public int startOfHarvest;
    /** year of the last treatment */
    public int lastTreatment;

    public boolean autoPlanting;
    /** degree of cover below which planting starts */
    public double degreeOfStockingToStartPlanting;
    public String plantingString = "";

    @Override
    public StandTreatmentRule clone() {
        try {
            return (StandTreatmentRule) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
