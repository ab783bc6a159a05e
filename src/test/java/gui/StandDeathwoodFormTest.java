package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.text.NumberFormat;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

/** Bestand > Totholz: the dead trees of the actual stand and the development of its dead wood. */
public class StandDeathwoodFormTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsDeadTreeAndDeadWoodFromItsDeathToTheStandYear() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        WPEngine e = DemoProject.open(tmp.getRoot());
        e.actualStand.tr[0].out = 2015;
        e.actualStand.tr[0].outtype = 0;
        StandDeathwoodForm f = new StandDeathwoodForm(e);
        try {
            assertEquals(1, f.jTable1.getRowCount());
            assertEquals(e.actualStand.tr[0].no, f.jTable1.getValueAt(0, 0));

            f.calculate(tmp.getRoot() + "/examples/demo_assortments.xml");
            // one row a year from 2015 to the stand's year 2020, all of it dead wood left in the stand
            assertEquals(6, f.jTable2.getRowCount());
            assertEquals(2015, f.jTable2.getValueAt(0, 0));
            double total = NumberFormat.getInstance().parse(f.jTable2.getValueAt(5, 1).toString()).doubleValue();
            assertTrue(total > 0);
        } finally {
            f.dispose();
        }
    }
}
