/*
 * Placeholder task whose run does nothing and which refuses to stop, telling the user so only when
 * a display is available.
 */
package tasks;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

public class DefaultTask extends WpTask {
    
    public DefaultTask(String taskName) {
        this.name = taskName;
    }

    @Override
    public void run() {
    }

    @Override
    public void stopTask() {
        if (!GraphicsEnvironment.isHeadless()) {
            JOptionPane.showMessageDialog(null, "Dieser Prozess kann nicht gestoppt werden.");
        }
    }    
    
}
