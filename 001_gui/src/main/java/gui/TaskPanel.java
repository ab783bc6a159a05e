package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import tools.Processmanager;

/**
 * One row of the RunningTasksFrame: the name of a running task and a button that asks it to stop.
 */
public class TaskPanel extends JPanel implements ActionListener {

    private final Processmanager.ThreadElement te;

    public TaskPanel(Processmanager.ThreadElement te) {
        this.te = te;
        initComponents();
        jLabel1.setText(te.getName());
        // Simulations are marked red, as the frame's status line does.
        if (te.isSimulationProcess()) {
            jLabel1.setForeground(Color.red);
        }
        jButton1.addActionListener(this);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jButton1 = new JButton();

        setBackground(Color.white);
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        setLayout(new BorderLayout());

        add(jLabel1, BorderLayout.CENTER);

        jButton1.setText("beenden");
        jButton1.setToolTipText("Aufgabe beenden");
        add(jButton1, BorderLayout.EAST);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        te.stop();
    }

    private JButton jButton1;
    private JLabel jLabel1;
}
