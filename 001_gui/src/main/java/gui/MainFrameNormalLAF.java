/*
 * Builds the main application window. The menu bar is filled at runtime through addMenuButton, and
 * setContentPanelSWAP places the content panel in the centre. A status bar along the bottom holds
 * the binary clock, a reload button, the status text, a progress bar and a button that opens the
 * running-tasks window. Task handling goes to a Processmanager that is given the progress bar and
 * the right-hand label, so it can write to them directly. Menu items and the reload button send
 * their commands to the content panel, so setContentPanelSWAP must run before addMenuButton.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import tasks.WpTask;

import tools.Processmanager;

public class MainFrameNormalLAF extends JFrame implements MainFrameInterface, ActionListener{

    /**
     * Panel installed by setContentPanelSWAP; it stays null until that call.
     */
    private ContentPanel cpanel;
    /**
     * Same object as cpanel, held as a listener; it receives the reload button and menu item
     * events.
     */
    private ActionListener al;
    /**
     * Created once in the constructor; it accepts or refuses tasks in addProcess and is stopped
     * through stoppAllProcesses.
     */
    private final Processmanager pm;   
    private final BinaryClockComponent bc;
    
    
    /**
     * Der MainFrame startet den Processmanager und setzt die Uhrkomponente für die Infoanzeige unten links
     *      
     */
    public MainFrameNormalLAF() {
        // Must come first, because it creates jPanel7, jButton4, jButton1, the progress bar and
        // the labels that the following lines use.
        initComponents();
                
        bc = new BinaryClockComponent();
        // The clock goes into jPanel7, which is column 0 (the leftmost cell) of the status bar;
        // stoppAllProcesses stops it again.
        jPanel7.add(bc);
        bc.start();
        
        
        URL imgurl = getClass().getResource("/images/wpicon64.png");
        super.setIconImage(new ImageIcon(imgurl).getImage());

        // This is a static setting, so it only affects frames created after this point.
        setDefaultLookAndFeelDecorated(true);
        
        imgurl = getClass().getResource("/images/icons/refresh.png");
        jButton4.setIcon(new ImageIcon(imgurl));
        // "p6" is the command the content panel receives when the reload button is pressed, once
        // setContentPanelSWAP has registered it.
        jButton4.setActionCommand("p6");
        
        this.setExtendedState(MAXIMIZED_BOTH);                 
        
        // The progress bar and the right-aligned label are handed over here, so the Processmanager
        // can update them without going through this frame.
        pm = new Processmanager(this.jProgressBar1, this.jLabel2);       
        
        
        
        // jButton1 is the only component routed to this frame's own actionPerformed.
        jButton1.addActionListener(this);
    }

   
    @SuppressWarnings("unchecked")

    private void initComponents() {

        jPanel1 = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jPanel4 = new JPanel();
        jLabel2 = new JLabel();
        jPanel5 = new JPanel();
        jProgressBar1 = new JProgressBar();
        jButton1 = new JButton();
        jPanel6 = new JPanel();
        jPanel3 = new JPanel();
        jButton4 = new JButton();
        jSeparator1 = new JSeparator();
        jPanel7 = new JPanel();
        jMenuBar1 = new JMenuBar();

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(800, 600));

        jPanel1.setLayout(new java.awt.BorderLayout());

        jPanel2.setLayout(new java.awt.BorderLayout());

        jLabel1.setText("Status");
        jLabel1.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jLabel1.setPreferredSize(new java.awt.Dimension(250, 16));
        jPanel2.add(jLabel1, java.awt.BorderLayout.WEST);

        jPanel4.setBorder(javax.swing.BorderFactory.createEmptyBorder(2, 1, 1, 1));
        jPanel4.setLayout(new java.awt.BorderLayout());

        jLabel2.setHorizontalAlignment(SwingConstants.TRAILING);
        jLabel2.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 3, 0, 3));
        jLabel2.setHorizontalTextPosition(SwingConstants.RIGHT);
        jLabel2.setMaximumSize(new java.awt.Dimension(150, 14));
        jLabel2.setMinimumSize(new java.awt.Dimension(100, 14));
        jLabel2.setPreferredSize(new java.awt.Dimension(150, 14));
        jPanel4.add(jLabel2, java.awt.BorderLayout.CENTER);

        jPanel5.setPreferredSize(new java.awt.Dimension(180, 20));
        jPanel5.setLayout(new java.awt.BorderLayout());

        jProgressBar1.setMaximumSize(new java.awt.Dimension(150, 19));
        jPanel5.add(jProgressBar1, java.awt.BorderLayout.WEST);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/images/icons/varok.png")));
        jButton1.setBorderPainted(false);
        jButton1.setContentAreaFilled(false);
        jButton1.setMargin(new Insets(1, 4, 1, 1));
        jButton1.setMaximumSize(new java.awt.Dimension(20, 20));
        jButton1.setMinimumSize(new java.awt.Dimension(20, 20));
        jButton1.setPreferredSize(new java.awt.Dimension(20, 20));
        jPanel5.add(jButton1, java.awt.BorderLayout.CENTER);

        jPanel6.setMinimumSize(new java.awt.Dimension(15, 10));
        jPanel6.setPreferredSize(new java.awt.Dimension(15, 10));
        jPanel5.add(jPanel6, java.awt.BorderLayout.EAST);

        jPanel4.add(jPanel5, java.awt.BorderLayout.EAST);

        jPanel2.add(jPanel4, java.awt.BorderLayout.CENTER);

        jPanel1.add(jPanel2, java.awt.BorderLayout.CENTER);

        jPanel3.setLayout(new GridBagLayout());

        jButton4.setToolTipText("Projekt neu laden");
        jButton4.setActionCommand("p6");
        jButton4.setBorder(null);
        jButton4.setBorderPainted(false);
        jButton4.setContentAreaFilled(false);
        jButton4.setFocusPainted(false);
        jButton4.setPreferredSize(new java.awt.Dimension(20, 20));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        jPanel3.add(jButton4, gridBagConstraints);

        jSeparator1.setOrientation(SwingConstants.VERTICAL);
        jSeparator1.setPreferredSize(new java.awt.Dimension(6, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        jPanel3.add(jSeparator1, gridBagConstraints);

        jPanel7.setToolTipText("Binary Clock");
        jPanel7.setPreferredSize(new java.awt.Dimension(40, 20));
        jPanel7.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
        jPanel3.add(jPanel7, gridBagConstraints);

        jPanel1.add(jPanel3, java.awt.BorderLayout.WEST);

        // Only the status bar is added here; the centre slot stays empty until
        // setContentPanelSWAP.
        getContentPane().add(jPanel1, java.awt.BorderLayout.SOUTH);

        setJMenuBar(jMenuBar1);

        // Initial size and centring; the constructor maximizes the frame afterwards.
        setSize(new java.awt.Dimension(600, 459));
        setLocationRelativeTo(null);
    }

    
    @Override
    public void addProcess(WpTask t, boolean simprocess) {
        // Der Processmanager teilt mit, ob noch neue Tasks gestartet werden dürfen
        boolean support = pm.addProcess(t, simprocess);
        if (!support)
            JOptionPane.showMessageDialog(this.rootPane, "Es laufen zu viele Prozesse!\nStarten Sie die Anfrage zu einem späteren Zeitpunkt.", "Processmanager", JOptionPane.INFORMATION_MESSAGE);        
    }

    
    @Override
    public void setStatusText(String txt) {
        // Copied into a final local for the anonymous Runnable. invokeLater lets callers on any
        // thread use this method, because the label change itself runs on the event dispatch
        // thread.
        final String t = txt;
        SwingUtilities.invokeLater(new Runnable(){
            
            @Override
            public void run() {
                jLabel1.setText(t);
            }
        });
    }

    
    @Override
    public void setContentPanelSWAP(ContentPanel cp) {
        this.getContentPane().add(cp, BorderLayout.CENTER);
        this.cpanel = cp;
        this.al = this.cpanel;
        
        jButton4.addActionListener(al);
    }

    
    @Override
    public ContentPanel getContentPanelSWAP() {
        return cpanel;
    }

    
    @Override
    public void addMenuButton(String name, String cmd, String items, String commands) {
        JMenu men = new JMenu();
        men.setText(name);
        men.setMnemonic(name.charAt(0));
        
        String[] cmds = commands.split(",");
        String[] names = items.split(",");
        for (int i=0; i < Math.min(cmds.length, names.length); i++) {
            if (names[i].trim().compareTo("_") == 0) {
                men.addSeparator();
            } else {
                JMenuItem item = men.add(names[i].trim());
                item.setActionCommand(cmds[i].trim());
                // al is the content panel as set by setContentPanelSWAP at the time of this call.
                item.addActionListener(al);
                
                // Shortcuts are chosen by exact trimmed item text: "aktualisieren" gets Ctrl+F5,
                // "SQL" gets Ctrl+S and "R" gets Ctrl+R.
                if (names[i].trim().compareTo("aktualisieren") == 0)
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, ActionEvent.CTRL_MASK));
                
                if (names[i].trim().compareTo("SQL") == 0)
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
                
                if (names[i].trim().compareTo("R") == 0)
                    item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
                
            }
        }
        // A heavyweight popup is painted in its own window, so the menu can overlap heavyweight
        // components in the content area.
        men.getPopupMenu().setLightWeightPopupEnabled(false);
        
        jMenuBar1.add(men);        
    }

    
    @Override
    public boolean isSimulationRunning() {
        return pm.isSimulationRunning();
    }

    private JButton jButton1;
    private JButton jButton4;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JMenuBar jMenuBar1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JProgressBar jProgressBar1;
    private JSeparator jSeparator1;
    // End of variables declaration                   

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only jButton1 is handled; events from other sources are ignored. Each click opens a new
        // RunningTasksFrame on the shared Processmanager.
        Object o = e.getSource();
        if (o == jButton1) {
            RunningTasksFrame rtf = new RunningTasksFrame(pm);
            rtf.start();
            rtf.setVisible(true);                    
        }        
    }

    @Override
    public void stoppAllProcesses(boolean withSim) {
        // Stops the clock first, then passes withSim on to the Processmanager's stopAll.
        if (bc != null) 
            bc.stop();
        pm.stopAll(withSim);
    }
    

}
