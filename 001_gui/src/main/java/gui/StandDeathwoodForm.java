/*
 * A dialog that works on a clone of the engine's actual stand, so nothing done here changes the
 * stand the rest of the program holds. On opening it lists the trees that left the stand and their
 * summed volume per hectare. The calculate button, or any action while the file field is empty,
 * runs DeadWood with the chosen assortment file. It then fills the second tab with one row per
 * year and switches to it, and the species combo restricts the calculation to one species code.
 */
package gui;

import Assortment.AllAssortments;

import Deadwood.DeadWood;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import swap.WPEngine;

import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Bestand > Totholz: the dead and removed trees of the actual stand and the development of its
 * dead wood (standing, lying, stumps in m³/ha per year) from the year of the first dead tree to
 * the stand's year, the trees sorted with the chosen assortments.
 */
public class StandDeathwoodForm extends JDialog implements ActionListener {

    private final Stand st;
    final JTextField jTextField1 = new JTextField(30);
    private final JButton jButton1 = new JButton("...");
    private final JButton jButton2 = new JButton("Berechnen");
    final JComboBox<String> jComboBox1 = new JComboBox<>();
    final JTable jTable1 = new JTable();
    final JTable jTable2 = new JTable();
    final JLabel jLabel1 = new JLabel();
    private final JTabbedPane jTabbedPane1 = new JTabbedPane();

    public StandDeathwoodForm(WPEngine engine) {
        // The clone is taken once at construction, so later changes to the actual stand are not
        // seen by an open dialog.
        st = engine.actualStand.clone();
        setTitle("Totholz Bestand " + st.standname + " (" + engine.actualVariant + ")");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Sortimente:"));
        top.add(jTextField1);
        top.add(jButton1);
        top.add(new JLabel("Baumart:"));
        jComboBox1.addItem("alle");
        // The items after "alle" are the stand's species codes as text, which calculate parses
        // back to ints.
        for (int i = 0; i < st.nspecies; i++) {
            jComboBox1.addItem(Integer.toString(st.sp[i].code));
        }
        top.add(jComboBox1);
        top.add(jButton2);
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        getContentPane().add(top, BorderLayout.NORTH);
        JPanel dead = new JPanel(new BorderLayout());
        dead.add(jLabel1, BorderLayout.NORTH);
        dead.add(new JScrollPane(jTable1), BorderLayout.CENTER);
        jTabbedPane1.addTab("Ausgeschiedene Bäume", dead);
        jTabbedPane1.addTab("Totholzentwicklung", new JScrollPane(jTable2));
        jTabbedPane1.setPreferredSize(new Dimension(700, 400));
        getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
        setDeadTrees();
        pack();
    }

    /** lists the trees that left the stand (out year set) with their volume */
    private void setDeadTrees() {
        DefaultTableModel tm = new DefaultTableModel(new String[]{"Nr", "Art", "ausgeschieden", "Ausscheideart", "BHD [cm]",
            "Höhe [m]", "Volumen [m³]", "Faktor"}, 0);
        double vha = 0;
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            // An out year of -1 marks a living tree, and any value from 0 up counts as removed.
            if (t.out > -1) {
                tm.addRow(new Object[]{t.no, t.code, t.out, t.outtype, t.d, t.h, t.v, t.fac});
                // Each tree's volume is weighted by its factor before summing.
                vha += t.v * t.fac;
            }
        }
        jTable1.setModel(tm);
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        // The sum is divided by the stand size in hectares, so 12 m³ on 0.5 ha shows 24 m³/ha. A
        // size of 0 or less shows the sum undivided.
        jLabel1.setText(tm.getRowCount() + " ausgeschiedene Bäume, " + nf.format(st.size > 0 ? vha / st.size : vha) + " m³/ha");
    }

    /** the dead wood development of the stand with the assortments of file, one row per year */
    void calculate(String file) {
        // Index 0 ("alle") and no selection (-1) both give -1, meaning every species.
        int species = jComboBox1.getSelectedIndex() <= 0 ? -1 : Integer.parseInt(jComboBox1.getSelectedItem().toString());
        DeadWood dw = new DeadWood(null, new AllAssortments(file), null);
        // Each result row holds the six volumes at indices 0–5 and the year at index 6, and the
        // table puts the year first.
        double[][] r = dw.getDevelopmentOfDeathWood(st, species, true);
        // A new DeadWood is created for every calculation, so its sorter statements are closed
        // right after use.
        dw.closeTreeSorterStatements(false);
        DefaultTableModel tm = new DefaultTableModel(new String[]{"Jahr", "gesamt", "stehend", "liegend", "Stubben",
            "liegend ab 19 cm", "natürlich"}, 0);
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
        for (double[] row : r) {
            tm.addRow(new Object[]{(int) row[6], nf.format(row[0]), nf.format(row[1]), nf.format(row[2]), nf.format(row[3]),
                nf.format(row[4]), nf.format(row[5])});
        }
        jTable2.setModel(tm);
        jTabbedPane1.setSelectedIndex(1);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The chooser button only stores the chosen path. The calculate button with an empty field
        // first asks for a file, and cancelling the dialog aborts the calculation.
        if (e.getSource() == jButton1 || jTextField1.getText().trim().isEmpty()) {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
                }

                @Override
                public String getDescription() {
                    return "Sortimente (xml)";
                }
            });
            if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            jTextField1.setText(fc.getSelectedFile().getAbsolutePath());
            if (e.getSource() == jButton1) {
                return;
            }
        }
        calculate(jTextField1.getText().trim());
    }
}
