package Helpers.standtype;

import treegross.base.Stand;

/**
 * Stand type (BT) of a stand from the crown projection areas of its living trees, summed per
 * species group (hundreds digit of the code): 1 Ei, 2 Bu, 3 ALh, 4 ALn, 5 Fi, 6 Dgl, 7 Ki, 8 Lä.
 */
public class StandTypeFactory {

    /**
     * Share of the crown projection area from which a second species group makes the stand mixed.
     */
    private static final double MIN_MIX_SHARE = 0.1;

    /**
     * Two digits: the species group with the largest crown projection area, then the group with
     * the second largest if it holds at least 10 % of the area, else 0. Examples: pure beech gives
     * 20, beech with 30 % spruce gives 25. A stand without living crowns gives 0.
     */
    public int getBT(Stand st) {
        double[] csa = new double[9];
        double sum = 0;
        for (int i = 0; i < st.ntrees; i++) {
            int group = st.tr[i].code / 100;
            if (st.tr[i].out < 0 && group > 0 && group < 9) {
                double a = st.tr[i].fac * Math.PI * Math.pow(st.tr[i].cw / 2.0, 2);
                csa[group] += a;
                sum += a;
            }
        }
        if (sum <= 0) {
            return 0;
        }
        // csa[0] stays 0 and stands for "no group"
        int first = 0;
        int second = 0;
        for (int g = 1; g < 9; g++) {
            if (csa[g] > csa[first]) {
                second = first;
                first = g;
            } else if (csa[g] > csa[second]) {
                second = g;
            }
        }
        if (csa[second] / sum < MIN_MIX_SHARE) {
            second = 0;
        }
        return first * 10 + second;
    }

    /**
     * The species codes of the stand, one place per entry of st.sp; 0 where the species has no
     * living tree.
     */
    public int[] getSpeciesArray(Stand st) {
        int[] result = new int[st.nspecies];
        for (int i = 0; i < st.nspecies; i++) {
            for (int j = 0; j < st.ntrees; j++) {
                if (st.tr[j].code == st.sp[i].code && st.tr[j].out < 0) {
                    result[i] = st.sp[i].code;
                    break;
                }
            }
        }
        return result;
    }
}
