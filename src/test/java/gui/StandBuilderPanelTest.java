package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;
import Database.ProjectQueries;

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
        bq.executeSQL("INSERT INTO inv VALUES (5, 1, 211, 90, 420, 300, 1, 0.1, 2019), (5, 2, 511, 60, 310, 250, 1, 0.1, 2019),"
                + " (6, 1, 111, 120, 550, 0, 2, 0.2, 2019)");

        StandBuilderPanel p = new StandBuilderPanel(e, null);
        int n = p.buildStands("SimpleSingleTreeStandFactory", new String[]{"inv"}, "id", 0.25, "default", false, "built");

        assertEquals(2, n);
        assertTrue(new ProjectQueries(e.sourcecon).getAllVariants().contains("built"));
        Stand st = e.sq.readStand(5, "built", true);
        assertEquals(2, st.ntrees);
        assertEquals(2019, st.year);
        javax.swing.SwingUtilities.invokeAndWait(() -> { });
        assertTrue(p.jTextArea1.getText(), p.jTextArea1.getText().contains("2 Bestände generiert"));
    }
}
