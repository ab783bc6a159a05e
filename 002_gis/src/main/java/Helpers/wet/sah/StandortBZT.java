/*
 * Holds one site row's three BZT number lists, which FinalBZT indexes by fgr_schluessel minus one.
 */
package Helpers.wet.sah;

import java.util.ArrayList;

public class StandortBZT {

    //Eine Zeile der Standort-BZT-Tabelle

    ArrayList<Integer> naturnah = new ArrayList<>();
    ArrayList<Integer> nat_stgerecht = new ArrayList<>();
    ArrayList<Integer> stgerecht = new ArrayList<>();

}
