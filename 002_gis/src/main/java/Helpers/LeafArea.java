package Helpers;

import treegross.base.Stand;

public class LeafArea {

	/**
	 * Leaf area per m² crown projection area of a single crown, by species group (hundreds digit
	 * of the code): 1 Ei, 2 Bu, 3 ALh, 4 ALn, 5 Fi, 6 Dgl, 7 Ki, 8 Lä. Other codes have none.
	 */
	private static final double[] CROWN_LAI = {0, 5.0, 6.0, 5.0, 4.0, 9.0, 8.0, 3.5, 3.5};

	/**
	 * Leaf area index of the stand: leaf area of the living trees (crown projection area times
	 * the leaf area per m² of crown of their species group, times fac) per m² of stand area.
	 */
	public double getLAIOfStand(Stand st) {
		double leafArea = 0;
		for (int i = 0; i < st.ntrees; i++) {
			int group = st.tr[i].code / 100;
			if (st.tr[i].out < 0 && group > 0 && group < 9) {
				leafArea += st.tr[i].fac * Math.PI * Math.pow(st.tr[i].cw / 2.0, 2) * CROWN_LAI[group];
			}
		}
		return st.size > 0 ? leafArea / (st.size * 10000) : 0;
	}
}
