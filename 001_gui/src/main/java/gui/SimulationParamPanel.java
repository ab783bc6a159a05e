/*
 * Edits simulation parameters. setSimData copies a SimulationParameters object into check boxes,
 * text fields and two tables. makeSimulationParameters reads the current state of the widgets back
 * into a new object. The constructor first shows the defaults of a new SimulationParameters, then
 * overwrites the target diameters from the species definitions; this order matters, because
 * setThinnigDefault works on the rows that setSimData has just created. The tables use
 * ParamTableModel, which every call of setSimData builds anew. The buttons carry only action
 * commands, and the panel registers no listener on them itself.
 */
package gui;

import Simulation.ModelDataBaGrp;
import Simulation.ModelDataHBA;
import Simulation.SimulationParameters;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import treegross.base.SpeciesDef;
import treegross.base.SpeciesDefMap;

/**
 * Editor of the simulation parameters (Simulation > Parameter): the switches and values of the
 * run, the treatment values per main species group (hba) and the values per species group
 * (bagrp). The four buttons send their commands to the content panel: jButton1 "setsimparam"
 * (übernehmen), jButton2 "loadsimparam", jButton3 "savesimparamas", jButton4
 * "setthinningdefault".
 */
public class SimulationParamPanel extends JPanel {

    /** thinning types in the order of jComboBox1 (3 is not used) */
    private static final int[] THINNINGTYPES = {0, 1, 2, 4, 5};

    /**
     * The column order must match the row arrays built in setSimData and the column indexes read
     * in makeSimulationParameters. Column 7 holds a Boolean, column 11 text, and the others
     * numbers.
     */
    private static final String[] HBA_COLUMNS = {"Gruppe", "h max", "h min", "t max", "t min", "Intensität",
        "Überschirmung räumen", "vor Pflanzung räumen", "krit. Kronenschluss", "Rückegassen ab", "Rückegassen bis", "Verjüngungsregeln"};
    /**
     * Column 2 (thinning) holds text and column 4 a Boolean; the others are numbers.
     */
    private static final String[] BAGRP_COLUMNS = {"Gruppe", "Zieldurchmesser", "Durchforstung", "Z-Bäume/ha", "XML ignorieren"};

    /**
     * If sdm is null, setThinnigDefault returns at once and the default target diameters stay.
     */
    public SimulationParamPanel(SpeciesDefMap sdm) {
        initComponents();
        setSimData(new SimulationParameters());
        setThinnigDefault(sdm);
    }

    /**
     * the parameters as set in the panel
     *
     * @return new parameters
     */
    public SimulationParameters makeSimulationParameters() {
        // Commits a value still being edited in a cell to the table model; otherwise the last
        // typed value would not be read.
        if (jTable1.isEditing()) {
            jTable1.getCellEditor().stopCellEditing();
        }
        if (jTable2.isEditing()) {
            jTable2.getCellEditor().stopCellEditing();
        }
        SimulationParameters p = new SimulationParameters();
        p.eingriffe = jCheckBox1.isSelected();
        p.einwuchs = jCheckBox2.isSelected();
        p.mortalitaet = jCheckBox3.isSelected();
        p.pflanzen = jCheckBox4.isSelected();
        p.minderheitenschutz = jCheckBox5.isSelected();
        p.restFlDurchforsten = jCheckBox6.isSelected();
        p.minBAEt = jCheckBox7.isSelected();
        // Maps the combo index to the stored type. For example, index 3 ("nach Ertragstafel")
        // gives 4 and index 4 ("Mittelwald") gives 5.
        p.thinningtype = THINNINGTYPES[jComboBox1.getSelectedIndex()];
        p.harvesttype = jComboBox2.getSelectedIndex();
        // The text fields are parsed without a check; invalid text throws NumberFormatException
        // out to the caller.
        p.randomEffects = Integer.parseInt(jTextField1.getText().trim());
        p.n_habitat = Integer.parseInt(jTextField2.getText().trim());
        p.minStocking = Double.parseDouble(jTextField3.getText().trim());
        p.protectedDbh = Integer.parseInt(jTextField4.getText().trim());
        p.rueckeg_abs = Double.parseDouble(jTextField5.getText().trim());
        p.rueckeg_br = Double.parseDouble(jTextField6.getText().trim());
        p.pathWet = jTextField7.getText().trim().isEmpty() ? null : jTextField7.getText().trim();
        // Emptied first, so the map holds exactly the table rows and none of the entries the new
        // object may start with.
        p.hm_hba.clear();
        for (int r = 0; r < jTable1.getRowCount(); r++) {
            // The group cell is read as a Double and cut to an int. For example, "200" becomes
            // 200.0 and then 200. put replaces an earlier row with the same group.
            int grp = num(jTable1, r, 0).intValue();
            // Columns 1–6 and 8–10 are passed as Double. Column 7 is cast to Boolean, and column
            // 11 goes through String.valueOf, which turns a null cell into "null".
            p.hm_hba.put(grp, new ModelDataHBA(grp, num(jTable1, r, 1), num(jTable1, r, 2), num(jTable1, r, 3), num(jTable1, r, 4),
                    num(jTable1, r, 5), num(jTable1, r, 6), (Boolean) jTable1.getValueAt(r, 7), num(jTable1, r, 8),
                    num(jTable1, r, 9), num(jTable1, r, 10), String.valueOf(jTable1.getValueAt(r, 11))));
        }
        p.hm_bagrp.clear();
        for (int r = 0; r < jTable2.getRowCount(); r++) {
            int grp = num(jTable2, r, 0).intValue();
            // Column 3 is cut to an int, so "100.7" becomes 100. Column 2 is taken as text and
            // column 4 is cast to Boolean.
            p.hm_bagrp.put(grp, new ModelDataBaGrp(grp, num(jTable2, r, 1), String.valueOf(jTable2.getValueAt(r, 2)),
                    num(jTable2, r, 3).intValue(), (Boolean) jTable2.getValueAt(r, 4)));
        }
        return p;
    }

