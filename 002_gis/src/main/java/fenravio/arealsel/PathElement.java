/*
 * Plain record of one area's values and neighbour ids, with a membership test.
 */
package fenravio.arealsel;

public class PathElement {

    public int id;
    public int bt;
    public double earns, slope, deathwood_30, area, x, y, meanage_stand_vol, bl_perc;
    public int[] neighbours;

    /**
     * Uses a linear scan and returns false when neighbours is unset.
     */
    public boolean isNeighbours(int id) {
        if (neighbours != null) {
            for (int i = 0; i < neighbours.length; i++) {
                if (neighbours[i] == id) {
                    return true;
                }
            }
        }
        return false;
    }

}
