package optimization.ts;

import java.util.ArrayList;

import optimization.com.CostFunction;
import optimization.com.TabuListElement;

/**
 * A simple implementation of a unbounded neighbour set allowing only valid
 * neighbours (i.e. neighbors which are not on the tabu list)
 */

public class SimpleRealValueNeighbourSet implements NeighbourSet {

  // current state in the parameterspace
  private double[] current;
  /**
   * Cost of the last neighbour returned; NaN right after setCurrent.
   */
  private double actual_c;
  private final double radius;

  // indexes for the search cycle
  private int nn = 0;
  private int index = 0;
  /**
   * Each parameter index yields two neighbours, plus then minus, so 2*nn calls return points
   * before null.
   */
  private boolean positive = true;

  private int[] paramindex;

  private final double af;

  /**
   *
   * @param searchr is the radius all neighbours will be searched.
   * @param aspfact the aspiration factor defines how good a tabu
   * move must be to override its tabu status. between 0 and 1
   * so a negative value will prohibit tabu status overriding,
   * a value of e.g. 1.05 means a 5% better valued tabu move
   * will overtake its forbidden status...
   * minimum should be > 1
   */
  public SimpleRealValueNeighbourSet(double searchr, double aspfact){
    this.radius = searchr;
    this.af = aspfact;
  }

  /**
   * set the current start point in parameterspace
   *
   * @param current array[0..n-1] of parameter values
   */
  @Override
  public void setCurrent(double current[]){
    // Cloned so later changes to the caller's array do not move the search centre.
    this.current = (double[])current.clone();
    this.nn = current.length;
    index = 0;
    positive = true;
    actual_c = Double.NaN;
  }

  /**
   * next neighbour of the current parameter set
   * if several parameters : iteration over all parameter values
   * from the left side is performed
   * the order of the search is as follows: current plus & minus radius then
   * current plus & minus 2*radius then
   * current plus & minus 3*radius ..
   *
   * @param tabulist array of tabu list elements
   * @param aspiration the aspiration values is necessary to determine weather or
   * neighbour points are on the tabu list (i.e. problem detail) and for the apsiration
   * factor to override the tabu list status
   * @param cf the cost function is necessary to check the validity for the candidate
   * in parameterspace regarding to its usefull cost values
   * @param opti_type maximisation or minimisation (key word is used in the interface)
   * @return an array of doubles encoding the candidate in parameter space
   */
  @Override
  public double[] getNextValidNeighbour(ArrayList tabulist, double aspiration, CostFunction cf, int opti_type){
    double[] result = null;
    // Exhausted after every parameter has been tried; only setCurrent restarts the cycle.
    if (index > nn-1) return result;

    double[] possibler = null;
    boolean isvalid = false;
    // The step grows by one radius until a candidate is accepted or a point off the tabu list
    // has no cost, e.g. radius 0.5 tries +0.5, +1.0, +1.5.
    double change = radius;

    if (this.positive){
      while (!isvalid){
        possibler = (double[]) current.clone();
        possibler[index] = possibler[index] + change;
        actual_c = isValid(possibler, tabulist, aspiration, cf, opti_type);
        if (!Double.isNaN(actual_c)) isvalid = true;
        else if (!isTabu(possibler, tabulist)) break;
        // increase the chande by one radius, so that we finaly checked all values
        // around the actual point
        change = change + radius;
      }
      positive = false;
    }else{
      while (!isvalid){
        possibler = (double[]) current.clone();
        possibler[index] = possibler[index] - change;
        actual_c = isValid(possibler, tabulist, aspiration, cf, opti_type);
        if (!Double.isNaN(actual_c)) isvalid = true;
        else if (!isTabu(possibler, tabulist)) break;
        // dto. see above
        change = change + radius;
      }
      positive = true;
    }

    // increase the index for the next parameter
    if (this.positive){
      // The index moves on only after the minus side has been returned.
      index++;
    }
    if (!isvalid) return getNextValidNeighbour(tabulist, aspiration, cf, opti_type);
    return possibler;
  }

  private boolean isTabu(double[] poss, ArrayList tabulist){
    String s = "";
    for (int i=0; i< poss.length; i++) s= s + poss[i];
    return tabulist.indexOf(new TabuListElement(s, 0)) >= 0;
  }

  @Override
  public double getNextValidNeighbourCosts(){
    return actual_c;
  }

  private double isValid(double[] poss, ArrayList tabulist, double aspiration, CostFunction cf, int opti_type){
    double result = Double.NaN;
    // make tabu list element identifier
    String s = "";
    // The key joins each value's string form with no separator and must be built the same way as
    // in TabuSearch.updateTabuList.
    for (int i=0; i< poss.length; i++) s= s + poss[i];

    int index_le = tabulist.indexOf(new TabuListElement(s, 0));
    boolean isnotvalid = index_le >= 0;

    if (isnotvalid){
      // check aspiration
      TabuListElement tle = (TabuListElement) tabulist.get(index_le);
      switch(opti_type){
        case 1:{
          // A tabu point passes only if its stored cost beats aspiration times af, e.g. 100 * 1.05
          // needs more than 105. Any opti_type other than 1 or -1 leaves tabu points rejected.
          if (tle.costs > aspiration*af) result = tle.costs;
          break;
        }
        case -1:{
          if (tle.costs*af < aspiration) result = tle.costs;
          break;
        }
      }
    }else{
      // Only points not on the tabu list cost a cost function call.
      result = cf.getCosts(poss);
    }

    return(result);
  }

}
