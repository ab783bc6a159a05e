/*
 * Reads a bounding box, cell size, distance and direction from a form, asks the topex web service
 * and writes the answer as ASCII grid files. The calculate button runs calculate on a new thread
 * and disables itself until the result text is posted back to the status line through invokeLater.
 * The chooser button picks a file, or a folder for the sums mode. In mode 0 one request covers the
 * box; in mode 1 one request covers a list of cell centres, and its four values per point become
 * four grids.
 */
package gui;

import gis.raster.GridASCII;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import swap.WPEngine;

import tools.WPProperties;

import webservice.Srtm90TopexClient;

/**
 * Topex grids of a bounding box (GK3) from the topex web service (address: web.url.topex in
 * wp.properties), saved as ASCII grids: either the topex in one direction (one grid file), or
 * the topex sums of the four quarters around the storm direction as the storm risk grid takes
 * them (folder with top_to_dist_1 to top_to_dist_4).
 */
public class TopexFrame extends JFrame implements ActionListener {

    public TopexFrame() {
        initComponents();
    }

    /**
     * Parses the trimmed text. An empty or non-numeric field throws NumberFormatException, which
     * ends calculate and appears as Fehler in the status line.
     */
    private double val(JTextField tf) {
        return Double.parseDouble(tf.getText().trim());
    }

