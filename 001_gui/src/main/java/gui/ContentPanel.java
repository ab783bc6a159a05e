/*
 * Hosts the main content area, with a left column of project tree, stand ID/name lists and search
 * field, and a right area (jPanel2) that shows one sub-panel at a time. actionPerformed is the
 * single dispatcher: it compares each action command string and either swaps the shown sub-panel
 * through setVisiblePanel, opens a dialog or frame, or wraps longer work in a DefaultTask passed
 * to mf.addProcess. Selections in the tree and the two lists flow through jTree1ValueChanged and
 * valueChanged into setActualVariant and setActualStand, which load state on the engine that other
 * branches then read back as engine.actualVariant and engine.actualStand. Both constructors differ
 * in one respect: only the four-argument one calls init, and no field outside pd's declaration is
 * usable until init has run. setProject reloads every project-dependent panel from pd and is
 * queued, not run inline.
 */
package gui;

import Database.BasicQueries;

import Helpers.TreeUserData;

import Simulation.SimulationParameters;

import gis.map.MapRenderer;
import gis.raster.GridASCII;
import gis.shader.NumberShaderClass;
import gis.shader.ShaderClass;
import gis.shapefile.ShapeObject;
import gis.tools3d.Map3DBBFrame;

import gui.border.SingleLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import dordatec.Check3D;
import dordatec.SlideShowViewer;
import dordatec.StandBaseFrame;

import swap.ProjectData;
import swap.WPEngine;

import tasks.AssignWetTask;
import tasks.DefaultTask;
import tasks.ReadHeartTask;
import tasks.StormRiskTask;
import tasks.WpTask;
import tasks.WriteFoETask;
import tasks.WriteMissingFoETask;

import tools.DatabaseChooser;
import tools.ValuationProgressScanner;

import valuation.Valuator;

/**
 * class that represents the WaldPlaner's content panel
 * layout:
 * - tree
 * - main + subpanels containter
 */
public class ContentPanel extends JPanel implements ActionListener, ListSelectionListener {
    
    /**
     * Created once in init and never reassigned; open, recentopen and setprojektdata change it in
     * place, and it is shared by reference with pp, modulep, gisp and sqlp through setProject, so
     * every panel sees the same object.
     */
    private ProjectData pd;
    
    // sub panels
    private ProjectPanel pp;
    /**
     * Sub-panels built in initPanels; each is shown inside jPanel2 only when setVisiblePanel is
     * called with it.
     */
    private WelcomePanel wp;
    private Stand2DPanel s2dp;
    private DordaTecPanel s3dp;
    private SimulationParamPanel spp;
    private StartSimPanel ssp;
    private BatchSimPanel bsp;
    private ProjectStrukturePanel psp;
    private DataPanel mdp;
    private DataPanel stdp;
    /**
     * Package-private, unlike the other sub-panels; besides being shown as a panel, its combo box
     * and shapefile reader are read directly by several commands such as shadersel, riskstand,
     * rel3d and map3d.
     */
    GISPanel gisp;
    /**
     * Built with a slide show from s3dp only when 3D is available and requested, otherwise with
     * null; the film command shows it in either case.
     */
    private SlideShowViewer ssv;
    private StandDesigner standDesignerPanal;
    
    private WPEngine engine;
    /**
     * Every background job in this class is queued through mf.addProcess, and mf also supplies the
     * title, status text and the simulation-running check used by p6.
     */
    MainFrameInterface mf;
    
    /**
     * Its variant list is refreshed with updateVariants after every project reload and after each
     * simulation.
     */
    private VariantAnalysisPanel ap;
    private FilterPanel filterp;
    private StandBuilderPanel sbp;
    private SortPanel sortp;    
    private LogPanel2 logp;
    private SQLPanel sqlp;
    private Modules modulep;
    private ImportPanel ip;    
    private TeldaNoPanel rifp;
    private SpeciesManagerPanel smp;

    /**
     * Tracks the one child of jPanel2, or null when that area is empty; setVisiblePanel keeps the
     * two in step and the aswindow command opens whatever it points to in a separate frame.
     */
    private JPanel actualpanel = null;
    
    /**
     * When false, jTree1ValueChanged ignores tree selections entirely, so a caller can change the
     * tree selection through setTreeChangeListenerEnabled without loading a variant or switching
     * panels.
     */
    private boolean treechangeenabled = true;
    
    /**
     * Passed unchanged to StartSimPanel and BatchSimPanel in initPanels; nothing else here reads
     * it.
     */
    private boolean islightv;

    /**
     * Builds nothing: every component and sub-panel field stays null until init is called, so this
     * instance cannot handle actions or selections before that.
     */
    public ContentPanel(){
        
    }
    
    public ContentPanel(WPEngine engine, MainFrameInterface mf, boolean islightv, boolean with3D){
        // Delegates all construction to init, so both construction routes share one setup order.
        init(engine, mf, islightv, with3D);
    }

    public final void init(WPEngine engine, MainFrameInterface mf,  boolean islightv, boolean with3D){
        // The order below is required: initComponents creates jList1, jList2, jLabel3 and jTree1
        // that initPanels hands to FilterPanel and GISPanel, mf must be set before initPanels
        // because many sub-panels receive it, and initButtons must run after initPanels because it
        // wires buttons that live on pp and gisp.
        this.islightv = islightv;
        this.engine = engine;
        
        
        // Changes a process-wide UI default before the split panes are created in initComponents,
        // so their dividers are built without a border; split panes created later anywhere in the
        // application also get this default.
        UIManager.put("SplitPaneDivider.border",new EmptyBorder(0,0,0,0));
        initComponents();
        initBorders();
        initProjektTree();
        this.mf = mf;
        pd = new ProjectData();
        initPanels(with3D);
        initButtons();
        
        // Hands the panel back to mf only after every sub-panel exists and every button is wired,
        // so mf cannot reach a half-built panel.
        mf.setContentPanelSWAP(this);
        
        // Pixel positions: jSplitPane1 is horizontal, so the left column starts 200 px wide;
        // jSplitPane2 is vertical, so the tree above the lists starts 150 px tall.
        jSplitPane1.setDividerLocation(200);
        jSplitPane2.setDividerLocation(150);
        
        // Both lists report to valueChanged, which keeps their selections in step and triggers
        // setActualStand for jList1.
        jList1.addListSelectionListener(this);
        jList2.addListSelectionListener(this);
    }
    
