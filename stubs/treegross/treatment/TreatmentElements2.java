/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Parts of the treatment: stand values it decides on and the planting of a target mixture
 * ("code[share];code[share]...", as in Stand.trule.plantingString). */
package treegross.treatment;

import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.GenerateXY;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.Tree;

public class TreatmentElements2 {

    /** plants per hectare on open ground */
    private static final double PLANTS_PER_HA = 2500;
    /** planted trees: age, diameter (cm) and height (m) */
    private static final int PLANT_AGE = 4;
    private static final double PLANT_D = 0.5, PLANT_H = 1.3;
    /** trees below this diameter (cm) are regeneration */
    static final double MIN_D = 7;

    /**
     * share (0..1) of the basal area of the living trees from 7 cm that have reached the target
     * diameter of their species
     */
    public double percentOfBasalAreaAboveTargetDiameter(Stand st) {
        double all = 0, above = 0;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.out < 0 && t.d >= MIN_D) {
                double g = t.fac * t.d * t.d;
                all += g;
                if (t.sp.trule.targetDiameter > 0 && t.d >= t.sp.trule.targetDiameter) {
                    above += g;
                }
            }
        }
        return all > 0 ? above / all : 0;
    }

    /**
     * crown projection area of the living trees per stand area (1 = fully covered if the crowns
     * did not overlap)
     *
     * @param species species code, 0 for all
     * @param withRegeneration whether trees below 7 cm count
     */
    public double getDegreeOfCover(int species, Stand st, boolean withRegeneration) {
        double csa = 0;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.out < 0 && t.cw > 0 && (species == 0 || t.code == species) && (withRegeneration || t.d >= MIN_D)) {
                csa += t.fac * Math.PI * t.cw * t.cw / 4;
            }
        }
        return st.size > 0 ? csa / (st.size * 10000) : 0;
    }

    /** plants the stand's planting mixture (Stand.trule.plantingString) */
    public void startPlanting(Stand st) {
        plant(st, st.trule.plantingString);
    }

    /**
     * plants the mixture where the crowns leave the ground open, less the regeneration already
     * there, and places the plants at random
     */
    void plant(Stand st, String mixture) {
        if (mixture == null || mixture.trim().isEmpty()) {
            return;
        }
        double young = 0;
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out < 0 && st.tr[i].d < MIN_D) {
                young += st.tr[i].fac;
            }
        }
        double n = PLANTS_PER_HA * st.size * Math.max(0, 1 - getDegreeOfCover(0, st, false)) - young;
        if (n <= 0) {
            return;
        }
        String[] parts = mixture.split(";");
        double sum = 0;
        for (String p : parts) {
            sum += share(p);
        }
        for (String p : parts) {
            double ns = sum > 0 ? n * share(p) / sum : 0;
            int k = (int) Math.min(Math.ceil(ns), Math.min(20, st.tr.length - st.ntrees - 2));
            if (k <= 0) {
                continue;
            }
            int code = Integer.parseInt(p.replaceAll("\\[.*", "").trim());
            try {
                for (int j = 0; j < k; j++) {
                    st.addtreefac(code, Integer.toString(st.ntrees + 1), PLANT_AGE, -1, PLANT_D, PLANT_H, 0, 0,
                            -9, -9, -9, -9, 0, 0, 0, ns / k);
                    st.tr[st.ntrees - 1].setMissingData();
                }
            } catch (SpeciesNotDefinedException e) {
                Logger.getLogger(TreatmentElements2.class.getName()).log(Level.WARNING, "planting: species " + code + " not defined", e);
            }
        }
        new GenerateXY().zufall(st);
    }

    /** share of one part "code[share]" of a mixture; a part without share counts 1 */
    private static double share(String part) {
        int b = part.indexOf('[');
        if (part.trim().isEmpty()) {
            return 0;
        }
        return b < 0 ? 1 : Double.parseDouble(part.substring(b + 1, part.indexOf(']', b)).trim());
    }
}
