/*
 * An editor for the actual stand. loadStand copies the stand's trees into a table model and keeps
 * origin alongside it, holding one entry per row: the source tree, or null for an added row. Rows
 * and origin must stay index-aligned, so every add and remove changes both. Preview and save
 * rebuild a whole Stand with makeStand from the loaded stand's header, its corner points and the
 * table rows. Preview only draws that stand, while save replaces it in the variant through
 * saveStand and reloads the table, and the ancestor listener reloads when the panel is shown with
 * a different actual stand.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableModel;

import swap.WPEngine;

import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Bestand > Designer: the trees of the actual stand in an editable table next to the stand seen
 * from above; trees can be changed, added and deleted, and the stand saved back into its variant.
 */
public class StandDesigner extends JPanel implements ActionListener {

    /**
     * makeStand reads cells by these positions: 0 number, 1 species, 2 age, 3 to 6 sizes, 7 and 8
     * position, 9 factor and 10 out year. Reordering the header breaks that mapping.
     */
    private static final String[] HEADER = {"Nr", "Art", "Alter", "BHD [cm]", "Höhe [m]", "Kronenansatz [m]",
        "Kronenbreite [m]", "x [m]", "y [m]", "Faktor", "ausgeschieden"};

    private final WPEngine engine;
    /** the stand as loaded; its header and corners are kept for the edited stand */
    private Stand loaded;
    /** the tree each row came from (null for added rows), for the values the table does not show */
    private final ArrayList<Tree> origin = new ArrayList<>();

    final DefaultTableModel tm = new DefaultTableModel(HEADER, 0);
    private final JTable jTable1 = new JTable(tm);
    private final JLabel jLabel1 = new JLabel();
    private final Stand2DPanel view = new Stand2DPanel();
    private final JButton jButton1 = new JButton("Bestand laden");
    private final JButton jButton2 = new JButton("Baum hinzufügen");
    private final JButton jButton3 = new JButton("Baum löschen");
    private final JButton jButton4 = new JButton("Vorschau");
    private final JButton jButton5 = new JButton("Speichern");

