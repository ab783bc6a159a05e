/*
 * Lowers the vitality of living trees in a stand by a mortality probability taken from a
 * density-by-age matrix. Trees it weakens enough may be marked as removed in the current year with
 * outtype 1. gnawRoots returns the summed fac of the trees it removed.
 */
package VelreDor;

import treegross.base.Stand;

public class RootGnawer {
    
    private final double matrix[][];

    public RootGnawer(double[][] matrix) {
        this.matrix = matrix;
    }
    
    public double gnawRoots(Stand st, double meandensity) {
        double result=0;
        
        // Below a mean density of 0.01 no tree changes and 0 is returned.
        if (meandensity<0.01)
            return result;
        
        for (int i=0; i<st.ntrees; i++)
            if (st.tr[i].out==-1 && st.tr[i].code<900) {
                st.tr[i].vitality *= (1- getMortProb(st,i,meandensity));
                // A tree can die only below vitality 0.6, and then with probability 1 - vitality;
                // at vitality 0.4 that is 60%.
                if (st.tr[i].vitality<0.6 && Math.random()>st.tr[i].vitality) {
                    killTree(st,i);
                    result += st.tr[i].fac;
                }
            }
        return result;
    }
    
    private double getMortProb(Stand st, int i, double meandensity) {
        int age = st.tr[i].age - 1;
        if (age > 139) {
            age = 139;
        }
        if (age < 0) {
            age = 0;
        }

        // The row is round(meandensity) - 1 clamped to 0..99, and the column is age - 1 clamped to
        // 0..139, so the matrix needs at least 100 rows of 140 entries. Density 45.6 and age 1,
        // for example, read matrix[45][0].
        int dens = (int) Math.round(meandensity);
        if (--dens > 99) {
            dens = 99;
        } else if (dens < 0) {
            dens = 0;
        }
        double damage = matrix[dens][age];
        return damage;
    }

    private void killTree(Stand st, int treeindex) {
        st.tr[treeindex].out = st.year;
        st.tr[treeindex].outtype = 1;
    }
}
