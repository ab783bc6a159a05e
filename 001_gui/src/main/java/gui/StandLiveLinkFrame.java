/*
 * Shows raw database rows of the engine's current stand, one tab per table named in a
 * comma-separated text field. Each tab holds a `DataPanel` loaded with a `SELECT` on that table
 * filtered by the stand id. The constructor and the "Übernehmen" button both rebuild every tab
 * from the field's current text.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import swap.WPEngine;

public class StandLiveLinkFrame extends JDialog {
    private final WPEngine e;

    /**
     * Creates new form Tabellen
     */
    public StandLiveLinkFrame(WPEngine engine) {
        // `initComponents` runs before the engine is stored, but `updateTables` needs the engine,
        // so it must come after the assignment.
        initComponents();
        e=engine;
        updateTables();
    }
    
    /**
     * Replaces all tabs. "metadata" is queried without a variant suffix; every other entry `u`
     * reads table `u_<variant>`. With the default "metadata,st,tr", variant v1 and id 7, the tabs
     * are metadata_7, st_v1_7 and tr_v1_7. Entries are not trimmed, so spaces after commas become
     * part of the table name.
     */
    private void updateTables(){
        jTabbedPane1.removeAll();
        String tables[]=jTextField1.getText().split(",");
        String variant = e.actualVariant;
        int id = e.getActualStandID();
        
        for (String u : tables) {
            String t=u;
            String s;
          if("metadata".equals(t)){
            //one row
            t=u+"_"+id;
            s="SELECT * FROM " + "metadata" + " WHERE id=" + id;
          }else{
              t=u + "_" + variant + "_" + id;
              s = "SELECT * FROM " + u + "_" + variant + " WHERE id=" + id;
          }
        DataPanel dp=new DataPanel(e,true,null);
        dp.setData(s);
        jTabbedPane1.addTab(t,dp);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
    private void initComponents() {
        jPanel1 = new JPanel();
        jTabbedPane1 = new JTabbedPane();
        jPanel3 = new JPanel();
        jLabel1 = new JLabel();
        jTextField1 = new JTextField();
        jButton1 = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Tabellen");
        setAlwaysOnTop(true);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        jPanel1.setLayout(new BorderLayout());

        jTabbedPane1.setPreferredSize(new Dimension(200, 150));
        jPanel1.add(jTabbedPane1, BorderLayout.CENTER);

        getContentPane().add(jPanel1, BorderLayout.CENTER);

        jLabel1.setText("Tabellen-Suffix:");
        jPanel3.add(jLabel1);

        // Default table list shown on first open; it is also what the constructor loads.
        jTextField1.setText("metadata,st,tr");
        jTextField1.setPreferredSize(new Dimension(300, 20));
        jPanel3.add(jTextField1);

         jButton1.setIcon(new ImageIcon(getClass().getResource("/images/icons/refresh.png")));
        jButton1.setText("Übernehmen");
         jButton1.addActionListener(new ActionListener() {
             @Override
             public void actionPerformed(ActionEvent evt) {
                 jButton1ActionPerformed(evt);
             }
         });
         jPanel3.add(jButton1);
        getContentPane().add(jPanel3, BorderLayout.SOUTH);

        pack();
    }// </editor-fold>                      

    private void  jButton1ActionPerformed(ActionEvent evt) {                                          
        updateTables();
    }                                         

    /**
     * Removes the data tabs when the window is closing.
     */
    private void formWindowClosing(WindowEvent evt) {                                   
        jTabbedPane1.removeAll();
        System.gc();
    }                                  
 
    // Variables declaration - do not modify                     
    private JButton jButton1;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JTabbedPane jTabbedPane1;
    private JTextField jTextField1;
    // End of variables declaration                   
}
