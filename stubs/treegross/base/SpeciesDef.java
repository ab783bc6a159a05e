/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Definition of one species as read from the species settings (ForestSimulatorSettings.xml). */
package treegross.base;

public class SpeciesDef {

    public int code;
    /** species group, the hundreds of the code (100 oak, 200 beech, ... 500 spruce ...) */
    public int codeGroup;
    public String shortName = "";
    public String longName = "";
    public String modelRegion = "default";
    public int maximumAge;
    /** target diameter at breast height in cm */
    public double targetDiameter;
    public int colorRed, colorGreen, colorBlue;

    /** stem volume in m³ */
    public Formula volumeFunctionXML;
    /** height of a tree in a stand of known dg and hg */
    public Formula uniformHeightCurveXML;
    /** height from the diameter alone, when the species has no measured height */
    public Formula heightCurveXML;
    /** standard deviation of the height around the height curve */
    public Formula heightVariationXML;
    public Formula crownwidthXML;
    public Formula crownbaseXML;
    /** maximum basal area per hectare of a pure stand of trees like this one */
    public Formula maximumBasalAreaXML;
}
