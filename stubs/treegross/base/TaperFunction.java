/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Stem volumes from diameter and height with a plain taper curve: the diameter at height z is
 * d * ((h - z) / (h - 1.3))^k, k being the form exponent of the function number. */
package treegross.base;

public class TaperFunction {

    /** form exponents of this stand-in: function 1 broadleaved species, 2 conifers */
    private static final double[] FORM_EXPONENT = {0.0, 0.55, 0.65};

    private final String name;

    /** name: the taper function the caller asks for; this stand-in has one kind for all names */
    public TaperFunction(String name) {
        this.name = name;
    }

    /** the taper function number of a species code: conifers (codes 500 to 899) get 2, else 1 */
    public int getFunctionNumber(int code) {
        return code >= 500 && code < 900 ? 2 : 1;
    }

    /**
     * Volume in m³ of the stem section from height lower up to height upper (both in m, upper
     * cut at the tree height) of a tree with diameter d (cm) and height h (m), less barkPercent.
     */
    public double getCumVolume(int fn, double d, double h, double upper, double lower, double barkPercent) {
        if (d <= 0 || h <= 1.3) {
            return 0;
        }
        double top = Math.min(upper, h);
        if (top <= lower) {
            return 0;
        }
        double k2 = 2 * FORM_EXPONENT[fn] + 1;
        double r = d / 200.0;
        double v = Math.PI * r * r * (Math.pow(h - lower, k2) - Math.pow(h - top, k2))
                / (k2 * Math.pow(h - 1.3, k2 - 1));
        return v * (1 - barkPercent / 100.0);
    }

    @Override
    public String toString() {
        return name;
    }
}
