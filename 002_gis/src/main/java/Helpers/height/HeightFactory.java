/*
 * Computes stand height for a species, a possibly fractional ekl class and an age from the
 * AllHeightElements table. getHG maps the species to a tabulated substitute and brackets the class
 * between two whole classes. It then interpolates, or extrapolates from the outermost pair,
 * between their curve values. getH100FromAge100 feeds a height at age 100 into
 * transformMeanHeightToH100, a linear conversion chosen by the species' hundreds group.
 */
package Helpers.height;

/**
 *
 * Erzeugt ein neues Object, welches die Elemente enthält
 *
 */
public class HeightFactory {

    private final AllHeightElements hge;

    public HeightFactory() {
        hge = new AllHeightElements();
    }

    //getter
    public AllHeightElements getElements() {
        return hge;
    }

    /**
     * Later checks override earlier ones: 345 passes >319 and >=341 and ends at 342, 356 ends at
     * 354, and 221 maps to 211. 425 stays at 410, because no rule here starts at 420. 731 passes
     * >710 and ends at 731.
     */
    public int getETSpecies(int species) {
        int species_et = 110;

        //andere Eiche
        if (species == 113) {
            species_et = 113;
        }

        if (species == 211) {
            species_et = 211;
        }
        if (species == 221) {
            species_et = 211;
        }
        if (species == 311) {
            species_et = 311;
        }
        if (species > 319) {
            species_et = 321;
        }
        if (species >= 341) {
            species_et = 342;
        }
        if (species >= 354) {
            species_et = 354;
        }
        if (species > 409) {
            //restliche Weichlaubhölzer
            species_et = 410;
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
        if (species == 731) {
            species_et = 731;
        }

        if (species > 809) {
            species_et = 810;
        }
        if (species == 812) {
            species_et = 812;
        }

        return species_et;
    }

    /**
     * Liefert die Höhenentwicklung einer Baumart in einer bestimmten
     * Ertragsklassenregion.
     *
     *
     *
     * @param species Baumart
     * @param ekl Ertragsklassenregion
     * @param age Alter, Einheit Jahre
     * @return Mittlere Höhe der Höhentabelle, Einheit Meter.
     */
    public double getHG(int species, double ekl, int age) {
        if (age <= 0) {
            return 0;
        }
        // Brackets a fractional class: for 1.3, ekl_up is 1 and ekl_d is 2; for a whole number
        // both are the same class.
        int ekl_up = (int) Math.floor(ekl);
        int ekl_d = (int) Math.ceil(ekl);

        int species_et = getETSpecies(species);

        //Ersatzbaumart für Baumarten, die nicht in der Liste enthalten sind
        if (!hge.containsSpecies(species_et)) {
            // The original code, not the substitute, chooses the fallback.
            if (species >= 500) {
                species_et = 511;   //Ziemlich unsicher
            } else {
                species_et = 211; //Ziemlich unsicher
            }
        }

        int ekl_max = hge.getMaxEKL(species_et);
        int ekl_min = hge.getMinEKL(species_et);

        if (ekl_min == ekl_max) {  //nur eine EKL vorhanden, diese wird genommen
            ekl_up = ekl_max;
            ekl_d = ekl_max;
        } else {
            // A bracket outside the table shifts to the two outermost classes so the formula below
            // extrapolates: ekl 5.4 with a maximum of 4 uses 3 and 4.
            if (ekl_up > ekl_max || ekl_up < ekl_min) {  //alle weiteren Fälle
                if (ekl_up > ekl_max) {
                    ekl_up = ekl_max - 1;
                    ekl_d = ekl_max;
                } else if (ekl_up < ekl_min) {
                    ekl_up = ekl_min;
                    ekl_d = ekl_min + 1;
                }
            } else {
                // Here ekl_up is in range and only ekl_d can fall outside, as with ekl 3.5 and a
                // maximum of 3, which shifts to 2 and 3.
                if (ekl_d > ekl_max || ekl_d < ekl_min) {  //alle weiteren Fälle
                    if (ekl_d > ekl_max) {
                        ekl_up = ekl_max - 1;
                        ekl_d = ekl_max;
                    } else if (ekl_up < ekl_min) {
                        ekl_up = ekl_min;
                        ekl_d = ekl_min + 1;
                    }
                }
            }
        }

        double hg_eklup = hge.getHG(species_et, ekl_up, age);
        double hg_ekld = hge.getHG(species_et, ekl_d, age);
        double hg_diff = hg_eklup - hg_ekld;
        // Weights by distance from ekl_d: with hg(1) = 30, hg(2) = 26 and ekl 1.3, hg = 26 + 4 *
        // 0.7 = 28.8. After a shift, ekl_diff can be negative or above 1, which extrapolates, and
        // the result is not clamped.
        double ekl_diff = ekl_d - ekl;
        double hg = hg_ekld + (hg_diff * ekl_diff);

        // Tested after the blend is computed, so a missing class on either side returns -9 instead
        // of a value mixed with -9.
        if (hg_eklup == -9 || hg_ekld == -9) {
            System.err.println("hg not found!");
            System.out.println("hg  factory: hg: " + hg + " spec: " + species + " age:" + age + " spec_et: " + species_et
                    + " ekl: " + ekl + " ekl_up: " + ekl_up + " ekl_d: " + ekl_d + " hg_up: " + hg_eklup + " hg_d: " + hg_ekld);

            return -9;
        }
        if (Double.isNaN(hg)) {
            System.err.println("hg is NaN!");
            System.err.println("hg  factory: hg: " + hg + " spec: " + species + " age:" + age + " spec_et: " + species_et
                    + " ekl: " + ekl + " ekl_up: " + ekl_up + " ekl_d: " + ekl_d + " hg_up: " + hg_eklup + " hg_d: " + hg_ekld);

            hg = 0; // ungültiges Ergebnis --> zu 0 setzen
        }

        return hg;

    }

    /**
     * Uses the interpolated mean height at age 100 for this class.
     */
    public double getH100FromAge100(int species, double ekl) {
        return transformMeanHeightToH100(getHG(species, ekl, 100), species);
    }

    //Transformation einer mittleren Höhe in eine H100 (Durchschnittswert)
    //a aus Regression yHöhentabelle = a*xNFI + b
    //b aus Regression yHöhentabelle = a*xNFI + b
    public double transformMeanHeightToH100(double meanh, int species) {
        double a;
        double b;

        // Truncation keeps the hundreds digit, so 711 gives 7; codes below 100 or from 900 up use
        // the default coefficients.
        int specgroup = (int) (species / 100.0);  //gruppieren nach Hundertergruppen, 413 wird zu 4

        switch (specgroup) {
            case 1:  //Eiche
                a = 0.9799;
                b = 1.4325;
                break;
            case 2:  //andere Laubbaumarten
                a = 0.9696;
                b = 1.9161;
                break;
            case 3:  //andere Laubbaumarten
                a = 0.9696;
                b = 1.9161;
                break;
            case 4:  //andere Laubbaumarten
                a = 0.9696;
                b = 1.9161;
                break;
            case 5: //andere Nadelbaumarten
                a = 1.0135;
                b = 1.4333;
                break;
            case 6: //Tanne
                a = 0.9774;
                b = 2.6298;
                break;
            case 7: //Fichte
                a = 1.0095;
                b = 0.684;
                break;
            case 8: //Kiefer
                a = 1.0049;
                b = 0.9509;
                break;

            default:  //andere Laubbaumarten
                a = 0.9696;
                b = 1.9161;
                break;
        }

        // For group 7, meanh 30 gives 30 * 1.0095 + 0.684 = 30.969.
        double result = meanh * a + b;
        return result;

    }

}
