/*
 * Assigns an integer WET code to a stand. assignWET reads the stand's site cell (row, column,
 * region) from table standort. For some stand types it then picks a random priority WET directly;
 * otherwise it calls getFinalWET. getFinalWET builds a vector of the stand's crown-area share per
 * species and measures its angle to a reference vector from dKeyWet for each priority and
 * secondary WET of that cell. The smallest angle wins, with ties broken at random. Both methods
 * index the site matrices loaded once by WETList in the constructor, using the region and
 * one-based row and column.
 */
package Helpers.wet.nds;

import Database.ConnectionParameters;

import Helpers.standtype.StandTypeFactory;
import Helpers.wet.WetManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Stand;

/**
 * Determines the WET of a stand from its site and its species composition.
 */
public class FinalWET implements WetManager {

	/**
	 * Returned by assignWET when the stand type is 0 and neither the site lookup nor the cell's
	 * first priority WET gave a nonzero WET.
	 */
	public static final int WET_NO_SITE_NO_BT = 42;

	StandTypeFactory standTypeFactory;
	Connection readCon;
	WETList wetList;
	/**
	 * Maps a region number to its site matrix; this is the same map object as wetList.wets,
	 * because fillArrayList returns its own field.
	 */
	HashMap<Integer, Standort[][]> wets;
	DefWET defWet;
	DKeyWET dKeyWet;
	private final ConnectionParameters cp;
	private final String tablePrefix;
	private final String sql;

	public FinalWET(ConnectionParameters cp, String tablePrefix, Connection readCon) {
		this.readCon = readCon;
		this.cp = cp;
		this.tablePrefix = tablePrefix;
		if (this.tablePrefix == null) {
			tablePrefix = "";
		}
		// The stand is looked up by its standname, which is bound as a string parameter.
		sql = "SELECT standort.zeile, standort.spalte, standort.wbregion FROM standort WHERE standort.id = ?";
		standTypeFactory = new StandTypeFactory();
		wetList = new WETList();
		// Opens a separate connection from cp to load all site matrices once; readCon is used only
		// for the per-stand site lookup.
		wets = wetList.fillArrayList(cp, tablePrefix);
		defWet = new DefWET();
		dKeyWet = new DKeyWET();
	}
	
	@Override
	public int assignWET(Stand st) {
		// Stays -1 when the query throws or finds no row, and is then returned unchanged, because
		// both fallbacks at the end require wet to be 0.
		int wet = -1;

		System.out.println("assining wet to stand " + st.standname + "...");
		int spalte = -1;
		int zeile = -1;
		int wbr = -1;
		
		try (PreparedStatement stmt = readCon.prepareStatement(sql)) {
			stmt.setString(1, st.standname);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {

				zeile = rs.getInt("zeile");
				spalte = rs.getInt("spalte");
				wbr = rs.getInt("wbregion");

				// JDBC getInt also yields 0 for SQL NULL, so a missing coordinate counts as no
				// usable site; a wet of 0 here can still be replaced below when bt is 0.
				if (zeile == 0 || spalte == 0 || wbr == 0) {
					wet = 0;
				} else {
					if (st.bt >= 70 && st.bt < 80 && (wbr == 6 || wbr == 7 || wbr == 8)) {
						// stand types 70-79 in regions 6 to 8 get a random priority WET of their site
						Standort[][] sr = wets.get(wbr);
						// Returning here skips the print and the fallbacks at the end; those need
						// bt 0, which this branch excludes anyway.
						if (sr == null) {
							return 0;
						}
						// Row and column are one-based in the table, hence the -1; an index beyond
						// the matrix throws ArrayIndexOutOfBoundsException, which this method does
						// not catch.
						ArrayList<Integer> ersatzWets = sr[zeile - 1][spalte - 1].vorrang;
						if (ersatzWets.isEmpty()) {
							return 0;
						} else {
							// Math.random() lies in [0,1), so scaling by size and truncating picks
							// each index 0..size-1 equally; e.g. size 3 and random 0.7 give index
							// 2.
							return ersatzWets.get((int) (Math.random() * ersatzWets.size()));
						}
					} else {
						wet = getFinalWET(zeile, spalte, wbr, st);
					}
				}
			} else {
				Logger.getLogger(FinalWET.class.getName()).log(Level.SEVERE, "No data in table 'standort' for stand {0}", st.standname);
			}
			System.out.println("Standname: " + st.standname + "   WET: " + wet + "\n");
		} catch (SQLException e) {
			Logger.getLogger(FinalWET.class.getName()).log(Level.SEVERE, "WPEngine", e);
		}

		// For a stand with type 0 and a known site, falls back to the cell's first priority WET;
		// the checks for row and column > 0 exclude zero coordinates, and those are a cause of wet
		// 0 above.
		if (wet == 0 && st.bt == 0 && wbr != -1 && zeile != -1 && spalte != -1) {
			Standort[][] s = wetList.wets.get(wbr);
			if (s != null && zeile > 0 && spalte > 0 && s[zeile - 1][spalte - 1].vorrang.size() > 0) {
				wet = s[zeile - 1][spalte - 1].vorrang.get(0);
			}
		}
		if (wet == 0 && st.bt == 0) {
			wet = WET_NO_SITE_NO_BT;
		}
		return wet;
	}
	
