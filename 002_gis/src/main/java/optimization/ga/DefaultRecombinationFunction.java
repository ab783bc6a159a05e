/*
 * Builds a child by copying a window of about `length` alleles, placed at a random start, from the
 * second parent, and every other allele from the first.
 */
package optimization.ga;

/**
 * Default implementation of the RecombinationFunction interface 
 *
 */
public class DefaultRecombinationFunction implements RecombinationFunction {

	private final double length;
	
	public DefaultRecombinationFunction(double rc_length){
		this.length = rc_length;
	}
	
	@Override
	public void crossingover(
			int[] source_a, double fa, 
			int[] source_b, double fb,
			int[] target) {
		// The start is rounded into 0..target.length-length; with 10 alleles and length 3 it falls
		// in 0..7, so the window still ends within index 9.
		int c_strat_i = 
			(int)Math.round(Math.random()*(target.length - length));
		for(int i = target.length - 1; i >= 0; i--){
			if(i >= c_strat_i && i < c_strat_i + length){
				target[i] = source_b[i];
			}
			else target[i] = source_a[i];
		}
	}

}
