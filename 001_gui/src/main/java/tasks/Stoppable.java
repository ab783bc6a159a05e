/*
 * Contract for anything that can be asked to stop running.
 */
package tasks;

public interface Stoppable {
    public void stopTask();
}
