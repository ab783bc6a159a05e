package gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assume.assumeFalse;

import Database.BasicQueries;

import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/**
 * Simulation > WETs ermitteln (tasks.AssignWetTask) on the example project, with the model
 * database's matrices or the Access lists of ModellData/wet/, made from their scripts on the first
 * open: beech, spruce and oak with beech get their own WETs.
 */
public class AssignWetTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void niedersachsenFromTheModelDatabase() throws Exception {
        // stand 3's site (wb 3, row 2, column 3) offers WETs 20 and 23 there, so oak with beech gets 20
        assertArrayEquals(new Object[]{20, 50, 20}, wets("Niedersachsen (Standard)"));
    }

    @Test
    public void niedersachsenFromTheAccessLists() throws Exception {
        assertArrayEquals(new Object[]{20, 50, 12}, wets("Niedersachsen (mdb nur Windows)"));
    }

    @Test
    public void schleswigHolstein() throws Exception {
        assertArrayEquals(new Object[]{20, 52, 12}, wets("Schleswig-Holstein (mdb nur Windows)"));
    }

    @Test
    public void sachsenAnhalt() throws Exception {
        assertArrayEquals(new Object[]{20, 50, 12}, wets("Sachsen-Anhalt (mdb nur Windows)"));
    }

    /** the WETs of stands 1 to 3 after the task ran with the method chosen in the menu command's dialog */
    private Object[] wets(String method) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SyncMainFrame mf = SyncMainFrame.open(tmp.getRoot());
        WPEngine e = mf.engine;
        SyncMainFrame.answer(method);
        mf.cp.actionPerformed(new ActionEvent(this, 0, "assignwet"));
        ArrayList<Object> wets = new ArrayList<>();
        for (ArrayList<Object> row : new BasicQueries(e.sourcecon).getDataByStatementAsList("SELECT wet FROM st_base ORDER BY id")) {
            wets.add(((Number) row.get(0)).intValue());
        }
        e.sourcecon.close();
        return wets.toArray();
    }
}
