/*
 * Builds a form with the run settings and options and, outside the light version, the WASIM and
 * distributed-run panels. Plain getters return the values, parsing the text fields each time they
 * are called. The panel itself only handles the parameter file chooser; the start and parameter
 * buttons carry action commands for a listener registered outside this class. Numeric getters
 * throw NumberFormatException when their field is empty or not a number, so the caller must read
 * them where that exception is handled.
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import swap.WPEngine;

/**
 * Settings of a simulation run of the actual variant (Simulation > starten). The content panel
 * reads them through the getters when the run starts; jButton3 sends "startsim", jButton1
 * "simparam" (shows the parameter panel). getType: 0 with the parameters taken over in the
 * parameter panel, 1 with a parameter file, 2 by the treatment groups of the metadata, 3 automatic
 * treatment, 4 standard treatment of a treatment database.
 */
public class StartSimPanel extends JPanel implements ActionListener {

    /**
     * Indexed by the selection of jComboBox2, so its order must match the combo's items: keiner
     * gives null, followed by the three service clients in item order.
     */
    private static final String[] WSCLIENTS = {null, "webservice.TreeHeightServiceClient",
        "webservice.HeightCurveWpkskwClient", "webservice.HeightCurveWpkskwRelativeClient"};

    /**
     * @param engine engine of the program (program folder for the default treatment database)
     * @param withR R is available (not used by the run settings)
     * @param islightv light version: WASIM and the distributed run are not offered
     */
    public StartSimPanel(WPEngine engine, boolean withR, boolean islightv) {
        // Defaults: threads equal the number of processors, and the buffer is 3 per processor but
        // at least 40, e.g. 8 processors give 24 and so 40, while 16 give 48.
        initComponents();
        int n = Runtime.getRuntime().availableProcessors();
        jTextField5.setText(Integer.toString(n));
        jTextField6.setText(Integer.toString(Math.max(40, n * 3)));
        // The default treatment database lies below the program folder, with the path parts joined
        // by engine.s.
        jTextField12.setText(engine.programpath + engine.s + "ModellData" + engine.s + "wpengine_hsql");
        // jPanel4 holds the WASIM and distributed panels. In the light version it is hidden, its
        // check boxes stay unticked as created, and their getters return false.
        jPanel4.setVisible(!islightv);
    }

    public void setActualVariant(String v) {
        // null shows the same placeholder text as at start.
        jLabel2.setText(v == null ? "keine Variante ausgewählt" : v);
    }

    public String getNewName() {
        return jTextField1.getText().trim();
    }

    /**
     * The text is trimmed before parsing, e.g. " 10 " gives 10, while empty text throws
     * NumberFormatException.
     */
    public int getSimYears() {
        return Integer.parseInt(jTextField2.getText().trim());
    }

    /**
     * Double.parseDouble needs a dot as decimal separator: "1.5" works, "1,5" throws.
     */
    public double getTreatmentFactor() {
        return Double.parseDouble(jTextField7.getText().trim());
    }

    /**
     * Read on each call, so edits after start-up are taken; the constructor's default depends on
     * the processor count.
     */
    public int getBufferSize() {
        return Integer.parseInt(jTextField6.getText().trim());
    }

    public int getNThreads() {
        return Integer.parseInt(jTextField5.getText().trim());
    }

    /**
     * The value follows the item order set in initComponents; reordering the items changes the
     * meaning of every value.
     */
    public int getType() {
        return jComboBox1.getSelectedIndex();
    }

    public String getParamPath() {
        return jTextField3.getText().trim();
    }

    public boolean getSaveFoE() {
        return jCheckBox9.isSelected();
    }

    public boolean getIgnoreParam() {
        return jCheckBox3.isSelected();
    }

    public boolean isUntilActivated() {
        return jCheckBox1.isSelected();
    }

    public boolean isFixOutActivated() {
        return jCheckBox2.isSelected();
    }

    public boolean isWASIMActivated() {
        return jCheckBox12.isSelected();
    }

    public boolean isBugActivated() {
        return jCheckBox4.isSelected();
    }

    public boolean getValuate() {
        return jCheckBox6.isSelected();
    }

    public boolean getMortA() {
        return jCheckBox5.isSelected();
    }

    public boolean getSaveIndices() {
        return jCheckBox8.isSelected();
    }

    public boolean getSaveExeguity() {
        return jCheckBox10.isSelected();
    }

    public boolean isSplitting5Activated() {
        return jCheckBox7.isSelected();
    }

    /**
     * @return class name of the tree height service client, null without service
     */
    public String getUseWSClientClass() {
        // Only the class name is returned as text; loading the class is left to the caller.
        return WSCLIENTS[jComboBox2.getSelectedIndex()];
    }

