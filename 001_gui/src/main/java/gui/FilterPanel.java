/*
 * Builds SQL queries that select ids from the per-variant tables st_<variant> or tr_<variant>,
 * shows them for editing in an SQL-highlighted text pane, and applies them as a filter on the id
 * list and the name list it is given. The "neu" button runs makeSQL to start a query from the
 * combo boxes, UND/ODER run addSQLAnd to extend the pane text, and the predefined combo runs
 * setSQLByPredefined to fill in a template; actionPerformed routes all of these. filter runs the
 * statement through BasicQueries, replaces both lists, refreshes the GIS shader when it is active
 * and stores the statement so repeatLastSQL can run it again. The fields lasttype and ntarget
 * carry state from makeSQL to later addSQLAnd calls. Events are ignored while engine.actualVariant
 * is null.
 */
package gui;

import Database.BasicQueries;

import com.Ostermiller.Syntax.HighlightedDocument;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import swap.WPEngine;

/**
 * Serves as the single listener for its own buttons, radio buttons and predefined-query combo;
 * buttons are told apart by action command, the other widgets by source identity.
 */
public class FilterPanel extends JPanel implements ActionListener{

    private final WPEngine engine;

    /**
     * l holds the ids and l2 the matching names, both replaced as a whole by filter and by the
     * "remove" command.
     */
    private final JList<Integer> l;
    private final JList<String> l2;
    /**
     * md2's order is load-bearing: makeSQL and addSQLAnd switch on the selected index 0..5 as
     * none, SUM, AVG, MIN, MAX, COUNT; md1 offers only the no-aggregate entry for st queries.
     */
    private final ArrayList<String> md1;
    private final ArrayList<String> md2;
    /**
     * lasttype is 0 after makeSQL built an st query and 1 after a tr query; ntarget is the number
     * in the newest aggregate alias agvalN, reset to 1 by makeSQL and raised by addSQLAnd for each
     * added aggregate so aliases stay distinct.
     */
    private int lasttype, ntarget=0;
    private ArrayList<SQLListElement> predefined;
    /**
     * Set to true by a successful filter and to false by the "remove" command.
     */
    private boolean filteron = false;
    private final GISPanel gp;

    /**
     * Last statement filter ran without an SQLException; null until then, and reused by
     * repeatLastSQL and getFilterSQL.
     */
    private String lastsql;
    private final JLabel statusl;

    // Creates new form FilterPanel
    public FilterPanel(WPEngine eng, JList<Integer> l, JList<String> l2, GISPanel gp, JLabel stl) {
        statusl = stl;

        this.engine = eng;
        this.l = l;
        this.l2 = l2;
        // Must come before initPredefinedFilter and initButtons, which use the combo boxes and
        // buttons created here.
        initComponents();

        initPredefinedFilter();
        initButtons();
        // The pane's document is replaced by a highlighting one, so every later setText is shown
        // with SQL styling.
        HighlightedDocument hld= new HighlightedDocument();
        hld.setHighlightStyle(HighlightedDocument.SQL_STYLE);
        jTextPane1.setDocument(hld);

        md1 = new ArrayList<>();
        md1.add("keine");
        md2=new ArrayList<>();
        md2.add("keine");
        md2.add("Summe");
        md2.add("Mittelwert");
        md2.add("Min");
        md2.add("Max");
        md2.add("Anzahl");

        this.gp = gp;
    }

    /**
     * Each entry holds a label, a template, a parameter count and parameter names;
     * setSQLByPredefined swaps "#" for the variant and paramN for user input, so nparam must not
     * exceed paramnames.length.
     */
    private void initPredefinedFilter(){
        predefined = new ArrayList<>();
        predefined.add(new SQLListElement("BT ist gleich...", "SELECT id FROM st_# WHERE BT=param1", 1, new String[] {"Betriebstyp"}));
        predefined.add(new SQLListElement("Vorrat ist groesser gleich...","SELECT id FROM (SELECT tr_#.id, SUM((vol_1000/1000.0)*(factor/100.0)/(size/100.0)) AS agv1 FROM tr_# LEFT JOIN st_# ON tr_#.id=st_#.id  WHERE outyear=-1 GROUP BY tr_#.id) as fq1 WHERE agv1>=param1", 1, new String[] {"Mindesvorrat"}));
        // Runs before initButtons registers the listener, so filling this model does not start
        // setSQLByPredefined.
        jComboBox4.setModel(new DefaultComboBoxModel<>(predefined.toArray(new SQLListElement[predefined.size()])));
    }

