/*
 * Turns a species code, class and age into a value from the AllDGElements2 table. getDG maps the
 * species to a substitute with getETSpecies, falls back to 511 or 211 when the substitute is not
 * loaded, then queries the table once. Only when that lookup returns -9 does it derive a value
 * from the outermost tabulated classes.
 */
package Helpers.dg2;

/**
 *
 * Erzeugt ein neues Object, welches die Elemente enthält
 *
 */
public class DGFactory2 {

    private final AllDGElements2 dge;

    public DGFactory2() {
        dge = new AllDGElements2();
    }

    /**
     * Each if is tested in turn, and a later match overwrites an earlier one, so order matters.
     * 431 passes >319, >409, >419 and >429 and ends at 430; 415 stops at 410; 812 passes 711 and
     * 810 and ends at 812. Codes matching no rule, such as 100, keep 110.
     */
    private int getETSpecies(int species) {
        int species_et = 110;

        //andere Eiche
        if (species == 113) {
            species_et = 113;
        }

        if (species == 211) {
            species_et = 211;
        }
        if (species == 311) {
            species_et = 311;
        }
        if (species > 319) {
            species_et = 211;
        }
        if (species > 409) {
            //restliche Weichlaubhölzer
            species_et = 410;
        }
        if (species > 419) {
            //Pappeln
            species_et = 420;
        }
        if (species > 429) {
            species_et = 430;
        }
        if (species > 439) {
            species_et = 410;
        }
        if (species > 441) {
            //restliche Hartlaubhölzer
            species_et = 211;
        }
        if (species >= 510) {
            //Douglasie
            species_et = 511;
        }
        if (species > 519 && species < 530) {
            //restliche
            species_et = 520;
        }
        if (species == 611) {
            species_et = 611;
        }
        if (species > 710) {
            species_et = 711;
        }
        if (species > 809) {
            species_et = 810;
        }
        if (species == 812) {
            species_et = 812;
        }

        return species_et;
    }

    public double getDG(int species, int lk_d, int age) {

        if (age <= 0) {
            return 0;
        }
        int lk = lk_d;

        int species_et = getETSpecies(species);

        //Ersatzbaumart für Baumarten, die nicht in der Liste enthalten sind
        if (!dge.containsSpecies(species_et)) {
            // The original code, not the substitute, chooses between 511 and 211.
            if (species >= 500) {
                species_et = 511;   //Ziemlich unsicher
            } else {
                species_et = 211; //Ziemlich unsicher
            }
        }

        int lk_max = dge.getMaxLK(species_et);
        int lk_min = dge.getMinLK(species_et);

        double dg = dge.getDG(species_et, lk, age);

        if (dg == -9) {
            if (lk_min == lk_max) {  //nur eine LK vorhanden, diese wird genommen
                dg = dge.getDG(species_et, lk_max, age);
            } else {  //alle weiteren Fälle

                //höher als der maximale LK
                if (lk > lk_max) {
                    // Extrapolates with the step between the two highest classes: with lk_max 3,
                    // dg(3) = 30, dg(2) = 25 and lk 5, dg = 30 + 5 * 2 = 40.
                    int lk_2 = lk_max - 1;
                    double dg_u = dge.getDG(species_et, lk_max, age);
                    double dg_d = dge.getDG(species_et, lk_2, age);
                    double dg_diff = dg_u - dg_d;
                    int lk_diff = lk - lk_max;
                    dg = dg_u + (dg_diff * lk_diff);

                }
                // tiefer als der minimale LK
                if (lk < lk_min) {
                    // Extrapolates downward the same way and clamps at 0: with lk_min 1, dg(1) =
                    // 40, dg(2) = 35 and lk 0, dg = 40 - (-5) * 1 = 45.
                    int lk_2 = lk_min + 1;
                    double dg_d = dge.getDG(species_et, lk_min, age);
                    double dg_u = dge.getDG(species_et, lk_2, age);
                    double dg_diff = dg_u - dg_d;
                    int lk_diff = lk_min - lk;
                    dg = dg_d - (dg_diff * lk_diff);
                    if (dg < 0) {
                        dg = 0;
                    }
                }
            }
        }

        // dg is still -9 when lk lies between lk_min and lk_max but has no row, because neither
        // extrapolation branch runs.
        if (dg == -9) {
            System.err.println("dg not found!");
            System.out.println("dg  factory: dg: " + dg + " spec: " + species + " age:" + age + " spec_et: " + species_et
                    + " ekl: " + lk);

            return -9;
        }
        if (Double.isNaN(dg)) {
            System.err.println("dg is NaN!");
            System.err.println("dg  factory: hg: " + dg + " spec: " + species + " age:" + age + " spec_et: " + species_et
                    + " ekl: " + lk);

            dg = 0; // ungültiges Ergebnis --> zu 0 setzen
        }

        return dg;

    }
} //end class
