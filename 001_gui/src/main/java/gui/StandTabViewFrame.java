/*
 * Shows the rows whose id equals the stand selected on the map, one tab per table, and rebuilds
 * them whenever the map is clicked. The constructor hooks a mouse listener on the map renderer
 * that hands the selection to showStand. showStand clears the tabs and asks rowsOf for each table
 * that exists. dispose removes the listener again, and a window listener unticks the given check
 * box when the frame closes.
 */
package gui;

import gis.gui.ToolBar;
import gis.map.MapRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import swap.WPEngine;

/**
 * LiveLink of the map: the rows of the stand selected on the map in the project's tables
 * (metadata, stands and trees of the actual variant), updated at each click on the map. Closing
 * the window unticks the LiveLink box.
 */
public class StandTabViewFrame extends JFrame {

    private final MapRenderer sfr;
    private final ToolBar toolbar;
    private final WPEngine engine;
    final JTabbedPane jTabbedPane1 = new JTabbedPane();
    private final MouseAdapter mapclick;
    /**
     * Id of the stand last shown, -1 before the first call; it lets showStand skip the rebuild
     * when the same stand is clicked again.
     */
    private int shown = -1;

    public StandTabViewFrame(MapRenderer sfr, ToolBar toolbar, JCheckBox cb, WPEngine engine) {
        this.sfr = sfr;
        this.toolbar = toolbar;
        this.engine = engine;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);
        jTabbedPane1.setPreferredSize(new Dimension(600, 250));
        getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
        // the map's tool bar selects on the click first, so the selection is read afterwards
        mapclick = new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                SwingUtilities.invokeLater(() -> showStand(sfr.getSel()));
            }
        };
        // Without a renderer no listener is added, and the frame opens with no stand.
        if (sfr != null) {
            sfr.addMouseListener(mapclick);
        }
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (cb != null) {
                    cb.setSelected(false);
                }
            }
        });
        showStand(sfr != null ? sfr.getSel() : -1);
        pack();
    }

    /** shows the rows of stand id (a negative id: no stand selected) */
    final void showStand(int id) {
        // A repeated id is skipped only when tabs exist, so an id that produced no tab is tried
        // again.
        if (id == shown && jTabbedPane1.getTabCount() > 0) {
            return;
        }
        shown = id;
        jTabbedPane1.removeAll();
        String pos = "";
        if (toolbar != null) {
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(0);
            // The tool bar's actual position is shown without fraction digits, grouped in the
            // default locale's style.
            pos = " bei " + nf.format(toolbar.getActX()) + " / " + nf.format(toolbar.getActY());
        }
        setTitle(id < 0 ? "LiveLink: kein Bestand gewählt" : "LiveLink: Bestand " + id + pos + " (" + engine.actualVariant + ")");
        // Without a selected stand or a source connection nothing is queried, and the title alone
        // tells the state.
        if (id < 0 || engine.sourcecon == null) {
            return;
        }
        // Without an actual variant only metadata is shown; with variant v, the tables st_v and
        // tr_v follow.
        String[] tables = engine.actualVariant == null ? new String[]{"metadata"}
                : new String[]{"metadata", "st_" + engine.actualVariant, "tr_" + engine.actualVariant};
        for (String t : tables) {
            // Tables missing in the project get no tab.
            if (engine.getBasicQueries().existsTable(t)) {
                jTabbedPane1.addTab(t, new JScrollPane(new JTable(rowsOf(t, id))));
            }
        }
    }

    private DefaultTableModel rowsOf(String table, int id) {
        DefaultTableModel tm = new DefaultTableModel();
        // Reads every column of the rows with this id. The table name is joined into the statement
        // text, while the id is a bound parameter.
        try (PreparedStatement ps = engine.sourcecon.prepareStatement("SELECT * FROM " + table + " WHERE id = ?")) {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            for (int c = 1; c <= md.getColumnCount(); c++) {
                // Column names are lowercased, so the headers do not depend on the database's
                // letter case.
                tm.addColumn(md.getColumnName(c).toLowerCase());
            }
            while (rs.next()) {
                Object[] row = new Object[md.getColumnCount()];
                for (int c = 0; c < row.length; c++) {
                    row[c] = rs.getObject(c + 1);
                }
                tm.addRow(row);
            }
        } catch (SQLException ex) {
            Logger.getLogger(StandTabViewFrame.class.getName()).log(Level.SEVERE, null, ex);
        }
        return tm;
    }

    @Override
    public void dispose() {
        // Removing the listener keeps the map from calling showStand on a disposed frame.
        if (sfr != null) {
            sfr.removeMouseListener(mapclick);
        }
        super.dispose();
    }
}
