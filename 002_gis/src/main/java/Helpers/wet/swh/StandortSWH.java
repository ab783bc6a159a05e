/*
 * Holds the WET numbers allowed in one cell of a region's site matrix.
 */
package Helpers.wet.swh;

import java.util.ArrayList;

public class StandortSWH {

    ArrayList<Integer> allewet = new ArrayList<>();
    

}
