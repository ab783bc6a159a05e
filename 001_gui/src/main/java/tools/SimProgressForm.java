/*
 * A non-modal, always-on-top dialog that shows a simulation's progress in four bars, along with
 * elapsed and remaining time, CPU load and DB wait time. A polling thread calls updateValues
 * repeatedly from outside the Swing thread. Each call turns the fractions into whole percents and
 * hands every widget change to the event dispatch thread through invokeLater. The single button
 * has two roles. Until an update arrives with stopped set, it asks for confirmation and then
 * raises the volatile stop flag, which the poller reads through getStop. After such an update it
 * reads "OK" and closes the dialog through close().
 */
package tools;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *
 * Dialog zur Anzeige des Simulationsfortschritts.
 *
 */
public class SimProgressForm extends javax.swing.JDialog {

    /**
     * Written only by the button handler after the user confirms. It is volatile because the
     * polling thread reads it through getStop, and nothing resets it.
     */
    private volatile boolean stop;
    /**
     * Set inside close's event-thread task. Once it is seen as true, updateValues returns before
     * queuing any further widget changes.
     */
    private boolean closed;
    /**
     * Written only on the event thread by a final update. It decides whether the button asks to
     * cancel or closes the dialog.
     */
    private boolean stopped;
    /**
     * Base text for the window title. Every update appends the rounded first percentage, for
     * example "Simulationsstatus 42%".
     */
    private String title;
    /**
     * Shown inside jPanel2. close() sets it to null, so the update task must check it before each
     * use.
     */
    private CpuUsedBar cpubar;

    public SimProgressForm() {
        super();
        init();
    }

    /**
     * initComponents must run before jPanel2.add, because jPanel2 is created there. pack follows
     * the add, so the dialog's size includes the CPU bar.
     */
    private void init() {
        closed = false;
        cpubar = new CpuUsedBar();
        // Non-modal, so setVisible returns at once instead of blocking its caller while the dialog
        // is open.
        this.setModal(false);
        this.title = "Simulationsstatus";
        initComponents();
        jPanel2.add(cpubar);
        pack();
        stop = false;
        stopped = false;
        jButton1.setText("Simulation abbrechen");
    }
    
    /**
     * Can be called from any thread, because the whole teardown is queued on the event thread.
     * closed is set first, so updates posted after this task has run are dropped in updateValues.
     */
    public void close() {
        SwingUtilities.invokeLater(() -> {
            closed = true;
            cpubar = null;
            this.removeAll();
            this.setVisible(false);
            dispose();
        });
    }

    /**
     * Only stores the base title. It becomes visible with the next updateValues call, which
     * rebuilds the title.
     */
    public void setTitleFix(String t) {
        title = t;
    }

    /**
     * Polled by the scanner thread. It becomes true once the user has confirmed cancellation and
     * stays true.
     */
    public boolean getStop() {
        return stop;
    }

