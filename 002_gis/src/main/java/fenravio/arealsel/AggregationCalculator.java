package fenravio.arealsel;

import java.util.ArrayList;

public class AggregationCalculator {

   private final NeighboursMap nm;      
            
   /**
    * Konstruktor
    * @param n neighbours map
    */
   public AggregationCalculator(NeighboursMap n) {
      nm = n;      
   }
       
   /**
    * calculates the aggregation of a set of stands. Possible values are in the range of 0..1.
    * 1 means full aggregated (with one group) and 0 means not aggregated.
    * 
    * @param selstands set with selected stands
    * @return aggregation value [0..1]
    */
   public double calculateMethodDiss(ArrayList<Integer> selstands) {
      double result = 0;
      double nwithtreatment = selstands.size();
      double ni = nwithtreatment - 1;
      // One selected stand counts as fully aggregated; an empty list gives 0.
      if(ni == 0) return 1;
      if(nwithtreatment == 0) return 0;
      if(nwithtreatment == 1) result = 1;
      for(Integer selstand: selstands) {
         int snc = nm.getNNeighbours(selstand, selstands);
         double mi = nm.getNNeighbours(selstand);
         // Stands without any neighbours add nothing.
         if(mi != 0) {
            // Selected neighbours divided by the smaller of all neighbours and other selected
            // stands, e.g. 2 selected of 5 neighbours with 3 stands selected gives 2/2 = 1.
            if(mi <= ni) {
               result += 1/mi * snc;
            } else {
               result += 1/ni * snc;
            }
         }
      }
      // Mean over all selected stands, so the result stays within 0..1.
      result /= nwithtreatment;
      return result;
   }
}
