package optimization.ga;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * This is a built-in population implementation of the Population interface.
 * 
 * One argument in the constructor is a MutationFunction, and another one a
 * RecombinationFunction. You can use the two default implementations or must
 * write your own Mutation/Recombination functions for this.
 * 
 * The mutation function is called when testing mutation: the method takes
 * a genom (an array of integers=i-th chromosom and the value of this allele) and 
 * mutate 0 till n alleles dependant of a mutation probability.  
 * 
 * The recombination function takes two genoms (they will represent parants) and 
 * handover alleles from these parants to a target-Array. This target-array (filled 
 * with combined alleles from the two parants < as int-array >) will be child/genom in the
 * next generation.
 * 
 * The population class implements a basic GA understanding the selection 
 * Method Evenness.
 * 
 *
 */
public class BasicPopulation implements Population {
	private final int[][] genomes;
	public final int size;
	
	private final int genomesize;
	private final int genomindex;
	private final int populationindex;
	
	/**
	 * Sorted ascending by fitness after each generation: position 0 is the worst, size - 1 the
	 * best; each pair's index names a row in genomes.
	 */
	private final ArrayList<IndexFitnessPair> fitness;
	private final MutationFunction mf;
	private final RecombinationFunction rf;
	private final FitnessFunction ff;
	private double mutprob = 0.001;
	private final double reprate;
	
	private double avg_fitness;
	private double even;
	private long mutcount;
	
	/**
	 * @param size the size of one generation
	 * @param nchromosomes how many chromosomes one individuum have
	 * @param min minimum values of all chromosomes (these values will
	 *        be set in the first generation)
	 * @param max maximum values of all chromosomes (these values will
	 *        be set in the first generation)
	 * @param ff the fitness function
	 * @param mf the used mutation function
	 * @param rf the used recombination function
	 * @param mutprob probability for a mutation at one
	 *        genom (in the default implementation the
	 *        number of mutations is between 0 and nchromosomes)
	 * @param reprate ratio of size of a generation and deaths 
	 *        per epoch (0.2 toacs 20 % of population killed)
	 */
	public BasicPopulation(int size, int nchromosomes, 
			int[] min, 
			int[] max, 
			FitnessFunction ff,
			MutationFunction mf,
			RecombinationFunction rf,
			double mutprob, double reprate){
		ff.init();
		this.mutcount = 0;
		this.avg_fitness = 0;
		this.reprate = reprate;
		this.genomesize = nchromosomes; 
		this.genomindex = genomesize -1;
		this.populationindex = size - 1;
		this.mutprob = mutprob;
		this.size = size;
		this.ff = ff;
		this.rf = rf;
		this.mf = mf;
		
		this.genomes = new int[size][nchromosomes];
		this.fitness = new ArrayList<IndexFitnessPair>();
		for(int i = 0; i < size; i++){
			for(int j = 0; j < nchromosomes ; j++){
				this.genomes[i][j] = rndInt(min[j], max[j]);
			}
			fitness.add(new IndexFitnessPair(i, ff.getFitness(genomes[i])));
			avg_fitness += this.fitness.get(i).fitness;
		}
		Collections.sort(fitness);
		this.avg_fitness /= (double)size;
		this.even = calculateS();
	}
	

	
	@Override
	public int getSize() {
		return genomesize;
	}



	@Override
	public double nextGeneration(int[] bestindividum) {
		createNewGen();
		updateFitness();
		for(int i = genomindex; i >= 0; i--){
			bestindividum[i] = genomes[fitness.get(populationindex).index][i];
		}
		return fitness.get(populationindex).fitness;
	}

	@Override
	public int[][] getAllIndividuums(){
		return genomes;
	}

	@Override
	public double getMaxFitness() {
		return fitness.get(populationindex).fitness;
	}

	@Override
	public double getAvgFitness() {
		return avg_fitness;
	}

	@Override
	public double getEvenness() {
		return even;
	}



	@Override
	public int[] getFittestIndividuum() {
		return genomes[fitness.get(populationindex).index];
	}
	
	@Override
	public long getNMutations() {
		return mutcount;
	}


	
	private void createNewGen(){
		
		// At least one slot is replaced; e.g. size 50 and reprate 0.2 replace the 10
		// lowest-ranked.
		int ntodie = (int)Math.round(size*reprate);
		if(ntodie < 1) ntodie = 1;
		for(int i = 0; i < ntodie; i++){
			int index_die = fitness.get(i).index;
			
			// Parents are picked by rank, so they may be slots already overwritten earlier in this
			// loop.
			IndexFitnessPair a = fitness.get(getSelectedA());
			IndexFitnessPair b = fitness.get(getSelectedB());
			int index_a = a.index;
			int index_b = b.index;
			rf.crossingover(genomes[index_a], a.fitness, genomes[index_b], b.fitness, genomes[index_die]);
			// mutprob is the chance per child that mf.mutate runs; mutcount counts those children.
			if(Math.random() <= mutprob){
				mf.mutate(genomes[index_die]);
				mutcount++;
			}
			fitness.get(i).fitness = ff.getFitness(genomes[index_die]);
		}
	}
	
	/**
	 * Skewed toward the best: with populationindex 99 and r = 0.5, 99 * (1 - e^-4) rounds to 97;
	 * B's -6 exponent gives 94.
	 */
	private int getSelectedA(){
		return 
			(int)Math.round(populationindex*(1 - Math.exp(-8*Math.random())));
	}
	
	private int getSelectedB(){
		return 
			(int)Math.round(populationindex*(1 - Math.exp(-6*Math.random())));
	}
	
	private void updateFitness(){
		this.avg_fitness = 0;
		for (int i = 0; i < size; i++) {
			IndexFitnessPair p = fitness.get(i);
			avg_fitness += p.fitness;
		}
		this.avg_fitness /= (double)size;
		// Evenness is taken before sorting, so it compares against the slot ranked best before
		// this generation's children were scored.
		even = calculateS();
		Collections.sort(fitness);
	}
	
	
	
	/**
	 * 
	 * @return the selection criterium of evenness
	 */
	private double calculateS(){
		// Mean share of alleles equal to the best row, which counts itself as 1. E.g. rows of 5
		// alleles with 5, 5, 3 and 0 matches give 0.65.
		int[] besti = genomes[fitness.get(populationindex).index];
		double result = 0;
		for(int[] genome : genomes){
			int eqalcounter = 0;
			for(int j = 0; j < besti.length; j++){
				if(besti[j] == genome[j]) eqalcounter++;
			}
			result += (double)eqalcounter/besti.length;
		}
		result /= (double)genomes.length;
		return result;
	}
	
	
	/**
	 * Both bounds are inclusive but half as likely: with min 0 and max 2, 0 needs r < 0.25 and 2
	 * needs r >= 0.75.
	 */
	private int rndInt(int min, int max){
		return 
			min + (int)Math.round(Math.random()*(max - min));
	}
	
	
	private class IndexFitnessPair implements Comparable<IndexFitnessPair>{
		public final int index;
		public double fitness;
		public IndexFitnessPair(int i, double f){
			this.index = i;
			this.fitness = f;
		}
		@Override
		public int compareTo(IndexFitnessPair arg){
			if(fitness < arg.fitness)return -1;
			else{
				if(fitness > arg.fitness)return 1;
				else return 0;
			}
		}
	}
}
