package Helpers.basalarea;

import Helpers.Yieldtable;
import Helpers.YieldtableRow;
import Helpers.height.HeightFactory;

/**
 * Basal area of the yield table for species, yield class and age.
 */
public class BasalAreaFactory {

    private final HeightFactory hgf = new HeightFactory();
    private final Yieldtable yt = new Yieldtable();

    /**
     * Looks the yield-table row up by the mean height of the yield class at that age.
     *
     * @return basal area in m² per hectare, 0 where the table has no row (age below its first)
     */
    public double getBasalArea(int species, int yieldclass, int age) {
        YieldtableRow row = yt.getRow(species, age, hgf.getHG(species, yieldclass, age), 0);
        return row == null ? 0 : row.getGha();
    }
}
