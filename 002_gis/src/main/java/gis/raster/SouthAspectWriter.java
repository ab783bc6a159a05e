/*
 * Computes, for each stand, the weighted mean of the aspect values that fall within a configurable
 * range, plus the ratio of that filtered weight to the stand's summed polygon area. It writes one
 * row per id to gis_south_asp_highres in batches of 500 from a thread. run only calls the weighted
 * path. The aspect grid is derived once from the elevation grid, and the values from each stand's
 * parts are pooled before dividing.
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

public class SouthAspectWriter  extends Thread { 
	private final String path_ascii;
	private final BasicQueries bq;
	private final MapRenderer sfr;
	private final ArrayList<Integer> ids;

	private double percdone;

	/**
	 * Inclusive aspect bounds used by getWeightMean; they are public, so callers can change them
	 * before starting the thread.
	 */
	public double mina = 112;
	public double maxa = 300;
	
	public SouthAspectWriter(BasicQueries q, String elev_path, MapRenderer sr, ArrayList<Integer> ids) {
		this.sfr = sr;
		this.bq = q;
		this.ids = ids;
		this.path_ascii = elev_path;
	}

	@Override
	public void run() {
		try {
			this.writeSlopeAndAscpectToDBHighres();
		}
		catch (SQLException ex) {
			Logger.getLogger(SouthAspectWriter.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	private void getWeightMean(double[] weight_value, ShapeObject o, GridASCII grid, RasterTools rt, PolyConverter pc, double minv, double maxv) {
		ArrayList<double[] > rasterv = rt.getAllRasterValuesInPolygonHighRes(o, grid, pc);
		double avg = 0.0;
		double weight = 0.0;
		for (double[] rasterv1 : rasterv) {
			double val = rasterv1[1];
			// Values outside [minv, maxv] add neither weight nor value, so they also lower the
			// area ratio.
			if (val>=minv && val<=maxv){avg += (rasterv1[0] * val);
				weight += rasterv1[0];}
		}
		weight_value[0] = weight;
		weight_value[1] = avg;
	}
	
	
	public void writeSlopeAndAscpectToDBHighres() throws SQLException {
		this.percdone = 0.0;

		GridASCII elev = new GridASCII(this.path_ascii, true);
		System.out.println("SlopeAspectWriter: elevation grid done");
		RasterTools rt = new RasterTools();
		PolyConverter pc = new PolyConverter();

		GridASCII newgrid = rt.calculateAspect(elev);
		System.out.println("SlopeAspectWriter: aspect grid done");

		// Emptying rather than dropping keeps the table and its id index on a rerun.
		if (bq.existsTable("gis_south_asp_highres")) {
			bq.executeSQL("DELETE FROM gis_south_asp_highres");
		} else {
			bq.makeTable("gis_south_asp_highres", "id INT, south_asp_avg FLOAT, south_asp_perc FLOAT");
			bq.createSimpleIndex("gis_south_asp_highres", "id");
		}
		System.out.println("SlopeAspectWriter: table operations done");

		try (Statement stmt = bq.dbcon.createStatement()) {
			int count = 0;

			double[] weight_value = new double[2];
			//save average south aspect and its area share for stand
			for (int id : ids) {
				ArrayList<ShapeObject> all = sfr.getObjectByID(id);

				double a_avg = 0.0;
				double weight = 0.0;
				double sum_area = 0.0;
				
				for (ShapeObject all1 : all){
					getWeightMean(weight_value, all1, newgrid, rt, pc,mina,maxa);
					weight += weight_value[0];
					a_avg += weight_value[1];
					sum_area+=all1.getArea();
				}
				// When no value falls in range this is 0/0 = NaN, which is stored below as -9999.
				a_avg /= weight;

				
				if (Double.isNaN(a_avg)) {
					a_avg = -9999;
				}
				
				// Ratio of in-range weight to summed polygon area; a stand with zero area gets 0
				// rather than a division by zero.
				if (sum_area==0){weight=0;}else{weight/=sum_area;}
				
				if (Double.isNaN(weight)) {
					weight = -9999;
				}				
				
				stmt.addBatch("INSERT INTO gis_south_asp_highres (id, south_asp_avg, south_asp_perc) VALUES("
						+ id + ", " + a_avg + ", " + weight + ")");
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
			System.out.println("SouthAspectWriter: aspect saved");
	}
}
}
