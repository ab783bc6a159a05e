/*
 * Opens a window for the engine's actual stand at the position of the clicked map shape, lists its
 * living trees of at least 7 cm, and fills in each tree's storm risk when the button is pressed.
 * The constructor fixes the position from the shape centre or from a sitedata row, then builds the
 * table and the parallel rows list. The button hands calculate to the main frame's process list as
 * a task. calculate asks the topex service once for the position, then the risk service once per
 * species in the table, and posts all results back through the event queue.
 */
package gui;

import Database.BasicQueries;

import gis.shapefile.BoundingBox;
import gis.shapefile.ShapeObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import swap.WPEngine;

import tasks.DefaultTask;

import tools.WPProperties;

import treegross.base.Stand;
import treegross.base.Tree;

import webservice.Srtm90TopexClient;
import webservice.StormRiskClient;

/**
 * Storm risk of the stand chosen on the map: the topex sums at the stand's position (topex web
 * service) and the risk of each living tree of at least 7 cm to be thrown (storm risk web
 * service), with the mean risk per species.
 */
public class StandStormRisk extends JFrame {

    private final Stand st;
    /**
     * Position sent to the topex service: the shape's mass centre, else the middle of its bounding
     * box. When readSiteData finds a row for the stand, its x and y replace both.
     */
    double x, y;
    /**
     * Waterlogging value from 0 to 9 in steps of 1, sent unchanged for every tree; readSiteData
     * presets it from the stau column.
     */
    final JSpinner jSpinner1 = new JSpinner(new SpinnerNumberModel(0, 0, 9, 1));
    /**
     * The selected index 0 or 1 is sent to the risk service as 1 for Luv and 2 for Lee.
     */
    final JComboBox<String> jComboBox1 = new JComboBox<>(new String[]{"Luv", "Lee"});
    /**
     * Column 5 (Risiko) stays empty until calculate fills it.
     */
    final DefaultTableModel tm = new DefaultTableModel(new String[]{"Nr", "Art", "BHD [cm]", "Höhe [m]", "h/d", "Risiko"}, 0);
    final JLabel jLabel1 = new JLabel();
    private final JButton jButton1 = new JButton("Berechnen");
    /** the tree of each table row */
    private final ArrayList<Tree> rows = new ArrayList<>();

