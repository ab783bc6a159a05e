/*
 * Predicts storm damage risk for each raster cell by passing terrain exposure values, stand
 * diameter and height, and a soil wetness class to a model run in an embedded R engine through
 * JRI. predictMap covers a whole region: it loads four exposure grids and a water grid, then loads
 * or builds an id grid that links cells to polygon ids. When it builds that grid, worker threads
 * claim rows through the synchronized getNextRow and addRow, which share the idgrid and rowindex
 * fields. predictStand clips the exposure grids to one stand polygon and uses that stand's values
 * for every cell. Both load the mgcv library and, when a model path is set, the model before any
 * predict call.
 */
package Storm;

import TeldaNo.TeldaNo_2;

import gis.raster.GridASCII;
import gis.raster.RasterTools;
import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

import treegross.base.Stand;

public class StormRisk {
    /**
     * Species codes that predictMap's switch compares against its species argument; predictStand
     * uses numeric code ranges instead.
     */
    public final int BUEI = 1;
    public final int ALHALN = 2;
    public final int FI = 3;
    public final int TADGL = 4;
    public final int KILAE = 5;
    /**
     * Path to the model file; backslashes are doubled before it reaches rf.loadModel.
     */
    private String model;
    private final TeldaNo_2 rf;
    /**
     * Id grid shared by createIDGridParallel, the worker threads and predictMap; predictMap
     * replaces it each time it runs.
     */
    private GridASCII idgrid;
    /**
     * Row cursor for the worker threads; createIDGridParallel resets it to -1 so the first claimed
     * row is 0.
     */
    private int rowindex;
    
    
    public StormRisk(String modelpath,TeldaNo_2 ri){
        model = modelpath;
        rf = ri;
    }

    public void setModel(String model) {
        this.model = model;
    }
    
    /**
     * Single-threaded variant that returns a filled copy of mask and leaves the idgrid field
     * untouched.
     */
    public GridASCII createIDGrid(GridASCII mask,Shapefile shp,int idcol){
        GridASCII result = mask.clone();
        RasterTools rt = new RasterTools();
        rt.fillRasterWithShpData(shp, idcol, result, true, null, false, false);
        return result;
    }
    
    /**
     * Synchronized so that each row index goes to exactly one thread. The cursor is incremented
     * before the bound check, so once it passes the last row every later call also returns -1.
     */
    private synchronized int getNextRow(){
        rowindex++;
        if(rowindex>=idgrid.getNRows()){
            return -1;
        }
        return rowindex;
    }
    
    /**
     * Writes a finished row into the shared grid under the same lock as getNextRow.
     */
    private synchronized void addRow(int index,double[] row){
        idgrid.setRow(index, row);
    }
    
