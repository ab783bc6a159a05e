package Simulation.ertragstafel;

import Helpers.HeightProfile;
import Helpers.StandRow;
import Helpers.Yieldtable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import treegross.base.Stand;
import treegross.treatment.Treatment2;

/**
 * Limits the treatment of a stand and puts removed trees back into the stand
 * if the basal area falls below a minimum derived from the yield table
 * 
 *
 */
public class Reanimator {

	private double maxRemovePercPerYear = 0.03;
	private double reductionPerc = 0.5; // percent of basal area to trigger moderate thinning 
	private double minHeightThinning = 10; 
	private double harvestThreshold = 0.3; 
	
	private Yieldtable yt;
    private HeightProfile hp;
		
	public Reanimator(Yieldtable yt, HeightProfile hp) {
		this.yt = yt;
		this.hp = hp;
	}
	public Reanimator() {
		this(new Yieldtable(), new HeightProfile());
	}
	public void releaseRecources() {
		yt = null;
		hp = null;
	}
	
	public void initStandard() {
		File file = new File("");
		try {
			String p = file.getCanonicalPath();
			String s = System.getProperty("file.separator");
			// The path is resolved against the working directory. If that fails, the defaults
			// stay.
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
				maxRemovePercPerYear = Double.parseDouble(prop.getProperty("maxRemovePercPerYear", Double.toString(maxRemovePercPerYear)));
				reductionPerc = Double.parseDouble(prop.getProperty("reductionPerc", Double.toString(reductionPerc)));
				minHeightThinning = Double.parseDouble(prop.getProperty("minHeightThinning", Double.toString(minHeightThinning)));
				harvestThreshold = Double.parseDouble(prop.getProperty("harvestThreshold", Double.toString(harvestThreshold)));
				System.out.println("Reanimator properties read:\n  "+maxRemovePercPerYear+"\n  "+reductionPerc+"\n  "+minHeightThinning+"\n  "+harvestThreshold);
			} catch (IOException ex) {
				System.err.println(ex.toString());
			}
		}
	}
	
	/**
	 * limits the harvest volume if needed, treats the stand and reanimates removed trees
	 * if the basal area of the stand falls below the minimum basal area
	 * @param treat
	 * @param st
	 * @param simyears
	 * @param ht
	 * @param h_max
	 * @param regeneration
	 */
	public void treatMinBaEt(Treatment2 treat, Stand st, int simyears, int ht, double h_max, String regeneration) {
		double degreeToClear = 0.0;
		// A stand with zero bha gets 0 here, so the check below fails and nothing is treated.
		double minBa = getMinBa(st, simyears);
		double maxRemPerc = getMaxRemovePerc(st, simyears);		
		
		// reduce harvest volume if ba is larger than allowed
		if (st.bha > minBa*1.02) {
			// maxRemPerc is 1 when bt >= 50, and then the harvest regime is left unchanged.
			if (maxRemPerc<1) {
				// The cap is a share of the residual volume. The lower harvest bound is set to 30%
				// of that cap.
				double maxOut = st.getVhaResidual(0)*maxRemPerc; 
				if (h_max > maxOut) {
					System.out.println("stand "+st.standname+" ba reduce max harvest volume from "+h_max+" to "+maxOut+", min harvest volume is max * "+0.3);
					treat.setHarvestRegime(st, ht, maxOut*0.3, maxOut, degreeToClear, regeneration);
				}
			}
			
			treat.executeManager2(st);
			// Passing st.year means only trees removed in this treatment can come back.
			reanimate(st, st.year, minBa);
		}
	}
	
	private double getMaxRemovePerc(Stand st, int simyears) {
		// don't remove more than the given proportion of the basal area per year
		// more than 50% to large remove all trees
		double maxRemovePerc = simyears > 0 ? maxRemovePercPerYear*simyears : 0.1;
		if (st.bt >= 50) {
			maxRemovePerc = 1;
		}
		return maxRemovePerc;
	}
	
	private double getMinBa(Stand st, int simyears) {
		if (st.ntrees==0 || st.bha==0) return 0;
		
		StandRow[] rows = hp.createInventoryRowsFromHeightProfile(st, simyears, yt, true);
		double baSoll = 0;
		for (StandRow row: rows) {
			if (row.layer==1) {
				baSoll += (row.baRowHa/row.standDensityIndex)*row.layerPercInventory;
			}
		}
		
		// Only layer 1 rows count. The sum is scaled by 0.01 and reductionPerc, so 3000 gives 15
		// with the default 0.5.
		return baSoll*0.01*reductionPerc;
	}

	private void reanimate(Stand st, int outyear, double minBa) {
		// The bha check below reads the stand after standinfo(), that is, the treated stand.
		st.standinfo();

		
		// Trees are restored only when bha is more than 2% below minBa.
		if (st.bha*1.02 < minBa) {
			double resetBa = minBa-st.bha;
			double reanimated = 0;
			
			st.sortbyd();
			
			for (int i=0; i<st.ntrees; i++) {	
				// Only trees over 7 cm with outtype above 1 that were removed in outyear come
				// back. They are restored in sortbyd order until their basal area covers the gap.
				if (st.tr[i].d > 7.0 && st.tr[i].outtype > 1 && st.tr[i].out == outyear) {
					st.tr[i].out = -1;
					st.tr[i].outtype =0;
					// d is in cm, so the radius is d/200 m. A d of 40 gives about 0.126 m² per
					// tree, times fac, made per hectare via st.size.
					reanimated += st.tr[i].fac * Math.PI * Math.pow((double)st.tr[i].d/ 200.0, 2) / st.size;
					if (reanimated >= resetBa)
						break;
				}
			}
			System.out.println("stand "+st.standname+" ba reanimated : "+reanimated+" min ba: "+minBa+" ba after treatment "+st.bha);
		}
	}
	
    //GETTER AND SETTER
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
