/*
 * Collects batch entries from a form into a list of BatchParameter objects and starts the batch
 * run as a task handed to the main window's process list. The list field is the state shared with
 * the engine: adding an entry appends it and puts its new name into the base-variant combo so
 * later entries can start from it, and removing takes entries out of both. updateBatchList must
 * follow each change because the JList shows an array copy, not the list itself. update() rebuilds
 * the base-variant combo from the project's variants only.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import swap.BatchFile;
import swap.BatchParameter;
import swap.WPEngine;

import tasks.DefaultTask;

/**
 * Batch simulation (Simulation > Batch): a list of variants to simulate one after the other, each
 * from a base variant of the project, and the messages of the run. The run is
 * WPEngine.simBatch, which takes the list through getBatchList, reports through appendMessage and
 * empties the list at its end.
 */
public class BatchSimPanel extends JPanel implements ActionListener {

    private final WPEngine engine;
    private final ContentPanel cp;
    /**
     * Insertion order is the order shown in the list; removal finds entries through equals.
     */
    private final ArrayList<BatchParameter> batchlist = new ArrayList<>();

    /**
     * @param engine engine of the program
     * @param cp content panel (task list of the main window, reload of the project)
     * @param islightv light version: WASIM is not offered
     */
    public BatchSimPanel(WPEngine engine, ContentPanel cp, boolean islightv) {
        this.engine = engine;
        this.cp = cp;
        // initComponents must run first, because jPanel1, the WASIM box, only exists after it.
        initComponents();
        jPanel1.setVisible(!islightv);
    }

    public void appendMessage(String msg) {
        // Moving the caret to the end of the document keeps the newest message in view as the area
        // scrolls.
        jTextArea1.append(msg);
        jTextArea1.setCaretPosition(jTextArea1.getDocument().getLength());
    }

    public ArrayList<BatchParameter> getBatchList() {
        // Returns the live list, not a copy, so the engine reads and clears the same entries the
        // panel shows.
        return batchlist;
    }

    /**
     * shows the list anew
     *
     * @param running true while the batch runs: the list can't be changed and not be started again
     */
    public void updateBatchList(boolean running) {
        // setListData takes an array copy, so later changes to batchlist appear only after the
        // next call.
        jList1.setListData(batchlist.toArray(new BatchParameter[batchlist.size()]));
        jButton1.setEnabled(!running);
        jButton2.setEnabled(!running);
        jButton3.setEnabled(!running);
    }

