/*
 * Shows and edits the settings of one project (name, data source and its type, login, model
 * region, shapefile, shape ID, remark), and can create a new database for the chosen source.
 * setProjektData copies a ProjectData into the form, and overloadProjektData copies the form back
 * and marks the project as changed. The button that creates an empty database is handled here,
 * through actionPerformed and createDataBase. The other buttons are public and carry action
 * commands, so the code that owns the panel must listen to them. Until overloadProjektData runs,
 * edits made in the fields or through the two setters stay in the form only.
 */
package gui;

import Database.AccessDatabaseCreator;
import Database.ConnectionFactory;
import Database.DatabaseCreator;
import Database.ORACLEDatabaseCreator;
import Database.PSQLDatabaseCreator;
import Database.ProjectQueries;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

import swap.ProjectData;
import swap.WPEngine;

/**
 * Registers itself as the listener of the "anlegen (leer)" button only.
 */
public class ProjectPanel extends javax.swing.JPanel implements ActionListener{
    /**
     * Project being edited; setProjektData replaces it and overloadProjektData writes into it.
     */
    private swap.ProjectData pdata;
    /**
     * Used only to find the metadata folder when an Access database is created.
     */
    private final swap.WPEngine engine;
    /**
     * initComponents must run before setProjektData, because setProjektData writes into the fields
     * that initComponents creates; the other order throws a NullPointerException.
     */
    public ProjectPanel(swap.ProjectData pd, swap.WPEngine e) {
        engine = e;
        initComponents();
        setProjektData(pd);
        jButton7.addActionListener(this);
    }

    /**
     * Final because the constructor calls it, so a subclass override can't run before the subclass
     * is set up. Each call rebuilds the form from pd and resets the Save button state.
     */
    public final void setProjektData(swap.ProjectData pd){
        pdata = pd;
        String c = "";
        // Save is enabled only when the project has unsaved changes and already has a save
        // location (isSaved). Otherwise only "Speichern unter..." is useful.
        jButton3.setEnabled(false);
        if(pd.changed){
            c = "*";
            if(pd.isSaved){
                jButton3.setEnabled(true);
            }
        }
        // The path label shows the project path.
        jLabel12.setText(pd.path);
        // A changed project is shown with a trailing "*", e.g. "Aktuelles Projekt: Wald*".
        jLabel1.setText("Aktuelles Projekt: "+pd.name+c);
        jTextField1.setText(pd.name);
        jTextField2.setText(pd.source);
        // sourcetype is used directly as the combo index. Values from 0 to 5 pick an entry and -1
        // clears the selection. JComboBox rejects anything else with an IllegalArgumentException.
        jComboBox1.setSelectedIndex(pd.sourcetype);
        jTextField4.setText(pd.user);
        jPasswordField1.setText(pd.pw);
        jTextField6.setText(pd.model);
        jTextField7.setText(pd.shpfile);
        jTextField8.setText(pd.shpid);
        jTextPane1.setText(pd.anno);
    }

