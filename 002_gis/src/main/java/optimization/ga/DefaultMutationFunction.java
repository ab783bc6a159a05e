package optimization.ga;

/**
 * 
 * Default implementation of the MutationFunction interface.
 * Each gen can mutate with a given rate
 * Each gen can mutate to anyone value in the range [min, max]
 * 
 *
 */
public class DefaultMutationFunction implements MutationFunction {

	private final int min;
	private final int max;
	private final double rate;
	private int mcount;
	
	public DefaultMutationFunction(int min_v, int max_v, double mutationrate){
		this.rate = mutationrate;
		this.min = min_v;
		this.max = max_v;
	}
	
	@Override
	public void mutate(int[] individuum) {
		mcount = 0;
		for(int i = individuum.length - 1; i >= 0; i--){
			if(Math.random() <= rate){
				individuum[i] = newAllel(individuum[i]);
				mcount++;
			}
		}
		// If no allele was drawn, one random position is redrawn anyway, so each call redraws at
		// least one allele; the array must not be empty.
		if(mcount == 0){
			int ic = (int)Math.round(Math.random()*(individuum.length - 1));
			individuum[ic] = newAllel(individuum[ic]);
		}
	}
	
	private int newAllel(int old){
		return
			min + (int)Math.round(Math.random()*(max - min));
	}

}