    /**
     * asks the service and writes the grid(s)
     *
     * @return text for the status line
     */
    private String calculate() throws Exception {
        double xmin = val(jTextField1), ymin = val(jTextField2), xmax = val(jTextField3), ymax = val(jTextField4);
        double cell = val(jTextField5), dist = val(jTextField6), dir = val(jTextField7);
        File out = new File(jTextField8.getText().trim());
        Srtm90TopexClient client = new Srtm90TopexClient();
        if (WPProperties.getValueInt("web.timeout") > 0) {
            client.setReadTimeout(WPProperties.getValueInt("web.timeout"));
        }
        // cell centres from the lower left one; grid rows run from north to south
        int nx = (int) Math.floor((xmax - xmin) / cell) + 1;
        // nx and ny count the cell centres including both edges, e.g. xmin 3500000, xmax 3501000
        // and cell 90 give floor(11.1) + 1 = 12 columns. Only the sums mode uses them.
        int ny = (int) Math.floor((ymax - ymin) / cell) + 1;
        if (jComboBox1.getSelectedIndex() == 0) {
            // The service gets the box itself and returns the grid rows; the cell size is not sent
            // in this mode.
            double[][] rows = client.calculateTopexBBox0(xmin, ymin, xmax, ymax, dist, dir);
            if (rows == null || rows.length == 0) {
                return "keine Antwort vom Topex-Dienst";
            }
            double[][] grid = new double[rows.length][];
            // The rows are reversed, so the last row of the answer becomes the first row of the
            // file.
            for (int i = 0; i < rows.length; i++) {
                grid[i] = rows[rows.length - 1 - i];
            }
            // The lower left corner lies half a cell below and left of the first centre, e.g. xmin
            // 3500000 and cell 90 give 3499955.
            new GridASCII(grid, xmin - cell / 2, ymin - cell / 2, cell, -9999, true).saveASCII(out.getPath());
            return "Topex-Grid gespeichert: " + out.getPath();
        }
        // One point per cell centre, in row-major order starting with the southern row at index i
        // * nx + j, e.g. with nx 12 the point in row 1, column 2 has index 14.
        double[] x = new double[nx * ny];
        double[] y = new double[nx * ny];
        for (int i = 0; i < ny; i++) {
            for (int j = 0; j < nx; j++) {
                x[i * nx + j] = xmin + j * cell;
                y[i * nx + j] = ymin + i * cell;
            }
        }
        double[][] sums = client.calculateTopexSumStormList0(x, y, dist, dir);
        // The answer must hold exactly one entry per point, each with the four sums at indices 0
        // to 3.
        if (sums == null || sums.length != nx * ny) {
            return "keine Antwort vom Topex-Dienst";
        }
        // Creates the output folder together with any missing parents; the four grids are written
        // inside it.
        out.mkdirs();
        for (int q = 0; q < 4; q++) {
            double[][] grid = new double[ny][nx];
            for (int i = 0; i < ny; i++) {
                for (int j = 0; j < nx; j++) {
                    // Point row i goes to grid row ny - 1 - i, so the southern points end up in
                    // the last row.
                    grid[ny - 1 - i][j] = sums[i * nx + j][q];
                }
            }
            // File top_to_dist_(q + 1) takes sum index q, so files 1 to 4 hold indices 0 to 3.
            new GridASCII(grid, xmin - cell / 2, ymin - cell / 2, cell, -9999, true).saveASCII(new File(out, "top_to_dist_" + (q + 1)).getPath());
        }
        return "Topex-Grids gespeichert in " + out.getPath();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object o = e.getSource();
        if (o == jButton1) {
            JFileChooser fc = new JFileChooser();
            // The sums mode writes a folder, so only directories can be chosen in that mode.
            if (jComboBox1.getSelectedIndex() == 1) {
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }
            if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                jTextField8.setText(fc.getSelectedFile().getAbsolutePath());
            }
        } else if (o == jButton2) {
            // The button stays disabled until the result is posted, so this window runs only one
            // calculation at a time.
            jButton2.setEnabled(false);
            jLabel1.setText("berechne Topex...");
            // calculate waits for the web service, so it runs on its own thread instead of
            // blocking the event thread.
            new Thread(() -> {
                String msg;
                try {
                    msg = calculate();
                } catch (Exception ex) {
                    WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
                    msg = "Fehler: " + ex.getMessage();
                }
                final String m = msg;
                // The label and the button are changed back on the event thread.
                javax.swing.SwingUtilities.invokeLater(() -> {
                    jLabel1.setText(m);
                    jButton2.setEnabled(true);
                });
            }).start();
        } else if (o == jButton3) {
            dispose();
        }
    }

    private static void addField(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private void initComponents() {
        jComboBox1 = new JComboBox<>(new String[]{"Topex in eine Richtung (Grid-Datei)", "Topex-Summen für Sturmrisiko (Verzeichnis)"});
        jTextField1 = new JTextField();
        jTextField2 = new JTextField();
        jTextField3 = new JTextField();
        jTextField4 = new JTextField();
        // Defaults: cell size 90 m, distance 1000 m, and direction 270 degrees, with 0 meaning
        // north.
        jTextField5 = new JTextField("90");
        jTextField6 = new JTextField("1000");
        jTextField7 = new JTextField("270");
        jTextField8 = new JTextField(20);
        jButton1 = new JButton("...");
        jButton2 = new JButton("berechnen");
        jButton3 = new JButton("schließen");
        // A single space keeps the status line at text height before the first message.
        jLabel1 = new JLabel(" ");

        setTitle("Topex");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
        form.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        addField(form, "Art", jComboBox1);
        addField(form, "x min (GK3)", jTextField1);
        addField(form, "y min (GK3)", jTextField2);
        addField(form, "x max (GK3)", jTextField3);
        addField(form, "y max (GK3)", jTextField4);
        addField(form, "Zellgröße (m)", jTextField5);
        addField(form, "Entfernung (m)", jTextField6);
        addField(form, "Richtung (Grad, 0 = Nord)", jTextField7);
        JPanel pf = new JPanel(new BorderLayout());
        pf.add(jTextField8, BorderLayout.CENTER);
        pf.add(jButton1, BorderLayout.EAST);
        addField(form, "Ausgabe", pf);
        getContentPane().add(form, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        jLabel1.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        south.add(jLabel1, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jButton2);
        buttons.add(jButton3);
        south.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(south, BorderLayout.SOUTH);
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        jButton3.addActionListener(this);
        pack();
        setLocationByPlatform(true);
    }

    JComboBox<String> jComboBox1;
    JTextField jTextField1;
    JTextField jTextField2;
    JTextField jTextField3;
    JTextField jTextField4;
    JTextField jTextField5;
    JTextField jTextField6;
    JTextField jTextField7;
    JTextField jTextField8;
    private JButton jButton1;
    JButton jButton2;
    private JButton jButton3;
    JLabel jLabel1;
}
