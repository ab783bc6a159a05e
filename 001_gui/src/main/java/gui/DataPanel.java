/*
 * A panel that runs one SQL text through a WPEngine and shows the result in a sortable table, with
 * a title label, a status line and buttons. setData is its core. It handles four kinds of text: a
 * for(...) template expanded over engine.allVariants, a plain select, a drop or delete that asks
 * for confirmation first, and any other statement, which runs without a result set. The last text
 * is kept in exec_sql so the refresh and editor buttons can reuse it. actionPerformed handles all
 * six buttons: fit columns, close the tab, hand the model to makeRDataFrame under the name in the
 * text field, save as a semicolon-separated file, re-run in a background task through the
 * MainFrameInterface, and copy the SQL into the SQLPanel.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import swap.WPEngine;

import tasks.DefaultTask;

import tools.FitTableColumnsAction;

public class DataPanel extends javax.swing.JPanel implements ActionListener {

    private final WPEngine engine;
    /**
     * Model shown in the table; null until the first setData, which always leaves a model in it
     * (an empty one for statements without rows or on failure).
     */
    private TableModel tm = null;
    /**
     * Text passed to the last setData, reused by the refresh button and the copy-to-editor button.
     */
    private String exec_sql;
    /**
     * Statement actually executed; for a for(...) template this is the expanded text, and it is
     * shown as the title tooltip.
     */
    private String native_sql;
    private final MainFrameInterface mf;
    /**
     * Set once a drop or delete was requested, even if the user cancelled, and never cleared; read
     * through wasDeleteSQL.
     */
    private boolean was_delete_sql = false;
    /**
     * Optional; when null the copy-to-editor button is removed in the constructor.
     */
    private SQLPanel sqlPanel;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JButton jButton5;
    private javax.swing.JButton jButton6;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable1;
    private javax.swing.JTextField jTextField1;

    /**
     * Components are built and wired first; afterwards the R transfer button is hidden when
     * engine.isROK() is false, the close-tab button is removed when the panel is not placed in a
     * tab, and the editor button is removed when there is no SQLPanel.
     */
    public DataPanel(WPEngine e, boolean istabbed, MainFrameInterface mf, SQLPanel sqlp) {
        this.sqlPanel = sqlp;
        this.engine = e;
        this.mf = mf;
        initComponents();
        initActions();
        if (engine.isROK() == false) {
            jButton3.setVisible(false);
        }

        if (istabbed == false) {
            jPanel5.remove(jButton2);
        }

        if(sqlPanel == null) {
            jPanel5.remove(jButton6);
        }

    }

    public DataPanel(WPEngine e, boolean istabbed, MainFrameInterface mf) {
        this(e, istabbed, mf, null);
    }

    /**
     * Ctrl plus the numeric-keypad plus key fits column widths while the table has focus; every
     * button reports to actionPerformed.
     */
    final void initActions() {
        jTable1.registerKeyboardAction(new FitTableColumnsAction(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ADD, InputEvent.CTRL_MASK),
                WHEN_FOCUSED);
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton3.addActionListener(this);
        jButton4.addActionListener(this);
        jButton5.addActionListener(this);
        jButton6.addActionListener(this);
    }

    /**
     * Turns a shell-style pattern into an anchored regex: * becomes .*, ? becomes ., the listed
     * regex metacharacters are escaped and everything else is copied; e.g. "v?_*" gives "^v._.*$",
     * so the pattern must cover the whole name.
     */
    private String wildcardToRegex(String wildcard) {
        StringBuilder s = new StringBuilder(wildcard.length());
        s.append('^');
        for (int i = 0, is = wildcard.length(); i < is; i++) {
            char c = wildcard.charAt(i);
            switch (c) {
                case '*':
                    s.append(".*");
                    break;
                case '?':
                    s.append(".");
                    break;
                // escape special regexp-characters
                case '(':
                case ')':
                case '[':
                case ']':
                case '$':
                case '^':
                case '.':
                case '{':
                case '}':
                case '|':
                case '\\':
                    s.append("\\");
                    s.append(c);
                    break;
                default:
                    s.append(c);
                    break;
            }
        }
        s.append('$');
        return (s.toString());
    }

    /**
     * True when any pattern in v matches all of s, false for an empty list; each pattern is
     * converted and compiled again on every call.
     */
    private boolean containsWildcard(ArrayList<String> v, String s) {
        for (String v1 : v) {
            if (Pattern.matches(wildcardToRegex(v1), s)) {
                return true;
            }
        }
        return false;
    }

    public boolean setData(String sql) {
        return setData(sql, null);
    }

    /**
     * Runs sql, puts the result into the table and returns whether it ran. The case is chosen from
     * the trimmed lower-case text: for(...) template, select, drop/delete with confirmation, or
     * any other statement. Errors are shown in a dialog and leave an empty model; a non-null title
     * replaces the default heading.
     */
    public boolean setData(String sql, String title) {

        exec_sql = sql;
        tm = null;

        
        // Set only when a row-returning query ran, so the status line is built from the row count
        // at the end.
        boolean selectq_done = false;
        String l3txt = "";
        String titletxt = "";
        boolean result = false;

        // kleingeschriebenes SQL für Vergleiche
        String sql_l = sql.toLowerCase();
        // The lowercase copy decides the statement type; the for(...) branch builds its
        // statement from the trimmed original text, so literals in that template keep their case.
        sql_l = sql_l.trim();
        String sql_t = sql.trim();

        ArrayList<String> dontuse = null;

        // Template forms: "for(all)" uses every variant, "for(all-p1-p2)" leaves out variants
        // matching any pattern, and "for(all#p1#p2)" keeps only matching ones. The text after the
        // first ")" is repeated once per variant with every "#" replaced by the variant name.
        if (sql_l.startsWith("for(")) {

            String sqls = "";

            int sel_type = 0;

            if (sql_l.startsWith("for(all)")) {
                sqls = sql_t.substring("for(all)".length());
            } else {

                if (sql_l.startsWith("for(all-")) {
                    sel_type = 0;
                    // Patterns are taken from the lower-case copy between the first separator and
                    // the first ")"; the template itself is cut from the original text after its
                    // first ")".
                    int index_m = sql_l.indexOf("-");
                    int index_b = sql_l.indexOf(")");
                    String ss = sql_l.substring(index_m + 1, index_b);
                    String[] du = ss.split("-");
                    dontuse = new ArrayList<>();
                    dontuse.addAll(Arrays.asList(du));
                    sqls = sql_t.substring(sql_t.indexOf(")") + 1);
                }

                if (sql_l.startsWith("for(all#")) {
                    sel_type = 1;
                    int index_m = sql_l.indexOf("#");
                    int index_b = sql_l.indexOf(")");
                    String ss = sql_l.substring(index_m + 1, index_b);
                    String[] du = ss.split("#");
                    dontuse = new ArrayList<>();
                    dontuse.addAll(Arrays.asList(du));
                    sqls = sql_t.substring(sql_t.indexOf(")") + 1);
                }

            }

            String sqlnew = "";
            int count = 0;
            // Example: variants {a1, b1, c2} and "for(all-*1)select x from #_t" skip a1 and b1 and
            // give "select x from c2_t".
            for (String allVariant : engine.allVariants) {

                if (dontuse != null) {
                    // sel_type 0 skips the variants that match, sel_type 1 skips the variants that
                    // do not.
                    if ((sel_type == 0) ? containsWildcard(dontuse, allVariant) : !containsWildcard(dontuse, allVariant)) {
                        continue;
                    }
                }
                
                if (count == 0) {
                    sqlnew = sqlnew + sqls.replace("#", allVariant);
                } else {
                    // A select template is joined with " union\n" into one query; other statements
                    // are joined with ";" and a new line, adding the ";" only when the text so far
                    // does not already end with one. If every variant is skipped, sqlnew stays
                    // empty.
                    if (sqlnew.trim().toLowerCase().startsWith("select")) {
                        sqlnew = sqlnew + " union\n" + sqls.replace("#", allVariant);
                    } else {
                        if (sqlnew.trim().endsWith(";")) {
                            sqlnew = sqlnew + "\n" + sqls.replace("#", allVariant);
                        } else {
                            sqlnew = sqlnew + ";\n" + sqls.replace("#", allVariant);
                        }
                    }
                }
                count++;
            }

            try {
                // A deleting template asks first and marks the panel, as a single statement does.
                String sqls_l = sqls.trim().toLowerCase();
                // The confirm dialog returns 0 for YES; NO, CANCEL or closing the dialog leaves
                // the statements unexecuted and result false.
                if (sqls_l.startsWith("drop") || sqls_l.startsWith("delete")) {
                    was_delete_sql = true;
                    tm = new DefaultTableModel();
                    if (JOptionPane.showConfirmDialog(this, "Sie beabsichtigen Daten zu löschen!\nAbfrage ausführen?") == 0) {
                        engine.getBasicQueries().executeSQL(sqlnew);
                        native_sql = sqlnew;
                        l3txt = "Abfrage ausgeführt. Abfrage liefert keine Datensätze.";
                        result = true;
                    } else {
                        l3txt = "Abfrage NICHT ausgeführt. Abfrage abgebrochen";
                    }
                } else {
                    // The expanded template is read as one table model, so a union of selects
                    // fills a single table.
                    tm = engine.getSQLTableModel(sqlnew);
                    native_sql = sqlnew;
                    result = true;
                    selectq_done = true;
                }
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(this, ex, "Fehler", JOptionPane.ERROR_MESSAGE);
                tm = new DefaultTableModel();
                l3txt = "Abfrage NICHT ausgeführt.";
            }

        } else {
            if (sql_l.startsWith("select")) {

                titletxt = "Abfrageergebnisse";

                try {
                    // The untrimmed original text goes to the engine, and the table shows its
                    // rows.
                    tm = engine.getSQLTableModel(sql);
                    native_sql = sql;
                    result = true;
                    selectq_done = true;
                } catch (SQLException ex) {
                    JOptionPane.showMessageDialog(this, ex, "Fehler", JOptionPane.ERROR_MESSAGE);
                    tm = new DefaultTableModel();
                    l3txt = "Abfrage NICHT ausgeführt.";
                }
            } else {
                try {

                    if (sql_l.startsWith("drop") || sql_l.startsWith("delete")) {
                        was_delete_sql = true;
                        // Same confirmation as for templates: only YES (0) runs the statement.
                        int confirm = JOptionPane.showConfirmDialog(this, "Sie beabsichtigen Daten zu löschen!\nAbfrage ausführen?");

                        if (confirm == 0) {
                            engine.getBasicQueries().executeSQL(sql);
                            native_sql = sql;
                            l3txt = "Abfrage ausgeführt. Abfrage liefert keine Datensätze.";
                            result = true;
                        } else {
                            l3txt = "Abfrage NICHT ausgeführt. Abfrage abgebrochen";
                            result = false;
                        }
                    } else {
                        if (selectq_done == false) {
                            // Any other statement, e.g. an insert or update, runs without a result
                            // set and counts as success.
                            engine.getBasicQueries().executeSQL(sql);
                            native_sql = sql;
                            l3txt = "Abfrage ausgeführt. Abfrage liefert keine Datensätze.";
                            result = true;
                        }
                    }

                } catch (HeadlessException | SQLException e) {
                    JOptionPane.showMessageDialog(this, e, "SQL Fehler", JOptionPane.ERROR_MESSAGE);
                    l3txt = "Abfrage NICHT ausgeführt.";
                }

                // After any non-select statement the table shows an empty model, whether the
                // statement ran, was cancelled or failed.
                tm = new DefaultTableModel();
            }
        }

        // Columns are rebuilt from the new model while auto-create is on, then it is switched off
        // so later structure events of the model do not reset widths set by fitColumnsSize; a new
        // row sorter is created for the model.
        jTable1.setAutoCreateColumnsFromModel(true);
        jTable1.setAutoCreateRowSorter(true);
        jTable1.setModel(tm);
        jTable1.setAutoCreateColumnsFromModel(false);

        if (selectq_done == true) {
            // E.g. a query returning 42 rows shows "Abfrage liefert 42 Datensätze".
            l3txt = "Abfrage liefert " + tm.getRowCount() + " Datensätze";
        }

        jLabel3.setText(l3txt);
        // An explicit title wins; otherwise a select shows its default heading and other
        // statements an empty title.
        jLabel1.setText(title != null ? title : titletxt);
        jLabel1.setToolTipText(native_sql);

        if (result == false) {
            // The warning icon marks a failed or cancelled run; a successful one removes it.
            jLabel1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/attention.gif")));
        } else {
            jLabel1.setIcon(null);
        }

        return result;
    }

    public boolean wasDeleteSQL() {
        return was_delete_sql;
    }

    public void fitColumnsSize() {
        // Same action as the Ctrl+keypad-plus binding on the table.
        new FitTableColumnsAction().fitToSize(jTable1);
    }

    public int getRowCount() {
        // Counts the rows of the table view, which follows the row sorter.
        return jTable1.getRowCount();
    }

    public String getTitle() {
        // The heading text, which the refresh task also sets to show the runtime.
        return this.jLabel1.getText();
    }

    public void setTitle(String t) {
        this.jLabel1.setText(t);
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel4 = new javax.swing.JPanel();
        jPanel3 = new javax.swing.JPanel();
        jLabel3 = new javax.swing.JLabel();
        jLabel1 = new javax.swing.JLabel();
        jPanel5 = new javax.swing.JPanel();
        jButton4 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton6 = new javax.swing.JButton();
        jPanel2 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();
        jLabel2 = new javax.swing.JLabel();
        jTextField1 = new javax.swing.JTextField();
        jButton5 = new javax.swing.JButton();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 1, 3));
        setOpaque(false);
        setLayout(new java.awt.BorderLayout());

        jPanel4.setOpaque(false);
        jPanel4.setLayout(new java.awt.BorderLayout());

        jPanel3.setOpaque(false);
        jPanel3.setLayout(new java.awt.GridBagLayout());

        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText("Anzahl Datensätze");
        jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel3.setPreferredSize(new java.awt.Dimension(250, 14));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(2, 0, 4, 0);
        jPanel3.add(jLabel3, gridBagConstraints);

        jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Metadaten");
        jLabel1.setHorizontalTextPosition(SwingConstants.RIGHT);
        jPanel3.add(jLabel1, new java.awt.GridBagConstraints());

        jPanel4.add(jPanel3, java.awt.BorderLayout.CENTER);

        jPanel5.setOpaque(false);

        jButton4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/refresh.png"))); // NOI18N
        jButton4.setToolTipText("erneut ausführen");
        jButton4.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jPanel5.add(jButton4);

        jButton2.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/remove.png"))); // NOI18N
        jButton2.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jPanel5.add(jButton2);

        jButton6.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/a_up.png"))); // NOI18N
        jButton6.setToolTipText("SQL in Editor übernehmen");
        jButton6.setMargin(new java.awt.Insets(1, 1, 1, 1));
        jButton6.setPreferredSize(new java.awt.Dimension(30, 30));
        jPanel5.add(jButton6);

        jPanel4.add(jPanel5, java.awt.BorderLayout.EAST);

        add(jPanel4, java.awt.BorderLayout.NORTH);

        jPanel2.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setPreferredSize(new java.awt.Dimension(452, 400));

        // Four empty rows and columns are shown until the first setData replaces the model.
        jTable1.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null},
                    {null, null, null, null}
                },
                new String[]{
                    "Title 1", "Title 2", "Title 3", "Title 4"
                }
        ));
        // AUTO_RESIZE_OFF keeps column widths as set and lets the scroll pane scroll sideways for
        // wide results.
        jTable1.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        jScrollPane1.setViewportView(jTable1);

        jPanel2.add(jScrollPane1, BorderLayout.CENTER);

        add(jPanel2, BorderLayout.CENTER);

        jPanel1.setOpaque(false);
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 2, 2));

        jButton1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/metadata.png"))); // NOI18N
        jButton1.setText("Spalten anpassen");
        jPanel1.add(jButton1);

        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/icons/icon_r.png"))); // NOI18N
        jButton3.setText("übergeben");
        jPanel1.add(jButton3);

        jLabel2.setText("als Dataframe");
        jPanel1.add(jLabel2);

        jTextField1.setText("df");
        jTextField1.setPreferredSize(new java.awt.Dimension(90, 20));
        jPanel1.add(jTextField1);

        jButton5.setText("speichern");
        jPanel1.add(jButton5);

        add(jPanel1, BorderLayout.PAGE_END);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == jButton1) {
            fitColumnsSize();
            return;
        }

        if (o == jButton2) {
            // The parent is cast to JTabbedPane, since the close button is kept only in tabbed
            // mode; the tab at the selected index is removed and the panel drops its table and
            // editor references.
            JTabbedPane p = (JTabbedPane) this.getParent();
            p.removeTabAt(p.getSelectedIndex());
            // objekte aus Speicher löschen
            jTable1 = null;
            sqlPanel = null;
            System.gc();

            return;
        }

        if (o == jButton3) {
            // Nothing is handed over before a model exists; the text field supplies the data frame
            // name, "df" by default.
            if (tm != null) {
                engine.getTeldaNo().makeRDataFrame(tm, jTextField1.getText());

            }
            return;
        }

        if (o == jButton5) {
            JFileChooser fc = new JFileChooser();
            // The save dialog lists folders and .csv files only.
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".csv");
                }

                @Override
                public String getDescription() {
                    return "Semikolon getrennt (csv)";
                }
            };
            
            fc.setFileFilter(filter);

            int returnVal = fc.showSaveDialog(this);
            // c starts at 1 so that only YES (0) in the overwrite question lets an existing file
            // be written; for a new file no question is asked.
            int c = 1;

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();

                if (file.exists()) {
                    c = JOptionPane.showConfirmDialog(this, "Die Datei existiert bereits! Überschreiben?", "Speichern", JOptionPane.YES_NO_OPTION);
                }

                if (!file.exists() || c == 0) {
                    String path = file.getAbsolutePath();

                    // ".csv" is appended when missing, so "out" is written as "out.csv".
                    if (!path.toLowerCase().endsWith(".csv")) {
                        path = path + ".csv";
                    }

                    try {
                        OutputStream os = new FileOutputStream(path);
                        // try-with-resources closes the writer and, through it, the file stream.
                        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(os))) {
                            int rows = tm.getRowCount();
                            int cols = tm.getColumnCount();
                            
                            
                            // Values are joined with ";" and the last column gets no separator;
                            // e.g. three columns holding 1, "a" and null give "1;a;null". Rows
                            // follow model order, not the sorted view.
                            int d = cols - 1; 
                            for (int i = 0; i < rows; i++) {
                                String line = "";
                                for (int j = 0; j < cols; j++) {
                                    if(j < d) {
                                        line = line + tm.getValueAt(i, j) + ";";
                                    } else {
                                        line = line + tm.getValueAt(i, j);
                                    }
                                }
                                
                                out.println(line);
                            }

                        }
                    } catch (FileNotFoundException ex) {
                        Logger.getLogger(DataPanel.class.getName()).log(Level.SEVERE, "SWAP", ex);
                        JOptionPane.showMessageDialog(this, ex, "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }

            return;
        }

        if (o == jButton4) {
            // Four buttons stay disabled while the task reruns exec_sql and are enabled again when
            // it finishes.
            jButton1.setEnabled(false);
            jButton2.setEnabled(false);
            jButton3.setEnabled(false);
            jButton4.setEnabled(false);

            DefaultTask task = new DefaultTask("führe SQL aus...") {
                @Override
                public void run() {
                    long t = System.currentTimeMillis();

                    // Reruns the last stored text, so a template is expanded again over the
                    // current variants.
                    boolean sqlok = DataPanel.this.setData(exec_sql);

                    if (sqlok == true) {

                        String sqlshort = exec_sql;

                        // The title shows the first 50 characters plus "[...]" and the elapsed
                        // time; e.g. a 30 ms run shows "... (30 ms Laufzeit)". A failed run keeps
                        // the heading set by setData.
                        if (sqlshort.length() > 50) {
                            sqlshort = sqlshort.substring(0, 50) + "[...]";
                        }

                        t = System.currentTimeMillis() - t;
                        DataPanel.this.setTitle(sqlshort + " (" + t + " ms Laufzeit)");
                    }

                    jButton1.setEnabled(true);
                    jButton2.setEnabled(true);
                    jButton3.setEnabled(true);
                    jButton4.setEnabled(true);
                }
            };

            if (mf != null) {
                // The task runs only through the main frame's process handling.
                mf.addProcess(task, false);
            }

            return;
        }

        if (o == jButton6) {
            if (sqlPanel != null) {
                // Copies the text as entered, not the expanded template, into the editor.
                sqlPanel.setEditorText(exec_sql);
            }
        }
    }

}
