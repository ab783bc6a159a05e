/*
 * Collects stand summary values as integers. Crown cover, leaf area index, mean age and broadleaf
 * share come from the helper objects, and the two removal shares come from the arguments. The rows
 * and the conservation parameters are kept by reference.
 */
package Simulation;

import Helpers.CrownProjection;
import Helpers.LeafArea;
import Helpers.StandHelper;
import Helpers.StandRow;

import java.util.ArrayList;

import treegross.base.Stand;

public class PreparedStandData {
    public int covering, lai, mean_age, blp, gwd_p, mkd_p;
    public NaturalConservationParameter ncp;
    public ArrayList<StandRow> rows;

    public PreparedStandData(Stand st, CrownProjection sc, LeafArea la, StandHelper sh, double ntrees_living_start, double p_out_mkd, double p_out_gwd, ArrayList<StandRow> rows,NaturalConservationParameter ncp) {
        // Fractions are scaled by 100 and truncated, so 0.4567 gives 45. The two removal shares
        // below are scaled by 1000 instead.
        this.covering=(int)(sc.getCrownProjectionPercentage(st)*100);
        this.lai=(int)(la.getLAIOfStand(st)*100);
        this.mean_age=(int)sh.getMeanAgeByVolume(st);
        this.blp=(int)(sh.getBroadLeafPercentageByVolume(st)*100);
        this.gwd_p=(int)(p_out_gwd*1000);
        this.mkd_p=(int)(p_out_mkd*1000);
        this.rows=rows;
        this.ncp=ncp;
    }
    
    @Override
    public String toString() {
        // Lists only the six integer values; rows and ncp are not printed.
        String result = "PreparedStandData:";
        result += "\n\tcovering: " + this.covering;
        result += "\n\tlai: " + this.lai;
        result += "\n\tmean_age: " + this.mean_age;
        result += "\n\tblp: " + this.blp;
        result += "\n\tgwd_p: " + this.gwd_p;
        result += "\n\tmkd_p: " + this.mkd_p;
        return result;
    }
}
