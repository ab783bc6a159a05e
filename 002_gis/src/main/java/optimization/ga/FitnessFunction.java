package optimization.ga;

/**
 * 
 * Described in BasicPopulation description
 * 
 *
 */
public interface FitnessFunction {
	
	/**
	 * Resets all internal parameters
	 */
	public void init();
	
	/**
	 * 
	 * @param params the coded parameterset to fit
	 * @return the fitness for this parameter set 
	 */
	public double getFitness(int[] params);
	
	/**
	 * The maximum number of calls to the
	 * objective function.
	 */
	public int getNCalls();
	
}
