/*
 * Writes the weighted mean of a grid's values for each stand into a table named after the grid,
 * one row per stand, in batches of 500 from a thread. Stands come either from a given id list,
 * where each id pools all shape objects returned for it, or from every shape object in the
 * renderer's main shapefile, with the id read from that object's record. The constructor selects
 * the mode by setting ids or leaving it null, and writeMeansDBHighres branches on that null.
 */
package gis.raster;

import Database.BasicQueries;

import gis.ClippingTools.PolyConverter;
import gis.map.MapRenderer;
import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StandMeanWriter  extends Thread { 
        private final String path_ascii;
	private final BasicQueries bq;
	private final MapRenderer sfr;
	private final ArrayList<Integer> ids;
        private double percdone;

	/**
	 * When ids_from_shape is true, the passed list is ignored and ids stays null; the id column's
	 * name is only printed.
	 */
	public StandMeanWriter(BasicQueries q, String grid_path, MapRenderer sr, ArrayList<Integer> ids, boolean ids_from_shape){
            this.sfr = sr;
                this.bq = q;
		if (!ids_from_shape){
                    this.ids=ids;
		} else {
		    int idcol = sfr.getMainShapeFileObj().idcol;
		    this.ids = null;
		    Shapefile sf = sfr.getMainShapeFileObj().shp;
		    String name = sf.getTableDescription().getTableDescriptor(idcol).getName();
		    System.out.println("using shape file ids: "+idcol+" "+name);
		}
                this.path_ascii=grid_path;
	}
	
	@Override
	public void run(){
		try {
			this.writeMeansDBHighres();
		} catch (SQLException ex) {
			Logger.getLogger(StandMeanWriter.class.getName()).log(Level.SEVERE, null, ex);
		}

	}
	/**
	 * Fills weight_value with the summed weight at index 0 and the weighted value sum at index 1
	 * for one polygon. Division is left to the caller so that parts can be pooled.
	 */
	private void getWeightMean(double[] weight_value, ShapeObject o, GridASCII grid, RasterTools rt, PolyConverter pc){
	    ArrayList<double[] > rasterv = rt.getAllRasterValuesInPolygonHighRes(o, grid, pc);
	    double avg = 0.0;
	    double weight = 0.0;
	    for (double[] rasterv1 : rasterv) {
		double val = rasterv1[1];
		avg += (rasterv1[0] * val);
		weight += rasterv1[0];
	    }
            weight_value[0] = weight;
            weight_value[1] = avg;
        }
	
	public void writeMeansDBHighres() throws SQLException{
	
	       this.percdone=0.0;

               GridASCII elev = new GridASCII(this.path_ascii, true);
               System.out.println("Writer: source grid done"); 
               RasterTools rt = new RasterTools();
               PolyConverter pc = new PolyConverter();

               String name = "gis_" + elev.toString().replace(".", "") + "_highres";
               
               if (bq.existsTable(name)) {
                       bq.executeSQL("DELETE FROM " +name);
               }
               else{
                       bq.makeTable(name, "id INT, grid_avg FLOAT");
                       bq.createSimpleIndex(name, "id");
               }
       	System.out.println("Writer: table operations done");

                 try(Statement cn = bq.dbcon.createStatement()){
                        int count=0;

               double[] weight_value = new double[2];
	       Shapefile sf = sfr.getMainShapeFileObj().shp;
	       int idcol = sfr.getMainShapeFileObj().idcol;
	       // Loop bound: the list size or the shapefile's object count, also used as the divisor
	       // for progress.
	       int nids; 
	       if (ids != null){
	           nids= ids.size();
	       } else {
		   nids = sfr.getMainShapeFileObj().shp.getShapeObjectCount();
	       }
	       for(int i=0; i < nids; i++){
		   double a_avg = 0.0;
		   double weight = 0.0;
		   int id ;
		   if (ids != null){
		       id = ids.get(i);
		       ArrayList<ShapeObject> all = sfr.getObjectByID(id);
		       for(ShapeObject o : all){
			   getWeightMean(weight_value, o, elev, rt, pc);
			   weight += weight_value[0];
			   a_avg += weight_value[1];
		       }
		   } else{
		       // Shapefile mode treats each shape object on its own, so two objects with the same
		       // id give two rows.
		       ShapeObject one = sf.getShapeObject(i);
		       String rec = one.getRecord().getField(idcol).getValue();
		       // The id field must parse as an int; otherwise NumberFormatException is thrown, and
		       // run's catch for SQLException does not handle it.
		       id = Integer.parseInt(rec);
		       getWeightMean(weight_value, one, elev, rt, pc);
		       weight += weight_value[0];
		       a_avg += weight_value[1];
		   }
		   // Pooled weighted mean; a weight of 0 gives 0/0 = NaN, which is stored as -9999.
		   a_avg /= weight;
                        
		   if (Double.isNaN(a_avg)) {
		       a_avg = -9999;
		   }

		   cn.addBatch("INSERT INTO " + name + " (id, grid_avg) VALUES(" + id + ", "
                                        + a_avg + ")");
		   count++;
		   if (count == 500) {
		       this.percdone += 500/(double)nids;
		       System.out.println("done: " + percdone); 
                            count = 0;
		       cn.executeBatch();
		       cn.clearBatch();
		   }
               }
		
		 cn.executeBatch();
		 cn.clearBatch();
                System.out.println("done: 1.0");
		System.out.println("Writer: means saved");
	}					
}
        
}
