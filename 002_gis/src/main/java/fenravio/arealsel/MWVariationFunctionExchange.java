/*
 * Proposes a neighbouring slot array by replacing one occupied slot with a candidate id that is
 * not already present. It never writes -9, so the number of empty slots stays the same. The
 * candidate list is copied in the constructor.
 */
package fenravio.arealsel;

import java.util.ArrayList;

import optimization.sa.VariationFunction;

public class MWVariationFunctionExchange implements VariationFunction {

   private final ArrayList<Integer> idlst = new ArrayList<Integer>();
   private int index;
   private int j;
   private boolean ok;

   public MWVariationFunctionExchange(ArrayList<Integer> idlst) {
      for (Integer id : idlst) {
         this.idlst.add(id);
      }
   }

   @Override
   public double[] varay(double[] params) {
      double[] result = new double[params.length];
      j = 0;
      while (j < params.length) {
         result[j] = params[j];
         j++;
      }
      ok = false;
      // Retries random slots until one is not -9, so the input needs at least one occupied slot or
      // this loop never ends.
      while (!ok) {
         index = (int) Math.rint(Math.random() * (double) (params.length - 1));
         if (params[index] != -9) {
            ok = true;
         }
      }
      // The duplicate check uses the original params, so the replaced id itself cannot be drawn
      // again.
      result[index] = getNewID(params);
      return result;
   }

   public int getNewID(double[] param) {
      int newId = idlst.get((int) Math.rint(Math.random() * (double) (idlst.size() - 1)));
      // Returns only once a candidate that is absent from param is found.
      while (contains(newId, param)) {
         newId = idlst.get((int) Math.rint(Math.random() * (double) (idlst.size() - 1)));
      }
      return newId;
   }

   private boolean contains(int id, double[] param) {
      for (int i = 0; i < param.length; i++) {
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
      return new MWVariationFunctionExchange(idlst);
   }
}
