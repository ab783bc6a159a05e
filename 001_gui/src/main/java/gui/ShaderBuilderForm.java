/*
 * Builds a map shader for the actual variant and hands it to the GIS panel. The user picks the
 * stand or tree table, a column, an aggregate (for trees only), an optional SQL condition and a
 * display mode. makeSQL turns these choices into a query of id and value v, with '#' in place of
 * the variant name; the engine's shader methods receive this query as it is. For classes,
 * makeClasses replaces '#' itself to find the value range. Changing the table choice reloads the
 * column list through updateColumns.
 */
package gui;

import Database.BasicQueries;

import gis.shader.NumberShaderClass;
import gis.shader.ShaderClass;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import swap.WPEngine;

/**
 * Builds a map shader of the actual variant from a column of its stand table (st_#) or an
 * aggregate of a column of its tree table (tr_#), shown stepless or in classes of equal width.
 */
public class ShaderBuilderForm extends JFrame implements ActionListener {

    /**
     * Listed in the same order as the entries of jComboBox3 (Summe, Mittelwert, Max, Min, Anzahl),
     * so the selected index picks the SQL function directly.
     */
    private static final String[] AGGREGATES = {"SUM", "AVG", "MAX", "MIN", "COUNT"};

    private final WPEngine engine;
    private final GISPanel gisp;

    public ShaderBuilderForm(WPEngine engine, GISPanel gisp) {
        this.engine = engine;
        this.gisp = gisp;
        initComponents();
        updateColumns();
    }

    /**
     * Index 1 means the tree table, and only that choice enables the aggregate box. Without an
     * actual variant or a query object, the column list stays empty, so actionPerformed finds no
     * column and does nothing.
     */
    private void updateColumns() {
        boolean trees = jComboBox1.getSelectedIndex() == 1;
        jComboBox3.setEnabled(trees);
        ArrayList<String> cols = new ArrayList<>();
        if (engine.actualVariant != null && engine.getBasicQueries() != null) {
            cols = engine.getBasicQueries().getColNames((trees ? "tr_" : "st_") + engine.actualVariant);
        }
        jComboBox2.setModel(new DefaultComboBoxModel<>(cols.toArray(new String[cols.size()])));
    }

    /**
     * @return query of id and value (alias v), '#' standing for the variant
     */
    private String makeSQL() {
        // The column and the condition are inserted as typed. For example, the tree table with
        // Mittelwert, column d and condition "h > 20" gives "SELECT id, AVG(d) AS v FROM tr_#
        // WHERE h > 20 GROUP BY id", which is one value per stand id.
        String col = (String) jComboBox2.getSelectedItem();
        String where = jTextField1.getText().trim();
        where = where.isEmpty() ? "" : " WHERE " + where;
        if (jComboBox1.getSelectedIndex() == 1) {
            return "SELECT id, " + AGGREGATES[jComboBox3.getSelectedIndex()] + "(" + col + ") AS v FROM tr_#" + where + " GROUP BY id";
        }
        return "SELECT id, " + col + " AS v FROM st_#" + where;
    }

