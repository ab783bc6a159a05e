package gui;

import javax.swing.JDialog;

/**
 *
 * Hilfsdialog zur Anzeige des Layer-Panels (jPanel6) eines GISPanel in einem eigenen Fenster
 */

public class GISLayerFrame extends JDialog {

    private final GISPanel mp;
    
    /** Creates new form GISLayerFrame */
    public GISLayerFrame(GISPanel mainpanel) {
        setModal(false);
        this.mp=mainpanel;
        this.mp.setIsSmall(false); // dem GISPanel melden, dass ab jetzt das grössere Panel gilt
        // A Swing component has only one parent, so adding jPanel6 here takes it out of its place
        // in the GISPanel.
        add(mp.jPanel6);
        initComponents();
        this.setAlwaysOnTop(false);
    }

 // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
 private void initComponents() {//GEN-BEGIN:initComponents
     // DISPOSE_ON_CLOSE is needed for windowClosed to fire, which switches the GISPanel back to
     // the small panel.
     setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
     setTitle("LayerControl");
     addWindowListener(new java.awt.event.WindowAdapter() {
         public void windowClosed(java.awt.event.WindowEvent evt) {
             FrameDisposed(evt);
         }
     });

     pack();
 }//GEN-END:initComponents

 private void FrameDisposed(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_FrameDisposed
     this.mp.setIsSmall(true); // dem GISPanel melden, dass jetzt wieder das kleine Panel gilt
 }//GEN-LAST:event_FrameDisposed
    //</editor-fold>

}
