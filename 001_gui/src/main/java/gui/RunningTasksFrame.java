/*
 * Shows the processmanager's current tasks and whether a simulation is running, refreshed about
 * twice a second by a background Scanner thread. The constructor builds the dialog and the thread,
 * and start must then be called once to begin polling. Each poll reads the task list and
 * simulation state off the event thread and hands a snapshot to SwingUtilities.invokeLater, which
 * rebuilds the task panels and the status label. Closing the window clears the shared volatile run
 * flag and joins the thread.
 */
package gui;

import java.awt.Color;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import tools.Processmanager;

/**
 * This class shows a list of all running processes.
 */
public class RunningTasksFrame extends javax.swing.JDialog {

    /**
     * Constructor.
     * @param pm A reference to the processmanager of the engine.
     */
    public RunningTasksFrame(Processmanager pm) {
        setModal(false);
        initComponents();
        this.pm = pm;
        // Created here but not started; nothing is polled until start is called.
        scanner = new Scanner();
    }

    /**
     * Starts the thread that refreshes the task list.
     */
    public void start() {
        scanner.start();
    }
    private final Processmanager pm;
    /**
     * volatile so the scanner thread sees the false written on the event thread when the window
     * closes.
     */
    private volatile boolean run = true;
    private Scanner scanner;

    private class Scanner extends Thread {

        /**
         * Serves only as the lock for the timed wait below; nothing notifies it, so each wait
         * lasts the full 500 ms unless interrupted.
         */
        private final Object monitor = new Object();

        @Override
        public void run() {
            synchronized(monitor) {
                ArrayList<Processmanager.ThreadElement> te;
                while(run) {
                    te = pm.getProcesses();
                    // te is reassigned on each pass and so cannot be captured by the lambda; this
                    // final copy and simRunning freeze the values read in this pass.
                    final ArrayList<Processmanager.ThreadElement> list = te;
                    final boolean simRunning = pm.isSimulationRunning();
                    // The list and the label are rebuilt on the event thread, and the new task
                    // panels are laid out before they are painted.
                    SwingUtilities.invokeLater(() -> {
                        // Rebuilding from scratch creates a fresh TaskPanel for each listed
                        // process on every pass, and an empty list leaves the panel blank.
                        jPanel3.removeAll();
                        for( Processmanager.ThreadElement e : list) {
                            jPanel3.add(new TaskPanel(e));
                        }
                        jPanel3.revalidate();
                        jPanel3.repaint();
                        if (simRunning) {
                            jLabel1.setForeground(Color.red);
                            jLabel1.setText("Es läuft ein Simulationsprozess");
                        }
                        else {
                            jLabel1.setForeground(Color.green);
                            jLabel1.setText("Es läuft zur Zeit kein Simulationsprozess");
                        }
                    });
                    try {
                        // Spaces the polls about 500 ms apart; run is checked again only after the
                        // wait ends.
                        monitor.wait(500);
                    } catch (InterruptedException ex) {
                        // An interrupt is only logged; the loop keeps going until run is false.
                        Logger.getLogger(RunningTasksFrame.class.getName()).log(Level.SEVERE, "SWAP", ex);
                    }
                }
            }
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel3 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Processmanager");
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("Laufende Aufgaben"));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setMinimumSize(new java.awt.Dimension(250, 200));
        jScrollPane1.setPreferredSize(new java.awt.Dimension(250, 200));

        jPanel3.setBackground(java.awt.Color.white);
        jPanel3.setMinimumSize(new java.awt.Dimension(200, 50));
        jPanel3.setLayout(new java.awt.GridLayout(0, 1));
        jScrollPane1.setViewportView(jPanel3);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        // The label shows only its icon in this green until the first poll sets its colour and
        // text.
        jLabel1.setForeground(new java.awt.Color(51, 204, 0));
        jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/info.png")));
        jPanel2.add(jLabel1);

        getContentPane().add(jPanel2, java.awt.BorderLayout.PAGE_START);

        pack();
        setLocationRelativeTo(null);
    }//GEN-END:initComponents

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        // Runs on the event thread; join blocks it until the scanner finishes its current wait, up
        // to about 500 ms.
        run = false;
        try {
            scanner.join();
        } catch (InterruptedException ex) {
            Logger.getLogger(RunningTasksFrame.class.getName()).log(Level.SEVERE, "SWAP", ex);
        }
        // After this, start cannot be used again, because the scanner reference is gone.
        scanner = null;
    }//GEN-LAST:event_formWindowClosing

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    // End of variables declaration//GEN-END:variables
}
