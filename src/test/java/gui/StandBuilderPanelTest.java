/*
 * Each test opens the example project, creates raw input tables in its database with makeTable and
 * INSERT, and calls buildStands with a factory name, the input tables, a key column, the model
 * stand size, a setting name, a flag and the target variant name. The returned number is the count
 * of stands built. The stands are then read back through e.sq.readStand, and variants, tree
 * counts, years, sizes or metadata are checked against the inserted rows. Two tests flush the
 * Swing event queue before reading the panel's text area.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;
import Database.ProjectQueries;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

import treegross.base.Stand;

/** Projekt > Bestände generieren: a stand-factory plug-in builds the stands of a new variant. */
public class StandBuilderPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pluginBuildsStandsOfNewVariantFromInventoryTable() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        BasicQueries bq = e.getBasicQueries();
        bq.makeTable("inv", "id INT, nr INT, art INT, alt INT, d DOUBLE, h DOUBLE, ekl DOUBLE, flha DOUBLE, aufn INT");
        // Rows are grouped by id: stand 5 has two trees and stand 6 has one, so two stands are
        // expected, with two trees in stand 5. Every row carries year 2019.
        bq.executeSQL("INSERT INTO inv VALUES (5, 1, 211, 90, 420, 300, 1, 0.1, 2019), (5, 2, 511, 60, 310, 250, 1, 0.1, 2019),"
                + " (6, 1, 111, 120, 550, 0, 2, 0.2, 2019)");

        StandBuilderPanel p = new StandBuilderPanel(e, null);
        // The key column id matches the id column of the inv table.
        int n = p.buildStands("SimpleSingleTreeStandFactory", new String[]{"inv"}, "id", 0.25, "default", false, "built");

        assertEquals(2, n);
        assertTrue(new ProjectQueries(e.sourcecon).getAllVariants().contains("built"));
        Stand st = e.sq.readStand(5, "built", true);
        assertEquals(2, st.ntrees);
        assertEquals(2019, st.year);
        // An empty task passed to invokeAndWait returns only after every event queued before it
        // has run, so earlier updates to the text area are done.
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        assertTrue(p.jTextArea1.getText(), p.jTextArea1.getText().contains("2 Bestände generiert"));
    }

    /** KSP7mStandFactory writes one variant per organisation key and names them in its result */
    @Test
    public void variantsThePluginNamesAreCountedAndRegistered() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        BasicQueries bq = e.getBasicQueries();
        bq.makeTable("ph1", "DatPh1_KSPNr INT, DatPh1_RepFl DOUBLE");
        bq.makeTable("ph2", "DatPh2_KSPNr INT, DatOrga_Key VARCHAR(10), DatPh2_STJ INT, DatPh2_Hang DOUBLE, DatPh2_BT INT");
        bq.makeTable("vorr", "DatPh2_KSPNr INT, DatOrga_Key VARCHAR(10), DatPh2_Vorr_ID INT, DatPh2_Vorr_BA INT, DatPh2_Vorr_Alter INT,"
                + " DatPh2_Vorr_Richtung DOUBLE, DatPh2_Vorr_Abstand DOUBLE, DatPh2_Vorr_BHD DOUBLE, DatPh2_Vorr_BHDKlup DOUBLE,"
                + " DatPh2_Vorr_BHDdiff DOUBLE, DatPh2_Vorr_Hoehe DOUBLE, DatPh2_Vorr_Krone DOUBLE");
        bq.executeSQL("INSERT INTO ph1 VALUES (1, 50), (2, 50)");
        // Plot 1 appears under both keys n-1 and n-2, while plot 2 appears only under n-1. That
        // gives three stands in all: two for n-1 and one for n-2.
        bq.executeSQL("INSERT INTO ph2 VALUES (1, 'n-1', 2019, 0, 20), (2, 'n-1', 2019, 0, 20), (1, 'n-2', 2019, 0, 20)");
        bq.executeSQL("INSERT INTO vorr VALUES (1, 'n-1', 1, 211, 90, 100, 300, 420, 0, 0, 300, 0),"
                + " (2, 'n-1', 1, 511, 60, 200, 400, 310, 0, 0, 0, 0), (1, 'n-2', 1, 111, 120, 50, 200, 550, 0, 0, 0, 0)");

        StandBuilderPanel p = new StandBuilderPanel(e, null);
        // The target name ksp is expected to yield one variant per key, named ksp_n_1 and ksp_n_2
        // as asserted below.
        int n = p.buildStands("KSP7mStandFactory", new String[]{"ph1", "ph2", "vorr"}, "id", 0.2, "default", false, "ksp");

        assertEquals(3, n);
        ArrayList<String> registered = new ArrayList<>();
        // The names are read directly from the table variantstree, so the check covers what was
        // actually registered there.
        try (ResultSet rs = e.sourcecon.createStatement().executeQuery("SELECT name FROM variantstree")) {
            while (rs.next()) {
                registered.add(rs.getString(1));
            }
        }
        assertTrue(registered.toString(), registered.containsAll(Arrays.asList("ksp_n_1", "ksp_n_2")));
        assertTrue(e.sq.readStand(2, "ksp_n_1", true).ntrees > 0);
        assertTrue(e.sq.readStand(1, "ksp_n_2", true).ntrees > 0);
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        assertTrue(p.jTextArea1.getText(), p.jTextArea1.getText().contains("3 Bestände generiert"));
        // the model stand size given in the dialog reaches the stands
        p.buildStands("KSP7mStandFactory", new String[]{"ph1", "ph2", "vorr"}, "id", 0.5, "default", false, "kspb");
        assertEquals(0.5, e.sq.readStand(2, "kspb_n_1", true).size, 1e-9);
    }

    /** BergwaldBIStandFactory: a small tree without a height keeps its measured diameter */
    @Test
    public void smallTreeWithoutHeightKeepsItsDiameter() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        BasicQueries bq = e.getBasicQueries();
        bq.makeTable("bplots", "plot_id INT, plot_repsize DOUBLE, plot_radius1 DOUBLE, plot_radius2 DOUBLE");
        bq.makeTable("btrees", "plot_id INT, tree_id INT, spec_code INT, tree_age INT, tree_deg DOUBLE, tree_dist DOUBLE, tree_dia DOUBLE, tree_height DOUBLE");
        bq.executeSQL("INSERT INTO bplots VALUES (5, 1.0, 12.62, 5.0)");
        // Tree 1 has both a diameter and a height. Tree 2 has diameter 5.0 and a NULL height,
        // which is the case under test.
        bq.executeSQL("INSERT INTO btrees VALUES (5, 1, 211, 90, 45, 6, 42.0, 28.0), (5, 2, 211, 15, 90, 2, 5.0, NULL)");

        int n = new StandBuilderPanel(e, null).buildStands("BergwaldBIStandFactory", new String[]{"bplots", "btrees"}, "plot_id", 0.25, "default", false, "bw");

        assertEquals(1, n);
        Stand st = e.sq.readStand(5, "bw", true);
        int small = 0;
        // Every tree whose number starts with 2 is checked, so each copy of tree 2, however many
        // there are, must keep 5.0. At least one copy must be present.
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].no.startsWith("2")) {
                assertEquals(5.0, st.tr[i].d, 1e-6);
                small++;
            }
        }
        assertTrue(small > 0);
    }

    /** Level2StandFactory's stands have no corner points */
    @Test
    public void standsWithoutCornerPointsAreWritten() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        BasicQueries bq = e.getBasicQueries();
        bq.makeTable("plots", "id INT, flha DOUBLE, jahr INT");
        bq.makeTable("trees", "id INT, nr INT, art INT, alt INT, d DOUBLE, h DOUBLE");
        bq.executeSQL("INSERT INTO plots VALUES (7, 0.25, 2018)");
        // One stand, 7, with two trees, and no input for corner points; the stand is expected back
        // with zero corner points.
        bq.executeSQL("INSERT INTO trees VALUES (7, 1, 211, 90, 4200, 300), (7, 2, 711, 60, 3100, 0)");

        int n = new StandBuilderPanel(e, null).buildStands("Level2StandFactory", new String[]{"plots", "trees"}, "id", 0.25, "default", false, "l2");

        assertEquals(1, n);
        assertTrue(new ProjectQueries(e.sourcecon).getAllVariants().contains("l2"));
        Stand st = e.sq.readStand(7, "l2", true);
        assertEquals(2, st.ntrees);
        assertEquals(0, st.ncpnt);
    }

    /** DefaultKSP_VA_StandFactory copies each tree of the 250 m² plot to fill the model stand */
    @Test
    public void plotTreesFillTheModelStand() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        BasicQueries bq = e.getBasicQueries();
        bq.makeTable("ksp", "id INT, ibaumnr VARCHAR(5), ibanr INT, iaufn VARCHAR(1), aufjahr INT, ialter INT,"
                + " iazimut DOUBLE, iradius DOUBLE, ibhd DOUBLE, ibhd2 DOUBLE, ih DOUBLE");
        // Two trees of plot 3, both recorded in 2017.
        bq.executeSQL("INSERT INTO ksp VALUES (3, '1', 211, 'K', 2017, 90, 45, 4, 420, 0, 300),"
                + " (3, '2', 511, 'K', 2017, 60, 200, 6, 310, 0, 0)");

        int n = new StandBuilderPanel(e, null).buildStands("DefaultKSP_VA_StandFactory", new String[]{"ksp"}, "id", 0.25, "default", false, "va");

        assertEquals(1, n);
        assertTrue(new ProjectQueries(e.sourcecon).getAllVariants().contains("va"));
        Stand st = e.sq.readStand(3, "va", true);
        // A model stand of 0.25 ha is 2500 m², which is 10 times the 250 m² plot. Each of the 2
        // plot trees is therefore copied 10 times, giving 20 trees.
        assertEquals(20, st.ntrees);
        assertEquals(2017, st.year);
        // the stand stands for its model size in the metadata
        assertEquals(1, ((Number) bq.getSingleDataByStatement("SELECT count(*) FROM metadata WHERE id = 3 AND size_ha1000 = 250")).intValue());
    }

    /** DefaultFoESTandFactory labels its stands in the project's metadata */
    @Test
    public void standLabelsReachTheMetadata() throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        BasicQueries bq = e.getBasicQueries();
        bq.makeTable("rows", "id INT, banr INT, alter INT, bhd DOUBLE, h DOUBLE, bon DOUBLE, afl DOUBLE, bgr DOUBLE, v DOUBLE");
        bq.makeTable("ufl", "id INT, revf VARCHAR(6), abt VARCHAR(6), uabt VARCHAR(2), ufl INT, jahr INT, fl DOUBLE");
        bq.executeSQL("INSERT INTO rows VALUES (4, 211, 80, 30, 28, 1, 1, 1, 300)");
        // The expected label 12__34a_1 is made from this row's revf 12, abt 34, uabt a and ufl 1.
        bq.executeSQL("INSERT INTO ufl VALUES (4, '12', '34', 'a', 1, 2016, 1)");

        int n = new StandBuilderPanel(e, null).buildStands("DefaultFoESTandFactory", new String[]{"rows", "ufl"}, "id", 0.25, "default", false, "foe");

        assertEquals(1, n);
        assertTrue(new ProjectQueries(e.sourcecon).getAllVariants().contains("foe"));
        assertTrue(e.sq.readStand(4, "foe", true).ntrees > 0);
        assertEquals("12__34a_1", bq.getSingleDataByStatement("SELECT standlabel FROM metadata WHERE id = 4"));
    }
}
