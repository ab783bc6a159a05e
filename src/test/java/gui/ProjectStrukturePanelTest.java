/*
 * Opens the example project in a main window, drives its central panel with the action commands p5
 * and then loadsummary, and reads the summary text shown for the variant named base. The test is
 * skipped where no display is available.
 */
package gui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;

import javax.swing.JTextPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Projekt > Zusammenfassung: the summary of each variant of the example project. */
public class ProjectStrukturePanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void summarisesTheStartingVariant() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        mf.cp.actionPerformed(new ActionEvent(this, 0, "p5"));
        mf.cp.actionPerformed(new ActionEvent(this, 0, "loadsummary"));

        // Each variant has its own summary panel, so the predicate picks the one whose variant
        // name is base. The text pane inside that panel holds its summary.
        VariantSummaryPanel v = SyncMainFrame.find(mf.cp, VariantSummaryPanel.class, p -> "base".equals(p.getVariantName()));
        String txt = SyncMainFrame.find(v, JTextPane.class, p -> true).getText();
        // The expected block pins three consecutive lines, line breaks included: mean stand year
        // 2020, three model stands and 135 rows in the tree table.
        assertTrue(txt, txt.contains("Durchschnittliches Bestandesjahr: 2020\nAnzahl Modellbestände: 3\nEinträge in Einzelbaumtabelle: 135"));
    }
}
