/*
 * Reads weights and limits from a form, runs a HotSpotFinder search in a task handed to the main
 * window's process list, and writes the found stand IDs and their area into the text area. The
 * actual variant, the two comparison variants and every parsed number are copied into final locals
 * at the click, so edits made during a run do not change it. The search button stays disabled
 * until the task ends. Which stands to leave out is asked of the filter panel only when the task
 * runs.
 */
package gui;

import fenravio.arealsel.HotSpotFinder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import swap.WPEngine;

import tasks.DefaultTask;

/**
 * Search of a coherent set of stands of a wanted area (Auswertung > HotSpots) by weighted
 * compactness, earnings, dead wood and broadleaf share, among the stands of the actual variant;
 * while a filter is set, only among the stands of the filter's result. Needs the GIS tables
 * gis_neighbours, gis_centroids and gis_slp_asp_highres.
 */
public class HotSpotForm extends JFrame implements ActionListener {

    private final MainFrameInterface mf;
    private final WPEngine engine;
    /**
     * Consulted for whether a filter is active and for the SQL that selects the filtered stands.
     */
    private final FilterPanel filterp;

    public HotSpotForm(MainFrameInterface mf, WPEngine engine, FilterPanel fp) {
        this.mf = mf;
        this.engine = engine;
        this.filterp = fp;
        initComponents();
        // Both comparison combos list the same project variants, and the actual variant is
        // preselected in each.
        if (engine.allVariants != null) {
            for (String v : engine.allVariants) {
                jComboBox1.addItem(v);
                jComboBox2.addItem(v);
            }
        }
        jComboBox1.setSelectedItem(engine.actualVariant);
        jComboBox2.setSelectedItem(engine.actualVariant);
        // The label shows the filter state at construction only; the exclusion list itself is
        // recomputed at every search.
        jLabel2.setText(filterp.isFilterActive() ? "Suche in den gefilterten Beständen" : "Suche in allen Beständen");
    }

    private double val(JTextField tf) {
        // Throws NumberFormatException on empty or non-numeric text; the caller catches it and
        // shows a warning.
        return Double.parseDouble(tf.getText().trim());
    }

