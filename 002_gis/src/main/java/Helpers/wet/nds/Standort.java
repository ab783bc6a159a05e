package Helpers.wet.nds;

import java.util.ArrayList;

/**
 * Helper class for NDS WET.
 * @see Helpers.wet.nds.WETList
 */
public class Standort {
	/**
	 * WETs of one site cell, split into preferred (vorrang) and secondary (nachrang) lists.
	 */
	ArrayList<Integer> vorrang = new ArrayList<>();
	ArrayList<Integer> nachrang = new ArrayList<>();
	
}