    /**
     * Null until a filter call has succeeded.
     */
    public String getFilterSQL(){
        return lastsql;
    }

    /**
     * Refills the target combo with the column names of st_ or tr_ for the current variant,
     * depending on the selected radio button, and swaps the aggregate combo between md1 (disabled)
     * and md2 (enabled). Without a variant or BasicQueries the target list ends up empty and the
     * aggregate combo keeps its state.
     */
    public void initTargetValueList(){
        ArrayList<TaregtValueListElement> targetvalues = new ArrayList<>();

        String v = engine.actualVariant;
        if(engine.actualVariant!=null && engine.getBasicQueries() != null){
            ArrayList<String> n_st = engine.getBasicQueries().getColNames("st_"+v);
            ArrayList<String> n_tr = engine.getBasicQueries().getColNames("tr_"+v);

            // Both radio buttons share buttonGroup1, so at most one of these two branches adds
            // columns.
            if (jRadioButton1.isSelected()){ // ist bestandesbasiert
                for(String n : n_st)
                    targetvalues.add(new TaregtValueListElement(n, 0));

                jComboBox2.setEnabled(false);
                jComboBox2.setModel(new DefaultComboBoxModel<>(md1.toArray(new String[md1.size()])));
            }

            if (jRadioButton2.isSelected()){ // ist baumbasiert
                for(String n : n_tr)
                    targetvalues.add(new TaregtValueListElement(n, 1));

                jComboBox2.setEnabled(true);
                jComboBox2.setModel(new DefaultComboBoxModel<>(md2.toArray(new String[md2.size()])));
            }
        }
        // A changed target list disables UND/ODER until "neu" has built a fresh query.
        jButton2.setEnabled(false);
        jButton3.setEnabled(false);

        // The combo shows each element's toString, the bare column name, which makeSQL later
        // copies into the SQL.
        jComboBox1.setModel(new DefaultComboBoxModel<>(targetvalues.toArray(new TaregtValueListElement[targetvalues.size()])));
    }

    private void initButtons(){
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton3.addActionListener(this);
        jButton10.addActionListener(this);
        jButton11.addActionListener(this);
        jButton12.addActionListener(this);

        jRadioButton1.addActionListener(this);
        jRadioButton2.addActionListener(this);

        jComboBox4.addActionListener(this);
    }

    public boolean isFilterActive(){
        return filteron;
    }

    /**
     * Overwrites the pane with a new single-condition query and enables UND/ODER; a target value
     * must be selected, so initTargetValueList has to have filled jComboBox1. Example with variant
     * v1, SUM of column h, operator ">" and value 10: SELECT id FROM (SELECT id, SUM(h) AS agval1
     * FROM tr_v1 GROUP BY id) AS qid WHERE agval1 > 10.
     */
    private void makeSQL(){

        String sql="";
        // Restarting at 1 makes the first alias agval1, the name addSQLAnd looks for next.
        ntarget=1;
        String agval = "agval"+ntarget;
        String targetv = jComboBox1.getSelectedItem().toString();
        String op = jComboBox3.getSelectedItem().toString();
        // Operator and value go into the SQL text exactly as typed, so a text comparison needs its
        // quotes in the field.
        String value = jTextField1.getText();

        //-- Wenn Bestände -----------------------------------------------------
        if (jRadioButton1.isSelected()){
            // Example: target BT, operator "=", value 3 and variant v1 give SELECT id FROM st_v1
            // WHERE BT = 3.
            sql = "SELECT id FROM st_"+engine.actualVariant+" WHERE "+targetv+" "+op+" "+value;
            lasttype = 0;
        }

        //-- Wenn Bäume --------------------------------------------------------
        else{
            lasttype = 1;
            // Case 0 uses DISTINCT because one id can have several tr rows; the aggregate cases
            // group per id in the subquery qid and compare the alias. An index outside 0..5 leaves
            // sql empty.
            switch (jComboBox2.getSelectedIndex()){
                case 0: sql+= "SELECT DISTINCT id FROM tr_"+engine.actualVariant+" WHERE "+targetv+" "+op+" "+value; break;
                case 1: sql+="SELECT id FROM (SELECT id, SUM("+targetv+") AS "+agval+" FROM tr_"+engine.actualVariant+" GROUP BY id) AS qid WHERE "+agval+" "+op+" "+value; break;
                case 2: sql+="SELECT id FROM (SELECT id, AVG("+targetv+") AS "+agval+" FROM tr_"+engine.actualVariant+" GROUP BY id) AS qid WHERE "+agval+" "+op+" "+value; break;
                case 3: sql+="SELECT id FROM (SELECT id, MIN("+targetv+") AS "+agval+" FROM tr_"+engine.actualVariant+" GROUP BY id) AS qid WHERE "+agval+" "+op+" "+value; break;
                case 4: sql+="SELECT id FROM (SELECT id, MAX("+targetv+") AS "+agval+" FROM tr_"+engine.actualVariant+" GROUP BY id) AS qid WHERE "+agval+" "+op+" "+value; break;
                case 5: sql+="SELECT id FROM (SELECT id, COUNT("+targetv+") AS "+agval+" FROM tr_"+engine.actualVariant+" GROUP BY id) AS qid WHERE "+agval+" "+op+" "+value; break;
            }

        }

        jTextPane1.setText(sql);
        jButton2.setEnabled(true);
        jButton3.setEnabled(true);
    }

