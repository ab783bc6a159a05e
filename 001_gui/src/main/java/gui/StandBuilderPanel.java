/*
 * Lets the user pick a stand-factory plug-in and fills in the source tables it asks for. It then
 * runs the plug-in as a background task that writes the stands of a new variant. The constructor
 * fills the combo from engine.allPlugIns and, if there is any plug-in, fills the table field for
 * the first one, and choosing another plug-in refreshes that field. The build button checks the
 * project, plug-in and variant name, parses the form and calls buildStands inside a DefaultTask.
 * buildStands runs the plug-in under a progress scanner, counts and registers the variants that
 * received stands, and triggers a project reload, while log reports each step in the text area and
 * status bar.
 */
package gui;

import Database.BasicQueries;
import Database.ProjectQueries;
import Database.StandFactory;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import swap.WPEngine;

import tasks.DefaultTask;

import tools.PluginDescription;
import tools.StandBuilderProgressScanner;

/**
 * Projekt > Bestände generieren: builds the stands of a new variant from the inventory tables of
 * the project with a stand-factory plug-in (plugin/ of the program folder).
 */
public class StandBuilderPanel extends JPanel implements ActionListener {

    private final WPEngine engine;
    private final MainFrameInterface mf;

    JComboBox<String> jComboBox1;
    private final JTextField jTextField1 = new JTextField(30);
    /**
     * The form starts with "id" as the ID column, 0.25 ha as the model stand size and "default" as
     * the region.
     */
    private final JTextField jTextField2 = new JTextField("id", 10);
    private final JTextField jTextField3 = new JTextField("0.25", 10);
    private final JTextField jTextField4 = new JTextField("default", 10);
    private final JTextField jTextField5 = new JTextField(20);
    private final JCheckBox jCheckBox1 = new JCheckBox("dg korrigieren");
    private final JButton jButton1 = new JButton("Bestände generieren");
    private final JButton jButton2 = new JButton("Info");
    final JTextArea jTextArea1 = new JTextArea(8, 40);

