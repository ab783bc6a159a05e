package gui;

import static org.junit.Assert.assertArrayEquals;

import Database.BasicQueries;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

import tasks.AssignWetTask;

/**
 * Simulation > WETs ermitteln on the example project with the Access lists of ModellData/wet/, made
 * from their scripts on the first open: beech, spruce and oak with beech get their own WETs.
 */
public class AssignWetTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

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

    /** the WETs of stands 1 to 3 after the task ran with method */
    private Object[] wets(String method) throws Exception {
        WPEngine e = DemoProject.open(tmp.getRoot());
        new AssignWetTask("WET-Zuweisung", method, e, null).run();
        ArrayList<Object> wets = new ArrayList<>();
        for (ArrayList<Object> row : new BasicQueries(e.sourcecon).getDataByStatementAsList("SELECT wet FROM st_base ORDER BY id")) {
            wets.add(((Number) row.get(0)).intValue());
        }
        e.sourcecon.close();
        return wets.toArray();
    }
}
