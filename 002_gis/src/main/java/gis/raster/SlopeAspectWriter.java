/*
 * Computes each stand's mean elevation, slope and aspect from an elevation ASCII grid and writes
 * one row per stand id into a database table, running on its own thread. run picks one of two
 * paths: a high-resolution path that weights each raster value by the first element returned with
 * it, or a plain path that averages cell values without weights. Each path derives a slope grid
 * and empties or creates the table. It then inserts elevation and slope rows in batches of 500,
 * derives an aspect grid, and updates the same rows with a circular mean aspect. The update pass
 * needs the rows from the insert pass, so the two passes must run in this order.
 */
package gis.raster;

import Database.BasicQueries;

import gis.ClippingTools.PolyConverter;
import gis.map.MapRenderer;
import gis.shapefile.ShapeObject;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SlopeAspectWriter extends Thread {

	private final String path_ascii;
	private final BasicQueries bq;
	private final MapRenderer sfr;
	private final ArrayList<Integer> ids;
	/**
	 * Selects the path run takes: true writes the weighted table gis_slp_asp_highres, false writes
	 * the unweighted gis_slp_asp.
	 */
	private final boolean highres;

	/**
	 * Fraction of ids processed. It rises by 500/ids.size() at each 500-row flush, so for 2000 ids
	 * it climbs in steps of 0.25, and it is reset to zero before each pass.
	 */
	private double percdone;

	public SlopeAspectWriter(BasicQueries q, String elev_path, MapRenderer sr, ArrayList<Integer> ids, boolean highres) {
		this.sfr = sr;
		this.bq = q;
		this.ids = ids;
		this.path_ascii = elev_path;
		this.highres = highres;
	}

	@Override
	public void run() {
		if (highres) {
			try {
				this.writeSlopeAndAscpectToDBHighres();
			} catch (SQLException ex) {
				Logger.getLogger(SlopeAspectWriter.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
		else {
			try {
				this.writeSlopeAndAscpectToDB();
			} catch (SQLException ex) {
				Logger.getLogger(SlopeAspectWriter.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	/**
	 * Writes into weight_value so one array is reused across calls. Index 0 gets the summed
	 * weights and index 1 the weighted sum of values for one polygon, left undivided so callers
	 * can pool all parts of a stand before dividing.
	 */
	private void getWeightMean(double[] weight_value, ShapeObject o, GridASCII grid, RasterTools rt, PolyConverter pc) {
		ArrayList<double[] > rasterv = rt.getAllRasterValuesInPolygonHighRes(o, grid, pc);
		double avg = 0.0;
		double weight = 0.0;
		for (double[] rasterv1 : rasterv) {
			avg += (rasterv1[0] * rasterv1[1]);
			weight += rasterv1[0];
		}
		weight_value[0] = weight;
		weight_value[1] = avg;
	}

	public void writeSlopeAndAscpectToDBHighres() throws SQLException {
		this.percdone = 0.0;

		GridASCII elev = new GridASCII(this.path_ascii, false);
		System.out.println("SlopeAspectWriter: elevation grid done");
		RasterTools rt = new RasterTools();
		PolyConverter pc = new PolyConverter();

		GridASCII newgrid = rt.calculateSlope(elev);
		System.out.println("SlopeAspectWriter: slope grid done");

		// Rows are deleted rather than the table dropped, so a rerun keeps the table and its index
		// on id.
		if (bq.existsTable("gis_slp_asp_highres")) {
			bq.executeSQL("DELETE FROM gis_slp_asp_highres");
		} else {
			bq.makeTable("gis_slp_asp_highres", "id INT, h_nn_avg FLOAT, slope_avg FLOAT, aspect_avg FLOAT");
			bq.createSimpleIndex("gis_slp_asp_highres", "id");
		}
		System.out.println("SlopeAspectWriter: table operations done");

		try (Statement stmt = bq.dbcon.createStatement()) {
			int count = 0;

			double[] weight_value = new double[2];
			//save average elevation and slope for stand
			for (int id : ids) {
				ArrayList<ShapeObject> all = sfr.getObjectByID(id);

				double slp_avg = 0.0;
				double weight = 0.0;
				for (ShapeObject all1 : all) {
					getWeightMean(weight_value, all1, newgrid, rt, pc);
					weight += weight_value[0];
					slp_avg += weight_value[1];
				}
				// Pooled weighted mean over all parts: a part with weight 2 and sum 20 plus a part
				// with weight 1 and sum 40 gives 60/3 = 20. With no weight this is 0/0, which
				// yields NaN.
				slp_avg /= weight;

				//get elevation for stand
				weight = 0.0;
				double hnn_avg = 0.0;
				for (ShapeObject all1 : all) {
					getWeightMean(weight_value, all1, elev, rt, pc);
					weight += weight_value[0];
					hnn_avg += weight_value[1];
				}
				hnn_avg /= weight;

				if (Double.isNaN(hnn_avg)) {
					hnn_avg = -9999;
				}
				if (Double.isNaN(slp_avg)) {
					slp_avg = -9999;
				}

				// aspect_avg is left unset here and filled by the update pass below.
				stmt.addBatch("INSERT INTO gis_slp_asp_highres (id, h_nn_avg, slope_avg) VALUES("
						+ id + ", " + hnn_avg + ", " + slp_avg + ")");
				count++;
				if (count == 500) {
					this.percdone += 500 / (double) ids.size();
					System.out.println("done: " + percdone);
					count = 0;
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}

			// Sends the statements left over after the last full batch of 500.
			stmt.executeBatch();
			stmt.clearBatch();
			System.out.println("done: 1.0");
			System.out.println("SlopeAspectWriter: elevation and slope saved");

			this.percdone = 0.0;

			newgrid = rt.calculateAspect(elev);
			for (int id : ids) {
				ArrayList<ShapeObject> all = sfr.getObjectByID(id);

				double sin_sum = 0.0;
				double cos_sum = 0.0;
				double weight = 0.0;
				for (ShapeObject all1 : all) {
					// Aspect is averaged as weighted unit vectors because degrees wrap around. For
					// 350 and 10 with equal weights the sine sum is 0 and the cosine sum is
					// positive, so atan2 gives 0, where a plain average would give 180.
					for (double[] v : rt.getAllRasterValuesInPolygonHighRes(all1, newgrid, pc)) {
						sin_sum += v[0] * Math.sin(Math.toRadians(v[1]));
						cos_sum += v[0] * Math.cos(Math.toRadians(v[1]));
						weight += v[0];
					}
				}
				// atan2 returns a value from -180 to 180; adding 360 and taking the remainder maps
				// it to 0 to 360, so -90 becomes 270.
				double slp_avg = (Math.toDegrees(Math.atan2(sin_sum, cos_sum)) + 360.0) % 360.0;
				// atan2(0, 0) returns 0 rather than NaN, so an empty stand is marked here to end
				// up as -9999 instead of a false north aspect.
				if (weight == 0.0) {
					slp_avg = Double.NaN;
				}

				if (Double.isNaN(slp_avg)) {
					slp_avg = -9999;
				}

				// Matches the row inserted for this id in the first pass; an id with no such row
				// updates nothing.
				stmt.addBatch("UPDATE gis_slp_asp_highres SET aspect_avg=" + slp_avg + " WHERE id=" + id);
				count++;
				if (count == 500) {
					this.percdone += 500 / (double) ids.size();
					System.out.println("done: " + percdone);
					count = 0;
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}

			stmt.executeBatch();
			stmt.clearBatch();
			System.out.println("done: 1.0");
			System.out.println("SlopeAspectWriter: aspect saved");
		}
	}

	/**
	 * Unweighted variant: each cell value returned inside a stand's polygons counts once.
	 */
	public void writeSlopeAndAscpectToDB() throws SQLException {
		GridASCII elev = new GridASCII(this.path_ascii, false);
		System.out.println("SlopeAspectWriter: elevation grid done");
		RasterTools rt = new RasterTools();
		GridASCII newgrid = rt.calculateSlope(elev);
		System.out.println("SlopeAspectWriter: slope grid done");

		if (bq.existsTable("gis_slp_asp")) {
			bq.executeSQL("DELETE FROM gis_slp_asp");
		} else {
			bq.makeTable("gis_slp_asp", "id INT, h_nn_avg FLOAT, slope_avg FLOAT, aspect_avg FLOAT");
			bq.createSimpleIndex("gis_slp_asp", "id");
		}
		System.out.println("SlopeAspectWriter: table operations done");

		try (Statement stmt = bq.dbcon.createStatement()) {
			int count = 0;

			//save average elevation and slope for stand
			for (int id : ids) {
				ArrayList<ShapeObject> all = sfr.getObjectByID(id);
				ArrayList<Double> cells = new ArrayList<Double>();
				for (ShapeObject all1 : all) {
					cells.addAll(rt.getAllRasterValuesInPolygon(all1, newgrid));
				}
				double slp_avg = 0.0;
				double cellcount = 0.0;
				for (Double cell : cells) {
					// Cells equal to the elevation grid's no-data value are skipped and not
					// counted; the slope and aspect grids are checked against that same value.
					if (cell != elev.nodatavalue) {
						slp_avg += cell;
						cellcount++;
					}
				}

				// If every cell was no-data, cellcount is 0 and this yields NaN, which is stored
				// as -9999.
				slp_avg /= cellcount;

				//get elevation for stand
				cells = new ArrayList<Double>();
				for (ShapeObject all1 : all) {
					cells.addAll(rt.getAllRasterValuesInPolygon(all1, elev));
				}
				double hnn_avg = 0.0;
				cellcount = 0.0;
				for (Double cell : cells) {
					if (cell != elev.nodatavalue) {
						hnn_avg += cell;
						cellcount++;
					}
				}

				hnn_avg /= cellcount;

				if (Double.isNaN(hnn_avg)) {
					hnn_avg = -9999;
				}
				if (Double.isNaN(slp_avg)) {
					slp_avg = -9999;
				}

				stmt.addBatch("INSERT INTO gis_slp_asp (id, h_nn_avg, slope_avg) VALUES("
						+ id + ", " + hnn_avg + ", " + slp_avg + ")");
				count++;
				if (count == 500) {
					count = 0;
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}

			stmt.executeBatch();
			stmt.clearBatch();
			System.out.println("SlopeAspectWriter: elevation and slope saved");

			newgrid = rt.calculateAspect(elev);
			for (int id : ids) {
				ArrayList<ShapeObject> all = sfr.getObjectByID(id);
				ArrayList<Double> cells = new ArrayList<Double>();
				for (ShapeObject all1 : all) {
					cells.addAll(rt.getAllRasterValuesInPolygon(all1, newgrid));
				}
				double sin_sum = 0.0;
				double cos_sum = 0.0;
				double cellcount = 0.0;
				for (Double cell : cells) {
					if (cell != elev.nodatavalue) {
						sin_sum += Math.sin(Math.toRadians(cell));
						cos_sum += Math.cos(Math.toRadians(cell));
						cellcount++;
					}
				}

				double slp_avg = (Math.toDegrees(Math.atan2(sin_sum, cos_sum)) + 360.0) % 360.0;
				// Same empty-stand guard as the weighted path, because atan2 of two zero sums
				// gives 0.
				if (cellcount == 0.0) {
					slp_avg = Double.NaN;
				}

				if (Double.isNaN(slp_avg)) {
					slp_avg = -9999;
				}

				stmt.addBatch("UPDATE gis_slp_asp SET aspect_avg=" + slp_avg + " WHERE id=" + id);
				count++;
				if (count == 500) {
					count = 0;
					stmt.executeBatch();
					stmt.clearBatch();
				}
			}
			stmt.executeBatch();
			stmt.clearBatch();
			System.out.println("SlopeAspectWriter: aspect saved");
		}
	}
}
