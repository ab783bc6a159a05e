/*
 * Maps a stand type code to four numbers that WASIM_2 writes as DP4_T0, DP4_T1, DP4_Par_a and
 * DP4_Par_b.
 */
package WASIM;

public class RegParamEndDorm {
    
    // parameters are grouped by the tens digit of the stand type code
    public double[] getParams (int bt) {
        // Truncating bt/10.0 groups the codes, e.g. 57 gives 5.7 and then 5, so codes 50 to 69
        // share one set.
        int hba = (int) (bt/10.0);
        double[] param = new double[4];
        // Groups outside 1 to 8, such as codes below 10 or from 90 up, match no case and get four
        // zeros.
        switch (hba) {
            case 1:
                param[0] = 9;
                param[1] = 4;
                param[2] = 1748;
                param[3] = -298;
                break;
            case 2:
            case 3:
            case 4:
                param[0] = 9;
                param[1] = 6;
                param[2] = 1922;
                param[3] = -348;
                break;
            case 5:
            case 6:
                param[0] = 9;
                param[1] = 4;
                param[2] = 1848;
                param[3] = -317;
                break;
                
            case 7:
                param[0] = 9;
                param[1] = 5;
                param[2] = 1395;
                param[3] = -223;
                break;
            case 8:
                param[0] = 7;
                param[1] = 3;
                param[2] = 1372;
                param[3] = -246;
                break;
        }
        
        return param;
    }
    
    
    
}
