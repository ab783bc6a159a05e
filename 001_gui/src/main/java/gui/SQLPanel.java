/*
 * Provides a panel for writing and running SQL against the engine's database. The left side lists
 * tables, the columns of the selected table and the functions the driver reports. The right side
 * holds a syntax-highlighted editor, the saved queries taken from the project data, and result
 * tabs. Double clicks and Tab completion put names into the editor, and five buttons run the
 * statement, open find/replace, clear the editor, load a saved query or remove saved queries.
 * startSQL hands the statement to a task on the main frame; on success that task adds a result tab
 * and may store the query in the project. setProjectData must run before any saved query is stored
 * or removed, because pd stays null until then.
 */
package gui;

import Database.BasicQueries;
import Database.NameTypePair;

import com.Ostermiller.Syntax.HighlightedDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import swap.ProjectData;
import swap.WPEngine;

import tasks.DefaultTask;

/**
 * A single actionPerformed serves all five buttons, telling them apart by comparing the event
 * source with each button field.
 */
public class SQLPanel extends JPanel implements ActionListener {

    //~ Instance fields ----------------------------------------------------------------------------
    private final WPEngine engine;
    private MouseAdapter mouseadapter;
    private ProjectData pd;
    private final MainFrameInterface mf;
    /**
     * Position in equal_s of the completion now shown; it is set to -1 when a new candidate list
     * is built, so the first Tab shows element 0.
     */
    private int index = -1;
    /**
     * Completion candidates for the current run of Tab presses: matching table names, or the
     * column names of a table.
     */
    private ArrayList<String> equal_s = new ArrayList<String>();
    /**
     * Last space-separated word of the editor text when the current completion run started.
     */
    private String last;
    /**
     * Text kept in front of each candidate: the earlier words for table completion, or the whole
     * trimmed text for column completion.
     */
    private String newt;
    /**
     * True while the previous key pressed in the editor was Tab, so further Tabs cycle through the
     * stored candidates instead of reading the text again.
     */
    private boolean l_k_t = false;
    private boolean istable = true;
    /**
     * Counts successful executions and numbers the result tabs "SQL 1", "SQL 2" and so on.
     */
    private int n_done = 0;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JButton jButton5;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JList<NameTypePair> jList1;
    private JList<String> jList2;
    private JList<String> jList3;
    private JList<String> jList4;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JPanel jPanel13;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JPanel jPanel9;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane4;
    private JScrollPane jScrollPane5;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    private JTabbedPane jTabbedPane1;
    private JTextPane jTextPane1;
    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates new form SQLPanel
     *
     * @param wpEngine
     * @param mf
     */
    public SQLPanel(WPEngine wpEngine, MainFrameInterface mf) {
        this.mf = mf;
        initComponents();

        // The highlighting document replaces the pane's default document; initComponents puts no
        // text in the editor, so nothing is lost here.
        HighlightedDocument hld = new HighlightedDocument();
        hld.setHighlightStyle(HighlightedDocument.SQL_STYLE);
        jTextPane1.setDocument(hld);
        // engine is assigned only after initComponents, which is fine because the listeners
        // registered there read it only when events arrive.
        engine = wpEngine;
        // Weight 0.5 shares any extra width equally between the left lists and the editor/results
        // side.
        jSplitPane1.setResizeWeight(0.5);

        initListeners();
    }