    /**
     * takes the variants of the (newly loaded) project as base variants
     */
    public void update() {
        // Clears every item, including the names of queued entries added by the add button, so
        // after a project reload only project variants can be chosen as base.
        jComboBox1.removeAllItems();
        if (engine.allVariants != null) {
            for (String v : engine.allVariants) {
                jComboBox1.addItem(v);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == jButton1) {
            // base is null when the combo is empty, for example before any project is loaded, and
            // the check below rejects that case.
            String base = (String) jComboBox1.getSelectedItem();
            String newname = jTextField1.getText().trim();
            // The name check gets every existing project variant plus every queued name.
            ArrayList<String> names = new ArrayList<>();
            if (engine.allVariants != null) {
                names.addAll(engine.allVariants);
            }
            for (BatchParameter bp : batchlist) {
                names.add(bp.getName());
            }
            // a variant queued before may be the base of a later one
            if (base == null || !new BatchFile().checkVariantName(newname, names)) {
                JOptionPane.showMessageDialog(this, "Der vergebene Variantenname ist ungültig!", "Batch", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The index follows the labels of jComboBox2: 0 parameter file, 1 automatic treatment,
            // 2 treatment groups, 3 standard treatment. The three booleans passed below are type
            // == 1, type == 2 and type == 3, so index 0 sets none of them.
            int type = jComboBox2.getSelectedIndex();
            // the scenario fields belong to the automatic treatment
            String scenario = type == 1 ? jTextField10.getText().trim() : null;
            String climate = type == 1 ? jTextField11.getText().trim() : null;
            int years;
            double intensity;
            try {
                // Both values are parsed with Java's locale-free rules, so "1.5" passes but "1,5"
                // raises NumberFormatException and no entry is added; the default "10" gives 10
                // years.
                years = Integer.parseInt(jTextField2.getText().trim());
                intensity = Double.parseDouble(jTextField6.getText().trim());
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "Jahre und Eingriffsstärke müssen Zahlen sein!", "Batch", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The remaining text fields are passed trimmed even when the chosen treatment does not
            // read them.
            batchlist.add(new BatchParameter(years, jTextField3.getText().trim(), newname, base,
                    jCheckBox8.isSelected(), jTextField8.getText().trim(), jTextField9.getText().trim(), jCheckBox1.isSelected(),
                    jCheckBox2.isSelected(), jCheckBox3.isSelected(), type == 1, jCheckBox4.isSelected(), jCheckBox5.isSelected(),
                    jCheckBox6.isSelected(), scenario, climate, type == 2, type == 3,
                    jTextField4.getText().trim(), jTextField5.getText().trim(), intensity,
                    jCheckBox7.isSelected()));
            // The new name becomes selectable as the base of the next entry.
            jComboBox1.addItem(newname);
            updateBatchList(false);
        } else if (o == jButton2) {
            // Each selected entry leaves the list and its name leaves the base combo.
            for (BatchParameter bp : jList1.getSelectedValuesList()) {
                batchlist.remove(bp);
                jComboBox1.removeItem(bp.getName());
            }
            updateBatchList(false);
        } else if (o == jButton3) {
            // With nothing queued, the button returns without a message.
            if (batchlist.isEmpty()) {
                return;
            }
            final int nthreads;
            try {
                nthreads = Integer.parseInt(jTextField7.getText().trim());
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "Die Anzahl der Threads muss eine Zahl sein!", "Batch", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // stopTask forwards the stop request to the engine.
            DefaultTask task = new DefaultTask("Batch-Simulation läuft...") {
                @Override
                public void stopTask() {
                    engine.stopActualSim();
                }

                @Override
                public void run() {
                    // Buttons are disabled before the run and re-enabled in finally, so the panel
                    // stays usable even when simBatch throws.
                    updateBatchList(true);
                    try {
                        // Math.max(40, nthreads * 3) is at least 40 and equals three times the
                        // thread count from 14 threads on: 4 threads give max(40, 12) = 40, and 16
                        // threads give 48.
                        engine.simBatch(BatchSimPanel.this, nthreads, null, 0, Math.max(40, nthreads * 3), null);
                    } finally {
                        updateBatchList(false);
                    }
                    // Reached only when simBatch returns normally; an exception skips this project
                    // reload.
                    cp.setProject(false);
                }
            };
            cp.mf.addProcess(task, true);
        }
    }

    /**
     * Adds a label and its component as consecutive cells, which in a two-column GridLayout makes
     * one row.
     */
    private static void addField(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private void initComponents() {
        jLabel1 = new JLabel("Batch-Simulation");
        jComboBox1 = new JComboBox<>();
        jComboBox2 = new JComboBox<>(new String[]{"mit Parameterdatei", "automatische Behandlung",
            "nach Behandlungsgruppen (Metadaten)", "Standardbehandlung (Datenbank)"});
        jTextField1 = new JTextField();
        jTextField2 = new JTextField("10");
        jTextField3 = new JTextField();
        // The default database path is built from the program folder, with the engine's separator
        // s between the parts.
        jTextField4 = new JTextField(engine.programpath + engine.s + "ModellData" + engine.s + "wpengine_hsql");
        jTextField5 = new JTextField("Niedersachsen");
        jTextField6 = new JTextField("1.0");
        // The thread count defaults to the number of processors the JVM reports.
        jTextField7 = new JTextField(Integer.toString(Runtime.getRuntime().availableProcessors()));
        jTextField8 = new JTextField();
        jTextField9 = new JTextField();
        jTextField10 = new JTextField("s1");
        jTextField11 = new JTextField("k1");
        jCheckBox1 = new JCheckBox("Borkenkäfer");
        jCheckBox2 = new JCheckBox("Altersmortalität");
        jCheckBox3 = new JCheckBox("Bewertung");
        jCheckBox4 = new JCheckBox("Indizes speichern");
        jCheckBox5 = new JCheckBox("FoE speichern");
        jCheckBox6 = new JCheckBox("Exiguität speichern");
        jCheckBox7 = new JCheckBox("in 5-Jahres-Schritten");
        jCheckBox8 = new JCheckBox("WASIM");
        jButton1 = new JButton("hinzufügen");
        jButton2 = new JButton("entfernen");
        jButton3 = new JButton("Batch starten");
        jList1 = new JList<>();
        jTextArea1 = new JTextArea();
        jTextArea1.setEditable(false);

        setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 3));
        setOpaque(false);
        setLayout(new BorderLayout());
        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel1.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        JPanel entry = new JPanel(new BorderLayout());
        entry.add(jLabel1, BorderLayout.NORTH);
        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        JPanel form = new JPanel(new BorderLayout());
        form.setBorder(BorderFactory.createTitledBorder("neuer Eintrag"));
        // Zero rows with two columns: rows are added as label/field pairs are added.
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 2));
        addField(fields, "Ausgangsvariante", jComboBox1);
        addField(fields, "neue Variante", jTextField1);
        addField(fields, "Jahre", jTextField2);
        addField(fields, "Behandlung", jComboBox2);
        addField(fields, "Parameterdatei", jTextField3);
        addField(fields, "Behandlungsdatenbank", jTextField4);
        addField(fields, "Landkreis/Land", jTextField5);
        addField(fields, "Szenario (automatisch)", jTextField10);
        addField(fields, "Klimaszenario (automatisch)", jTextField11);
        addField(fields, "Eingriffsstärke (Faktor)", jTextField6);
        form.add(fields, BorderLayout.CENTER);
        JPanel options = new JPanel(new GridLayout(0, 3, 4, 2));
        // jCheckBox8 is left out here because it belongs to the WASIM box.
        for (JCheckBox cb : new JCheckBox[]{jCheckBox1, jCheckBox2, jCheckBox3, jCheckBox4, jCheckBox5, jCheckBox6, jCheckBox7}) {
            options.add(cb);
        }
        form.add(options, BorderLayout.SOUTH);
        content.add(form);
        // The constructor hides this WASIM box in the light version.
        jPanel1 = new JPanel(new GridLayout(0, 2, 4, 2));
        jPanel1.setBorder(BorderFactory.createTitledBorder("WASIM"));
        // An empty label keeps the check box in the right-hand column.
        addField(jPanel1, "", jCheckBox8);
        addField(jPanel1, "Pfad", jTextField8);
        addField(jPanel1, "Dateisuffix", jTextField9);
        content.add(jPanel1);
        entry.add(new JScrollPane(content), BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(new JLabel("Threads"));
        jTextField7.setColumns(3);
        buttons.add(jTextField7);
        buttons.add(jButton1);
        buttons.add(jButton2);
        buttons.add(jButton3);
        entry.add(buttons, BorderLayout.SOUTH);

        // the form scrolls in the upper half, so the queued entries and the messages keep the lower one
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(jList1), new JScrollPane(jTextArea1));
        split.setBorder(null);
        // Extra height is split evenly between the queued list and the messages.
        split.setResizeWeight(0.5);
        JPanel halves = new JPanel(new GridLayout(2, 1));
        halves.add(entry);
        halves.add(split);
        add(halves, BorderLayout.CENTER);

        // Listeners are registered last, once every component the handler reads exists.
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton3.addActionListener(this);
    }

    JButton jButton1;
    JButton jButton2;
    JButton jButton3;
    private JLabel jLabel1;
    JComboBox<String> jComboBox1;
    JComboBox<String> jComboBox2;
    JTextField jTextField1;
    JTextField jTextField2;
    JTextField jTextField3;
    private JTextField jTextField4;
    private JTextField jTextField5;
    private JTextField jTextField6;
    private JTextField jTextField7;
    JTextField jTextField8;
    JTextField jTextField9;
    JTextField jTextField10;
    JTextField jTextField11;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    private JCheckBox jCheckBox5;
    private JCheckBox jCheckBox6;
    private JCheckBox jCheckBox7;
    JCheckBox jCheckBox8;
    private JPanel jPanel1;
    /**
     * Shows the array snapshot set by updateBatchList; its selection decides what the remove
     * button takes out.
     */
    JList<BatchParameter> jList1;
    JTextArea jTextArea1;
}
