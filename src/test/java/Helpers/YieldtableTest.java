package Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import treegross.base.Species;

/**
 * Yield-table rows of the bundled tables (beech: hg 32/28 m, 32.5/31.5 m² at age 100 in yield
 * class 1/2; spruce: hg 14.3/12.1 m at age 40 in class 3/4).
 */
public class YieldtableTest {

    private final Yieldtable yt = new Yieldtable();

    @Test
    public void rowForAgeInterpolatesYieldClassFromHeight() {
        Species beech = new Species();
        beech.code = 211;
        beech.hg = 30;
        YieldtableRow row = yt.getRow(beech, 100);
        assertEquals(1.5, row.getEkl(), 1e-6);
        assertEquals(32.0, row.getGha(), 1e-6);
        assertEquals(480.5, row.getVha(), 1e-6);
        // between the ages 100 and 110, by the top height of class 1, for another beech code
        row = yt.getRow(221, 105, 0, 33.5);
        assertEquals(1.0, row.getEkl(), 1e-6);
        assertEquals(32.7, row.getGha(), 1e-6);
        // below the lowest class the class is extrapolated
        assertEquals(4.5, yt.getRow(511, 40, 11.0, 0).getEkl(), 1e-6);
    }

    @Test
    public void noRowBelowTheFirstAgeOrWithoutHeight() {
        assertNull(yt.getRow(211, 15, 5, 0));
        assertNull(yt.getRow(211, 100, 0, 0));
    }
}