    /**
     * Joins another condition to the pane text with add ("AND" or "OR"); an empty pane is left
     * alone. lasttype comes from the last makeSQL call, not from the radio button selected now.
     */
    private void addSQLAnd(String add){

        // Reads the pane itself, so hand edits made after makeSQL are kept and extended.
        String lastsqlL = jTextPane1.getText();

        String targetv = jComboBox1.getSelectedItem().toString();
        String op = jComboBox3.getSelectedItem().toString();
        String value = jTextField1.getText();

        if (lastsqlL.compareTo("")!=0){
            if (lasttype==0){
                // No spaces go around op here, e.g. "... WHERE BT = 3 AND x>=5".
                lastsqlL+=" "+add+" "+targetv+op+value;
                jTextPane1.setText(lastsqlL);
                return;
            }
            if (lasttype==1){
                // The alias carrying the current ntarget, that is the newest aggregate alias in
                // the query.
                String agval = "agval"+ntarget;
                // A tree query without aggregate has no alias yet, so it becomes an id condition
                // of an aggregate query that declares one.
                if (lastsqlL.indexOf(agval) == -1 && jComboBox2.getSelectedIndex() != 0)
                    lastsqlL = "SELECT id FROM (SELECT id, COUNT(*) AS "+agval+" FROM tr_"+engine.actualVariant+" GROUP BY id) AS qid WHERE id IN ("+lastsqlL+")";
                // indexOf finds the first occurrence, which is the alias in the inner SELECT list,
                // so pos lands right after "AS agvalN" where a new column can go.
                int pos = lastsqlL.indexOf(agval)+agval.length();
                // Only aggregate conditions get a new alias number; a plain condition keeps
                // ntarget.
                if (jComboBox2.getSelectedIndex() != 0)
                    ntarget++;
                String newdummy = "agval"+ntarget;
                // split right after the last aggregate alias to insert another aggregate column
                String first = lastsqlL.substring(0, pos)+", ";
                // Example: from "... SUM(h) AS agval1 FROM tr_v1 GROUP BY id) AS qid WHERE agval1
                // > 10", AND with MAX(d) >= 30 gives "... SUM(h) AS agval1, MAX(d) AS agval2 FROM
                // tr_v1 GROUP BY id) AS qid WHERE agval1 > 10 AND agval2>=30".
                String last = lastsqlL.substring(pos, lastsqlL.length());

                switch (jComboBox2.getSelectedIndex()){
                    case 0:
                        // Without "GROUP BY id" (a DISTINCT query) the condition is appended at
                        // the end; otherwise it goes in front of GROUP BY, so it limits the rows
                        // entering every aggregate instead of adding an outer test.
                        pos = lastsqlL.indexOf("GROUP BY id");
                        if (pos == -1){ // WHERE statement
                            lastsqlL += " "+add+" "+targetv+" "+op+" "+value;
                        }
                        else { // FROM statement
                            first = lastsqlL.substring(0, pos);
                            String a2 = "WHERE";
                            // Only the text before GROUP BY is checked, so the first inserted
                            // condition opens with WHERE even for OR, and later ones use add.
                            if (first.toLowerCase().contains("where"))
                                a2 = add;
                            last = lastsqlL.substring(pos, lastsqlL.length());
                            lastsqlL = first + " "+a2+" " + targetv + " " + op + " " + value + " "+last;
                        }
                        break;
                    case 1:
                        lastsqlL= first+"SUM("+targetv+") AS "+newdummy+last+" "+add+" "+newdummy+op+value;
                        break;
                    case 2:
                        lastsqlL= first+"AVG("+targetv+") AS "+newdummy+last+" "+add+" "+newdummy+op+value;
                        break;
                    case 3:
                        lastsqlL= first+"MIN("+targetv+") AS "+newdummy+last+" "+add+" "+newdummy+op+value;
                        break;
                    case 4:
                        lastsqlL= first+"MAX("+targetv+") AS "+newdummy+last+" "+add+" "+newdummy+op+value;
                        break;
                    case 5:
                        lastsqlL= first+"COUNT("+targetv+") AS "+newdummy+last+" "+add+" "+newdummy+op+value;
                        break;
                }
                jTextPane1.setText(lastsqlL);
            }
        }
    }

