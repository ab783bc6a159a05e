/*
 * Maximizes by simulated annealing with two searchers at each temperature: two ImmerLoopThread
 * instances, each with its own cost and variation function, start from the same current point and
 * run in parallel until both are joined. They draw from one shared budget of nlimit moves through
 * the synchronized doLoop, so together they evaluate at most nlimit candidates per temperature,
 * split by how fast each one runs. Afterwards the higher current cost of the two continues, and
 * the bests of both threads update the global best. The run ends when cooling takes t to t_min or
 * below, when the best reaches a_value, when stop() is called, or when the bad-count rule fires.
 */
package optimization.sa;

import optimization.com.CostFunction;
import optimization.com.Output;
import optimization.com.VisualisationPanel;

public class SimulatedAnnealingP {
    
    private final double k = 1.0; // Boltzmann konstant
    private double t_min = 0.01; // min temperature Temp.
    
    private int nlimit = 50; // number iterations by each tmperature value
    
  
    private double t0 = 100.0; // inital temp.
    
    private double globalopt = Double.NEGATIVE_INFINITY;
    private double[] optpara;
    
    private int ncostfunction = 0; // calls number
    private long starttime;
    private long endtime;
    private double a_value = 0.99999;
    private boolean stop = false;
    private int ilc = 0;
    
    private final boolean output = false;
    private VisualisationPanel vis = null;
    private boolean isvalid = false;

