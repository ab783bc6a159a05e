/*
 * Proposes a neighbouring slot array by changing exactly one randomly chosen slot, either to -9
 * (with probability prob0) or to a candidate id not already present. HotSpotFinder also calls
 * getNewID directly to fill the starting array. The candidate list is copied in the constructor.
 */
package fenravio.arealsel;

import java.util.ArrayList;

import optimization.sa.VariationFunction;

public class MWVariationFunction_1 implements VariationFunction {

   private final ArrayList<Integer> idlst = new ArrayList<Integer>();
   private final double prob0;
   private int index;
   private int j;

   /**
    * Constructor
    *
    * @param idlst list of ids
    * @param prob0 probability of setting no stand (-9)
    */
   public MWVariationFunction_1(ArrayList<Integer> idlst, double prob0) {
      for (Integer id : idlst) {
         this.idlst.add(id);
      }
      this.prob0 = prob0;
   }

   @Override
   public double[] varay(double[] params) {
      double[] result = new double[params.length];
      j = 0;
      while (j < params.length) {
         result[j] = params[j];
         j++;
      }
      // Slot choice is rounded, so the end slots are picked half as often as inner ones.
      index = (int) Math.rint(Math.random() * (double) (params.length - 1));
      // The duplicate check uses params, which still holds the replaced value, so that id cannot
      // be redrawn.
      result[index] = getNewID(params);
      return result;
   }

   /**
    * get new id
    *
    * @param param current parameters
    * @return new id
    */
   public int getNewID(double[] param) {
      // With a prob0 of 1 or more, every call returns -9.
      if (Math.random() <= prob0) {
         return -9;
      }
      int newId = idlst.get((int) Math.rint(Math.random() * (double) (idlst.size() - 1)));
      while (contains(newId, param)) {
         newId = idlst.get((int) Math.rint(Math.random() * (double) (idlst.size() - 1)));
      }
      return newId;
   }

   private boolean contains(int id, double[] param) {
      for (int i = 0; i < param.length; i++) {
         // Empty slots (-9) are never treated as matches.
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
      return new MWVariationFunction_1(idlst, prob0);
   }
}
