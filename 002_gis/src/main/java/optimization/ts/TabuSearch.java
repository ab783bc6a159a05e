package optimization.ts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import optimization.com.CostFunction;
import optimization.com.Output;
import optimization.com.TabuListElement;

public class TabuSearch {

  /**
   * These values match the opti_type cases used here and in SimpleRealValueNeighbourSet.
   */
  public static int MAXIMIZE = 1;
  public static int MINIMIZE = -1;

  // shortterm memory
  private int opti_type = 1;
  private int shorttermmem_l = 1000;
  private ArrayList<TabuListElement> shorttermmem = new ArrayList<>(shorttermmem_l);
  private int oldest_index = 0;

  // maximum of iterations
  private int maxit = 500;
  // number of bad iterations
  private int maxbadit = 20;
  /**
   * Holds negative infinity until optimize ends, for either optimization type.
   */
  private double globalopt =  Double.NEGATIVE_INFINITY;
  private double[] optpara;
  private int ncostfunction = 0;
  private long starttime, endtime;

  // holds the neighbour chosen by getBestValidNeighbour
  double[] newsol;

  public void setMaxIterations(int maxn) {
    this.maxit = maxn;
  }

  public void setMaxBadIterations(int maxn) {
    this.maxbadit = maxn;
  }

   public double getOptimum() {
    return globalopt;
  }

   public double[] getBestParameters() {
    return optpara;
  }

  public int getNIterations() {
    return ncostfunction;
  }

  public long getTimeUsedMilliSec() {
    return(endtime-starttime);
  }

  private void init(CostFunction cf) {
    oldest_index = 0;
    shorttermmem.clear();
    cf.init();
  }

  /**
   *
   * @param type the optimization type with all its after specification:
   * 1 / -1 for maximisation / minimisation
   */
  public void setOptimizationType(int type){
    // Any value other than 1 or -1 falls back to maximization.
    switch(type){
      case(-1):{
        opti_type = -1;
        break;
      }
      case(1):{
        opti_type = 1;
        break;
      }
      default:{
        opti_type = 1;
        break;
      }
    }
  }

  /**
   *
   * @param l Length of the tabu list in terms of tabu state parameter
   * representations which will be searched for identical representions
   */
  public void setTabuListLength(int l) {
    // Replaces the list and drops all stored entries.
    shorttermmem_l = l;
    shorttermmem = new ArrayList<>(shorttermmem_l);
  }

  /**
   * The key must match SimpleRealValueNeighbourSet.isValid. Duplicates are skipped without
   * refreshing their position. When the list is full the oldest entry at index 0 is removed. The
   * length must be at least 1, because with 0, remove(0) throws on the empty list.
   */
  private void updateTabuList(double[] current, double current_c){
    String s = "";
    for (int i = 0; i < current.length; i++) {
      s = s + current[i];
    }
    TabuListElement tle = new TabuListElement(s, current_c);

    if (shorttermmem.contains(tle)) {
      return;
    }
    if (shorttermmem.size() >= shorttermmem_l) {
      shorttermmem.remove(0);
    }
    shorttermmem.add(tle);
  }

  /**
   * Returns NaN and leaves newsol unchanged when the neighbour set yields nothing.
   */
  private double getBestValidNeighbour(double[] current, CostFunction cf, double actual_c, NeighbourSet ns){
    double result = Double.NaN;

    double[] best_n = null;
    double best_n_c = 0;
    double diff = 0;

    ns.setCurrent(current);
    best_n = ns.getNextValidNeighbour(shorttermmem, actual_c, cf, opti_type);
    if (best_n != null) {
      best_n_c = ns.getNextValidNeighbourCosts();

      // search the remaining neighbours for a better one
      double[] aneighbour;
      while ((aneighbour=ns.getNextValidNeighbour(shorttermmem, actual_c, cf, opti_type)) != null){
        double c_an = ns.getNextValidNeighbourCosts();
        // Maximization takes the candidate when diff is below 0, minimization when it is above 0;
        // ties keep the neighbour found first.
        diff = best_n_c - c_an;
        switch(opti_type){
          case 1:{
            if (diff < 0) {
              best_n_c = c_an;
              best_n = (double[])aneighbour.clone();
            }
          break;
          }
          case -1:{
            if (diff > 0 ) {
              best_n_c = c_an;
              best_n =(double[])aneighbour.clone();
            }
          break;
          }
        }
      }

      result = best_n_c;
      newsol = (double[])best_n.clone();
    }

    return(result);
  }

  /**
   * Runs the tabu search
   *
   * @param cf cost function
   * @param ns initialized neighbourset defineing how the neighbours are searched
   * @param param the start quest parameter set
   * @param outfile filename for table output of the improvements
   *
   */
  public void optimize(CostFunction cf, NeighbourSet ns, double[] param, String outfile){
    init(cf);
    
    Output out = new Output();
    ArrayList<String> data = new ArrayList<>();
    String arow = "nc;g_best;act_best;badcounter";
    data.add(arow);
    starttime = System.currentTimeMillis();
    
    // criterion of end
    boolean stop = false;
    double global_c_best = cf.getCosts(param);
    double[] actual_solution = (double[])param.clone();
    double[] global_best_param = (double[])param.clone();
    // Same point as param, so it costs a second call counted in getNCalls.
    double actual_c = cf.getCosts(actual_solution);
    int k = 0;
    int badcounter = 0;
                                        
    while(!stop){

      // jump to next point
      actual_c = this.getBestValidNeighbour(actual_solution, cf, actual_c, ns);
      actual_solution = (double[])newsol.clone(); // shalowcloning is OK for double primitives
     
      // test for global optimal point in visted parameterspace
      switch(opti_type){
          case 1:{
          if (actual_c > global_c_best){
            badcounter = 0;
            global_c_best = actual_c;
            global_best_param = (double[])actual_solution.clone();
          } else {
            badcounter++;
          }
          break;
          }
          case -1:{
            if (actual_c < global_c_best){
              badcounter = 0;
              global_c_best = actual_c;
              global_best_param = (double[])actual_solution.clone();
            } else {
              badcounter++;
            }
          break;
          }
      }
      
      // Comparisons with NaN are false, so a NaN cost counts as a bad iteration.
      if (Double.isNaN(actual_c)) System.out.println("NaN!!");

      arow = cf.getNCalls() + ";" + global_c_best + ";" +actual_c+";"+badcounter;
      data.add(arow);

      // attention: the global best value (and its point in parameter space) can be reached
      // from different points on the search trail

      // update the tabu list
      this.updateTabuList(actual_solution, actual_c);

      // check if the iterations were more than the allowed number of iterations
      k++;
      // Stops after maxit moves, or after maxbadit+1 consecutive moves without a new global best
      // (21 for the default 20).
      if (k >= this.maxit || badcounter>this.maxbadit){ stop = true;}
    }
    
    globalopt = global_c_best;
    optpara = (double[])global_best_param.clone();
    endtime = System.currentTimeMillis();
    ncostfunction = cf.getNCalls();
    
    // Export failures are only logged; the results are already stored in the fields.
    try {
      if (outfile != null) out.exportTable(data, outfile);
    } catch (IOException ex) {
      Logger.getLogger(TabuSearch.class.getName()).log(Level.SEVERE, null, ex);
    }
  }
}
