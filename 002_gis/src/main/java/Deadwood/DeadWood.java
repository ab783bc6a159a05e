package Deadwood;

import Assortment.AllAssortments;
import Assortment.Log;
import Assortment.TreeSorter;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Stand;

/**
 * DeadWood calculates the amount of DeadWood assuming a natural mortality rate
 * only. The dead trees are sorted into logs, which are summed up as standing,
 * lying and stump dead wood.
 *
 * The probability of a dead tree falling is given by a Weibull distribution
 * 1-exp(-((t-a)/b)^c ) where t depends on the years since the tree died.
 */
public class DeadWood {

    /**
     * Tree sorter that queues the log rows for savetable; pending rows are sent with executeBatch
     * once updateCount reaches batchSize.
     */
    private final TreeSorter sorter;
    /**
     * Decay start year per tree, indexed like st.tr. It starts as the death year and is
     * overwritten with the fall year in calculateFallen.
     */
    private int[] outyears;
    private int batchSize = 5000;
    private String savetable;
    /**
     * Not reset between calls, so one batch can span several stands. Rows still pending at the end
     * are only sent by closeTreeSorterStatements(true).
     */
    private int updateCount = 0;
    
    public DeadWood(Connection con, AllAssortments as, String saveTable){
        sorter = new TreeSorter(con,as);
        savetable = saveTable;
        // With a null or empty table name no statement is prepared.
        if (savetable != null && !savetable.isEmpty()){
            try {
                sorter.prepareStatement(savetable);
                updateCount = 0;
            } catch (SQLException ex) {
                Logger.getLogger(DeadWood.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    

    /**
     * returns the development of the dead wood
     * @param stand the stand used for calculating the dead wood development 
     * @param species the species of the trees to be calculated or -1 for all species
     * @param clonestand if true, the stand will be cloned before calculation dead wood development(needed for multi threading). 
     * If clonestand = false, the out and outtype variables of the trees will be altered during the current run
     * @return array with 7 columns and x rows : 0: total deadwood, 1: standing tree deadwood, 2: lying deadwood, 3: stump deadwood
     * 4: lying deadwood d>=19, 5: deadwood of outtype 0 and 1, 6: year
     */
    public double[][] getDevelopmentOfDeathWood(Stand stand, int species, boolean clonestand) {

            Stand st;
            if (clonestand){
                st  = stand.clone();
            }
            else {
                st = stand;
            }
            // Instance field replaced on every call, so one DeadWood must not process two stands
            // at the same time.
            outyears = new int[st.ntrees];
            
            // out of -1 means the tree is alive. If no tree is dead, minout stays MAX_VALUE, years
            // becomes negative and an empty result is returned.
            int minout = Integer.MAX_VALUE;
            for (int i = st.ntrees - 1; i >= 0; i--){
                if (st.tr[i].out < minout && st.tr[i].out > -1){
                    minout = st.tr[i].out;
                }
                //trees already marked as fallen are reset to standing dead
                if (st.tr[i].out > -1 && st.tr[i].outtype == 1){
                    st.tr[i].outtype = 0;
                }
                outyears[i] = st.tr[i].out;
            }
            //some dead trees 
            int years = st.year - minout;
            // Example: minout 2000 and st.year 2010 give 11 rows, for the years 2000 to 2010.
            if (years >= 0) {
                double[][] result = new double[years+1][7];
                //result: col 0..5 total,snd,log,stb,log_m19,outtype 0/1, col 6 actual year
                for (int i = 0; i <= years; i++){
                    int actyear = minout + i;
                    //let dead trees fall with a probability depending on the time since death
                    this.calculateFallen(st, actyear, species);
                    double[] res_y = this.getDeadwoodVolume(st, actyear, species);    
                    result[i][6] = actyear;
                    result[i][0] = res_y[0];// Deadwood volume total
                    result[i][1] = res_y[1];// standing dead volume
                    result[i][2] = res_y[2];// lying dead volume 
                    result[i][3] = res_y[3];// stump dead volume
                    result[i][4] = res_y[4];// lying dead volume >=m19
                    result[i][5] = res_y[5];// dead volume of outtype 0 and 1
                }
                return result;
            }
            else {
                return new double[0][7];
            }
    
    }
    

    /**
     *
     * @return an array with 0: total deadwood volume, 1: standing tree deadwood,
     *  2: lying deadwood, 3: stump deadwood, 4: lying deadwood over m 19, 5 : deadwood of outtype 0 and 1
     */
    private double[] getDeadwoodVolume(Stand st, int year, int species) {
        double[] result = new double[6];
        ArrayList<Log> logs = new ArrayList<Log>();
        for (int i = st.ntrees - 1; i >= 0; i--) {
            // A dead tree is sorted again in every year after its death, with decay computed from
            // outyears[i] up to year.
            if (st.tr[i].out <= year && st.tr[i].out > -1 && (st.tr[i].code == species || species == -1)) {
                sorter.sortTreeWithDecay(st.tr[i], st.standname, savetable, logs, false, false, outyears[i], year, true);
                updateCount++;
                if (updateCount >= batchSize){
                    sorter.executeBatch();
                    updateCount = 0;
                }
            }
        }
        //get the volumes
        for (int i = logs.size()-1; i >= 0; i--) {
            Log alog = logs.get(i);
            // Only logs left in the stand count as dead wood.
            if (alog.leftinstand) {
                if (alog.outtype > 0){ //lying dead wood
                    // Stumps are matched case-insensitively, and only among lying trees. The stump
                    // of a standing tree counts in column 1.
                    if (alog.logtype.compareToIgnoreCase("Stubben") == 0) {
                        result[3] += (alog.volume * alog.treefactor) / st.size;
                    }
                    else {
                        result[2] += (alog.volume * alog.treefactor) / st.size;
                        // Column 4 is a subset of column 2 and is not added to the total.
                        if (alog.d_u >= 19d){
                            result[4] += (alog.volume * alog.treefactor) / st.size;
                        }
                    }
                }
                else {//standing dead wood
                    result[1] += (alog.volume * alog.treefactor) / st.size;
                }
                // Column 5 overlaps columns 1 to 3 and is not added to the total.
                if (alog.outtype == 0 || alog.outtype == 1){ // natural or other but nearly all trees died by natural causes
                    result[5] += (alog.volume * alog.treefactor) / st.size;
                }
            }
        }
        // Total is standing + lying + stumps only, because columns 4 and 5 are subsets of these.
        result[0] = result[1] + result[2] + result[3];
        return result;
    }

    /**
     * Only standing dead trees (outtype 0) of the chosen species can fall. A fallen tree keeps
     * outtype 1 for the rest of the run.
     */
    private void calculateFallen(Stand st, int year, int species){
          for (int i = st.ntrees - 1; i >= 0; i--) {
            if (st.tr[i].outtype == 0 && st.tr[i].out <= year 
                    && st.tr[i].out > -1  && (st.tr[i].code == species || species == -1)){
                double a;
                double b;
                double c;
                // Group is code/100. Groups 2–4 share one parameter set, and 5, 6 and 8 share
                // another. Unknown groups use the set of group 1.
                int trgroup = st.tr[i].code/100;
                switch (trgroup){
                    case 1:
                        a = 3.209;
                        b = 24.7535;
                        c = 2.7031;
                        break;
                    case 2:
                        a = 2.8406;
                        b = 17.1263;
                        c = 2.6946;
                        break;
                    case 3:
                        a = 2.8406;
                        b = 17.1263;
                        c = 2.6946;
                        break;
                    case 4:
                        a = 2.8406;
                        b = 17.1263;
                        c = 2.6946;
                        break;
                    case 5:
                        a = 3.3286;
                        b = 27.8993;
                        c = 1.7054;
                        break;
                    case 6:
                        a = 3.3286;
                        b = 27.8993;
                        c = 1.7054;
                        break;
                    case 7:
                        a = 2.6465;
                        b = 14.1049;
                        c = 10.53;
                        break;
                    case 8:
                        a = 3.3286;
                        b = 27.8993;
                        c = 1.7054;
                        break;
                    default:
                        a = 3.209;
                        b = 24.7535;
                        c = 2.7031;
                }
                
                // t = year - out - 1. While t < a the base is negative, so Math.pow returns NaN
                // and the comparison is false, so the tree cannot fall. Example for group 1, t =
                // 9: ((9-3.209)/24.7535)^2.7031 ≈ 0.0197, giving a probability of about 0.0195.
                double bruchwahrscheinlichkeit = 1.0-Math.exp(-Math.pow((year-st.tr[i].out-1.0-a)/b, c));
                if (bruchwahrscheinlichkeit > Math.random()) {
                    st.tr[i].outtype = 1;
                    // From now on the fall year replaces the death year as the decay year passed
                    // to the sorter.
                    outyears[i] = year;
                }
            }
          }
    
      }

    /**
     * @return the batchSize
     */
    public int getBatchSize() {
        return batchSize;
    }

    /**
     * @param batchSize the batchSize to set
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
    
    /**
     * true sends the rows still queued below batchSize before the statement is closed.
     */
    public void closeTreeSorterStatements(boolean executeBatch){
        if (sorter != null){
            sorter.closeStatement(executeBatch);
        }
    }

}