	private int getFinalWET(int zeile, int spalte, int wbr, Stand st) {
		int i;
		int j;
		int k;
		int g;
		int h;
		int wetVorrang;
		int wetNachrang;
		int wetNach;
		int wetVor;
		int finalWET_nach;
		int finalWET_ges;
		double bestAngle_vor;
		ArrayList<Integer> bestWET_vor = new ArrayList<>();
		ArrayList<Integer> bestWET_nach = new ArrayList<>();
		ArrayList<Integer> dimension_vor = new ArrayList<>();
		ArrayList<Double> bestand_vor = new ArrayList<>();
		ArrayList<Integer> dimension_nach = new ArrayList<>();
		ArrayList<Double> bestand_nach = new ArrayList<>();
		Double bestAngle_nach;

		// Works on a clone so that recomputing percCSA leaves the caller's stand unchanged.
		Stand stneu = st.clone();
		// Crown screen area is fac times the area of a circle of diameter cw, counted only for
		// trees whose out is negative; e.g. cw 4 and fac 2 give 2·π·2² ≈ 25.13.
		double sumCSA = 0;
		for (i = 0; i < stneu.ntrees; i++) {
			if (stneu.tr[i].out < 0) {
				sumCSA += stneu.tr[i].fac * Math.PI * Math.pow((stneu.tr[i].cw / 2.0), 2);
			}
		}
		for (i = 0; i < stneu.nspecies; i++) {
			stneu.sp[i].percCSA = 0;
			for (j = 0; j < stneu.ntrees; j++) {
				if (stneu.tr[j].code == stneu.sp[i].code && stneu.tr[j].out < 0) {
					stneu.sp[i].percCSA += stneu.tr[j].fac * Math.PI * Math.pow((stneu.tr[j].cw / 2.0), 2);
				}
			}
			// Turns each species sum into a percentage of the total; if no crown area was counted,
			// every species gets 0 and the stand vector later becomes all zeros.
			if (sumCSA > 0 && stneu.sp[i].percCSA > 0) {
				stneu.sp[i].percCSA = (stneu.sp[i].percCSA * 100.0) / sumCSA;
			} else {
				stneu.sp[i].percCSA = 0;
			}
		}

		// Positive codes from this array are added below as extra dimensions, so the comparison
		// also counts species the stand type names but no WET lists.
		int[] STspecies = standTypeFactory.getSpeciesArray(stneu);

		bestWET_vor = new ArrayList<>();
		dimension_vor = new ArrayList<>();
		bestand_vor = new ArrayList<>();
		// Start values exceed π, the largest acos result, so any real angle replaces them; the
		// secondary start of 1000 is above the priority start of 999, so with no secondary WETs
		// the priority result wins at the final comparison.
		bestAngle_vor = 999;

		bestWET_nach = new ArrayList<>();
		dimension_nach = new ArrayList<>();
		bestand_nach = new ArrayList<>();
		bestAngle_nach = 1000.0;
		finalWET_nach = 0;
		finalWET_ges = -1;
		Standort[][] s = wets.get(wbr);
		if (s == null) {
			System.err.println("wbr " + wbr + " not supported in " + cp.db + "! WET is 0!");
			return 0;
		}
		int anzahl_vor = s[zeile - 1][spalte - 1].vorrang.size();
		System.out.print("vorrangige WET (" + s[zeile - 1][spalte - 1].vorrang.size() + "): ");
		for (int wvor : s[zeile - 1][spalte - 1].vorrang) {
			System.out.print(wvor + ", ");
		}
		System.out.print("\nnachrangige WET (" + s[zeile - 1][spalte - 1].nachrang.size() + "): ");
		for (int wvr : s[zeile - 1][spalte - 1].nachrang) {
			System.out.print(wvr + ", ");
		}
		System.out.println("");
		int anzahl_nach = s[zeile - 1][spalte - 1].nachrang.size();

		// With both lists empty the result is 0; otherwise it stays -1 unless a WET is chosen
		// below, e.g. when none of the listed WETs is defined in dKeyWet.
		if (anzahl_vor == 0 && anzahl_nach == 0) {
			finalWET_ges = 0;
		}

// Vorrang  -------------------------------------------------	
		if (anzahl_vor > 0) {
			for (h = 0; h < anzahl_vor; h++) {
				wetVorrang = s[zeile - 1][spalte - 1].vorrang.get(h);
				// defWet maps a WET to a comma-separated list of species codes; their union over
				// all priority WETs forms the vector dimensions, without duplicates and in
				// first-seen order.
				String wetBArten = defWet.wetMap.get(wetVorrang);
				if (wetBArten == null) {
					System.err.println(wetVorrang + " not defined");
				} else {
					String[] stWetArray = wetBArten.split(",");
					int[] wetArray = new int[stWetArray.length];
					for (i = 0; i < stWetArray.length; i++) {
						wetArray[i] = Integer.parseInt(stWetArray[i]);
						if (!dimension_vor.contains(wetArray[i])) {
							dimension_vor.add(wetArray[i]);
						}
					}
				}
			}

			for (j = 0; j < STspecies.length; j++) {
				if (STspecies[j] > 0 && !dimension_vor.contains((STspecies[j]))) {
					dimension_vor.add(STspecies[j]);
				}
			}

			// Each stand vector entry is the summed percCSA as a fraction from 0 to 1; dimension
			// 111 also collects species code 110.
			for (i = 0; i < dimension_vor.size(); i++) {
				bestand_vor.add(i, 0.0);
				for (k = 0; k < stneu.nspecies; k++) {
					if (dimension_vor.get(i) == stneu.sp[k].code
							|| dimension_vor.get(i) == 111 && stneu.sp[k].code == 110) {
						bestand_vor.set(i, bestand_vor.get(i) + stneu.sp[k].percCSA/100.0);
					}
				}
			}

			for (g = 0; g < anzahl_vor; g++) {
				ArrayList<Double> referenz = new ArrayList<>();
				wetVor = s[zeile - 1][spalte - 1].vorrang.get(g);

				// The reference vector takes this WET's dKeyWet value per dimension, or 0 where it
				// has none.
				for (int dim = 0; dim < dimension_vor.size(); dim++) {
					Double tempCSA = 0.0;
					if (dKeyWet.wetCsaMap.get(wetVor) == null) {
						System.err.println(wetVor + " not defined!");
					} else {
						if (dKeyWet.wetCsaMap.get(wetVor).containsKey(dimension_vor.get(dim))) {
							tempCSA = dKeyWet.wetCsaMap.get(wetVor).get(dimension_vor.get(dim));
						}
						referenz.add(dim, tempCSA);
					}
				}

				if (dKeyWet.wetCsaMap.get(wetVor) == null) {
					continue;
				}
				double dot = 0, refSq = 0, bestSq = 0;
				for (i = 0; i < dimension_vor.size(); i++) {
					dot += referenz.get(i) * bestand_vor.get(i);
					refSq += referenz.get(i) * referenz.get(i);
					bestSq += bestand_vor.get(i) * bestand_vor.get(i);
				}
				// Angle via cosine; e.g. reference (0.5, 0.5) and stand (0.6, 0.4) give dot 0.5
				// and norms 0.7071 and 0.7211, so cos ≈ 0.9806 and angle ≈ 0.197 rad. A zero
				// vector makes the quotient 0/0, and acos(NaN) is NaN.
				double angle_vor = Math.acos(dot / (Math.sqrt(refSq) * Math.sqrt(bestSq)));

				System.out.println(wetVor + ":" + angle_vor);
				// Equal angles are kept as ties; NaN fails every comparison, so its WET is only
				// appended to the current best list and bestAngle_vor is unchanged.
				if (angle_vor == bestAngle_vor) {
					bestWET_vor.add(wetVor);
				} else if (angle_vor < bestAngle_vor) {
					bestAngle_vor = angle_vor;
					bestWET_vor.clear();
					bestWET_vor.add(wetVor);
				} else if (Double.isNaN(angle_vor)) {
					bestWET_vor.add(wetVor);
				}
			}
		}

// Nachrang -----------------------------------------------------

		if (anzahl_nach > 0) {

			for (h = 0; h < anzahl_nach; h++) {
				wetNachrang = s[zeile - 1][spalte - 1].nachrang.get(h);

				String wetBArten = defWet.wetMap.get(wetNachrang);
				if (wetBArten == null) {
					System.err.println(wetNachrang + " not defined");
					continue;
				}
				String[] stWetArray = wetBArten.split(",");
				int[] wetArray = new int[stWetArray.length];
				for (i = 0; i < stWetArray.length; i++) {
					wetArray[i] = Integer.parseInt(stWetArray[i]);
					if (!dimension_nach.contains(wetArray[i])) {
						dimension_nach.add(wetArray[i]);
					}
				}
			}

			for (j = 0; j < STspecies.length; j++) {
				if (STspecies[j] > 0 && !dimension_nach.contains((STspecies[j]))) {
					dimension_nach.add(STspecies[j]);
				}
			}

			for (i = 0; i < dimension_nach.size(); i++) {
				bestand_nach.add(i, 0.0);
				for (k = 0; k < stneu.nspecies; k++) {
					if (dimension_nach.get(i) == stneu.sp[k].code
							|| dimension_nach.get(i) == 111 && stneu.sp[k].code == 110) {
						// Same accumulation as in the priority part, done by removing and
						// re-inserting the entry at index i.
						double prev = bestand_nach.remove(i);
						bestand_nach.add(i, prev + stneu.sp[k].percCSA/100.0);
					}
				}
			}

			for (g = 0; g < anzahl_nach; g++) {
				ArrayList<Double> referenz = new ArrayList<>();
				wetNach = s[zeile - 1][spalte - 1].nachrang.get(g);
				// Undefined secondary WETs are skipped before any reference vector is built.
				if (dKeyWet.wetCsaMap.get(wetNach) == null) {
					System.err.println(wetNach + " not defined!");
					continue;
				}
				for (int dim = 0; dim < dimension_nach.size(); dim++) {
					Double tempCSA = 0.0;
					if (dKeyWet.wetCsaMap.get(wetNach).containsKey(dimension_nach.get(dim))) {
						tempCSA = dKeyWet.wetCsaMap.get(wetNach).get(dimension_nach.get(dim));
					}
					referenz.add(dim, tempCSA);
				}

				double dot = 0, refSq = 0, bestSq = 0;
				for (i = 0; i < dimension_nach.size(); i++) {
					dot += referenz.get(i) * bestand_nach.get(i);
					refSq += referenz.get(i) * referenz.get(i);
					bestSq += bestand_nach.get(i) * bestand_nach.get(i);
				}
				double angle_nach = Math.acos(dot / (Math.sqrt(refSq) * Math.sqrt(bestSq)));

				if (angle_nach == bestAngle_nach) {
					bestWET_nach.add(wetNach);
				} else if (angle_nach < bestAngle_nach) {
					bestAngle_nach = angle_nach;
					bestWET_nach.clear();
					bestWET_nach.add(wetNach);
				} else if (Double.isNaN(angle_nach)) {
					bestWET_nach.add(wetNach);
				}
			}

			// Ties among secondary WETs are broken at random, the same way as in assignWET.
			if (bestWET_nach.size() == 1) {
				finalWET_nach = bestWET_nach.get(0);
			} else if (bestWET_nach.size() > 1) {
				finalWET_nach = bestWET_nach.get((int) (Math.random() * bestWET_nach.size()));
			}
		}

		// A secondary WET wins only with a strictly smaller angle, so an equal angle keeps the
		// priority choice.
		if (bestAngle_nach < bestAngle_vor) {
			finalWET_ges = finalWET_nach;
		} else if (bestWET_vor.size() == 1) {
			finalWET_ges = bestWET_vor.get(0);

		} else if (bestWET_vor.size() > 1) {
			finalWET_ges = bestWET_vor.get((int) (Math.random() * bestWET_vor.size()));
		}

		System.out.println("winkel vor/nach: " + bestAngle_vor + " / " + bestAngle_nach);
		return finalWET_ges;
	}
}
