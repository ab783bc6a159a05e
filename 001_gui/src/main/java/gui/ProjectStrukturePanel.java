/*
 * Shows a project summary text above a scrolling single-column list of per-variant summary panels,
 * with a refresh button whose clicks go to the ContentPanel with the action command "loadsummary".
 * loadInformation walks the engine's variant names and builds a VariantSummaryPanel for each
 * variant whose node status is 1, running them in groups of four: each group is started and fully
 * joined before the next one is built. stopLoading sets a flag the loop reads between variants,
 * and a finally block writes the summary text and resets the cursor.
 */
package gui;

import Database.BasicQueries;
import Database.ProjectQueries;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import swap.WPEngine;

public class ProjectStrukturePanel extends JPanel {

    /**
     * Supplies the variant list, the query objects, the species definitions and the connection
     * parameters used by loadInformation.
     */
    private final WPEngine engine;
    /**
     * Receives the refresh button's action events and supplies the project name, path and
     * annotations for the summary text.
     */
    private final ContentPanel cp;
    /**
     * Set by stopLoading and cleared at the start of each run; on stop the loop breaks, but panels
     * already collected for the current group are still started and joined after the loop.
     */
    private boolean stop;

    public ProjectStrukturePanel(ContentPanel cp, WPEngine e) {
        // Must run first, because it creates jButton4, which the next lines wire to cp and give
        // the classpath refresh icon.
        initComponents();
        jButton4.addActionListener(cp);
        URL imgurl = this.getClass().getResource("/images/icons/refresh.png");
        jButton4.setIcon(new ImageIcon(imgurl));
        engine = e;
        this.cp = cp;
    }

    public JPanel getVariantsPanel() {
        return jPanel3;
    }

    public void clearVariantsPanel() {
        Component[] cps = jPanel3.getComponents();
        jPanel3.removeAll();
        for (int i = 0; i < cps.length; i++) {
            cps[i] = null;
        }
        System.gc();
    }

    public void setText(String text) {
        jTextPane1.setText(text);
    }

    public void addText(String txt) {
        // Replaces the whole text with the old text plus txt, so earlier text stays and no
        // separator is inserted.
        jTextPane1.setText(jTextPane1.getText() + txt);
    }

    public void stopLoading() {
        stop = true;
    }

    public void loadInformation(MainFrameInterface mf) throws SQLException {

        // This message stays if the engine has no variants, since both early returns happen before
        // the try block whose finally writes the summary and resets the cursor.
        setText("Analyse läuft...");
        stop = false;
        if (engine.allVariants == null) {
            return;
        }
        if (engine.allVariants.isEmpty()) {
            return;
        }
        this.clearVariantsPanel();
        // Counts only variants whose node status is 1, counted as each panel is built, so the
        // summary can read "9 von insgesamt 12" when three variants have another status.
        int vcount = 0;
        ProjectQueries pq = engine.getProjectQueries();
        BasicQueries bq = engine.getBasicQueries();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
        ArrayList<VariantSummaryPanel> all = new ArrayList<VariantSummaryPanel>(4);
        for( String allVariant : engine.allVariants) {
            if (stop) {
                break;
            }
            int status = pq.getNodeStatus(allVariant);
            if (status == 1) {
                // Each row holds one distinct species code from the variant's tr_ table; its first
                // column must be an Integer because of the cast below.
                ArrayList<ArrayList<Object>> species = bq.getDataByStatementAsList("SELECT DISTINCT species from tr_"+allVariant);
                String speciesnames = "";
                int counter = 0;
                for (ArrayList specie : species) {
                    int code = (Integer)specie.get(0);
                    // Known codes add their short name and unknown ones add the code plus " n.d.
                    // ", so a known code with short name Ab followed by undefined code 7 gives "Ab
                    // 7 n.d. ".
                    if (engine.mdm.getSpeciesDefMap().getByCode(code)!=null) {
                        speciesnames += engine.mdm.getSpeciesDefMap().getByCode(code).shortName + " ";
                    }
                    else {
                        speciesnames += code + " n.d. ";
                    }
                    // counter reaches 13 at the thirteenth code, so a line break follows every
                    // thirteenth entry and counting restarts from zero.
                    if (++counter>12) {
                        counter=0;
                        speciesnames+="\n";
                    }
                }
                all.add(new VariantSummaryPanel(allVariant, speciesnames, getVariantsPanel(), cp, engine.conParam, mf));
                vcount++;
                // analyse the variants in batches of four threads
                if (all.size()==4) {
                    for (VariantSummaryPanel p : all) {
                        p.start();
                    }
                    for(VariantSummaryPanel p:all) {
                        p.join();
                    }
                    all.clear();
                }
            }
        }
        // Starts and joins the last, smaller group, including panels collected before a stop
        // request broke the loop.
        if (all.size()>0) {
            for (VariantSummaryPanel p : all) {
                p.start();
            }
            for(VariantSummaryPanel p:all) {
                p.join();
            }
            all.clear();
        }
        } finally {
        // Runs even when a query throws SQLException, so the wait cursor is reset and the text
        // reports how many variants were built up to that point.
        String summary = "Projekt " + cp.getProjektData().name + "\n"
                +"Speicherort: " + cp.getProjektData().path + "\n"
                +"Anmerkungen:\n" + cp.getProjektData().anno + "\n"
                +vcount + " von insgesamt " + engine.allVariants.size() + " Varianten analysiert\n\n";
        setText(summary);
        this.setCursor(Cursor.getDefaultCursor());
        }
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel1 = new JPanel();
        jTextPane1 = new JTextPane();
        jScrollPane1 = new JScrollPane();
        jPanel3 = new JPanel();
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        jButton4 = new JButton();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 3, 3));
        setLayout(new BorderLayout());

        jPanel1.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
        jPanel1.setLayout(new BorderLayout());

        jTextPane1.setBorder(BorderFactory.createEtchedBorder());
        jTextPane1.setEditable(false);
        jTextPane1.setText("Klicken Sie auf aktualisieren, um das Projekt zu analysieren.");
        jPanel1.add(jTextPane1, BorderLayout.NORTH);

        jPanel3.setBackground(new Color(255, 255, 255));
        jPanel3.setLayout(new GridLayout(0, 1));
        jScrollPane1.setViewportView(jPanel3);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.CENTER);

        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setText("Projektzusammenfassung");
        jPanel2.add(jLabel1);

        jButton4.setToolTipText("aktualisieren");
        jButton4.setActionCommand("loadsummary");
        jButton4.setBorder(null);
        jButton4.setBorderPainted(false);
        jButton4.setContentAreaFilled(false);
        jButton4.setFocusPainted(false);
        jButton4.setPreferredSize(new Dimension(20, 20));
        jPanel2.add(jButton4);

        add(jPanel2, BorderLayout.NORTH);
    }//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton4;
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JTextPane jTextPane1;
    // End of variables declaration//GEN-END:variables
}
