package gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import gis.gui.WPThemePanel;

/**
 * Layer dialog of the map: the theme panel with one entry per layer of the map (visibility,
 * removal), kept open beside the map.
 */
public class ShapefilesDialog extends JDialog {

    public ShapefilesDialog(Frame parent, boolean modal, WPThemePanel themep) {
        super(parent, modal);
        setTitle("Layer");
        getContentPane().setLayout(new BorderLayout());
        JScrollPane sp = new JScrollPane(themep);
        sp.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        getContentPane().add(sp, BorderLayout.CENTER);
        jButton1 = new JButton("schließen");
        jButton1.addActionListener((ActionEvent e) -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jButton1);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(300, 400);
        setLocationByPlatform(true);
    }

    JButton jButton1;
}
