/*
 * Supplies tabu-search candidates around the current point, one per call, plus the last
 * candidate's cost.
 */
package optimization.ts;

import java.util.ArrayList;

import optimization.com.CostFunction;

public interface NeighbourSet {
  public void setCurrent(double[] current);
  public double[] getNextValidNeighbour(ArrayList tabulist, double aspiration, CostFunction cf,int opti_type);
  public double getNextValidNeighbourCosts();
}
