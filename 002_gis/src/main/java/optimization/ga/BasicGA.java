package optimization.ga;

/**
 * Basic GA implementation Time used is provided
 * 
 *
 */
public class BasicGA {

	private Population population;
	private double globalmax;
	private double actualmax;
	private int[] bestindividuum;
	private int[] actualbest;
	private long ts, te;
	private double targetvalue = 0.99;
	private int maxcalls = 200000;
	
	/**
	 * Set the desired maximum you want to have.
	 * Maximization ends if you reach it.
	 * 
	 * @param maxt 
	 */
	public void setMaxTargetvalue(double maxt){
		targetvalue = maxt;
	}
	
	/**
	 * Sets the maximum number of generations
	 * computed during maximization
	 * 
	 * @param max 
	 */
	public void setMaxCallsCF(int max){
		maxcalls = max;
	}
	
	/**
	 * Starts maximization
	 * 
	 * Maximization ends if 
	 * - a desired maximum is found (set it with
	 *        setMaxTargetvalue())
	 * - an evenness is found (give it) or
	 * - a maximum number of generations is reached (set it with
	 *        setMaxCallsCF()
	 * 
	 * @param startpop the start population
	 * @param vis the optional output screen (can be null)
	 * @param e a threshhold to stop the optimization 
	 *          (only used by evenness construction
	 *          in selection)
	 */
	public void maximize(Population startpop, Output vis, double e){
		ts = System.currentTimeMillis();
		int counter = 0;
		population = startpop;
		// Both buffers have genome length, since getSize() returns the number of chromosomes per
		// individual, not the population size.
		bestindividuum = new int[population.getSize()];
		actualbest = new int[population.getSize()];
		// The fittest row is copied because the population later overwrites its rows in place.
		cloneArray(population.getFittestIndividuum(), bestindividuum);
		globalmax = population.getMaxFitness();
		
		// If the start population is already at least e even, no generation runs and the start
		// best is kept.
		while (population.getEvenness() < e){
			actualmax = population.nextGeneration(actualbest);
			double avgf = population.getAvgFitness();
			if(actualmax > globalmax){
				globalmax = actualmax;
				cloneArray(actualbest, bestindividuum);
			}
			counter++;
			if(vis != null){
				vis.update("global: "+globalmax+" actual: "+actualmax+
						" avg: "+avgf+" evenness: "+population.getEvenness());
			}

			// The counter is checked after incrementing, so up to maxcalls + 1 generations run;
			// e.g. maxcalls 2 allows 3.
			if(globalmax >= targetvalue ||
					counter > maxcalls) break;
		}
		
		te = System.currentTimeMillis();
	}
	
	
	public long getTmeUsedMs(){
		return (te - ts);
	}
	
	public double getMaximum(){
		return globalmax;
	}
	
	
	/**
	 * 
	 * @return the coded (!) fittest individuum found
	 */
	public int[] getBestIndividum(){
		return bestindividuum;
	}
	
	
	private void cloneArray(int[] source, int[] target){
		// copies target.length elements; source must be at least as long
		System.arraycopy(source, 0, target, 0, target.length);
	}
}
