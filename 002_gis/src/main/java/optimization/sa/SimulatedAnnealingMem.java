/*
 * Minimizes or maximizes a cost function by simulated annealing that keeps a short-term tabu
 * memory of parameter vectors it has already evaluated. Each run starts from copies of the start
 * point and draws candidates with the variation function. A candidate found in the tabu list is
 * skipped unless its recorded cost beats the current cost. A worse candidate is accepted with
 * probability exp(-|delta|/t). The temperature starts at t0 and is multiplied by the cooling
 * factor after each inner loop until it is no longer above t_min or the convergence count ends the
 * run. The setters take effect on the next run, and the best cost, parameters, call count and
 * elapsed time are stored in fields for the getters.
 */
package optimization.sa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import optimization.com.CostFunction;
import optimization.com.Output;
import optimization.com.TabuListElement;
import optimization.com.VisualisationPanel;

public class SimulatedAnnealingMem {
    
    private final double k = 1.0; // Boltzmann konstant
    private double t_min = 0.01; // min temperature Temp.
    
    /**
     * Upper bound on candidate draws per temperature; a tabu candidate that is skipped still uses
     * up one of these draws.
     */
    private int nlimit = 50; // number iterations by each tmperature value
    /**
     * An inner loop ends early once the best cost has improved this many times at the current
     * temperature.
     */
    private int maxgood = 5; // abort condition   
    /**
     * With the defaults t0 = 100, r = 0.825 and t_min = 0.01 the temperature takes 48 values
     * (100·0.825^47 ≈ 0.0118 is the last one above 0.01), so a run draws at most 48 × 50 = 2400
     * candidates.
     */
    private double r = 0.825; // cooling temp. param.
    
    private double t0 = 100.0; // inital temp.
    
    /**
     * Negative infinity until a run finishes, then the best cost of the last run.
     */
    private double globalopt = Double.NEGATIVE_INFINITY;
    private double[] optpara;
    
    private int ncostfunction = 0; // calls number
    private long starttime;
    private long endtime;
    /**
     * Number of consecutive evaluations without a new best, and within convegence of it, after
     * which a run stops; the count carries over between temperatures.
     */
    private final int stop = 10000;
    /**
     * Tolerance on the distance between current and best cost that the convergence count uses.
     */
    private double convegence = 1.0;
    
    private final boolean output = false;
    private VisualisationPanel vis = null;
    
    
    /**
     * Kept in insertion order, so the front entry is the oldest and is evicted first once
     * shorttermmem_l entries are held.
     */
    private ArrayList<TabuListElement> shorttermmem = new ArrayList<TabuListElement>();
    private int shorttermmem_l = 2000; // length from tabu list
    
    

//===========================================================================
    public SimulatedAnnealingMem(){
        
    }
//===========================================================================
    
    public void setConvergence(double c){
        convegence = c;
    }
//===========================================================================
    
    public void setTMin(double tmin){
        t_min = tmin;
    }
//===========================================================================
    
    public void setStartTemp(double t){
        t0 = t;
    }
//===========================================================================
    
    public void setInnerLimit(int value){
        nlimit = value;
    }
//===========================================================================
    
    public void setVisualisationPanel(VisualisationPanel vp){
        vis = vp;
    }
//===========================================================================
    
    public void setBreakAfterNGood(int n){
        maxgood = n;
    }
//===========================================================================
    
    public void setCoolingFactor(double r){
        this.r = r;
    }
//===========================================================================
    
    public double getOptimum(){
        return globalopt;
    }
//===========================================================================
    
    public double[] getBestParameters(){
        // Returns the stored array itself, not a copy; it is null until a run has finished.
        return optpara;
    }
//===========================================================================
    
    public int getNIterations(){
        return ncostfunction;
    }
//===========================================================================
    
    public long getTimeUsedMilliSec(){
        // Both timestamps are 0 before the first run, so this returns 0 then.
        return (endtime - starttime);
    }
//===========================================================================
    
    private void initTabuList(){
        shorttermmem.clear();
    }
//===========================================================================
    
