/*
 * A Swing action that moves a Preview's index by its fixed pageStep and then repaints the preview.
 */
package tools;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BrowseAction extends AbstractAction {
    
    protected Preview preview;
    protected int pageStep;
    
    public BrowseAction(Preview preview, int pageStep){
        this.preview = preview;
        this.pageStep = pageStep;
    }

    @Override
    public void actionPerformed(ActionEvent e){
        preview.moveIndex(pageStep);
        preview.repaint();
    }
}