    private void initBorders(){
        // Custom single-line borders are drawn only when the active look-and-feel is neither
        // Nimbus nor the other named one; under those two the three panels keep the borders the
        // look-and-feel provides.
        if(UIManager.getLookAndFeel().getName().compareTo("Nimbus") !=0 && UIManager.getLookAndFeel().getName().compareTo("NimROD") !=0 ){
            jPanel3.setBorder(new SingleLineBorder(false,false,true,true));
            jPanel2.setBorder(new CompoundBorder(new SingleLineBorder(false,true,false,false),new EmptyBorder(1,3,1,1)));
            jPanel5.setBorder(new SingleLineBorder(true,false,true,false));
        }
    }
    
    
    private void initProjektTree(){
        // The tree is read-only with one selected node at most, which jTree1ValueChanged relies on
        // when it reads only getSelectionPath.
        jTree1.setEditable(false);
        jTree1.setDragEnabled(false);
        TreeSelectionModel tsm = new javax.swing.tree.DefaultTreeSelectionModel();
        tsm.setSelectionMode(javax.swing.tree.DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
        jTree1.setSelectionModel(tsm);
        jTree1.setRootVisible(true);
        // The model starts as null, so the tree is empty until a model is assigned; setProject and
        // simulate hand jTree1 to engine.initProject.
        jTree1.setModel(null);
        jTree1.setCellRenderer(new IconTreeCellRenderer());        
        jTree1.setToolTipText("Projektstruktur");
    }
    
    private void initButtons(){
        // Every button here reports to actionPerformed, which branches on the action command each
        // button carries, not on the source object.
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton3.addActionListener(this);
        gisp.jComboBox1.addActionListener(this);
        
        pp.jButton6.addActionListener(this);
        pp.jButton1.addActionListener(this);
        pp.jButton2.addActionListener(this);
        pp.jButton3.addActionListener(this);
        pp.jButton5.addActionListener(this);
        pp.jButton4.addActionListener(this);
        
        // Giving the text field the same command as jButton1 makes pressing Enter in the field run
        // the same search branch as clicking the search button.
        jTextField1.addActionListener(this);
        jTextField1.setActionCommand("search");
    }
    
    private void initPanels(boolean with3D){
   
        // Construction order matters: gisp is created before filterp because FilterPanel receives
        // it, s3dp before ssv because the slide show comes from s3dp, and pd must already exist
        // because pp is built from getProjektData.
        ip = new ImportPanel(engine, mf);
        modulep = new Modules(engine);
        sbp = new StandBuilderPanel(engine, mf);
        ap = new VariantAnalysisPanel(engine,this);
        gisp = new GISPanel(jList1,engine); 
        filterp = new FilterPanel(engine,jList1,jList2, gisp,jLabel3);        
        // engine.isROK() is read twice here, once for StartSimPanel and once to pick between the
        // two TeldaNoPanel constructors.
        ssp = new StartSimPanel(engine, engine.isROK(), islightv);
        // Only jButton3 and jButton1 of ssp are wired to this dispatcher; startsim reaches
        // simulate through one of them.
        ssp.jButton3.addActionListener(this);
        
        ssp.jButton1.addActionListener(this);
        mdp = new DataPanel(engine,false, mf);
        stdp = new DataPanel(engine,false, mf);
        spp = new SimulationParamPanel(engine.mdm.getSpeciesDefMap());
        spp.jButton1.addActionListener(this);
        spp.jButton2.addActionListener(this);
        spp.jButton3.addActionListener(this);
        spp.jButton4.addActionListener(this);
        
        s2dp = new Stand2DPanel();
        s3dp = new DordaTecPanel(engine.programpath,with3D);
        // The slide show is taken from s3dp's 3D manager only when both is3DAvailable and the
        // with3D flag hold; in every other case the viewer gets null.
        if(s3dp.is3DAvailable() && with3D){
            ssv = new SlideShowViewer(s3dp.getManager3D().getSlideShow());
        }else{
            ssv = new SlideShowViewer(null);
        }
        wp = new WelcomePanel(engine,this);
        wp.jButton1.addActionListener(this);
        wp.jButton2.addActionListener(this);
        psp = new ProjectStrukturePanel(this,engine);
        pp = new ProjectPanel(this.getProjektData(),engine);
        System.out.println("projekt panel done.");
        bsp = new BatchSimPanel(engine,this,islightv);
        System.out.println("batch sim panel done.");
        sortp = new SortPanel(engine, mf);
        System.out.println("sort panel done.");
        // Makes wp the first shown panel, before the remaining sub-panels are built; this works
        // because setVisiblePanel uses only jPanel2 and wp, which already exist.
        this.setVisiblePanel(wp);
        sqlp = new SQLPanel(engine,mf);
        System.out.println("sql panel done.");
        smp = new SpeciesManagerPanel(engine.mdm.getSpeciesDefMap());
        System.out.println("smp panel done.");
        System.out.println("r-interface: "+engine.isROK());
        // With the engine's check true, the panel is built with true and the engine obtained from
        // engine.getTeldaNo(); otherwise the no-argument constructor is used.
        if(engine.isROK()){
            rifp = new TeldaNoPanel(true,engine.getTeldaNo().getEngine());
        }else{
            rifp = new TeldaNoPanel();
        }
         System.out.println("rifp panel done.");
        logp = new LogPanel2(engine);
        this.standDesignerPanal = new StandDesigner(engine);
    }
    
    /**
     * Delegates to filterp; setActualVariant uses the same check to decide whether to rerun the
     * last filter SQL or just refresh the map shader.
     */
    public boolean isFiltered(){
        return this.filterp.isFilterActive(); 
    }
    
    public String getFilterSQL(){
        // May return null; the aggfilter branch treats null as no filter set and shows a message
        // instead of aggregating.
        return this.filterp.getFilterSQL();
    }
    
    public void setTreeChangeListenerEnabled(boolean e){
        this.treechangeenabled = e;
    }

    public ProjectData getProjektData() {
        return pd;
    }
    
    public JPanel getActualPanel(){
        return this.actualpanel;
    }

    public void setVisiblePanel(JPanel p){
        // A null argument empties the content area and clears actualpanel without adding anything.
        if(p == null){
            this.jPanel2.removeAll();
            this.repaint();
            this.actualpanel = null;
            return;
        }
        // jPanel2 never holds more than one child, so comparing with component 0 is enough to skip
        // a redundant remove-and-add when p is already shown.
        if(this.jPanel2.getComponentCount() >0 && jPanel2.getComponent(0) == p)
            return;
        this.jPanel2.removeAll();
        // Adding p to jPanel2 detaches it from any container it was in before, as Swing allows one
        // parent per component, so a panel shown elsewhere is pulled back here.
        p.setVisible(true);
        this.jPanel2.add(p);
        // revalidate lays out the newly added panel and repaint clears what the previous panel had
        // drawn.
        p.revalidate();
        this.actualpanel = p;
        this.repaint();
    }


    
    //
    // action
    //
    @Override
    public void actionPerformed(ActionEvent evt) {
        // Commands are matched exactly with compareTo and most branches return once handled; only
        // recentopen is matched by prefix, and it carries the file path after the semicolon.
        Object o = evt.getSource();
        String cmd = evt.getActionCommand();
        System.out.println("command: "+cmd);
        
        if(cmd.compareTo("aswindow") == 0){
            // With no panel shown the command does nothing; otherwise actualpanel and this panel
            // are handed to a new PanelFrame.
            if(this.actualpanel != null){
                PanelFrame frame = new PanelFrame(actualpanel,this);
                frame.setVisible(true);
            }
            return;
        }
            
        if(cmd.compareTo("savefoe") == 0){
         
            // showOptionDialog returns the index of the clicked option or -1 when closed, so
            // result is 0, 1 or 2 for the three layer options and is passed on as the method
            // number.
            Integer result = JOptionPane.showOptionDialog(null,"Schichten bilden nach", "FoE generieren", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Assmann","modifiziert","Höhenprofil"}, engine);            
            if(result  != -1){
               // The second dialog maps option 0 to ul true and option 1 to ul false; for example
               // choosing the second option in both dialogs gives method 1 and ul false.
               Integer layer = JOptionPane.showOptionDialog(null,"Layer in Baumtabelle updaten?", "FoE generieren", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Ja","Nein"}, engine);
               if(layer  != -1){
                   boolean ul = true;
                   if(layer == 1)ul = false;
                   System.out.println("layer method "+result);  
                    // The task is built from engine.actualVariant as it is at click time, not when
                    // the task later runs.
                    WpTask task = new WriteFoETask("Schreibe FoE-Zeilen...",result,ul,engine.actualVariant,engine.conParam, engine.mdm,mf);
                    mf.addProcess(task,false);
               }
            }
            return;
        }
        
        if(cmd.compareTo("savefoe_miss") == 0){
         
            // Same method choice as savefoe, but no second question is asked and no variant is
            // passed, only the connection parameters.
            Integer result = JOptionPane.showOptionDialog(null,"Schichten bilden nach", "FoE generieren", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, null, new String[] { "Assmann","modifiziert","Höhenprofil"}, engine);            
            if(result  != -1){
                System.out.println("method "+result);  
                WpTask task = new WriteMissingFoETask("Schreibe fehlende FoE-Zeilen für alle Varianten",result,engine.conParam, engine.mdm,mf);
                mf.addProcess(task,false);
            }
            return;
        }
        
        
        if(cmd.compareTo("checkindices") == 0){
            // Anonymous DefaultTask subclasses put the work in run, and mf.addProcess queues it
            // instead of running it on the event thread.
            DefaultTask task = new DefaultTask("Warte Indizes..."){
                @Override
                public void run() {
                      engine.createMissingIndexOnID();
                }
            };
            mf.addProcess(task,false);
            return;
        }
        
        
        if(cmd.compareTo("savenc") == 0){
            DefaultTask task = new DefaultTask("Schreibe NC-Zeilen"){
                @Override
                public void run() {
                      engine.writeNCActualVariant(mf);
                }
            };
            mf.addProcess(task,false);
            return;
        }
         
        
        if(cmd.compareTo("valuation") ==0){
           String all[] = this.engine.allValuators;
           // showInputDialog with an options array returns the chosen array element or null on
           // cancel, so only a real choice reaches the task.
           Object selection = JOptionPane.showInputDialog (null, "Wählen Sie ein Bewertungs-PlugIn.", "Bewertung", JOptionPane.PLAIN_MESSAGE, null, all, 0);
           if(selection != null){
                DefaultTask task = new DefaultTask("Bewertung...") {
                @Override
                public void run() {
                    // The plugin name is the chosen entry prefixed with the package, e.g. choosing
                    // X loads plugin.valuation.X against engine.sourcecon and the current variant.
                    String plugin1 = "plugin.valuation."+selection.toString();
                    Valuator val = engine.getValuationPluginLoader().loadPlugin(plugin1,engine.sourcecon,engine.actualVariant);
                    ValuationProgressScanner sps = new ValuationProgressScanner(val,true);
                    // The progress scanner is started before valuate is called so it is already
                    // running while the valuation proceeds on the task thread.
                    sps.start();
                    val.valuate();
                }
            };
            mf.addProcess(task,false);
           }
        return;
        }
        if(cmd.compareTo("assignwet") ==0){
           // The selected label string itself is passed to AssignWetTask, so renaming any of these
           // four labels changes what the task receives.
           String all[] = new String[]{"Niedersachsen (Standard)","Niedersachsen (mdb nur Windows)","Schleswig-Holstein (mdb nur Windows)","Sachsen-Anhalt (mdb nur Windows)"};
           Object selection = JOptionPane.showInputDialog (null, "Wählen Sie eine Methode:", "WETs zuweisen",
                    JOptionPane.QUESTION_MESSAGE, null, all, 0);
           if(selection != null){
               WpTask task = new AssignWetTask("WET-Zuweisung",selection.toString(),engine,mf);
               mf.addProcess(task,false);
           }
           return;
        }
        if(cmd.compareTo("riskreadheart")==0){
            // A cancelled dialog returns null and nothing happens; otherwise the text names the
            // source table, e.g. plots reads from plots and writes into rh_plots.
            String it = JOptionPane.showInputDialog("Inputtable");
            if(it == null){
                return;
            }
            String tableName = "rh_"+it;

            BasicQueries bq = engine.getBasicQueries();
            // An existing target table is reused through deleteRowInTable with null arguments; a
            // missing one is created with the six columns the task fills.
            if(bq.existsTable(tableName)){
                bq.deleteRowInTable(tableName, null, null);
            }else{
                bq.makeTable(tableName, "id integer, treeno character varying, p1 double precision, p2 double precision, p3 double precision, p4 double precision");
            }
            
            try {
                // The rows are read on the event thread before the task is queued; if this query
                // throws, the error is logged and no task is created.
                ArrayList<ArrayList<Object>> rows = bq.getDataByStatementAsList("SELECT * FROM " + it);
                boolean closeCon = false;
                WpTask task = new ReadHeartTask(bq.dbcon,closeCon,tableName,rows,mf );
                mf.addProcess(task, false);
                
            } catch (SQLException ex) {
                Logger.getLogger(ContentPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
            return;
        }
        
        
        
        if(cmd.compareTo("mod") ==0){
            this.setVisiblePanel(modulep);
            return;
        }
        if(cmd.compareTo("topex") ==0){
            (new TopexFrame()).setVisible(true);
            return;
        }
        if(cmd.compareTo("riskstand") ==0){
            // Expects at least one selected shape in the map; only the first selected object is
            // passed to StandStormRisk.
            new StandStormRisk(((ShapeObject)(gisp.getShapefileReader().getSelObject().get(0))), engine,mf).setVisible(true);            
            return;
        }
        
         if(cmd.compareTo("riskgrid") ==0){
             // The shapefile path is copied out of pd before queuing, so the task uses the path as
             // it was when the command fired.
             final String shp = this.pd.shpfile;               

            DefaultTask task = new DefaultTask("generiere Sturmrisiko-Grid...") {
                @Override
                public void run() {
                    int id = gisp.getShapefileReader().getMainShapeFileObj().idcol;
                    // Each of the three prompts ends the task without computing anything when
                    // cancelled, so no partial grid is written.
                    String out = JOptionPane.showInputDialog("Out-Grid:");                    
                    if(out == null)return;

                    String topexpath = JOptionPane.showInputDialog("Topex-Pfad:");
                    if(topexpath == null) return;
                    
                    String water = JOptionPane.showInputDialog("Vernässungs-Grid:");
                    if(water == null) return;
                   
                    int species = 511;
                    // The two queries average dg and hg per stand over layer 1 rows of the fixed
                    // species; for variant v1 the first reads SELECT id, AVG(dg) FROM iv_v1 WHERE
                    // species=511 AND layer=1 GROUP BY id.
                    String sql_dg = "SELECT id, AVG(dg) FROM iv_"+engine.actualVariant+" WHERE species="+species+" AND layer=1 GROUP BY id";
                    String sql_hg = "SELECT id, AVG(hg) FROM iv_"+engine.actualVariant+" WHERE species="+species+" AND layer=1 GROUP BY id";
                    int nwc = 2;
                  
                    engine.calculateRiskMapAndSave(topexpath,water,out,species,shp,id,sql_dg,sql_hg,nwc);
                }
            };
            mf.addProcess(task, false);
            return;
        }
        if(cmd.compareTo("riskws") ==0){
            // Unlike most tasks, this one is a dedicated WpTask built with the current variant and
            // a species map from mdm.newInstanceOfSpeciesDefMap.
            WpTask t = new StormRiskTask("berechen Einzelbaum-Sturmschadensrisiko",engine.actualVariant,engine.conParam,engine.mdm.newInstanceOfSpeciesDefMap());
            mf.addProcess(t, false);
            return;
        }
        if(cmd.compareTo("rel3d") ==0){
            DefaultTask task = new DefaultTask("generiere 3D-Bestandesmodell...") {
                @Override
                public void run() {
                    // Ends the task silently when the map, its reader, or a selected shape is
                    // missing, because every later step reads the first selected shape.
                    if(gisp == null || gisp.getShapefileReader() == null || gisp.getShapefileReader().getSelObject() == null || gisp.getShapefileReader().getSelObject().isEmpty() )return;
                    MapRenderer sfr = gisp.getShapefileReader();
                    boolean is3dav = (new Check3D()).is3DAvailable(false);
                    // The two branches differ only in the first constructor argument, null or
                    // engine.actualStand, so in both cases the frame receives the current value of
                    // engine.actualStand.
                    if(engine.actualStand == null){
                        (new StandBaseFrame(null,((ShapeObject)(sfr.getSelObject().get(0))),sfr.getGridASCII(sfr.getRenderOrder()[0]),true,false,is3dav)).setVisible(true);
                    }else{
                        (new StandBaseFrame(engine.actualStand,((ShapeObject)(sfr.getSelObject().get(0))),sfr.getGridASCII(sfr.getRenderOrder()[0]),true,false,is3dav)).setVisible(true);
                    }
                }
            };
            mf.addProcess(task, false);
            return;
        }
        if(cmd.compareTo("map3d") ==0){
            DefaultTask task = new DefaultTask("generiere 3D-Kartenausschnitt...") {
                @Override
                public void run() {
                    MapRenderer mr = gisp.getShapefileReader();
                    boolean is3dav = (new Check3D()).is3DAvailable(false);
                    // When 3D is not available the task ends without any message; otherwise the
                    // typed factor is parsed as a double and applied to the grid first in render
                    // order.
                    if(is3dav){
                        String ufs = JOptionPane.showInputDialog("Überhöhungsfaktor eingeben.");
                        if(ufs == null)return;
                        double uf = Double.parseDouble(ufs);
                        GridASCII grid = mr.getGridASCII(mr.getRenderOrder()[0]);
                        (new Map3DBBFrame(grid,grid.getCellSize(),uf, false, mr.getRenderBounds(),mr.getBuffer())).setVisible(true);
                    }
                }
            };
            mf.addProcess(task, false);
            return;
        }
        
        if(cmd.compareTo("loadsummary") == 0){
            DefaultTask task = new DefaultTask("Varianten analysieren...") {
                @Override
                public void stopTask() {
                    psp.stopLoading();
                }

                @Override
                public void run() {
                    try {
                        psp.loadInformation(mf);
                    } catch (SQLException ex) {
                        WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
                    }

                }
            };
            mf.addProcess(task, false);
            return;
        }
        if(cmd.compareTo("hotspots") == 0){
            new HotSpotForm(mf,engine,filterp).setVisible(true);
            return;
        }
        
        if(cmd.compareTo("fillgrid_ids") == 0){
            // This and the cov and btmixture branches act only when the project's shapefile exists
            // on disk; otherwise the command does nothing.
            File pdshape = new File(this.pd.shpfile);
            if(pdshape.exists()){

                JFileChooser fc = new JFileChooser();
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().toLowerCase().endsWith(".grd");
                    }
                    @Override
                    public String getDescription() {
                        return  "GridASCII-File";
                    }
                });
                int returnVal = fc.showDialog(this,"Raster mit Ids füllen");
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    // The output grid is written beside the chosen one with a suffix, e.g.
                    // /data/dem.grd produces /data/dem.grd_new_w_ids, using the shape and id
                    // column of gisp's main shapefile object.
                    final String shpcov = fc.getSelectedFile().getAbsolutePath();
                    
                    DefaultTask task = new DefaultTask("Raster mit Ids füllen...") {
                        @Override
                        public void run() {
                            engine.makeNewRasterWithIDs(shpcov, shpcov+"_new_w_ids", gisp.getShapefileReader().getMainShapeFileObj().shp, gisp.getShapefileReader().getMainShapeFileObj().idcol);
                        }
                    };
                    mf.addProcess(task, false);
                }
            }
            return;
        }
        
        if(cmd.compareTo("cov") == 0){
            File pdshape = new File(this.pd.shpfile);
            if(pdshape.exists()){

                JFileChooser fc = new JFileChooser();
                fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        return f.isDirectory() || f.getName().toLowerCase().endsWith(".shp");
                    }
                    @Override
                    public String getDescription() {
                        return  "Shape-File";
                    }
                });
                int returnVal = fc.showDialog(this,"Verschneidung starten");
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    final String shpcov = fc.getSelectedFile().getAbsolutePath();
                    // Inside the anonymous task, this refers to the task, so the panel is captured
                    // here to be passed to the engine.
                    final ContentPanel cp = this;
                    DefaultTask task = new DefaultTask("Flächen verschneiden...") {
                        @Override
                        public void run() {
                            // pd.shpfile and pd.shpid are read when the task runs; shpid must hold
                            // an integer string because it is parsed here.
                            engine.makeTableStandIntersectionPercentage(pd.shpfile, Integer.parseInt(pd.shpid), shpcov,cp);                            
                        }
                    };
                    mf.addProcess(task, false);
                }
            }
            return;
        }
        if(cmd.compareTo("aggfilter") == 0){
            // The four aggregations run on the event thread against the current filter SQL; agg2
            // and agg3 differ only in the boolean flag passed.
            if(filterp.getFilterSQL() != null){

                try {
                    double agg = engine.getAggregationActualVariant(filterp.getFilterSQL());
                    double agg2 = engine.getAggregationActualVariant2(filterp.getFilterSQL(),true);
                    double agg3 = engine.getAggregationActualVariant2(filterp.getFilterSQL(),false);
                    double agg4 = engine.getAggregationActualVariant3(filterp.getFilterSQL());
                    // NumberFormat uses the default locale, so the values are shown with that
                    // locale's grouping and decimal separators.
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    JOptionPane.showMessageDialog(this, "Aggregation (gefilterte Bestände):\nagg1: " + nf.format(agg) + "\nagg2: " + nf.format(agg2) + "\nagg3: "+nf.format(agg3)+"\nagg4: "+nf.format(agg4));
                } catch (HeadlessException | SQLException e) {
                    WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
                }
            }else{
                JOptionPane.showMessageDialog(this,"Sie müssen zuerst einen Filter setzen!","Aggregation",JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        
        if(cmd.compareTo("btmixture") == 0){
            File pdshape = new File(this.pd.shpfile);
            if(pdshape.exists()){

                String savepath = null;

                // savepath stays null when the user answers no or cancels the folder dialog, and
                // null is passed on to the engine in that case.
                int c = JOptionPane.showConfirmDialog(this, "Rasterdatenspeichern?","Speichern",JOptionPane.YES_NO_OPTION);
                if(c == JOptionPane.YES_OPTION){
                    JFileChooser fc = new JFileChooser();
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);                
                    fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                        @Override
                        public boolean accept(File f) {
                            return f.isDirectory();
                        }
                        @Override
                        public String getDescription() {
                            return  "Verzeichnisse";
                        }
                    });
                    int returnVal = fc.showSaveDialog(this);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        // A trailing file separator is appended, so choosing /out on a Unix-like
                        // system gives /out/ as the save prefix.
                        savepath = fc.getSelectedFile().getAbsolutePath()+System.getProperty("file.separator");
                        System.out.println("save path"+savepath);
                    }
                }

                // The mixture index is computed on the event thread before the result dialog
                // appears.
                double btmix = engine.getBTMixIndexActualVariant(pd.shpfile, Integer.parseInt(pd.shpid),savepath);
                NumberFormat nf = NumberFormat.getNumberInstance();
                JOptionPane.showMessageDialog(this, "BT-Durchmischung (ausgewählte Variante):\n" + nf.format(btmix));
            }
            return;
        }
        
        if(cmd.compareTo("speciesparam") == 0){
            this.setVisiblePanel(smp);
            return;
        }
        
        if(cmd.compareTo("teldano") == 0){
            this.setVisiblePanel(rifp);
            return;
        }
        
        // Two commands, project and p0, lead to the same panel.
        if(cmd.compareTo("project") == 0 || cmd.compareTo("p0") == 0){
            this.setVisiblePanel(pp);
            return;
        }
        if(cmd.compareTo("p1") == 0){
            this.setVisiblePanel(wp);
            return;
        }
        
        if(cmd.compareTo("p5") == 0){
            this.setVisiblePanel(psp);
            return;
        }
         
        if(cmd.compareTo("rename") ==0){
            this.renameVariant(); 
            return;
        }
        if(cmd.compareTo("clone") == 0){
            this.cloneVariant();  
            return;
        }
        
        if(cmd.compareTo("p6") == 0){
            // A project reload is refused while a simulation runs, since setProject rebuilds the
            // tree, lists and panels that the simulation task also updates.
            if(!this.mf.isSimulationRunning()){
                this.setProject(true);
            }else{
                JOptionPane.showMessageDialog(this,"Es läuft eine Simulation!\nAktualisierung nicht möglich.","WaldPlaner",JOptionPane.INFORMATION_MESSAGE);
            }
            return;
        }
        
        if(cmd.compareTo("setprojektdata")==0){
            // pp writes its fields into the project data before the reload, so the reload sees the
            // edited values.
            this.pp.overloadProjektData();
            this.setProject(true);
            return;
        }
          if(cmd.compareTo("saveas") == 0){
            JButton b = (JButton)o;
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".wpp");
                }
                @Override
                public String getDescription() {
                    return  "WaldPlaner-Projekt (wpp)";
                }
            });
            int returnVal = fc.showSaveDialog(this);
            // c starts as NO_OPTION, so an existing file is overwritten only after an explicit
            // yes, and a new file is saved without asking.
            int c = JOptionPane.NO_OPTION;
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                if(file.exists()){
                    System.out.println("file alrerady exists");
                    c = JOptionPane.showConfirmDialog(this,"Die Datei existiert bereits! überschreiben?","Speichern",JOptionPane.YES_NO_OPTION);
                }
                if(!file.exists() || c ==  JOptionPane.YES_OPTION){
                    String path = file.getAbsolutePath();
                    // The extension check ignores case, so plan becomes plan.wpp while PLAN.WPP is
                    // kept unchanged.
                    if(!path.toLowerCase().endsWith(".wpp")){
                        path = path+".wpp";
                    }
                    this.pd.saveAs(path);
                    // pp is handed the saved data so its fields show the state that was just
                    // written.
                    this.pp.setProjektData(pd);
                }
                
            }else{
               System.out.println("Auswahl abgebrochen"); 
            }
            return;
         }
        if(cmd.compareTo("freesql") == 0){
            this.setVisiblePanel(sqlp);
             return;
        }
         
        if(cmd.compareTo("save") == 0){
             this.pd.save();
             this.pp.setProjektData(pd);
             return;
         }
        if(cmd.startsWith("recentopen;")){
          // The command format is "recentopen;<path>"; the path may itself hold ';'. A path that
          // no longer exists is ignored.
          String path = cmd.substring("recentopen;".length());
          File f = new File(path);
          if(f.exists()){
            // Same steps as the open branch: read the file into pd, queue a reload with shapefile,
            // show psp, and record the file in the recent list.
            this.pd.readFromFile(path);
            this.setProject(true);
            this.setVisiblePanel(psp); 
            this.engine.recentfiles.registerFileOpened(f);
          }
          return;
        }
        
        if(cmd.compareTo("open") == 0){
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".wpp");
                }
                @Override
                public String getDescription() {
                    return  "WaldPlaner-Projekt (wpp)";
                }
            });
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                String path = file.getAbsolutePath();
                // setProject only queues the reload, so psp becomes visible right away while the
                // project is still loading.
                pd.readFromFile(path);
                this.setProject(true);
                this.setVisiblePanel(psp);
                this.engine.recentfiles.registerFileOpened(file);
            }else{
               System.out.println("Auswahl abgebrochen"); 
            }
            return;
        }
        
         
        if(cmd.compareTo("v1") == 0){
            // The panel is shown first and then given the current stand, which can be null when no
            // stand has been selected yet.
            this.setVisiblePanel(s2dp);
            s2dp.setStand(this.engine.actualStand);
            return;
        }
        if(cmd.compareTo("v2") == 0){
            this.setVisiblePanel(s3dp);
            s3dp.setStand(this.engine.actualStand);
            return;
        }
        
        if(cmd.compareTo("film") == 0){
            // The viewer is set to index 0 before it is shown, whichever viewer initPanels built.
            ssv.show(0);
            this.setVisiblePanel(ssv);
            return;
        }
        if(cmd.compareTo("exit") == 0){
            System.exit(0);
            return;
        }
        
        if(cmd.compareTo("tableview") == 0){
            (new StandLiveLinkFrame(engine)).setVisible(true);
            return;
        }
        
        if(cmd.compareTo("search") == 0){
            // Tab 0 is the ID tab added first in initComponents; its text must parse as an integer
            // and is not trimmed, so input like ' 12' is reported as invalid.
            if(jTabbedPane1.getSelectedIndex() == 0){
                Integer search = null;
                try{
                    search = Integer.parseInt(jTextField1.getText());
                }catch(NumberFormatException e){
                    JOptionPane.showMessageDialog(this, jTextField1.getText()+" ist keine gültige ID","Suche",JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if(engine.allIDs.contains(search)){
                    // Selecting the value in jList1 fires valueChanged, which loads the stand
                    // through setActualStand; true also scrolls the list to it.
                    jList1.setSelectedValue(search, true);
                }else{
                    JOptionPane.showMessageDialog(this, "Gesuchte ID nicht vorhanden!","Suche",JOptionPane.INFORMATION_MESSAGE );
                }
            }else{
                // On the name tab the text is trimmed and looked up among the values of the
                // ID-to-name map before it is selected in jList2.
                String name = jTextField1.getText().trim();
                if(engine.getIDNameMap().containsValue(name)){
                    jList2.setSelectedValue(name, true);
                }else{
                     JOptionPane.showMessageDialog(this, "Gesuchte Fläche nicht vorhanden!","Suche",JOptionPane.INFORMATION_MESSAGE );
                }
            }
            return;
        }
        
        if(cmd.compareTo("help") == 0){
            if(Desktop.isDesktopSupported()){
                Desktop dt = Desktop.getDesktop();
                try {
                    // The help file path joins engine.programpath, doc and wphelp.pdf with
                    // engine.s between parts; without desktop support nothing happens.
                    dt.open(new File(engine.programpath+engine.s+"doc"+engine.s+"wphelp.pdf"));
                } catch (IOException ex) {
                    WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
                }
            }
            return;
        }
        
        
        if(cmd.compareTo("simparam") == 0){
            this.setVisiblePanel(spp);
            return;
        }
        
        if(cmd.compareTo("sim") == 0){
            // ssp is told the current variant before it becomes visible.
            ssp.setActualVariant(engine.actualVariant);
            this.setVisiblePanel(ssp);
            return;
        }
        if(cmd.compareTo("startsim") == 0){
           this.simulate();
           return;
        }
        if(cmd.compareTo("treedata") == 0){
            if(engine.actualStand != null){
                // For variant v1 and stand name ' 17 ' this loads SELECT * FROM tr_v1 WHERE id=17
                // ORDER BY treeno, age; with no stand the panel is still shown with whatever data
                // it held.
                stdp.setData("SELECT * FROM tr_"+engine.actualVariant+" WHERE id="+engine.actualStand.standname.trim()+" ORDER BY treeno, age","Einzelbaumdaten Bestand "+engine.actualStand.standname.trim());
            }
            this.setVisiblePanel(stdp);
            return;
        }
       
         
        if(cmd.compareTo("setsimparam") == 0){
           // Case 0 of simulate refuses to start while engine.simparam is null unless fixed output
           // is on.
           engine.setSimParam(spp.makeSimulationParameters());
           return;
        }
        
        if(cmd.compareTo("batchsim") == 0){
           this.setVisiblePanel(bsp);
           return;
        }
        
        if(cmd.compareTo("loadsimparam") == 0){
           this.loadSImParam(); 
           return;
        }
        
        if(cmd.compareTo("setthinningdefault") == 0){
            // Resets thinning values in spp from the species definitions held by mdm.
            spp.setThinnigDefault(engine.mdm.getSpeciesDefMap());
            return;
        }
        if(cmd.compareTo("savesimparamas") == 0){
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
                }
                @Override
                public String getDescription() {
                    return  "XML-Datei (xml)";
                }
            });
            int returnVal = fc.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                String path = file.getAbsolutePath();
                // The chosen path is used as typed; unlike saveas, no extension is appended.
                spp.makeSimulationParameters().saveToFile(path);
            }else{
               System.out.println("Auswahl abgebrochen"); 
            }
            return;
        }
        
        if(cmd.compareTo("assort") == 0){
            this.setVisiblePanel(sortp);
            return;
        }
        
        
     if(cmd.compareTo("selshape") == 0){
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".shp");
                }
                @Override
                public String getDescription() {
                    return  "Shape-Dateien (SHP)";
                }
            });
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                String path = file.getAbsolutePath();
                // Only fills pp's shapefile text field; the project itself changes when
                // setprojektdata is run.
                this.pp.setSHPInTextField(path);
            }else{
               System.out.println("Auswahl abgebrochen"); 
            }
        }
         
         
        if(cmd.compareTo("map") == 0){
            this.setVisiblePanel(gisp);
            return;
         }
           
        if(cmd.compareTo("reportstand") == 0){
            if(this.engine.actualStand != null){
                // Without a current stand nothing opens.
                new StandInfoForm(this.engine.actualStand,engine).setVisible(true);
            }
            return;
        }
        
        if(cmd.compareTo("dwstand") == 0){
            // The current stand is required before the form opens, though the form receives only
            // the engine.
            if(this.engine.actualStand != null){
                new StandDeathwoodForm(engine).setVisible(true);
            }
            return;
        }
        
        if(cmd.compareTo("standdesigner") == 0){
           this.setVisiblePanel(this.standDesignerPanal); 
           return;
        }
        
        if(cmd.compareTo("shadersel") == 0){
            final ContentPanel pcp = this;
            // The shader is computed in a background task; any SQLException from the engine is
            // shown to the user with this panel as parent.
            DefaultTask task = new DefaultTask("Schader aktualiseren...") {
                @Override
                public void run() {
                    try {
                        // The case numbers must stay in step with the item order of
                        // gisp.jComboBox1, since only the selected index is read.
                        int s = gisp.jComboBox1.getSelectedIndex();
                        String name;
                        switch(s){
                            case 0:
                                gisp.setShader(engine.getBTSchaderActualVariant());
                                break;
                            case 1:
                                // The templates write # where a table name takes the variant name,
                                // as the prompt in case 11 asks users to do; this one gives
                                // per-stand volume per hectare, e.g. vol_1000 500, factor 200 and
                                // size 50 give 0.5*2/0.5 = 2.0.
                                name = "SELECT tr_#.id, (SUM(vol_1000/1000.0*factor/100.0/(size/100.0))) AS VFm_ha FROM tr_# LEFT JOIN st_# ON tr_#.id = st_#.id WHERE tr_#.outyear=-1 GROUP BY tr_#.id";
                                gisp.setShader(engine.getSmoothValueMapShaderActualVariant(name));
                                break;
                            case 2:
                                name = "SELECT id, MAX(age) AS maxage FROM tr_# WHERE outyear=-1 GROUP BY id";
                                gisp.setShader(engine.getSmoothValueMapShaderActualVariant(name));
                                break;
                            case 3:
                                // The inner DISTINCT keeps one row per species and stand, so the
                                // outer count gives the number of species per stand.
                                name = "SELECT id, count(species) FROM (SELECT DISTINCT species, id from tr_# WHERE outyear=-1) AS sq GROUP BY sq.id";
                                gisp.setShader(engine.getSmoothValueMapShaderActualVariant(name));
                                break;
                            case 4:
                                gisp.setShader(engine.getSchaderFilter(jList1));
                                break;
                            case 5:
                                name = "SELECT id, exeguity_t FROM st_#";
                                gisp.setShader(engine.getSmoothValueMapShaderActualVariant(name));
                                break;
                            case 6:
                                gisp.setShader(engine.getBTVolumeShaderActualVariant());
                                break;
                            case 7:
                                gisp.setShader(engine.getBTTargetDBHShaderActualVariant());
                                break;
                            case 8:
                                gisp.setShader(engine.getBTAgeShaderActualVariant());
                                break;
                            case 9:
                                // The stored value is divided by 100 before classing, e.g. 450
                                // becomes 4.5, which lies between the second class's bounds 3.0
                                // and 6.0.
                                name = "SELECT id, lai/100.0 FROM st_#";
                                ArrayList<ShaderClass> classes = new ArrayList<>();
                                classes.add(new NumberShaderClass(0.0, 3.0, "<3", Color.yellow));
                                classes.add(new NumberShaderClass(3.0, 6.0, "3-6", Color.green));
                                classes.add(new NumberShaderClass(6.0, 100.0, ">=6", Color.red));
                                gisp.setShader(engine.getClassMapShaderActualVariant(name,classes));
                                break;
                            case 10:
                                // A null shader removes the current one from the map.
                                gisp.setShader(null);
                                break;
                            case 11:
                                // The prompt's default text is a working example query; a
                                // cancelled prompt leaves the shader unchanged.
                                String sql = JOptionPane.showInputDialog("Bitte SQL-Select-Abfrage eingeben\n(muss ID und Zielwert zurückgeben\nDer Variantenname muss durch # ersetzt werden)", "select id, g from st_#");
                                if(sql != null){
                                    gisp.setShader(engine.getSmoothValueMapShaderActualVariant(sql));
                                }
                                break;
                            case 12:
                                // Opens a form given the engine and gisp; no shader is set in this
                                // branch itself.
                                ShaderBuilderForm sbf = new ShaderBuilderForm(engine,gisp);
                                sbf.setVisible(true);
                                break;
                        }
                    } catch (SQLException ex) {
                        JOptionPane.showMessageDialog(pcp, ex, "Fehler", JOptionPane.ERROR_MESSAGE);
                    }
                }
            };
            mf.addProcess(task, false);
            return;
         }
        
        
        if(cmd.compareTo("filter") == 0){
            setVisiblePanel(filterp);
            return;
        }
   
        if(cmd.compareTo("standbuilder") == 0){
           this.setVisiblePanel(this.sbp);
           return;
        }
        
        if(cmd.compareTo("seldatabase") == 0){
            DatabaseChooser dbc = new DatabaseChooser();
            // The chooser writes into pp's text field and receives pp's database type and this
            // panel.
            dbc.showDatabaseChooser(this.pp.jTextField2,this.pp.getDBType(),this);
            return;
        }
        
        if(cmd.compareTo("neighbours") == 0){
             // These four commands queue one GIS table job each on gisp and return at once.
             DefaultTask task = new DefaultTask("generiere GIS-Tabellen...") {
                @Override
                public void run() {
                       gisp.writeNeighbourAndCentroidTable();  
                }
            };
            mf.addProcess(task,false);
            return;
        }
        if(cmd.compareTo("southasp") == 0){
            DefaultTask task = new DefaultTask("generiere Tabelle Südexposition...") {
                @Override
                public void run() {
                       gisp.writeSouthAspTable(); 
                }
            };
            mf.addProcess(task,false);
            return;
        }
        if(cmd.compareTo("gridavg") == 0){
            DefaultTask task = new DefaultTask("generiere Tabelle Gridmittelwerte...") {
                @Override
                public void run() {
                       gisp.writeGridAvgTable();
                }
            };
            mf.addProcess(task,false);
            return;
        }
        
        if(cmd.compareTo("gridgroup") == 0){
            DefaultTask task = new DefaultTask("generiere Tabelle Gridwerte gruppiert...") {
                @Override
                public void run() {
                       gisp.writeGridGroupTable();
                }
            };
            mf.addProcess(task,false);
            return;
        }
        
        if(cmd.compareTo("grow5") == 0){
            DefaultTask task = new DefaultTask("Einzelbestandwachstum (5 Jahre)") {
                @Override
                public void stopTask() {
                    if(engine.actualStand != null){
                        engine.actualStand.stop();
                        if(s2dp.isVisible()){
                            s2dp.setStand(engine.actualStand);
                        }
                        if(s3dp.isVisible()){
                            s3dp.setStand(engine.actualStand);
                        }
                    }
                }

                @Override
                public void run() {
                    if(engine.actualStand != null){
                        long msS = System.currentTimeMillis();
                        System.out.println("growing stand "+engine.actualStand.standname+" ("+engine.actualStand.ntrees+"/"+"0)");
                        // Grows the current stand by 5 years; the timing around it only goes to
                        // standard output.
                        engine.actualStand.grow2(5,true);
                        System.out.println("growing finished after "+(System.currentTimeMillis()-msS)+"ms");
                        if(s2dp.isVisible()){
                            s2dp.setStand(engine.actualStand);
                        }
                        if(s3dp.isVisible()){
                            s3dp.setStand(engine.actualStand);
                        }
                    }
                }
            };
            mf.addProcess(task,false);
            return;
        }
        
        
        if(cmd.compareTo("export") == 0){
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
                }
                @Override
                public String getDescription() {
                    return  "XML-Datei (xml)";
                }
            });
            int returnVal = fc.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                String path = file.getAbsolutePath();
                // The stand is written to the chosen path as typed; no extension is appended.
                engine.saveStandToXML(path);
            }else{
               System.out.println("Speichern abgebrochen"); 
            }
            return;
        }
        
        if(cmd.compareTo("import") == 0){
            this.setVisiblePanel(ip);
            return;
        }
        
        if(cmd.compareTo("log") == 0){
            this.setVisiblePanel(logp);
            return;
        }
        
        if(cmd.compareTo("compare") == 0){
            // Last branch, so no return is needed after it.
            this.setVisiblePanel(ap);
        }
        
    }
    
    private void loadSImParam(){
        JFileChooser fc = new JFileChooser();
        // The chooser opens in the program directory and lists folders and xml files only.
        fc.setCurrentDirectory(new File(engine.programpath));
        fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
            @Override
            public boolean accept(File f) {
                return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
            }
            @Override
            public String getDescription() {
                return  "XML-Dateien (XML)";
            }
        });
        int returnVal = fc.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fc.getSelectedFile();
            String path = file.getAbsolutePath();
            // The chosen file is parsed into a SimulationParameters object and pushed into spp's
            // fields; engine.simparam is not set until setsimparam.
            spp.setSimData(new SimulationParameters(path));
        }
    }
    
    private void simulate(){
        String newn = ssp.getNewName();
        // The new variant name is rejected when it already exists or contains a space, e.g. an
        // existing base or the name my run; the check is skipped while allVariants is null.
        if(engine.allVariants != null && (engine.allVariants.contains(newn) || newn.contains(" ") ) ){
            JOptionPane.showMessageDialog(this, "Der vergebene Variantenname ist ungültig!","Simulation", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // The task reads these fields after it has disabled the start button.
        try {
            // The return values are dropped; each call only makes a non-numeric field throw here,
            // on the event thread, so the user gets a message and no task is queued.
            ssp.getSimYears();
            ssp.getNThreads();
            ssp.getTreatmentFactor();
        } catch (NumberFormatException ex) {
            JOptionPane.showMessageDialog(this, "Jahre, Threads und Eingriffsstärke müssen Zahlen sein!", "Simulation", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        DefaultTask task = new DefaultTask("Simulation läuft...") {
            @Override
            public void stopTask() {
                // Cancelling this task asks the engine to stop the running simulation.
                engine.stopActualSim();
            }

            @Override
            public void run() {
                // The wait cursor and the disabled start button stay until the WASIM check fails
                // or the run reaches its end, and both of those paths restore them.
                ContentPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                ssp.jButton3.setEnabled(false);
                boolean until = ssp.isUntilActivated();
                boolean fixout = ssp.isFixOutActivated();
                boolean wasim = ssp.isWASIMActivated();
                boolean bug = ssp.isBugActivated();
              
                boolean valuate = ssp.getValuate();
                boolean mort_a = ssp.getMortA();
                boolean indices = ssp.getSaveIndices();
                boolean foe = ssp.getSaveFoE();
                boolean exeguity = ssp.getSaveExeguity();
                boolean split5 = ssp.isSplitting5Activated();
                String useWS = ssp.getUseWSClientClass();
                
               
                String wasimpath = ssp.getWASIMPath();
                String wasimsuffix = ssp.getWASIMSuffix();
                int nthreads = ssp.getNThreads();
                              
                // The wasim flag is honoured only when its path exists; otherwise the user is told
                // and no simulation starts.
                if(wasim && !(new File(wasimpath).exists())){
                    JOptionPane.showMessageDialog(null, "WASIM ist aktiviert, aber der angegebene Pfad existiert nicht!\nSimulation nicht gesartet.","Simulation", JOptionPane.INFORMATION_MESSAGE);
                    ssp.jButton3.setEnabled(true);
                    ContentPanel.this.setCursor(Cursor.getDefaultCursor());
                    return;
                }
                                
                switch(ssp.getType()){
                    case 0:
                        // Type 0 needs parameters stored on the engine unless fixout is set;
                        // without them it shows spp instead of simulating, but the code after the
                        // switch still runs.
                        if(engine.simparam == null && fixout == false){
                            JOptionPane.showMessageDialog(null,"Die Simulations-Parameter wurden nicht spezifiziert!\nNach dem Einstellen der Parameter\ndrücken Sie bitte den Button 'übernehmen'.","Simulation", JOptionPane.INFORMATION_MESSAGE);
                            setVisiblePanel(spp);
                        }else{
                            engine.simActualVariantWithActualParams(ssp.getNewName(),ssp.getSimYears(),until,wasim,wasimpath,wasimsuffix,bug,nthreads,fixout,ssp.getIgnoreParam(),valuate,indices,foe,exeguity,useWS,ssp.getTreatmentFactor(),split5);
                        }
                        break;
                    case 1:
                        // Type 1 passes null instead of the parameter path only when both fixout
                        // and ignore-param are set.
                        if(fixout && ssp.getIgnoreParam()){
                            engine.simActualVariant(null,ssp.getNewName(),ssp.getSimYears(),until,wasim,wasimpath,wasimsuffix,bug,nthreads,fixout,valuate,indices,foe,exeguity,useWS,ssp.getTreatmentFactor(),split5);
                        }else{
                            engine.simActualVariant(ssp.getParamPath(), ssp.getNewName(),ssp.getSimYears(),until,wasim,wasimpath,wasimsuffix,bug,nthreads,fixout,valuate,indices,foe,exeguity,useWS,ssp.getTreatmentFactor(),split5);
                        }
                        break;
                    case 2:
                        engine.simActualVariantWithParamsByTreatmentGroup(ssp.getNewName(),ssp.getSimYears(),until,wasim,wasimpath,wasimsuffix,bug,nthreads,ssp.getBufferSize(),fixout,valuate,indices,foe,exeguity,useWS,ssp.getTreatmentFactor(),split5);
                        break;
                    case 3:
                        // Type 3 is the only one given server, port, distribution settings and
                        // this machine's host name from getHostname.
                        engine.simActualVariantAuto(ssp.getNewName(),ssp.getSimYears(),wasim,wasimpath,wasimsuffix,bug,nthreads,valuate,mort_a,exeguity,ssp.isServer(),ssp.getPort(),
                                ssp.useDistributed(),ssp.getHost(),getHostname(),ssp.getWASIMOnServer(),indices,ssp.getSaveFoE(),ssp.getBufferSize(),ssp.getAutoSzenario(),ssp.getAutoClimaticSzenario(),useWS,ssp.getTreatmentFactor(),split5);
                        break;
                    case 4:
                        engine.simActualVariantWithStd(ssp.getSelStd(),ssp.getSelStdCounty(),ssp.getNewName(), ssp.getSimYears(), until,nthreads,ssp.getBufferSize(),valuate,indices,foe,exeguity,useWS,ssp.getTreatmentFactor(),split5);
                        break;
                }
                
                // After any branch, including a type that matched no case, the project tree and
                // the analysis panel's variant list are refreshed so a new variant appears.
                engine.initProject(pd, jTree1, psp);
                ap.updateVariants();
                ssp.jButton3.setEnabled(true);
                ContentPanel.this.setCursor(Cursor.getDefaultCursor());
            }
        };
        // The only addProcess call in this class with true as its second argument.
        mf.addProcess(task, true);  
    }
    
    private String getHostname(){
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException ex) {
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
        }
        // Returned when the local host name cannot be resolved; the exception is logged first.
        return "unknown";
    }
    
    
    private void renameVariant(){
        final String oldname = engine.actualVariant;
        // The dialog starts with newname as text; cancel returns null and nothing happens, and the
        // length limit in the prompt is not checked here.
        final String result = JOptionPane.showInputDialog("Variante "+oldname+" umbenennen?\nNeuer Name (max. 30 Zeichen):", "newname");
        final ContentPanel cp = this;
        if(result != null){
            DefaultTask task = new DefaultTask("aktuelle Variante umbenennen...") {
                @Override
                public void run() {
                    boolean res = engine.renameVariant(oldname,result);
                    // On success the project is reloaded without reloading the shapefile; on
                    // failure only an error dialog appears.
                    if(res){
                      setProject(false);
                    }else{
                       JOptionPane.showMessageDialog(cp, "Fehler beim Umbenennen!", "Umbenennen", JOptionPane.ERROR_MESSAGE); 
                    }
                }
            };
            mf.addProcess(task, false);
        }
    }
    
    private void cloneVariant(){
        final String oldname = engine.actualVariant;
        final String result = JOptionPane.showInputDialog("Variante "+oldname+" clonen?\nNeuer Name:", "newname");
        if(result != null){
            DefaultTask task = new DefaultTask("klone aktuelle Variante...") {
                @Override
                public void run() {
                    // The clone is named by the typed text and the project is then reloaded
                    // without reloading the shapefile.
                    engine.cloneActualVariant(result);
                    setProject(false);
                }
            };
            mf.addProcess(task, false);
        }
    }
    
    public void close(){
        try {
            // logp is closed before engine, and a SQLException is logged rather than rethrown.
            logp.close();
            engine.close();
        } catch (SQLException e) {
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
        }
    }
    
    public void setProject(boolean loadshp){
        // Copied into a final local so the anonymous task can read it.
        final boolean lshp = loadshp;
        DefaultTask task = new DefaultTask("lade Projekt...") {
            @Override
            public void run() {
                try{
                    // The lists are emptied only when jList1 has entries, so stand lists from the
                    // previous project are not shown while the new one loads.
                    if(jList1.getModel().getSize() > 0){
                        jList1.setListData(new Integer[]{});
                        jList2.setListData(new String[]{});
                    }
                    ContentPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    // pp and modulep receive pd before engine.initProject, and the panels that
                    // depend on the engine's loaded project are updated after it.
                    pp.setProjektData(pd);
                    modulep.setProjketData(pd);
                    engine.initProject(pd,jTree1,psp);
                    ap.updateVariants();
                    filterp.initTargetValueList();
                    if(lshp){
                        // GIS data is removed before the existence check, so a project whose
                        // shapefile is missing ends up with an empty map.
                        gisp.removeAllGISData(false);
                        File pdshape = new File(pd.shpfile);
                        if(pdshape.exists()){
                            gisp.setProjctData(pd);
                            psp.addText(gisp.getShapeDescribtion());
                        }
                    }
                    
                    bsp.update();
                    sqlp.updateTables();
                    sqlp.setProjectData(pd);   
                    mf.setTitle("WaldPlaner@"+engine.getHost()+" - "+pd.name);
                }catch(Exception e){
                    WPEngine.getLogger().log(Level.SEVERE, "SWAP", e);
                }finally{
                     ContentPanel.this.setCursor(Cursor.getDefaultCursor());
                }
            }
        };
        mf.addProcess(task, false);
    }
    
    private void setActualStand(){
        final ListSelectionListener lsl = this;
        DefaultTask task = new DefaultTask("Bestand laden...") {
        @Override
            public void run() {
                // This listener is removed while jList2 is moved to the matching name, so jList2's
                // event does not feed back into jList1; it is added again at the end of the task.
                jList2.removeListSelectionListener(lsl);
                if(jList1.getSelectedValue() != null){ 
                    if(engine.getIDNameMap() != null)
                        jList2.setSelectedValue(engine.getIDNameMap().get(jList1.getSelectedValue()), true); 
                    engine.setActualStand(jList1.getSelectedValue().intValue());
                    gisp.setSelectedStandID(jList1.getSelectedValue().intValue());
                    // A view is refreshed only while it has a parent, which in practice means it
                    // is the panel shown in jPanel2.
                    if(s2dp.getParent() != null){
                        s2dp.setStand(engine.actualStand);
                    }
                    if(s3dp.getParent() != null){
                        s3dp.setStand(engine.actualStand);
                    }
                    if(stdp.getParent() != null){
                        stdp.setData("SELECT * FROM tr_"+engine.actualVariant+" WHERE id="+engine.actualStand.standname.trim()+"  ORDER BY treeno, age","Einzelbaumdaten Bestand "+engine.actualStand.standname.trim());
                    }
                }else{
                    // An empty ID selection clears jList2 as well and leaves the engine's current
                    // stand untouched.
                    jList2.setSelectedIndex(-1);
                }
                jList2.addListSelectionListener(lsl);
            }
        };
        mf.addProcess(task, false);
    }
    
    private void setActualVariant(final String variant){
       final String v = variant;
       final ListSelectionListener lsl = this;
       DefaultTask task = new DefaultTask("Variante laden...") {
            @Override
            public void run() {
                ContentPanel.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The engine receives both lists and this listener along with the variant name.
                engine.setActualVariant(v,jList1,jList2,lsl);
                // With a filter active the last filter SQL is rerun for the new variant; without
                // one only the map shader is refreshed.
                if(filterp.isFilterActive()){ 
                    filterp.repeatLastSQL();
                }else{
                   gisp.refreshActualShader();                   
                }
                mf.setStatusText("ausgewählte Variante: "+v);
                ssp.setActualVariant(v);
                ContentPanel.this.setCursor(Cursor.getDefaultCursor());
            }
        };
        mf.addProcess(task, false);
    }
    
    

    /** Builds and lays out the Swing components of this panel.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Layout: jSplitPane1 puts jPanel1 on the left and the content host jPanel2 on the right;
        // jPanel1 holds jSplitPane2 with the tree in jPanel3 above the header, tabbed lists and
        // search row in jPanel5.
        jSplitPane1 = new JSplitPane();
        jPanel1 = new JPanel();
        jSplitPane2 = new JSplitPane();
        jPanel5 = new JPanel();
        jPanel6 = new JPanel();
        jPanel4 = new JPanel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();
        jPanel7 = new JPanel();
        jLabel2 = new JLabel();
        jLabel3 = new JLabel();
        jButton3 = new JButton();
        jButton2 = new JButton();
        jTabbedPane1 = new JTabbedPane();
        jScrollPane2 = new JScrollPane();
        jList1 = new JList<>();
        jScrollPane3 = new JScrollPane();
        jList2 = new JList<>();
        jPanel3 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jTree1 = new JTree();
        jPanel2 = new JPanel();

        setBorder(new SingleLineBorder(false, false, false, true));
        setOpaque(false);
        setLayout(new BorderLayout());

        jSplitPane1.setBorder(null);

        jPanel1.setLayout(new BorderLayout());

        jSplitPane2.setBorder(null);
        // In a vertical split the left component is placed on top and the right component below,
        // which is why the tree panel is set as left.
        jSplitPane2.setOrientation(JSplitPane.VERTICAL_SPLIT);

        jPanel5.setLayout(new BorderLayout());

        jPanel6.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 1));
        jPanel6.setLayout(new BorderLayout());

        jPanel4.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 5));
        jPanel4.setLayout(new BorderLayout());

        // The field starts with the text id, which the ID search rejects as not a number until the
        // user replaces it.
        jTextField1.setText("id");
        jPanel4.add(jTextField1, BorderLayout.CENTER);

        jPanel6.add(jPanel4, BorderLayout.CENTER);

        jButton1.setIcon(new ImageIcon(getClass().getResource("/images/icons/search_2.png")));
        // Same command as jTextField1 gets in initButtons, so both reach the search branch.
        jButton1.setActionCommand("search");
        jButton1.setBorder(null);
        jButton1.setBorderPainted(false);
        jButton1.setContentAreaFilled(false);
        jButton1.setFocusPainted(false);
        jButton1.setMargin(new Insets(2, 1, 2, 1));
        jButton1.setPreferredSize(new Dimension(20, 16));
        jPanel6.add(jButton1, BorderLayout.EAST);

        jPanel5.add(jPanel6, BorderLayout.SOUTH);

        jPanel7.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 2));

        jLabel2.setFont(new Font("Tahoma", 1, 11));
        jLabel2.setText("Bestände");
        jPanel7.add(jLabel2);

        jLabel3.setForeground(new Color(0, 169, 0));
        // Starts as the unfiltered label; jLabel3 is handed to FilterPanel in initPanels.
        jLabel3.setText("nicht gefiltert");
        jPanel7.add(jLabel3);

        jButton3.setIcon(new ImageIcon(getClass().getResource("/images/icons/filter.png")));
        jButton3.setToolTipText("Filter definieren");
        // jButton3 and jButton2 carry the filter and reportstand commands that actionPerformed
        // handles once initButtons wires them.
        jButton3.setActionCommand("filter");
        jButton3.setBorder(null);
        jButton3.setBorderPainted(false);
        jButton3.setContentAreaFilled(false);
        jButton3.setFocusPainted(false);
        jButton3.setMargin(new Insets(2, 1, 2, 1));
        jPanel7.add(jButton3);

        jButton2.setIcon(new ImageIcon(getClass().getResource("/images/icons/info.png")));
        jButton2.setToolTipText("Einzelbestandsinfo anzeigen");
        jButton2.setActionCommand("reportstand");
        jButton2.setBorder(null);
        jButton2.setBorderPainted(false);
        jButton2.setContentAreaFilled(false);
        jButton2.setFocusPainted(false);
        jButton2.setMargin(new Insets(2, 1, 2, 1));
        jPanel7.add(jButton2);

        jPanel5.add(jPanel7, BorderLayout.NORTH);

        jTabbedPane1.setBorder(BorderFactory.createEmptyBorder(2, 2, 0, 0));

        // Single selection on both lists keeps the index-for-index syncing in valueChanged
        // one-to-one.
        jList1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane2.setViewportView(jList1);

        // Tab order matters: index 0 is the ID tab and index 1 the name tab, as the search branch
        // assumes.
        jTabbedPane1.addTab("ID", jScrollPane2);

        jList2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jScrollPane3.setViewportView(jList2);

        jTabbedPane1.addTab("Name", jScrollPane3);

        jPanel5.add(jTabbedPane1, BorderLayout.CENTER);


        jSplitPane2.setRightComponent(jPanel5);

        jPanel3.setLayout(new BorderLayout());

        jScrollPane1.setBackground(new Color(255, 255, 255));
        jScrollPane1.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));

        jTree1.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                jTree1ValueChanged(evt);
            }
        });
        jTree1.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                jTree1KeyPressed(evt);
            }
        });
        jScrollPane1.setViewportView(jTree1);

        jPanel3.add(jScrollPane1, BorderLayout.CENTER);

        jSplitPane2.setLeftComponent(jPanel3);

        jPanel1.add(jSplitPane2, BorderLayout.CENTER);

        jSplitPane1.setLeftComponent(jPanel1);

        jPanel2.setLayout(new BorderLayout());
        jSplitPane1.setRightComponent(jPanel2);

        add(jSplitPane1, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void jTree1KeyPressed(KeyEvent evt) {//GEN-FIRST:event_jTree1KeyPressed
         // Only the Delete key acts; the deleted variant is engine.actualVariant, the one last
         // loaded through setActualVariant, not the tree node that currently has focus.
         if(evt.getKeyCode() == KeyEvent.VK_DELETE){
            if(engine.actualVariant == null){
                JOptionPane.showMessageDialog(this,"Sie haben keine Variante ausgewählt!","WaldPlaner",JOptionPane.INFORMATION_MESSAGE);
            }else{
                int ok = JOptionPane.showConfirmDialog(this,"WollenSie die Variante "+engine.actualVariant+" wirklich löschen?","WaldPlaner",JOptionPane.YES_NO_OPTION);
                if(ok == JOptionPane.YES_OPTION){
                    // After deletion the project is reloaded without reloading the shapefile, so
                    // the tree and lists drop the variant.
                    engine.deleteActualVariant();
                    this.setProject(false);
                }
            }
         }
    }//GEN-LAST:event_jTree1KeyPressed

    private void jTree1ValueChanged(TreeSelectionEvent evt) {//GEN-FIRST:event_jTree1ValueChanged
        // Each condition below must hold before the user object is read; a null or foreign node is
        // ignored.
        if(treechangeenabled){
        if(jTree1.getSelectionCount()>0){
            if(jTree1.getSelectionPath().getLastPathComponent() != null){
                // The class is compared exactly, so nodes of any DefaultMutableTreeNode subclass
                // are ignored.
                if(DefaultMutableTreeNode.class == jTree1.getSelectionPath().getLastPathComponent().getClass()){
                    DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)jTree1.getSelectionPath().getLastPathComponent();
                    TreeUserData tud = (TreeUserData)dmtn.getUserObject();

                    // Status 0 shows pp, 1 loads the variant named by the node, 2 shows the
                    // metadata table, 4 the map and 5 psp; 3 and any other value only print the
                    // status.
                    switch(tud.status){
                        case 0:
                            this.setVisiblePanel(pp);
                            break;
                        case 1:
                            this.setActualVariant(tud.nodename);
                            break;
                        case 2:
                            mdp.setData("SELECT * FROM metadata ORDER BY id","Metadaten");
                            this.setVisiblePanel(mdp);
                            break;
                        case 4:
                            this.setVisiblePanel(gisp);
                            break;
                        case 5:
                            this.setVisiblePanel(psp);
                            break;
                        default:
                             System.out.println("selected status: "+tud.status);
                             break;
                    }
                   
                }
            }
        }
        }
    }//GEN-LAST:event_jTree1ValueChanged

    @Override
    public void valueChanged(ListSelectionEvent e) {
        Object o = e.getSource();
        
        if(o == jList1){
           // Events with getValueIsAdjusting true are skipped, so a drag through the list loads
           // only the final stand.
           if(!e.getValueIsAdjusting()){
             setActualStand();  
           }
        }else if(o == jList2){
            // Skipped while the ID-to-name map is null, since jList2 is only meaningful when names
            // exist for the IDs.
            if(!e.getValueIsAdjusting() && engine.getIDNameMap() != null){
                int index = jList2.getSelectedIndex();
                // Relies on row i of jList2 naming the stand in row i of jList1; for example
                // selecting the fourth name selects the fourth ID, which fires jList1's event and
                // loads that stand.
                jList1.setSelectedIndex(index);
            }
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JLabel jLabel2;
    private JLabel jLabel3;
    /**
     * Stand IDs; selecting one here is what loads a stand.
     */
    private JList<Integer> jList1;
    /**
     * Stand names in the same row order as jList1.
     */
    private JList<String> jList2;
    private JPanel jPanel1;
    /**
     * The single-child host for whichever sub-panel setVisiblePanel shows.
     */
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    private JSplitPane jSplitPane1;
    private JSplitPane jSplitPane2;
    private JTabbedPane jTabbedPane1;
    private JTextField jTextField1;
    /**
     * Public, and passed to engine.initProject by setProject and simulate.
     */
    public JTree jTree1;
    // End of variables declaration//GEN-END:variables
}
