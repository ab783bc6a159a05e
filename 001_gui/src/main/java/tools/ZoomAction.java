/*
 * Swing action that, when fired, passes a fixed step to its Preview's changeZoom and then repaints
 * the preview so the new zoom shows.
 */
package tools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ZoomAction extends AbstractAction {
    protected Preview preview;
    protected double zoomStep;
    
    public ZoomAction(Preview preview,
                      double zoomStep) {
        this.preview = preview;
        this.zoomStep = zoomStep;
    }
    
    public void actionPerformed(ActionEvent e) {
        this.preview.changeZoom(this.zoomStep);
        this.preview.repaint();
    }
}
