package optimization.sa;

/**
 *
 * This is an implementation of the variation function in the simulatated
 * annealing algorithm
 *
 */
public interface VariationFunction {

    /**
     * Returns the next point in parameter space from a given current point
     * according to the variation function
     *
     * @param parameterset array of doubles describing the current configuration
     * in parameter space
     *
     * @return array of doubles describing the next selected configuration in
     * parameter space
     */
    public double[] varay(double[] parameterset);
    /**
     * Redeclared public with this return type, so callers need no cast and no
     * CloneNotSupportedException handling.
     */
    public VariationFunction clone();

}
