/*
 * Computes volume increments. The mean increment is change plus removed volume over years. A
 * tree's increment comes from cloning it back to its earlier d and h and recomputing the volume.
 * The stand totals sum the tree values for trees with out == -1 or out == st.year.
 */
package Helpers;

import treegross.base.Stand;
import treegross.base.Tree;

public class Increment {

	public Increment() {

	}

	public double getAnnualMeanIncrement(double volX, double vol0, double sumVolOut, int xYears) {
		double MeanIncr = 0.0;
		if (xYears != 0) {
			MeanIncr = (volX - vol0 + sumVolOut) / (xYears);
		}
		return MeanIncr;
	}

	public double getAnnualIncremetTree(Tree tr, int growperiod, boolean withingrowth) {
		// growperiod matters only when it is zero. The divisor below is always 5.
		if (growperiod == 0 || (tr.bhdinc == 0f && tr.hinc == 0f))
			return 0.0;
		double incr;
		// The clone keeps tr unchanged while d and h are rolled back by their increments.
		Tree oldtree = tr.clone();
		oldtree.d = tr.d - tr.bhdinc;
		oldtree.h = tr.h - tr.hinc;
		oldtree.st = tr.st; // same site
		double vol0 = oldtree.calculateVolume();
		double vol1 = tr.v;
		// With withingrowth, a tree at exactly d 7.0 counts its whole volume, fac-weighted, as the
		// increment.
		if (tr.d == 7.0 && withingrowth)
			incr = (tr.v * tr.fac) / 5;
		else {
			incr = vol1 - vol0;
			incr = (incr * tr.fac) / 5;
		}
		if (incr < 0)
			incr = 0; // ensure, no negative increment is reported
		return incr;
	}

	public double getAnnualIncremetStandWithIngrowth(Stand st, int growperiod) {
		double incr = 0.0;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].out == -1 || st.tr[i].out == st.year)
				incr = incr + getAnnualIncremetTree(st.tr[i], growperiod, true);
		}
		return incr;
	}

	public double getAnnualIncremetStandWithoutIngrowth(Stand st, int growperiod) {
		double incr = 0.0;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].out == -1 || st.tr[i].out == st.year)
				incr = incr + getAnnualIncremetTree(st.tr[i], growperiod, false);
		}
		return incr;
	}

}