    private static Double num(JTable t, int r, int c) {
        // Reads any cell through toString, so an Integer, a Double or edited text all parse. For
        // example, Integer 200 becomes 200.0. A null cell throws NullPointerException.
        return Double.valueOf(t.getValueAt(r, c).toString().trim());
    }

    /**
     * shows the given parameters in the panel
     *
     * @param p parameters (e.g. read from a file)
     */
    public void setSimData(SimulationParameters p) {
        jCheckBox1.setSelected(p.eingriffe);
        jCheckBox2.setSelected(p.einwuchs);
        jCheckBox3.setSelected(p.mortalitaet);
        jCheckBox4.setSelected(p.pflanzen);
        jCheckBox5.setSelected(p.minderheitenschutz);
        jCheckBox6.setSelected(p.restFlDurchforsten);
        jCheckBox7.setSelected(p.minBAEt);
        // A thinning type not in THINNINGTYPES, such as 3, matches no index and leaves the current
        // selection unchanged.
        for (int i = 0; i < THINNINGTYPES.length; i++) {
            if (THINNINGTYPES[i] == p.thinningtype) {
                jComboBox1.setSelectedIndex(i);
            }
        }
        // harvesttype is used as the index into the three entries, so it must be a valid index of
        // the box.
        jComboBox2.setSelectedIndex(p.harvesttype);
        jTextField1.setText(Integer.toString(p.randomEffects));
        jTextField2.setText(Integer.toString(p.n_habitat));
        jTextField3.setText(Double.toString(p.minStocking));
        jTextField4.setText(Integer.toString(p.protectedDbh));
        jTextField5.setText(Double.toString(p.rueckeg_abs));
        jTextField6.setText(Double.toString(p.rueckeg_br));
        jTextField7.setText(p.pathWet == null ? "" : p.pathWet);
        // A fresh model replaces the old rows, so showing new parameters does not append to the
        // previous ones.
        DefaultTableModel m1 = new ParamTableModel(HBA_COLUMNS);
        // Copying into a TreeMap sorts the rows by ascending group number; the same is done for
        // the species groups.
        for (ModelDataHBA h : new TreeMap<>(p.hm_hba).values()) {
            m1.addRow(new Object[]{h.hba, h.h_max, h.h_min, h.t_max, h.t_min, h.thinning_intensity, h.degreeToClearOverstory,
                h.clearBeforePlanting, h.criticalCrownClosurePlanting, h.skridTrailsStart, h.skridTrailsEnd,
                h.regenerationRules == null ? "" : h.regenerationRules});
        }
        jTable1.setModel(m1);
        DefaultTableModel m2 = new ParamTableModel(BAGRP_COLUMNS);
        for (ModelDataBaGrp b : new TreeMap<>(p.hm_bagrp).values()) {
            m2.addRow(new Object[]{b.bagrp, b.target_d, b.thinning, b.cropTreeNumber, b.dontUseXML});
        }
        jTable2.setModel(m2);
    }

    /**
     * sets the target diameters of the species groups to those of the species settings (the
     * leading species xx11 of each group, e.g. 211 beech for group 200)
     *
     * @param sdm species settings
     */
    public void setThinnigDefault(SpeciesDefMap sdm) {
        if (sdm == null) {
            return;
        }
        for (int r = 0; r < jTable2.getRowCount(); r++) {
            // Looks up the leading species of the group as group code plus 11. For example, group
            // 200 gives 211. Rows without a matching definition keep their value.
            SpeciesDef d = sdm.getByCode(num(jTable2, r, 0).intValue() + 11);
            if (d != null) {
                // Writes through the table model into column 1, Zieldurchmesser.
                jTable2.setValueAt(d.targetDiameter, r, 1);
            }
        }
    }

    /** table model that edits all but the group column and shows booleans as check boxes */
    private static class ParamTableModel extends DefaultTableModel {

        ParamTableModel(String[] columns) {
            super(columns, 0);
        }

