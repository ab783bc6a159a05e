package Helpers;

import treegross.base.Stand;
import treegross.base.Tree;

/**
 * Values of the Assmann layers of a stand. The layers follow the height of the highest living
 * tree: layer 1 (upper layer) from two thirds of it, layer 2 (middle layer) from one third, layer
 * 3 (lower layer) below. Only living trees (out &lt; 0) count in the layer values; per hectare
 * values are divided by the stand size.
 */
public class Layer {

	/**
	 * Writes the Assmann layer into the layer field of the living trees, and of the removed ones
	 * too if withRemoved is set. Removed trees otherwise keep the layer they were stored with.
	 */
	public static void setAssmannConfiguratedtoTrees(Stand st, boolean withRemoved) {
		double hmax = 0;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].out < 0 && st.tr[i].h > hmax) {
				hmax = st.tr[i].h;
			}
		}
		for (int i = 0; i < st.ntrees; i++) {
			Tree tr = st.tr[i];
			if (tr.out < 0 || withRemoved) {
				if (tr.h >= hmax * 2.0 / 3.0) {
					tr.layer = 1;
				} else if (tr.h >= hmax / 3.0) {
					tr.layer = 2;
				} else {
					tr.layer = 3;
				}
			}
		}
	}

	/**
	 * Mean age of the layer, weighted by fac; 0 if the layer has no living tree.
	 */
	public double getAverageAgeLayer(Stand st, int layer) {
		return getAverageAgeLayerSpecies(st, layer, -1);
	}

	/**
	 * Mean age of one species in the layer, weighted by fac; 0 if there is no such tree.
	 */
	public double getAverageAgeLayerSpecies(Stand st, int layer, int species) {
		double sumAge = 0;
		double sumFac = 0;
		for (int i = 0; i < st.ntrees; i++) {
			if (isIn(st.tr[i], layer, species)) {
				sumAge += st.tr[i].age * st.tr[i].fac;
				sumFac += st.tr[i].fac;
			}
		}
		return sumFac > 0 ? sumAge / sumFac : 0;
	}

	/**
	 * Mean height of the layer, weighted by fac; 0 if the layer has no living tree.
	 */
	public double getAverageHeightLayer(Stand st, int layer) {
		double sumH = 0;
		double sumFac = 0;
		for (int i = 0; i < st.ntrees; i++) {
			if (isIn(st.tr[i], layer, -1)) {
				sumH += st.tr[i].h * st.tr[i].fac;
				sumFac += st.tr[i].fac;
			}
		}
		return sumFac > 0 ? sumH / sumFac : 0;
	}

	/**
	 * Basal area of the layer in m² per hectare.
	 */
	public double getBALayerHa(Stand st, int layer) {
		double ba = 0;
		for (int i = 0; i < st.ntrees; i++) {
			if (isIn(st.tr[i], layer, -1)) {
				ba += Math.PI * Math.pow(st.tr[i].d / 200.0, 2) * st.tr[i].fac;
			}
		}
		return ba / st.size;
	}

	/**
	 * Crown projection area of one species in the layer in m² per hectare.
	 */
	public double getCSLayerSpeciesHa(Stand st, int layer, int species) {
		double csa = 0;
		for (int i = 0; i < st.ntrees; i++) {
			if (isIn(st.tr[i], layer, species)) {
				csa += Math.PI * Math.pow(st.tr[i].cw / 2.0, 2) * st.tr[i].fac;
			}
		}
		return csa / st.size;
	}

	/**
	 * The layer (1 to 3) in which the species has the largest crown projection area; 0 if the
	 * species has no living tree in any of them.
	 */
	public int getLeadingLayerSpecies(Stand st, int species) {
		int leading = 0;
		double max = 0;
		for (int l = 1; l < 4; l++) {
			double csa = getCSLayerSpeciesHa(st, l, species);
			if (csa > max) {
				max = csa;
				leading = l;
			}
		}
		return leading;
	}

	/**
	 * species -1 stands for all species.
	 */
	private boolean isIn(Tree tr, int layer, int species) {
		return tr.out < 0 && tr.layer == layer && (species == -1 || tr.code == species);
	}
}
