/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Generates the trees of one species from stand values: the basal area of the stand (m², not per
 * hectare), the quadratic mean diameter dg (cm), the mean height hg (m) and, for the Weibull
 * distribution, the largest diameter. The trees together hold exactly that basal area and their
 * quadratic mean diameter is dg; they get no position (x, y = -9) and no site index (-9). */
package treegross.base;

public class GenDistribution {

    /** shape of the Weibull distribution, near a normal distribution */
    private static final double SHAPE = 3.6;
    /** most trees one call adds; each stands for several trees (fac) when more are needed */
    private static final int MAX_TREES = 1000;

    private final FunctionInterpreter fi = new FunctionInterpreter();

    /**
     * Diameters at the quantiles of a Weibull distribution whose largest tree has dmax and whose
     * quadratic mean is dg; without a usable dmax (not above dg) the distribution starts at 0.4
     * dg.
     *
     * @param withHeights heights from the species' uniform height curve through dg and hg, else 0
     */
    public void weibull(Stand st, int species, int age, double dg, double hg, double dmax, double ba,
            boolean withHeights) throws SpeciesNotDefinedException {
        int k = numberOfTrees(st, dg, ba);
        if (k == 0) {
            return;
        }
        double[] w = new double[k];
        double m1 = 0, m2 = 0;
        for (int i = 0; i < k; i++) {
            w[i] = Math.pow(-Math.log(1 - (i + 0.5) / k), 1 / SHAPE);
            m1 += w[i] / k;
            m2 += w[i] * w[i] / k;
        }
        // d = a + b w; mean of d² must be dg²
        double a = 0.4 * dg, b = -1;
        if (dmax > dg) {
            // largest tree at dmax: a = dmax - b wmax, then the mean of d² gives b (smaller root)
            double wmax = w[k - 1];
            double u1 = m1 - wmax, u2 = m2 - 2 * wmax * m1 + wmax * wmax;
            double disc = dmax * dmax * u1 * u1 - u2 * (dmax * dmax - dg * dg);
            if (u2 > 0 && disc >= 0) {
                b = (-dmax * u1 - Math.sqrt(disc)) / u2;
                a = dmax - b * wmax;
            }
        }
        if (b <= 0 || a < 0) {
            a = 0.4 * dg;
            b = (-a * m1 + Math.sqrt(a * a * m1 * m1 - m2 * (a * a - dg * dg))) / m2;
        }
        double[] d = new double[k];
        for (int i = 0; i < k; i++) {
            d[i] = a + b * w[i];
        }
        addTrees(st, species, age, d, dg, hg, ba, withHeights);
    }

    /** all trees with the diameter dg */
    public void noDist(Stand st, int species, int age, double dg, double hg, double ba, boolean withHeights)
            throws SpeciesNotDefinedException {
        int k = numberOfTrees(st, dg, ba);
        double[] d = new double[k];
        java.util.Arrays.fill(d, dg);
        addTrees(st, species, age, d, dg, hg, ba, withHeights);
    }

    /** tree objects needed for the stems of basal area ba at dg, as far as the stand has room */
    private static int numberOfTrees(Stand st, double dg, double ba) {
        if (dg <= 0 || ba <= 0) {
            return 0;
        }
        double n = ba / Stand.basalArea(dg);
        int room = st.tr.length - st.ntrees - 2;
        return (int) Math.max(0, Math.min(Math.min(Math.ceil(n), MAX_TREES), room));
    }

    private void addTrees(Stand st, int species, int age, double[] d, double dg, double hg, double ba,
            boolean withHeights) throws SpeciesNotDefinedException {
        if (d.length == 0) {
            return;
        }
        double fac = ba / Stand.basalArea(dg) / d.length;
        for (double di : d) {
            st.addtreefac(species, Integer.toString(st.ntrees + 1), age, -1, di, 0, 0, 0, -9, -9, -9, -9, 0, 0, 0, fac);
            Tree t = st.tr[st.ntrees - 1];
            if (withHeights) {
                t.sp.dg = dg;
                t.sp.hg = hg;
                t.h = fi.getValueForTree(t, t.sp.spDef.uniformHeightCurveXML);
            }
        }
    }
}
