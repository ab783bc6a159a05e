package Simulation.treatment.ried;

import Simulation.treatment.InterfaceWaldbau;

/**
 * Silviculture of the Hessian Ried, rule set 1: selective thinning of crop trees (type 0) from
 * skid trails; 20-50 m³/ha per thinning in light-demanding main species, 25-70 m³/ha in the
 * others; planting below a crown closure of 0.6.
 */
public class HessRied_Waldbau_RS1 implements InterfaceWaldbau {

    /** crop trees per ha by species group 0..9 */
    protected int[] cropTrees = {80, 60, 80, 70, 100, 200, 120, 150, 120, 80};
    protected boolean rueckegasse = true;
    protected int thinningType = 0;
    protected double kritKronenschluss = 0.6;
    /** factor on the thinning volumes */
    protected double volumeFactor = 1.0;
    private int hauptart = 211;

    /**
     * @param art main species code
     * @param grenzwert its crown share in percent (not used by this rule set)
     */
    @Override
    public void setHauptart(int art, double grenzwert) {
        hauptart = art;
    }

    @Override
    public boolean getRueckegasse() {
        return rueckegasse;
    }

    private boolean light() {
        int g = hauptart / 100;
        return g == 1 || g == 4 || g == 7 || g == 8;
    }

    @Override
    public double getMinThinningV() {
        return (light() ? 20 : 25) * volumeFactor;
    }

    @Override
    public double getMaxThinningV() {
        return (light() ? 50 : 70) * volumeFactor;
    }

    @Override
    public double getZBaeumeHa() {
        return cropTrees[Math.max(0, Math.min(9, hauptart / 100))];
    }

    @Override
    public double getKritKronenschluss() {
        return kritKronenschluss;
    }

    @Override
    public int getThinningType() {
        return thinningType;
    }

    /**
     * @return thinning rule of the species: min. crop tree height in m (12 for oak, beech and
     * long-lived broadleaves, else 10)
     */
    @Override
    public String getThinning(int art) {
        return art / 100 <= 3 ? "12" : "10";
    }
}