    public String getWASIMPath() {
        return jTextField8.getText().trim();
    }

    public String getWASIMSuffix() {
        return jTextField9.getText().trim();
    }

    public boolean isServer() {
        return jCheckBox13.isSelected();
    }

    public int getPort() {
        // The port text is parsed on each call; its default is 4444.
        return Integer.parseInt(jTextField10.getText().trim());
    }

    public boolean useDistributed() {
        return jCheckBox11.isSelected();
    }

    public String getHost() {
        return jTextField11.getText().trim();
    }

    public boolean getWASIMOnServer() {
        return jCheckBox14.isSelected();
    }

    public String getAutoSzenario() {
        return jTextField14.getText().trim();
    }

    public String getAutoClimaticSzenario() {
        return jTextField15.getText().trim();
    }

    public String getSelStd() {
        return jTextField12.getText().trim();
    }

    public String getSelStdCounty() {
        return jTextField13.getText().trim();
    }

    /**
     * jButton2 chooses the parameter file
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The chooser starts in the folder of the current path. With empty text getParentFile is
        // null, and JFileChooser opens its default directory.
        JFileChooser fc = new JFileChooser(new File(getParamPath()).getParentFile());
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
            @Override
            public boolean accept(File f) {
                // Directories stay visible for navigation, and files match .xml in any letter
                // case.
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
            }

            @Override
            public String getDescription() {
                return "XML-Dateien (XML)";
            }
        });
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            jTextField3.setText(fc.getSelectedFile().getAbsolutePath());
            // Choosing a file also switches the treatment to index 1, the parameter file mode.
            jComboBox1.setSelectedIndex(1);
        }
    }

    private static JPanel form(String title) {
        // Zero rows means as many rows as needed, in two columns. Each addField call fills one
        // label cell and one component cell, so rows appear in call order.
        JPanel p = new JPanel(new GridLayout(0, 2, 4, 2));
        p.setBorder(BorderFactory.createTitledBorder(title));
        return p;
    }

    private static void addField(JPanel p, String label, Component c) {
        // The label always comes first, keeping it in the left column of a two-column grid.
        p.add(new JLabel(label));
        p.add(c);
    }

    private void initComponents() {
        jLabel1 = new JLabel("Simulation");
        jLabel2 = new JLabel("keine Variante ausgewählt");
        jComboBox1 = new JComboBox<>(new String[]{"mit übernommenen Parametern", "mit Parameterdatei",
            "nach Behandlungsgruppen (Metadaten)", "automatische Behandlung", "Standardbehandlung (Datenbank)"});
        jComboBox2 = new JComboBox<>(new String[]{"keiner", "Baumhöhen-Dienst", "Höhenkurven-Dienst", "Höhenkurven-Dienst (relativ)"});
        jTextField1 = new JTextField("neu");
        jTextField2 = new JTextField("10");
        jTextField3 = new JTextField();
        jTextField5 = new JTextField();
        jTextField6 = new JTextField();
        jTextField7 = new JTextField("1.0");
        jTextField8 = new JTextField();
        jTextField9 = new JTextField();
        jTextField10 = new JTextField("4444");
        jTextField11 = new JTextField("localhost");
        jTextField12 = new JTextField();
        jTextField13 = new JTextField("Niedersachsen");
        jTextField14 = new JTextField("s1");
        jTextField15 = new JTextField("k1");
        jCheckBox1 = new JCheckBox("bis Jahr simulieren");
        jCheckBox2 = new JCheckBox("Fixout");
        jCheckBox3 = new JCheckBox("ohne Parameter (Fixout)");
        jCheckBox4 = new JCheckBox("Borkenkäfer");
        jCheckBox5 = new JCheckBox("Altersmortalität");
        jCheckBox6 = new JCheckBox("Bewertung");
        jCheckBox7 = new JCheckBox("in 5-Jahres-Schritten");
        jCheckBox8 = new JCheckBox("Indizes speichern");
        jCheckBox9 = new JCheckBox("FoE speichern");
        jCheckBox10 = new JCheckBox("Exiguität speichern");
        jCheckBox11 = new JCheckBox("verteilt rechnen");
        jCheckBox12 = new JCheckBox("WASIM");
        jCheckBox13 = new JCheckBox("Server");
        jCheckBox14 = new JCheckBox("WASIM auf dem Server");
        jButton1 = new JButton("Parameter...");
        jButton2 = new JButton("...");
        jButton3 = new JButton("starten");
        // One row with two columns, one for the WASIM panel and one for the distributed panel.
        jPanel4 = new JPanel(new GridLayout(1, 2));

        setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 3));
        setOpaque(false);
        setLayout(new BorderLayout());
        // Style 1 is bold, at 11 point.
        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel1.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        add(jLabel1, BorderLayout.NORTH);

        JPanel content = new JPanel();
        content.setLayout(new javax.swing.BoxLayout(content, javax.swing.BoxLayout.Y_AXIS));
        JPanel run = form("Lauf");
        addField(run, "Ausgangsvariante", jLabel2);
        addField(run, "neue Variante", jTextField1);
        addField(run, "Jahre", jTextField2);
        addField(run, "Behandlung", jComboBox1);
        // The parameter file field takes the remaining width, and the chooser button sits at its
        // right end.
        JPanel pf = new JPanel(new BorderLayout());
        pf.add(jTextField3, BorderLayout.CENTER);
        pf.add(jButton2, BorderLayout.EAST);
        addField(run, "Parameterdatei", pf);
        addField(run, "Behandlungsdatenbank", jTextField12);
        addField(run, "Landkreis/Land", jTextField13);
        addField(run, "Szenario (automatisch)", jTextField14);
        addField(run, "Klimaszenario (automatisch)", jTextField15);
        addField(run, "Eingriffsstärke (Faktor)", jTextField7);
        addField(run, "Höhendienst", jComboBox2);
        addField(run, "Threads", jTextField5);
        addField(run, "Puffergröße", jTextField6);
        content.add(run);

        // Three columns: the ten check boxes fill three full rows plus one row with a single box.
        JPanel options = new JPanel(new GridLayout(0, 3, 4, 2));
        options.setBorder(BorderFactory.createTitledBorder("Optionen"));
        for (JCheckBox cb : new JCheckBox[]{jCheckBox1, jCheckBox2, jCheckBox3, jCheckBox4, jCheckBox5, jCheckBox6,
            jCheckBox7, jCheckBox8, jCheckBox9, jCheckBox10}) {
            options.add(cb);
        }
        content.add(options);

        JPanel wasim = form("WASIM");
        // An empty label keeps the check box in the right column, aligned with the fields below
        // it.
        addField(wasim, "", jCheckBox12);
        addField(wasim, "Pfad", jTextField8);
        addField(wasim, "Dateisuffix", jTextField9);
        JPanel dist = form("verteilte Simulation");
        addField(dist, "", jCheckBox11);
        addField(dist, "", jCheckBox13);
        addField(dist, "", jCheckBox14);
        addField(dist, "Host", jTextField11);
        addField(dist, "Port", jTextField10);
        // Each panel sits at NORTH of a wrapper, so it keeps its preferred height instead of
        // stretching to match the taller one in jPanel4's one-row grid.
        for (JPanel p : new JPanel[]{wasim, dist}) {
            JPanel top = new JPanel(new BorderLayout());
            top.add(p, BorderLayout.NORTH);
            jPanel4.add(top);
        }
        content.add(jPanel4);
        // The scroll pane keeps every field reachable when the panel is shorter than the form.
        add(new JScrollPane(content), BorderLayout.CENTER);

        // Only action commands are set on jButton1 and jButton3; the panel does not listen to them
        // itself.
        jButton1.setActionCommand("simparam");
        jButton3.setActionCommand("startsim");
        // jButton2 is the only source registered on this panel, which is why actionPerformed does
        // not check the event source.
        jButton2.addActionListener(this);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jButton1);
        buttons.add(jButton3);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Fields without private are reachable from other classes of the gui package.
     */
    JButton jButton1;
    private JButton jButton2;
    JButton jButton3;
    private JLabel jLabel1;
    private JLabel jLabel2;
    JComboBox<String> jComboBox1;
    private JComboBox<String> jComboBox2;
    JTextField jTextField1;
    JTextField jTextField2;
    JTextField jTextField3;
    private JTextField jTextField5;
    private JTextField jTextField6;
    private JTextField jTextField7;
    JTextField jTextField8;
    JTextField jTextField9;
    private JTextField jTextField10;
    private JTextField jTextField11;
    private JTextField jTextField12;
    private JTextField jTextField13;
    private JTextField jTextField14;
    private JTextField jTextField15;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    private JCheckBox jCheckBox5;
    private JCheckBox jCheckBox6;
    private JCheckBox jCheckBox7;
    private JCheckBox jCheckBox8;
    private JCheckBox jCheckBox9;
    private JCheckBox jCheckBox10;
    private JCheckBox jCheckBox11;
    private JCheckBox jCheckBox12;
    private JCheckBox jCheckBox13;
    private JCheckBox jCheckBox14;
    private JPanel jPanel4;
}
