/*
 * For each stand id, sums the weight of every distinct raster value found in the stand's polygons
 * and writes one row per id and value, showing how much of the stand each grid value covers. The
 * table name is built from the grid's string form with dots removed, so each source grid gets its
 * own table, which is emptied on a rerun. Rows are sent from the thread's run in batches of 500.
 */
package gis.raster;

import Database.BasicQueries;

import gis.ClippingTools.PolyConverter;
import gis.map.MapRenderer;
import gis.shapefile.ShapeObject;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandGroupedGridValuesWriter extends Thread { 
        private final String path_ascii;
	private final BasicQueries bq;
	private final MapRenderer sfr;
	private final ArrayList<Integer> ids;
        private double percdone;

	public StandGroupedGridValuesWriter(BasicQueries q, String grid_path, MapRenderer sr, ArrayList<Integer> ids){
            this.sfr = sr;
                this.bq = q;
                this.ids=ids;
                this.path_ascii=grid_path;
	}
	
	@Override
	public void run(){
		try {
			this.writeMeansDBHighres();
		} catch (SQLException ex) {
			Logger.getLogger(StandGroupedGridValuesWriter.class.getName()).log(Level.SEVERE, null, ex);
		}

	}
	
	public void writeMeansDBHighres() throws SQLException{
	
	       this.percdone=0.0;

               GridASCII elev = new GridASCII(this.path_ascii, true);
               System.out.println("Writer: source grid done"); 
               RasterTools rt = new RasterTools();
               PolyConverter pc = new PolyConverter();

               String name = "gis_grouped_" + elev.toString().replace(".", "") + "_highres";
               
               if (bq.existsTable(name)) {
                       bq.executeSQL("DELETE FROM " +name);
               }
               else{
                       bq.makeTable(name, "id INT, grid_val FLOAT, area FLOAT");
                       bq.createSimpleIndex(name, "id");
               }
       	System.out.println("Writer: table operations done");

                 try(Statement cn = bq.dbcon.createStatement()){
                        int count=0;

	       	// One map is reused and cleared for each id. Keys are exact double values, so values
	       	// that differ in the last bit form separate groups.
	       	HashMap<Double, Double> groupedvals = new HashMap<Double, Double>();
		for(int id: ids){
            ArrayList<ShapeObject> all = sfr.getObjectByID(id);
	    groupedvals.clear();
	    for(ShapeObject o : all){
		ArrayList<double[]> rasterv = rt.getAllRasterValuesInPolygonHighRes(o, elev, pc);
		for (double[] rasterv1 : rasterv) {
		    double area = rasterv1[0];
		    double val = rasterv1[1];
		    if (groupedvals.containsKey(val)){
			area += groupedvals.get(val);
		    }
		    // Accumulates weight per value: value 3.0 seen with weights 0.4 and 0.6 becomes one
		    // entry, 3.0 -> 1.0.
		    groupedvals.put(val, area);
		}
            }
	    // Row order follows HashMap iteration and is not sorted by value.
	    for (Iterator<Double> it = groupedvals.keySet().iterator(); it.hasNext();) {
		double key = it.next();
		double aval = groupedvals.get(key);
		cn.addBatch("INSERT INTO " + name + " (id, grid_val, area) VALUES(" + id + ", "
                                        + key + ", "+  aval + ")");
		count++;
		if (count == 500) {
                    // Adds 500/ids.size() for each 500 rows, although one id can yield several
                    // rows.
                    this.percdone += 500/(double)ids.size();
                    System.out.println("done: " + percdone); 
		    count = 0;
		    cn.executeBatch();
		    cn.clearBatch();
		}
	    }
		}
		
		 cn.executeBatch();
		 cn.clearBatch();
                System.out.println("done: 1.0");
		System.out.println("Writer: means saved");
	}					
}
        
}
