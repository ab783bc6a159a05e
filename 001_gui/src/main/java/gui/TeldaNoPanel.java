package gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.rosuda.JRI.Rengine;

import tools.UIAdapter;

/**
 * This class is a UI for an embedded R enviroment. It used SWAPs UIAdapter to
 * communicate with the R engine and displays the Input and Output.
 */
public class TeldaNoPanel extends JPanel implements ActionListener {

    private UIAdapter adapter;

    /**
     * Default Constructor. Use this if no R is available!
     */
    public TeldaNoPanel() {
    }

    /**
     * Constructor with setup for an embedded R engine.
     * @param rok Use this boolean to enable/disable the R gui depending on its
     * availability.
     * @param re A reference to your R-Engine.
     */
    public TeldaNoPanel(boolean rok, Rengine re) {

        // Without an available engine no components are built, so the panel stays empty and its
        // public fields stay null.
        if (rok && re != null) {
            initComponents();
            System.out.println("\t1 - ic");
            jButton1.addActionListener(this);
            // The adapter writes R output into jTextArea. It must exist before the input listener
            // and the R callbacks use it.
            adapter = new UIAdapter(this.jTextArea);
            System.out.println("\t2 - ui adapter");
            jTextFieldRInput.addActionListener(this);
            re.addMainLoopCallbacks(adapter);
            System.out.println("\t3 - mainloop callbacks");
            // Started only after the callbacks are registered, so R output reaches the adapter
            // from the start.
            re.startMainLoop();
            System.out.println("\t4 - mainloop started");
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jScrollPane1 = new JScrollPane();
        jTextArea = new JTextArea();
        jPanel3 = new JPanel();
        jTextFieldRInput = new JTextField();
        jPanel1 = new JPanel();
        jButton1 = new JButton();

        setLayout(new BorderLayout());

        jScrollPane1.setViewportView(jTextArea);

        add(jScrollPane1, BorderLayout.CENTER);

        jPanel3.setBorder(BorderFactory.createTitledBorder("R-Befehl"));
        jPanel3.setLayout(new BorderLayout());

        jTextFieldRInput.setToolTipText("Geben Sie hier einen R-Befehl ein und drücken Sie Enter.");
        jPanel3.add(jTextFieldRInput, BorderLayout.CENTER);

        add(jPanel3, BorderLayout.NORTH);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/images/icons/remove.png")));
        jButton1.setText("löschen");
        jPanel1.add(jButton1);

        add(jPanel1, BorderLayout.SOUTH);
    }//GEN-END:initComponents

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        // The field and the button share this listener, so the source's identity decides the
        // action.
        if (o instanceof JTextField && o == jTextFieldRInput) {
            JTextField jtf = (JTextField) e.getSource();
            // The command is echoed before it is handed to R, and the field is emptied afterwards.
            jTextArea.append(jtf.getText() + "\n");
            adapter.addInput(jtf.getText());
            jtf.setText("");
            return;
        } else if (o instanceof JButton && o == jButton1) {
            // Clears only the display, not the R session.
            jTextArea.setText("");
        }
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    public JTextArea jTextArea;
    public JTextField jTextFieldRInput;
    // End of variables declaration//GEN-END:variables
}
