/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Site index (height at age 100) of the trees of a generated diameter distribution, from the
 * mean height and age of the distribution along one height-age curve, which the stand-in's
 * growth (Stand.grow2, growBack) uses as well. */
package treegross.base;

public class SIofDistrib {

    /** height-age curve (1 - e^(-K age))^P, relative to its value at age 100 */
    private static final double K = 0.025;
    private static final double P = 1.5;

    /** height at the given age of a tree on site index si, along the height-age curve */
    static double heightAtAge(double si, double age) {
        return si * curve(age) / curve(100);
    }

    private static double curve(double age) {
        return Math.pow(1 - Math.exp(-K * Math.max(0, age)), P);
    }

    /**
     * Sets the site index of the trees of the species that have none yet (si <= -9) to the
     * height at age 100 of a stand with mean height hg at the given age.
     *
     * @return that site index, -9 if age or hg are not given
     */
    public double si(Stand st, int species, int age, double dg, double hg) {
        if (age <= 0 || hg <= 0) {
            return -9;
        }
        double si = hg * curve(100) / curve(age);
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].code == species && st.tr[i].si <= -9) {
                st.tr[i].si = si;
            }
        }
        return si;
    }
}