    /**
     * Consecutive temperatures without a new best that are needed before the random stop rule is
     * checked.
     */
    private int badmax = 350;
    
    
//===========================================================================
    public SimulatedAnnealingP(){
        
    }
//===========================================================================
    public void setAbroatAtMax(double m){
      a_value = m;
    }
//===========================================================================
    public double getAbroatAtMax(){
      return a_value;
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
    
    public void setMaxBad(int value){
        badmax = value;
    }
//===========================================================================
    
    public void setVisualisationPanel(VisualisationPanel vp){
        vis = vp;
    }
//===========================================================================

    
    public double getOptimum(){
        return globalopt;
    }
//===========================================================================
    
    public double[] getBestParameters(){
        return optpara;
    }
//===========================================================================
    
    public int getNIterations(){
        return ncostfunction;
    }
//===========================================================================
    
    public long getTimeUsedMilliSec(){
        return (endtime - starttime);
    }
//===========================================================================
    
    public void stop(){
      stop = true;
    }
//===========================================================================
    

 

 
 public void maximize(CostFunction cf1, CostFunction cf2, 
              VariationFunction vf1, VariationFunction vf2, AnnealingFunction cdf, 
              double[] startp, Output out) throws Exception {

   // <editor-fold defaultstate="collapsed" desc="param.">
    stop = false;
    cf1.init();
    // Both cost functions are initialized, and their call counts are summed into ncostfunction at
    // the end.
    cf2.init();
    
    isvalid = false;
    
    starttime = System.currentTimeMillis();
    int n = startp.length;
    ilc = 0;
    
    double t = t0;
    
    double[] para_0 = new double[n];
    double[] para_max = new double[n];
    
    for (int i=0; i<n; i++){
      para_0[i] = startp[i];
      para_max[i] = startp[i];
    }
    
    double[] para_i;
    
    double cost_0 = cf1.getCosts(para_0);
    double cost_max = cost_0;
    double cost_i;
    
    double delta;
    
    int ac=0;
    
    if (out!=null) out.println("" + t + ";" + cost_0 + ";" + cost_max);
    // </editor-fold>
    
    int badcount = 0;
    
    int counter = 0;
    int viscount = 0;
    
    while ((t > t_min) && (!stop)){
      
   // <editor-fold defaultstate="collapsed" desc="loop">  
      ilc = 0;

      // ilc was reset just above, so both threads draw from a fresh budget of nlimit moves; each
      // thread clones para_0, so they never share the point array.
      ImmerLoopThread t1 = new ImmerLoopThread(vf1, cf1, para_0, cost_0, t,cost_max);
      ImmerLoopThread t2 = new ImmerLoopThread(vf2, cf2, para_0, cost_0, t,cost_max);


      // Both threads run at the same time, and the joins make this method wait for both before it
      // reads their fields.
      t1.start();
      t2.start();

      t1.join();
      t2.join();

      // set best cost and param afe loop
      if (t1.cost_0 > t2.cost_0){
        // The thread with the higher current cost sets the next start point; on a tie t2's state
        // is taken.
        para_0 = (double[])t1.para_0.clone();
        cost_0 = t1.cost_0;
      } else {
        para_0 = (double[])t2.para_0.clone();
        cost_0 = t2.cost_0;
      }
      
      // update max state
      boolean c_max_changed = false;
      if (t1.cost_max> cost_max){
        cost_max = t1.cost_max;
        para_max = (double[])t1.para_max.clone();
        c_max_changed = true;
      }
      // t2 is compared after t1 may have raised cost_max, so the higher of the two bests wins, and
      // t1's is kept on a tie.
      if (t2.cost_max > cost_max){
        cost_max = t2.cost_max;
        para_max = (double[])t2.para_max.clone();
        c_max_changed = true;
      }
      
      if (!c_max_changed) badcount++; else badcount=0;
      
      
      // Random stop rule: needs badmax > 0 and t below Math.random()·t0·1e-5. With t0 = 100 that
      // bound is under 0.001, below the default t_min = 0.01, so default settings keep it from
      // firing.
      if (badcount >= badmax && badmax > 0 && Math.random()*t0*1e-5 > t) stop =true;
      
      counter++;
      
      if (out != null) out.println("" + t + ";" + cost_0 + ";" + cost_max + ";" + badcount);
      if (vis != null){
        viscount++;
        if (viscount == 10){
          vis.setNCalls(counter);
          vis.setOpti(cost_max);
          viscount = 0;
        }
      }
    // </editor-fold>
      
      t = cdf.coolDown(t);
      if (cost_max >= a_value) stop = true;
    } // while t>tmin

    
    if (vis != null){
      vis.setNCalls(counter);
      vis.setOpti(cost_max);
    }
    
    // True only when the point carried on at the end has the best cost found.
    if (cost_max == cost_0) isvalid = true;
    
    
    System.out.println("convergence");
    
    globalopt = cost_max;
    optpara = (double[])para_max.clone();
    
    endtime = System.currentTimeMillis();
    ncostfunction = cf1.getNCalls() + cf2.getNCalls();
    
    System.out.println("calls t1, t2: " + cf1.getNCalls() + " " + cf2.getNCalls());
    
 }
//===========================================================================
 
 public boolean isValid(){
  return isvalid;
 }
//===========================================================================
 
 private synchronized boolean doLoop(){
   // Both threads share this counter, and synchronized keeps the check and the increment together
   // so their combined count never exceeds nlimit; with nlimit = 50, if t1 gets 30 moves then t2
   // can get only 20.
   if (ilc >= nlimit){
     return false;
   } else {
     ilc++;
     return true;
   }
 }
//===========================================================================
 
 private class ImmerLoopThread extends Thread{
    
    private final CostFunction cf;
    private final VariationFunction vf;
    private int n;
    
    public double[] para_0;
    public double cost_0;
    private final double t;
    
    public double[] para_max;
    public double cost_max;
    
    /**
     * Copies param for both the current and the best point; cost_max starts at the caller's best,
     * so para_max changes only when this thread beats it.
     */
    public ImmerLoopThread(VariationFunction vf, CostFunction cf, double[] param, double cost, double temp, double cost_max){
      this.cf = cf;
      this.vf = vf;
      para_0 = (double[])param.clone();
      para_max = (double[])param.clone();
      cost_0 = cost;
      t = temp;
      this.cost_max = cost_max;
    }

    @Override
    public void run(){
      
      double[] para_i;
      
      double cost_i = cost_0;
      double delta; 
      
      while (doLoop()){
        
        para_i = vf.varay(para_0);
        cost_i = cf.getCosts(para_i);
        delta = (cost_i - cost_0);

        // Strict improvements are always taken; for delta ≤ 0 the move is accepted with
        // probability exp(-|delta|/t), so delta = -1 at t = 0.5 gives about 0.14.
        if (delta>0.0){ // always accept better opti.
          cost_0 = cost_i;
          para_0 = (double[])para_i.clone();
        } else { // maybe accept worse opti
          if (Math.random() < getMP(delta,t)){
            para_0 = (double[])para_i.clone();
            cost_0 = cost_i;
          }
        }

        // The thread's best never decreases, and there is no early exit on improvements, so each
        // thread runs until the shared budget is spent.
        if (cost_0 > cost_max){
          cost_max = cost_0;
          para_max = (double[])para_0.clone();
        }
      }
    }
   
//===========================================================================    
    
    private double getMP(double delta, double t){
      double pm =  Math.exp(-(Math.abs(delta) / (1.0*t)));
      return pm;
    }
   
  }
 
}
