package Simulation.ertragstafel;

import Helpers.HeightProfile;
import Helpers.StandRow;
import Helpers.Yieldtable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import treegross.base.Stand;
import treegross.treatment.TreatmentElements2;

/**
 * Removes trees in the stand if the simulated basal area is larger than
 * the basal area derived from the yield table
 * 
 *
 */
public class TreatLikeYieldTable {

	/**
	 * This is a sentinel layer. removeTreesStand draws layer 0 or 2 anew for every candidate tree:
	 * 0 when nextUniform exceeds 0.4, otherwise 2.
	 */
	private static final int RANDOM_MAINLAYER_UNDERSTORY = -1;
	
	private double minBA = 5;
	private double maxRemovePercPerYear = 0.03;
	private double reductionPerc = 0.5; // percent of basal area to trigger moderate thinning 
	private double minHeightThinning = 10; 
	private double harvestThreshold = 0.3; 
	
	private Yieldtable yt;
    private HeightProfile hp;
    private TreatmentElements2 te; 
		
	public TreatLikeYieldTable(Yieldtable yt, HeightProfile hp, TreatmentElements2 te) {
		this.yt = yt;
		this.hp = hp;
		this.te = te;
	}
	public TreatLikeYieldTable() {
		this(new Yieldtable(), new HeightProfile(), new TreatmentElements2());
	}
	public void releaseRecources() {
		yt = null;
		hp = null;
		te = null;
	}
	
	public void initStandard() {
		File file = new File("");
		try {
			String p = file.getCanonicalPath();
			String s = System.getProperty("file.separator");
			p = p+s+"ModellData"+s+"treatment"+s+"ertragstafel_treatment.properties";
			readProperties(p);
		} catch (IOException e) {
			//ignore, the default values are kept
		}
	}
	
	public void readProperties(String path) {
		File file = new File(path);
		if (file.exists()) {
			Properties prop = new Properties();
			try  (FileInputStream fis = new FileInputStream(path)) {
				prop.load(fis);
				
				// A key missing from the file keeps the current value. A missing file keeps all
				// values.
				minBA = Double.parseDouble(prop.getProperty("minBA", Double.toString(minBA)));
				maxRemovePercPerYear = Double.parseDouble(prop.getProperty("maxRemovePercPerYear", Double.toString(maxRemovePercPerYear)));
				reductionPerc = Double.parseDouble(prop.getProperty("reductionPerc", Double.toString(reductionPerc)));
				minHeightThinning = Double.parseDouble(prop.getProperty("minHeightThinning", Double.toString(minHeightThinning)));
				harvestThreshold = Double.parseDouble(prop.getProperty("harvestThreshold", Double.toString(harvestThreshold)));
				System.out.println("properties read:\n  "+minBA+"\n  "+maxRemovePercPerYear+"\n  "+reductionPerc+"\n  "+minHeightThinning+"\n  "+harvestThreshold);
			} catch (IOException ex) {
				System.err.println(ex.toString());
			}
		}
	}
	
	public void setThinningRegime(Stand st) {
		// trule.targetDiameter could be initialized from outside
		st.trule.typeOfThinning = -999;	// thinning from below
		st.trule.thinArea = true; 		
		st.trule.thinArea = true; 		
		st.trule.selectCropTrees = true;
		st.trule.reselectCropTrees = true;
		st.trule.selectCropTreesOfAllSpecies = false;
		st.trule.releaseCropTrees = true;
		st.trule.cutCompetingCropTrees = true;
		st.trule.releaseCropTreesSpeciesDependent = true;
	}
	