        @Override
        public Class<?> getColumnClass(int c) {
            // Takes the class from the value in the first row. A Boolean there gives check boxes
            // and numbers a numeric renderer; an empty table or a null value falls back to Object.
            return getRowCount() > 0 && getValueAt(0, c) != null ? getValueAt(0, c).getClass() : Object.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Column 0 holds the group number, which makeSimulationParameters uses as the map key,
            // so it cannot be edited.
            return column > 0;
        }
    }

    private void addField(JPanel p, String label, java.awt.Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private void initComponents() {
        jLabel1 = new JLabel();
        jCheckBox1 = new JCheckBox("Eingriffe");
        jCheckBox2 = new JCheckBox("Einwuchs");
        jCheckBox3 = new JCheckBox("Mortalität");
        jCheckBox4 = new JCheckBox("Pflanzung");
        jCheckBox5 = new JCheckBox("Minderheitenschutz");
        jCheckBox6 = new JCheckBox("Restfläche durchforsten");
        jCheckBox7 = new JCheckBox("min. Grundfläche (Ertragstafel) halten");
        // The entries are in the order of THINNINGTYPES, which makes the combo index the position
        // in that array.
        jComboBox1 = new JComboBox<>(new String[]{"Auslesedurchforstung", "Flächige Durchforstung", "Niederdurchforstung",
            "nach Ertragstafel", "Mittelwald"});
        jComboBox2 = new JComboBox<>(new String[]{"Zielstärke in Gruppen", "Gruppen um starke Nachbarn", "Kahlschlag"});
        jTextField1 = new JTextField();
        jTextField2 = new JTextField();
        jTextField3 = new JTextField();
        jTextField4 = new JTextField();
        jTextField5 = new JTextField();
        jTextField6 = new JTextField();
        jTextField7 = new JTextField();
        jTable1 = new JTable();
        jTable2 = new JTable();
        jButton1 = new JButton("übernehmen");
        jButton2 = new JButton("laden...");
        jButton3 = new JButton("speichern unter...");
        jButton4 = new JButton("Zieldurchmesser aus Baumartenparametern");

        setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 3));
        setOpaque(false);
        setLayout(new BorderLayout());

        // Style 1 is Font.BOLD.
        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel1.setText("Simulationsparameter");
        jLabel1.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(jLabel1, BorderLayout.NORTH);

        JPanel general = new JPanel(new BorderLayout());
        JPanel switches = new JPanel(new GridLayout(0, 2, 4, 2));
        // Two check boxes per row, in the order of the fields they set.
        for (JCheckBox cb : new JCheckBox[]{jCheckBox1, jCheckBox2, jCheckBox3, jCheckBox4, jCheckBox5, jCheckBox6, jCheckBox7}) {
            switches.add(cb);
        }
        general.add(switches, BorderLayout.NORTH);
        JPanel values = new JPanel(new GridLayout(0, 2, 4, 2));
        values.setBorder(BorderFactory.createEmptyBorder(6, 4, 4, 4));
        addField(values, "Durchforstungsart", jComboBox1);
        addField(values, "Endnutzungsart", jComboBox2);
        addField(values, "Zufallseffekte", jTextField1);
        addField(values, "Habitatbäume je ha", jTextField2);
        addField(values, "min. Bestockungsgrad", jTextField3);
        addField(values, "geschützt ab BHD (cm)", jTextField4);
        addField(values, "Rückegassenabstand (m)", jTextField5);
        addField(values, "Rückegassenbreite (m)", jTextField6);
        addField(values, "WET-Regeln (Datei)", jTextField7);
        general.add(values, BorderLayout.CENTER);

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("Allgemein", general);
        tabs.addTab("Hauptbaumarten", new JScrollPane(jTable1));
        tabs.addTab("Baumartengruppen", new JScrollPane(jTable2));
        add(tabs, BorderLayout.CENTER);

        jButton1.setActionCommand("setsimparam");
        jButton2.setActionCommand("loadsimparam");
        jButton3.setActionCommand("savesimparamas");
        jButton4.setActionCommand("setthinningdefault");
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Added in this order, so "übernehmen" ends up rightmost in the right-aligned row.
        buttons.add(jButton4);
        buttons.add(jButton2);
        buttons.add(jButton3);
        buttons.add(jButton1);
        add(buttons, BorderLayout.SOUTH);
    }

    JButton jButton1;
    JButton jButton2;
    JButton jButton3;
    JButton jButton4;
    private JLabel jLabel1;
    JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    private JCheckBox jCheckBox5;
    private JCheckBox jCheckBox6;
    private JCheckBox jCheckBox7;
    JComboBox<String> jComboBox1;
    private JComboBox<String> jComboBox2;
    private JTextField jTextField1;
    private JTextField jTextField2;
    private JTextField jTextField3;
    private JTextField jTextField4;
    JTextField jTextField5;
    private JTextField jTextField6;
    private JTextField jTextField7;
    JTable jTable1;
    JTable jTable2;
}
