package optimization.ga;

/**
 * Receives one status line per generation from BasicGA.maximize.
 */
public interface Output {

	/**
	 * 
	 * Provides the next update from the GA. 
	 * 
	 * 
	 * @param text the current status of the GA
	 */
	public void update(String text);
	
}
