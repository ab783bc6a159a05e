package Simulation.treatment.ried;

import Simulation.treatment.InterfaceTargetDiameter;

/**
 * Target diameters (cm) of the Hessian Ried, rule sets 1 and 2, by species group; 5 cm more on
 * rich sites (4, 5), 5 cm less on the poorest (1), and 10 cm less once the stand is older than
 * the group's max. age, so that it is harvested.
 */
public class HessRied_TargetDiameter implements InterfaceTargetDiameter {

    /** target diameter by species group 0..9 */
    protected double[] diameter = {50, 70, 60, 55, 40, 45, 60, 45, 55, 50};
    /** max. age by species group 0..9, 0: no limit */
    protected int[] maxAge = {0, 200, 160, 140, 100, 100, 120, 140, 140, 0};

    @Override
    public double getTargetDiameter(int species, int site, int age) {
        int g = Math.max(0, Math.min(9, species / 100));
        double d = diameter[g];
        if (site >= 4) {
            d += 5;
        } else if (site == 1) {
            d -= 5;
        }
        if (maxAge[g] > 0 && age > maxAge[g]) {
            d -= 10;
        }
        return d;
    }
}
