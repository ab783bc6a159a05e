/*
 * Loads, per region, a matrix of site cells with priority and secondary WET codes from the tables
 * alle_vorrang and alle_nachrang, whose names get tablePrefix in front. fillArrayList first sizes
 * each region's matrix from its largest row and column, then fills the priority lists, then the
 * secondary lists, over its own connection, which it closes at the end.
 */
package Helpers.wet.nds;

import Database.ConnectionFactory;
import Database.ConnectionParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class for NDS WET manager.
 * @see Helpers.wet.nds.FinalWET
 */
public class WETList {

	/**
	 * Returned as the same object by fillArrayList, so callers share this map; a second call
	 * replaces the matrices of regions it reads again.
	 */
	HashMap<Integer, Standort[][]> wets = new HashMap<>();

	public HashMap<Integer, Standort[][]> fillArrayList(ConnectionParameters cp, String tablePrefix) {

		String sql1;
		String sql2;
		String sql3;

		ConnectionFactory cf = new ConnectionFactory();
		Connection dbcon;
		dbcon = cf.openDBConnection(cp.type, cp.db, cp.user, cp.pw, true, true);

		try {
			Statement stmt = dbcon.createStatement();

			// Rows and columns are one-based, so the maxima give the matrix size; regions absent
			// here get no matrix, and their rows in the later queries are dropped.
			sql1 = "SELECT wb, max(zeile) AS maxZeile, max(spalte) AS maxSpalte FROM " + tablePrefix + "alle_vorrang GROUP BY wb;";

			try (ResultSet rs1 = stmt.executeQuery(sql1)) {
				while (rs1.next()) {
					int wbr = rs1.getInt("wb");
					int maxZeile = rs1.getInt("maxZeile");
					int maxSpalte = rs1.getInt("maxSpalte");

					// Every cell gets an empty Standort, so in-range lookups never return null.
					Standort[][] matrix = new Standort[maxZeile][maxSpalte];
					for (int i = 0; i < maxZeile; i++) {
						Arrays.setAll(matrix[i], col -> new Standort());
					}
					wets.put(wbr, matrix);
				}
			}

			sql2 = "SELECT wb, zeile, spalte, wet FROM " + tablePrefix + "alle_vorrang;";

			try (ResultSet rs2 = stmt.executeQuery(sql2)) {
				while (rs2.next()) {
					int wbr = rs2.getInt("wb");
					int zeile = rs2.getInt("zeile");
					int spalte = rs2.getInt("spalte");
					int wet = rs2.getInt("wet");

					Standort[][] stemp = wets.get(wbr);

					// Rows with an unknown region (null matrix) or out-of-range indexes throw here
					// and are silently skipped; non-positive wet values are not stored. List order
					// follows query order, and FinalWET uses index 0 as a fallback.
					try {
						if (stemp[zeile - 1][spalte - 1].vorrang.size() < 1) {
							stemp[zeile - 1][spalte - 1] = new Standort();
						}
						if (wet > 0) {
							stemp[zeile - 1][spalte - 1].vorrang.add(wet);
						}
					} catch (Exception e) {
					}
				}
			}

			// Runs after the priority pass; rows for regions or cells not sized by the first query
			// are skipped through the caught exceptions.
			sql3 = "SELECT wb, zeile, spalte, wet FROM " + tablePrefix + "alle_nachrang;";
			try (ResultSet rs3 = stmt.executeQuery(sql3)) {
				while (rs3.next()) {
					int wbr = rs3.getInt("wb");
					int zeile = rs3.getInt("zeile");
					int spalte = rs3.getInt("spalte");
					int wet = rs3.getInt("wet");

					Standort[][] stemp = wets.get(wbr);

					try {
						if (wet > 0) {
							stemp[zeile - 1][spalte - 1].nachrang.add(wet);
						}
					} catch (NullPointerException | ArrayIndexOutOfBoundsException e) {
					}
				}
			}
		} catch (SQLException ex) {
			Logger.getLogger(WETList.class.getName()).log(Level.SEVERE, "WPEngine", ex);
		} finally {
			// Closes the connection even when a query fails; the map then holds whatever was
			// loaded before the failure.
			try {
				dbcon.close();
			} catch (SQLException ex) {
				Logger.getLogger(WETList.class.getName()).log(Level.SEVERE, "WPEngine", ex);
			}
		}
		System.out.println("fillArrayList done size: " + wets.size());
		return wets;
	}
}
