/*
 * Shows a white tile holding one borderless button with a puzzle icon. The module name is both the
 * button text and its action command, so a single shared listener can tell which module was
 * clicked.
 */
package gui;

import java.awt.Color;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public class Module extends JPanel {
    
    public Module(String name, ActionListener al) {
        initComponents();  
       
        URL imgurl = getClass().getResource("/images/icons/puzzle_icon.png");
        jButton1.setIcon(new ImageIcon(imgurl));
        jButton1.addActionListener(al);
        // Modules.actionPerformed builds the jar file name from this command.
        jButton1.setActionCommand(name);
        jButton1.setText(name);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jButton1 = new JButton();

        setBackground(new Color(255, 255, 255));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setPreferredSize(new java.awt.Dimension(100, 70));
        setLayout(new java.awt.BorderLayout());

        jButton1.setBorder(null);
        jButton1.setBorderPainted(false);
        jButton1.setContentAreaFilled(false);
        add(jButton1, java.awt.BorderLayout.WEST);
    }

    private JButton jButton1;

}
