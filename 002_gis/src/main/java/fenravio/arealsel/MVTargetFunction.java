/*
 * Scores a slot array of stand ids for the annealing, with -9 marking empty slots. Each call sums
 * area, area-weighted earns, broadleaf percentage, the area at or above the minimum slope and the
 * area at or above the minimum deadwood, plus the mean squared distance over all pairs of selected
 * stands. These are combined with four weights, and the score is replaced or penalised when the
 * area, slope or broadleaf requirements are not met. Results stay in fields that each call
 * overwrites, so toString and getSizeHa report the latest call.
 */
package fenravio.arealsel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import optimization.com.CostFunction;

public class MVTargetFunction implements CostFunction {

   private int ncalls = 0;
   private final HashMap<Integer, PathElement> svalues;
   private double sum_ha, dist, result;
   private final ArrayList<Integer> ids = new ArrayList<Integer>();
   private final double minha, meanstandsize, mean_dist_est_no_sqrt;
   private double count;
   private int id;
   private PathElement elt, elt2;
   private double minearns, maxearns, sum_earns;
   private final double diff_earns;
   private final double[] weights;
   private double slope;
   private final double min_slope;
   private final double perc_min_slope;
   private final double min_dw;
   private double perc_dw;
   private final double min_bl_perc;
   private double bl_perc;

   /**
    * Constructor for MVTargetFunction, a patial target function for the
    * simulated annealing algorithm
    *
    * @param svalues HashMap of all stands
    * @param minha minimal wanted treatment size
    * @param meanha mean stand size
    * @param weights weights for the costfunction
    * @param min_slope minimal wanted slope (for some stands)
    * @param perc_min_slope share of the area that should have more than
    * the minimal slope
    * @param vol_min_dw minimal wanted volume of deathwood
    * @param minbl minimal wanted broadleaf percentage
    */
   public MVTargetFunction(HashMap<Integer, PathElement> svalues, double minha, double meanha, double[] weights, double min_slope, double perc_min_slope, double vol_min_dw, double minbl) {
      this.weights = weights;
      this.svalues = svalues;
      this.minha = minha;
      this.min_dw = vol_min_dw;
      this.meanstandsize = meanha;
      // Example: minha 50 and mean stand size 2.5 give 50 / 2.5 * 10000 = 200000, which is later
      // divided by the mean squared distance.
      this.mean_dist_est_no_sqrt = minha / meanstandsize * 10000;
      // The minimum and maximum earns over all stands are used to scale the earns term to 0..1. If
      // every stand has the same earns, diff_earns is 0 and the scaled term is not finite.
      minearns = Double.POSITIVE_INFINITY;
      maxearns = Double.NEGATIVE_INFINITY;
      Iterator<PathElement> it = svalues.values().iterator();
      PathElement pe;
      while (it.hasNext()) {
         pe = it.next();
         if (pe.earns < minearns) {
            minearns = pe.earns;
         }
         if (pe.earns > maxearns) {
            maxearns = pe.earns;
         }
      }
      diff_earns = maxearns - minearns;
      this.min_slope = min_slope;
      this.perc_min_slope = perc_min_slope;
      this.min_bl_perc = minbl;
   }

   @Override
   public void init() {
      ncalls = 0;
   }

   @Override
   public double getCosts(double[] param) {
      ncalls++;
      count = 0;
      dist = 0;
      sum_ha = 0;
      sum_earns = 0;
      ids.clear();
      slope = 0;
      perc_dw = 0;
      bl_perc = 0;
      for (int i = 0; i < param.length; i++) {
         // Any non-empty slot must be a key of svalues, or elt is null and the next line throws
         // NullPointerException.
         id = (int) param[i];
         if (id != -9) {
            elt = svalues.get(id);
            sum_ha += elt.area;
            sum_earns += elt.earns * elt.area;
            bl_perc += elt.bl_perc * elt.area;
            if (elt.slope >= min_slope) {
               slope += elt.area;
            }
            if (elt.deathwood_30 >= min_dw) {
               perc_dw += elt.area;
            }
            // Starting j at i counts each pair once. Slots whose id is not a key, such as -9, give
            // a null elt2 and are skipped.
            for (int j = i; j < param.length; j++) {
               if (i != j) {
                  elt2 = svalues.get((int) param[j]);
                  if (elt2 != null) {
                     // squared distance, neighbouring stands count as distance 0
                     if (!elt.isNeighbours(elt2.id)) {
                        dist += (elt.x - elt2.x) * (elt.x - elt2.x) + (elt.y - elt2.y) * (elt.y - elt2.y);
                     }
                     // Neighbouring pairs still count here, so they pull the mean squared distance
                     // down.
                     count++;
                  }
               }
            }
         }
      }
      // With no positive distance (a single stand, or only neighbours), dist becomes 1e-14, so the
      // ratio below becomes very large.
      if (dist > 0) {
         dist = dist / count;
      } else {
         dist = 1e-14;
      }
      // Turns the term into a ratio, so closer stands give a higher score.
      dist = mean_dist_est_no_sqrt / dist;
      // Scales the mean earns per area to 0..1 and inverts it, so lower earns score higher.
      // Example: min 100, max 300 and mean 150 give 1 - 0.25 = 0.75.
      sum_earns = 1 - ((sum_earns / sum_ha - minearns) / diff_earns);
      // These shares are fractions of the selected area; if every slot is empty, sum_ha is 0 and
      // they are NaN.
      perc_dw = perc_dw / sum_ha;
      slope = slope / sum_ha;
      bl_perc = bl_perc / sum_ha;
      // The broadleaf percentage is scaled by 0.01, so 40 contributes 0.4 before weighting.
      result = weights[0] * dist + weights[1] * sum_earns + weights[2] * perc_dw + weights[3] * bl_perc * 0.01;
      // An area shortfall replaces the whole score. Example: minha 50 and 45 ha selected give -5.
      if (sum_ha < minha) {
         result = -1 * (minha - sum_ha);
      }
      // A positive score is clipped to 0 and a penalty is added on top of any area penalty.
      // Example: required share 0.3 and actual share 0.15 give -0.5.
      if (slope < perc_min_slope) {
         if (result > 0) {
            result = 0;
         }
         result += -1 * (1 - (slope) / perc_min_slope);
      }
      if (bl_perc < min_bl_perc) {
         if (result > 0) {
            result = 0;
         }
         result += -1 * (1 - (bl_perc) / min_bl_perc);
      }
      return result;
   }

   @Override
   public String toString() {
      String stands = " result=" + result
              + " (-> dist(min):" + dist
              + ", earns(min):" + sum_earns
              + ", deadwood(max):" + perc_dw
              + ", bl percentage (max):" + bl_perc
              + ")\nrestriktions-> ha:" + sum_ha
              + ", perc_min_slope:" + slope
              + ", perc_min_bl:" + bl_perc;
      return stands;
   }

   /**
    * gets the optimized size in hektar
    *
    * @return treatment size
    */
   public double getSizeHa() {
      return sum_ha;
   }

   @Override
   public int getNCalls() {
      return ncalls;
   }

   @Override
   public MVTargetFunction clone() {
      return new MVTargetFunction(svalues, minha, meanstandsize, weights, min_slope, perc_min_slope, min_dw, min_bl_perc);
   }
}
