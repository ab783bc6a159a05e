package Simulation;

import treegross.base.Stand;
import treegross.base.Tree;

public class TreatmentEmulator {

	private Stand st = null;
	private int yearsgrown = 0;
	
	public void setStand(Stand st) {
		this.st = st;
		yearsgrown = 0;
	}
	
	public int getTotalYearsGrown() {
		return yearsgrown;
	}

	/**
	 * The arrays are parallel and are read up to species1.length. Each entry removes trees from
	 * the largest diameter down (sort 0) with outtype 3, and only if checkAndGrow returns true.
	 */
	public void emulateHarvest(int[] species1, int[] species2, double[] mindbh, double[] vol_ha, int year) {
		if (checkAndGrow(year)) {
			for (int i=0; i<species1.length; i++) {
				harvestStand(species1[i], species2[i], mindbh[i], vol_ha[i], 3, 0);
			}
		}
	}

	/**
	 * Each entry thins trees whose code lies in species1..species2 inclusive until vol_ha per
	 * hectare has been removed.
	 */
	public void emulateThinning(int[] species1, int[] species2, double[] vol_ha, int year) {
		if (checkAndGrow(year)) {
			for (int i=0; i<species1.length; i++) {
				thinStand(species1[i], species2[i], vol_ha[i]);
			}
		}
	}
	
	public void emulatePlantig(int[] species, int[] age, double[] percent, int year) {
		if (checkAndGrow(year)) {
			for (int i=0; i<species.length; i++) {
				
			}
		}
	}
		
	/**
	 * validates the stand and grows it up to the given year if that year lies after the stand year
	 * @return true if the stand is at the given year, false if there is no stand or the year lies before the stand year
	 */
	boolean checkAndGrow(int year) {
		if (st != null) {
			if (year > st.year) {
				// Example: a stand at 2020 and year 2030 give diff 10, so the stand grows 10 years
				// and yearsgrown adds 10. yearsgrown sums across calls until setStand resets it.
				int diff = year-st.year;
				st.grow2(diff, true);
				yearsgrown = yearsgrown+diff;
				return true;
			}
			else if (year == st.year) {
				return true;
			}
			else if (year < st.year) {
				return false;
			}
		}
		return false;
	}
	
