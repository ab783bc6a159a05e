/*
 * Imports one stand from an XML file into a variant of the loaded project and reports the result.
 * The import button validates the variant name typed or picked in the combo box, then calls
 * importStand. importStand reads the file into a Stand, uses deleteStand to clear an older stand
 * with the same id in an existing variant, writes the new rows and fills the text area with
 * describe. Every step uses the engine's connection, species map and query objects. After a
 * successful import, the main frame, if present, gets a status text, and the content panel
 * receives the command "p6".
 */
package gui;

import Database.ProjectQueries;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import swap.WPEngine;

import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.TreegrossXML2;

/**
 * Bestand > XML-Import: reads a stand XML file (as Bestand > XML-Export writes it) and stores the
 * stand under an id in a variant of the project; a variant that does not exist yet is created.
 */
public class ImportPanel extends JPanel implements ActionListener {

    /**
     * Supplies the project connection sourcecon, the species definitions, the stand queries sq and
     * the list of variants; importStand needs sourcecon to be set, which actionPerformed checks
     * first.
     */
    private final WPEngine engine;
    /**
     * May be null; actionPerformed then skips the status text and the follow-up command.
     */
    private final MainFrameInterface mf;

    /**
     * jTextField1 holds the file path and jTextField2 the optional stand id; both are trimmed
     * before use.
     */
    final JTextField jTextField1 = new JTextField(30);
    final JTextField jTextField2 = new JTextField(8);
    final JComboBox<String> jComboBox1 = new JComboBox<>();
    private final JButton jButton1 = new JButton("...");
    final JButton jButton2 = new JButton("Importieren");
    final JTextArea jTextArea1 = new JTextArea(10, 40);