    public StandBuilderPanel(WPEngine engine, MainFrameInterface mf) {
        this.engine = engine;
        this.mf = mf;
        // A null plug-in list gives an empty combo. In that case setTablesNeeded is skipped and
        // the build button reports that no plug-in is chosen.
        jComboBox1 = new JComboBox<>(engine.allPlugIns != null ? engine.allPlugIns : new String[0]);
        initComponents();
        // The listeners are attached only after the combo is filled and laid out, so building the
        // form fires no plug-in loads.
        jComboBox1.addActionListener(this);
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        if (jComboBox1.getItemCount() > 0) {
            setTablesNeeded();
        }
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder("Bestände generieren (neue Variante)"));
        // Labels and fields are paired by index into one grid row each, so both arrays must keep
        // the same length and order. The empty label is the row of the check box.
        String[] labels = {"Plug-In:", "Quelltabellen (Komma-getrennt):", "ID-Spalte:", "Modellbestandsgröße [ha]:",
            "Modellregion:", "", "Name der neuen Variante:"};
        JPanel plugin = new JPanel(new BorderLayout(5, 0));
        plugin.add(jComboBox1, BorderLayout.CENTER);
        plugin.add(jButton2, BorderLayout.EAST);
        java.awt.Component[] fields = {plugin, jTextField1, jTextField2, jTextField3, jTextField4, jCheckBox1, jTextField5};
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 3, 2, 3);
        c.anchor = GridBagConstraints.WEST;
        for (int i = 0; i < labels.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            p.add(new JLabel(labels[i]), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            p.add(fields[i], c);
        }
        // The build button goes in the row after the last field, right-aligned in the field
        // column.
        c.gridy = labels.length;
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        p.add(jButton1, c);
        add(p, BorderLayout.NORTH);
        jTextArea1.setEditable(false);
        add(new JScrollPane(jTextArea1), BorderLayout.CENTER);
    }

    /** fills the source tables with the names the chosen plug-in asks for */
    private void setTablesNeeded() {
        // The plug-in is loaded on every selection change. If it cannot be loaded or names no
        // tables, the field keeps its previous text.
        StandFactory sf = engine.getStandFactoryPluginLoader().loadPlugin(jComboBox1.getSelectedItem().toString());
        if (sf != null && sf.getTablesNeeded() != null) {
            jTextField1.setText(String.join(",", sf.getTablesNeeded()));
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jComboBox1) {
            setTablesNeeded();
        } else if (e.getSource() == jButton2 && jComboBox1.getSelectedItem() != null) {
            // The info text is expected at <program folder>/plugin/<plug-in name>.txt.
            String s = System.getProperty("file.separator");
            new PluginDescription(engine.programpath + s + "plugin" + s + jComboBox1.getSelectedItem() + ".txt").showInfo(this);
        } else if (e.getSource() == jButton1) {
            // The name is lowercased before any check. "Neu 1" is rejected for its space, and
            // "Test" becomes "test", which is rejected if "test" is already a variant.
            String variant = jTextField5.getText().trim().toLowerCase();
            if (engine.sourcecon == null || jComboBox1.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this, "Kein Projekt oder kein Plug-In gewählt.", "Bestände generieren", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (variant.isEmpty() || variant.contains(" ") || (engine.allVariants != null && engine.allVariants.contains(variant))) {
                JOptionPane.showMessageDialog(this, "Der vergebene Variantenname ist ungültig!", "Bestände generieren", JOptionPane.ERROR_MESSAGE);
                return;
            }
            final String plugin = jComboBox1.getSelectedItem().toString();
            // Splits on commas together with any surrounding blanks, so "a , b" gives ["a", "b"].
            // An empty field gives one empty table name.
            final String[] tables = jTextField1.getText().trim().split("\\s*,\\s*");
            final String idcol = jTextField2.getText().trim();
            final double size;
            try {
                // A decimal comma is accepted, so "0,5" gives 0.5. Only unparsable text is
                // rejected, and no range is checked.
                size = Double.parseDouble(jTextField3.getText().trim().replace(',', '.'));
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "Die Modellbestandsgröße ist ungültig!", "Bestände generieren", JOptionPane.ERROR_MESSAGE);
                return;
            }
            final String region = jTextField4.getText().trim();
            final boolean correctdg = jCheckBox1.isSelected();
            // All form values are copied into final locals before the task is built, so editing
            // the form during the run does not affect it.
            mf.addProcess(new DefaultTask("Bestände generieren (" + plugin + ")...") {
                @Override
                public void run() {
                    buildStands(plugin, tables, idcol, size, region, correctdg, variant);
                }
            }, false);
        }
    }

    /**
     * builds the stands into st_/tr_ of the new variant (or the variants the plug-in names),
     * registers each variant that holds stands in the project and reloads the project
     *
     * @return number of stands in the new variants
     */
    int buildStands(String plugin, String[] tables, String idcol, double size, String region, boolean correctdg, String variant) {
        // The plug-in is loaded afresh for each build, separately from the instance used to fill
        // the table field.
        StandFactory sf = engine.getStandFactoryPluginLoader().loadPlugin(plugin);
        if (sf == null) {
            log("Plug-In " + plugin + " konnte nicht geladen werden.");
            return 0;
        }
        long start = System.currentTimeMillis();
        log("Generiere Variante " + variant + " mit " + plugin + " aus " + Arrays.toString(tables) + "...");
        // initFactory must come before buildStands. It hands the plug-in the project connection,
        // the stand queries, the model size and region, the dg flag and the engine's model
        // settings.
        sf.initFactory(engine.sourcecon, engine.sq, size, region, correctdg, engine.mdm);
        // The scanner is started before buildStands blocks this thread so that it can follow the
        // factory's progress, and it is stopped as soon as the build returns.
        StandBuilderProgressScanner sc = new StandBuilderProgressScanner(sf, true);
        sc.start();
        // The plug-in returns the names of the variants it wrote, which need not be just the
        // requested name.
        String[] result = sf.buildStands(variant, tables, idcol);
        sc.stopScanner();

        BasicQueries bq = engine.getBasicQueries();
        int n = 0;
        // A null result is treated as an empty list, so the method logs 0 stands and returns 0.
        for (String v : result != null ? result : new String[0]) {
            // Stands are counted as rows of st_<variant>. A null name or a missing table counts 0,
            // and such a variant is neither added to n nor registered.
            int k = v != null && bq.existsTable("st_" + v)
                    ? ((Number) bq.getSingleDataByStatement("SELECT count(*) FROM st_" + v)).intValue() : 0;
            if (k > 0) {
                n += k;
                // For each variant that received stands, the variants tree table is prepared and a
                // node is added, described by the plug-in, its tables and the build time.
                ProjectQueries pq = new ProjectQueries(engine.sourcecon);
                pq.makeTableVariantsTree();
                pq.addNode(v, "no", 1, 1, "Plug-In " + plugin + " (" + String.join(",", tables) + "), " + new Date());
            }
        }
        // Elapsed time is shown in whole seconds by integer division, so 2500 ms shows as "2 s".
        log(n + " Bestände generiert (" + (System.currentTimeMillis() - start) / 1000 + " s). Ergebnis: " + Arrays.toString(result));
        if (n > 0 && mf != null && mf.getContentPanelSWAP() != null) {
            // The project reload is requested on the event thread by sending the content panel the
            // command "p6". This happens only when at least one stand was built.
            SwingUtilities.invokeLater(() -> mf.getContentPanelSWAP().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "p6")));
        }
        return n;
    }

    private void log(String txt) {
        // Appends on the event thread, because log is called from the task's thread during
        // buildStands.
        SwingUtilities.invokeLater(() -> jTextArea1.append(txt + "\n"));
        if (mf != null) {
            mf.setStatusText(txt);
        }
    }
}
