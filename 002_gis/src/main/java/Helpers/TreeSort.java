package Helpers;

import java.util.Arrays;

import treegross.base.Stand;

public class TreeSort {

	/**
	 * Sorts the first ntrees trees of the stand by height, the highest first.
	 */
	public void Height(Stand st) {
		Arrays.sort(st.tr, 0, st.ntrees, (a, b) -> Double.compare(b.h, a.h));
	}
}
