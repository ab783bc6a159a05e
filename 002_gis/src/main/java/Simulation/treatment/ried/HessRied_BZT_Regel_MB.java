package Simulation.treatment.ried;

/**
 * Stand target types of the Hessian Ried, rule set MB (nature reserve): oak leads on every site,
 * and it keeps a larger share in the mixtures.
 */
public class HessRied_BZT_Regel_MB extends HessRied_BZT_Regel {

    public HessRied_BZT_Regel_MB() {
        mainShare = 80;
    }

    @Override
    public int selectWETbySite(int standort, int saisonal, int move, int bodenwasserstufe) {
        if (saisonal > 0 || isWet(bodenwasserstufe)) {
            return 11;
        }
        if (bodenwasserstufe == 4 || bodenwasserstufe == 9) {
            return 17;
        }
        return 12;
    }
}