    /**
     * Runs when a predefined entry is chosen: "#" becomes the variant, then one dialog per
     * parameter fills paramN. Example: entering 300 for the second entry ends the query with
     * "WHERE agv1>=300".
     */
    private void setSQLByPredefined(){
        SQLListElement sqle = (SQLListElement)jComboBox4.getSelectedItem();
        String sql=sqle.sql;
        sql = sql.replace("#", engine.actualVariant);

        for(int i=0; i<sqle.nparam; i++){
            int pn =i+1;
            String replace = "param"+pn;
            String with=JOptionPane.showInputDialog("Bitte geben Sie den Wert für\n"
                    + "Parameter "+pn+" ("+sqle.paramnames[i]+") ein.");
            // Cancelling a dialog returns before the pane or buttons change.
            if (with==null) return;
            // Replaced as plain text, so "$" and "\" in the input are kept as typed.
            sql=sql.replace(replace , with);
        }

        // UND/ODER stay off until "neu" builds a query, so addSQLAnd never works on template text.
        jButton2.setEnabled(false);
        jButton3.setEnabled(false);
        jTextPane1.setText(sql);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Every event, "remove" included, is ignored until a variant is set.
        if (engine.actualVariant==null) return;
        Object o = e.getSource();
        String cmd = e.getActionCommand();

        if(o instanceof JButton){

            // generate, and, or and remove need no database; test and setfilter run SQL further
            // down.
            if(cmd.compareTo("generate")==0){
                makeSQL();
                return;
            }
            if(cmd.compareTo("and")==0){
                addSQLAnd("AND");
                return;
            }
            if(cmd.compareTo("or")==0){
                addSQLAnd("OR");
                return;
            }
            if(cmd.compareTo("remove")==0){
                // Shows all ids again; lastsql is kept, so a later repeatLastSQL call applies that
                // filter again.
                l.setListData(engine.allIDs.toArray(new Integer[engine.allIDs.size()]));
                if (engine.getIDNameMap() != null)
                    l2.setListData(engine.getNamesForIds(engine.allIDs).toArray(new String[engine.allIDs.size()]));
                filteron=false;
                statusl.setText("nicht gefiltert");
                // Green marks the unfiltered state, red (set in filter) the filtered one.
                statusl.setForeground(new Color(0, 170, 0));
                return;
            }

            try{

                if(cmd.compareTo("test")==0){
                    BasicQueries bq = engine.getBasicQueries();
                    // Only counts the rows for the dialog; neither list changes.
                    ArrayList<ArrayList<Object>> v = bq.getDataByStatementAsList(jTextPane1.getText());
                    JOptionPane.showMessageDialog(null,"Bestände gefiltert: "+v.size(), "Test", JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                if(cmd.compareTo("setfilter")==0){
                    filter(jTextPane1.getText());
                    return;
                }
            }
            catch(SQLException ex){
                JOptionPane.showMessageDialog(this, ex, "SQL Fehler", JOptionPane.ERROR_MESSAGE);
            }
        }

        if (o instanceof JRadioButton){
            if (o == jRadioButton1 || o == jRadioButton2){
                // Switching between st and tr rebuilds the target and aggregate lists.
                initTargetValueList();
                return;
            }
        }

        if (o instanceof JComboBox){
            if (o == jComboBox4){
                // Picking an entry opens the parameter dialogs right away.
                setSQLByPredefined();
                return;
            }
        }
    }

    /**
     * Runs sql and shows only the returned ids, reading the first column of each row as an
     * Integer. If no rows come back, the lists are emptied.
     */
    public void filter(String sql){
        BasicQueries bq = engine.getBasicQueries();
        try {
            ArrayList<ArrayList<Object>> v = bq.getDataByStatementAsList(sql);

            ArrayList<Integer> ids = new ArrayList<>();
            // With a null result the lists stay as they were, yet lastsql and filteron are still
            // set below.
            if (v!=null){
                for (ArrayList row : v)
                    ids.add((Integer) row.get(0));

                l.setListData(ids.toArray(new Integer[ids.size()]));
                if (engine.getIDNameMap() != null)
                    l2.setListData(engine.getNamesForIds(ids).toArray(new String[0]));
            }

            //if shading active
            if(gp.isBoolSchader()){
                // Runs after the lists have been replaced, and only when gp reports shading on.
                gp.refreshActualShader();
            }

            // Records the executed sql.
            lastsql = sql;
            // Only reached without an SQLException, so a failing statement leaves the previous
            // lastsql and filteron in place.
            filteron=true;
        } catch (SQLException ex) {
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
            JOptionPane.showMessageDialog(this, ex, "SQL Fehler", JOptionPane.ERROR_MESSAGE);
            // Returns before the status update, so the label keeps its previous text and color.
            return;
        }
        // The count is the number of ids now shown in l.
        statusl.setText("gefiltert ("+l.getModel().getSize()+")");
        statusl.setForeground(Color.red);      
    }

    /**
     * Does nothing until one filter call has succeeded.
     */
    public void repeatLastSQL(){
        if (lastsql != null)
            filter(lastsql);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jPanel10 = new JPanel();
        jButton10 = new JButton();
        jButton11 = new JButton();
        jButton12 = new JButton();
        jPanel12 = new JPanel();
        jPanel9 = new JPanel();
        jScrollPane4 = new JScrollPane();
        jTextPane1 = new JTextPane();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        jRadioButton1 = new JRadioButton();
        jRadioButton2 = new JRadioButton();
        jLabel3 = new JLabel();
        jComboBox1 = new JComboBox<>();
        jLabel4 = new JLabel();
        jComboBox2 = new JComboBox<>();
        jLabel5 = new JLabel();
        jComboBox3 = new JComboBox<>();
        jLabel6 = new JLabel();
        jTextField1 = new JTextField();
        jPanel3 = new JPanel();
        jButton1 = new JButton();
        jButton3 = new JButton();
        jButton2 = new JButton();
        jLabel7 = new JLabel();
        jComboBox4 = new JComboBox<>();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 3, 3));
        setLayout(new BorderLayout());

        jLabel1.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel1.setText("Bestände filtern");
        jPanel4.add(jLabel1);

        add(jPanel4, BorderLayout.NORTH);

        jPanel1.setLayout(new BorderLayout());

        jButton10.setText("Filter testen");
        // The action command strings set here are what actionPerformed compares.
        jButton10.setActionCommand("test");
        jPanel10.add(jButton10);

        jButton11.setIcon(new ImageIcon(getClass().getResource("/images/icons/filter.png"))); // NOI18N
        jButton11.setText("Filter anwenden");
        jButton11.setActionCommand("setfilter");
        jPanel10.add(jButton11);

        jButton12.setIcon(new ImageIcon(getClass().getResource("/images/icons/remove.png"))); // NOI18N
        jButton12.setText("Filter entfernen");
        jButton12.setActionCommand("remove");
        jPanel10.add(jButton12);

        jPanel1.add(jPanel10, BorderLayout.SOUTH);

        jPanel12.setLayout(new BorderLayout());

        jPanel9.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4), BorderFactory.createTitledBorder("SQL-Anweisung")));
        jPanel9.setLayout(new BorderLayout());

        jScrollPane4.setViewportView(jTextPane1);

        jPanel9.add(jScrollPane4, BorderLayout.CENTER);

        jPanel12.add(jPanel9, BorderLayout.CENTER);

        jPanel2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4), BorderFactory.createTitledBorder("Filter erstellen")));
        jPanel2.setLayout(new GridBagLayout());

        jLabel2.setText("Schritt 1: Bezug");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 0, 2, 3);
        jPanel2.add(jLabel2, gridBagConstraints);

        buttonGroup1.add(jRadioButton1);
        // Starting selected makes st the default mode.
        jRadioButton1.setSelected(true);
        jRadioButton1.setText("Bestände erfüllen eine Bedingung");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel2.add(jRadioButton1, gridBagConstraints);

        buttonGroup1.add(jRadioButton2);
        jRadioButton2.setText("Mindestens ein Baum eines Bestandes erfüllt eine Bedingung");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel2.add(jRadioButton2, gridBagConstraints);

        jLabel3.setText("Schritt 2: Zielgröße");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 0, 2, 3);
        jPanel2.add(jLabel3, gridBagConstraints);

        // Stays empty until initTargetValueList runs.
        jComboBox1.setModel(new DefaultComboBoxModel<>(new TaregtValueListElement[]{}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel2.add(jComboBox1, gridBagConstraints);

        jLabel4.setText("Schritt 3: Aggregatfunktion");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The aggregate row (gridy 2) sits above the target row (gridy 3).
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 0, 2, 3);
        jPanel2.add(jLabel4, gridBagConstraints);

        // Only "keine" at first, so the selected index is 0 until initTargetValueList loads md2.
        jComboBox2.setModel(new DefaultComboBoxModel<>(new String[]{"keine"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel2.add(jComboBox2, gridBagConstraints);

        jLabel5.setText("Schritt 4: Operator");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 0, 2, 3);
        jPanel2.add(jLabel5, gridBagConstraints);

        // Editable, so any typed operator text reaches the SQL through toString.
        jComboBox3.setEditable(true);
        jComboBox3.setModel(new DefaultComboBoxModel<>(new String[]{"=", ">=", "<=", ">", "<"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel2.add(jComboBox3, gridBagConstraints);

        jLabel6.setText("Schritt 5: Wert");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 0, 2, 3);
        jPanel2.add(jLabel6, gridBagConstraints);

        jTextField1.setText("1000");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(2, 0, 2, 0);
        jPanel2.add(jTextField1, gridBagConstraints);

        jPanel3.setLayout(new FlowLayout(FlowLayout.RIGHT));

        jButton1.setText("neu");
        jButton1.setActionCommand("generate");
        jPanel3.add(jButton1);

        // jButton3 carries "and" and jButton2 "or"; initTargetValueList, makeSQL and
        // setSQLByPredefined switch both together.
        jButton3.setText("UND");
        jButton3.setActionCommand("and");
        jPanel3.add(jButton3);

        jButton2.setText("ODER");
        jButton2.setActionCommand("or");
        jPanel3.add(jButton2);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        jPanel2.add(jPanel3, gridBagConstraints);

        jLabel7.setText("vordefinierte Abfragen:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 0, 2, 3);
        jPanel2.add(jLabel7, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Gets its model later in initPredefinedFilter.
        jPanel2.add(jComboBox4, gridBagConstraints);

        jPanel12.add(jPanel2, BorderLayout.NORTH);

        jPanel1.add(jPanel12, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroup1;
    private JButton jButton1;
    private JButton jButton10;
    private JButton jButton11;
    private JButton jButton12;
    private JButton jButton2;
    private JButton jButton3;
    private JComboBox<TaregtValueListElement> jComboBox1;
    private JComboBox<String> jComboBox2;
    private JComboBox<String> jComboBox3;
    private JComboBox<SQLListElement> jComboBox4;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel12;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel9;
    private JRadioButton jRadioButton1;
    private JRadioButton jRadioButton2;
    private JScrollPane jScrollPane4;
    private JTextField jTextField1;
    private JTextPane jTextPane1;
    // End of variables declaration//GEN-END:variables

    private class SQLListElement {

        public SQLListElement(String n, String s, int np, String[] ns){
            name=n;
            sql=s;
            nparam=np;
            paramnames=ns;
        }

        public String name;
        public String sql;
        /**
         * Number of paramN placeholders setSQLByPredefined asks for, counted from param1.
         */
        public int nparam;
        public String[] paramnames;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Wraps a column name; toString is the text makeSQL and addSQLAnd insert into the SQL.
     */
    private class TaregtValueListElement {

        public String name;
        public int type; // 0=st, 1=tr

        public TaregtValueListElement(String n, int t){
            name=n;
            type=t;
        }

        @Override
        public String toString() {
            return name;
        }
    }

}
