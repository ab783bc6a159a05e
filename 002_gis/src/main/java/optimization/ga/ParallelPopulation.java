package optimization.ga;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * This is a built-in population class implementation of the Population interface.
 * 
 * Some arguments in the constructor are MutationFunction and RecombinationFunction objects.
 * You can use the two default implementations or must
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
 * Furthermore the new FitnessFunction objects are parallel processed! ;)
 *
 */
public class ParallelPopulation implements Population {
	private final int[][] genomes;
	public final int size;
	
	private final int genomesize;
	private final int genomindex;
	private final int populationindex;
	
	private final ArrayList<IndexFitnessPair> fitness;
	private final MutationFunction mf;
	private final RecombinationFunction rf;
	/**
	 * Each worker thread calls only its own function; pass two separate objects unless getFitness
	 * tolerates concurrent calls.
	 */
	private final FitnessFunction ff1,ff2;
	private double mutprob = 0.001;
	private final double reprate;
	
	private double avg_fitness;
	private double even;
	private long mutcount;
	private int ntodie; //number of children per generation
	/**
	 * Next fitness position to score; reset each generation and handed out only through
	 * getNextToUpdate.
	 */
	private int counter;
	
	/**
	 * 
	 * @param size the size of one generation
	 * @param nchromosomes how many chromosomes one individuum have
	 * @param min minimum values of all chromosomes (these values will
	 *        be set in the first generation)
	 * @param max maximum values of all chromosomes (these values will
	 *        be set in the first generation)
	 * @param ff1 The first fitness function
	 * @param ff2 The second fitness function
	 * @param mf the used mutation function
	 * @param rf the used recombination function
	 * @param mutprob probability for a mutation at one
	 *        gen (in the default implementation the
	 *        number of mutations is between 0 and nchromosomes)
	 * @param reprate ratio of size of a generation and deaths 
	 *        per epoch (0.2 toacs 20 % of population killed)
	 */
	public ParallelPopulation(int size, int nchromosomes, 
			int[] min, 
			int[] max, 
			FitnessFunction ff1,
			FitnessFunction ff2,
			MutationFunction mf,
			RecombinationFunction rf,
			double mutprob, double reprate){
		this.ff1 = ff1;
		this.ff2 = ff2;
		ff1.init();
		ff2.init();
		this.mutcount = 0;
		this.avg_fitness = 0;
		this.reprate = reprate;
		this.genomesize = nchromosomes; 
		this.genomindex = genomesize -1;
		this.populationindex = size - 1;
		this.mutprob = mutprob;
		this.size = size;
		this.rf = rf;
		this.mf = mf;
		
		this.genomes = new int[size][nchromosomes];
		this.fitness = new ArrayList<IndexFitnessPair>();
		for(int i = 0; i < size; i++){
			for(int j = 0; j < nchromosomes ; j++){
				this.genomes[i][j] = rndInt(min[j], max[j]);
			}
			// The first generation is scored with ff1 alone, on the calling thread.
			fitness.add(new IndexFitnessPair(i, ff1.getFitness(genomes[i])));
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
		
		// At least one child per generation; e.g. size 50 and reprate 0.2 give 10.
		ntodie = (int)Math.round(size*reprate);
		if(ntodie < 1) ntodie = 1;
		counter = 0;
		// All children are built before any is scored, so a parent drawn from a slot overwritten
		// earlier in this loop still carries its old fitness.
		for(int i = 0; i < ntodie; i++){
			int index_die = fitness.get(i).index;
			
			IndexFitnessPair a = fitness.get(getSelectedA());
			IndexFitnessPair b = fitness.get(getSelectedB());
			int index_a = a.index;
			int index_b = b.index;
			rf.crossingover(genomes[index_a], a.fitness, genomes[index_b], b.fitness, genomes[index_die]);
			if(Math.random() <= mutprob){
				mf.mutate(genomes[index_die]);
				mutcount++;
			}
		}
		if(ntodie == 1){
			fitness.get(0).fitness = ff1.getFitness(genomes[fitness.get(0).index]);
		}
		else{
			//threading
			FitnessUpdater fu = new FitnessUpdater(ff1);
			FitnessUpdater fu2 = new FitnessUpdater(ff2);
			// Two workers share positions 0 to ntodie - 1; join makes their fitness writes visible
			// here before updateFitness sorts.
			fu.start();
			fu2.start();
			try {
				fu.join();
				fu2.join();
			} catch (InterruptedException e) {}
		}
		
	}
	
	/**
	 * Synchronized so each position goes to exactly one worker; -1 stops a worker once all ntodie
	 * positions are taken.
	 */
	private synchronized int getNextToUpdate(){
		if(counter >= ntodie) return -1;
		int result = counter;
		counter++;
		return result;
	}
	
	/**
	 * Skewed toward the best: with populationindex 99 and r = 0.5 this gives 97; B's -6 exponent
	 * gives 94.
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
		// Evenness is taken before sorting, so it compares against the slot ranked best before the
		// new children were scored.
		even = calculateS();
		Collections.sort(fitness);
	}
	
	
	
	/**
	 * 
	 * @return the selection criterium of evenness
	 */
	private double calculateS(){
		// Mean share of alleles matching the best row, which counts itself as 1; range 1/size to
		// 1.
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
	
	
	private class FitnessUpdater extends Thread{
		private final FitnessFunction ffp;
		
		public FitnessUpdater(FitnessFunction f){
			this.ffp = f;
		}
		
		@Override
		public void run(){
			int nextindex;
			while((nextindex = getNextToUpdate()) > -1){
				// Each position is a distinct pair, so the two workers never write the same field.
				fitness.get(nextindex).fitness = ffp.getFitness(genomes[fitness.get(nextindex).index]);
			}
		}
	}
	
}
