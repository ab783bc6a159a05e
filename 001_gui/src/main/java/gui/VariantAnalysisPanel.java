/*
 * Compares simulation variants stored as per-variant tables (tr_<variant> for trees, st_<variant>
 * for stands), which are joined to a shared metadata table. The left column picks a measure,
 * variants and a species group. The calculate button starts createResults on a new thread, which
 * fills a SQL template once per variant, unions the results and shows them as a table and a
 * stacked bar chart, plus one diameter-distribution chart per variant and a spider-web chart. The
 * growth tab works on the event thread: "neu" pairs trees of a t0 and a t1 variant and plots
 * diameter increment over t0 diameter into a chart kept in chartxy, and "hinzufügen" adds a
 * further series to that chart. updateVariants refills the variant list and both t0/t1 selectors
 * from engine.allVariants.
 */
package gui;

import Database.BasicQueries;

import graphics.JFreeChartProducer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.chart.renderer.xy.XYDotRenderer;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.DefaultXYDataset;

import swap.WPEngine;

/**
 * The engine supplies the variant names (allVariants), the connection whose driver name is
 * checked, and the BasicQueries used for every query; createResults and actionPerformed read all
 * three.
 */
public class VariantAnalysisPanel extends JPanel implements ActionListener{
    //members
    private final WPEngine engine;
    /**
     * Read for isFiltered and getFilterSQL: its filter goes to the spider chart and into both
     * growth queries.
     */
    private final ContentPanel cp; // for filtering data
    /**
     * Null until "neu" succeeds once; "hinzufügen" reads it back to add series to the same plot.
     */
    private JFreeChart chartxy; //chart not in GUI editor generated
    //components from GUI editor
    private JButton jButton1; //calculate results button
    private JButton jButton2; //button to create a new growth variant diagram
    private JButton jButton3; //button to add to growth variant diagram
    private JCheckBox jCheckBox1; //flag if all variants should get selected or not
    /**
     * When selected, the growth query groups trees into diameter classes of width 5 with an
     * averaged increment, and the dots are drawn at size 6 instead of 3.
     */
    private JCheckBox jCheckBox2; //flag if growth should be based on tree (->false) or groupdata(->true)
    private JComboBox jComboBox1; //diagramm selector
    /**
     * Index 0 ("Alle") applies no species filter; index i keeps species codes from i*100 to
     * i*100+99.
     */
    private JComboBox jComboBox2; // art gruppen auswahl
    private JComboBox<String> jComboBox3; //t0 variant for growth variant diagram
    private JComboBox<String> jComboBox4; //t1 variant for growth variant diagram
    /**
     * Has no "all" entry, so index i keeps codes from (i+1)*100 up to but excluding (i+2)*100, the
     * same group as index i+1 in jComboBox2.
     */
    private JComboBox jComboBox5; //species group for growth variant diagram
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JList<String> jList1;
    private JPanel jPanel1; //main panel
    private JPanel jPanel10;
    private JPanel jPanel11;
    /**
     * Gets a VerticalFlowLayout in the constructor; each calculation clears it and adds one chart
     * per variant, stacked top to bottom.
     */
    private JPanel jPanel12; //panel to hold the dbh distribution diagrams
    private JPanel jPanel13; //panel for growth of a variant
    private JPanel jPanel14; // -> panel holding Growth as xy diagram
    private JPanel jPanel15; //options for growth variant diagram
    private JPanel jPanel16; //panel for spiderweb
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    /**
     * Shown in the first tab: the table sits at the top and jPanel9 sits below it.
     */
    private JPanel jPanel8; //main data panel-> Holding the table of the data
    private JPanel jPanel9; //panel above the table to show diagrams of the data
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JTabbedPane jTabbedPane1;  //tabbed Pane for data and diagrams
    private JTable jTable1; //Data table
    //-------------------------------
    public VariantAnalysisPanel(WPEngine engine,ContentPanel cp) {
        //this stuff is carried to the diagrams for filtering and selecting stuff by specials
        this.engine=engine;
        this.cp=cp;
        //------------
        initComponents();
        // Must follow initComponents because it replaces models on components created there; if
        // allVariants is null, the models set there stay in place.
        updateVariants();
        // Listeners are attached only after the components exist and hold their real models.
        initAL();
        //to stack the items from top to bottom 
        jPanel12.setLayout(new VerticalFlowLayout());
    }
    //--------------------------------------------------------------------------
    /**
     * initialize action listeners
     */
    private void initAL(){
        // Only the three buttons are registered here; actionPerformed tells them apart by
        // comparing the event source.
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton3.addActionListener(this);        
        
    }
    /**
     * fill variants list and selectormodels for growth analysis
     */
    public final void updateVariants(){
        // The null check leaves the current models untouched. Each component gets its own array
        // and model, so the t0 and t1 selectors keep independent selections.
        if (engine.allVariants != null){
        jList1.setListData(engine.allVariants.toArray(new String[engine.allVariants.size()]));
        jComboBox3.setModel(new DefaultComboBoxModel<>(engine.allVariants.toArray(new String[engine.allVariants.size()])));
        jComboBox4.setModel(new DefaultComboBoxModel<>(engine.allVariants.toArray(new String[engine.allVariants.size()])));
        }
    }
    //--------------------------------------------------------------------------
    /**
     * The main task of this panel, calculating the information from the database using user selections
     */
    private void createResults(){
        // Disabled until the run ends, so a second click cannot start a parallel calculation. This
        // runs on its own thread, so every change to the panel is handed to the event thread.
        SwingUtilities.invokeLater(() -> jButton1.setEnabled(false)); //avoid multiple clicks
        //get access to basic functions
        BasicQueries bq=engine.getBasicQueries();
        // Stays empty when "Alle" is chosen. Otherwise it becomes an " AND species>=..." clause
        // that starts with a space, so it can be appended straight after a WHERE condition.
        String species="";
        SwingUtilities.invokeLater(() -> {
            // Clearing is queued before any chart is queued by addDBHDistGraph or the spider step.
            // invokeLater runs tasks in order, so old charts are removed before the new ones are
            // added.
            jPanel12.removeAll();
            jPanel16.removeAll();
        });
        // With no variants there is nothing to union, so the button is re-enabled here before
        // returning; otherwise the re-enable at the end would never run.
        if (engine.allVariants == null || engine.allVariants.isEmpty()) {
            SwingUtilities.invokeLater(() -> jButton1.setEnabled(true));
            return;
        }
        //****** utility **********
        //should result on selected spec group and actual species_db
        if (jComboBox2.getSelectedIndex()>0){
            // Example: "Buche" is index 2, so sc1 = 200 and sc2 = 299, and the clause keeps
            // species 200 to 299.
            int sc1=(jComboBox2.getSelectedIndex())*100; //1st species code to select
            int sc2=sc1+99; // last species code to select
            species=" AND species>="+sc1+" AND species<="+sc2+" ";
        }
        //-------------
        //check for access databases as they provide SQL diffferences
        String roundHack="";
        if (engine.sourcecon != null){
            try {
                // Set to ", 0" when the driver name contains "ucanaccess" (case-insensitively),
                // otherwise empty. In this method it is only passed on to the
                // diameter-distribution charts.
                roundHack=(engine.sourcecon.getMetaData().getDriverName().toLowerCase().contains("ucanaccess") ? ", 0" : "");
            } catch (SQLException ex) {
                // A metadata failure only logs; roundHack stays empty and the calculation
                // continues.
                Logger.getLogger(VariantAnalysisPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        //---------------------------
        String sql ="";
        //this is the same sql without a filter or couple on variants used for data from all variants, trees selected with 
        //variant query
        String sql_all ="";
        // groupsize is the number of rows each variant contributes. datacolindex is the 1-based
        // column of the value, read below at datacolindex-1.
        int groupsize=0;
        int datacolindex=0;
        //***********************
        switch (jComboBox1.getSelectedIndex()){
            //Formula: sum->gewichtete summe, size -> fläche,Ha ->fl für 1 ha
            //case 0=>Grundfläche
            case 0:{
                // Every '#' is later replaced by a variant name. The inner query sums, per stand,
                // the area of a circle of diameter dbh/100000, i.e. (dbh/200000)²·π, scaled by
                // stand size and tree factor. The outer query averages those stand sums weighted
                // by size_ha1000/1000. The RIGHT JOIN keeps every metadata stand in the
                // denominator even without matching trees. Example: two equal stands, one at 30
                // and one with no trees, give (30·s)/(2·s) = 15.
                sql ="SELECT '#' AS Variante, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) ) / sum(size_ha1000 * (1.0/1000.0000000000) ) AS G FROM " +
                    "(select st_#.id, " +
                    "sum(( dbh * (1.0/200000.0000000000) ) * ( dbh * (1.0/200000.0000000000) ) * 3.14159265 / st_#.size * 100.0 * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# LEFT JOIN st_# on st_#.id=tr_#.id WHERE outyear=-1" + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id";
                // One row per variant: column 0 is the variant name and column 1 is G.
                groupsize=1;
                datacolindex=2;
                break;}
            //case 1=>volumen    
            case 1:{
                // Same weighted-mean structure as basal area, but each tree adds vol_1000/1000
                // scaled by stand size and factor instead of its circle area.
                sql ="SELECT '#' AS Variante, " +
                    "sum(vsum * size_ha1000 * (1.0/1000.0000000000) ) / sum(size_ha1000 * (1.0/1000.0000000000) ) AS V FROM " +
                    "(select st_#.id, " +
                    "sum( vol_1000  * (1.0/1000.0000000000) / st_#.size * 100.0 * factor/100.0) " +
                    "AS vsum FROM  tr_# left join st_# on st_#.id=tr_#.id WHERE outyear=-1" + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id";
                groupsize=1;
                datacolindex=2;
                break;}
            //case =>Stammzahl Per hektar, selbe Formel wie bei Grudnfläche
            case 2:{
                // Same structure again; each tree adds only factor/100 relative to stand size, so
                // the result counts trees per area.
                sql ="SELECT '#' AS Variante, " +
                    "sum(nsum * size_ha1000 * (1.0/1000.0000000000) ) / sum(size_ha1000 * (1.0/1000.0000000000) ) AS N FROM " +
                    "(select st_#.id, " +
                    "sum(factor * (1.0/100.0000000000) / st_#.size * 100.0) " +
                    "AS nsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1" + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id";
                groupsize=1;
                datacolindex=2;
                break;}
            //Durchmesser Klassen
            case 3:{
                // Eleven SELECTs joined by UNION, one per diameter class. Classes 1 to 10 cover
                // dbh bands of width 10000 (5000 < dbh <= 10000 up to 90000 < dbh <= 100000), and
                // class 11 is everything above 100000. Trees with dbh of 5000 or less fall into no
                // class. Each row carries the variant name and class number, so UNION never merges
                // rows of different classes or variants.
                sql ="SELECT '#' as Variante, 1 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000) / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>5000 AND dbh <=10000 " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id " +
                    "UNION " +
                    "SELECT '#' as Variante, 2 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000) / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>10000 AND dbh <=20000 " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id " +
                    "UNION " +
                    "SELECT '#' as Variante, 3 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000)  / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>20000 AND dbh <=30000 " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id " +
                    "UNION " +
                    "SELECT '#' as Variante, 4 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000) / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>30000 AND dbh <=40000 " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id " +
                    "UNION " +
                    "SELECT '#' as Variante, 5 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000) / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>40000 AND dbh <=50000 " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id " +
                    "UNION " +
                    "SELECT '#' as Variante, 6 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000) / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>50000 AND dbh <=60000 " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id " +
                    "UNION " +
                    "SELECT '#' as Variante, 7 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000)  / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>60000 AND dbh <=70000 " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id " +
                    "UNION " +
                    "SELECT '#' as Variante, 8 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM " +
                    "(select st_#.id, " +
                    "sum(vol_1000  * (1.0/1000.0000000000)  / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>70000 AND dbh <=80000 " + 
                    species +" GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id "+
                    "UNION "+
                    "SELECT '#' as Variante, 9 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM "+
                    "(select st_#.id, "+
                    "sum(vol_1000  * (1.0/1000.0000000000)  / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>80000 AND dbh <=90000 " +
                    species +" GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id "+
                    "UNION "+
                    "SELECT '#' as Variante, 10 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM "+
                    "(select st_#.id, "+
                    "sum(vol_1000  * (1.0/1000.0000000000)  / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>90000 AND dbh <=100000 " 
                    +species +" GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id "+
                    "UNION "+
                    "SELECT '#' as Variante, 11 as bhdkl, " +
                    "sum(gsum * size_ha1000 * (1.0/1000.0000000000) )/sum(size_ha1000 * (1.0/1000.0000000000) ) as Vfm_ha " +
                    "FROM "+
                    "(select st_#.id, "+
                    "sum(vol_1000  * (1.0/1000.0000000000)  / st_#.size * 100.0  * factor * (1.0/100.0000000000)) " +
                    "AS gsum FROM  tr_# left join st_# on st_#.id=tr_#.id where outyear=-1 AND dbh>100000 "+species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id ";
                    // Eleven rows per variant: column 1 holds the class number, and the value sits
                    // in column 2 (datacolindex 3).
                    groupsize=11;
                    datacolindex=3;
                            
            break;}
            //nutzungen
            case 4:{
                // Counts only trees removed in the stand's own year (outyear = st_#.year) with
                // outtype above 1, weighted over stands like the other measures.
                sql ="SELECT '#' as Variante, " +
                    "sum(usum * size_ha1000 * (1.0/1000.0000000000) ) / sum(size_ha1000 * (1.0/1000.0000000000) ) as V_mean_out FROM "+
                    "(select st_#.id, " +
                    "sum(vol_1000 * (1.0/1000.0000000000) / st_#.size * 100.0 * factor * (1.0/100.0000000000)) " +
                    "AS usum FROM  tr_# left join st_# on st_#.id=tr_#.id WHERE outtype>1 AND outyear=st_#.year " + species +
                    " GROUP BY st_#.id) as q1 RIGHT JOIN metadata ON metadata.id=q1.id";
                    groupsize=1;
                    datacolindex=2;
                
                break;}
        }
        //--------------------------------
        //Durch alle gewählten Varianten iterien.
        if (engine.allVariants.size()>0){
            //do all Variants control element check
            if (jCheckBox1.isSelected()){
                // With "alle Varianten" checked, the list selection is ignored and every variant
                // in engine.allVariants is used in order.
                String vname=engine.allVariants.get(0);
               // replaceAll swaps every '#' (the variant label and all table names) for the
               // variant name. The first variant starts sql_all, and each later one is appended
               // after a UNION.
               sql_all=sql.replaceAll("#", vname);
                //add dbh distribtion section
                //******************************
                addDBHDistGraph(vname, bq, species, roundHack);
                //*************
               if (engine.allVariants.size()>1){
                   
                   for (int i=1;i<engine.allVariants.size();i++){
                       vname=engine.allVariants.get(i);
                        //add dbh distribtion section
                        //******************************
                        addDBHDistGraph(vname, bq, species, roundHack);
                        //*************
                       sql_all+="\nUNION \n"+sql.replaceAll("#", vname);
                   }
                }
               try {
                   // Built on this worker thread; only adding the panel is handed to the event
                   // thread. This is the one place where the content panel's filter enters
                   // createResults; the table query carries only the species clause.
                   ChartPanel spider = new JFreeChartProducer().getSpiderWebAllVariants(bq, engine.allVariants, cp.isFiltered(), cp.getFilterSQL());
                   SwingUtilities.invokeLater(() -> jPanel16.add(spider));
               } catch (SQLException e) {
                   WPEngine.getLogger().log(Level.SEVERE, "SWAP",e);
               }
                //only the select variants
            } else {
                    // Uses the variants highlighted in the list. The first selected one starts
                    // sql_all and the rest are appended with UNION, exactly as in the all-variants
                    // branch.
                    int ngroups=jList1.getSelectedValuesList().size();
                       for(int i=0;i<ngroups;i++){
                           
                           String vname=jList1.getSelectedValuesList().get(i);
                           //add dbh distribtion section
                            //******************************
                            addDBHDistGraph(vname, bq, species, roundHack);
                           //*************
                           if (i==0){
                               sql_all=sql.replaceAll("#", vname);
                           } else {
                                   sql_all+="\nUNION \n"+sql.replaceAll("#", vname);
                           }
                            
                       }
                       try {
                        // Receives the same selection as the table, so the spider chart and the
                        // table show the same variants.
                        ChartPanel spider = new JFreeChartProducer().getSpiderWebAllVariants(bq, jList1.getSelectedValuesList(), cp.isFiltered(), cp.getFilterSQL());
                        SwingUtilities.invokeLater(() -> jPanel16.add(spider));
                        } catch (SQLException e) {
                            WPEngine.getLogger().log(Level.SEVERE, "SWAP",e);
                        }
                    
               } //end select selectioned variants from list
                 
                       
        }
        try {
            //fill the table
            TableModel tm = bq.makeTableModelSQL(sql_all);
            //for Diagram we have to iterate all table rows :(
            int nr=tm.getRowCount();
            //use a categorydataset for the barchart. confusing!
            DefaultCategoryDataset data = new DefaultCategoryDataset();
            // Each row becomes one dataset entry. The row key is the series and the variant name
            // in column 0 is the category, so each variant is one bar.
            for(int i=0;i<nr;i++){
                // For single-row measures the key is just the measure text, so all variants share
                // one series. For diameter classes the class is appended, e.g.
                // "Durchmesserverteilung [Vfm/ha] 4", giving eleven stacked series per bar.
                String rowkey=jComboBox1.getSelectedItem().toString()+(groupsize>1 ? " "+tm.getValueAt(i, 1) : "");
                // A NULL aggregate, e.g. a class with no trees above dbh 100000, is plotted as
                // 0.0, so every variant keeps an entry for every series.
                if (tm.getValueAt(i, datacolindex-1) != null){
                    //add to dataset: the value, categoryname as given by combobox, as well as the variant name
                        data.addValue(Double.parseDouble(tm.getValueAt(i, datacolindex-1).toString())
                                ,rowkey,
                                tm.getValueAt(i, 0).toString());
                    } else {
                        data.addValue(0.0, rowkey, tm.getValueAt(i, 0).toString());
                    }
                }
                
                // Horizontal stacked 3D bars with a legend and no tooltips or URLs; with diameter
                // classes, each bar stacks that variant's class values.
                JFreeChart chart = ChartFactory.createStackedBarChart3D(
                        null, // chart title
                        "Variante", // domain axis label
                        jComboBox1.getSelectedItem().toString(), // range axis label
                        data , // data
                        PlotOrientation.HORIZONTAL, // orientation
                        true, // include legend
                        false, // tooltips
                        false // urls
                        );
                //set Color
                StackedBarRenderer3D renderer = (StackedBarRenderer3D) chart.getCategoryPlot().getRenderer();
                 // Each series is named after the selected measure, plus the diameter class when a variant has several rows.
                 renderer.setSeriesPaint(0, Color.BLUE);
                // A single queued task swaps the table model and the chart together, so they
                // always show the same run.
                SwingUtilities.invokeLater(() -> {
                    jTable1.setModel(tm);
                    //remove existing Diagram panel
                    jPanel9.removeAll();
                    // The old chart is removed first, so the BorderLayout panel holds exactly one
                    // chart.
                    jPanel9.add(new ChartPanel(chart));
                    jPanel9.revalidate();
                });
                
        } catch (SQLException ex) {
            // On a query failure only the log entry appears; the table and chart from the previous
            // run stay visible.
            WPEngine.getLogger().log(Level.SEVERE, "SWAP",ex);
        } 
        // Placed after the catch, so the button is re-enabled whether the query succeeded or
        // failed.
        SwingUtilities.invokeLater(() -> jButton1.setEnabled(true));
        
        
    }// end createResult
    
    /**
     * a dbh distribution added
     */
    private void addDBHDistGraph(String variant,BasicQueries bq,String species,String roundHack){
        // The chart is built on the calling worker thread; only the add is queued, and it runs
        // after the clearing queued at the start of createResults.
        ChartPanel chart = new JFreeChartProducer().getCategoryCahrtDBHDistVariant(variant, bq, species, roundHack);
        SwingUtilities.invokeLater(() -> jPanel12.add(chart));
    }
    //--------------------------------------------------------------------------
    /**
     * Klassische Generated Code ->cLass Constructor fills out this stuff with buttons, comboboxes etc
     */
    private void initComponents() {

        // Builds the tree: jPanel1 holds the control column (jPanel4) on the west and the tabbed
        // results (jPanel5) in the center. The control column stacks the measure selector, the
        // variant list with its checkbox, the species group selector and the calculate button.
        jPanel1 = new JPanel();
        jPanel4 = new JPanel();
        jPanel7 = new JPanel();
        jPanel3 = new JPanel();
        jComboBox1 = new JComboBox<>();
        jPanel2 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jList1 = new JList<>();
        jCheckBox1 = new JCheckBox();
        jPanel6 = new JPanel();
        jComboBox2 = new JComboBox<>();
        jPanel10 = new JPanel();
        jButton1 = new JButton();
        jPanel5 = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanel8 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jPanel9 = new JPanel();
        jPanel11 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jPanel12 = new JPanel();
        jLabel1 = new JLabel();
        jPanel13 = new JPanel();
        jPanel14 = new JPanel();
        jPanel15 = new JPanel();
        jLabel2 = new JLabel();
        jComboBox3 = new JComboBox<>();
        jLabel3 = new JLabel();
        jComboBox4 = new JComboBox<>();
        jComboBox5 = new JComboBox<>();
        jCheckBox2 = new JCheckBox();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jPanel16 = new JPanel();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 3, 3));
        setLayout(new BorderLayout());

        jPanel1.setLayout(new BorderLayout());

        jPanel4.setLayout(new BorderLayout());

        jPanel7.setLayout(new BorderLayout());

        jPanel3.setBorder(BorderFactory.createTitledBorder("Auswertung"));

        // The order of these entries is what the switch in createResults relies on: index 0 is
        // basal area, 1 volume, 2 stem count, 3 diameter classes and 4 removals. The selected text
        // also becomes the bar chart's axis label and series key.
        jComboBox1.setModel(new DefaultComboBoxModel<>(new String[] { "Grundfläche [m²/ha]", "Vorrat [Vfm/ha]", "Stammzahl [N/ha]", "Durchmesserverteilung [Vfm/ha]", "Nutzungen [Vfm/ha/Simulationsdauer]" }));
        jComboBox1.setPreferredSize(new Dimension(100, 20));
        jPanel3.add(jComboBox1);

        // "First" is the BorderLayout page-start constraint, so the measure selector sits above
        // the variant list.
        jPanel7.add(jPanel3, "First");

        jPanel2.setBorder(BorderFactory.createTitledBorder("Varianten"));
        jPanel2.setLayout(new BorderLayout());

        // Replaced by updateVariants in the constructor whenever engine.allVariants is non-null.
        jList1.setModel(new AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            @Override
            public int getSize() { return strings.length; }
            @Override
            public Object getElementAt(int i) { return strings[i]; }
        });
        jScrollPane3.setViewportView(jList1);

        jPanel2.add(jScrollPane3, "Center");

        jCheckBox1.setText("alle Varianten");
        jPanel2.add(jCheckBox1, "South");

        jPanel7.add(jPanel2, "Center");

        jPanel6.setBorder(BorderFactory.createTitledBorder("Artgruppen"));

        // The index, not the text, sets the species range: the position of each group fixes its
        // block of 100 codes.
        jComboBox2.setModel(new DefaultComboBoxModel<>(new String[] { "Alle", "Eiche", "Buche", "Alh", "Aln", "Fichte", "Douglasie", "Kiefer", "Laerche" }));
        jComboBox2.setPreferredSize(new Dimension(100, 20));
        jPanel6.add(jComboBox2);

        jPanel7.add(jPanel6, "South");

        jPanel4.add(jPanel7, "Center");

        jButton1.setText("aktualisieren");
        jPanel10.add(jButton1);

        jPanel4.add(jPanel10, "South");

        jPanel1.add(jPanel4, "West");

        jPanel5.setLayout(new BorderLayout());

        jPanel8.setOpaque(false);
        jPanel8.setLayout(new BorderLayout());

        jScrollPane1.setPreferredSize(new Dimension(452, 150));

        // Replaced by the query result's model after each successful calculation.
        jTable1.setModel(new DefaultTableModel(
            new Object[][] {
                { null, null, null, null },
                { null, null, null, null },
                { null, null, null, null },
                { null, null, null, null }
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable1.setFillsViewportHeight(true);
        jScrollPane1.setViewportView(jTable1);

        jPanel8.add(jScrollPane1, "North");

        jPanel9.setOpaque(false);
        // Width 0 leaves the width to the BorderLayout center, while the height of 200 reserves
        // room for the bar chart under the table.
        jPanel9.setPreferredSize(new Dimension(0, 200));
        jPanel9.setLayout(new BorderLayout());
        jPanel8.add(jPanel9, "Center");

        // Tab order: results, diameter distribution, growth analysis, spider web.
        jTabbedPane1.addTab("Ergebnisse Auswertung", jPanel8);

        jPanel11.setBackground(new Color(255, 255, 255));
        jPanel11.setBorder(BorderFactory.createEmptyBorder(5, 2, 2, 2));
        jPanel11.setLayout(new BorderLayout());

        // jPanel12 sits inside a scroll pane, so one chart per variant can exceed the visible
        // height.
        jScrollPane2.setViewportView(jPanel12);

        jPanel11.add(jScrollPane2, "Center");

        jLabel1.setBackground(new Color(255, 255, 255));
        jLabel1.setText("Vorrat absolut (Vfm) über dem BHD (5cm-Stufen)");
        jPanel11.add(jLabel1, "First");

        jTabbedPane1.addTab("Durchmesserverteilung", jPanel11);

        jPanel13.setLayout(new BorderLayout());

        jPanel14.setLayout(new BorderLayout());
        jPanel13.add(jPanel14, "Center");

        jLabel2.setText("t0");
        jPanel15.add(jLabel2);

        // Replaced by updateVariants together with jComboBox4; the two selections name the t0 and
        // t1 tables for the growth queries.
        jComboBox3.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jPanel15.add(jComboBox3);

        jLabel3.setText("t1");
        jPanel15.add(jLabel3);

        jComboBox4.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        jPanel15.add(jComboBox4);

        // Same groups and order as jComboBox2 without "Alle"; the abbreviation also appears in
        // series keys and the chart title.
        jComboBox5.setModel(new DefaultComboBoxModel<>(new String[] { "Ei", "Bu", "Alh", "Aln", "Fi", "Dgl", "Ki", "Lae" }));
        jPanel15.add(jComboBox5);

        jCheckBox2.setText("GD");
        jPanel15.add(jCheckBox2);

        jButton2.setText("neu");
        jPanel15.add(jButton2);

        jButton3.setText("hinzufügen");
        // Disabled until "neu" has produced a chart, because adding needs chartxy.
        jButton3.setEnabled(false);
        jPanel15.add(jButton3);

        jPanel13.add(jPanel15, "First");

        jTabbedPane1.addTab("Zuwachsanalyse", jPanel13);

        // BorderLayout, so the single spider chart added per calculation fills the tab.
        jPanel16.setLayout(new BorderLayout());
        jTabbedPane1.addTab("SpiderWeb", jPanel16);

        jPanel5.add(jTabbedPane1, "Center");

        jPanel1.add(jPanel5, "Center");

        add(jPanel1, "Center");
    }


    /**
     * The calculate button hands off to a new thread, while both growth buttons query and redraw
     * directly on the event thread.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o instanceof JButton){
            if (o == jButton1){
                            //run the calculation outside the event thread
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The wait cursor covers the whole calculation, and the
                                    // default cursor returns once createResults returns.
                                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                    createResults();
                                    setCursor(Cursor.getDefaultCursor());
                                }
                            };
                            // A new thread starts on each click; createResults disables the button
                            // through the event queue until it finishes.
                            Thread thread = new Thread(runnable);
                            thread.start();
                
            } else if (o == jButton2){
                // v1 is the t0 variant and v2 the t1 variant; both names become table names
                // tr_<v1> and tr_<v2>.
                String v1=jComboBox3.getSelectedItem().toString();
                String v2=jComboBox4.getSelectedItem().toString();
               //check for filter
                String fsql="";	
		String ph="";
                if (cp.isFiltered()){
			// The filter is applied to the stand id of the t0 table only; paired trees share that
			// id because of the join condition.
			fsql=" AND tr_"+v1+".id IN ("+cp.getFilterSQL()+") ";
			// " #" marks the end of the WHERE clause. When filtered, the '#' is replaced by fsql
			// before the query runs; unfiltered, ph is empty and the query has no '#'.
			ph=" #";
		}
                String roundHack="";
                if (engine.sourcecon != null){
                    try {
                        roundHack=(engine.sourcecon.getMetaData().getDriverName().toLowerCase().contains("ucanaccess") ? ", 0" : "");
                    } catch (SQLException ex) {
                        Logger.getLogger(VariantAnalysisPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
                // Example: "Bu" is index 1, so species1 = 200 and species2 = 300, and the bounds
                // keep 200 <= species < 300.
                String species1=Integer.toString((jComboBox5.getSelectedIndex()+1)*100);
                String species2=Integer.toString((jComboBox5.getSelectedIndex()+1)*100+100);
                // A tree is matched across the two variants by stand id, x, y and treeno. Only
                // trees still standing in t1 and with t0 dbh of at least 7000 count. Example: dbh
                // 25000 at t0 and 27500 at t1 give the point (25.0, 2.5).
                String sql="SELECT tr_"+v1+".species, tr_"+v1+".dbh/1000.0, (tr_"+v2+".dbh-tr_"+v1+".dbh)/1000.0 AS dbhinc "+
                        "FROM tr_"+v1+" INNER JOIN tr_"+v2+" ON (tr_"+v1+".id = tr_"+v2+".id AND tr_"+v1+".x = tr_"+v2+".x AND tr_"+v1+".y = tr_"+v2+".y AND tr_"+v1+".treeno = tr_"+v2+".treeno) "+
                        " WHERE tr_"+v2+".outyear=-1 AND tr_"+v1+".dbh>=7000 AND tr_"+v1+".species>="+species1+" AND tr_"+v1+".species<"+species2+ph;
                if (jCheckBox2.isSelected()){
                    // Group-mean variant: the class is Round((dbh/1000 - 2.5)/5)*5, with roundHack
                    // adding the second argument 0 for UCanAccess. Example: dbh 27000 gives 24.5/5
                    // = 4.9, which rounds to 5, so class 25.0; dbh 32000 gives 5.9, which rounds
                    // to 6, so class 30.0. The increment is averaged per class.
                    sql="SELECT avg(tr_"+v1+".species), Round(((tr_"+v1+".dbh/1000.0)-2.5)/5.0"+roundHack+")*5.0 AS BHDKL, AVG((tr_"+v2+".dbh-tr_"+v1+".dbh)/1000.0) AS dbhinc "+
                        "FROM tr_"+v1+" INNER JOIN tr_"+v2+" ON (tr_"+v1+".id = tr_"+v2+".id AND tr_"+v1+".x = tr_"+v2+".x AND tr_"+v1+".y = tr_"+v2+".y AND tr_"+v1+".treeno = tr_"+v2+".treeno) "+
                        " WHERE tr_"+v2+".outyear=-1 AND tr_"+v1+".dbh>=7000 AND tr_"+v1+".species>="+species1+" AND tr_"+v1+".species<"+species2+ph+
                        " GROUP BY Round(((tr_"+v1+".dbh/1000.0)-2.5)/5.0"+roundHack+")*5.0";
                }
                try {
                    if (cp.isFiltered()){
                        System.out.println("replacing");
                        sql=sql.replaceAll("#", fsql);
                    }
                    System.out.println(sql);
                    ArrayList<ArrayList<Object>> datav= engine.getBasicQueries().getDataByStatementAsList(sql);
                     // Row 0 holds x values and row 1 holds y values, one column per result row,
                     // which is the layout DefaultXYDataset expects.
                     double[][] data = new double[2][datav.size()];
                    
                     DefaultXYDataset dataset = new DefaultXYDataset();
                     
                    for (int i=0;i<datav.size();i++){
                        	ArrayList row=datav.get(i);
				// Column 0 (species or its average) is not plotted; columns 1 and 2 give the t0
				// diameter and the increment.
				float x=Float.parseFloat(row.get(1).toString()); 
				float y=Float.parseFloat(row.get(2).toString()); 
				data[0][i] = x;
				data[1][i] = y;
                    }
		// Example key: "Bu A->B(GD)" for beech, variants A to B, group mode.
		dataset.addSeries(jComboBox5.getSelectedItem().toString()+" "+v1+"->"+v2+(jCheckBox2.isSelected() ? "(GD)" : ""), data);
		NumberAxis domainAxis = new NumberAxis("BHD");
		// Neither axis is forced to include zero, so the range fits the plotted diameters and
		// increments.
		domainAxis.setAutoRangeIncludesZero(false);
		NumberAxis rangeAxis = new NumberAxis("Durchmesser-Zuwachs");
		rangeAxis.setAutoRangeIncludesZero(false);
		XYDotRenderer dr = new XYDotRenderer();
                if (jCheckBox2.isSelected()){
                    // Larger dots for class means, smaller for the many single-tree points. The
                    // renderer belongs to the plot, so series added later by "hinzufügen" use the
                    // same size.
                    dr.setDotHeight(6);
                    dr.setDotWidth(6);
                } else {
                    dr.setDotHeight(3);
                    dr.setDotWidth(3);
                }
                XYPlot plot = new XYPlot(dataset, domainAxis, rangeAxis, dr);
		// Kept in the field so "hinzufügen" can reach this plot's dataset.
		chartxy = new JFreeChart("Zuwachs über BHD_t0 ["+jComboBox5.getSelectedItem()+"]",plot);
		chartxy.getRenderingHints().put(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

			
			// The old growth chart is replaced, not kept, so "neu" always starts a chart with one
			// series.
			jPanel14.removeAll();
                        jPanel14.add(new ChartPanel(chartxy,true));
                        jPanel14.revalidate();
			jButton3.setEnabled(true);                        
                } catch (SQLException ex) {
                        // After a failed query adding stays blocked, even if chartxy still holds
                        // an older chart.
                        jButton3.setEnabled(false);
                        WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
                }
            } else if (o == jButton3){
                // Guards against use before any chart exists; the button is also disabled in that
                // state.
                if (chartxy != null){
                    XYPlot xyplot = (XYPlot)chartxy.getPlot();
                    // The cast holds because chartxy is only ever built by "neu" with a
                    // DefaultXYDataset.
                    DefaultXYDataset ds = (DefaultXYDataset)xyplot.getDataset();
                    String v1=jComboBox3.getSelectedItem().toString();
                    String v2=jComboBox4.getSelectedItem().toString();
                        //check for filter
                        String fsql="";
                        String ph="";
                        if (cp.isFiltered()){
                                fsql=" AND tr_"+v1+".id IN ("+cp.getFilterSQL()+") ";
                                ph=" #";
                        }
                   String roundHack="";
                    if (engine.sourcecon != null){
                        try {
                            roundHack=(engine.sourcecon.getMetaData().getDriverName().toLowerCase().contains("ucanaccess") ? ", 0" : "");
                        } catch (SQLException ex) {
                            Logger.getLogger(VariantAnalysisPanel.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }   
                    // Same range rule as "neu": index i of jComboBox5 covers codes (i+1)*100 up to
                    // but excluding (i+2)*100.
                    String species1=Integer.toString((jComboBox5.getSelectedIndex()+1)*100);
                    String species2=Integer.toString((jComboBox5.getSelectedIndex()+1)*100+100);
                    // This query pairs trees on id, x, y and treeno, as the "neu" query does for
                    // the same variants.
                    String sql="SELECT tr_"+v1+".species, tr_"+v1+".dbh/1000.0, (tr_"+v2+".dbh-tr_"+v1+".dbh)/1000.0 AS dbhinc "+
                            "FROM tr_"+v1+" INNER JOIN tr_"+v2+" ON (tr_"+v1+".id = tr_"+v2+".id AND tr_"+v1+".x = tr_"+v2+".x AND tr_"+v1+".y = tr_"+v2+".y AND tr_"+v1+".treeno = tr_"+v2+".treeno) "+
                            " WHERE tr_"+v2+".outyear=-1 AND tr_"+v1+".dbh>=7000 AND tr_"+v1+".species>="+species1+" AND tr_"+v1+".species<"+species2+ph;

                    if (jCheckBox2.isSelected()){
                    	sql="SELECT avg(tr_"+v1+".species), Round(((tr_"+v1+".dbh/1000.0)-2.5)/5.0"+roundHack+")*5.0 AS BHDKL, AVG((tr_"+v2+".dbh-tr_"+v1+".dbh)/1000.0) AS dbhinc "+
                            "FROM tr_"+v1+" INNER JOIN tr_"+v2+" ON (tr_"+v1+".id = tr_"+v2+".id AND tr_"+v1+".x = tr_"+v2+".x AND tr_"+v1+".y = tr_"+v2+".y AND tr_"+v1+".treeno = tr_"+v2+".treeno) "+
                                " WHERE tr_"+v2+".outyear=-1 AND tr_"+v1+".dbh>=7000 AND tr_"+v1+".species>="+species1+" AND tr_"+v1+".species<"+species2+ph+" " +
                    			"GROUP BY Round(((tr_"+v1+".dbh/1000.0)-2.5)/5.0"+roundHack+")*5.0";
                    }
                    try {
                        if (cp.isFiltered()){
                            System.out.println("replacing");
                            sql=sql.replaceAll("#", fsql);
                        }
                        System.out.println(sql);
                        ArrayList<ArrayList<Object>> datav= engine.getBasicQueries().getDataByStatementAsList(sql);
                        double[][] data = new double[2][datav.size()];
                    
                        for (int i=0;i<datav.size();i++){
                                ArrayList row=datav.get(i);
                                float x=Float.parseFloat(row.get(1).toString()); 
                                float y=Float.parseFloat(row.get(2).toString()); 
                                data[0][i] = x;
                                data[1][i] = y;
                        }
                        // Built like the "neu" key, so a series shows the same label whichever
                        // button created it.
                        String key=jComboBox5.getSelectedItem().toString()+" "+v1+"->"+v2;
                        if (jCheckBox2.isSelected()){
                            key+="(GD)";
                        }
                        // DefaultXYDataset replaces a series whose key already exists, so
                        // repeating the same selection overwrites that series instead of
                        // duplicating it. The dataset's change event redraws the chart.
                        ds.addSeries(key, data);
                    
                    } catch (NumberFormatException | SQLException ex) {
                        // Query or number-parsing errors are logged only; the chart keeps its
                        // existing series.
                        WPEngine.getLogger().log(Level.SEVERE, "SWAP",ex);
                    }
                }
            }
        } else if (o instanceof JCheckBox){
                }
    
    }
    
}
