/*
 * Adds up crown areas fac·π·(cw/2)² for one tree, for every tree with a negative out value, or for
 * one layer's trees.
 */
package Helpers;

import treegross.base.Stand;
import treegross.base.Tree;

public class CrownSurfaceArea {

	public CrownSurfaceArea() {

	}

	public double getFromStand(Stand st) {
		double sumCSA = 0.0;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].out < 0) {
				sumCSA = sumCSA + st.tr[i].fac * Math.PI * Math.pow(st.tr[i].cw / 2.0, 2);
			}
		}
		return sumCSA;
	}

	public double getFromLayer(Stand st, int l) {
		double sumCSA = 0.0;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].out < 0) {
				if (st.tr[i].layer == l) {
					sumCSA = sumCSA + st.tr[i].fac * Math.PI * Math.pow(st.tr[i].cw / 2.0, 2);
				}
			}
		}
		// Only the layer total is divided by st.size. getFromStand returns the raw sum.
		sumCSA = sumCSA / st.size;
		return sumCSA;
	}

	public double getFromTree(Tree tr) {
		double sumCSA = 0.0;
		sumCSA += tr.fac * Math.PI * Math.pow(tr.cw / 2.0, 2);
		return sumCSA;
	}

}
