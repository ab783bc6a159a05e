/*
 * Picks a set of stand ids by simulated annealing and returns them. getHotSpotIDs reads one
 * attribute row per id of the variant, drops excluded, incomplete and out-of-range stands, and
 * adds per-stand earns and deadwood values from two aggregate queries. It then passes the accepted
 * stands to optimize, which runs two annealing phases over an array of slots, each holding a stand
 * id or -9 for an empty slot. MVTargetFunction scores each array, and the MWVariationFunction
 * classes propose changes. getValuationElements and getSizeHa report state that getHotSpotIDs
 * sets, so they are meaningful only after a call to it.
 */
package fenravio.arealsel;

import Database.BasicQueries;
import Database.ProjectQueries;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import optimization.com.Output;
import optimization.sa.AnnealingFunction;
import optimization.sa.ExponentialAnnealingFunction;
import optimization.sa.SimulatedAnnealingP;

public class HotSpotFinder {

   public boolean output = false;

   /**
    * Set to 0 when optimize starts and set at its end from the cost function's evaluation of the
    * best parameters.
    */
   private double size_ha;

   /**
    * get the treatment size in hektar
    *
    * @return treatment size
    */
   public double getSizeHa() {
      return size_ha;
   }
   /**
    * Null until getHotSpotIDs runs; each call replaces it with a new map of the accepted stands.
    */
   private HashMap<Integer, PathElement> stands;

   /**
    *
    * @param con connection to db
    * @param weights weights of the patial target function
    * @param variant
    * @param variant_dw
    * @param variant_earns
    * @param btu
    * @param btl
    * @param minage
    * @param ha_wanted
    * @param min_slope
    * @param perc_min_slope
    * @param min_dw
    * @param bl_perc_min
    * @param dnu_stands
    * @return list of obtained standids
    * @throws SQLException
    */
   public ArrayList<Integer> getHotSpotIDs(Connection con, double[] weights, String variant, String variant_dw, String variant_earns,
           int btu, int btl, int minage, double ha_wanted, double min_slope, double perc_min_slope, double min_dw,
           double bl_perc_min, ArrayList<Integer> dnu_stands) throws SQLException {
      ArrayList<Integer> result = new ArrayList<Integer>();
      // Neighbour lists are read from the gis_neighbours table and stored on each element so that
      // the cost function can treat adjacent stands as distance 0.
      NeighboursMap nb = new NeighboursMap("gis_neighbours", con);
      ArrayList<ArrayList<Object>> data;
      BasicQueries bq = new BasicQueries(con);
      ArrayList<Integer> ids = new ProjectQueries(con).getAllIds(variant);
      ArrayList<Integer> used_ids = new ArrayList<Integer>();
      // stands and stands2 hold the same PathElement objects, and each map is given to its own
      // MVTargetFunction instance.
      stands = new HashMap<Integer, PathElement>();
      HashMap<Integer, PathElement> stands2;
      stands2 = new HashMap<Integer, PathElement>();
      double mean_ss_ha = 0;
      PathElement pe;
      int c1 = 0;
      int c2 = 0;
      for (int id : ids) {
         // Exactly one row per id is expected. The column order (cx, cy, area in ha, slope, bt,
         // mean age, broadleaf percentage) matches the indexes used below.
         data = bq.getDataByStatementAsList("SELECT cx, cy, size_ha1000/1000.0, slope_avg, bt, meanage_vol, bl_percentage FROM "
                 + "((metadata LEFT JOIN gis_centroids ON metadata.id=gis_centroids.id) LEFT JOIN gis_slp_asp_highres ON metadata.id= gis_slp_asp_highres.id) "
                 + "LEFT JOIN st_" + variant + " ON metadata.id=st_" + variant + ".id "
                 + "WHERE metadata.id=" + id);
         pe = new PathElement();
         pe.id = id;
         // Because of the continue, excluded ids also skip the progress counters, so the printed
         // percentage can stay below 100.
         if (dnu_stands != null && dnu_stands.contains(id)) {
            System.out.println(id + " ignored");
            continue;
         }
         // A row is used only if it is the single result and has no null column; otherwise the id
         // is reported and skipped.
         if (data.size() == 1 && isOK(data.get(0))) {
            pe.area = Double.parseDouble(data.get(0).get(2).toString());
            pe.x = Double.parseDouble(data.get(0).get(0).toString());
            pe.y = Double.parseDouble(data.get(0).get(1).toString());
            pe.neighbours = nb.getAllNeighbours(id);
            pe.slope = Double.parseDouble(data.get(0).get(3).toString());
            pe.bt = Integer.parseInt(data.get(0).get(4).toString());
            pe.meanage_stand_vol = Double.parseDouble(data.get(0).get(5).toString());
            // The driver must return this column as an Integer, or the cast throws
            // ClassCastException.
            pe.bl_perc = (Integer) data.get(0).get(6);
            //filter unwanted stands
            if (pe.bt >= btl && pe.bt <= btu && pe.meanage_stand_vol >= minage) {
               //get earns
               pe.earns = bq.getSingleDoubleByStatement("SELECT sum(pwohc/100.0*factor*0.01)/avg(size/100.0) "
                       + "FROM tr_" + variant_earns + " LEFT JOIN st_" + variant_earns + " ON tr_" + variant_earns + ".id=st_" + variant_earns + ".id "
                       + "WHERE tr_" + variant_earns + ".id=" + id + " AND outtype>1");

               //get deathwood in 30
               pe.deathwood_30 = bq.getSingleDoubleByStatement("SELECT sum(vol_1000/1000.0*factor*0.01)/avg(size/100.0) "
                       + "FROM tr_" + variant_dw + " LEFT JOIN st_" + variant_dw + " ON tr_" + variant_dw + ".id=st_" + variant_dw + ".id "
                       + "WHERE tr_" + variant_dw + ".id=" + id + " AND outyear>-1 AND outtype=1");

               // Only stands within the inclusive bt range and at or above minage reach here;
               // used_ids becomes the candidate pool for the variation functions.
               stands.put(id, pe);
               stands2.put(id, pe);
               // Sums the area here; it is divided by the stand count after the loop to give the
               // mean stand size.
               mean_ss_ha += pe.area;
               used_ids.add(id);
            }
         } else {
            System.out.println("missing data for id: " + id);
         }
         // c1 counts processed ids, and c2 triggers a progress line every 100. For example, with
         // 1000 ids the first line shows 10%.
         c1++;
         if (++c2 == 100) {
            int perc = (int) Math.rint((double) c1 / (double) ids.size() * 100.0);
            System.out.println("scanning data: " + perc + "% done");
            c2 = 0;
         }
      }
      // If no stand was accepted, this is 0/0 = NaN; rint(NaN) cast to int gives 0, and the clamp
      // below raises that to 1.
      mean_ss_ha = mean_ss_ha / stands.size();
      // Gives the number of slots in the parameter array. Example: ha_wanted 50 and mean size 2.5
      // give rint(20 * 1.6) = 32 slots.
      int nparam = (int) Math.rint(ha_wanted / mean_ss_ha * 1.6);
      if (nparam < 1) {
         nparam = 1;
      }
      System.out.println("nstands max: " + nparam);
      double[] res1 = optimize(stands, stands2, used_ids, ha_wanted, nparam, mean_ss_ha, weights,
              min_slope, perc_min_slope, min_dw, bl_perc_min);
      for (int i = 0; i < res1.length; i++) {
         // Slots holding -9 are empty and are left out; every other slot is returned as a stand
         // id.
         if (res1[i] > -9) {
            result.add((int) (res1[i]));
         }
      }
      return result;
   }

