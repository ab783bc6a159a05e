/*
 * Sums the basal area π·fac·(d/200)² over trees, counting only trees whose out value is negative
 * and only the first n entries.
 */
package Helpers;

import treegross.base.Tree;

public class BasalArea {

	public BasalArea() {

	}

	public double getFromTrees(Tree[] tr, int n) {
		double ba = 0.0;
		for (int i = 0; i < n; i++) {
			if (tr[i].out < 0)
				ba = ba + getFromTree(tr[i]);
		}
		return ba;
	}

	public double getFromTree(Tree tr) {
		// Dividing d by 200 halves it and scales by 100. For example, d 40 gives 0.2, and with fac
		// 1 the area is π·0.04 ≈ 0.126.
		double ba = Math.PI * tr.fac * (Math.pow(((double) tr.d / 200), 2));
		return ba;
	}
}
