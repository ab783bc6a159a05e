package Simulation.treatment.ried;

/**
 * Target diameters of the Hessian Ried, rule set MB (nature reserve): oak 15 cm and beech 10 cm
 * more than in rule sets 1 and 2, and no age limit.
 */
public class HessRied_TargetDiameter_MB extends HessRied_TargetDiameter {

    public HessRied_TargetDiameter_MB() {
        diameter[1] += 15;
        diameter[2] += 10;
        maxAge = new int[10];
    }
}
