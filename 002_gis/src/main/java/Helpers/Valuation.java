package Helpers;

import treegross.base.Stand;
import treegross.base.Tree;

public class Valuation {

	/**
	 * Timber price in euro per m³ of trees of 40 cm dbh and more, by species group (hundreds digit
	 * of the code): 1 Ei, 2 Bu, 3 ALh, 4 ALn, 5 Fi, 6 Dgl, 7 Ki, 8 Lä.
	 */
	private static final double[] PRICE = {0, 250, 90, 100, 60, 90, 95, 75, 95};

	/**
	 * Writes to pwohc of every tree its timber value without harvesting costs (revenue less
	 * harvesting costs, euro per tree, without fac). The price falls linearly from the full price
	 * at 40 cm dbh to 30 % of it at 7 cm; harvesting costs are 15 + 300/dbh euro per m³. Trees below
	 * 7 cm, of other codes or whose costs exceed the price are worth 0. Example: a beech of 40 cm
	 * and 2 m³ gives (90 - 22.5) * 2 = 135.
	 */
	public void valuateAllTreesOfStand(Stand st) {
		for (int i = 0; i < st.ntrees; i++) {
			Tree tr = st.tr[i];
			int group = tr.code / 100;
			tr.pwohc = 0;
			if (tr.d >= 7 && group > 0 && group < 9) {
				double price = PRICE[group] * (0.3 + 0.7 * Math.min(1, (tr.d - 7) / 33));
				double cost = 15 + 300 / tr.d;
				tr.pwohc = Math.max(0, price - cost) * tr.v;
			}
		}
	}
}
