/*
 * Asks for a search string and a replacement and applies the replacement to a stored text.
 * setSearchText, or the three-argument constructor, puts the text to edit into both searchtext and
 * newtext, and showSearchReplaceDialog fills the search field and shows the dialog. The "alle
 * ersetzen" button replaces every match in newtext and disposes the dialog, while "Abbrechen" only
 * disposes it. The caller then gets newtext back, so the text has to be set before the dialog is
 * shown.
 */
package gui;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JDialog;

/**
 * GUI-Klasse 'FindReplaceDialog' zum Suchen und Ersetzen von Text
 *
 */
public class FindReplaceDialog extends  JDialog {
    
     /**
      * searchtext keeps the text as it was handed in, while newtext is the working copy that
      * replaceAll overwrites and showSearchReplaceDialog returns.
      */
     private String searchtext="";
     private String newtext="";

    /** Erzeugt den Dialog;
     * ohne Elternfenster wird er auf dem Bildschirm zentriert
     */
    public FindReplaceDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // initComponents ends with pack(), so getSize below gives the real dialog size only
        // because this call comes first.
        initComponents();
        setTitle("Suchen/Ersetzen");
        if (parent==null) { // Zentrieren
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension dialogSize = getSize();
            // Centres by halving the free space: a 1920x1080 screen and a 400x200 dialog give the
            // location (760, 440).
            setLocation((screenSize.width - dialogSize.width) / 2,  (screenSize.height - dialogSize.height) / 2);
        }
    }
    
    public FindReplaceDialog(Frame parent, boolean modal, String searchtext) {
        this(parent, modal);
        this.setSearchText(searchtext);
    }

// <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {//GEN-BEGIN:initComponents
      jPanel1 = new javax.swing.JPanel();
      jPanel3 = new javax.swing.JPanel();
      jTextField1 = new javax.swing.JTextField();
      jPanel4 = new javax.swing.JPanel();
      jTextField2 = new javax.swing.JTextField();
      jPanel2 = new javax.swing.JPanel();
      jButton1 = new javax.swing.JButton();
      jButton2 = new javax.swing.JButton();

      setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

      jPanel1.setLayout(new java.awt.GridLayout(2, 0));

      jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder("Suchen"));
      jPanel3.setLayout(new java.awt.BorderLayout());
      jPanel3.add(jTextField1, java.awt.BorderLayout.CENTER);

      jPanel1.add(jPanel3);

      jPanel4.setBorder(javax.swing.BorderFactory.createTitledBorder("Ersetzen"));
      jPanel4.setLayout(new java.awt.BorderLayout());
      jPanel4.add(jTextField2, java.awt.BorderLayout.CENTER);

      jPanel1.add(jPanel4);

      getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

      jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/refresh.png")));
      jButton1.setText("alle ersetzen");
      jButton1.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              jButton1ActionPerformed(evt);
          }
      });

      jPanel2.add(jButton1);

      jButton2.setText("Abbrechen");
      jButton2.addActionListener(new java.awt.event.ActionListener() {
          public void actionPerformed(java.awt.event.ActionEvent evt) {
              jButton2ActionPerformed(evt);
          }
      });

      jPanel2.add(jButton2);

      getContentPane().add(jPanel2, java.awt.BorderLayout.SOUTH);

      pack();
  }//GEN-END:initComponents

  private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
      // The field texts serve only as pattern and replacement, and the replacement works on
      // newtext: newtext "a.b.c" with "." and "-" becomes "a-b-c".
      this.replaceAll(jTextField1.getText(), jTextField2.getText(), this.newtext);
      // With a modal dialog, dispose ends the wait in setVisible, so showSearchReplaceDialog goes
      // on to read the new text.
      this.dispose();
  }//GEN-LAST:event_jButton1ActionPerformed

  private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
      // Cancelling leaves newtext as it was, so the caller gets the text back unchanged.
      this.dispose();
  }//GEN-LAST:event_jButton2ActionPerformed
// Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton jButton1;
  private javax.swing.JButton jButton2;
  private javax.swing.JPanel jPanel1;
  private javax.swing.JPanel jPanel2;
  private javax.swing.JPanel jPanel3;
  private javax.swing.JPanel jPanel4;
  private javax.swing.JTextField jTextField1;
  private javax.swing.JTextField jTextField2;
// End of variables declaration//GEN-END:variables
    //</editor-fold>
    
    public final void setSearchText(String searchtext) {
        this.searchtext=searchtext;
        // Both fields start equal, so after the dialog newtext differs from searchtext only if a
        // replacement changed something.
        this.newtext=searchtext;
    }
    
    public String showSearchReplaceDialog(String search) {
        this.jTextField1.setText(search);
        // For a modal dialog setVisible returns only after a button or closing the window disposes
        // it; a non-modal one returns at once, with newtext still unchanged.
        setVisible(true);
        String result=this.newtext;
        if (this.newtext.compareTo(this.searchtext)!=0) 
            result=this.newtext; 
        return result;
    }

    /**
     * String.replace takes 'what' and 'with' as plain text, so no character in them is special.
     * An empty 'what' matches at every position, so "ab" with "-" gives
     * "-a-b-".
     */
    public void replaceAll(String what, String with, String where) {
        this.newtext=where.replace(what, with);
    }

}