	/**
	 * Calculates the target basal area from the height profile and the yield table.
	 * Removes trees if the simulated basal area is larger than the target basal area
	 * @param st
	 * @param simperiod
	 */
	public void treat(Stand st, int simperiod) {
		
		// Stands with no trees, or with basal area at or below minBA, are left untouched.
		if (st.ntrees==0 || st.bha<=minBA) return;
		
		StandRow[] rows = hp.createInventoryRowsFromHeightProfile(st, simperiod, yt, true);
		double baSoll = 0;
		for (StandRow row: rows) {
			if (row.layer==1) {
				baSoll += (row.baRowHa/row.standDensityIndex)*row.layerPercInventory;
			}
		}
		// Only layer 1 rows count. The sum is scaled by 0.01 and reductionPerc.
		double targetBa = baSoll*0.01*reductionPerc;
		
		
		// reducing the harvest amount as percent of the current basal area
		// to avoid three huge thinning operations after each other in once rotation
		if (targetBa<=0 || targetBa>st.bha) return;
		double baOut = st.bha-targetBa;
		
		double maxBasalAreaOut = baOut;
		
		// don't remove more than the given proportion of the basal area per year
		// more than 50% to large remove all trees
		double maxRemovePerc = simperiod > 0 ? maxRemovePercPerYear*simperiod : 0.1;
		if (st.bt >= 50) {
			maxRemovePerc = 1;
		}
		if (maxBasalAreaOut > (st.bha*maxRemovePerc)) {
			maxBasalAreaOut = st.bha*maxRemovePerc;
		}
		
		// Harvest mode applies when the share of basal area above the target diameter exceeds
		// harvestThreshold.
		boolean targetDbhReached = te.percentOfBasalAreaAboveTargetDiameter(st) > harvestThreshold;
		System.out.println("thinning 'Ertragstafel @ stand '"+st.standname
				+"' bt: "+st.bt+"\n   targetBa: "+targetBa+"\n   baOut: "+baOut+"\n   maxRemovePerc "+maxRemovePerc
				+"\n   moderate thinning factor: "+reductionPerc+"\n   used baOut: "+maxBasalAreaOut+"\n   do harvest: "+targetDbhReached);
		
		
		//remove trees if tree ba > desired ba
		if (!targetDbhReached) {
			// Layers are tried in the order 0, random 0/2, 2, 1, 3. Each call gets what the
			// previous one left, and once that is 0 or below, the later calls return at once.
			maxBasalAreaOut = removeTreesStand(st, maxBasalAreaOut, 0, false);
			maxBasalAreaOut = removeTreesStand(st, maxBasalAreaOut, RANDOM_MAINLAYER_UNDERSTORY, false);
			maxBasalAreaOut = removeTreesStand(st, maxBasalAreaOut, 2, false);
			maxBasalAreaOut = removeTreesStand(st, maxBasalAreaOut, 1, false);
			maxBasalAreaOut = removeTreesStand(st, maxBasalAreaOut, 3, false);
		} else {
			// first harvest big trees, the residual ba is distributed between lower strata
			double maxOutHarvest = maxBasalAreaOut*0.75;
			double maxOutBoth = maxBasalAreaOut-maxOutHarvest;
			
			maxOutHarvest = removeTreesStand(st, maxOutHarvest, 0, true);
			maxOutHarvest = removeTreesStand(st, maxOutHarvest, RANDOM_MAINLAYER_UNDERSTORY, true);
			
			maxOutBoth += maxOutHarvest;
			
			// remove some trees of any diameter
			maxOutBoth = removeTreesStand(st, maxOutBoth, 0, false);
			maxOutBoth = removeTreesStand(st, maxOutBoth, RANDOM_MAINLAYER_UNDERSTORY, false);
			
			// finally, if is still basal area to harvest, remove the other layers
			maxOutBoth = removeTreesStand(st, maxOutBoth, 2, false);
			maxOutBoth = removeTreesStand(st, maxOutBoth, 1, false);
			maxOutBoth = removeTreesStand(st, maxOutBoth, 3, false);
		}
		
	}

