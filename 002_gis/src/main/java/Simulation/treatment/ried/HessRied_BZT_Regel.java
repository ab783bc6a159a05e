package Simulation.treatment.ried;

import Simulation.treatment.InterfaceBztRegel;
import Simulation.treatment.RulesetsTreatment3;

import treegross.base.Stand;

/**
 * Stand target types (BZT) of the Hessian Ried, rule sets 1 and 2. A type is a two-digit code:
 * main species group * 10 + admixed species group (e.g. 17 oak with pine, 21 beech with oak; the
 * groups are the hundreds of the species codes).
 */
public class HessRied_BZT_Regel implements InterfaceBztRegel {

    /** leading species of the species groups 1..8 */
    static final int[] ART = {0, 111, 211, 321, 411, 511, 611, 711, 811};

    /** share (percent) of the main species in a mixture */
    protected int mainShare = 70;

    /**
     * the type of the present composition: leading group, and the group with the next largest crown
     * share if it reaches 10 percent (0 for a stand without living trees)
     */
    @Override
    public int getWET(Stand s) {
        double[] sh = RulesetsTreatment3.groupShares(s);
        int main = 0, second = 0;
        for (int g = 1; g <= 8; g++) {
            if (sh[g] > sh[main]) {
                main = g;
            }
        }
        for (int g = 1; g <= 8; g++) {
            if (g != main && sh[g] >= 0.1 && sh[g] > sh[second]) {
                second = g;
            }
        }
        return main * 10 + second;
    }

    /**
     * @param grenzwert min. crown share in percent
     * @return the species code with the largest crown share, if it reaches grenzwert, else -1
     */
    @Override
    public int getArt(Stand s, int grenzwert) {
        java.util.HashMap<Integer, Double> csa = new java.util.HashMap<>();
        double sum = 0;
        for (int i = 0; i < s.ntrees; i++) {
            if (s.tr[i].out < 0 && s.tr[i].code < 900) {
                double c = s.tr[i].fac * Math.PI * s.tr[i].cw * s.tr[i].cw / 4.0;
                csa.merge(s.tr[i].code, c, Double::sum);
                sum += c;
            }
        }
        int art = -1;
        double max = 0;
        for (java.util.Map.Entry<Integer, Double> e : csa.entrySet()) {
            if (e.getValue() > max) {
                max = e.getValue();
                art = e.getKey();
            }
        }
        return sum > 0 && 100 * max / sum >= grenzwert ? art : -1;
    }

    @Override
    public int getArt1byWET(int wet) {
        return ART[Math.max(0, Math.min(8, wet / 10))];
    }

    /**
     * @param ist_laubbaum the main species is a broadleaf; if not and the type holds no broadleaf,
     * 10 percent beech are added
     * @return target mixture "code[share];code[share]..."
     */
    @Override
    public String getMixturebyWET(int wet, boolean ist_laubbaum) {
        int main = Math.max(1, Math.min(8, wet / 10));
        int second = wet % 10;
        if (second < 1 || second > 8 || second == main) {
            return ART[main] + "[1.0]";
        }
        double m = mainShare / 100.0, s = (100 - mainShare) / 100.0;
        if (!ist_laubbaum && main >= 5 && second >= 5) {
            return ART[main] + "[" + (mainShare - 10) / 100.0 + "];" + ART[second] + "[" + s + "];" + ART[2] + "[0.1]";
        }
        return ART[main] + "[" + m + "];" + ART[second] + "[" + s + "]";
    }

    /**
     * @param standort nutrient level (1 poor .. 5 rich)
     * @param saisonal seasonal waterlogging (above 0: yes)
     * @param move not used by this rule set
     * @param bodenwasserstufe water level: 2, 5, 7, 46 moist to wet, 4 and 9 dry, else fresh
     */
    @Override
    public int selectWETbySite(int standort, int saisonal, int move, int bodenwasserstufe) {
        if (saisonal > 0 || isWet(bodenwasserstufe)) {
            return 12;
        }
        if (bodenwasserstufe == 4 || bodenwasserstufe == 9) {
            return standort <= 2 ? 71 : 17;
        }
        return standort >= 3 ? 21 : 72;
    }

    static boolean isWet(int bodenwasserstufe) {
        return bodenwasserstufe == 2 || bodenwasserstufe == 5 || bodenwasserstufe == 7 || bodenwasserstufe == 46;
    }
}