    private void initListeners() {
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton3.addActionListener(this);
        jButton4.addActionListener(this);
        jButton5.addActionListener(this);

        // One adapter serves all four lists and sends each click to a handler chosen by the event
        // source.
        mouseadapter = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                Object source = evt.getSource();
                if (source == jList1) {
                    fieldsListMouseClicked(evt);
                } else if (source == jList2) {
                    tablesListMouseClicked(evt);
                } else if (source == jList3) {
                    oldsqlListMouseClicked(evt);
                } else if (source == jList4) {
                    funcListMouseClicked(evt);
                }
            }
        };
        jList1.addMouseListener(mouseadapter);
        jList2.addMouseListener(mouseadapter);
        jList3.addMouseListener(mouseadapter);
        jList4.addMouseListener(mouseadapter);
    }

    /**
     * Kurzmethode, um alte SQL-Abfragen zu behandeln.
     *
     * @param pd
     */
    public void setProjectData(ProjectData pd) {
        this.pd = pd;
        // The list receives a copy as an array, so every later change to pd.sqllist must be
        // followed by another setListData call, as actionPerformed and startSQL do.
        jList3.setListData(pd.sqllist.toArray(new String[0]));
    }

    /**
     * Setzt die Tabellennamen neu.
     */
    public void updateTables() {
        jList2.setListData(engine.getBasicQueries().getTables().toArray(new String[0]));
        try {
            // JDBC metadata returns the function names as comma-separated strings. String
            // functions come first and numeric functions after them, so "LENGTH,UPPER" and "ABS"
            // become [LENGTH, UPPER, ABS].
            String[] sf = engine.sourcecon.getMetaData().getStringFunctions().split(",");
            String[] nf = engine.sourcecon.getMetaData().getNumericFunctions().split(",");
            String[] all = new String[sf.length + nf.length];
            System.arraycopy(sf, 0, all, 0, sf.length);
            for (int i = sf.length; i < sf.length + nf.length; i++) {
                all[i] = nf[i - sf.length];
            }
            jList4.setListData(all);
        } catch (SQLException ex) {
            Logger.getLogger(SQLPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Setzt Feldnamen neu
     */
    public void updateFields() {
        // The field list is emptied whenever no table is selected or the selected table no longer
        // exists.
        if (!jList2.isSelectionEmpty()) {
            String table = jList2.getSelectedValue().toString();
            if (table != null) {
                BasicQueries bq = engine.getBasicQueries();
                if (bq.existsTable(table)) {
                    jList1.setListData(bq.getColNamesAndTypes(table).toArray(new NameTypePair[0]));
                } else {
                    jList1.setListData(new NameTypePair[0]);
                }
            } else {
                jList1.setListData(new NameTypePair[0]);
            }
        } else {
            jList1.setListData(new NameTypePair[0]);
        }
    }

    /**
     * Ist die JList mit den gespeicherten SQL-Abfragen
     *
     * @return
     */
    public JList getSQLList() {
        return jList3;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel2 = new JPanel();
        jSplitPane1 = new JSplitPane();
        jPanel5 = new JPanel();
        jPanel8 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jList2 = new JList<String>();
        jPanel9 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jList1 = new JList<NameTypePair>();
        jPanel13 = new JPanel();
        jScrollPane5 = new JScrollPane();
        jList4 = new JList<String>();
        jPanel3 = new JPanel();
        jSplitPane2 = new JSplitPane();
        jPanel4 = new JPanel();
        jPanel10 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTextPane1 = new JTextPane();
        jPanel6 = new JPanel();
        jCheckBox2 = new JCheckBox();
        jButton1 = new JButton();
        jButton4 = new JButton();
        jButton5 = new JButton();
        jPanel11 = new JPanel();
        jScrollPane4 = new JScrollPane();
        jList3 = new JList<String>();
        jPanel12 = new JPanel();
        jButton3 = new JButton();
        jButton2 = new JButton();
        jCheckBox1 = new JCheckBox();
        jPanel7 = new JPanel();
        jTabbedPane1 = new JTabbedPane();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 3, 3));
        setLayout(new BorderLayout());

        jPanel2.setLayout(new BorderLayout());

        jSplitPane1.setBorder(null);

        jPanel5.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jPanel5.setLayout(new GridLayout(3, 1));

        jPanel8.setBorder(BorderFactory.createTitledBorder("Tabellen"));
        jPanel8.setLayout(new BorderLayout());

        jScrollPane3.setPreferredSize(new Dimension(100, 130));

        // Single selection ensures updateFields always works on exactly one table.
        jList2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList2.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent evt) {
                jList2ValueChanged(evt);
            }
        });
        jList2.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jList2KeyPressed(evt);
            }
        });
        jScrollPane3.setViewportView(jList2);

        jPanel8.add(jScrollPane3, BorderLayout.CENTER);

        jPanel5.add(jPanel8);

        jPanel9.setBorder(BorderFactory.createTitledBorder("Felder"));
        jPanel9.setLayout(new BorderLayout());

        jScrollPane2.setPreferredSize(new Dimension(180, 130));

        jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane2.setViewportView(jList1);

        jPanel9.add(jScrollPane2, BorderLayout.CENTER);

        jPanel5.add(jPanel9);

        // Fills with the driver's string and numeric function names in updateTables.
        jPanel13.setBorder(BorderFactory.createTitledBorder("Unterstützte Funktionen"));
        jPanel13.setLayout(new BorderLayout());

        jScrollPane5.setViewportView(jList4);

        jPanel13.add(jScrollPane5, BorderLayout.CENTER);

        jPanel5.add(jPanel13);

        jSplitPane1.setLeftComponent(jPanel5);

        jPanel3.setLayout(new BorderLayout());

        jSplitPane2.setBorder(null);
        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);
        jSplitPane2.setResizeWeight(0.5);

        jPanel4.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        jPanel4.setLayout(new BorderLayout());

        jPanel10.setBorder(BorderFactory.createTitledBorder("SQL-Statement"));
        jPanel10.setLayout(new BorderLayout());

        jScrollPane1.setPreferredSize(new Dimension(8, 100));

        // Tab in the editor triggers completion of table or column names; see
        // jTextPane1KeyPressed.
        jTextPane1.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                jTextPane1KeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTextPane1);

        jPanel10.add(jScrollPane1, BorderLayout.CENTER);

        jCheckBox2.setText("speichern");
        jPanel6.add(jCheckBox2);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/images/icons/play.png"))); // NOI18N
        jButton1.setText("ausführen");
        jPanel6.add(jButton1);

        jButton4.setIcon(new ImageIcon(getClass().getResource("/images/icons/replace.png"))); // NOI18N
        jButton4.setText("ersetzen");
        jPanel6.add(jButton4);

        jButton5.setIcon(new ImageIcon(getClass().getResource("/images/icons/remove.png"))); // NOI18N
        jButton5.setText("löschen");
        jPanel6.add(jButton5);

        jPanel10.add(jPanel6, BorderLayout.SOUTH);

        jPanel4.add(jPanel10, BorderLayout.CENTER);

        jPanel11.setBorder(BorderFactory.createTitledBorder("gespeicherte Abfragen"));
        jPanel11.setLayout(new BorderLayout());

        jScrollPane4.setPreferredSize(new Dimension(258, 100));

        jList3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jList3.setToolTipText("Doppelklicken, um die Abfrage zu übernehmen");
        jScrollPane4.setViewportView(jList3);

        jPanel11.add(jScrollPane4, BorderLayout.CENTER);

        jPanel12.setLayout(new GridBagLayout());

        // Up-arrow button: copies the selected saved query into the editor.
        jButton3.setIcon(new ImageIcon(getClass().getResource("/images/icons/a_up.png"))); // NOI18N
        jButton3.setMargin(new Insets(2, 2, 2, 2));
        jPanel12.add(jButton3, new GridBagConstraints());

        // Remove button: deletes the selected saved query, or every saved query when "Alle" is
        // checked.
        jButton2.setIcon(new ImageIcon(getClass().getResource("/images/icons/remove.png"))); // NOI18N
        jButton2.setMargin(new Insets(2, 2, 2, 2));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        jPanel12.add(jButton2, gridBagConstraints);

        jCheckBox1.setText("Alle");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        jPanel12.add(jCheckBox1, gridBagConstraints);

        jPanel11.add(jPanel12, BorderLayout.EAST);

        jPanel4.add(jPanel11, BorderLayout.PAGE_END);

        jSplitPane2.setTopComponent(jPanel4);

        jPanel7.setBorder(BorderFactory.createTitledBorder("Ergebnisse"));
        jPanel7.setLayout(new BorderLayout());
        jPanel7.add(jTabbedPane1, BorderLayout.CENTER);

        jSplitPane2.setBottomComponent(jPanel7);

        jPanel3.add(jSplitPane2, BorderLayout.CENTER);

        jSplitPane1.setRightComponent(jPanel3);

        jPanel2.add(jSplitPane1, BorderLayout.CENTER);

        add(jPanel2, BorderLayout.CENTER);
    }

    private void jList2ValueChanged(ListSelectionEvent evt) {
        // Intermediate events during a mouse drag are skipped, so fields are loaded once per final
        // selection.
        if (!evt.getValueIsAdjusting()) {
            updateFields();
        }
    }

    /**
     * Tab-Vervollständigung: Tabellennamen bzw. nach "tabelle." die Spaltennamen durchlaufen.
     */
    private void jTextPane1KeyPressed(KeyEvent evt) {
        // Example: text "SELECT * FROM cu" with tables customers and cust_old gives last "cu",
        // newt "SELECT * FROM " and candidates [customers, cust_old]. The first Tab shows
        // customers, the second cust_old, and the third wraps back to customers.
        if (evt.getKeyCode() == KeyEvent.VK_TAB) {
            int n = jList2.getModel().getSize();

            // Candidates are rebuilt only on the first Tab of a run, because the text set while
            // cycling must not be taken as a new prefix.
            if (!l_k_t) {
                // The text is split on single spaces only, so a word after a line break stays
                // joined to the text before it in the last token.
                String[] split = jTextPane1.getText().trim().split(" ");
                last = split[split.length - 1].trim();
                newt = "";
                equal_s.clear();
                // A word ending in "." such as "orders." switches to column completion. The dot is
                // removed to get the table name, and the candidates are added after the full text,
                // giving for example "SELECT orders.id".
                if (!last.endsWith(".")) {
                    for (int i = 0; i < split.length - 1; i++) {
                        newt += split[i] + " ";
                    }
                    for (int i = 0; i < n; i++) {
                        String le = jList2.getModel().getElementAt(i).toString();
                        if (le.trim().startsWith(last)) {
                            equal_s.add(le);
                        }
                    }
                    istable = true;
                } else {
                    newt = jTextPane1.getText().trim();
                    BasicQueries bq = engine.getBasicQueries();
                    equal_s = bq.getColNames(last.replace(".", ""));
                    istable = false;
                }
                index = -1;
            }
            // Each Tab moves to the next candidate and wraps to 0 after the last one.
            index++;
            if (index > equal_s.size() - 1) {
                index = 0;
            }

            // With no candidates the editor text is left unchanged.
            if (equal_s.size() > 0) {
                jTextPane1.setText(newt + equal_s.get(index));
            }

            evt.consume();

            // Any other key clears the flag, so the next Tab reads the edited text again.
            l_k_t = true;
        } else {
            l_k_t = false;
        }
    }

    private void jList2KeyPressed(KeyEvent evt) {
        System.out.println("key typed: " + evt);

        // Delete on a selected table replaces the editor content with a DROP TABLE statement for
        // it and runs it at once. The table name is concatenated as it appears in the list.
        if (evt.getKeyCode() == KeyEvent.VK_DELETE && jList2.getSelectedValue() != null) {
            String seltab = jList2.getSelectedValue().toString();

            String sql = "DROP TABLE " + seltab;

            jTextPane1.setText(sql);
            startSQL();
        }
    }

    private void funcListMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2 && jList4.getSelectedValue() != null) {
            insertInEditor(jList4.getSelectedValue().toString());
        }
    }

    private void tablesListMouseClicked(MouseEvent evt) {

        if (evt.getClickCount() == 2 && jList2.getSelectedValue() != null) {
            insertInEditor(jList2.getSelectedValue().toString());
        }
    }

    private void fieldsListMouseClicked(MouseEvent evt) {

        if (evt.getClickCount() == 2) {
            NameTypePair pair = jList1.getSelectedValue();
            if (pair != null) {
                // Only the column name is inserted, not its type.
                insertInEditor(pair.getName());
            }
        }
    }

    private void oldsqlListMouseClicked(MouseEvent evt) {

        if (evt.getClickCount() == 2 && jList3.getSelectedValue() != null) {
            jTextPane1.setText(jList3.getSelectedValue().toString());
        }
    }

    public void setEditorText(String txt) {
        jTextPane1.setText(txt);
    }

    private void insertInEditor(String txt) {
        // Selected text is replaced. Otherwise the text is inserted at the caret, so "SELECT  FROM
        // t" with caret 7 and "id" becomes "SELECT id FROM t".
        if (jTextPane1.getSelectedText() != null) {
            jTextPane1.replaceSelection(txt);
        } else {
            String oldtxt = jTextPane1.getText();
            int cp = jTextPane1.getCaretPosition();
            String before = oldtxt.substring(0, cp);
            String after = "";
            if (cp < oldtxt.length()) {
                after = oldtxt.substring(cp, oldtxt.length());
            }
            jTextPane1.setText(before + txt + after);
        }
        // Focus goes back to the editor after a double click on one of the lists.
        jTextPane1.requestFocus();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == jButton1) {
            startSQL();
        } else if (o == jButton4) {
            // The root component is cast to JFrame, so this branch expects the panel to sit inside
            // a JFrame.
            JFrame frame = (JFrame) SwingUtilities.getRoot(this);
            FindReplaceDialog frdialog = new FindReplaceDialog(frame, true, jTextPane1.getText());

            // The dialog is created modal, so this call returns only after it is closed. Its
            // result replaces the whole editor text unless it is null or the text "null" in any
            // case.
            String replace = frdialog.showSearchReplaceDialog(jTextPane1.getSelectedText());
            if (replace != null && replace.compareToIgnoreCase("null") != 0) {
                jTextPane1.setText(replace);
            }
        } else if (o == jButton2) {
            if (jCheckBox1.isSelected()) {
                // Each change to the saved queries sets pd.changed and calls pd.save(), then
                // rebuilds the list from pd.sqllist.
                pd.sqllist.clear();
                jList3.setListData(pd.sqllist.toArray(new String[0]));
                pd.changed = true;
                pd.save();
            } else {
                if (jList3.getSelectedIndex() != -1) {
                    // remove(Object) deletes the first entry equal to the selected text.
                    pd.sqllist.remove(jList3.getSelectedValue().toString());
                    jList3.setListData(pd.sqllist.toArray(new String[0]));
                    pd.changed = true;
                    pd.save();
                }
            }
        } else if (o == jButton3) {
            if (jList3.getSelectedIndex() != -1) {
                jTextPane1.setText(jList3.getSelectedValue().toString());
            }
        } else if (o == jButton5) {
            jTextPane1.setText("");
        }
    }

    /**
     * Führt das SQL-Statement aus.
     */
    private void startSQL() {
        // The panel is kept in a local variable so the anonymous task can hand it to DataPanel.
        SQLPanel sp = this;
        // The work runs as a task registered with the main frame; the editor text is read from
        // within run().
        DefaultTask task = new DefaultTask("führe SQL aus...") {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                DataPanel dp = new DataPanel(engine, true, mf, sp);
                // setData runs the statement and reports success; on failure no tab is added and
                // nothing is saved.
                boolean sqlok = dp.setData(jTextPane1.getText());
                if (sqlok) {
                    // A statement that DataPanel reports as deleting, such as the DROP TABLE from
                    // the Delete key, refreshes the table and function lists.
                    if (dp.wasDeleteSQL()) {
                        updateTables();
                    }
                    // The trimmed statement is saved only when "speichern" is checked and the same
                    // trimmed text is not already stored, so saved queries hold no duplicates.
                    if (jCheckBox2.isSelected() && !pd.sqllist.contains(jTextPane1.getText().trim())) {
                        pd.sqllist.add(jTextPane1.getText().trim());
                        jList3.setListData(pd.sqllist.toArray(new String[pd.sqllist.size()]));
                        pd.changed = true;
                        pd.save();
                    }
                    String sqlshort = jTextPane1.getText().trim();
                    // Titles are shortened to 50 characters plus "[...]": a 60-character statement
                    // shows its first 50 characters.
                    if (sqlshort.length() > 50) {
                        sqlshort = sqlshort.substring(0, 50) + "[...]";
                    }
                    // The elapsed time covers building the DataPanel, running the statement and
                    // any saving, not only the database call.
                    t = System.currentTimeMillis() - t;
                    dp.setTitle(sqlshort + " (" + t + " ms Laufzeit)");

                    n_done++;
                    jTabbedPane1.addTab("SQL " + n_done, dp);
                }
            }
        };
        mf.addProcess(task, false);
    }
}
