package optimization.ga;

/**
 * 
 * Described in BasicPopulation description
 * 
 *
 */
public interface RecombinationFunction {
	/**
	 * Combines segments of the arrays A and B and writes the
	 * mixed result into the target array
	 * 
	 * @param source_a first parent
	 * @param fa fitness of the first parent
	 * @param source_b second parent
	 * @param fb fitness of the second parent
	 * @param target the array receiving the child
	 */
	public void crossingover(int[] source_a, double fa, int[] source_b, double fb, int[] target);
}
