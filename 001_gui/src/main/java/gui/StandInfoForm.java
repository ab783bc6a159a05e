/*
 * Builds a report dialog for one stand of the current variant, filling history, current-state,
 * chart, log, crown-plan, increment and height-profile views from the engine's database queries
 * and a cloned stand. The constructor drives everything: it lays out the components, attaches data
 * models and charts, then works out the reference (parent) variant and the year gap to it before
 * building the current-state table. The fields `variant` and `parentVariant` are shared state:
 * `setFoETable` and the combo-box handler read them, so they must be set before either runs. The
 * log table's selection drives the sort view through `valueChangedTabLogs`.
 */
package gui;

import Database.AnalysisQueries;
import Database.BasicQueries;
import Database.ProjectQueries;

import Helpers.HeightProfile;
import Helpers.StandRow;
import Helpers.Yieldtable;

import graphics.CrownPlan;
import graphics.JFreeChartProducer;
import graphics.Pillar;
import graphics.SortView;
import graphics.SpeciesLegend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartPanel;

import swap.WPEngine;

import tools.FitTableColumnsAction;

import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Modeless report window; the stand it shows is fixed at construction and is not refreshed
 * afterwards.
 */
public class StandInfoForm extends JDialog {
    /**
     * Log drawing placed under the log table; `valueChangedTabLogs` feeds it the tree and log
     * values of the selected row.
     */
    private final SortView sortview;
    /**
     * The stand as cloned in the constructor; `setFoETable`, the legend, the crown plan and the
     * log lookup all work on it, and `addIncValuesByParent` is handed it too.
     */
    private final Stand st;
    private final CrownPlan crp;
    private final WPEngine engine;
    /**
     * The engine's variant at construction time, kept so later handlers still compare against it
     * even if the engine's active variant changes.
     */
    private final String variant;
    /**
     * Reference variant for increment values and the bar chart; it falls back to `variant` itself
     * when the project tree reports "no" parent.
     */
    private String parentVariant;

    
    /**
     * Creates new form Bericht
     */
    public StandInfoForm(Stand s,WPEngine engine) {       
        // The stand name must parse as an integer, because it is used as the database id below; a
        // non-numeric name throws NumberFormatException from the constructor.
        this.engine=engine;
        this.st=s.clone();
        if(engine.getIDNameMap()!=null){
        // The display name is looked up by the engine's actual stand id, not by `st.standname`, so
        // both should refer to the same stand.
        this.setTitle("Bericht für Bestand ID "+st.standname+" - "+engine.getIDNameMap().get(engine.getActualStandID())+" ("+engine.actualVariant+")");
        }else
            this.setTitle("Bericht für Bestand "+st.standname+" ("+engine.actualVariant+")");
        // Components must exist before any of the models, charts or listeners below are attached
        // to them.
        initComponents();
        sortview=new SortView();
        jPanel15.add(sortview);
        try {
            // On a query failure the table gets an empty model, which has no columns, so
            // `valueChangedTabLogs` ignores selections through its column-count check.
            jTable3.setModel(engine.getAnalysisQueries().getLogsOfStand(engine.actualVariant,Integer.parseInt(st.standname))); 
        } catch (SQLException ex) {
            Logger.getLogger(StandInfoForm.class.getName()).log(Level.SEVERE,"SWAP", ex);
            jTable3.setModel(new DefaultTableModel());
        }
        // The selection listener is added after the real model is set; selection events from the
        // placeholder model therefore never reach the handler.
        ListSelectionListener tab5listener=(ListSelectionEvent evt) -> {
            valueChangedTabLogs(evt);
        };
        jTable3.getSelectionModel().addListSelectionListener(tab5listener);
        
        //setup tables
        
        int id=Integer.parseInt(st.standname);
        jTable1.setModel(engine.getStandSummaryModel(engine.actualVariant,id));
        //setup charts
        AnalysisQueries aq= engine.getAnalysisQueries();
        ArrayList<ArrayList<Object>> speciesdata=aq.getSpeciesPercentageVolOfStand(engine.actualVariant, id);
        JFreeChartProducer cp=new JFreeChartProducer();
        jPanel6.add(cp.getPieChartSpeciesVolume(speciesdata, st.getSDM(), false),BorderLayout.CENTER);
        String roundHack="";
        if(engine.sourcecon!=null){
        try {
            // Only for drivers whose name contains "ucanaccess" is the extra text ", 0" passed to
            // the two distribution charts; all other drivers get an empty string.
            roundHack=engine.sourcecon.getMetaData().getDriverName().toLowerCase().contains("ucanaccess")?", 0":"";
        } catch (SQLException ex) {
            Logger.getLogger(VariantAnalysisPanel.class.getName()).log(Level.SEVERE, null, ex);
        }
        }
        jPanel9.add(cp.getCategoryCahrtDBHDistStand(engine,false,roundHack),BorderLayout.CENTER);
        jPanel17.add(cp.getCategoryCahrtAgeDistStand(engine, false, roundHack),BorderLayout.CENTER);
        
        SpeciesLegend sl=new SpeciesLegend(st);
        jPanel7.add(sl,BorderLayout.NORTH);
        
        crp=new CrownPlan(jPanel16,st);
        
       
        //---FOE and Variant   
        ProjectQueries pq=new ProjectQueries(engine.sourcecon);
        variant= engine.actualVariant;
        // The parent lookup gives either a variant name or the literal "no" for a root variant.
        parentVariant=pq.getNodeParent(variant).trim();
        int years=0;
        if(parentVariant!=null){
            if(parentVariant.compareTo("no")!=0){
                BasicQueries bq=new BasicQueries(engine.sourcecon);
                // Joins the stand row of this variant to the same stand id in the parent variant
                // and subtracts their years. For example, years 2030 and 2020 give 10, which is
                // shown in the label and used as the simulation time for the table.
                String ysql="SELECT st_"+variant+".year-st_"+parentVariant+".year FROM st_"+variant+" LEFT JOIN st_"+parentVariant+" ON st_"+variant+".id= st_"+parentVariant+".id WHERE st_"+variant+".id="+id;
                years=(int)bq.getSingleDataByStatement(ysql);
            }else{
                // A root variant is its own reference, so `years` stays 0 and the increment chart
                // compares the variant with itself.
                parentVariant=variant;
            }
        }
        jLabel3.setText("Aktueller Zustand (Nutzungen der letzten "+years+" Jahre) - BT "+st.bt);
        System.out.println("years diff "+years);
        // Must run after `parentVariant` is resolved, because `setFoETable` reads that field for
        // the increment values.
        setFoETable(st,years);
        //Varianten Diff
        ChartPanel chart=cp.getBarChartStandIncSpeciec(parentVariant,variant, engine.getBasicQueries(),id,engine.mdm.getSpeciesDefMap());
        if(chart!=null)jPanel19.add(chart);
        // The combo lists every variant of the engine, and the parent starts out selected.
        jComboBox1.setModel(new DefaultComboBoxModel(engine.allVariants.toArray(new String[1])));
        jComboBox1.setSelectedItem(parentVariant);
        
        // The listener is attached only after the initial `setSelectedItem`, so the initial
        // selection does not rebuild the chart that was just built above.
        jComboBox1.addActionListener(evt -> {
            jComboBox1ActionPerformed(evt);
        });
        
        // Column fitting happens after all three tables have their final models, and `pack` runs
        // last so the dialog sizes to the filled content.
        FitTableColumnsAction fc=new FitTableColumnsAction();
        fc.fitToSize(jTable1);
        fc.fitToSize(jTable2);
        fc.fitToSize(jTable3);
        this.pack();
    }
    
