/*
 * Holds the settings for one group code: a target d, a crop-tree number, a thinning string and a
 * flag. The constructor copies all of them into public, mutable fields.
 */
package Simulation;

public class ModelDataBaGrp {

    public int bagrp = 0;
    public double target_d=0;
    public int cropTreeNumber=0;
    public String thinning="";
    public boolean dontUseXML=false;

    public ModelDataBaGrp(int bagrp, double target_d, String thinning, int cropTreeNumber, boolean dontUseXML) {
        this.bagrp = bagrp;
        this.target_d = target_d;
        this.thinning=thinning;
        this.cropTreeNumber=cropTreeNumber;
        this.dontUseXML=dontUseXML;
    }

}
