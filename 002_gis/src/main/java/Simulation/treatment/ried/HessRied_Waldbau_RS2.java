package Simulation.treatment.ried;

/**
 * Silviculture of the Hessian Ried, rule set 2: area thinning (type 1) with 30 percent more
 * volume than rule set 1, planting below a crown closure of 0.7.
 */
public class HessRied_Waldbau_RS2 extends HessRied_Waldbau_RS1 {

    public HessRied_Waldbau_RS2() {
        thinningType = 1;
        volumeFactor = 1.3;
        kritKronenschluss = 0.7;
    }
}