    /**
     * Rebuilds the increment bar chart with the chosen variant as reference against the fixed
     * `variant`. The old chart is removed first so charts don't pile up, and `revalidate` lays out
     * the new one. If the producer returns null, the panel stays empty.
     */
    private void  jComboBox1ActionPerformed(ActionEvent evt){
        //update bar chart
        jPanel19.removeAll();
        JFreeChartProducer cp=new JFreeChartProducer();
        String selectedVariant=jComboBox1.getSelectedItem().toString();
        int id=Integer.parseInt(st.standname);
        ChartPanel chart=cp.getBarChartStandIncSpeciec(selectedVariant,variant, engine.getBasicQueries(),id,engine.mdm.getSpeciesDefMap());
        if(chart!=null)jPanel19.add(chart);
        jPanel19.revalidate();
    }
    
    /**
     * Fills the current-state table and the height-profile bar plot. `simtime` is the year gap
     * worked out in the constructor. `result` adds up the per-row density values shown in the "B°"
     * column and appends the total to the section label.
     */
    private void setFoETable(Stand st,int simtime){
        //get inc values
        double result=0;
        if(parentVariant!=null){
            AnalysisQueries aq=new AnalysisQueries();
            aq.setConnection(engine.sourcecon);
            // Runs before the inventory rows are derived from `st`, so anything it adds to the
            // stand is present when the rows are built.
            aq.addIncValuesByParent(st, parentVariant, variant);
        }
        HeightProfile hp=new HeightProfile();
        StandRow[] rows=hp.createInventoryRowsFromHeightProfile(st,simtime,new Yieldtable(),true);
        ArrayList<String> header = new ArrayList();
        header.add("Art");header.add("Alter");header.add("Schicht");header.add("dg");header.add("hg");header.add("G");
        header.add("V [Vfm/ha]");header.add("N/ha");header.add("Zuwachs [Vfm/ha/a]");header.add("EKL");header.add("B°");
        header.add("Anteil je Schicht [%]");header.add("KSF [m²/ha]");header.add("HBA führende Schicht");header.add("VFm/ha ET08");
        // Fifteen columns, one for each header entry above. Rows whose species is -99 or is
        // unknown to the species manager stay all-null, so they show up as blank lines instead of
        // being dropped.
        Object[][] data=new Object[rows.length][15];
        NumberFormat nf=NumberFormat.getInstance();
        for (int i = 0; i < rows.length; i++) {
            if(rows[i].species!=-99&&st.getSDM().getByCode(rows[i].species)!=null){
            data[i][0]=st.getSDM().getByCode(rows[i].species).shortName+" ("+rows[i].species+")";
            data[i][1]=nf.format(rows[i].age);
            data[i][2]=nf.format(rows[i].layer);
            data[i][3]=nf.format(rows[i].dg);
            data[i][4]=nf.format(rows[i].hg);
            data[i][5]=nf.format(rows[i].baRowHa);
            data[i][6]=nf.format(rows[i].v);
            data[i][7]=nf.format(rows[i].nTrees);
            // The increment column shows `sitesize_1` and the yield-class column shows
            // `siteIndex`; the order must match the header list.
            data[i][8]=nf.format(rows[i].sitesize_1);
            data[i][9]=nf.format(rows[i].siteIndex);
            data[i][10]=nf.format(rows[i].standDensityIndex);
            // Only non-negative, finite density values count toward the total. Rows with 0.6, 0.5
            // and -1 give 1.1, and an infinite value is skipped, so the sum stays finite.
            if(rows[i].standDensityIndex>=0&&!Double.isInfinite(rows[i].standDensityIndex))
                result=result+rows[i].standDensityIndex;
            data[i][11]=nf.format(rows[i].layerPercInventory);
            data[i][12]=nf.format(rows[i].crownSurfaceArea);
            // The last two cells hold raw values, not NumberFormat strings, unlike the columns
            // before them.
            data[i][13]=rows[i].leadinglayer; //hba
            data[i][14]=rows[i].v_total_inv;          
            }
        }        
        jTable2.setModel(new DefaultTableModel(data, header.toArray()));
        // The number is formatted in the default locale, like the table cells, so the decimal
        // separator follows the user's locale.
        jLabel3.setText(jLabel3.getText()+" B° "+nf.format(result));
        
        //Balkenplot
        double hcl=1.5;
        double hpd[]=hp.getHeightKSFProfile(st,hcl);
        ArrayList<Double> data_hp=new ArrayList();
        ArrayList<String> names_hp=new ArrayList();
        for (int i = 0; i < hpd.length; i++) {
            data_hp.add(hpd[i]);
            names_hp.add(Double.toString((i)*hcl));
        }
        // The plot is created only for a non-empty profile; otherwise the tab stays blank.
        if(hpd.length>0){
        Pillar p=new Pillar(jPanel21,data_hp,names_hp,hpd.length);
        p.setHelplines(false);
        p.setToolVisible(false);
        }

    }
    
