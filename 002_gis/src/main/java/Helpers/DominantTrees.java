/*
 * Derives dominant stand values from a Stand: quadratic mean height and diameter, and mean age,
 * for the whole stand or for one species code. Each method first calls TreeSort.Height on the
 * stand and then scans st.tr in the resulting order. The scan counts only trees with out == -1 and
 * stops adding once 100·st.size trees are counted. For example, size 0.5 caps the count at 50.
 */
package Helpers;

import treegross.base.Stand;

public class DominantTrees {

	public double getHg(Stand st) {
		int n_h_max = (int) (100.0 * st.size);
		int n_h = 0;
		TreeSort TSort = new TreeSort();
		TSort.Height(st);
		double min_h;
		// If no tree has out == -1, this tiny default makes min_h almost 0, no tree is counted,
		// and the result is 0.
		double max_h = 0.00001;
		double sum_hpow = 0;
		double top_h;
		if (st.ntrees > 0) {
			for (int i = 0; i < st.ntrees; i++) {
				// The first living tree in the sorted order sets max_h, and trees from 70% of that
				// height are taken. For example, 30 m gives min_h 21 m.
				if (st.tr[i].out == -1) {
					max_h = st.tr[i].h;
					break;
				}
			}
		}
		min_h = max_h * 0.7;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].h >= min_h && n_h < n_h_max) {
				if (st.tr[i].out == -1) {
					sum_hpow = sum_hpow + Math.pow(st.tr[i].h, 2);
					n_h = n_h + 1;
				}
			}
		}
		// Unlike the other methods, one qualifying tree is enough here to give a non-zero height.
		if (n_h > 0)
			top_h = Math.sqrt(sum_hpow / n_h);
		else
			top_h = 0.0;
		return top_h;
	}

	public double getDg(Stand st) {
		int n_h_max = (int) (100.0 * st.size);
		int n_h = 0;
		TreeSort TSort = new TreeSort();
		TSort.Height(st);
		double min_h = 0;
		double sum_dpow = 0;
		double top_d;
		for (int i = 0; i < st.ntrees; i++) {
			// With min_h at 0 every tree passes the height test; only living trees are counted.
			if (st.tr[i].h >= min_h && n_h < n_h_max && st.tr[i].out == -1) {
				sum_dpow = sum_dpow + Math.pow(st.tr[i].d, 2);
				n_h = n_h + 1;
			}
		}
		// A stand with only one counted tree returns 0, not that tree's diameter.
		if (n_h > 1)
			top_d = Math.sqrt(sum_dpow / n_h);
		else
			top_d = 0.0;
		return top_d;
	}

	public int age(Stand st) {
		int n_h_max = (int) (100.0 * st.size);
		int n_h = 0;
		TreeSort TSort = new TreeSort();
		TSort.Height(st);
		double min_h = 0;
		double sum_age = 0;
		int top_age;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].h >= min_h && n_h < n_h_max && st.tr[i].out == -1) {
				sum_age = sum_age + st.tr[i].age;
				// The age is truncated to an int, so ages 80 and 85 give 82.
				n_h = n_h + 1;
			}
		}
		if (n_h > 1)
			top_age = (int) (sum_age / n_h);
		else
			top_age = 0;
		return top_age;
	}

	public double getSpeciesHg(Stand st, int code) {
		int n_h_max = (int) (100.0 * st.size);
		int n_h = 0;
		TreeSort TSort = new TreeSort();
		TSort.Height(st);
		double min_h = 0;
		double sum_hpow = 0;
		double top_h;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].h >= min_h && n_h < n_h_max) {
				// n_h grows only for matching trees, so the 100·size cap counts trees of this
				// species alone.
				if (st.tr[i].code == code && st.tr[i].out == -1) {
					sum_hpow = sum_hpow + Math.pow(st.tr[i].h, 2);
					n_h = n_h + 1;
				}
			}
		}
		if (n_h > 1)
			top_h = Math.sqrt(sum_hpow / n_h);
		else
			top_h = 0.0;
		return top_h;
	}

	public double getSpeciesDg(Stand st, int code) {
		int n_h_max = (int) (100.0 * st.size);
		int n_h = 0;
		TreeSort TSort = new TreeSort();
		TSort.Height(st);
		double min_h = 0;
		double sum_dpow = 0;
		double top_d;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].h >= min_h && n_h < n_h_max) {
				if (st.tr[i].code == code && st.tr[i].out == -1) {
					sum_dpow = sum_dpow + Math.pow(st.tr[i].d, 2);
					n_h = n_h + 1;
				}
			}
		}
		if (n_h > 1)
			top_d = Math.sqrt(sum_dpow / n_h);
		else
			top_d = 0.0;
		return top_d;
	}

	public int getSpeciesAge(Stand st, int code) {
		int n_h_max = (int) (100.0 * st.size);
		int n_h = 0;
		TreeSort TSort = new TreeSort();
		TSort.Height(st);
		double min_h = 0;
		double sum_age = 0;
		int top_age;
		for (int i = 0; i < st.ntrees; i++) {
			if (st.tr[i].h >= min_h && n_h < n_h_max) {
				if (st.tr[i].code == code && st.tr[i].out == -1) {
					sum_age = sum_age + st.tr[i].age;
					n_h = n_h + 1;
				}
			}
		}
		if (n_h > 1)
			top_age = (int) (sum_age / n_h);
		else
			top_age = 0;
		return top_age;
	}

}
