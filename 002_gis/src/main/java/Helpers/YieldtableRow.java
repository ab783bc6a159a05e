package Helpers;

/**
 * One row of a yield table, interpolated for a (fractional) yield class and an age.
 */
public class YieldtableRow {

    private final double ekl;
    private final double gha;
    private final double vha;

    public YieldtableRow(double ekl, double gha, double vha) {
        this.ekl = ekl;
        this.gha = gha;
        this.vha = vha;
    }

    /**
     * @return yield class, 1 the best; fractional between the classes of the table
     */
    public double getEkl() {
        return ekl;
    }

    /**
     * @return basal area in m² per hectare
     */
    public double getGha() {
        return gha;
    }

    /**
     * @return volume in m³ per hectare
     */
    public double getVha() {
        return vha;
    }
}
