package optimization.ga;

/**
 * Update signal with no payload; BasicGA reports through Output instead.
 */
public interface Visualisation {
	/**
	 * called when the Algorithm wants to provide a new update
	 */
	public void update();
}