    public StandStormRisk(ShapeObject so, WPEngine engine, MainFrameInterface mf) {
        this.st = engine.actualStand;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        BoundingBox bb = so.getBoundingBox();
        // A shape without a mass centre falls back to the bounding box middle, e.g. x from 3500000
        // to 3500400 gives 3500200.
        x = so.getMassCentre() != null ? so.getMassCentre().getX() : (bb.getXMin() + bb.getXMax()) / 2;
        y = so.getMassCentre() != null ? so.getMassCentre().getY() : (bb.getYMin() + bb.getYMax()) / 2;
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Vernässung (Stau):"));
        top.add(jSpinner1);
        top.add(jComboBox1);
        top.add(jButton1);
        getContentPane().add(top, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(new JTable(tm));
        sp.setPreferredSize(new Dimension(500, 300));
        getContentPane().add(sp, BorderLayout.CENTER);
        getContentPane().add(jLabel1, BorderLayout.SOUTH);
        // Without an actual stand the window only shows a notice and the button stays disabled, so
        // calculate never runs with st null.
        if (st == null) {
            setTitle("Sturmrisiko");
            jLabel1.setText("Kein Bestand geladen.");
            jButton1.setEnabled(false);
        } else {
            setTitle("Sturmrisiko Bestand " + st.standname + " (" + engine.actualVariant + ")");
            // The trimmed stand name must be a whole number; otherwise Integer.parseInt throws
            // NumberFormatException and the constructor does not finish.
            readSiteData(engine.getBasicQueries(), Integer.parseInt(st.standname.trim()));
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            for (int i = 0; i < st.ntrees; i++) {
                Tree t = st.tr[i];
                // The h/d column is 100 * h / d, e.g. h 25 m and d 30 cm give 83.3, written with
                // one fraction digit in the default locale's format.
                if (t.out == -1 && t.d >= 7) {
                    tm.addRow(new Object[]{t.no, t.code, nf.format(t.d), nf.format(t.h), nf.format(100 * t.h / t.d), ""});
                    // Trees are added in the same order as the table rows, so index r in tm and in
                    // rows names the same tree; calculate relies on this.
                    rows.add(t);
                }
            }
            jLabel1.setText(rows.size() + " Bäume ab 7 cm, Lage " + Math.round(x) + " / " + Math.round(y));
            // calculate posts all its Swing updates through invokeLater, so it does not depend on
            // running on the event thread.
            jButton1.addActionListener(e -> mf.addProcess(new DefaultTask("Sturmrisiko Bestand " + st.standname) {
                @Override
                public void run() {
                    calculate();
                }
            }, false));
        }
        pack();
    }

    /** position and waterlogging of the stand from the table sitedata, where the project has it */
    private void readSiteData(BasicQueries bq, int id) {
        // Without a connection or a sitedata table, the shape-based position and the spinner value
        // 0 stay.
        if (bq.dbcon == null || !bq.existsTable("sitedata")) {
            return;
        }
        try (PreparedStatement ps = bq.dbcon.prepareStatement("SELECT x, y, stau FROM sitedata WHERE id = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Only the first row with this id is read; when there is no row, nothing changes.
            if (rs.next()) {
                x = rs.getDouble(1);
                y = rs.getDouble(2);
                jSpinner1.setValue(rs.getInt(3));
            }
        } catch (SQLException ex) {
            // SQL errors are only logged, and the window opens with the shape-based values.
            Logger.getLogger(StandStormRisk.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /** species group of the storm model for a species code */
    private static String speciesGroup(int code) {
        // Codes are tested in ascending ranges whose upper bounds are excluded, e.g. 511 gives FI
        // and 520 gives TADGL; codes below 300 or from 900 up fall through to BUEI.
        if (code >= 300 && code < 500) {
            return "ALHALN";
        } else if (code >= 500 && code < 520) {
            return "FI";
        } else if (code >= 520 && code < 700) {
            return "TADGL";
        } else if (code >= 700 && code < 900) {
            return "KILAE";
        }
        return "BUEI";
    }

    /** asks the web services and fills the risk column and the mean risk per species */
    void calculate() {
        int timeout = WPProperties.getValueInt("web.timeout");
        // The inputs are read once at the start, so changes made during the run do not affect it.
        int stau = (Integer) jSpinner1.getValue();
        int luvlee = jComboBox1.getSelectedIndex() + 1;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(3);
        try {
            Srtm90TopexClient topex = new Srtm90TopexClient();
            StormRiskClient risk = new StormRiskClient();
            // With a timeout of 0 or less, the clients keep their own read timeout.
            if (timeout > 0) {
                topex.setReadTimeout(timeout);
                risk.setReadTimeout(timeout);
            }
            // One topex request covers the whole stand, and its four sums (indices 0 to 3) go
            // identically to every tree below. 1000 and 270.0 equal the defaults of the distance
            // and direction fields in TopexFrame.
            double[] sT = topex.calculateTopexSumStorm0(x, y, 1000, 270.0);
            if (sT == null) {
                throw new IllegalStateException("Topex-Dienst antwortet nicht");
            }
            StringBuilder sb = new StringBuilder("Topex " + nf.format(sT[0]) + " / " + nf.format(sT[1]) + " / " + nf.format(sT[2]) + " / " + nf.format(sT[3]) + "; mittleres Risiko:");
            // Species of the stand without any listed tree are skipped and get no mean in the
            // label.
            for (int s = 0; s < st.nspecies; s++) {
                ArrayList<Integer> idx = new ArrayList<>();
                for (int r = 0; r < rows.size(); r++) {
                    // idx maps the k-th tree sent to the service to its table row.
                    if (rows.get(r).code == st.sp[s].code) {
                        idx.add(r);
                    }
                }
                int n = idx.size();
                if (n == 0) {
                    continue;
                }
                // Parallel arrays with one entry per tree of this species, in the form the risk
                // service takes them.
                double[] d = new double[n], h = new double[n], t1 = new double[n], t2 = new double[n], t3 = new double[n], t4 = new double[n];
                int[] w = new int[n];
                for (int k = 0; k < n; k++) {
                    Tree t = rows.get(idx.get(k));
                    d[k] = t.d;
                    h[k] = t.h;
                    t1[k] = sT[0];
                    t2[k] = sT[1];
                    t3[k] = sT[2];
                    t4[k] = sT[3];
                    w[k] = stau;
                }
                double[] res = risk.getRisk4(speciesGroup(st.sp[s].code), d, h, t1, t2, t3, t4, w, luvlee);
                // A missing answer aborts the remaining species. The catch below shows the
                // message, and rows already filled keep their values.
                if (res == null) {
                    throw new IllegalStateException("Sturmrisiko-Dienst antwortet nicht");
                }
                double mean = 0;
                for (int k = 0; k < n && res != null && k < res.length; k++) {
                    final int row = idx.get(k);
                    final String v = nf.format(res[k]);
                    // row and v are final copies, so each posted lambda writes the value of its
                    // own iteration.
                    SwingUtilities.invokeLater(() -> tm.setValueAt(v, row, 5));
                    // The mean is built as the sum of res[k] / n, e.g. risks 0.2 and 0.4 with n =
                    // 2 give 0.3.
                    mean += res[k] / n;
                }
                sb.append(" ").append(st.sp[s].code).append(": ").append(nf.format(mean));
            }
            final String txt = sb.toString();
            SwingUtilities.invokeLater(() -> jLabel1.setText(txt));
        } catch (Exception ex) {
            Logger.getLogger(StandStormRisk.class.getName()).log(Level.SEVERE, "Sturmrisiko", ex);
            SwingUtilities.invokeLater(() -> jLabel1.setText("Fehler: " + ex.getMessage()));
        }
    }
}
