/*
 * Collects the sort settings from the form and hands them to the engine's parallel sorter as a
 * background task. The chooser button only fills the file field from an XML file dialog. The sort
 * button checks the chosen variant, the file's existence and the year field, then copies every
 * choice into final locals. It then builds a DefaultTask that it passes to the main frame. The
 * task disables the sort button while the engine sorts and reports the result table in the status
 * bar, and stopping the task is passed on to the engine's stopActualSorting.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import swap.WPEngine;

import tasks.DefaultTask;

/**
 * Sorting of the actual variant into assortments (Simulation > Sortieren): the assortment file,
 * the part of the trees and the measuring rules. The run writes the table log_&lt;variant&gt;.
 */
public class SortPanel extends JPanel implements ActionListener {

    /**
     * Supplies the program folder for the chooser, the actual variant and the sorting run itself.
     */
    private final WPEngine engine;
    private final MainFrameInterface mf;

    public SortPanel(WPEngine engine, MainFrameInterface mf) {
        this.engine = engine;
        this.mf = mf;
        initComponents();
    }

    /**
     * part of the trees as the sorter takes it: -1 all, 0 standing, -2 dead and removed trees with
     * decay, above 0 removed in or after the given year
     */
    private int getStratum() {
        // The combo index maps by position to the item order set in initComponents, so reordering
        // those items changes the codes sent to the sorter.
        switch (jComboBox1.getSelectedIndex()) {
            case 0:
                return -1;
            case 1:
                return 0;
            case 2:
                return -2;
            default:
                // The year field is read only for the fourth item, after trimming, so " 2030 "
                // gives 2030. A non-number throws NumberFormatException, which actionPerformed
                // turns into an error dialog.
                return Integer.parseInt(jTextField2.getText().trim());
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The chooser button returns after filling the path, so only the other registered button,
        // jButton2, reaches the sort code below.
        if (e.getSource() == jButton1) {
            JFileChooser fc = new JFileChooser(engine.programpath);
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
                }

                @Override
                public String getDescription() {
                    return "Sortierungen (XML)";
                }
            });
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                jTextField1.setText(fc.getSelectedFile().getAbsolutePath());
            }
            return;
        }
        // All inputs are read here on the event thread and copied into final locals. The task then
        // works with the values as they were at the click, even if the form is edited while it
        // runs.
        final String file = jTextField1.getText().trim();
        final String variant = engine.actualVariant;
        if (variant == null) {
            JOptionPane.showMessageDialog(this, "Sie haben keine Variante ausgewählt!", "Sortieren", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The variant and the file are checked before the year is parsed, so an invalid year is
        // reported only once both are valid.
        if (!new File(file).exists()) {
            JOptionPane.showMessageDialog(this, "Die Sortierungsdatei existiert nicht!", "Sortieren", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final int stratum;
        try {
            stratum = getStratum();
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Das Jahr ist keine gültige Zahl!", "Sortieren", JOptionPane.ERROR_MESSAGE);
            return;
        }
        final boolean bark = jCheckBox1.isSelected();
        final boolean round = jCheckBox2.isSelected();
        final boolean huber = jCheckBox3.isSelected();
        // The anonymous task captures the final locals. Its stopTask is the path by which a
        // running sort is cancelled.
        DefaultTask task = new DefaultTask("Sortierung " + variant + "...") {
            @Override
            public void stopTask() {
                engine.stopActualSorting();
            }

            @Override
            public void run() {
                // The button is disabled for the duration of the engine call so that a second sort
                // cannot be started while one runs.
                jButton2.setEnabled(false);
                engine.sortActualVariantParallel(file, stratum, bark, round, huber);
                jButton2.setEnabled(true);
                mf.setStatusText("Sortierung beendet (Tabelle log_" + variant + ")");
            }
        };
        mf.addProcess(task, false);
    }

    /**
     * Adds a label and its component as two consecutive cells, which fill one row of the
     * two-column grid.
     */
    private static void addField(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private void initComponents() {
        jLabel1 = new JLabel("Sortieren (aktuelle Variante)");
        jTextField1 = new JTextField();
        // The default year "0" matters only when the fourth combo item is chosen.
        jTextField2 = new JTextField("0");
        jComboBox1 = new JComboBox<>(new String[]{"alle Bäume", "verbleibender Bestand", "ausgeschiedene Bäume (mit Zersetzung)",
            "ausgeschieden ab Jahr"});
        jCheckBox1 = new JCheckBox("mit Rinde");
        jCheckBox2 = new JCheckBox("Durchmesser abrunden");
        jCheckBox3 = new JCheckBox("Volumen nach Huber");
        jButton1 = new JButton("...");
        jButton2 = new JButton("sortieren");

        setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 3));
        setOpaque(false);
        setLayout(new BorderLayout());
        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel1.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(jLabel1, BorderLayout.NORTH);

        // Zero rows with two columns lets the grid grow row by row. The three fields take the
        // first three rows, and the check boxes then fill the fourth row and the left cell of the
        // fifth.
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
        form.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        JPanel pf = new JPanel(new BorderLayout());
        pf.add(jTextField1, BorderLayout.CENTER);
        pf.add(jButton1, BorderLayout.EAST);
        addField(form, "Sortierungsdatei", pf);
        addField(form, "Bäume", jComboBox1);
        addField(form, "Jahr", jTextField2);
        form.add(jCheckBox1);
        form.add(jCheckBox2);
        form.add(jCheckBox3);
        // Putting the form at the top of a BorderLayout panel keeps the grid rows at their
        // preferred height instead of stretching them over the centre area.
        JPanel north = new JPanel(new BorderLayout());
        north.add(form, BorderLayout.NORTH);
        add(north, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jButton2);
        add(buttons, BorderLayout.SOUTH);
        // Both buttons share this listener, and actionPerformed tells them apart by event source.
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
    }

    private JButton jButton1;
    JButton jButton2;
    private JLabel jLabel1;
    JTextField jTextField1;
    private JTextField jTextField2;
    JComboBox<String> jComboBox1;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
}
