package optimization.ga;

/**
 * 
 * Described in BasicPopulation description
 * 
 *
 */
public interface MutationFunction {

	/**
	 * Mutates an individuum (integer array)
	 * 
	 * @param individuum
	 */
	public void mutate(int[] individuum);
	
}
