/*
 * Holds one record of treatment settings keyed by hba: height and t ranges, thinning intensity,
 * thresholds for clearing the overstory and for planting, skridTrails start and end values, and a
 * regeneration-rules string. The constructor copies every argument into a public, mutable field.
 */
package Simulation;

public class ModelDataHBA {

    public int hba = 0;
    public double h_max, h_min, t_max, t_min;
    public double thinning_intensity =0;
    public boolean clearBeforePlanting;
    public double criticalCrownClosurePlanting, degreeToClearOverstory, skridTrailsStart, skridTrailsEnd;
    public String regenerationRules;

    public ModelDataHBA(int hba, double h_max, double h_min, double t_max, double t_min, double thinning_intensity, double degreeToClearOverstory, boolean clearBeforePlanting, double criticalCrownClosurePlanting, double skridTrailsStart, double skridTrailsEnd, String regenerationRules) {
        this.hba = hba;
        this.h_max =h_max;
        this.h_min =h_min;
        this.t_max =t_max;
        this.t_min =t_min;
        this.thinning_intensity =thinning_intensity;
        this.degreeToClearOverstory=degreeToClearOverstory;
        this.clearBeforePlanting=clearBeforePlanting;
        this.criticalCrownClosurePlanting=criticalCrownClosurePlanting;
        this.skridTrailsStart=skridTrailsStart;
        this.skridTrailsEnd=skridTrailsEnd;
        this.regenerationRules=regenerationRules;        
        // Whitespace around the rules string is trimmed; null stays null.
        if(this.regenerationRules!=null)this.regenerationRules=this.regenerationRules.trim();
    }

}
