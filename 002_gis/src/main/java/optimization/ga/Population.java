package optimization.ga;

/**
 * 
 * Interface for the population
 * 
 *
 */
public interface Population {
	
	/**
	 * Calculate the next generation with all children and return
	 * the highest fitness.
	 * 
	 * Hint: the implementor must compute the fitness value of all child
	 *       genoms, not the parent generation!
	 *  
	 * @param bestindividum a provided array where the new best individual
	 *        is stored
	 * @return the highest fitness for the new generation
	 */
	public double nextGeneration(int[] bestindividum);
	
	/**
	 * 
	 * @return 2D-int-array: [i-th Individuum][chromosom]
	 */
	public int[][] getAllIndividuums();
	
	/**
	 * 
	 * @return the hightest value in this generation
	 */
	public double getMaxFitness();
	
	/**
	 * 
	 * @return the average fitness of all individuums
	 */
	public double getAvgFitness();
	
	/**
	 * 
	 * @return value between 0 and 1 estimating the similarity of the actual generation (if 1.0
	 *         everyone is the same)
	 */
	public double getEvenness();
	
	/**
	 * 
	 * 
	 * @return The maximum individum
	 */
	public int[] getFittestIndividuum();
	
	/**
	 * The number of mutations this object
	 * uses for child creation
	 */
	public long getNMutations();
	
	/**
	 * Length of a genome
	 */
	public int getSize();
	
}
