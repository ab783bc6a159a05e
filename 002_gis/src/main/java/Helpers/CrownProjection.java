package Helpers;

import treegross.base.Stand;

public class CrownProjection {

	/**
	 * Share (0 to 1) of the stand area covered by the crowns of the living trees, overlaps counted
	 * once: with crown projection area C on stand area A of randomly placed crowns that is
	 * 1 - exp(-C/A). Example: C equal to A gives 0.63.
	 */
	public double getCrownProjectionPercentage(Stand st) {
		double csa = new CrownSurfaceArea().getFromStand(st);
		return st.size > 0 ? 1 - Math.exp(-csa / (st.size * 10000)) : 0;
	}
}