 public void minimize(CostFunction cf, VariationFunction vf, double[] startp, String outfile){
    // Rows of the form t;cost_min;cost_0;cost_i are collected in memory for every evaluated
    // candidate and written to outfile only after the run; with a null outfile the export is
    // skipped.
    Output out = new Output();
    ArrayList<String> data = new ArrayList<String>();
    
    cf.init();
    initTabuList();
    
    starttime = System.currentTimeMillis();
    int n = startp.length;
    double t = t0;
    
    double[] para_0 = new double[n];
    double[] para_min = new double[n];
    
    // Copies, so the caller's start array is never changed and the best vector is not the same
    // array as the current one.
    for (int i=0; i<n; i++){
      para_0[i] = startp[i];
      para_min[i] = startp[i];
    } 
    
    double[] para_i;
    
    double cost_0 = cf.getCosts(para_0);
    double cost_min = cost_0;
    
    double cost_i;
    
    double delta;
    
    int ac=0;
        
    while (t > t_min){
      
      int goodcounter = 0;
      
      for (int i=0; i<nlimit; i++){
        para_i = vf.varay(para_0);
        
        // The current cost is the aspiration level: a tabu candidate whose recorded cost is below
        // it is still evaluated.
        if (!(isTabuMin(para_i,cost_0))){
          cost_i = cf.getCosts(para_i);
          delta = (cost_i - cost_0) * 1.0;
          String arow = t + ";" + cost_min + ";" + cost_0 + ";" + cost_i;
          data.add(arow);

          // Every evaluated candidate is recorded, whether accepted or not, so a later draw of the
          // same vector is skipped unless its recorded cost beats the current one.
          updateTabuList(para_i,cost_i);

          if (delta<0.0){ // always accept better opti.
            cost_0 = cost_i;
            para_0 = (double[])para_i.clone();

          } else { // maybe accept worse opti
            // For delta = 0 the probability is exp(0) = 1, so equal-cost moves are always taken;
            // for delta = 5 it is about 0.61 at t = 10 and about 0.0067 at t = 1.
            if (Math.random() < getM(delta,t)){
              para_0 = (double[])para_i.clone();
              cost_0 = cost_i;
            }
          }

          // update min state
          boolean c_min_changed = false;
          // Only a strictly lower current cost counts as an improvement and raises goodcounter.
          if (cost_0 < cost_min){
            c_min_changed = true;
            goodcounter++;
            cost_min = cost_0;
            para_min = (double[])para_0.clone();
          }

          if (goodcounter == maxgood) break; // change temperature

          // ac counts consecutive evaluations in which the current cost stays within convegence of
          // the best and no new best appears; any other evaluation resets it to 0.
          if ((Math.abs(cost_0 -cost_min) < convegence) && (!c_min_changed)){
            ac++;
          } else {
            ac = 0;
          }

          if (ac >= stop){
            System.out.println("convergence");
            // For a cooling factor between 0 and 1, setting t below t_min makes the while
            // condition fail after the cooling step, so this break ends the whole run and not only
            // the inner loop.
            t = t_min-1;
            break; // break all!
          }

        } // if not tabu
      }
      
      t = t * r;
    } // while t>tmin
    
    // The best state is reported, not the current one.
    globalopt = cost_min;
    optpara = (double[])para_min.clone();
    
    endtime = System.currentTimeMillis();
    ncostfunction = cf.getNCalls();
    
    try {
      // An IOException during export is only logged, and the results already stored in the fields
      // are kept.
      if (outfile != null) out.exportTable(data,outfile);
    } catch (java.io.IOException ex) {
      Logger.getLogger(SimulatedAnnealingMem.class.getName()).log(Level.SEVERE, null, ex);
    }
    
 }
//===========================================================================
 
 public void maximize(CostFunction cf, VariationFunction vf, double[] startp, String outfile){
   // With an outfile, maximizeOut streams rows during the run. If opening the stream fails, the
   // search runs without output instead. A failure after the stream opened is only logged, with
   // whatever results that run stored.
   if (outfile != null){
     Output out = new Output();
     boolean opened = false;
     try {
       out.openStream(outfile);
       opened = true;
       maximizeOut(cf,vf,startp,out);
       out.closeStream();
     } catch (IOException e){
       Logger.getLogger(SimulatedAnnealingMem.class.getName()).log(Level.SEVERE, null, e);
       if (!opened) maximizeWoOut(cf,vf,startp);
     }
   } else {
     maximizeWoOut(cf,vf,startp);
   }
    
 }
//===========================================================================
 