    /**
     * classes of equal width from the smallest to the largest value, coloured from green to red
     */
    private ArrayList<ShaderClass> makeClasses(String sql, int n) throws SQLException {
        BasicQueries bq = engine.getBasicQueries();
        // Wraps the query as a subquery to get the range of v, replacing '#' with the variant
        // name; only the first result row is read.
        ArrayList<Object> mm = bq.getDataByStatementAsList("SELECT MIN(v), MAX(v) FROM (" + sql.replace("#", engine.actualVariant) + ") q").get(0);
        // Goes through String.valueOf, so a numeric value of any type can be parsed. An empty
        // result gives "null" and a NumberFormatException, which actionPerformed shows in the
        // error dialog.
        double min = Double.parseDouble(String.valueOf(mm.get(0)));
        double max = Double.parseDouble(String.valueOf(mm.get(1)));
        // For example, min 10, max 30 and n 4 give w 5 and the classes 10–15, 15–20, 20–25 and
        // 25–30. The first class is open downwards and the last upwards, so every value falls into
        // a class. An n of zero or less yields an empty list.
        double w = (max - min) / n;
        NumberFormat nf = NumberFormat.getNumberInstance();
        ArrayList<ShaderClass> classes = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            double from = min + i * w;
            // Runs the colour from green (0,1,0) to red (1,0,0). With n 4, f is 0, 1/3, 2/3 and 1.
            // A single class stays green, and the division by n-1 is avoided.
            float f = n > 1 ? i / (float) (n - 1) : 0f;
            classes.add(new NumberShaderClass(i == 0 ? Double.NEGATIVE_INFINITY : from, i == n - 1 ? Double.POSITIVE_INFINITY : from + w,
                    nf.format(from) + " - " + nf.format(from + w), new Color(f, 1f - f, 0f)));
        }
        return classes;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only jComboBox1 and the two buttons have this listener, so any other source here is
        // jButton1, which builds and shows the shader.
        Object o = e.getSource();
        if (o == jComboBox1) {
            updateColumns();
            return;
        }
        if (o == jButton2) {
            dispose();
            return;
        }
        // Without a variant or a column there is nothing to query, and the click is ignored
        // without a message.
        if (engine.actualVariant == null || jComboBox2.getSelectedItem() == null) {
            return;
        }
        String sql = makeSQL();
        // Shows the query with '#' still in place, as it is passed to the engine.
        jLabel2.setText(sql);
        try {
            // Index 0 is stepless. Otherwise, the class count comes from jTextField2, and
            // non-numeric text throws NumberFormatException, which the dialog reports.
            if (jComboBox4.getSelectedIndex() == 0) {
                gisp.setShader(engine.getSmoothValueMapShaderActualVariant(sql));
            } else {
                gisp.setShader(engine.getClassMapShaderActualVariant(sql, makeClasses(sql, Integer.parseInt(jTextField2.getText().trim()))));
            }
        } catch (SQLException | RuntimeException ex) {
            // The dialog shows the exception itself, that is, its class and message.
            JOptionPane.showMessageDialog(this, ex, "Fehler", JOptionPane.ERROR_MESSAGE);
        }
    }

    private static void addField(JPanel p, String label, Component c) {
        p.add(new JLabel(label));
        p.add(c);
    }

    private void initComponents() {
        jComboBox1 = new JComboBox<>(new String[]{"Bestände (st_#)", "Bäume (tr_#)"});
        jComboBox2 = new JComboBox<>();
        jComboBox3 = new JComboBox<>(new String[]{"Summe", "Mittelwert", "Max", "Min", "Anzahl"});
        jComboBox4 = new JComboBox<>(new String[]{"stufenlos", "Klassen"});
        jTextField1 = new JTextField();
        jTextField2 = new JTextField("5");
        jLabel2 = new JLabel(" ");
        jButton1 = new JButton("anzeigen");
        jButton2 = new JButton("schließen");

        setTitle("Shader erstellen");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        getContentPane().setLayout(new BorderLayout());
        // Zero rows with two columns: each addField call fills one row, with the label on the left
        // and the component on the right.
        JPanel form = new JPanel(new GridLayout(0, 2, 4, 2));
        form.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        addField(form, "Tabelle", jComboBox1);
        addField(form, "Spalte", jComboBox2);
        addField(form, "Aggregation (Bäume)", jComboBox3);
        addField(form, "Bedingung (SQL)", jTextField1);
        addField(form, "Darstellung", jComboBox4);
        addField(form, "Anzahl Klassen", jTextField2);
        getContentPane().add(form, BorderLayout.CENTER);
        JPanel south = new JPanel(new BorderLayout());
        jLabel2.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        south.add(jLabel2, BorderLayout.NORTH);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(jButton1);
        buttons.add(jButton2);
        south.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(south, BorderLayout.SOUTH);
        // The other boxes and fields have no listener; they are read only when a shader is built.
        jComboBox1.addActionListener(this);
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        pack();
        setLocationByPlatform(true);
    }

    JComboBox<String> jComboBox1;
    JComboBox<String> jComboBox2;
    JComboBox<String> jComboBox3;
    JComboBox<String> jComboBox4;
    JTextField jTextField1;
    JTextField jTextField2;
    private JLabel jLabel2;
    JButton jButton1;
    private JButton jButton2;
}
