/*
 * Moves a panel into its own dialog. On construction the ContentPanel is given a null visible
 * panel. On closing, the panel is taken out of the dialog and hidden, and it is handed back
 * through setVisiblePanel only when getActualPanel returns null.
 */
package gui;

import java.awt.BorderLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class PanelFrame  extends JDialog {
        
    private final ContentPanel cp;
    private final JPanel c;
    
    
    public PanelFrame(JPanel content, ContentPanel cp) {
        this.cp = cp;
        this.c = content;
        
        URL imgurl = getClass().getResource("/images/icons/variants.png");
        super.setIconImage(new ImageIcon(imgurl).getImage());
        
        super.setTitle("WaldPlaner");
        this.cp.setVisiblePanel(null);
        
        getContentPane().add(content, BorderLayout.CENTER);
        
       initComponents();
    }
    
     private void initComponents() {

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new java.awt.event.WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        pack();
    }

    /**
     * Runs from windowClosing, before DISPOSE_ON_CLOSE disposes the dialog. If cp already shows
     * another panel by then, c stays hidden and detached.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {                                   
        getContentPane().removeAll();
        c.setVisible(false);
        if (cp.getActualPanel() == null) 
            cp.setVisiblePanel(c);
        
        
    }                                
    
    
}