	/**
	 * removes trees of the given layer until the given basal area is removed or no tree is left
	 * @param st
	 * @param maxBasalAreaOut basal area to remove
	 * @param l layer, RANDOM_MAINLAYER_UNDERSTORY picks layer 0 or 2 at random
	 * @param targetDimameterOnly remove only trees at or above the target diameter
	 * @return the basal area still to remove
	 */
	private double removeTreesStand(Stand st, double maxBasalAreaOut, int l, boolean targetDimameterOnly) {
		int layer = l;
			
		// A zero or negative amount means earlier calls have already reached the target.
		boolean doNotEndThinning = maxBasalAreaOut > 0;
		
		if (!doNotEndThinning) return maxBasalAreaOut;
		
		boolean random = l==RANDOM_MAINLAYER_UNDERSTORY;
		
		while (doNotEndThinning) {
			
			int indextree = -9;
			double maxC66xy = -99999.9;
			
			if (targetDimameterOnly) {
				for (int i=0; i<st.ntrees; i++) {
					
					// Eligible trees are standing, thicker than 7 cm and at least
					// minHeightThinning tall. In this branch they must also reach their species'
					// target diameter.
					if (st.tr[i].d >= st.tr[i].sp.trule.targetDiameter 
							&& st.tr[i].d > 7.0 
							&& st.tr[i].out < 0 
							&& st.tr[i].h >= minHeightThinning) {
						
						if (random) {
							layer = st.random.nextUniform() > 0.4 ? 0 : 2;
						}
						
						// The first tree in array order that passes a 50% draw is taken. If every
						// candidate fails the draw in one pass, the call ends even though
						// candidates remain.
						if ( st.tr[i].layer== layer && st.random.nextUniform() > 0.5) {
							indextree = i;
							break;
						}
					}
				}
			} else {
				for (int i=0; i<st.ntrees; i++) {
					
					if (st.tr[i].d > 7.0 
							&& st.tr[i].out < 0 
							&& st.tr[i].h >= minHeightThinning ) {
						
						if (random) {
							layer = st.random.nextUniform() > 0.4 ? 0 : 2;
						}
						
						// In this branch, the tree with the largest c66xy in the layer is removed
						// first.
						if (st.tr[i].layer==layer) {
							double c66xy = st.tr[i].c66xy;
							if (c66xy > maxC66xy) {
								maxC66xy = c66xy;
								indextree = i;
							}
						}						
					}
				}
			}
			
			if (indextree==-9) { // no tree available
				doNotEndThinning = false;
			} else {
				// Setting out keeps the tree from being picked again in the next pass.
				st.tr[indextree].out = st.year;
				// Trees at or above the target diameter are booked as outtype 3, and all others as
				// 2.
				if (st.tr[indextree].d >= st.tr[indextree].sp.trule.targetDiameter) {
					st.tr[indextree].outtype = 3;
				} else {
					st.tr[indextree].outtype = 2;
				}
				
				// d is in cm, so a d of 30 removes about 0.0707 m² per unit of fac, made per
				// hectare via st.size. The result can drop below zero on the last tree.
				maxBasalAreaOut -= st.tr[indextree].fac * Math.PI * Math.pow((double)st.tr[indextree].d/ 200.0, 2) / st.size;
				
				if (maxBasalAreaOut <= 0) {
					doNotEndThinning = false;
				}
			}
		}
		

		
		return maxBasalAreaOut;
	}
	
	

	
    //GETTER AND SETTER
    public double getMinBA() {
        return minBA;
    }
    public void setMinBA(double minBA) {
        this.minBA = minBA;
    }
    public double getMaxRemovePercPerYear() {
        return maxRemovePercPerYear;
    }
    public void getMaxRemovePercPerYear(double maxRemovePerc) {
        this.maxRemovePercPerYear = maxRemovePerc;
    }
    public double getOutReductionPerc() {
        return reductionPerc;
    }
    public void setOutReductionPerc(double outReductionPerc) {
        this.reductionPerc = outReductionPerc;
    }
    public double getMinHeightThinning() {
        return minHeightThinning;
    }
    public void setMinHeightThinning(double minHeightThinning) {
        this.minHeightThinning = minHeightThinning;
    }
    public double getHarvestThreshold() {
        return harvestThreshold;
    }
    public void setHarvestThreshold(double harvestThreshold) {
        this.harvestThreshold = harvestThreshold;
    }

}