 private void maximizeWoOut(CostFunction cf, VariationFunction vf, double[] startp){ 
    // Works like minimize with the comparisons reversed: higher costs are accepted outright and
    // the highest cost seen is the best, with no rows recorded.
    cf.init();
    initTabuList();
    
    starttime = System.currentTimeMillis();
    int n = startp.length;
    double t = t0;
    
    double[] para_0 = new double[n];
    double[] para_max = new double[n];
    
    for (int i=0; i<n; i++){
      para_0[i] = startp[i];
      para_max[i] = startp[i];
    }
    
    double[] para_i;
    
    double cost_0 = cf.getCosts(para_0);
    double cost_max = cost_0;
    double cost_i;
    
    double delta;
    
    int ac=0;
    
    while (t > t_min){
      
      int goodcounter = 0;
      int idone = 0;
      
      for (int i=0; i<nlimit; i++){
        para_i = vf.varay(para_0);
        
        // Here a tabu candidate is still evaluated when its recorded cost is above the current
        // cost.
        if (!(isTabuMax(para_i,cost_0))){
          idone++;
          cost_i = cf.getCosts(para_i);
          delta = (cost_i - cost_0) * 1.0;
          updateTabuList(para_i,cost_i);

          if (delta>0.0){ // always accept better opti.
            cost_0 = cost_i;
            para_0 = (double[])para_i.clone();
          } else { // maybe accept worse opti
            if (Math.random() < getM(delta,t)){
              para_0 = (double[])para_i.clone();
              cost_0 = cost_i;
            }
          }

          // update max state
          boolean c_max_changed = false;
          if (cost_0 > cost_max){
            c_max_changed = true;
            goodcounter++;
            cost_max = cost_0;
            para_max = (double[])para_0.clone();
          }

          if (goodcounter == maxgood) break; // change temperature

          if ((Math.abs(cost_0 -cost_max) < convegence) && (!c_max_changed)){
            ac++;
          } else {
            ac = 0;
          }

          if (ac >= stop){
            System.out.println("convergence");
            t = t_min-1;
            break; // break all!
          }

        } // if not tabu
      }
      
      t = t * r;
    } // while t>tmin
    
    globalopt = cost_max;
    optpara = (double[])para_max.clone();
    
    endtime = System.currentTimeMillis();
    ncostfunction = cf.getNCalls();
 }
//===========================================================================
 
 private void maximizeOut(CostFunction cf, VariationFunction vf, double[] startp, Output out){ 
    // Same search as maximizeWoOut, except that each evaluated candidate's row
    // t;cost_max;cost_0;cost_i is written to the open stream immediately.
    cf.init();
    initTabuList();
    
    starttime = System.currentTimeMillis();
    int n = startp.length;
    double t = t0;
    
    double[] para_0 = new double[n];
    double[] para_max = new double[n];
    
    for (int i=0; i<n; i++){
      para_0[i] = startp[i];
      para_max[i] = startp[i];
    }
    
    double[] para_i;
    
    double cost_0 = cf.getCosts(para_0);
    double cost_max = cost_0;
    double cost_i;
    
    double delta;
    
    int ac=0;
    
    while (t > t_min){
      
      int goodcounter = 0;
      int idone = 0;
      
      for (int i=0; i<nlimit; i++){
        para_i = vf.varay(para_0);
        
        if (!(isTabuMax(para_i,cost_0))){
          idone++;
          cost_i = cf.getCosts(para_i);
          delta = (cost_i - cost_0) * 1.0;
          String arow = "" + t + ";" + cost_max + ";" + cost_0 + ";" + cost_i;
          
          out.println(arow);
          updateTabuList(para_i,cost_i);

          if (delta>0.0){ // always accept better opti.
            cost_0 = cost_i;
            para_0 = (double[])para_i.clone();
          } else { // maybe accept worse opti
            if (Math.random() < getM(delta,t)){
              para_0 = (double[])para_i.clone();
              cost_0 = cost_i;
            }
          }

          // update max state
          boolean c_max_changed = false;
          if (cost_0 > cost_max){
            c_max_changed = true;
            goodcounter++;
            cost_max = cost_0;
            para_max = (double[])para_0.clone();
          }

          if (goodcounter == maxgood) break; // change temperature

          if ((Math.abs(cost_0 -cost_max) < convegence) && (!c_max_changed)){
            ac++;
          } else {
            ac = 0;
          }

          if (ac >= stop){
            System.out.println("convergence");
            t = t_min-1;
            break; // break all!
          }

        } // if not tabu
      }
      
      t = t * r;
    } // while t>tmin
    
    globalopt = cost_max;
    optpara = (double[])para_max.clone();
    
    endtime = System.currentTimeMillis();
    ncostfunction = cf.getNCalls();
 }
//===========================================================================
  