   /**
    * Get PathElements for valuation
    *
    * @return hashmap with valuation elements
    */
   public HashMap<Integer, PathElement> getValuationElements() {
      // Returns the same map object that the first cost function read; it is null before
      // getHotSpotIDs.
      return stands;
   }

   /**
    * False for a null list, an empty list, or any null column value.
    */
   private boolean isOK(ArrayList values) {
      if (values == null) {
         return false;
      }
      if (values.isEmpty()) {
         return false;
      }
      for (Object value : values) {
         if (value == null) {
            return false;
         }
      }
      return true;
   }

   /**
    * Phase one searches from a random start with no early stop. Phase two restarts from phase
    * one's best parameters, at a lower temperature with shorter limits, and stops early at 110% of
    * the phase one optimum.
    */
   private double[] optimize(HashMap<Integer, PathElement> stands, HashMap<Integer, PathElement> stands2, ArrayList<Integer> ids,
           double minha, int nparam, double mean_s_size_ha, double[] w, double min_slope, double perc_min_slope, double min_dw, double bl_min) {
      long stime = System.currentTimeMillis();
      size_ha = 0;
      // The chance of an empty slot is 1 divided by the candidate count; with 200 candidates that
      // is 0.005.
      MWVariationFunction_1 pvf1 = new MWVariationFunction_1(ids, 1d / (double) ids.size());
      // Example: 32 slots give rint(3.2) = 3 changes per step. Fewer than 5 slots give 0, so pvf2
      // then returns unchanged copies.
      int nchange = (int) (Math.rint(nparam * 0.1));
      System.out.println("n to change in pvf2: " + nchange);
      MWVariationFunction pvf2 = new MWVariationFunction(ids, nchange, 0.5);
      // Both cost instances use identical settings; only ptf1 is read afterwards for partial
      // values and size.
      MVTargetFunction ptf1 = new MVTargetFunction(stands, minha, mean_s_size_ha, w, min_slope, perc_min_slope, min_dw, bl_min);
      MVTargetFunction ptf2 = new MVTargetFunction(stands2, minha, mean_s_size_ha, w, min_slope, perc_min_slope, min_dw, bl_min);
      AnnealingFunction af = new ExponentialAnnealingFunction(0.97);
      double[] params = new double[nparam];
      // Slots are drawn one at a time, and each draw is checked against the slots already filled
      // so that no stand id repeats.
      for (int i = 0; i < nparam; i++) {
         params[i] = pvf1.getNewID(params);
      }
      SimulatedAnnealingP sap = new SimulatedAnnealingP();
      sap.setAbroatAtMax(Double.POSITIVE_INFINITY);
      sap.setInnerLimit(300);
      sap.setMaxBad(300);
      sap.setStartTemp(0.1);
      sap.setTMin(0.00000000000001);
      // An exception from maximize is only logged; the code below still reads whatever optimum and
      // parameters sap holds.
      try {
         // When output is set, a trace is written through an Output stream, and the finally block
         // closes it even if maximize throws.
         if (output) {
            Output out = new Output();
            out.openStream("C:\\Dokumente und Einstellungen\\exampleuser\\Desktop\\out_nsf1.xls");
            try {
               sap.maximize(ptf1, ptf2, pvf1, pvf2, af, params, out);
            } finally {
               out.closeStream();
            }
         } else {
            sap.maximize(ptf1, ptf2, pvf1, pvf2, af, params, null);
         }
      } catch (Exception ex) {
         Logger.getLogger(HotSpotFinder.class.getName()).log(Level.SEVERE, null, ex);
      }

      System.out.println("\nmax: " + sap.getOptimum());
      // Re-evaluates the best parameters so that ptf1's fields, which toString prints, describe
      // that solution rather than the last trial.
      ptf1.getCosts(sap.getBestParameters());
      System.out.println("patial values: " + ptf1);
      System.out.println("n callc of cost function: " + sap.getNIterations() + "\n");
      stime = System.currentTimeMillis() - stime;
      stime = stime / 1000;
      System.out.println("time needed [sec.]: " + stime);

      //second phase optimization
      System.out.println("\nrestarting...");
      stime = System.currentTimeMillis();
      // Example: a phase one optimum of 2.0 makes phase two stop once 2.2 is reached.
      sap.setAbroatAtMax(sap.getOptimum() * 1.1);
      sap.setInnerLimit(100);
      sap.setMaxBad(100);
      sap.setStartTemp(0.0001);
      sap.setTMin(0.000000000000001);
      // pvf3 changes one slot per call and empties it with probability 0.5.
      MWVariationFunction_1 pvf3 = new MWVariationFunction_1(ids, 0.5d);
      try {
         if (output) {
            Output out = new Output();
            out.openStream("C:\\Dokumente und Einstellungen\\exampleuser\\Desktop\\out_nsf2.xls");
            try {
               sap.maximize(ptf1, ptf2, pvf1, pvf3, af, sap.getBestParameters(), out);
            } finally {
               out.closeStream();
            }
         } else {
            sap.maximize(ptf1, ptf2, pvf1, pvf3, af, sap.getBestParameters(), null);
         }
      } catch (Exception ex) {
         Logger.getLogger(HotSpotFinder.class.getName()).log(Level.SEVERE, null, ex);
      }

      System.out.println("\nmax: " + sap.getOptimum() + " ->" + Arrays.toString(sap.getBestParameters()));
      // Evaluating the best parameters again makes getSizeHa return the area of the chosen set.
      ptf1.getCosts(sap.getBestParameters());
      System.out.println("patial values: " + ptf1);
      System.out.println("n callc of cost function: " + sap.getNIterations() + "\n");
      stime = System.currentTimeMillis() - stime;
      stime = stime / 1000;
      System.out.println("time needed [sec.]: " + stime);

      // getSizeHa returns the area summed in the most recent getCosts call, which is the one above
      // on the best parameters.
      size_ha = ptf1.getSizeHa();

      return sap.getBestParameters();
   }
}
