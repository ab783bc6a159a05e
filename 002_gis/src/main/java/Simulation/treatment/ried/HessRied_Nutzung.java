package Simulation.treatment.ried;

import Simulation.treatment.InterfaceNutzung;

import treegross.base.Stand;

/**
 * Harvest rules of the Hessian Ried, rule sets 1 and 2, by the light demand of the main species:
 * light-demanding species are harvested in groups around strong trees (harvest type 8, 40-120
 * m³/ha) and planted, the others by target diameter in small groups (type 0; half shade 30-100,
 * shade 20-80 m³/ha) with natural regeneration.
 */
public class HessRied_Nutzung implements InterfaceNutzung {

    protected String verjuengungsgang = "Naturverjuengung";
    protected double minHarvest, maxHarvest;

    @Override
    public int getNutzungstyp(Stand s, int grenzwert) {
        int art = new HessRied_BZT_Regel().getArt(s, grenzwert);
        if (art <= 0) {
            art = HessRied_BZT_Regel.ART[Math.max(1, new HessRied_BZT_Regel().getWET(s) / 10)];
        }
        switch (getLichtTypbyArt(art)) {
            case LICHT:
                minHarvest = 40;
                maxHarvest = 120;
                verjuengungsgang = "Pflanzung";
                return 8;
            case HALBSCHATTEN:
                minHarvest = 30;
                maxHarvest = 100;
                verjuengungsgang = "Naturverjuengung";
                return 0;
            default:
                minHarvest = 20;
                maxHarvest = 80;
                verjuengungsgang = "Naturverjuengung";
                return 0;
        }
    }

    @Override
    public String getVerjuengungsgang() {
        return verjuengungsgang;
    }

    @Override
    public double getMinHarvest() {
        return minHarvest;
    }

    @Override
    public double getMaxHarvest() {
        return maxHarvest;
    }

    /**
     * oak, other broadleaves of short life, pine and larch need light; beech shade; the others
     * half shade
     */
    @Override
    public int getLichtTypbyArt(int art) {
        switch (art / 100) {
            case 1:
            case 4:
            case 7:
            case 8:
                return LICHT;
            case 2:
                return SCHATTEN;
            default:
                return HALBSCHATTEN;
        }
    }
}