    /**
     * Shows the selected log's tree in the sort view. It reads the tree number from model column
     * 1, and three log values from columns 6, 7 and 8, which are passed to `setTree` in the order
     * 6, 8, 7. Events still adjusting are ignored so a drag fires once.
     */
    private void valueChangedTabLogs(ListSelectionEvent evt) {                                  
        if (evt.getValueIsAdjusting()) return;
        if(jTable3.getSelectedRow()!=-1 && jTable3.getModel().getValueAt(jTable3.getSelectedRow(), 1)!=null){
            // Models with three or fewer columns, such as the empty fallback model, cannot hold
            // the needed columns, so nothing happens.
            if(jTable3.getColumnCount()<=3)return;
            String seltree=jTable3.getModel().getValueAt(jTable3.getSelectedRow(), 1).toString();
            // These cells must parse as doubles; a non-numeric value throws NumberFormatException
            // inside the listener.
            double sortmidd=Double.parseDouble(jTable3.getModel().getValueAt(jTable3.getSelectedRow(), 8).toString());
            double sortl=Double.parseDouble(jTable3.getModel().getValueAt(jTable3.getSelectedRow(), 7).toString());
            double sortsh=Double.parseDouble(jTable3.getModel().getValueAt(jTable3.getSelectedRow(), 6).toString());
            //find tree in st
            if(st!=null){
            for (Tree tr : st.tr) {
                // Tree numbers are matched after trimming both sides, and only the first matching
                // tree is shown.
                if(tr.no.trim().compareTo(seltree.trim())==0){
                    sortview.setTree(tr,sortsh,sortmidd,sortl);
                    break;
                }
            
            }
            }
        }
    }                                 
 