    /**
     * Both buttons share this panel as listener; actionPerformed tells them apart by the event
     * source.
     */
    public ImportPanel(WPEngine engine, MainFrameInterface mf) {
        this.engine = engine;
        this.mf = mf;
        initComponents();
        jButton1.addActionListener(this);
        jButton2.addActionListener(this);
        // the variants of the project loaded when the panel is shown
        addAncestorListener(new javax.swing.event.AncestorListener() {
            @Override
            public void ancestorAdded(javax.swing.event.AncestorEvent event) {
                // Clears the list first, so showing the panel again refills it instead of adding
                // duplicate entries.
                jComboBox1.removeAllItems();
                if (engine.allVariants != null) {
                    engine.allVariants.forEach(jComboBox1::addItem);
                }
                // Uses the actual variant as the default target. Because the combo box is
                // editable, that name appears in the editor even if it is not in the list.
                jComboBox1.setSelectedItem(engine.actualVariant);
            }

            @Override
            public void ancestorRemoved(javax.swing.event.AncestorEvent event) {
            }

            @Override
            public void ancestorMoved(javax.swing.event.AncestorEvent event) {
            }
        });
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(BorderFactory.createTitledBorder("Bestand aus XML-Datei importieren"));
        // Editable, so that a name not in the list can be typed to create a new variant.
        jComboBox1.setEditable(true);
        JPanel file = new JPanel(new BorderLayout(5, 0));
        file.add(jTextField1, BorderLayout.CENTER);
        file.add(jButton1, BorderLayout.EAST);
        String[] labels = {"XML-Datei:", "Variante (neu oder vorhanden):", "Bestandes-ID (leer: aus der Datei):"};
        java.awt.Component[] fields = {file, jComboBox1, jTextField2};
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 3, 2, 3);
        c.anchor = GridBagConstraints.WEST;
        // Each row puts the label in column 0 at its natural size and the field in column 1,
        // stretched horizontally.
        for (int i = 0; i < labels.length; i++) {
            c.gridy = i;
            c.gridx = 0;
            c.fill = GridBagConstraints.NONE;
            p.add(new JLabel(labels[i]), c);
            c.gridx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            p.add(fields[i], c);
        }
        // gridx is still 1 from the last loop pass, so the button sits under the fields in the row
        // after the last label, at the right edge.
        c.gridy = labels.length;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        p.add(jButton2, c);
        add(p, BorderLayout.NORTH);
        jTextArea1.setEditable(false);
        add(new JScrollPane(jTextArea1), BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jButton1) {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
                @Override
                public boolean accept(File f) {
                    // Directories pass the filter so that the user can move through folders; files
                    // must end in .xml in any letter case.
                    return f.isDirectory() || f.getName().toLowerCase().endsWith(".xml");
                }

                @Override
                public String getDescription() {
                    return "XML-Datei (xml)";
                }
            });
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                jTextField1.setText(fc.getSelectedFile().getAbsolutePath());
            }
        } else if (e.getSource() == jButton2) {
            Object v = jComboBox1.getSelectedItem();
            // The name is trimmed and lower-cased before it is checked. For example, " Neu1 "
            // becomes "neu1", while "Var A" becomes "var a" and is rejected because of the space.
            String variant = v == null ? "" : v.toString().trim().toLowerCase();
            // The variant name becomes part of the table names st_ and tr_, so it must be
            // non-empty and contain no space, and a project connection must exist.
            if (engine.sourcecon == null || variant.isEmpty() || variant.contains(" ")) {
                JOptionPane.showMessageDialog(this, "Kein Projekt geladen oder Variantenname ungültig.", "XML-Import", JOptionPane.ERROR_MESSAGE);
                return;
            }
            try {
                Stand st = importStand(jTextField1.getText().trim(), variant, jTextField2.getText().trim());
                if (mf != null) {
                    mf.setStatusText("Bestand " + st.standname + " nach " + variant + " importiert.");
                    if (mf.getContentPanelSWAP() != null) {
                        // The event is sent only after the import returns normally; a failed
                        // import skips it and shows the error dialog.
                        mf.getContentPanelSWAP().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "p6"));
                    }
                }
            } catch (SpeciesNotDefinedException | RuntimeException ex) {
                Logger.getLogger(ImportPanel.class.getName()).log(Level.SEVERE, "XML-Import", ex);
                JOptionPane.showMessageDialog(this, "Import fehlgeschlagen:\n" + ex.getMessage(), "XML-Import", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * reads the file and writes the stand into st_/tr_ of variant, replacing the rows of a stand
     * with the same id; metadata gets a row for a new id
     *
     * @param id the stand id, or empty to keep the id the file holds
     * @return the imported stand
     */
    Stand importStand(String file, String variant, String id) throws SpeciesNotDefinedException {
        Stand st = new Stand();
        st.setSDM(engine.mdm.getSpeciesDefMap());
        new TreegrossXML2().readFromXML(st, file);
        if (!id.isEmpty()) {
            // Normalizes the typed id through parseInt. For example, "007" is stored as "7" and
            // "+12" as "12"; text such as "a1" throws NumberFormatException.
            st.standname = Integer.toString(Integer.parseInt(id));
        }
        // With an empty id field, the id read from the file must be an integer as well. For
        // example, " 42 " gives 42.
        int sid = Integer.parseInt(st.standname.trim());
        ProjectQueries pq = new ProjectQueries(engine.sourcecon);
        // A new variant is created and gets a node named after the file, such as "XML-Import
        // bestand.xml". In an existing variant, the old rows with this id are deleted first, so
        // that writeStand does not add a second copy.
        if (!pq.existsVariant(variant, 0)) {
            pq.createVariant(true, true, variant, false, false);
            pq.addNode(variant, "no", 1, 1, "XML-Import " + new File(file).getName());
        } else {
            deleteStand(engine.sourcecon, variant, sid);
        }
        engine.sq.writeStand(st, variant);
        // Metadata is written only when no row with this id exists yet, so the metadata of a
        // replaced stand is kept.
        if (engine.getBasicQueries().existsTable("metadata")) {
            try (PreparedStatement ps = engine.sourcecon.prepareStatement("SELECT count(*) FROM metadata WHERE id = ?")) {
                ps.setInt(1, sid);
                ResultSet rs = ps.executeQuery();
                if (rs.next() && rs.getInt(1) == 0) {
                    engine.sq.writeMetadata(sid, st.size, "metadata");
                }
            } catch (SQLException ex) {
                Logger.getLogger(ImportPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        jTextArea1.setText(describe(st) + "\nimportiert nach Variante " + variant + ".");
        return st;
    }

    /** deletes the rows of stand id from st_ and tr_ of variant */
    static void deleteStand(java.sql.Connection con, String variant, int id) {
        // Each table has its own try block, so a failure on st_ is logged and tr_ is still
        // cleared; no error reaches the caller. The table name is joined in as text, because
        // identifiers cannot be bound parameters. For example, variant "v1" and id 7 give "DELETE
        // FROM st_v1 WHERE id = ?".
        for (String t : new String[]{"st_", "tr_"}) {
            try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + t + variant + " WHERE id = ?")) {
                ps.setInt(1, id);
                ps.executeUpdate();
            } catch (SQLException ex) {
                Logger.getLogger(ImportPanel.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /** the stand's values as text: id, year, size, trees and per species number, dg and hg */
    static String describe(Stand st) {
        // Uses the default locale with at most one decimal. For example, 12.34 is printed as
        // "12.3", or as "12,3" in a German locale.
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        StringBuilder sb = new StringBuilder("Bestand " + st.standname + ", Jahr " + st.year + ", " + nf.format(st.size)
                + " ha, " + st.ntrees + " Bäume");
        // Prints one line for each of the first nspecies entries of sp. A species without a
        // definition shows an empty short name before its code.
        for (int i = 0; i < st.nspecies; i++) {
            sb.append("\n  ").append(st.sp[i].spDef != null ? st.sp[i].spDef.shortName : "").append(" (").append(st.sp[i].code)
                    .append("): N/ha ").append(nf.format(st.sp[i].nha)).append(", dg ").append(nf.format(st.sp[i].dg))
                    .append(" cm, hg ").append(nf.format(st.sp[i].hg)).append(" m");
        }
        return sb.toString();
    }
}
