/*
 * Base thread for tasks, holding the name set by subclasses and a volatile stop flag that stopTask
 * raises.
 */
package tasks;

public abstract class WpTask extends Thread implements Stoppable {
    volatile boolean stop;
    String name;
    
    public String getTaskName() {
        return this.name;
    }
    
    @Override
    public void stopTask() {
        this.stop = true;
    }
}
