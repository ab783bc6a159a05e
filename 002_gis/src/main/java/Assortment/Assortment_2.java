/*
 * Holds one assortment's rules in public fields and orders assortments by priority. The fields
 * cover a species code range, priority, start and end height, minimum and maximum diameters,
 * length limits, two length additions, a price and four flags. The value-taking constructor
 * delegates to setValues, which can also be called later to overwrite the stored fields together.
 */
package Assortment;

/**
 * Raw Comparable, so compareTo takes Object and checks the type itself.
 */
public class Assortment_2 implements Comparable {

    public int species_min;
    public int species_max;
    public int priority;

    public double asStarth;
    public double asEndh;

    public double asMinAvD;
    public double asMaxAvD;

    public double asMinTopD;
    public double asMaxTopD;

    public double asMinLen;
    public double asMaxLen;

    public double asAddLenPer;

    public double asAddLenAbs;

    public boolean useonlyonce;
    public String name;
    public double price;

    public boolean leftinstand;

    public boolean conservationrelevant;

    public boolean onlyuptocb;

    /**
     * Leaves every field at its Java default: 0, false, or null for name.
     */
    public Assortment_2() {

    }

    public Assortment_2(
            String assname,
            int species_min,
            int species_max,
            int priority,
            double hs_m,
            double he_m,
            double dmmin_cm,
            double dmmax_cm,
            double dzmin_cm,
            double dzmax_cm,
            double laengmin_m,
            double laengmax_m,
            double intervall_m,
            double laengzpro,
            double laengzab_m,
            double assprice,
            boolean onlyonce,
            boolean left,
            boolean relevant,
            boolean crownbase) {
        setValues(assname, species_min, species_max, priority, hs_m, he_m, 
                dmmin_cm, dmmax_cm, dzmin_cm, dzmax_cm, laengmin_m, laengmax_m,
                intervall_m, laengzpro, laengzab_m, assprice, onlyonce, left, relevant, crownbase);

    }

    /**
     * Copies each argument into its matching field. intervall_m is accepted but assigned to no
     * field, so its value has no effect on the object.
     */
    public final void setValues(
            String assname,
            int species_min,
            int species_max,
            int priority,
            double hs_m,
            double he_m,
            double dmmin_cm,
            double dmmax_cm,
            double dzmin_cm,
            double dzmax_cm,
            double laengmin_m,
            double laengmax_m,
            double intervall_m,
            double laengzpro,
            double laengzab_m,
            double assprice,
            boolean onlyonce,
            boolean left,
            boolean relevant,
            boolean crownbase) {

        asStarth = hs_m;
        asEndh = he_m;
        asMinAvD = dmmin_cm;
        asMaxAvD = dmmax_cm;
        asMinTopD = dzmin_cm;
        asMaxTopD = dzmax_cm;
        asMinLen = laengmin_m;
        asMaxLen = laengmax_m;
        asAddLenPer = laengzpro;
        asAddLenAbs = laengzab_m;
        useonlyonce = onlyonce;
        name = assname;
        price = assprice;
        leftinstand = left;
        conservationrelevant = relevant;
        onlyuptocb = crownbase;
        this.species_max = species_max;
        this.species_min = species_min;
        this.priority = priority;
    }

    /**
     * Higher priority sorts first. Priority 5 against 3 returns -1, so sorting an array puts the 5
     * ahead. Equal priorities give 0, and any argument that is not an Assortment_2 throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof Assortment_2) {
            Assortment_2 other_ass = (Assortment_2) o;
            if (this.priority > other_ass.priority) {
                return -1;
            } else if (this.priority == other_ass.priority) {
                return 0;
            } else {
                return 1;
            }
        } else {
            throw new ClassCastException();
        }
    }

}
