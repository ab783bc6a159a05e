/*
 * Shows a small window with the share of ids the IDServer has delivered and the list of its
 * connected clients. scan starts a background thread that asks the server for both values once a
 * second and passes them to the Swing event thread for display.
 */
package RenveDor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class IDServerStatusFrame extends JFrame {
    
    private final IDServer server;

    public IDServerStatusFrame(IDServer server) {
        initComponents();
        this.server = server;
    }

    
    public void scan(){
        // The polling runs on its own thread so that the sleeps do not block the Swing event
        // thread or the server's listen loop, which calls scan.
        Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // scan as long as server is up
            while (server != null) {
                final int perc = server.getPercentageDelivered();
                
                // Both values are copied into final locals, so the event-thread task shows a
                // snapshot and does not call back into the server.
                final String[] clients = server.getAllClients().toArray(new String[0]);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        jProgressBar1.setValue(perc);
                        jProgressBar1.repaint();
                        jList1.setListData(clients);
                    }
                });
   
                try {
					Thread.sleep(1000);
				} catch (InterruptedException ex) {
					Logger.getLogger(IDServerStatusFrame.class.getName()).log(Level.SEVERE, null, ex);
				}
            }
        }
        };
        Thread thread = new Thread(runnable);
        thread.start();        
    }
    
    

    
    private void initComponents() {

        jPanel1 = new JPanel();
        jProgressBar1 = new JProgressBar();
        jPanel2 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jList1 = new JList<String>();

        // Closing the window only disposes of it; the server and the polling thread keep running.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("IDServer");
        setResizable(false);

        jPanel1.setBorder(BorderFactory.createTitledBorder("Ids delivered"));
        jPanel1.setLayout(new GridBagLayout());
        jPanel1.add(jProgressBar1, new GridBagConstraints());

        getContentPane().add(jPanel1, "North");

        jPanel2.setBorder(BorderFactory.createTitledBorder("connected clients"));
        jPanel2.setLayout(new BorderLayout());

        jScrollPane1.setViewportView(jList1);

        jPanel2.add(jScrollPane1, "Center");

        getContentPane().add(jPanel2, "Center");

        pack();
    }

    private JList<String> jList1;
    private JPanel jPanel1, jPanel2;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    
}