    /**
     * Builds the layout. At the top are the history table (`jTable1`) and the current-state table
     * (`jTable2`). Below them sit the species legend and a tab set with the species chart,
     * diameter chart, age-class chart, log table with sort view, 2D crown plan, increment chart
     * with its reference-variant combo, and height profile. The four-column placeholder models are
     * replaced by the constructor.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        jPanel10 = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTable1 = new JTable();
        jPanel11 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTable2 = new JTable();
        jPanel12 = new JPanel();
        jLabel3 = new JLabel();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();
        jLabel2 = new JLabel();
        jPanel5 = new JPanel();
        jPanel8 = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanel6 = new JPanel();
        jPanel9 = new JPanel();
        jPanel17 = new JPanel();
        jPanel14 = new JPanel();
        jPanel13 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTable3 = new JTable();
        jPanel15 = new JPanel();
        jPanel16 = new JPanel();
        jPanel18 = new JPanel();
        jPanel19 = new JPanel();
        jPanel20 = new JPanel();
        jLabel4 = new JLabel();
        jComboBox1 = new JComboBox();
        jPanel21 = new JPanel();
        jPanel7 = new JPanel();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Always-on-top keeps the report above the main window while the user works there.
        setAlwaysOnTop(true);
        setLocationByPlatform(true);

        jPanel1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jPanel1.setLayout(new BorderLayout());

        jPanel10.setLayout(new BorderLayout());

        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setText("Historie");
        jPanel2.add(jLabel1);

        jPanel10.add(jPanel2, BorderLayout.NORTH);

        jScrollPane1.setPreferredSize(new Dimension(300, 75));

        jTable1.setAutoCreateRowSorter(true);
        jTable1.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        jTable1.setFillsViewportHeight(true);
        jTable1.setShowVerticalLines(false);
        jScrollPane1.setViewportView(jTable1);

        jPanel10.add(jScrollPane1, BorderLayout.CENTER);

        jPanel1.add(jPanel10, BorderLayout.NORTH);

        jPanel11.setLayout(new BorderLayout());

        jScrollPane2.setPreferredSize(new Dimension(300, 125));

        jTable2.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        // Auto-resize is off so the fifteen current-state columns keep their fitted widths and
        // scroll horizontally instead of being squeezed.
        jTable2.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTable2.setFillsViewportHeight(true);
        jTable2.setShowVerticalLines(false);
        jScrollPane2.setViewportView(jTable2);

        jPanel11.add(jScrollPane2, BorderLayout.CENTER);

        jLabel3.setFont(new Font("Tahoma", 1, 11));
        jLabel3.setText("Aktueller Zustand");
        jPanel12.add(jLabel3);

        jPanel11.add(jPanel12, BorderLayout.NORTH);

        jPanel1.add(jPanel11, BorderLayout.CENTER);

        getContentPane().add(jPanel1, BorderLayout.NORTH);

        jPanel3.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jPanel3.setLayout(new BorderLayout());

        jLabel2.setFont(new Font("Tahoma", 1, 11));
        jLabel2.setText("Details");
        jPanel4.add(jLabel2);

        jPanel3.add(jPanel4, BorderLayout.NORTH);

        jPanel5.setBackground(new Color(255, 255, 255));
        jPanel5.setLayout(new BorderLayout());

        jPanel8.setLayout(new BorderLayout());

        jPanel6.setOpaque(false);
        jPanel6.setLayout(new BorderLayout());
        jTabbedPane1.addTab("Artenzusammensetzung", jPanel6);

        jPanel9.setOpaque(false);
        jPanel9.setLayout(new BorderLayout());
        jTabbedPane1.addTab("Durchmesserverteilung", jPanel9);

        jPanel17.setBackground(new Color(255, 255, 255));
        jTabbedPane1.addTab("AKL", jPanel17);

        jPanel14.setPreferredSize(new Dimension(10, 150));
        jPanel14.setLayout(new BorderLayout());

        jPanel13.setLayout(new BorderLayout());

        jTable3.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null},
                {null, null, null, null}
            },
            new String [] {
                "Title 1", "Title 2", "Title 3", "Title 4"
            }
        ));
        // Single selection matches the listener, which only ever reads one selected row.
        jTable3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable3.setShowVerticalLines(false);
        jScrollPane3.setViewportView(jTable3);

        jPanel13.add(jScrollPane3, BorderLayout.CENTER);

        jPanel14.add(jPanel13, BorderLayout.CENTER);

        jPanel15.setPreferredSize(new Dimension(0, 100));
        jPanel15.setLayout(new BorderLayout());
        jPanel14.add(jPanel15, BorderLayout.SOUTH);

        jTabbedPane1.addTab("Sortimente", jPanel14);

        jPanel16.setBackground(new Color(255, 255, 255));
        jTabbedPane1.addTab("2D", jPanel16);

        jPanel18.setLayout(new BorderLayout());

        jPanel19.setBackground(new Color(255, 255, 255));
        jPanel18.add(jPanel19, BorderLayout.CENTER);

        jPanel20.setBackground(new Color(255, 255, 255));

        jLabel4.setText("Bezugsvariante");
        jPanel20.add(jLabel4);

        jPanel20.add(jComboBox1);

        jPanel18.add(jPanel20, BorderLayout.PAGE_START);

        jTabbedPane1.addTab("Zuwachs", jPanel18);
        jTabbedPane1.addTab("Baumhöhenprofil", jPanel21);

        jPanel8.add(jTabbedPane1, BorderLayout.CENTER);

        jPanel5.add(jPanel8, BorderLayout.CENTER);

        jPanel7.setBackground(new Color(255, 255, 255));
        jPanel7.setLayout(new BorderLayout());
        jPanel5.add(jPanel7, BorderLayout.NORTH);

        jPanel3.add(jPanel5, BorderLayout.CENTER);

        getContentPane().add(jPanel3, BorderLayout.CENTER);

        pack();
    }                     
    private JComboBox<String> jComboBox1;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JPanel jPanel13;
    private JPanel jPanel14;
    private JPanel jPanel15;
    private JPanel jPanel16;
    private JPanel jPanel17;
    private JPanel jPanel18;
    private JPanel jPanel19;
    private JPanel jPanel2;
    private JPanel jPanel20;
    private JPanel jPanel21;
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
    private JTabbedPane jTabbedPane1;
    private JTable jTable1;
    private JTable jTable2;
    private JTable jTable3;
}
