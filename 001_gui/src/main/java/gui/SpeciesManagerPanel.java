/*
 * Shows the species definitions of a SpeciesDefMap as a read-only table, under a heading that
 * counts them and names the URL the settings came from. The constructor lays out the table once
 * and installs a renderer for colour cells. setSpeciesDefMap can be called again at any time, and
 * each call replaces the whole model, the heading text and the column widths.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import tools.FitTableColumnsAction;

import treegross.base.SpeciesDef;
import treegross.base.SpeciesDefMap;

/**
 * Extras > Baumartenparameter: the species definitions of the model (the species settings the
 * engine loaded), one row per species with its values, colour and formulas.
 */
public class SpeciesManagerPanel extends JPanel {

    /**
     * The column order must match the row array built in setSpeciesDefMap. The colour column has
     * to stay at index 6, because getColumnClass names that index.
     */
    private static final String[] HEADER = {"Code", "Gruppe", "Kürzel", "Name", "Höchstalter", "Zieldurchmesser [cm]",
        "Farbe", "Volumen", "Höhenkurve", "Einheitshöhenkurve", "Kronenbreite", "Kronenansatz", "max. Grundfläche"};

    private final JTable jTable1 = new JTable();
    private final JLabel jLabel1 = new JLabel();

    public SpeciesManagerPanel(SpeciesDefMap sdm) {
        setLayout(new BorderLayout());
        jLabel1.setFont(jLabel1.getFont().deriveFont(Font.BOLD));
        jLabel1.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        add(jLabel1, BorderLayout.NORTH);
        // Auto-resize is off so the columns keep the widths fitToSize gives them and the table
        // scrolls sideways instead.
        jTable1.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jTable1.setDefaultRenderer(Color.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean sel, boolean foc, int row, int col) {
                // The cell is rendered with an empty value so no text of the Color shows. The
                // background is set after super, so the species colour also replaces the selection
                // colour of selected rows.
                super.getTableCellRendererComponent(t, "", sel, foc, row, col);
                setBackground((Color) v);
                return this;
            }
        });
        add(new JScrollPane(jTable1), BorderLayout.CENTER);
        setSpeciesDefMap(sdm);
    }

    /**
     * fills the table; the settings hold no list of their codes, so all three-digit codes (the
     * hundreds are the species group) are looked up
     */
    public final void setSpeciesDefMap(SpeciesDefMap sdm) {
        DefaultTableModel tm = new DefaultTableModel(HEADER, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }

            @Override
            public Class<?> getColumnClass(int c) {
                // Only column 6 reports Color, so only that column gets the swatch renderer.
                return c == 6 ? Color.class : Object.class;
            }
        };
        // A null map is checked in the loop condition, which leaves the table empty and the
        // heading "0 Baumarten". Otherwise codes 0 to 999 are each looked up once, and codes
        // without a definition add no row.
        for (int code = 0; sdm != null && code < 1000; code++) {
            SpeciesDef d = sdm.getByCode(code);
            if (d != null) {
                tm.addRow(new Object[]{d.code, d.codeGroup, d.shortName, d.longName, d.maximumAge, d.targetDiameter,
                    new Color(d.colorRed, d.colorGreen, d.colorBlue), d.volumeFunctionXML, d.heightCurveXML,
                    d.uniformHeightCurveXML, d.crownwidthXML, d.crownbaseXML, d.maximumBasalAreaXML});
            }
        }
        jTable1.setModel(tm);
        // For example, 12 definitions and no URL give the heading "12 Baumarten".
        jLabel1.setText(tm.getRowCount() + " Baumarten" + (sdm != null && sdm.getActualURL() != null ? " aus " + sdm.getActualURL() : ""));
        // Widths are fitted only after setModel, because setting a new model rebuilds the table's
        // columns.
        new FitTableColumnsAction().fitToSize(jTable1);
    }
}