	/**
	 * 
	 * @param species1
	 * @param species2
	 * @param targetdbh
	 * @param vol in DRM
	 * @param outtype
	 * @param sorttype 0->sort stand by decreasing dbh, 1-> sort by increasing dbh;
	 */
	void harvestStand(int species1, int species2, double targetdbh, double vol, int outtype, int sorttype) {
		// vol is per hectare, and scaling by st.size gives the amount for the stand. For example,
		// size 0.5 and vol 100 give 50.
		double vharvest = st.size*vol;
		double harvested = 0.0;
		
		switch (sorttype) {
		case 0: //sort by decreasing dbh
			for (int i=0;i<st.ntrees-1;i++) {
				for (int j=(i+1); j<st.ntrees; j++) {
					if (st.tr[i].d < st.tr[j].d) {
						Tree trtemp = st.tr[i];
						st.tr[i] = st.tr[j];
						st.tr[j] = trtemp;
					}
				}
			}
			break;
		case 1: //sort by increasing dbh
			for (int i=0;i<st.ntrees-1;i++) {
				for (int j=(i+1); j<st.ntrees; j++) {
					if (st.tr[i].d > st.tr[j].d) {
						Tree trtemp = st.tr[i];
						st.tr[i] = st.tr[j];
						st.tr[j] = trtemp;
					}
				}
			}
			break;
		case 2: //no sorting
			
		}
		
		boolean amoutreached = false;
		int i=0;
		while(!amoutreached) {
			// Only trees that are still standing (out < 0), are not habitat trees, are at or above
			// targetdbh and have a code in species1..species2 inclusive are taken.
			if (!st.tr[i].habitat) {
				if (st.tr[i].d >= targetdbh 
						&& st.tr[i].out < 0 
						&& st.tr[i].code >= species1 && st.tr[i].code <= species2) {
					
					harvested = harvested+st.tr[i].fac*st.tr[i].v;
					st.tr[i].out = st.year;
					st.tr[i].outtype = outtype;
				}
			}
			
			// This is checked after each tree, so when the loop stops on an overshoot, tree i is
			// the one that pushed harvested past vharvest.
			if ( harvested >= vharvest || i+1 > st.ntrees-1) {
				amoutreached = true;
			} else {
				i=i+1;
			}
		}
		
		// split the last tree so that exactly the requested volume is harvested
		if (harvested > vharvest) {
			// Example: target 100, harvested 105, and tree i with fac 3 and v 2. diff 5 gives
			// fac_i 2.5, which stays standing. The clone takes fac 0.5 and adds 1, so harvested
			// ends at 100.
			double diff = harvested-vharvest;
			double fac_i = st.tr[i].fac*(diff/(st.tr[i].v*st.tr[i].fac));
			double fac_clone = st.tr[i].fac - fac_i;
			harvested = harvested-st.tr[i].fac*st.tr[i].v;
			st.tr[i].out = -1;
			st.tr[i].outtype = 0;
			st.tr[i].fac = fac_i;
			int cloneindex = st.addCloneTree(i);
			st.tr[cloneindex].out = st.year;
			st.tr[cloneindex].outtype = outtype;
			st.tr[cloneindex].fac = fac_clone;
			harvested += st.tr[cloneindex].fac*st.tr[cloneindex].v;
		}
	}
	
	
	void thinStand(int species1, int species2, double vol) {
		double thinned = 0.0;
		double volume = vol * st.size;
		
		//sort by decreasing dbh
		for (int i=0;i<st.ntrees-1;i++) {
			for (int j=(i+1); j<st.ntrees; j++) {
				if (st.tr[i].d < st.tr[j].d) {
					Tree trtemp = st.tr[i];
					st.tr[i] = st.tr[j];
					st.tr[j] = trtemp;
				}
			}
		}
		
		double dist_min = 0.0;
		for (int i=0;i<st.ntrees; i++) {	
			// Crop trees i are taken largest first. A neighbour j is removed only if it is
			// standing, in the species range, no thicker than i, and closer than the mean crown
			// width at i's h66 height.
			if (st.tr[i].out < 1) {
				
				for (int j=0;j<st.ntrees; j++) {
					
					if (st.tr[j].out < 0 && i!=j 
							&& (st.tr[j].code >= species1 && st.tr[j].code <= species2)) 
					{
						double dist_trees = Math.sqrt((Math.pow((st.tr[i].x - st.tr[j].x), 2) + (Math.pow((st.tr[i].y - st.tr[j].y), 2))));
						// This is the height one third of the way up the crown. For example, cb 10
						// and h 25 give 15.
						double h66_j = st.tr[j].cb+(st.tr[j].h-st.tr[j].cb)/3.0;
						double h66_i = st.tr[i].cb+(st.tr[i].h-st.tr[i].cb)/3.0;
						
						if (st.tr[i].h>h66_j) {
							if (st.tr[i].h >= st.tr[j].h) {
								dist_min = (st.tr[j].calculateCwAtHeight(h66_i) + st.tr[i].calculateCwAtHeight(h66_i))/2.0; // i = plusbaum j = bedrangender Baum
							}

							if (st.tr[j].h > st.tr[i].h) {
								dist_min = (st.tr[i].calculateCwAtHeight(h66_i) + st.tr[j].calculateCwAtHeight(h66_i))/2.0; //i=bedrangter Baum j=plusbaum
							}
						}
						else {
							dist_min = 0.0;
						}
						
						//tree i is cropTree
						if (thinned < volume 
								&& dist_trees < dist_min 
								&& st.tr[j].d <= st.tr[i].d ) 
						{
								st.tr[j].out = st.year;
								st.tr[j].outtype = 2; //thinning
								thinned = thinned + st.tr[j].fac * st.tr[j].v;
						}
						
						if (thinned == volume) {
							return;
						} 
						else if (thinned > volume) {
							double diff = thinned - volume;
							double fac_j = st.tr[j].fac*(diff/(st.tr[j].v*st.tr[j].fac));
							double fac_clone = st.tr[j].fac - fac_j;
							
							thinned = thinned - st.tr[j].fac * st.tr[j].v;
							st.tr[j].out = -1;
							st.tr[j].outtype = 0;
							st.tr[j].fac = fac_j;
							int cloneindex = st.addCloneTree(j);
							st.tr[cloneindex].out = st.year;
							st.tr[cloneindex].outtype = 2;
							st.tr[cloneindex].fac = fac_clone;
							thinned += st.tr[cloneindex].fac*st.tr[cloneindex].v;
							return;
						}
					}
				}
			}
		}
		
		// not thinning to enough volume
		if (thinned < volume) {
			// Any remainder is taken from trees of at least 7 cm, smallest first. It is converted
			// back to a per hectare amount and booked as thinning (outtype 2).
			harvestStand(species1, species2, 7.0, (volume-thinned)/st.size, 2, 1);
		}

	}
	
}
