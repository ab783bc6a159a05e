/*
 * A Swing panel that summarises one model variant from a database. It shows a header with an
 * action button and the variant name, a read-only text block of facts, and a row of three
 * colour-coded maxima. The constructor builds the layout and can attach the panel to a parent.
 * start() then runs setValues on a new thread that has its own BasicQueries connection, and join()
 * lets a caller wait for that thread. Data comes from the variantstree table and from the st_ and
 * tr_ tables whose names end in the variant name.
 */
package gui;

import Database.BasicQueries;
import Database.ConnectionParameters;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class VariantSummaryPanel extends JPanel {

    /**
     * The variant name is used both as the lookup key in variantstree and as the suffix of the st_
     * and tr_ table names built in setValues.
     */
    final private String variant;
    /**
     * This text is passed to setValues as its species argument and printed after "Vertretene
     * Arten" in the text pane.
     */
    final private String txt;
    final private ConnectionParameters conParams;
    /**
     * Holds the worker from the latest start() call. It stays null until start() runs, which is
     * why join() checks for null.
     */
    private Thread t;

    /**
     * The action listener and connection parameters are only stored or registered here; no
     * database work happens until start() is called. The mf argument is not read in this
     * constructor.
     */
    public VariantSummaryPanel(String variant, String txt, JPanel placement, ActionListener al, ConnectionParameters conParams, MainFrameInterface mf) {
        initComponents();
        this.variant = variant;
        jLabel5.setText(variant);
        // The icon is loaded from the classpath, so the image must be packaged under
        // /images/icons.
        URL imgurl = getClass().getResource("/images/icons/varok.png");
        jButton1.setIcon(new ImageIcon(imgurl));
        // The shared listener gets the "freesql" command and can use it to tell this button apart
        // from other sources.
        jButton1.setActionCommand("freesql");
        jButton1.addActionListener(al);
        this.txt = txt;
        this.conParams = conParams;
        // A null placement leaves the panel unattached, so the caller can add it later with addTo.
        addTo(placement);
    }

    /**
     * This method is final because the constructor calls it, so a subclass cannot change it while
     * the panel is still being built.
     */
    public final void addTo(JPanel parent) {
        if (parent != null) {
            parent.add(this);
        }
    }

    /**
     * Each call starts a new thread and overwrites t, so join() only waits for the most recent
     * run.
     */
    public void start() {
        Runnable runnable
                = new Runnable() {
                    @Override
                    public void run() {
                        // Every run opens its own connection from conParams. The finally block
                        // closes it even when setValues throws.
                        BasicQueries bq = new BasicQueries();
                        bq.setConnection(conParams);
                        try {
                            setValues(bq, txt);
                        } finally {
                            bq.closeConnection();
                        }
                    }
                };
        t = new Thread(runnable);
        t.start();

    }

    /**
     * An interrupt during the wait is logged and swallowed, so the caller returns without knowing
     * whether the worker has finished.
     */
    public void join() {
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(VariantSummaryPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Runs three groups of queries. First, the variant info, average stand year and the two row
     * counts, outside the try. Then the maximum height, maximum dbh and maximum basal area, inside
     * the try. Finally, the text pane is filled. A SQLException or an empty result in the middle
     * group is only logged, so the three value labels keep their previous text while the text pane
     * is still written.
     */
    private void setValues(BasicQueries bq, String species) {

        // This placeholder stays visible if an exception escapes before the last line, for example
        // a NumberFormatException from parsing the average year.
        jTextPane1.setText("loading...");

        // Grouping is turned off so a year like 1987.4 prints as "1987.4" and not with a thousands
        // separator such as "1,987.4".
        NumberFormat yformat = NumberFormat.getInstance();
        yformat.setGroupingUsed(false);
        String info = bq.getSingleDataByStatement("SELECT info FROM variantstree WHERE name= '" + variant + "'").toString().trim();
        String year = bq.getSingleDataByStatement("SELECT avg(year) FROM st_" + variant).toString();
        // Double.parseDouble throws a NumberFormatException on non-numeric text. This happens
        // outside the try, so such an error ends the run before any label changes.
        Double avgy = Double.parseDouble(year);
        year = yformat.format(avgy);
        // count comes from the tree table and nstands from the stand table. Both are shown as
        // returned, without formatting.
        String count = bq.getSingleDataByStatement("SELECT count(id) FROM tr_" + variant).toString();
        String nstands = bq.getSingleDataByStatement("SELECT count(id) FROM st_" + variant).toString();
        String id_h, id_d;
        Double maxh, maxd;
        try {

            // The subquery picks the maximum height, and get(0) takes the first row that has it.
            // If several trees tie, only the first id is shown. An empty result throws
            // IndexOutOfBoundsException, which the catch below logs.
            ArrayList row = (ArrayList) bq.getDataByStatementAsList("SELECT id, height FROM tr_" + variant + " WHERE height= (SELECT max(height) from tr_" + variant + ")").get(0);
            // A stored height of 3250 gives 32.5, which is the value compared against the 50 and
            // 80 thresholds below.
            maxh = Double.parseDouble(row.get(1).toString()) / 100;
            id_h = (String) row.get(0).toString();

            // This uses the same pattern as the height query, but for dbh. The scale factor is
            // 1000, so a stored 45200 gives 45.2.
            row = (ArrayList) bq.getDataByStatementAsList("SELECT id, dbh FROM tr_" + variant + " WHERE dbh= (SELECT max(dbh) from  tr_" + variant + ")").get(0);
            maxd = Double.parseDouble(row.get(1).toString()) / 1000;
            id_d = (String) row.get(0).toString();

            String sql;
            // The maximum basal area is read directly from the g column when st_ has one, scaled
            // by 1/100. Otherwise it is computed from the tree rows.
            if (bq.existsColumn("g", "st_" + variant)) {
                sql = "SELECT MAX(g)/100.0 FROM st_" + variant;
            } else {
                // For each stand, this sums a circle area per tree row with outyear = -1, using pi
                // times (dbh/200000) squared. Each term is divided by the stand size and weighted
                // by factor/100, and the largest per-stand sum is returned.
                sql = "SELECT MAX(gsum) FROM (SELECT st_" + variant + ".id, SUM((dbh/200000.0)*(dbh/200000.0)*3.14159265/st_" + variant + ".size*100.0*factor/100.0) AS gsum FROM  tr_" + variant + " LEFT JOIN st_" + variant
                        + " ON st_" + variant + ".id=tr_" + variant + ".id" + " WHERE outyear=-1 GROUP BY st_" + variant + ".id) AS q1";
            }
            System.out.println(sql);
            // The SQL text is printed to standard output before parsing, so the exact statement
            // appears on the console when a parse or query error occurs.
            double maxg = Double.parseDouble(bq.getSingleDataByStatement(sql).toString());

            bq.dbcon.close();
            // All three labels are reset to green before the thresholds run, so a colour from an
            // earlier run does not carry over.
            jLabel2.setBackground(Color.GREEN);
            jLabel4.setBackground(Color.GREEN);
            jLabel7.setBackground(Color.GREEN);

            // Values are shown with at most one fraction digit, in the default locale's format.
            NumberFormat nf = NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(1);

            jLabel2.setText(nf.format(maxh) + " (" + id_h + ")");
            // The checks run in rising order, so the higher threshold wins. A height of 55 turns
            // yellow, while 85 first turns yellow and then red.
            if (maxh > 50) {
                jLabel2.setBackground(Color.YELLOW);
            }
            if (maxh > 80) {
                jLabel2.setBackground(Color.RED);
            }
            // The tree id that has the maximum dbh is shown in brackets after the value.
            jLabel4.setText(nf.format(maxd) + " (" + id_d + ")");
            // dbh uses the 100 and 170 thresholds, with the same yellow-then-red override as the
            // height label.
            if (maxd > 100) {
                jLabel4.setBackground(Color.YELLOW);
            }
            if (maxd > 170) {
                jLabel4.setBackground(Color.RED);
            }
            jLabel7.setText(nf.format(maxg));
            // Basal area uses the 60 and 90 thresholds. For example, 72.3 shows yellow and 95
            // shows red.
            if (maxg > 60) {
                jLabel7.setBackground(Color.YELLOW);
            }
            if (maxg > 90) {
                jLabel7.setBackground(Color.RED);
            }

        } catch (SQLException ex) {
            // Logging here, rather than rethrowing, lets execution reach the text pane update
            // below.
            Logger.getLogger(VariantSummaryPanel.class.getName()).log(Level.SEVERE, "", ex);
        } catch (IndexOutOfBoundsException ex) {
            Logger.getLogger(VariantSummaryPanel.class.getName()).log(Level.SEVERE, "", ex);
        }

        // The text is assembled from values read before the try block, so it is filled even when
        // the maxima queries failed.
        jTextPane1.setText(info + "\nDurchschnittliches Bestandesjahr: " + year + "\nAnzahl Modellbestände: " + nstands + "\nEinträge in Einzelbaumtabelle: " + count + "\nVertretene Arten: " + species);
    }

    public String getVariantName() {
        return variant;
    }

    /**
     * The layout places a header strip (jPanel2) at NORTH and a white body (jPanel1) at CENTER.
     * The body holds the text pane above a three-column grid: captions in row 0 and coloured value
     * labels in row 1.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel1 = new JPanel();
        jTextPane1 = new JTextPane();
        jPanel3 = new JPanel();
        jPanel4 = new JPanel();
        jLabel2 = new JLabel();
        jLabel1 = new JLabel();
        jLabel3 = new JLabel();
        jLabel4 = new JLabel();
        jLabel6 = new JLabel();
        jLabel7 = new JLabel();
        jPanel2 = new JPanel();
        jButton1 = new JButton();
        jLabel5 = new JLabel();

        setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(58, 112, 209)), BorderFactory.createMatteBorder(2, 2, 2, 2, new Color(217, 228, 248))));
        setLayout(new BorderLayout());

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setLayout(new BorderLayout());

        jTextPane1.setEditable(false);
        jTextPane1.setFont(new Font("Tahoma", 0, 10)); // NOI18N
        jPanel1.add(jTextPane1, BorderLayout.CENTER);

        jPanel3.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 10));
        jPanel3.setLayout(new BorderLayout());

        jPanel4.setLayout(new GridBagLayout());

        // The value labels start at the placeholder "00.0" with a green background.
        // setOpaque(true) is needed so the background colours set in setValues are actually
        // painted.
        jLabel2.setBackground(new Color(51, 255, 51));
        jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel2.setText("00.0");
        jLabel2.setOpaque(true);
        jLabel2.setPreferredSize(new Dimension(22, 20));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // Captions sit in grid row 0 and value labels in row 1. Columns 0, 1 and 2 are height,
        // diameter and basal area.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 0, 0, 0);
        jPanel4.add(jLabel2, gridBagConstraints);

        jLabel1.setText("Maximale Höhe [m]:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        jPanel4.add(jLabel1, gridBagConstraints);

        jLabel3.setText("Maximaler Durchmesser [cm]:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jPanel4.add(jLabel3, gridBagConstraints);

        jLabel4.setBackground(new Color(51, 255, 51));
        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setText("00.0");
        jLabel4.setOpaque(true);
        jLabel4.setPreferredSize(new Dimension(22, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 0, 0);
        jPanel4.add(jLabel4, gridBagConstraints);

        jLabel6.setText("Maximale Grundfläche");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        jPanel4.add(jLabel6, gridBagConstraints);

        jLabel7.setBackground(new Color(51, 255, 51));
        jLabel7.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel7.setText("00.0");
        jLabel7.setOpaque(true);
        jLabel7.setPreferredSize(new Dimension(22, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 4, 0, 0);
        jPanel4.add(jLabel7, gridBagConstraints);

        // The grid is anchored WEST, so the value row stays left-aligned instead of stretching
        // across the panel width.
        jPanel3.add(jPanel4, BorderLayout.WEST);

        jPanel1.add(jPanel3, BorderLayout.SOUTH);

        add(jPanel1, BorderLayout.CENTER);

        jPanel2.setBackground(new Color(217, 228, 248));
        jPanel2.setBorder(BorderFactory.createEmptyBorder(0, 0, 1, 0));
        jPanel2.setLayout(new BorderLayout());

        jButton1.setBorderPainted(false);
        jButton1.setContentAreaFilled(false);
        jButton1.setMargin(new Insets(2, 2, 2, 2));
        // The button has no border or fill, so only its icon shows to the left of the variant
        // name.
        jPanel2.add(jButton1, BorderLayout.WEST);

        jLabel5.setFont(new Font("Tahoma", 1, 11)); // NOI18N
        jLabel5.setText("jLabel5");
        jPanel2.add(jLabel5, BorderLayout.CENTER);

        add(jPanel2, BorderLayout.NORTH);
    }// </editor-fold>//GEN-END:initComponents
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton jButton1;
    private JLabel jLabel1;
    /**
     * Shows the maximum height and the id of its tree; the background colour reflects the
     * thresholds in setValues.
     */
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JTextPane jTextPane1;
    // End of variables declaration//GEN-END:variables

}