    /**
     * pt, b1, b2 and ps are fractions from 0 to 1. They go to jProgressBar1 to jProgressBar4 in
     * that order, whose default range of 0 to 100 matches the percents. All arguments are copied
     * into final locals for the lambda; the parameter stopped hides the field of the same name, so
     * the task writes the field through SimProgressForm.this.
     */
    public void updateValues(double pt, double b1, double b2, double ps, String timeused, String timeest, boolean stopped, float cpuperc_act, float cpuperc_avg, long dbwait) {
        if (closed) {
            return;
        }
        // Math.round gives the nearest whole percent: 0.456 becomes 46, and 0.995 becomes 100.
        final int v1 = (int) Math.round(pt * 100);
        final int v2 = (int) Math.round(b1 * 100);
        final int v3 = (int) Math.round(b2 * 100);
        final int v4 = (int) Math.round(ps * 100);
        final String timeusedLocal = timeused;
        final String timesEstLocal = timeest;
        final long dbWaitLocal = dbwait;
        // The CPU values are truncated, not rounded: 0.456 becomes 45.
        final int cpu1 = (int) (cpuperc_act * 100);
        final int cpu2 = (int) (cpuperc_avg * 100);
        final boolean stoppedLocal = stopped;
        SwingUtilities.invokeLater(() -> {
            this.jProgressBar1.setValue(v1);
            this.jProgressBar2.setValue(v2);
            this.jProgressBar3.setValue(v3);
            this.jProgressBar4.setValue(v4);
            this.jLabel6.setText(timeusedLocal);
            this.jLabel8.setText(timesEstLocal);
            this.jLabel11.setText(dbWaitLocal + " ms");
            if (cpubar != null) {
                cpubar.setUpdate(cpu1, cpu2);
            }
            SimProgressForm.this.setTitle(title + " " + v1 + "%");
            // In a final update, v1 decides the message. For example, pt = 0.994 rounds to 99 and
            // replaces the remaining-time label with "Simulation abgebrochen!", while 0.995 rounds
            // to 100 and shows "Simulation beendet.".
            if (stoppedLocal) {
                SimProgressForm.this.stopped = true;
                SimProgressForm.this.jButton1.setText("OK");
                if (v1 < 100) {
                    SimProgressForm.this.jLabel8.setText("Simulation abgebrochen!");
                } else {
                    SimProgressForm.this.jLabel8.setText("Simulation beendet.");
                }
            }
            // Re-lays out the dialog after the label texts change.
            SimProgressForm.this.validate();
        });
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        // Rows of the GridBagLayout, from top to bottom: % simuliert (jProgressBar4), %
        // gespeichert (jProgressBar1), Buffer 1 (jProgressBar2), Buffer 2 (jProgressBar3), elapsed
        // time (jLabel6), remaining time (jLabel8), CPU (jPanel2) and DB wait (jLabel11). Column 0
        // holds the captions.
        java.awt.GridBagConstraints gridBagConstraints;

        jPanel4 = new javax.swing.JPanel();
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel1 = new javax.swing.JLabel();
        jProgressBar2 = new javax.swing.JProgressBar();
        jLabel3 = new javax.swing.JLabel();
        jProgressBar3 = new javax.swing.JProgressBar();
        jLabel2 = new javax.swing.JLabel();
        jProgressBar4 = new javax.swing.JProgressBar();
        jLabel4 = new javax.swing.JLabel();
        jLabel5 = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        jLabel10 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();

        // Closing from the title bar disposes the dialog directly, without going through close(),
        // so closed stays false.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        setResizable(false);

        jPanel4.setBackground(new java.awt.Color(255, 255, 255));
        jPanel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 10, 10, 10));
        jPanel4.setLayout(new java.awt.GridBagLayout());

        // With string painting on, each bar also prints its percentage as text.
        jProgressBar1.setPreferredSize(new java.awt.Dimension(150, 18));
        jProgressBar1.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jProgressBar1, gridBagConstraints);

        jLabel1.setText("% gespeichert");
        jLabel1.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jLabel1, gridBagConstraints);

        jProgressBar2.setPreferredSize(new java.awt.Dimension(150, 18));
        jProgressBar2.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jProgressBar2, gridBagConstraints);

        jLabel3.setText("Buffer 2");
        jLabel3.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jLabel3, gridBagConstraints);

        jProgressBar3.setPreferredSize(new java.awt.Dimension(150, 18));
        jProgressBar3.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jProgressBar3, gridBagConstraints);

        jLabel2.setText("Buffer 1");
        jLabel2.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jLabel2, gridBagConstraints);

        jProgressBar4.setPreferredSize(new java.awt.Dimension(150, 18));
        jProgressBar4.setStringPainted(true);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        // The fourth bar is placed in row 0, above the first one.
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jProgressBar4, gridBagConstraints);

        jLabel4.setText("% simuliert");
        jLabel4.setHorizontalTextPosition(javax.swing.SwingConstants.LEFT);
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(5, 2, 5, 2);
        jPanel4.add(jLabel4, gridBagConstraints);

        jLabel5.setText("Laufzeit");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(4, 2, 4, 2);
        jPanel4.add(jLabel5, gridBagConstraints);

        jLabel6.setPreferredSize(new java.awt.Dimension(150, 14));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(4, 2, 4, 2);
        jPanel4.add(jLabel6, gridBagConstraints);

        jLabel7.setText("Geschätzte Restzeit");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel4.add(jLabel7, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel4.add(jLabel8, gridBagConstraints);

        jLabel9.setText("CPU-Last");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel4.add(jLabel9, gridBagConstraints);

        // BorderLayout, so the CpuUsedBar added in init without constraints fills the centre of
        // this cell.
        jPanel2.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        jPanel4.add(jPanel2, gridBagConstraints);

        jLabel10.setText("DB-Wartezeit");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        jPanel4.add(jLabel10, gridBagConstraints);

        jLabel11.setText("0 ms");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        jPanel4.add(jLabel11, gridBagConstraints);

        getContentPane().add(jPanel4, java.awt.BorderLayout.CENTER);

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());

        jButton1.setText("Simulation abbrechen");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Before the final update, a Yes answer only sets stop. The dialog stays open, and the button
     * is relabelled only when the poller sends an update with stopped set. After that, the same
     * button closes the dialog.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        if (stopped) {
            close();
        } else {
            int res = JOptionPane.showConfirmDialog(rootPane, "Simulation wirklich abbrechen?", "Simulation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (res == JOptionPane.YES_OPTION) {
                stop = true;
            }
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    /**
     * updateValues writes pt, b1, b2 and ps into bars 1 to 4 in that order.
     */
    private javax.swing.JProgressBar jProgressBar1;
    private javax.swing.JProgressBar jProgressBar2;
    private javax.swing.JProgressBar jProgressBar3;
    private javax.swing.JProgressBar jProgressBar4;
    // End of variables declaration//GEN-END:variables
}