    /**
     * Copies every field into pdata. The project is marked changed even when nothing was edited.
     * The header label and Save button are not refreshed here; setProjektData does that.
     */
    public void overloadProjektData(){
        pdata.changed = true;
        pdata.name = jTextField1.getText();
        pdata.source = jTextField2.getText();
        pdata.sourcetype = jComboBox1.getSelectedIndex();
        pdata.user = jTextField4.getText();
        // getPassword returns a char array, which is turned into a String so it can be stored in
        // ProjectData.
        pdata.pw = String.valueOf(jPasswordField1.getPassword());
        pdata.model = jTextField6.getText();
        pdata.shpfile = jTextField7.getText();
        pdata.shpid = jTextField8.getText();
        pdata.anno = jTextPane1.getText();
    }
    /**
     * Fills the shapefile field, for example after a file chooser. pdata is updated only by a
     * later overloadProjektData.
     */
    public void setSHPInTextField(String path){
        this.jTextField7.setText(path);
    }
    /**
     * Fills the data source field. As with the shapefile, pdata keeps its old value until
     * overloadProjektData.
     */
    public void setDBInTextField(String path){
        this.jTextField2.setText(path);
    }
    /**
     * Maps the combo position to a 1-based type code: Access 1, MySQL 2, POSTGRESQL 3, ORACLE 4,
     * HSQL 5, UCANACCESS 6. With no selection it returns 0. The order of the combo model in
     * initComponents therefore fixes these codes.
     */
    public int getDBType(){
        return 1+jComboBox1.getSelectedIndex();
    }
    /**
     * Creates a new database from the values in the form, not from pdata. If withTables is set, it
     * then builds the variants tree and metadata tables in it. MySQL (2), HSQL (5) and a missing
     * selection leave o null, so nothing is created.
     */
    private void createDataBase(boolean withTables){
        int type = getDBType();
        String url = jTextField2.getText().trim();
        String user = jTextField4.getText().trim();
        String pw = String.valueOf(jPasswordField1.getPassword());
        Object o = null;
        // datatarget starts as the full entry and is cut down only for PostgreSQL.
        String datatarget=url;
        // type is the combo box index + 1 (see getDBType)
        switch(type){
            // Both Access and UCANACCESS use the Access creator. It is given the metadata folder
            // with a trailing separator, and the field text is passed unchanged as the database to
            // create.
            case 1:
            case 6:
                AccessDatabaseCreator adbc = new AccessDatabaseCreator(engine.mdm.getMetaDataPath()+System.getProperty("file.separator"));
                o = adbc;
                break;
            // PostgreSQL expects the field as host part plus database name, and the creator
            // connects to the host part.
            case 3:
                // The search starts at index 2, so a leading "//" is skipped. For
                // "//localhost:5432/mydb" ind is 16, host becomes "//localhost:5432/" and
                // datatarget "mydb". If no later "/" exists, ind is -1, host is "" and datatarget
                // stays the whole entry.
                int ind = datatarget.indexOf("/", 2);
                String host = datatarget.substring(0, ind+1);
                datatarget = datatarget.substring(ind+1);
                PSQLDatabaseCreator psqldbc = new PSQLDatabaseCreator(host, user, pw);
                o = psqldbc;
                break;
            // The Oracle creator takes no connection data here; only datatarget reaches it,
            // through createNewDB.
            case 4:
                ORACLEDatabaseCreator oraclebc = new ORACLEDatabaseCreator();
                o = oraclebc;
                break;
            default:
                break;
        }
        // Every case that sets o stores a DatabaseCreator, so the cast holds.
        if(o != null){
            ((DatabaseCreator)o).createNewDB(datatarget);
            // The tables are made only after createNewDB returns, so they go into the newly
            // created database.
            if(withTables){
                ProjectQueries pq = new ProjectQueries();
                ConnectionFactory cf = new ConnectionFactory();
                // The URL typed in the field is passed here, so a PostgreSQL database keeps its
                // host.
                Connection con = cf.openDBConnection(type, url, user, pw, false, true);
                // The variants tree is made before the metadata table. makeTableMetadata is called
                // with true.
                try {
                    pq.setConnection(con);
                    pq.makeTableVariantsTree();
                    pq.makeTableMetadata(true);
                } finally {
                    // The connection is closed even if making the tables throws. A failure while
                    // closing is only printed, so the first exception still propagates.
                    if(con != null){
                        try {
                            con.close();
                        } catch (SQLException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the layout. A header sits in the north, the Übernehmen/Speichern buttons in the
     * south, and the form in the center. The form has three stacked blocks: source settings,
     * create buttons, and model settings.
     */
    private void initComponents() {

        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jLabel10 = new JLabel();
        jLabel11 = new JLabel();
        jLabel12 = new JLabel();
        jPanel3 = new JPanel();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jPanel4 = new JPanel();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        jTextField1 = new JTextField();
        jLabel3 = new JLabel();
        jTextField2 = new JTextField();
        jLabel4 = new JLabel();
        jLabel5 = new JLabel();
        jTextField4 = new JTextField();
        jLabel6 = new JLabel();
        jComboBox1 = new JComboBox<String>();
        jPasswordField1 = new JPasswordField();
        jButton4 = new JButton();
        jPanel5 = new JPanel();
        jButton6 = new JButton();
        jButton7 = new JButton();
        jPanel6 = new JPanel();
        jLabel7 = new JLabel();
        jTextField6 = new JTextField();
        jLabel8 = new JLabel();
        jTextField7 = new JTextField();
        jButton5 = new JButton();
        jLabel9 = new JLabel();
        jTextField8 = new JTextField();
        jLabel13 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextPane1 = new JTextPane();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 3, 3));
        setLayout(new BorderLayout());

        // The header grid stacks rows 0 to 3: project name, path, then the two halves of the
        // instruction sentence. jLabel11 (row 2) comes before jLabel10 (row 3).
        jPanel1.setLayout(new GridBagLayout());

        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel1.setText("Aktuelles Projekt: kein");
        // No gridx or gridy is set, so GridBagLayout puts this first label at row 0, column 0.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(6, 9, 3, 9);
        jPanel1.add(jLabel1, gridBagConstraints);

        // Row 3 holds the second half of the instruction text.
        jLabel10.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel10.setText("ge\u00f6ffneten oder einem neuen Projekt");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(1, 8, 5, 8);
        jPanel1.add(jLabel10, gridBagConstraints);

        // Row 2 holds the first half, which continues in jLabel10 below.
        jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel11.setText("Spezifzieren Sie hier die ben\u00f6tigten Angaben zu einem ");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(1, 9, 1, 9);
        jPanel1.add(jLabel11, gridBagConstraints);

        jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel12.setText("pfad");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(1, 9, 1, 9);
        jPanel1.add(jLabel12, gridBagConstraints);

        // In BorderLayout, north and south keep their preferred height and the center takes the
        // rest.
        add(jPanel1, BorderLayout.NORTH);

        // The action commands are the only link to the outside listener, which has to tell these
        // buttons apart by command.
        jButton1.setText("\u00dcbernehmen");
        jButton1.setActionCommand("setprojektdata");
        jPanel3.add(jButton1);

        jButton2.setText("Speichern unter...");
        jButton2.setActionCommand("saveas");
        jPanel3.add(jButton2);

        jButton3.setText("Speichern");
        jButton3.setActionCommand("save");
        jPanel3.add(jButton3);

        add(jPanel3, BorderLayout.SOUTH);

        jPanel4.setLayout(new GridBagLayout());

        // Label, field and button columns have minimum widths of 100, 300 and 50 pixels. jPanel6
        // uses the same widths, so the two blocks line up.
        GridBagLayout jpanel2Layout = new GridBagLayout();
        jpanel2Layout.columnWidths = new int[]{100, 300, 50};
        jPanel2.setLayout(jpanel2Layout);

        // Rows of this block: name 0, type 1, source 2 with its search button in column 2, user 3,
        // password 4.
        jLabel2.setText("Projektname:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jLabel2, gridBagConstraints);

        jTextField1.setText("Projerkt1");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jTextField1, gridBagConstraints);

        jLabel3.setText("Datenquelle:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jLabel3, gridBagConstraints);

        jTextField2.setPreferredSize(new Dimension(84, 34));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jTextField2, gridBagConstraints);

        jLabel4.setText("Datentyp:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jLabel4, gridBagConstraints);

        jLabel5.setText("Nutzername:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jLabel5, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jTextField4, gridBagConstraints);

        jLabel6.setText("Passwort:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jLabel6, gridBagConstraints);

        // The entry order sets the type codes from getDBType and the sourcetype index that
        // setProjektData and overloadProjektData exchange. Reordering the entries changes what
        // stored projects mean.
        jComboBox1.setModel(new DefaultComboBoxModel<String>(new String[]{"Access", "MySQL", "POSTGRESQL", "ORACLE", "HSQL", "UCANACCESS"}));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jComboBox1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel2.add(jPasswordField1, gridBagConstraints);

        // Search button next to the data source; its "seldatabase" command is handled outside, and
        // setDBInTextField can fill the result in.
        jButton4.setIcon(new ImageIcon(getClass().getResource("/images/icons/search_2.png")));
        jButton4.setActionCommand("seldatabase");
        jButton4.setMargin(new Insets(2, 2, 2, 2));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        jPanel2.add(jButton4, gridBagConstraints);

        // jPanel4 stacks jPanel2 (row 0), the create buttons jPanel5 (row 1) and jPanel6 (row 2).
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel4.add(jPanel2, gridBagConstraints);

        // This button carries the "standbuilder" command and is handled outside, not by this
        // panel.
        jButton6.setIcon(new ImageIcon(getClass().getResource("/images/icons/db2.png")));
        jButton6.setText("anlegen (Best\u00e4nde generieren)");
        jButton6.setActionCommand("standbuilder");
        jButton6.setMargin(new Insets(2, 2, 2, 2));
        jPanel5.add(jButton6);

        // No action command is set; actionPerformed recognises this button by its source object.
        jButton7.setIcon(new ImageIcon(getClass().getResource("/images/icons/db2.png")));
        jButton7.setText("anlegen (leer)");
        jButton7.setMargin(new Insets(2, 4, 2, 4));
        jPanel5.add(jButton7);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel4.add(jPanel5, gridBagConstraints);

        // Rows of this block: model region 0, shapefile 1 with search button, shape ID 2, remark
        // 3.
        GridBagLayout jPanel6Layout = new GridBagLayout();
        jPanel6Layout.columnWidths = new int[]{100, 300, 50};
        jPanel6.setLayout(jPanel6Layout);

        jLabel7.setText("Modellregion:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel6.add(jLabel7, gridBagConstraints);

        jTextField6.setText("default");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel6.add(jTextField6, gridBagConstraints);

        jLabel8.setText("Shapefile:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel6.add(jLabel8, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel6.add(jTextField7, gridBagConstraints);

        // The result of "selshape" is meant to come back through setSHPInTextField.
        jButton5.setIcon(new ImageIcon(getClass().getResource("/images/icons/search_2.png")));
        jButton5.setActionCommand("selshape");
        jButton5.setMargin(new Insets(2, 2, 2, 2));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        jPanel6.add(jButton5, gridBagConstraints);

        jLabel9.setText("Shape-ID:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel6.add(jLabel9, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel6.add(jTextField8, gridBagConstraints);

        jLabel13.setText("Bemerkung:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 24;
        // The label anchors to the top so it stays level with the first line of the taller remark
        // area.
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.insets = new Insets(3, 2, 3, 2);
        jPanel6.add(jLabel13, gridBagConstraints);

        // The text pane sits in a scroll pane, so longer remarks can be scrolled instead of
        // growing the form.
        jTextPane1.setPreferredSize(new Dimension(300, 50));
        jScrollPane1.setViewportView(jTextPane1);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(2, 2, 2, 2);
        jPanel6.add(jScrollPane1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel4.add(jPanel6, gridBagConstraints);

        add(jPanel4, BorderLayout.CENTER);
    }
    /**
     * Buttons 1 to 6 and jTextField2 are public so the owning code can add listeners and read the
     * source field. jButton7 stays private because this panel handles it.
     */
    public JButton jButton1;
    public JButton jButton2;
    public JButton jButton3;
    public JButton jButton4;
    public JButton jButton5;
    public JButton jButton6;
    private JButton jButton7;
    private JComboBox<String> jComboBox1;
    private JLabel jLabel1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPasswordField jPasswordField1;
    private JScrollPane jScrollPane1;
    private JTextField jTextField1;
    public JTextField jTextField2;
    private JTextField jTextField4;
    private JTextField jTextField6;
    private JTextField jTextField7;
    private JTextField jTextField8;
    private JTextPane jTextPane1;

    /**
     * Only jButton7 is registered in the shown code, so this method serves that button.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if(o == jButton7){
            // showOptionDialog returns the index of the chosen option: 0 abbrechen, 1 erzeugen, 2
            // nicht erzeugen. Closing the dialog returns CLOSED_OPTION (-1).
            int s = JOptionPane.showOptionDialog(this, "Metadata und Variantstree anlegen?",
                    "Datenbak erzeugen", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                    null, new Object[] {"abbrechen", "erzeugen", "nicht erzeugen" }, "erzeugen");
            // Cancel (0) and closing (-1) do nothing.
            if(s > 0){
                // Only "erzeugen" also makes the tables; "nicht erzeugen" creates the bare
                // database.
                boolean withTables = (s == 1); 
                createDataBase(withTables);
            }
            
        }
    }
}
