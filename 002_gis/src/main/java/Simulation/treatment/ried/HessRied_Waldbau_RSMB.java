package Simulation.treatment.ried;

/**
 * Silviculture of the Hessian Ried, rule set MB (nature reserve): no skid trails, thinning from
 * below (type 2) with half the volumes of rule set 1, 30 percent fewer crop trees, planting only
 * below a crown closure of 0.4.
 */
public class HessRied_Waldbau_RSMB extends HessRied_Waldbau_RS1 {

    public HessRied_Waldbau_RSMB() {
        rueckegasse = false;
        thinningType = 2;
        volumeFactor = 0.5;
        kritKronenschluss = 0.4;
        for (int g = 0; g < cropTrees.length; g++) {
            cropTrees[g] = (int) Math.round(cropTrees[g] * 0.7);
        }
    }
}