    /**
     * stands of the actual variant outside the filter's result, null without filter
     */
    private ArrayList<Integer> getExcludedStands() throws SQLException {
        // Without an active filter, or without its SQL, the method returns null, and no stand is
        // excluded.
        if (!filterp.isFilterActive() || filterp.getFilterSQL() == null) {
            return null;
        }
        ArrayList<Integer> in = new ArrayList<>();
        for (ArrayList<Object> row : engine.getBasicQueries().getDataByStatementAsList(filterp.getFilterSQL())) {
            // The first column of each result row is taken as the stand ID, whatever numeric type
            // the driver returns.
            in.add(((Number) row.get(0)).intValue());
        }
        // A copy of the ID list is trimmed, so engine.allIDs stays unchanged; for example, IDs 1,
        // 2, 3, 4 with filter result 2, 4 give 1, 3.
        ArrayList<Integer> out = new ArrayList<>(engine.allIDs);
        out.removeAll(in);
        return out;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only the search and close buttons carry this listener, so any other source means a
        // search.
        if (e.getSource() == jButton2) {
            dispose();
            return;
        }
        if (engine.actualVariant == null) {
            JOptionPane.showMessageDialog(this, "Sie haben keine Variante ausgewählt!", "HotSpots", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        final String variant = engine.actualVariant;
        final String vdw = (String) jComboBox1.getSelectedItem();
        final String vearns = (String) jComboBox2.getSelectedItem();
        final double[] weights;
        final int btl, btu, minage;
        final double ha, slope, percslope, dw, bl;
        try {
            // Weights in the order compactness, earnings, dead wood and broadleaf share, as
            // labelled in the form.
            weights = new double[] {val(jTextField1), val(jTextField2), val(jTextField3), val(jTextField4)};
            // The cast truncates toward zero, so 12.7 becomes 12 and -0.5 becomes 0.
            btl = (int) val(jTextField5);
            btu = (int) val(jTextField6);
            minage = (int) val(jTextField7);
            ha = val(jTextField8);
            slope = val(jTextField9);
            percslope = val(jTextField10);
            dw = val(jTextField11);
            bl = val(jTextField12);
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Bitte gültige Zahlen eingeben! " + ex.getMessage(), "HotSpots", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Disabled before the task is queued and re-enabled in its finally block, so this button
        // can't start a second search until the current one ends.
        jButton1.setEnabled(false);
        DefaultTask task = new DefaultTask("suche HotSpots...") {
            @Override
            public void run() {
                try {
                    HotSpotFinder hsf = new HotSpotFinder();
                    // getExcludedStands is evaluated here, inside the task, so its query runs
                    // together with the search; the BT bounds are passed upper first, then lower.
                    ArrayList<Integer> ids = hsf.getHotSpotIDs(engine.sourcecon, weights, variant, vdw, vearns, btu, btl, minage, ha,
                            slope, percslope, dw, bl, getExcludedStands());
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    // The IDs print in List.toString form, for example [12, 40], and the area is
                    // formatted with the default locale.
                    jTextArea1.setText(ids.size() + " Bestände, " + nf.format(hsf.getSizeHa()) + " ha:\n" + ids.toString());
                    mf.setStatusText("HotSpots: " + ids.size() + " Bestände");
                } catch (SQLException | RuntimeException ex) {
                    WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
                    jTextArea1.setText("Fehler: " + ex);
                } finally {
                    jButton1.setEnabled(true);
                }
            }
        };
        mf.addProcess(task, false);
    }

    private static void addField(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private void initComponents() {
        jComboBox1 = new JComboBox<>();
        jComboBox2 = new JComboBox<>();
        jTextField1 = new JTextField("1");
        jTextField2 = new JTextField("1");
        jTextField3 = new JTextField("1");
        jTextField4 = new JTextField("1");
        jTextField5 = new JTextField("0");
        // Defaults: every weight 1, BT from 0 to 999, 10 ha sought, and zero for minimum age,
        // slope and the minimum values.
        jTextField6 = new JTextField("999");
        jTextField7 = new JTextField("0");
        jTextField8 = new JTextField("10");
        jTextField9 = new JTextField("0");
        jTextField10 = new JTextField("0");
        jTextField11 = new JTextField("0");
        jTextField12 = new JTextField("0");
        jLabel2 = new JLabel();
        jTextArea1 = new JTextArea(5, 30);
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jButton1 = new JButton("suchen");
        jButton2 = new JButton("schließen");

        setTitle("HotSpots");
        // Closing disposes only this window.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
        form.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        addField(form, "", jLabel2);
        addField(form, "Variante Totholz", jComboBox1);
        addField(form, "Variante Erträge", jComboBox2);
        addField(form, "Gewicht Kompaktheit", jTextField1);
        addField(form, "Gewicht Erträge", jTextField2);
        addField(form, "Gewicht Totholz", jTextField3);
        addField(form, "Gewicht Laubholzanteil", jTextField4);
        addField(form, "BT von", jTextField5);
        addField(form, "BT bis", jTextField6);
        addField(form, "Mindestalter", jTextField7);
        addField(form, "gesuchte Fläche (ha)", jTextField8);
        addField(form, "Grenzneigung", jTextField9);
        addField(form, "max. Anteil über Grenzneigung", jTextField10);
        addField(form, "min. Totholz (m³/ha)", jTextField11);
        addField(form, "min. Laubholzanteil (%)", jTextField12);
        getContentPane().add(form, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(jTextArea1), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jButton1);
        buttons.add(jButton2);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        // pack sizes the frame to the form before the platform picks its position.
        pack();
        setLocationByPlatform(true);
    }

    private JComboBox<String> jComboBox1;
    private JComboBox<String> jComboBox2;
    JTextField jTextField1;
    JTextField jTextField2;
    JTextField jTextField3;
    private JTextField jTextField4;
    private JTextField jTextField5;
    private JTextField jTextField6;
    private JTextField jTextField7;
    JTextField jTextField8;
    private JTextField jTextField9;
    private JTextField jTextField10;
    private JTextField jTextField11;
    private JTextField jTextField12;
    private JLabel jLabel2;
    JTextArea jTextArea1;
    JButton jButton1;
    private JButton jButton2;
}