    public void createIDGridParallel(GridASCII mask,String shpp,int idcol,int nthreads) throws IOException{
        // The mask is cloned so that threads overwrite rows of a copy; rowindex must be reset
        // before any thread starts.
        idgrid = mask.clone();
        rowindex = -1;
        RTThread[] allt = new RTThread[nthreads];
        for (int i = 0; i < nthreads; i++){
            // Each thread gets its own Shapefile object opened from shpp, and all threads read the
            // same mask.
            allt[i] = new RTThread(new Shapefile(shpp),idcol,mask);
            allt[i].start();
        }
        // Joining every thread ensures all rows are written before min and max are recomputed; an
        // interrupted join is logged and the loop moves to the next thread.
        for (int i = 0; i < nthreads; i++) {
            try {
                allt[i].join();
            } catch (InterruptedException ex) {
                Logger.getLogger(StormRisk.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        idgrid.recomputeMInMax();
        System.out.println(idgrid.describe());
    }
    
    /**
     * predicts storm risk for a grid
     * @param grid_topex1
     * @param grid_topex2
     * @param grid_topex3
     * @param grid_topex4
     * @param grid_water
     * @param species
     * @param dgmap map containing the dominant diameters for each cell (it is 
     * a map with id as key and diameter as value)
     * @param hgmap map containing the dominant heights for each cell (it is 
     * a map with id as key and height as value)
     * @param shp
     * @param idcol
     * @param saveidgrid
     * @param nthreads
     */
    public GridASCII predictMap(String grid_topex1,String grid_topex2,String grid_topex3,String grid_topex4,String grid_water,int species,
            HashMap<Integer,Double> dgmap,HashMap<Integer,Double> hgmap,String shp,int idcol,boolean saveidgrid,int nthreads){
        try {
            System.out.println("predicting storm risk...");
            System.out.println("\t1. loading grids...");
            GridASCII top_1 = new GridASCII(grid_topex1, true);
            GridASCII top_2 = new GridASCII(grid_topex2, true);
            GridASCII top_3 = new GridASCII(grid_topex3, true);
            GridASCII top_4 = new GridASCII(grid_topex4, true);
            //load water map
            GridASCII water = new GridASCII(grid_water,true);
            //load id grid if existing
            File f = new File(grid_water).getAbsoluteFile();
            String p = f.getParent();
            String s = System.getProperty("file.separator");
            // Appends a separator only when the parent path lacks one, so the file name is never
            // glued to the directory name.
            if(!p.endsWith(s)){
                p += s;
            }
            p += "id.asc";
            if(new File(p).exists()){
                System.out.println("\t2. loading id grid...");
                idgrid = new GridASCII(p,true);
            }else{
                System.out.println("\t2. making id grid...");
                // The water grid serves as the mask, so a newly built id grid has the water grid's
                // extent and cell size.
                createIDGridParallel(water, shp, idcol, nthreads);
                if(saveidgrid){
                    idgrid.saveASCIIInt(p);
                }
            }
            // The result starts as a copy of the id grid, so it has the same shape and nodata
            // value; every cell is overwritten below.
            GridASCII result = this.idgrid.clone();
            System.out.println("\t3. loading library...");
            rf.loadLibrary("mgcv");
            System.out.println("\t4. loading model...");
            // Returning here happens after the id grid has already been loaded or built.
            if(model == null){
                return null;
            }
            // The regex matches one backslash and the replacement writes two, so a\b becomes a\\b.
            String escapedModel = model.replaceAll("\\\\", "\\\\\\\\");
            rf.loadModel(escapedModel);
            System.out.println("\t5. predicting risk...");
            Rengine r = rf.getEngine();
            //create empty data frame with all necessary rows and cols
            r.eval("data<- as.data.frame(matrix(nrow=1,ncol=10))");
            r.eval("colnames(data)<-c('BAGRG','BHD99','H99','sum_TOPEX1000_22_19','sum_TOPEX1000_1_4','sum_TOPEX1000_14_27',"
                    + "'sum_TOPEX1000_9_32', 'RW','HW', 'WAS_Grupp')");
            //create expression to fill the data frame with all needed values
            String bagr = "'BUEI'";
             // Any species value other than the five constants keeps the 'BUEI' default.
             switch (species) {
                case BUEI:
                    bagr = "'BUEI'";
                    break;
                case ALHALN:
                    bagr = "'ALHALN'";
                    break;
                case FI:
                    bagr = "'FI'";
                    break;
                case KILAE:
                    bagr = "'KILAE'";
                    break;
                case TADGL:
                    bagr = "'TADGL'";
                    break;
            }
            double bhd,h,x,y,t1,t2,t3,t4;
            REXP exp;
            String fill;
            // Fixed coordinates used as RW and HW for every cell.
            x = 3.46E6;
            y = 5.38E6;
            //define values for vernaessungsgrad
            int w;
            String wg;
            // Water grid codes 0 to 3 map to these labels; any other code falls back to w2.
            String w1 = "'Anicht_vernaessend'";
            String w2 = "'nicht_oder_wenig_vernaessend'";
            String w3 = "'vernaessend'";
            String w0 = "'Grundwassereinfluss'";
            for(int i = 0; i<result.getNRows();i++){
                for (int j = 0; j < result.getNCols(); j++) {
                    // A cell is predicted only when both the id grid and the first exposure grid
                    // have data there; the other grids are indexed with the same i and j and are
                    // not checked.
                    if(this.idgrid.getRaster()[i][j] != this.idgrid.getNoDataValue() && (top_1.getRaster()[i][j]!= top_1.getNoDataValue())){
                        t1 = top_1.getRaster()[i][j];
                        t2 = top_2.getRaster()[i][j];
                        t3 = top_3.getRaster()[i][j];
                        t4 = top_4.getRaster()[i][j];
                        w = (int)water.getRaster()[i][j];
                        //scale top values
                        t1 *= 10d;
                        t2 *= 10d;
                        t3 *= 10d;
                        t4 *= 10d;
                        //get BHD and H
                        int id = (int)this.idgrid.getRaster()[i][j];
                        Double h1 = hgmap.get(id);
                        Double d = dgmap.get(id);
                        // A cell whose id is missing from either map gets nodata instead of a
                        // prediction.
                        if(h1 == null ||d == null){
                            result.setValueAt(result.getNoDataValue(), i, j);
                        }else{
                            bhd = d;
                            h = h1;
                            //set wg
                            switch(w){
                                case 0: wg = w0;break;
                                case 1: wg = w1;break;
                                case 2: wg = w2;break;
                                case 3: wg = w3;break;
                                default: wg = w2;break;
                            }
                            // Values are inserted as Java double strings, so 3.46E6 appears as
                            // 3460000.0 in the R expression.
                            fill = "data<-fill_data("+bagr+","+bhd+","+h+","+t1+","+t2+","+t3+","+t4+","+x+","+y+","+wg+",data)";
                            r.eval(fill);
                            // For FI (3) the prediction has two stages: the general model's link
                            // value is stored in the data frame, and the FI-specific model then
                            // gives the response. All other species use the general model's
                            // response directly.
                            if(species==3){
                                r.eval("data$fit.sturm.choose.k170<-predict(sturm.choose.k170_all, newdata=data,type='link')");
                                exp = r.eval("predict(sturm_sto.choose.k170_FI, newdata=data,type='response')");
                            }else{
                                exp = r.eval("predict(sturm.choose.k170_all, newdata=data,type='response')");
                            }
                            result.setValueAt(exp.asDouble(),i, j);
                        }
                    }else{
                        result.setValueAt(result.getNoDataValue(),i, j);
                    }
                }
                // Progress as a fraction of rows done, for example after row index 49 of 100 it
                // prints 0.5.
                double perc = (i+1d)/result.getNRows();
                System.out.println("\tpredicting storm "+perc+" done");
            }
            System.out.println("predicting storm risc done");
            result.recomputeMInMax();
            return result;
        } catch (IOException ex) {
            Logger.getLogger(StormRisk.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    /**
     * Builds the four exposure grid paths as topexpath, a separator, then top_to_dist_1 to
     * top_to_dist_4.
     */
    public GridASCII predictStand(ShapeObject sb, Stand st, String topexpath,int species){
        String s= System.getProperty("file.separator");
        String t1 = topexpath+s+"top_to_dist_1";
        String t2 = topexpath+s+"top_to_dist_2";
        String t3 = topexpath+s+"top_to_dist_3";
        String t4 = topexpath+s+"top_to_dist_4";
        return predictStand(sb, st, t1, t2, t3, t4, species);
    }
    
    public GridASCII predictStand(ShapeObject sb, Stand st, String t1,String t2,String t3,String t4,int species){
        RasterTools rt = new RasterTools();
        // Each grid is loaded in full and cut to the stand's bounding box; result and top_1 cover
        // the same window, so cell indices line up.
        GridASCII result = rt.getNewGridByBounds(new GridASCII(t1,true), sb.getBoundingBox());
        GridASCII top_1 = rt.getNewGridByBounds(new GridASCII(t1,true), sb.getBoundingBox());
        GridASCII top_2 = rt.getNewGridByBounds(new GridASCII(t2,true),sb.getBoundingBox());
        GridASCII top_3 = rt.getNewGridByBounds(new GridASCII(t3,true), sb.getBoundingBox());
        GridASCII top_4 = rt.getNewGridByBounds(new GridASCII(t4,true), sb.getBoundingBox());
        System.out.println("predicting storm risc... (" + rf.getRVersion() + ")");
        rf.loadLibrary("mgcv");
        // With no model path set, no model is loaded, and the predict calls use whatever model
        // objects the R session already holds.
        if(model != null){
            String escapedModel = model.replaceAll("\\\\", "\\\\\\\\");
            rf.loadModel(escapedModel);
        }
        Rengine r = rf.getEngine();
        //create expression to fill the data frame with all needed values
        String bagr = "'BUEI'";
        // Species code ranges: below 300 BUEI, 300 to 499 ALHALN, 500 to 599 FI, 600 to 699 TADGL,
        // 700 and above KILAE; for example, 511 gives FI.
        if(species < 300){bagr = "'BUEI'";}
        if(species >= 300 && species < 500){bagr = "'ALHALN'";}
        if(species >= 500 && species < 600){bagr = "'FI'";}
        if(species >= 600 && species < 700){bagr = "'TADGL'";}
        if(species >= 700){bagr = "'KILAE'";}
        //search for special species
        int spindex = 0;
        for(int i = 0;i<st.nspecies;i++){
            if(st.sp[i].code == species){
                spindex = i;
            }
        }
        // The stand's d100 and h100 serve as BHD99 and H99 for every cell.
        double bhd = st.sp[spindex].d100;
        double h = st.sp[spindex].h100;
        REXP exp;
        // Coordinates and wetness class are the same for every cell of the stand.
        double x = 3.44E6;
        double y = 5.400E6;
        //define value for vernaessungsgrad
        String wg = "'vernaessend'";
        // Half a cell, so the four corner tests lie on the cell's corners; for example, cell size
        // 10 gives offsets of plus or minus 5.
        double hs = result.getCellSize()*0.5;
        for(int i = 0; i<result.getNRows();i++){
            for (int j = 0; j < result.getNCols(); j++) {
                double midy = result.getMidYOfRow(i);
                double midx = result.getMidXOfCol(j);
                // Because && binds tighter than ||, a cell is skipped when its centre and all four
                // corners are outside the polygon, or when top_1 has no data there.
                if(!sb.isPointInPolygon(midx, midy)&& !sb.isPointInPolygon(midx+hs, midy+hs)
                        && !sb.isPointInPolygon(midx-hs, midy-hs)&& !sb.isPointInPolygon(midx+hs, midy-hs)
                        && !sb.isPointInPolygon(midx-hs, midy+hs) || top_1.getRaster()[i][j] == top_1.getNoDataValue()){
                    result.setValueAt(result.getNoDataValue(), i, j);
                }else{
                    double tv1 = top_1.getRaster()[i][j];
                    double tv2 = top_2.getRaster()[i][j];
                    double tv3 = top_3.getRaster()[i][j];
                    double tv4 = top_4.getRaster()[i][j];
                    //scale top values
                    tv1 *= 10d;
                    tv2 *= 10d;
                    tv3 *= 10d;
                    tv4 *= 10d;
                    // Here the data frame is rebuilt for every cell and each column is set by its
                    // own eval call.
                    r.eval("data<- as.data.frame(matrix(nrow=1,ncol=10))");
                    r.eval("colnames(data)<-c('BAGRG','BHD99','H99','sum_TOPEX1000_22_19','sum_TOPEX1000_1_4','sum_TOPEX1000_14_27',"
                            + "'sum_TOPEX1000_9_32', 'RW','HW', 'WAS_Grupp')");
                    r.eval("data$BAGRG<- "+bagr);
                    r.eval("data$BAGRG<- as.factor(data$BAGR)");
                    r.eval("data$BHD99<- "+bhd);
                    r.eval("data$H99<- "+h);
                    r.eval("data$sum_TOPEX1000_22_19<- "+tv1);
                    r.eval("data$sum_TOPEX1000_1_4<- "+tv2);
                    r.eval("data$sum_TOPEX1000_14_27<- "+tv3);
                    r.eval("data$sum_TOPEX1000_9_32<- "+tv4);
                    r.eval("data$RW<- "+x);
                    r.eval("data$HW<- "+y);
                    r.eval("data$WAS_Grupp<- "+wg);
                    r.eval("data$WAS_Grupp<- as.factor(data$WAS_Grupp)");
                    // Uses the same two-stage prediction as predictMap, but selects it by the FI
                    // code range instead of the value 3.
                    if(species>=500 && species < 600){
                        r.eval("data$fit.sturm.choose.k170<-predict(sturm.choose.k170_all, newdata=data,type='link')");
                        exp = r.eval("predict(sturm_sto.choose.k170_FI, newdata=data,type='response')");
                    }else{
                        exp = r.eval("predict(sturm.choose.k170_all, newdata=data,type='response')");
                    }
                    result.setValueAt(exp.asDouble(),i, j);
                }
            }
        }
        result.recomputeMInMax();
        return result;
    }
    
    /**
     * Worker thread that fills rows of the shared id grid from one polygon column.
     */
    private class RTThread extends Thread{

        private final Shapefile shp;
        private final int idcol;
        private final RasterTools rt = new RasterTools();
        private final GridASCII mask;

        public RTThread(Shapefile shp,int idcol,GridASCII mask){
            this.shp = shp;
            // Runs in the constructor, so it completes before the thread starts reading the
            // shapefile.
            this.shp.determineColckwiseAndArea();
            this.idcol = idcol;
            this.mask = mask;
        }
        
        @Override
        public void run() {
            int rowindex;
            int ndv = mask.getNoDataValue();
            double x = mask.getX();
            double y = mask.getY();
            double cellsize = mask.getCellSize();
            int ncols = mask.getNCols();
            int nrows = this.mask.getNRows();
            double[] tresult;
            // The column index is turned into its field name once, before any row is filled.
            String valcol = shp.getTableDescription().getTableDescriptor(idcol).getName();
            // Loops until getNextRow reports no rows left; each row is computed without the lock
            // and written with it.
            while((rowindex = getNextRow())!=-1){
                tresult = rt.fillRasterRowWithShpData(shp, valcol, mask, rowindex, nrows, ncols, x, y, cellsize, ndv);
                addRow(rowindex, tresult);
            }
        }
        
    }
    
}
