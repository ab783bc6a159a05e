/*
 * Proposes a neighbouring slot array for the annealing by copying the input and overwriting nc
 * randomly chosen slots. Each overwritten slot becomes either -9 (with probability prob0) or a
 * candidate id that is not already in the array. The candidate list is copied in the constructor,
 * so later changes to the caller's list have no effect.
 */
package fenravio.arealsel;

import java.util.ArrayList;

import optimization.sa.VariationFunction;

public class MWVariationFunction implements VariationFunction {

   private final ArrayList<Integer> idlst;
   private final double prob0;
   private int nc = 1;
   private int index;
   private int j;

   /**
    *
    * @param idlst list of stand ids
    * @param nchange number of parameters to change
    * @param prob0 probability of setting no stand (-9)
    */
   public MWVariationFunction(ArrayList<Integer> idlst, int nchange, double prob0) {
      this.idlst = new ArrayList<Integer>();
      for (Integer x : idlst) {
         this.idlst.add(x);
      }
      this.prob0 = prob0;
      this.nc = nchange;
   }

   @Override
   public double[] varay(double[] params) {
      double[] result = new double[params.length];
      j = 0;
      while (j < params.length) {
         result[j] = params[j];
         j++;
      }
      j = 0;
      while (j < nc) {
         // Rounding random*(n-1) gives the first and last slots half the chance of the others, and
         // the same slot can be hit twice in one call.
         index = (int) Math.rint(Math.random() * (double) (params.length - 1));
         // The check runs against result, so ids written earlier in this call are not repeated.
         result[index] = getNewID(result);
         j++;
      }
      return result;
   }

   /**
    * Get a new stand ID for testing
    *
    * @param param current parameters
    * @return new ID
    */
   public int getNewID(double[] param) {
      if (Math.random() <= prob0) {
         return -9;
      }
      int newId = idlst.get((int) Math.rint(Math.random() * (double) (idlst.size() - 1)));
      // Redraws until the id is absent from param, so this returns only if some candidate is
      // missing from the array.
      while (contains(newId, param)) {
         newId = idlst.get((int) Math.rint(Math.random() * (double) (idlst.size() - 1)));
      }
      return newId;
   }

   private boolean contains(int id, double[] param) {
      for (int i = 0; i < param.length; i++) {
         // Negative entries such as -9 are skipped, so any number of empty slots is allowed.
         if (param[i] >= 0) {
            if (param[i] - (double) id == 0) {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public VariationFunction clone() {
      return new MWVariationFunction(idlst, nc, prob0);
   }
}