  public void setTabuListLength(int l){
    // Replaces the list with a new empty one of capacity l; a length of 0 or less turns the memory
    // off, because updateTabuList then records nothing.
    shorttermmem = new ArrayList<TabuListElement>(l);
    shorttermmem_l = l;
  }
//===========================================================================
  
  private void updateTabuList(double[] current, double current_c){
    if (shorttermmem_l > 0) {
      // The key joins the parameters' string forms, each followed by a separator.
      String s = "";
      for (int i=0; i<current.length; i++){
        s = s + current[i] + ";";
      }
      TabuListElement tle = new TabuListElement(s,current_c);
      // When contains finds an equal element nothing is added, so the earlier entry and its cost
      // stay.
      if (shorttermmem.contains(tle)) return;
      if (shorttermmem.size() >= shorttermmem_l){
        // Drops the front entry, the oldest one added, before appending, so the size stays at the
        // limit.
        shorttermmem.remove(shorttermmem.remove(0));
      }
      shorttermmem.add(tle);
    }
  }
//===========================================================================
  
  // for max
  private boolean isTabuMax(double[] param, double aspiration){
    String s = "";
    for (int i=0; i<param.length; i++){
      s = s + param[i] + ";";
    }
    TabuListElement e = new TabuListElement(s,0);
    int tl_index = shorttermmem.indexOf(e);
    // Aspiration rule for maximizing: a listed vector is allowed again when its recorded cost is
    // higher than the current cost.
    if ((tl_index >= 0) && (shorttermmem.get(tl_index).costs > aspiration)) return false; // Aspiration criteria
    return (tl_index >= 0);
  }
//===========================================================================  
  
  // for min
  private boolean isTabuMin(double[] param, double aspiration){
    String s = "";
    for (int i=0; i<param.length; i++){
      s = s + param[i] + ";";
    }
    TabuListElement e = new TabuListElement(s,0);
    int tl_index = shorttermmem.indexOf(e);
    // For minimizing the rule is mirrored: a listed vector passes when its recorded cost is lower
    // than the current cost.
    if ((tl_index >= 0) && (shorttermmem.get(tl_index).costs < aspiration)) return false; // Aspiration criteria
    return (tl_index >= 0);
  }
//===========================================================================  
  
  private void show(double c_0, double[] p_0, CostFunction cf) {
    // Does nothing when no panel is set; otherwise it pushes the parameters, cost and call count
    // to the panel and asks it to repaint.
    if (vis != null){
      vis.setParam(p_0);
      vis.setOpti(c_0);
      vis.setNCalls(cf.getNCalls());
      vis.repaint();
    }
  }
//===========================================================================  
  
  private double getM(double delta, double t){
    // The probability falls toward 0 as t drops: delta = 2 gives exp(-0.02) ≈ 0.98 at t = 100 but
    // exp(-2) ≈ 0.14 at t = 1.
    double pm =  Math.exp(-(Math.abs(delta) / (1.0*t)));
    return pm;
    
  }
//===========================================================================  
  
}
