/*
 * A non-modal progress dialog that shows a percentage and two time texts, and carries a cancel
 * request between the user and the running work. The work calls updateValues with a fraction and
 * time strings, and polls getStop to learn whether the user pressed "abbrechen". Once the work
 * reports that it has stopped, the button turns into "OK", and the next click closes the dialog.
 * All changes to components are queued on the Swing event thread with invokeLater, so updateValues
 * and close can be called from the working thread.
 */
package tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 *  A dialog showing the progress when generating reports.
 */
public class BuildProgressFrom extends JDialog {

    /**
     * Written on the event thread by the button and read by the working thread through getStop. It
     * is volatile so that thread sees the change.
     */
    private volatile boolean stop;
    /**
     * Set inside close. From then on, updateValues ignores further calls.
     */
    private boolean closed;
    /**
     * Switches the button from requesting a stop to closing the dialog. Once true, updateValues
     * never resets it.
     */
    private boolean stopped;

    private JButton jButton1;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel4;
    private JProgressBar jProgressBar1;

    /** Creates new form */
    public BuildProgressFrom() {
        init();
    }
    
    private void init(){
        // Non-modal, so showing the dialog does not block the code that feeds it progress.
        setModal(false);
        setTitle("Fortschritt");
        initComponents();
        pack();
        stop = false;
        stopped = false;
        closed = false;
        jButton1.setText("abbrechen");
    }

    public void close(){
        // Queued on the event thread like every other component change. The dialog is hidden and
        // disposed there.
        SwingUtilities.invokeLater(() -> {
            closed = true;
            removeAll();
            setVisible(false);
            dispose();
        });
    }
    
    public boolean getStop(){
        return stop;
    }
    
    /**
     * pt is a fraction, e.g. 0.456 rounds to 46 and shows "Fortschritt 46%". The percent is
     * computed before queuing, so the lambda only uses values captured at call time.
     */
    public void updateValues(double pt, String _timeused, String _timeest, boolean _stopped){
        if(closed){
            return;
        }
        int percent = (int)Math.round(pt*100);
        SwingUtilities.invokeLater(() -> {
            // Only a true value has an effect; a later call with false keeps the "OK" button.
            if(_stopped){
                stopped = _stopped;
                jButton1.setText("OK");
            }
            jProgressBar1.setValue(percent);
            jLabel6.setText(_timeused);
            jLabel8.setText(_timeest);
            setTitle("Fortschritt "+percent+"%");
            validate();
        });
    }

    /**This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        GridBagConstraints gridBagConstraints;

        jPanel4 = new JPanel();
        jProgressBar1 = new JProgressBar();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jPanel1 = new JPanel();
        jButton1 = new JButton();

        // Kept on top and fixed in size, so the progress stays visible while the work runs.
        setAlwaysOnTop(true);
        setResizable(false);
        jPanel4.setBackground(new Color(255, 255, 255));
        jPanel4.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jPanel4.setLayout(new GridBagLayout());

        jProgressBar1.setPreferredSize(new Dimension(150, 18));
        jProgressBar1.setStringPainted(true);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(5, 2, 5, 2);
        jPanel4.add(jProgressBar1, gridBagConstraints);

        jLabel4.setText("% generiert");
        jLabel4.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(5, 2, 5, 2);
        jPanel4.add(jLabel4, gridBagConstraints);

        jLabel5.setText("Laufzeit");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(4, 2, 4, 2);
        jPanel4.add(jLabel5, gridBagConstraints);

        jLabel6.setPreferredSize(new Dimension(150, 14));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(4, 2, 4, 2);
        jPanel4.add(jLabel6, gridBagConstraints);

        jLabel7.setText("Geschätzte Restzeit");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel4.add(jLabel7, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        jPanel4.add(jLabel8, gridBagConstraints);

        // The grid of labels and the bar fills the center, and the single button sits in its own
        // etched panel to the south.
        getContentPane().add(jPanel4, java.awt.BorderLayout.CENTER);

        jPanel1.setBorder(BorderFactory.createEtchedBorder());
        jButton1.setText("abbrechen");
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jPanel1.add(jButton1);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

    }

    /**
     * The first click only requests a stop, and the work must react to it. After the work has
     * reported stopped, a click closes the dialog.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {
        if(stopped){
            close();
        }else{
            stop = true;
        }
    }


}