    public StandDesigner(WPEngine engine) {
        this.engine = engine;
        setLayout(new BorderLayout());
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JButton b : new JButton[]{jButton1, jButton2, jButton3, jButton4, jButton5}) {
            top.add(b);
            b.addActionListener(this);
        }
        top.add(jLabel1);
        add(top, BorderLayout.NORTH);
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(jTable1), view);
        sp.setResizeWeight(0.6);
        add(sp, BorderLayout.CENTER);
        // shows the actual stand when the panel is opened and another stand was chosen meanwhile
        addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                if (engine.actualStand != null && (loaded == null || !loaded.standname.equals(engine.actualStand.standname))) {
                    loadStand(engine.actualStand);
                }
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

    /** fills the table with a copy of the trees of st */
    final void loadStand(Stand st) {
        // Any open edit is cancelled first so the editor cannot write a stale value into the model
        // after it has been cleared.
        if (jTable1.isEditing()) {
            jTable1.getCellEditor().cancelCellEditing();
        }
        // Working on a clone means edits and previews never touch engine.actualStand until a save.
        loaded = st.clone();
        tm.setRowCount(0);
        origin.clear();
        for (int i = 0; i < loaded.ntrees; i++) {
            Tree t = loaded.tr[i];
            tm.addRow(new Object[]{t.no, t.code, t.age, t.d, t.h, t.cb, t.cw, t.x, t.y, t.fac, t.out});
            origin.add(t);
        }
        jLabel1.setText("Bestand " + loaded.standname + " (" + engine.actualVariant + "), Jahr " + loaded.year + ", " + loaded.size + " ha");
        view.setStand(loaded);
    }

    /** a new stand with the header and corners of the loaded one and the trees of the table */
    Stand makeStand() throws SpeciesNotDefinedException {
        // Stopping the editor commits a value still being typed, so it is included in the new
        // stand.
        if (jTable1.isEditing()) {
            jTable1.getCellEditor().stopCellEditing();
        }
        Stand st = new Stand();
        // Uses the loaded stand's species settings, or the model's settings when it has none.
        st.setSDM(loaded.getSDM() != null ? loaded.getSDM() : engine.mdm.getSpeciesDefMap());
        st.setModelRegion(loaded.modelRegion);
        st.addName(loaded.standname);
        st.addsize(loaded.size);
        st.addYear(loaded.year);
        st.bt = loaded.bt;
        st.status = loaded.status;
        for (int i = 0; i < loaded.ncpnt; i++) {
            st.addcornerpoint(loaded.cpnt[i].no, loaded.cpnt[i].x, loaded.cpnt[i].y, loaded.cpnt[i].z);
        }
        for (int r = 0; r < tm.getRowCount(); r++) {
            Tree o = origin.get(r);
            // Table cells give the shown values, parsed with d and i. Values the table does not
            // show (site index, z, crop, temporary crop, habitat) come from the origin tree, and
            // an added row gets -9, 0 and false flags instead.
            st.addtreefac(i(r, 1), tm.getValueAt(r, 0).toString(), i(r, 2), i(r, 10), d(r, 3), d(r, 4), d(r, 5), d(r, 6),
                    o != null ? o.si : -9, d(r, 7), d(r, 8), o != null ? o.z : 0,
                    o != null && o.crop ? 1 : 0, o != null && o.tempcrop ? 1 : 0, o != null && o.habitat ? 1 : 0, d(r, 9));
            if (o != null) {
                // The tree just added is the last one, so it belongs to row r.
                Tree t = st.tr[st.ntrees - 1];
                t.outtype = o.outtype;
                t.layer = o.layer;
                // a changed size gives a new volume
                t.v = o.d == t.d && o.h == t.h ? o.v : 0;
            }
        }
        st.missingData();
        return st;
    }

    private double d(int row, int col) {
        // A decimal comma is accepted, so "20,5" gives 20.5. Text that is not a number throws
        // NumberFormatException, which actionPerformed reports in a dialog.
        return Double.parseDouble(tm.getValueAt(row, col).toString().replace(',', '.'));
    }

    private int i(int row, int col) {
        // Integer columns are parsed as doubles and rounded, so "2.6" gives 3.
        return (int) Math.round(d(row, col));
    }

    /** replaces the stand's rows in its variant with the edited stand, which becomes the actual one */
    void saveStand(Stand st) {
        // The stand name must parse as an integer, so " 17 " gives 17. The old rows are deleted
        // before writing so the stand is not stored twice.
        ImportPanel.deleteStand(engine.sourcecon, engine.actualVariant, Integer.parseInt(st.standname.trim()));
        engine.sq.writeStand(st, engine.actualVariant);
        // The saved stand becomes the actual one, and loadStand then clones it, so the table no
        // longer shares an object with the engine.
        engine.actualStand = st;
        loadStand(st);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object s = e.getSource();
        if (s == jButton1) {
            if (engine.actualStand != null) {
                loadStand(engine.actualStand);
            }
            return;
        }
        if (loaded == null) {
            JOptionPane.showMessageDialog(this, "Kein Bestand geladen.", "Designer", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        if (s == jButton2) {
            // A new tree is numbered "n" plus the row count plus one, so with 5 rows it becomes
            // "n6".
            int no = tm.getRowCount() + 1;
            double mx = 0, my = 0;
            // Places the tree at the mean of the corner points, dividing each coordinate before
            // summing. A stand without corners gives 0, 0.
            for (int k = 0; k < loaded.ncpnt; k++) {
                mx += loaded.cpnt[k].x / loaded.ncpnt;
                my += loaded.cpnt[k].y / loaded.ncpnt;
            }
            // The new tree gets the stand's first species code, or 211 when the stand has no
            // species.
            int code = loaded.nspecies > 0 ? loaded.sp[0].code : 211;
            tm.addRow(new Object[]{"n" + no, code, 50, 20.0, 0.0, 0.0, 0.0, mx, my, 1.0, -1});
            origin.add(null);
        } else if (s == jButton3) {
            int[] rows = jTable1.getSelectedRows();
            // Rows are removed from the highest selected index down so earlier removals do not
            // shift later ones. Each view index is converted to the model index before the row and
            // its origin entry are removed.
            for (int k = rows.length - 1; k >= 0; k--) {
                int m = jTable1.convertRowIndexToModel(rows[k]);
                tm.removeRow(m);
                origin.remove(m);
            }
        } else if (s == jButton4 || s == jButton5) {
            try {
                Stand st = makeStand();
                if (s == jButton4) {
                    view.setStand(st);
                } else if (engine.actualVariant != null && engine.sq != null) {
                    saveStand(st);
                    JOptionPane.showMessageDialog(this, "Bestand " + st.standname + " in Variante " + engine.actualVariant + " gespeichert.");
                }
            } catch (SpeciesNotDefinedException | RuntimeException ex) {
                Logger.getLogger(StandDesigner.class.getName()).log(Level.WARNING, "Designer", ex);
                JOptionPane.showMessageDialog(this, "Ungültige Eingabe: " + ex.getMessage(), "Designer", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
}
