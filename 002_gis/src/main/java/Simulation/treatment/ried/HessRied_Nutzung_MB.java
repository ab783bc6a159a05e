package Simulation.treatment.ried;

import treegross.base.Stand;

/**
 * Harvest rules of the Hessian Ried, rule set MB (nature reserve): only single trees and small
 * groups (harvest type 0), half the volumes of rule sets 1 and 2.
 */
public class HessRied_Nutzung_MB extends HessRied_Nutzung {

    @Override
    public int getNutzungstyp(Stand s, int grenzwert) {
        super.getNutzungstyp(s, grenzwert);
        minHarvest *= 0.5;
        maxHarvest *= 0.5;
        return 0;
    }
}
