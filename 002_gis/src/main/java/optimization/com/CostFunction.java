/*
 * Cost minimised by the searches; getNCalls supplies their reported evaluation count.
 */
package optimization.com;

public interface CostFunction {

    double getCosts(double[] param);

    int getNCalls();

    void init();

    CostFunction clone();

}
