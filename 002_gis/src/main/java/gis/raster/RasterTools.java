/*
 * Turns polygon shapefiles into cell grids (GridASCII) and derives new grids or single indices
 * from such grids. ShapeToRaster samples each cell centre against the polygons through
 * getValueFromPolygon or getValueFromPolygonValueMap. The result feeds calculateMix,
 * calculateMixKoef and calculateAggregation, which measure how mixed neighbouring values are.
 * Height grids feed calculateSlope, calculateAspect and the topex methods, which trace lines
 * across the grid through a ClippingTool that keeps its last clip result. The HighRes methods
 * intersect each cell square with polygon parts to get areas. Only percdone is shared state,
 * written by the two sequential topex loops.
 */
package gis.raster;

import Database.BasicQueries;

import gis.ClippingTools.Clip;
import gis.ClippingTools.ClippingTool;
import gis.ClippingTools.Poly;
import gis.ClippingTools.PolyConverter;
import gis.ClippingTools.PolyDefault;
import gis.shapefile.BoundingBox;
import gis.shapefile.InvalidFileException;
import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Apart from the public progress field, methods keep no state between calls; they read the
 * shapefiles, grids and lists passed in, and some write into a grid or list they are given.
 */
public class RasterTools {

    /**
     * Progress fraction from 0 to 1 for the sequential topex loops: each resets it to 0, raises it
     * per processed data cell and sets it to 1 at the end; the threaded topex variant does not
     * update it.
     */
    public double percdone = 0.0;

    /**
     * Builds a grid over the shapefile's extent by sampling each cell with the "centre or any
     * corner in polygon" test (method 1); a null dbvalues map takes the cell value straight from
     * the named column, otherwise the column is read as an integer id and looked up in the map.
     * Cells hit by no usable polygon get nodatav.
     */
    public GridASCII ShapeToRaster(Shapefile shp, String column, double cellsize, int nodatav, HashMap<Integer, Double> dbvalues) {
        shp.computeExtents();
        double diffx = shp.getMapExtendBox().getXMax() - shp.getMapExtendBox().getXMin();
        double diffy = shp.getMapExtendBox().getYMax() - shp.getMapExtendBox().getYMin();
        double x = shp.getMapExtendBox().getXMin();
        double y = shp.getMapExtendBox().getYMin();
        // Floor drops any partial cell at the right and top edge: an extent 105 wide with cellsize
        // 10 gives 10 columns, so the strip from xmin+100 to xmin+105 is not sampled.
        int ncols = (int) Math.floor(diffx / cellsize);
        int nrows = (int) Math.floor(diffy / cellsize);
        double[][] raster = new double[nrows][ncols];
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // Sampling starts at the centre of the lower-left cell and moves right along a row, then
        // up one cell per row.
        double cellmidx = x + cellsize * 0.5;
        double cellmidy = y + cellsize * 0.5;
        if (dbvalues == null) {
            // Rows run from the last index to 0 while the y centre rises, so row 0 holds the
            // northernmost cells and row nrows-1 the ones at ymin.
            for (int i = nrows - 1; i >= 0; i--) {
                for (int j = 0; j < ncols; j++) {
                    //compute new value
                    raster[i][j] = this.getValueFromPolygon(shp, cellmidx, cellmidy, column, nodatav, cellsize, 1);

                    // Nodata cells are left out of the range; if every cell is nodata, min stays
                    // positive infinity and max negative infinity in the returned grid.
                    if (raster[i][j] != nodatav) {
                        if (raster[i][j] > max) {
                            max = raster[i][j];
                        }
                        if (raster[i][j] < min) {
                            min = raster[i][j];
                        }
                    }
                    cellmidx += cellsize;
                }
                cellmidy += cellsize;
                // The x centre is reset so every row starts again at the left edge column.
                cellmidx = x + cellsize * 0.5;
            }
        } else {
            // Same scan as above, but each cell's id is mapped through dbvalues, so a polygon
            // whose id is missing from the map yields nodatav.
            for (int i = nrows - 1; i >= 0; i--) {
                for (int j = 0; j < ncols; j++) {
                    //compute new value
                    raster[i][j] = this.getValueFromPolygonValueMap(shp, cellmidx, cellmidy, column, nodatav, cellsize, 1, dbvalues);

                    if (raster[i][j] != nodatav) {
                        if (raster[i][j] > max) {
                            max = raster[i][j];
                        }
                        if (raster[i][j] < min) {
                            min = raster[i][j];
                        }
                    }
                    cellmidx += cellsize;
                }
                cellmidy += cellsize;
                cellmidx = x + cellsize * 0.5;
            }
        }

        System.out.println("raster done min: " + min + " max: " + max);
        // The returned grid is anchored at the extent's lower-left corner (xmin, ymin) with the
        // sampled min and max.
        return new GridASCII(ncols, nrows, x, y, min, max, raster, cellsize, nodatav);
    }

    /**
     * Returns the value field of the first type 5 shape object that passes the chosen test at (x,
     * y), parsed as double; method 0 tests the centre only, 1 the centre and the four cell
     * corners, 3 the bounds first and then the polygon. Any other method value, or no match,
     * returns nodatav.
     */
    private double getValueFromPolygon(Shapefile shp, double x, double y, String valuef, int nodatav, double cellsize, int method) {
        //using point in polygon
        //method 0 = point in polygon 
        //method 1 = at least 1/5 of the cell
        //method 3 = point in bounds, then point in polygon
        double a = cellsize * 0.5;

        // Objects are checked in the shapefile's order and the first hit returns, so where
        // polygons overlap the earlier object wins.
        Iterator itrShapeObjects = shp.getShapeObjects().iterator();
        while (itrShapeObjects.hasNext()) {
            ShapeObject obj = (ShapeObject) itrShapeObjects.next();
            if (obj.getType() == 5) {
                switch (method) {
                    case 0:
                        //is point in a polygon
                        if (obj.isPointInBoundsAndPolygon(x, y)) {
                            //will contain * if record is invalid
                            if (!obj.getRecord().getField(valuef).getValue().contains("*")) {
                                // A field holding "*" is skipped and the search goes on to the
                                // next object; any other non-numeric text makes parseDouble throw
                                // NumberFormatException.
                                double result = Double.parseDouble(obj.getRecord().getField(valuef).getValue());
                                return result;
                            }
                        }
                        break;
                    // With a = half the cell size, the points are the centre and the four corners,
                    // so a polygon touching only a cell's corner still claims it; e.g. cellsize 10
                    // at centre (5, 5) tests (5,5), (0,0), (0,10), (10,0) and (10,10).
                    case 1:
                        //is point in a polygon
                        if (obj.isPointInBoundsAndPolygon(x, y) || obj.isPointInBoundsAndPolygon(x - a, y - a)
                                || obj.isPointInBoundsAndPolygon(x - a, y + a) || obj.isPointInBoundsAndPolygon(x + a, y - a)
                                || obj.isPointInBoundsAndPolygon(x + a, y + a)) {
                            //will contain * if record is invalid
                            if (!obj.getRecord().getField(valuef).getValue().contains("*")) {
                                double result = Double.parseDouble(obj.getRecord().getField(valuef).getValue());
                                return result;
                            }
                        }
                        break;
                    // Case 3 splits the bounds check (zero tolerance) from the polygon test and
                    // looks only at the cell centre.
                    case 3:
                        //is point in a polygon
                        if (obj.isPointinBounds(x, y, 0.0) && obj.isPointInPolygon(x, y)) {
                            //will contain * if record is invalid
                            if (!obj.getRecord().getField(valuef).getValue().contains("*")) {
                                double result = Double.parseDouble(obj.getRecord().getField(valuef).getValue());
                                return result;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Nothing matched, so the int nodata value is widened to double and returned.
        return nodatav;
    }

    /**
     * True as soon as any type 5 object with a usable record at field index idfield contains the
     * centre or one of the four corners offset by hss (half the cell size).
     */
    private boolean isRasterInPolygon(Shapefile shp, double x, double y, double hss, int idfield) {
        //iterate trough shape objects
        Iterator itrShapeObjects = shp.getShapeObjects().iterator();
        while (itrShapeObjects.hasNext()) {
            ShapeObject obj = (ShapeObject) itrShapeObjects.next();
            //will contain * if record is invalid
            if (!obj.getRecord().getField(idfield).getValue().contains("*")) {
                // Here the "*" record check comes before the type check, unlike
                // getValueFromPolygon.
                if (obj.getType() == 5) {
                    if ((obj.isPointInBoundsAndPolygon(x, y) || obj.isPointInBoundsAndPolygon(x - hss, y - hss)
                            || obj.isPointInBoundsAndPolygon(x - hss, y + hss) || obj.isPointInBoundsAndPolygon(x + hss, y - hss)
                            || obj.isPointInBoundsAndPolygon(x + hss, y + hss))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like getValueFromPolygon with methods 0 and 1 only, but the field is parsed as an int id and
     * its value is taken from dbvalues; an object whose id is absent from the map is passed over
     * and the search continues.
     */
    private double getValueFromPolygonValueMap(Shapefile shp, double x, double y, String idf, int nodatav, double cellsize, int method, HashMap<Integer, Double> dbvalues) {
        //using point in polygon
        //method 0 = point in polygon 
        //method 1 = at least 1/5 of the cell
        double a = cellsize * 0.5;

        Iterator itrShapeObjects = shp.getShapeObjects().iterator();
        while (itrShapeObjects.hasNext()) {
            ShapeObject obj = (ShapeObject) itrShapeObjects.next();
            if (obj.getType() == 5) {
                switch (method) {
                    case 0:
                        //is point in a polygon
                        if (obj.isPointInBoundsAndPolygon(x, y)) {
                            //will contain * if record is invalid
                            if (!obj.getRecord().getField(idf).getValue().contains("*")) {
                                // Integer.parseInt throws NumberFormatException for decimals or
                                // text other than the "*" marker checked above.
                                int id = Integer.parseInt(obj.getRecord().getField(idf).getValue());
                                if (dbvalues.containsKey(id)) {
                                    return dbvalues.get(id);
                                }
                            }
                        }
                        break;
                    case 1:
                        //is point in a polygon
                        if (obj.isPointInBoundsAndPolygon(x, y) || obj.isPointInBoundsAndPolygon(x - a, y - a)
                                || obj.isPointInBoundsAndPolygon(x - a, y + a) || obj.isPointInBoundsAndPolygon(x + a, y - a)
                                || obj.isPointInBoundsAndPolygon(x + a, y + a)) {
                            //will contain * if record is invalid
                            if (!obj.getRecord().getField(idf).getValue().contains("*")) {
                                int id = Integer.parseInt(obj.getRecord().getField(idf).getValue());
                                if (dbvalues.containsKey(id)) {
                                    return dbvalues.get(id);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Returned both when no polygon matches and when every matching polygon's id is missing
        // from the map.
        return nodatav;
    }

    /**
     * For each data cell, computes the share of its existing 8 neighbours whose value differs from
     * the cell's own value; edge and corner cells have only 5 or 3 neighbours. Nodata neighbours
     * count as differing unless the cell itself holds the nodata value, which cannot happen here.
     */
    public GridASCII calculateMix(GridASCII grid) {
        int nrows = grid.getNRows();
        int ncols = grid.getNCols();
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double source[][] = grid.getRaster();
        double newraster[][] = new double[nrows][ncols];

        for (int i = nrows - 1; i >= 0; i--) {
            for (int j = 0; j < ncols; j++) {
                // Nodata cells stay nodata and do not enter min and max.
                if (source[i][j] != grid.nodatavalue) {
                    double ncount = 0;
                    double othercount = 0;
                    //first row
                    if (i > 0) {
                        //first cell
                        if (j > 0) {
                            ncount++;
                            if (source[i - 1][j - 1] != source[i][j]) {
                                othercount++;
                            }
                        }

                        //second cell
                        ncount++;
                        if (source[i - 1][j] != source[i][j]) {
                            othercount++;
                        }

                        //third cell
                        if (j < ncols - 1) {
                            ncount++;
                            if (source[i - 1][j + 1] != source[i][j]) {
                                othercount++;
                            }
                        }
                    }

                    //second row
                    //first cell
                    if (j > 0) {
                        ncount++;
                        if (source[i][j - 1] != source[i][j]) {
                            othercount++;
                        }

                    }
                    //third cell
                    if (j < ncols - 1) {
                        ncount++;
                        if (source[i][j + 1] != source[i][j]) {
                            othercount++;
                        }
                    }

                    //third row
                    if (i < nrows - 1) {
                        if (j > 0) {
                            ncount++;
                            if (source[i + 1][j - 1] != source[i][j]) {
                                othercount++;
                            }
                        }
                        ncount++;
                        if (source[i + 1][j] != source[i][j]) {
                            othercount++;
                        }
                        if (j < ncols - 1) {
                            ncount++;
                            if (source[i + 1][j + 1] != source[i][j]) {
                                othercount++;
                            }
                        }
                    }
                    // Example: a corner cell has ncount 3; if one neighbour differs the value is
                    // 1/3, about 0.333. An interior cell with 8 neighbours, 2 of them different,
                    // gets 0.25. The value is always between 0 and 1.
                    newraster[i][j] = othercount / ncount;
                    if (newraster[i][j] > max) {
                        max = newraster[i][j];
                    }

                    if (newraster[i][j] < min) {
                        min = newraster[i][j];
                    }
                } else {
                    newraster[i][j] = grid.nodatavalue;
                }
            }
        }
        // The mix grid keeps the source's origin, size, cell size and nodata value.
        return new GridASCII(ncols, nrows, grid.getX(), grid.getY(), min, max, newraster, grid.getCellSize(), grid.nodatavalue);
    }

    /**
     * Overwrites every cell of target: fillv where the cell centre or a corner lies in a usable
     * polygon, the target's nodata value everywhere else, so earlier contents are lost.
     */
    public void fillIfInShape(Shapefile shp, GridASCII target, double fillv, int idc) {
        int nr = target.getNRows();
        int nc = target.getNCols();
        double hss = target.getCellSize() * 0.5;
        for (int i = 0; i < nr; i++) {
            for (int j = 0; j < nc; j++) {
                // Cell centres come from the grid itself, so row index and y agree with the grid's
                // own row order.
                double midy = target.getMidYOfRow(i);
                double midx = target.getMidXOfCol(j);
                if (isRasterInPolygon(shp, midx, midy, hss, idc)) {
                    target.setValueAt(fillv, i, j);
                } else {
                    target.setValueAt(target.getNoDataValue(), i, j);
                }
            }
        }
    }

    /**
     * Slope in degrees from a 3x3 window with 1-2-1 weights (Horn's method); border rows and
     * columns, and nodata cells, become nodata.
     */
    public GridASCII calculateSlope(GridASCII heightmodel) {
        int nrows = heightmodel.getNRows();
        int ncols = heightmodel.getNCols();
        double source[][] = heightmodel.getRaster();
        double newraster[][] = new double[nrows][ncols];
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < nrows; i++) {
            for (int j = 0; j < ncols; j++) {
                // The index bounds keep all eight neighbour reads inside the array, which is why
                // the outermost ring is never computed.
                if (source[i][j] != heightmodel.nodatavalue && i > 0 && j > 0 && i < nrows - 1 && j < ncols - 1) {
                    // Neighbour names: za zb zc are the row above (left, middle, right), ze and zg
                    // the left and right cells, zi zj zk the row below; any neighbour equal to the
                    // nodata value is replaced by the centre height so it adds no gradient.
                    double zc = source[i - 1][j + 1];
                    double zg = source[i][j + 1];
                    double zk = source[i + 1][j + 1];
                    double za = source[i - 1][j - 1];
                    double ze = source[i][j - 1];
                    double zi = source[i + 1][j - 1];
                    double zb = source[i - 1][j];
                    double zj = source[i + 1][j];
                    //if borders - fill with nearest value
                    if ((zc - heightmodel.nodatavalue) == 0) {
                        zc = source[i][j];
                    }
                    if ((zg - heightmodel.nodatavalue) == 0) {
                        zg = source[i][j];
                    }
                    if ((zk - heightmodel.nodatavalue) == 0) {
                        zk = source[i][j];
                    }
                    if ((za - heightmodel.nodatavalue) == 0) {
                        za = source[i][j];
                    }
                    if ((ze - heightmodel.nodatavalue) == 0) {
                        ze = source[i][j];
                    }
                    if ((zi - heightmodel.nodatavalue) == 0) {
                        zi = source[i][j];
                    }
                    if ((zb - heightmodel.nodatavalue) == 0) {
                        zb = source[i][j];
                    }
                    if ((zj - heightmodel.nodatavalue) == 0) {
                        zj = source[i][j];
                    }
                    // Example: heights rising by 1 per column with cellsize 1 give
                    // (zc+2zg+zk)-(za+2ze+zi) = 4*2 = 8, so dx = 1, dy = 0, slope = atan(1) = 45
                    // degrees.
                    double dx = ((zc + 2.0 * zg + zk) - (za + 2.0 * ze + zi)) / (8.0 * heightmodel.getCellSize());
                    double dy = ((za + 2.0 * zb + zc) - (zi + 2.0 * zj + zk)) / (8.0 * heightmodel.getCellSize());
                    double slope = Math.sqrt(dx * dx + dy * dy);
                    // Gradient magnitude is turned into an angle, so a flat window gives 0 and the
                    // value stays below 90 degrees.
                    slope = Math.atan(slope);
                    slope = Math.toDegrees(slope);
                    newraster[i][j] = slope;
                    if (newraster[i][j] > max) {
                        max = newraster[i][j];
                    }

                    if (newraster[i][j] < min) {
                        min = newraster[i][j];
                    }
                } else {
                    newraster[i][j] = heightmodel.nodatavalue;
                }
            }
        }
        return new GridASCII(ncols, nrows, heightmodel.getX(), heightmodel.getY(), min, max, newraster, heightmodel.getCellSize(), heightmodel.nodatavalue);
    }

    /**
     * Aspect in degrees clockwise from north from the same 3x3 window as calculateSlope; border
     * cells, nodata cells and cells with dy of exactly 0 become nodata.
     */
    public GridASCII calculateAspect(GridASCII heightmodel) {
        int nrows = heightmodel.getNRows();
        int ncols = heightmodel.getNCols();
        double source[][] = heightmodel.getRaster();
        double newraster[][] = new double[nrows][ncols];
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < nrows; i++) {
            for (int j = 0; j < ncols; j++) {
                if (source[i][j] != heightmodel.nodatavalue && i > 0 && j > 0 && i < nrows - 1 && j < ncols - 1) {
                    double zc = source[i - 1][j + 1];
                    double zg = source[i][j + 1];
                    double zk = source[i + 1][j + 1];
                    double za = source[i - 1][j - 1];
                    double ze = source[i][j - 1];
                    double zi = source[i + 1][j - 1];
                    double zb = source[i - 1][j];
                    double zj = source[i + 1][j];
                    //if borders - fill with nearest value
                    if ((zc - heightmodel.nodatavalue) == 0) {
                        zc = source[i][j];
                    }
                    if ((zg - heightmodel.nodatavalue) == 0) {
                        zg = source[i][j];
                    }
                    if ((zk - heightmodel.nodatavalue) == 0) {
                        zk = source[i][j];
                    }
                    if ((za - heightmodel.nodatavalue) == 0) {
                        za = source[i][j];
                    }
                    if ((ze - heightmodel.nodatavalue) == 0) {
                        ze = source[i][j];
                    }
                    if ((zi - heightmodel.nodatavalue) == 0) {
                        zi = source[i][j];
                    }
                    if ((zb - heightmodel.nodatavalue) == 0) {
                        zb = source[i][j];
                    }
                    if ((zj - heightmodel.nodatavalue) == 0) {
                        zj = source[i][j];
                    }
                    // Dividing by cell size is left out because only the direction of the gradient
                    // matters for aspect; dy here is the lower row minus the upper row, the
                    // opposite sign to calculateSlope.
                    double dx = ((zc + 2.0 * zg + zk) - (za + 2.0 * ze + zi)) / 8.0;
                    double dy = ((zi + 2.0 * zj + zk) - (za + 2.0 * zb + zc)) / 8.0;
                    // 57.29578 is 180/pi, so this is atan2 in degrees, from -180 to 180.
                    double aspect = 57.29578 * Math.atan2(dy, -dx);
                    // Maps the angle onto a compass bearing: atan2 90 (dx 0, dy > 0, ground higher
                    // to the south) gives 0, north; -90 gives 90 - (-90) = 180; 180 gives 360 -
                    // 180 + 90 = 270; 0 gives 90.
                    if (aspect < 0) {
                        aspect = 90d - aspect;
                    } else if (aspect > 90) {
                        aspect = 360d - aspect + 90d;
                    } else {
                        aspect = 90d - aspect;
                    }
                    // Any cell with dy exactly 0 becomes nodata, including cells sloping purely
                    // east or west; min and max are updated after this, so they can include the
                    // nodata value.
                    if (dy == 0) {
                        aspect = heightmodel.getNoDataValue();
                    }

                    newraster[i][j] = aspect;
                    if (newraster[i][j] > max) {
                        max = newraster[i][j];
                    }

                    if (newraster[i][j] < min) {
                        min = newraster[i][j];
                    }
                } else {
                    newraster[i][j] = heightmodel.nodatavalue;
                }
            }
        }
        return new GridASCII(ncols, nrows, heightmodel.getX(), heightmodel.getY(), min, max, newraster, heightmodel.getCellSize(), heightmodel.nodatavalue);
    }

    /**
     * Topex to a given distance averaged over up to eight directions dir, dir+45, ..., dir+315,
     * where r[k] switches direction k on; r needs at least 8 entries. Runs on the calling thread
     * and updates percdone.
     */
    public GridASCII calculateTopexToDistance(GridASCII h, double dir, double dist, boolean[] r) {
        // The result grid gets the height grid's dimensions and raster passed in; every cell is
        // then set below, so each cell ends as either nodata or an average.
        GridASCII result = new GridASCII(h.getNCols(), h.getNRows(), h.getX(), h.getY(), 0, 0, h.getRaster(), h.getCellSize(), h.getNoDataValue());
        ClippingTool cp = new ClippingTool();
        double t1 = 0, t2 = 0, t3 = 0, t4 = 0, t5 = 0, t6 = 0, t7 = 0, t8 = 0;

        percdone = 0;
        // nr is the divisor of the average; unselected directions keep their 0 value and so add
        // nothing to the sum. With no direction selected nr is 0 and the division yields NaN or
        // infinity.
        int nr = 0; //number of radious to contribute to average
        for (int i = 0; i < 8; i++) {
            if (r[i]) {
                nr++;
            }
        }

        double counter = 0;
        double ntotal = h.getNCols() * h.getNRows();
        int outcount = 0;
        for (int i = 0; i < h.getNRows(); i++) {
            for (int j = 0; j < h.getNCols(); j++) {
                //skip no data values
                if ((h.getRaster()[i][j] - h.getNoDataValue()) == 0) {
                    result.setValueAt(h.getNoDataValue(), i, j);
                } else {
                    // Each selected direction traces its own line from the cell centre; all calls
                    // share one ClippingTool because they run one after another.
                    if (r[0]) {
                        t1 = this.calculateTopexToDistance(h, i, j, dir, dist, cp);
                    }
                    if (r[1]) {
                        t2 = this.calculateTopexToDistance(h, i, j, dir + 45, dist, cp);
                    }
                    if (r[2]) {
                        t3 = this.calculateTopexToDistance(h, i, j, dir + 90, dist, cp);
                    }
                    if (r[3]) {
                        t4 = this.calculateTopexToDistance(h, i, j, dir + 135, dist, cp);
                    }
                    if (r[4]) {
                        t5 = this.calculateTopexToDistance(h, i, j, dir + 180, dist, cp);
                    }
                    if (r[5]) {
                        t6 = this.calculateTopexToDistance(h, i, j, dir + 225, dist, cp);
                    }
                    if (r[6]) {
                        t7 = this.calculateTopexToDistance(h, i, j, dir + 270, dist, cp);
                    }
                    if (r[7]) {
                        t8 = this.calculateTopexToDistance(h, i, j, dir + 315, dist, cp);
                    }
                    // One selected direction without any valid cell along its line (NaN) makes the
                    // whole cell nodata instead of averaging the rest.
                    if (Double.isNaN(t1) || Double.isNaN(t2) || Double.isNaN(t3)
                            || Double.isNaN(t4) || Double.isNaN(t5) || Double.isNaN(t6)
                            || Double.isNaN(t7) || Double.isNaN(t8)) {
                        result.setValueAt(h.getNoDataValue(), i, j);
                    } else {
                        // Example: r selects directions 0 and 4 with results 3 and 5 degrees, nr =
                        // 2, so the cell gets (3 + 0 + 0 + 0 + 5 + 0 + 0 + 0) / 2 = 4.
                        result.setValueAt((t1 + t2 + t3 + t4 + t5 + t6 + t7 + t8) / nr, i, j);
                    }
                    counter++;
                    outcount++;
                    percdone = counter / ntotal;
                    if (outcount == 1000) {
                        outcount = 0;
                    }
                }
            }
        }
        percdone = 1;
        System.out.println("topex done");
        return result;
    }

    /**
     * Threaded variant of calculateTopexToDistance2RadSum: splits the rows into nthreads bands,
     * each worker writes only its own rows of result, and the method returns after all workers are
     * joined. nthreads must be at least 1, since 0 makes the row division throw
     * ArithmeticException.
     */
    public GridASCII calculateTopexToDistance2RadSumP(GridASCII h, double dir1, double dir2, double dist, boolean silent, int nthreads) {
        GridASCII result = new GridASCII(h.getNCols(), h.getNRows(), h.getX(), h.getY(), 0, 0, h.getRaster(), h.getCellSize(), h.getNoDataValue());
        if (!silent) {
            System.out.println("target grid initialized.");
        }
        //parallel run
        int npt = h.getNRows() / nthreads;
        // Example: 10 rows and 3 threads give npt = 3 and bands [0,3), [3,6), [6,10); the last
        // band takes the remainder. With one thread the loop is skipped, end stays 0 and the
        // single band is [0, nrows).
        int end = 0;

        Thread[] threads = new Thread[nthreads];
        for (int i = 0; i < nthreads - 1; i++) {
            int start = i * npt;
            end = start + npt;
            String name = "Thread_" + i + "_" + start + "_" + end;
            threads[i] = new Thread(this.getTopexRunable(name, h, result, start, end, dir1, dir2, dist));

        }
        // The last band starts where the loop's final band ended.
        int start = end; //end from prev. calc
        end = h.getNRows();
        String name = "Thread_" + (nthreads - 1) + "_" + start + "_" + end;
        threads[nthreads - 1] = new Thread(this.getTopexRunable(name, h, result, start, end, dir1, dir2, dist));


        // All threads are started before any join so the bands run at the same time.
        for (int i = 0; i < nthreads; i++) {
            threads[i].start();
        }

        // An interrupt while waiting is logged and the loop goes on to the next thread, so result
        // may be returned before every band is finished.
        for (int i = 0; i < nthreads; i++) {
            try {
                threads[i].join();
            } catch (InterruptedException ex) {
                Logger.getLogger(RasterTools.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (!silent) {
            System.out.println("all threads done.");
        }
        return result;
    }

    /**
     * Wraps the parameters in a Runnable that computes rows [start, end) of the two-direction
     * topex into result; the worker always prints its progress because it passes silent = false.
     */
    private Runnable getTopexRunable(final String threadn, final GridASCII h,
            final GridASCII result, final int start, final int end, final double d1, final double d2, final double distance) {

        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                double dir1 = d1;
                double dir2 = d2;
                double dist = distance;
                String n = threadn;
                int s = start;
                int e = end;
                GridASCII hm = h;
                GridASCII r = result;
                calculateTopexToDistance2RadSumPart(n, hm, r, s, e, dir1, dir2, dist, false);
            }
        };

        return runnable;
    }

    /**
     * Computes the summed two-direction topex for rows [start, end) only, writing nodata or t1 +
     * t2 into result; rows outside the band are not touched, which lets several workers fill one
     * grid.
     */
    private void calculateTopexToDistance2RadSumPart(String threadn, GridASCII h, GridASCII result, int start, int end, double dir1, double dir2, double dist, boolean silent) {
        if (!silent) {
            System.out.println(threadn + " (topex 2 distances) started...");
        }

        // A ClippingTool is created per call because calculateTopexToDistance reads the clipped
        // end point back from it after clipping, so workers sharing one tool would read each
        // other's results.
        ClippingTool cp = new ClippingTool();
        double counter = 0;
        double ntotal = (end - start);
        // Progress is printed every outn rows; with fewer than 200 rows in the band outn is 0 and
        // the >= test prints after every row.
        int outn = (int) ntotal / 200;
        int outcount = 0;



        for (int i = start; i < end; i++) {
            for (int j = 0; j < h.getNCols(); j++) {
                //skip no data values
                if ((h.getRaster()[i][j] - h.getNoDataValue()) == 0) {
                    result.setValueAt(h.getNoDataValue(), i, j);
                } else {

                    double t1 = this.calculateTopexToDistance(h, i, j, dir1, dist, cp);
                    double t2 = this.calculateTopexToDistance(h, i, j, dir2, dist, cp);
                    if (Double.isNaN(t1) || Double.isNaN(t2)) {
                        result.setValueAt(h.getNoDataValue(), i, j);
                    } else {
                        result.setValueAt((t1 + t2), i, j);
                    }
                }

            }
            counter++;
            outcount++;
            double percdone_t = counter / ntotal;
            if (outcount >= outn) {
                outcount = 0;
                if (!silent) {
                    System.out.println(threadn + "percentage done: " + (percdone_t * 100));
                }
            }
        }

        if (!silent) {
            System.out.println(threadn + "topex 2 distances done");
        }
    }

    /**
     * Single-thread topex summed over two directions dir1 and dir2; cells where either direction
     * has no valid cell become nodata. Updates percdone as it goes.
     */
    public GridASCII calculateTopexToDistance2RadSum(GridASCII h, double dir1, double dir2, double dist, boolean silent) {
        if (!silent) {
            System.out.println("topex 2 distances started...");
        }
        GridASCII result = new GridASCII(h.getNCols(), h.getNRows(), h.getX(), h.getY(), 0, 0, h.getRaster(), h.getCellSize(), h.getNoDataValue());
        if (!silent) {
            System.out.println("target grid initialized.");
        }
        ClippingTool cp = new ClippingTool();
        // Progress is printed every outn data cells; below 500 cells outn is 0, outcount never
        // equals it after an increment, and nothing is printed until the end.
        int outn = (int) (h.getNCols() * h.getNRows()) / 500;
        percdone = 0;
        double counter = 0;
        double ntotal = (h.getNCols() * h.getNRows());
        int outcount = 0;
        for (int i = 0; i < h.getNRows(); i++) {
            for (int j = 0; j < h.getNCols(); j++) {
                //skip no data values
                if ((h.getRaster()[i][j] - h.getNoDataValue()) == 0) {
                    result.setValueAt(h.getNoDataValue(), i, j);
                } else {
                    double t1 = this.calculateTopexToDistance(h, i, j, dir1, dist, cp);
                    double t2 = this.calculateTopexToDistance(h, i, j, dir2, dist, cp);
                    if (Double.isNaN(t1) || Double.isNaN(t2)) {
                        result.setValueAt(h.getNoDataValue(), i, j);
                    } else {
                        result.setValueAt((t1 + t2), i, j);
                    }
                    counter++;
                    outcount++;
                    percdone = counter / ntotal;
                    if (outcount == outn) {
                        outcount = 0;
                        if (!silent) {
                            System.out.println("percentage done: " + (percdone * 100));
                        }
                    }
                }
            }
        }
        percdone = 1;
        if (!silent) {
            System.out.println("topex 2 distances done");
        }
        return result;
    }

    /**
     * Highest elevation angle, in degrees, seen from the centre of cell (crow, ccol) along a line
     * of length dist in direction dir (0 = north, 90 = east), clipped to the grid; NaN when no
     * cell along the line has data. Leaves cp holding the last cell clip it made.
     */
    public double calculateTopexToDistance(GridASCII heightmodel, int crow, int ccol, double dir, double dist, ClippingTool cp) {
        double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        //init
        double dir_rad = Math.toRadians(dir);
        x1 = heightmodel.getMidXOfCol(ccol);
        y1 = heightmodel.getMidYOfRow(crow);
        x2 = 0;
        y2 = dist;
        // Rotates (0, dist) by dir, then subtracts x: the end point is (x1 + sin(dir)*dist, y1 +
        // cos(dir)*dist). Example: dir 90, dist 100 from (0, 0) ends at (100, 0); dir 0 ends at
        // (0, 100).
        double xdummy = Math.cos(dir_rad) * x2 + (-Math.sin(dir_rad)) * y2;
        y2 = Math.sin(dir_rad) * x2 + Math.cos(dir_rad) * y2;
        x2 = xdummy;
        x2 = x1 - x2;
        y2 = y2 + y1;
        double hcs = heightmodel.getCellSize() * 0.5;
        //clip
        cp.clipLineWithRect(x1, y1, x2, y2, heightmodel.getX(), heightmodel.getY(), heightmodel.getMaxX(), heightmodel.getMaxY());
        // The line is cut to the grid extent first and its clipped end point replaces (x2, y2), so
        // no cell lookup falls outside the grid.
        x2 = cp.getPX2().x;
        y2 = cp.getPX2().y;

        //process loop for all included cells
        double h0 = heightmodel.getRaster()[crow][ccol];
        // Negative infinity marks "no candidate yet"; a line without any valid cell leaves it
        // unchanged and the method then returns NaN.
        double result = Double.NEGATIVE_INFINITY;
        // The index box spans the start and clipped end cells; indices are swapped into ascending
        // order because the line can point left or down.
        int iminc = heightmodel.getIndexForWorldX(x1);
        int imaxc = heightmodel.getIndexForWorldX(x2);
        if (iminc > imaxc) {
            int dummy = iminc;
            iminc = imaxc;
            imaxc = dummy;
        }
        int iminr = heightmodel.getIndexForWorldY(y1);
        int imaxr = heightmodel.getIndexForWorldY(y2);
        if (iminr > imaxr) {
            int dummy = iminr;
            iminr = imaxr;
            imaxr = dummy;
        }
        //loop all included cells
        for (int i = iminr; i <= imaxr; i++) {
            for (int j = iminc; j <= imaxc; j++) {
                //compute
                double rmidx = heightmodel.getMidXOfCol(j);
                double rmidy = heightmodel.getMidYOfRow(i);
                double rminx = rmidx - hcs;
                double rmaxx = rmidx + hcs;
                double rminy = rmidy - hcs;
                double rmaxy = rmidy + hcs;
                // Only cells of the box whose square the segment actually crosses count, which
                // turns the box scan into the cells along the line.
                if (cp.clipLineWithRect(x1, y1, x2, y2, rminx, rminy, rmaxx, rmaxy)) {
                    // Distance is measured between cell centres, not to the point where the line
                    // enters the cell.
                    double d = Math.sqrt((x1 - rmidx) * (x1 - rmidx) + (y1 - rmidy) * (y1 - rmidy));
                    double h = heightmodel.getRaster()[i][j];
                    if (h != heightmodel.nodatavalue) {
                        // For the start cell d is 0 and (h - h0) is 0, so the angle is NaN and the
                        // comparison below is false, leaving that cell out.
                        double topex = Math.atan((h - h0) / d);
                        if (topex > result) {
                            result = topex;
                        }
                    }
                }
            }
        }
        // Angles are compared in radians and converted once at the end.
        if (Double.isInfinite(result)) {
            return Double.NaN;
        } else {
            return Math.toDegrees(result);
        }
    }

    /**
     * Mean of all non-nodata cells of the grid; with no data cells it is 0/0, which is NaN.
     */
    public double calculateMixKoef(GridASCII grid) {
        double result = 0;
        double counter = 0;
        int nrows = grid.getNRows();
        int ncols = grid.getNCols();
        for (int i = nrows - 1; i >= 0; i--) {
            for (int j = 0; j < ncols; j++) {
                double value = grid.getRaster()[i][j];
                if (value != grid.nodatavalue) {
                    result += value;
                    counter++;
                }
            }
        }
        // counter counts only data cells, so nodata cells do not lower the mean.
        result /= counter;
        return result;
    }

    /**
     * Loads a two-column table into an id-to-value map; a later row with the same id overwrites
     * the earlier one. On SQLException the error is logged and the map built so far is returned.
     */
    public HashMap<Integer, Double> makeValueMap(Connection con, String dbid, String table, String valuefiled) {
        HashMap<Integer, Double> result = new HashMap<Integer, Double>();
        try {
            BasicQueries bq = new BasicQueries(con);
            // The column and table names are joined straight into the SQL text, so they must be
            // valid identifiers for the database.
            ArrayList<ArrayList<Object>> idbt = bq.getDataByStatementAsList("SELECT " + dbid + ", " + valuefiled + " FROM " + table);
            for (ArrayList idbt1 : idbt) {
                // The id column must arrive as an Integer object or the cast throws
                // ClassCastException; the value is parsed from its string form, so any numeric
                // type works.
                result.put((Integer) idbt1.get(0), Double.parseDouble(idbt1.get(1).toString()));
            }
        } catch (SQLException ex) {
            Logger.getLogger(RasterTools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * Compares how mixed a database value is across polygons with how mixed the polygon ids are:
     * both are rasterized at the same cell size, each goes through calculateMix and
     * calculateMixKoef, and the method returns value koef divided by id koef. Returns NaN when the
     * shapefile cannot be read.
     */
    public double calculateMixIndexDB(String shppath, int shpidindex, double gridsize, int nodatav, String savepath, Connection con, String idcol, String table, String valuecol) {
        double result = Double.NaN;
        try {
            Shapefile shp = new Shapefile(shppath);
            // The shapefile field at index shpidindex serves both as the id raster value and as
            // the key into the value map.
            String indexfield = shp.getTableDescription().getTableDescriptor(shpidindex).getName();
            //shape -> raster
            GridASCII grid = this.ShapeToRaster(shp, indexfield, gridsize, nodatav, null);
            //mix for index
            GridASCII mixgrid = this.calculateMix(grid);
            // savepath is used as a plain prefix, so it needs its trailing separator for the files
            // to land inside a directory.
            if (savepath != null) {
                mixgrid.saveASCII(savepath + "mix_max.grd");
            }
            // Since neighbouring polygons have different ids, this koef is the mix reached when
            // every polygon boundary changes value, and it serves as the maximum for the ratio.
            double koef = this.calculateMixKoef(mixgrid);
            System.out.println("mixkoef max: " + koef);
            //get values
            //make hashmap
            HashMap<Integer, Double> valuemap = makeValueMap(con, idcol, table, valuecol);
            //shape -> raster
            grid = this.ShapeToRaster(shp, indexfield, gridsize, nodatav, valuemap);
            if (savepath != null) {
                grid.saveASCII(savepath + valuecol + ".grd");
            }
            //mix for value
            mixgrid = this.calculateMix(grid);
            if (savepath != null) {
                mixgrid.saveASCII(savepath + "mix_" + valuecol + ".grd");
            }
            // Polygons whose id is missing from the table are nodata in this pass, so they count
            // as different neighbours but add no value of their own.
            double koef2 = this.calculateMixKoef(mixgrid);
            // Example: id koef 0.2 and value koef 0.05 give 0.25, meaning value changes occur at a
            // quarter of the rate that polygon changes do.
            result = koef2 / koef;

            System.out.println("mixkoef: " + koef2 + " index (absolute/max): " + result);
        } catch (InvalidFileException ex) {
            Logger.getLogger(RasterTools.class.getName()).log(Level.SEVERE, "WPEngine", ex);
        } catch (IOException ex) {
            Logger.getLogger(RasterTools.class.getName()).log(Level.SEVERE, "WPEngine", ex);
        }
        return result;
    }
    
    //gets all raster values for one polygon (inside the boundingbox of polygon)
    public ArrayList<Double> getAllRasterValuesInPolygon(ShapeObject obj, GridASCII grid) {
        // Collects the value of every grid cell within the object's bounding box whose centre lies
        // inside the polygon, nodata cells included, in row-major order.
        ArrayList<Double> values = new ArrayList<Double>();
        //bounding box of polygon
        double bbmaxx = obj.getBoundingBox().getXMax();
        double bbminx = obj.getBoundingBox().getXMin();
        double bbminy = obj.getBoundingBox().getYMin();
        double bbmaxy = obj.getBoundingBox().getYMax();
        //get grid index
        int index_r_min = grid.getIndexForWorldY(bbmaxy);
        // A negative index means that edge of the box lies outside the grid; the low ends are
        // clamped to 0 and the high ends to the last row or column.
        if (index_r_min < 0) {
            index_r_min = 0;
        }
        int index_r_max = grid.getIndexForWorldY(bbminy);
        if (index_r_max < 0) {
            index_r_max = grid.getNRows() - 1;
        }
        int index_c_min = grid.getIndexForWorldX(bbminx);
        if (index_c_min < 0) {
            index_c_min = 0;
        }
        int index_c_max = grid.getIndexForWorldX(bbmaxx);
        if (index_c_max < 0) {
            index_c_max = grid.getNCols() - 1;
        }
        //check each cell in polygon with point in polygon method
        double hcs = grid.getCellSize() * 0.5;
        for (int i = index_r_min; i <= index_r_max; i++) {
            for (int j = index_c_min; j <= index_c_max; j++) {
                // Cell centre from indices: x = X + j*cs + cs/2 and, since row 0 is the top, y = Y
                // + cs*(nrows - i) - cs/2; with Y 0, cs 10 and 5 rows, row 0 has its centre at y
                // 45.
                double cellmx = j * (grid.getCellSize()) + (hcs) + grid.getX();
                double cellmy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i) - hcs;
                if (obj.isPointInPolygon(cellmx, cellmy)) {
                    values.add(grid.getRaster()[i][j]);
                }
            }
        }
        return values;
    }

    //gets all raster values for one polygon (inside the boundingbox of polygon) - uses poly lib
    //returns list of pairs (values) area/value [0]/[1]
    public ArrayList<double[]> getAllRasterValuesInPolygonHighRes(ShapeObject obj, GridASCII grid, PolyConverter pc) {
        // Returns one (area, value) pair per intersection of a data cell square with a polygon
        // part; holes give negative areas so a caller can sum areas to get the net covered area.
        // Nodata cells are left out.
        ArrayList<double[]> values = new ArrayList<double[]>(); //pairs: area/value
        //get Polys
        Poly[] poly = pc.convertShapePolyAllPartsWithHoles(obj);
        //bounding box of polygon
        double bbmaxx = obj.getBoundingBox().getXMax();
        double bbminx = obj.getBoundingBox().getXMin();
        double bbminy = obj.getBoundingBox().getYMin();
        double bbmaxy = obj.getBoundingBox().getYMax();
        //get grid index
        int index_r_min = grid.getIndexForWorldY(bbmaxy);
        if (index_r_min < 0) {
            index_r_min = 0;
        }
        int index_r_max = grid.getIndexForWorldY(bbminy);
        if (index_r_max < 0) {
            index_r_max = grid.getNRows() - 1;
        }
        int index_c_min = grid.getIndexForWorldX(bbminx);
        if (index_c_min < 0) {
            index_c_min = 0;
        }
        int index_c_max = grid.getIndexForWorldX(bbmaxx);
        if (index_c_max < 0) {
            index_c_max = grid.getNCols() - 1;
        }
        //check each cell by intersecting it with the polygon
        double hcs = grid.getCellSize();
        // hcs here is the full cell size, so the squares built below are whole cells from (X +
        // j*cs) to (X + (j+1)*cs).
        for (int i = index_r_min; i <= index_r_max; i++) {
            for (int j = index_c_min; j <= index_c_max; j++) {
                //create cell poly
                if (grid.getRaster()[i][j] != grid.nodatavalue) {
                    // Cell bounds: x from X + j*cs to that plus cs, y from Y + cs*(nrows - i) down
                    // by cs, matching the row-0-at-top layout.
                    double cellmaxx = j * (grid.getCellSize()) + grid.getX() + hcs;
                    double cellminx = j * (grid.getCellSize()) + grid.getX();
                    double cellmaxy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i);
                    double cellminy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i) - hcs;
                    PolyDefault cell = new PolyDefault();
                    cell.add(cellmaxx, cellmaxy);        //ne
                    cell.add(cellmaxx, cellminy);       //se
                    cell.add(cellminx, cellminy);       //sw
                    cell.add(cellminx, cellmaxy);       //nw

                    //every poly - is it intersection of it?
                    for (int k = 0; k < poly.length; k++) {
                        // Each part, outer ring or hole, is intersected on its own, so one cell
                        // can give several pairs.
                        Poly inters = Clip.intersection(poly[k], cell);
                        if (!inters.isEmpty()) {
                            double[] da = new double[2];
                            da[0] = inters.getArea();
                            da[1] = grid.getRaster()[i][j];
                            // Example: a cell of area 100 fully inside an outer ring that also
                            // contains a hole covering 40 of it yields (100, v) and (-40, v),
                            // which sum to 60.
                            if (poly[k].isHole()) { //is hole??
                                da[0] *= -1;
                            }
                            values.add(da);
                        }

                    }
                }
            }
        }
        return values;
    }

    //gets all raster values for one polygon (Poly instead of ShapeObject)
    public ArrayList<double[]> getAllRasterValuesInPolygonHighRes(Poly poly, GridASCII grid) {
        // Same as the ShapeObject version, but takes a Poly and intersects it as one shape, so
        // each data cell gives at most one pair and areas are never negated.
        ArrayList<double[]> values = new ArrayList<double[]>(); //pairs: area/value
        //bounding box of polygon
        double bbmaxx = poly.getBounds().getMaxX();
        double bbminx = poly.getBounds().getMinX();
        double bbminy = poly.getBounds().getMinY();
        double bbmaxy = poly.getBounds().getMaxY();
        //get grid index
        int index_r_min = grid.getIndexForWorldY(bbmaxy);
        if (index_r_min < 0) {
            index_r_min = 0;
        }
        int index_r_max = grid.getIndexForWorldY(bbminy);
        if (index_r_max < 0) {
            index_r_max = grid.getNRows() - 1;
        }
        int index_c_min = grid.getIndexForWorldX(bbminx);
        if (index_c_min < 0) {
            index_c_min = 0;
        }
        int index_c_max = grid.getIndexForWorldX(bbmaxx);
        if (index_c_max < 0) {
            index_c_max = grid.getNCols() - 1;
        }
        //check each cell by intersecting it with the polygon
        double hcs = grid.getCellSize();
        for (int i = index_r_min; i <= index_r_max; i++) {
            for (int j = index_c_min; j <= index_c_max; j++) {
                //create cell poly
                if (grid.getRaster()[i][j] != grid.nodatavalue) {
                    double cellmaxx = j * (grid.getCellSize()) + grid.getX() + hcs;
                    double cellminx = j * (grid.getCellSize()) + grid.getX();
                    double cellmaxy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i);
                    double cellminy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i) - hcs;
                    PolyDefault cell = new PolyDefault();
                    cell.add(cellmaxx, cellmaxy);        //ne
                    cell.add(cellmaxx, cellminy);       //se
                    cell.add(cellminx, cellminy);       //sw
                    cell.add(cellminx, cellmaxy);       //nw

                    //every poly - is it intersection of it?
                    //it can be multipolygon
                    Poly inters = Clip.intersection(poly, cell);
                    // The area is whatever Clip.intersection returns for the whole Poly, holes
                    // included.
                    if (!inters.isEmpty()) {
                        double[] da = new double[2];
                        da[0] = inters.getArea();
                        da[1] = grid.getRaster()[i][j];
                        values.add(da);
                    }
                }
            }
        }
        return values;
    }

    //sets cells in the boundingbox of the polygon that lie outside of it or touch a hole to ndv
    public void clipAllRasterValuesInPolygonHighRes(ShapeObject obj, GridASCII grid, PolyConverter pc) {
        //get Polys
        Poly[] poly = pc.convertShapePolyAllPartsWithHoles(obj);
        //bounding box of polygon
        double bbmaxx = obj.getBoundingBox().getXMax();
        // Sets to nodata each data cell in the object's bounding box that touches no outer part or
        // that touches any hole; cells outside the box are not changed.
        double bbminx = obj.getBoundingBox().getXMin();
        double bbminy = obj.getBoundingBox().getYMin();
        double bbmaxy = obj.getBoundingBox().getYMax();
        //get grid index
        int index_r_min = grid.getIndexForWorldY(bbmaxy);
        if (index_r_min < 0) {
            index_r_min = 0;
        }
        int index_r_max = grid.getIndexForWorldY(bbminy);
        if (index_r_max < 0) {
            index_r_max = grid.getNRows() - 1;
        }
        int index_c_min = grid.getIndexForWorldX(bbminx);
        if (index_c_min < 0) {
            index_c_min = 0;
        }
        int index_c_max = grid.getIndexForWorldX(bbmaxx);
        if (index_c_max < 0) {
            index_c_max = grid.getNCols() - 1;
        }
        //check each cell by intersecting it with the polygon
        double hcs = grid.getCellSize();
        for (int i = index_r_min; i <= index_r_max; i++) {
            for (int j = index_c_min; j <= index_c_max; j++) {
                //create cell poly
                if (grid.getRaster()[i][j] != grid.nodatavalue) {
                    double cellmaxx = j * (grid.getCellSize()) + grid.getX() + hcs;
                    double cellminx = j * (grid.getCellSize()) + grid.getX();
                    double cellmaxy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i);
                    double cellminy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i) - hcs;
                    PolyDefault cell = new PolyDefault();
                    cell.add(cellmaxx, cellmaxy);        //ne
                    cell.add(cellmaxx, cellminy);       //se
                    cell.add(cellminx, cellminy);       //sw
                    cell.add(cellminx, cellmaxy);       //nw

                    //every poly - is it intersection of it?
                    boolean inside = false;
                    // A cell touching a hole is set to nodata at once; it stays nodata even if an
                    // outer part also touches it, because nothing sets it back.
                    for (int k = 0; k < poly.length; k++) {
                        Poly inters = Clip.intersection(poly[k], cell);
                        if (!inters.isEmpty()) {
                            if (poly[k].isHole()) { //is hole??
                                grid.setValueAt(grid.nodatavalue, i, j);
                            } else {
                                inside = true;
                            }
                        }
                    }
                    // No outer part intersected the cell square, so it lies outside the polygon.
                    if (!inside) {
                        grid.setValueAt(grid.nodatavalue, i, j);
                    }
                }
            }
        }
    }

    //indexes for grid will be made (raster) based on nodatavalue, selected and non-selected areas will be counted and indexes computed.
    public double calculateAggregation(String shppath, int shpidindex, double gridsize, ArrayList<Integer> selids) {
        // Rasterizes the shapefile by the field at shpidindex with -99 as nodata and returns the
        // aggregation index of the cells whose id is in selids; NaN if the file cannot be read.
        double result = Double.NaN;
        try {
            Shapefile shp = new Shapefile(shppath);
            String indexfield = shp.getTableDescription().getTableDescriptor(shpidindex).getName();
            //shape to raster
            GridASCII id_grid = this.ShapeToRaster(shp, indexfield, gridsize, -99, null);
            //get raster
            double[][] wr = new double[id_grid.getNRows()][id_grid.getNCols()]; //nodatavalue no data; "1" selected; "0" non selected
            // wr is only a scratch array sized like the grid; the overload fills it.
            result = calculateAggregation(id_grid, wr, selids);
        } catch (InvalidFileException ex) {
            Logger.getLogger(RasterTools.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(RasterTools.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    //indexes for grid will be made (raster) based on nodatavalue, selected and non-selected areas will be counted and indexes computed.
    public double calculateAggregation(GridASCII id_grid, double[][] workraster, ArrayList<Integer> sellist) {
        // Codes workraster as 1 for cells whose id is in sellist, 0 for other data cells, nodata
        // otherwise; then averages, over selected cells, the share of existing neighbours that are
        // also selected. Example: an interior selected cell with 6 of 8 neighbours selected scores
        // 0.75.
        double result = 0;
        double[][] bt_raster = id_grid.getRaster();
        double nsel = 0;
        for (int i = 0; i < id_grid.getNRows(); i++) {
            for (int j = 0; j < id_grid.getNCols(); j++) {
                if (bt_raster[i][j] == id_grid.nodatavalue) {
                    workraster[i][j] = id_grid.nodatavalue;
                } else {
                    // The cast to int makes contains autobox an Integer, which can match the
                    // Integer list; a Double would never be equal to one.
                    if (sellist.contains((int) bt_raster[i][j])) {
                        workraster[i][j] = 1;
                        nsel++;
                    } else {
                        workraster[i][j] = 0;
                    }
                }
            }
        }
        //start with last row
        for (int i = id_grid.getNRows() - 1; i >= 0; i--) {
            for (int j = 0; j < id_grid.getNCols(); j++) {
                if (workraster[i][j] != id_grid.nodatavalue) {
                    // Only selected cells are scored; neighbours coded 0 or nodata never equal 1
                    // and count against the score.
                    if (workraster[i][j] == 1) {
                        double ncount = 0;
                        double selcount = 0;
                        //first row
                        if (i > 0) {
                            //first cell
                            if (j > 0) {
                                ncount++;
                                if (workraster[i - 1][j - 1] == workraster[i][j]) {
                                    selcount++;
                                }
                            }

                            //second cell
                            ncount++;
                            if (workraster[i - 1][j] == workraster[i][j]) {
                                selcount++;
                            }

                            //third cell
                            if (j < id_grid.getNCols() - 1) {
                                ncount++;
                                if (workraster[i - 1][j + 1] == workraster[i][j]) {
                                    selcount++;
                                }
                            }
                        }

                        //second row
                        //first cell
                        if (j > 0) {
                            ncount++;
                            if (workraster[i][j - 1] == workraster[i][j]) {
                                selcount++;
                            }

                        }
                        //third cell
                        if (j < id_grid.getNCols() - 1) {
                            ncount++;
                            if (workraster[i][j + 1] == workraster[i][j]) {
                                selcount++;
                            }
                        }

                        //third row
                        if (i < id_grid.getNRows() - 1) {
                            if (j > 0) {
                                ncount++;
                                if (workraster[i + 1][j - 1] == workraster[i][j]) {
                                    selcount++;
                                }
                            }
                            ncount++;
                            if (workraster[i + 1][j] == workraster[i][j]) {
                                selcount++;
                            }
                            if (j < id_grid.getNCols() - 1) {
                                ncount++;
                                if (workraster[i + 1][j + 1] == workraster[i][j]) {
                                    selcount++;
                                }
                            }
                        }
                        // Edge cells divide by their smaller neighbour count (3 or 5), so a fully
                        // surrounded edge cell still reaches 1.
                        result += selcount / ncount;
                    }
                }
            }
        }
        // With no selected cells nsel is 0 and the index is 0/0, which is NaN.
        result = result / nsel;
        return result;
    }

    /**
     * Cuts out the part of source covering bb plus one extra cell on each side where the grid
     * allows, and returns it as a new grid with its own origin and range. Example: if bb maps to
     * columns 3 to 5 and rows 4 to 6, the copy spans columns 2 to 6 and rows 3 to 7, 5 by 5 cells.
     */
    public GridASCII getNewGridByBounds(GridASCII source, BoundingBox bb) {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        // An index of -1 means the bound is outside the grid; it is replaced by the grid edge on
        // that side.
        int ixm = source.getIndexForWorldX(bb.getXMin());
        if (ixm == -1) {
            ixm = 0;
        }
        int iym = source.getIndexForWorldY(bb.getYMin());
        if (iym == -1) {
            iym = source.getNRows() - 1;
        }
        // The low x and y bounds are pushed out by one cell; for y that means a larger row index,
        // because row 0 is the top.
        ixm = (ixm > 0) ? ixm - 1 : ixm;
        iym = (iym < source.getNRows() - 1) ? iym + 1 : iym;
        double x = source.getX() + source.getCellSize() * ixm;

        int ix = source.getIndexForWorldX(bb.getXMax());
        if (ix == -1) {
            ix = source.getNCols() - 1;
        }
        int iy = source.getIndexForWorldY(bb.getYMax());
        if (iy == -1) {
            iy = 0;
        }
        ix = (ix < source.getNCols() - 1) ? ix + 1 : ix;
        iy = (iy > 0) ? iy - 1 : iy;

        // iym is the bottom row of the cut, so the new origin y is source Y plus the rows that lie
        // below it.
        double y = source.getY() + source.getCellSize() * (source.getNRows() - 1 - iym);
        // Width and height in cells include both end indices.
        int ncols = Math.abs(ix - ixm) + 1;
        int nrows = Math.abs(iy - iym) + 1;

        double[][] cells = new double[nrows][ncols];
        for (int i = 0; i < nrows; i++) {
            for (int j = 0; j < ncols; j++) {
                // Copying starts at the top row iy and left column ixm; min and max skip nodata
                // and stay infinite if every copied cell is nodata.
                cells[i][j] = source.getRaster()[iy + i][ixm + j];
                if (cells[i][j] != source.nodatavalue) {
                    if (min > cells[i][j]) {
                        min = cells[i][j];
                    }
                    if (max < cells[i][j]) {
                        max = cells[i][j];
                    }
                }
            }
        }
        return new GridASCII(ncols, nrows, x, y, min, max, cells, source.getCellSize(), source.nodatavalue);
    }

    //fills raster (with same dimensions, resolution, etc.) with data from shp
    //onlythisdata parameter (if not null only cells with these values are kept), onlyonce parameter = set only one cell per id
    //set_one = every cell with data is set to one
    public void fillRasterWithShpData(Shapefile shp, int dcol, GridASCII mask, boolean silent, ArrayList<Double> onlythisdata, boolean onlyonce, boolean set_one) {
        //get grid data
        int ncols = mask.getNCols();
        // Overwrites every cell of mask with the value of the polygon under its centre (method 3),
        // then filters or marks the values. When onlyonce is set, the ids still left in
        // onlythisdata afterwards are placed in a second pass. Ends by recomputing the mask's
        // range.
        int nrows = mask.getNRows();
        double cellsize = mask.getCellSize();
        double cellmidx = mask.getX() + cellsize * 0.5;
        double cellmidy = mask.getY() + cellsize * 0.5;
        //table vetor id col
        String valcol = shp.getTableDescription().getTableDescriptor(dcol).getName();
        // Rows are filled from the bottom up, as in ShapeToRaster, starting from the mask's own
        // origin.
        for (int i = nrows - 1; i >= 0; i--) {
            for (int j = 0; j < ncols; j++) {
                //compute new value
                double newv = this.getValueFromPolygon(shp, cellmidx, cellmidy, valcol, mask.getNoDataValue(), cellsize, 3); //add as value nodatav for gridascii object

                // The check autoboxes newv, so an exact Double match is needed; a cell whose value
                // is not in the list becomes nodata.
                if (onlythisdata != null) {
                    //check if newv not in onlythisdata
                    if (!onlythisdata.contains(newv)) {
                        newv = mask.nodatavalue;
                    } else {
                        //after first found remove it from list
                        if (onlyonce) {
                            // Passing a double makes this remove(Object), dropping the first equal
                            // entry; the caller's list is changed, and later cells with the same
                            // id fall to nodata at the check above.
                            onlythisdata.remove(newv);
                        }
                    }
                }
                // Marking is done after the filter, so only cells that survived it become 1.
                if (set_one) {
                    if (newv != mask.nodatavalue) { //set one only
                        newv = 1;
                    }
                }
                mask.setValueAt(newv, i, j);
                cellmidx += cellsize;
            }
            cellmidy += cellsize;
            cellmidx = mask.getX() + cellsize * 0.5;
            if (!silent) {
                System.out.println("done: " + (i + 1) + ". total: " + nrows);
            }
        }
        
        //ids not yet placed get the free cell with the largest area inside their polygon
        if (onlyonce && (onlythisdata != null)) {
            //PolyConverter
            PolyConverter pc = new PolyConverter();
            // Ids still in the list got no cell centre, e.g. polygons smaller than a cell; each
            // gets the empty cell with the largest area inside its polygon.
            for (Iterator<Double> it = onlythisdata.iterator(); it.hasNext();) {
                double id = it.next();
                System.out.println("sarching cell for id: " + id);
                //get record with id
                boolean found = false;
                ShapeObject obj = null;
                Iterator it2 = shp.getShapeObjects().iterator();
                while (it2.hasNext() && !found) {
                    obj = (ShapeObject) it2.next();
                    // The object is found by comparing the field at index dcol, the same column
                    // read by name above, as a double; a record that is not numeric makes
                    // parseDouble throw.
                    if (Double.parseDouble(obj.getRecord().getField(dcol).getValue()) == id) {
                        found = true;
                    }
                }
                if (found && (obj != null)) {
                    //return list of GridIndexValue
                    ArrayList<RasterTools.GridIndexValue> ivs = this.getAllRasterIndicesInPolygonHighRes(obj, mask, pc);
                    //find max area with nodata value
                    double maxarea = Double.NEGATIVE_INFINITY;
                    int ii = -1;
                    for (int j = 0; j < ivs.size(); j++) {
                        GridIndexValue iv = ivs.get(j);
                        // Positive area skips hole intersections, which carry negative areas, and
                        // only nodata cells qualify, so no already placed id is overwritten.
                        if (iv.areainpoly > 0) { //not holes etc.

                            if (iv.value == mask.nodatavalue) //no data
                            {
                                if (iv.areainpoly > maxarea) {
                                    maxarea = iv.areainpoly;
                                    ii = j; //save index in array
                                }
                            }
                        }
                    }
                    if (ii > -1) {
                        //set value
                        double newv;
                        if (set_one) {
                            newv = 1;
                        } else {
                            newv = id;
                        }
                        // If no empty cell touches the polygon, ii stays -1 and the id is not
                        // placed.
                        mask.setValueAt(newv, ivs.get(ii).row, ivs.get(ii).column);
                        System.out.println("cell found for id: " + id + " " + ivs.get(ii).areainpoly);
                    }
                }
            }
        }
        
        // The range is recomputed because the mask was changed cell by cell.
        mask.recomputeMInMax();
        System.out.println("mask fill done: " + mask.describe());
    }

    //gets all raster indices values for one polygon (inside the boundingbox of polygon) - uses poly lib
    public ArrayList<GridIndexValue> getAllRasterIndicesInPolygonHighRes(ShapeObject obj, GridASCII grid, PolyConverter pc) {
        // Like the (area, value) HighRes method, but keeps the row and column of each intersection
        // and includes nodata cells, which the placement pass in fillRasterWithShpData needs to
        // find free cells.
        ArrayList<GridIndexValue> values = new ArrayList<GridIndexValue>();
        //get Polys
        Poly[] poly = pc.convertShapePolyAllPartsWithHoles(obj);
        //bounding box of polygon
        double bbmaxx = obj.getBoundingBox().getXMax();
        double bbminx = obj.getBoundingBox().getXMin();
        double bbminy = obj.getBoundingBox().getYMin();
        double bbmaxy = obj.getBoundingBox().getYMax();
        //get grid index
        int index_r_min = grid.getIndexForWorldY(bbmaxy);
        if (index_r_min < 0) {
            index_r_min = 0;
        }
        int index_r_max = grid.getIndexForWorldY(bbminy);
        if (index_r_max < 0) {
            index_r_max = grid.getNRows() - 1;
        }
        int index_c_min = grid.getIndexForWorldX(bbminx);
        if (index_c_min < 0) {
            index_c_min = 0;
        }
        int index_c_max = grid.getIndexForWorldX(bbmaxx);
        if (index_c_max < 0) {
            index_c_max = grid.getNCols() - 1;
        }
        //check each cell by intersecting it with the polygon
        double hcs = grid.getCellSize();
        // Every cell of the clamped bounding box is tested; hcs is again the full cell size.
        for (int i = index_r_min; i <= index_r_max; i++) {
            for (int j = index_c_min; j <= index_c_max; j++) {
                //create cell poly
                double cellmaxx = j * (grid.getCellSize()) + grid.getX() + hcs;
                double cellminx = j * (grid.getCellSize()) + grid.getX();
                double cellmaxy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i);
                double cellminy = grid.getY() + grid.getCellSize() * (grid.getNRows() - i) - hcs;
                PolyDefault cell = new PolyDefault();
                cell.add(cellmaxx, cellmaxy);        //ne
                cell.add(cellmaxx, cellminy);       //se
                cell.add(cellminx, cellminy);       //sw
                cell.add(cellminx, cellmaxy);       //nw

                //every poly - is it intersection of it?
                for (int k = 0; k < poly.length; k++) {
                    Poly inters = Clip.intersection(poly[k], cell);
                    if (!inters.isEmpty()) {
                        double area = inters.getArea();
                        double value = grid.getRaster()[i][j];
                        if (poly[k].isHole()) { //is hole??
                            area *= -1;
                        }
                        values.add(new GridIndexValue(i, j, value, area));
                    }

                }

            }
        }
        return values;
    }

    //class for storing Index value pair for many uses
    public class GridIndexValue {

        /**
         * Grid position, cell value and intersected area; a negative area marks an intersection
         * with a hole. Fields are package-private and read directly by fillRasterWithShpData.
         */
        int row;
        int column;
        double value;
        double areainpoly;

        /**
         * Being an inner class, each instance needs an enclosing RasterTools, which the methods
         * here supply through this.
         */
        public GridIndexValue(int row, int column, double value, double areainpoly) {
            this.row = row;
            this.column = column;
            this.value = value;
            this.areainpoly = areainpoly;
        }
    }

    //fill one row with vector data
    public double[] fillRasterRowWithShpData(Shapefile shp, String valcol, GridASCII mask, int row, int nrows, int ncols, double gridx, double gridy, double cellsize, int ndv) {
        // Computes one row of polygon values without writing to mask: cells where mask holds ndv
        // stay ndv, the rest are sampled at their centre with method 3. The grid geometry comes
        // from the parameters, not from mask.
        double[] result = new double[ncols];
        double cellmidx = gridx + cellsize * 0.5;
        // The row's centre y counts up from the bottom: with nrows 10, row 0 is at gridy +
        // 9.5*cellsize, matching the row-0-at-top layout.
        double cellmidy = gridy + cellsize * 0.5 + (nrows - 1 - row) * cellsize;
        for (int j = 0; j < ncols; j++) {
            // The skip test uses the ndv parameter, while a miss in getValueFromPolygon returns
            // the mask's own nodata value.
            if (mask.raster[row][j] != ndv) {
                result[j] = this.getValueFromPolygon(shp, cellmidx, cellmidy, valcol, mask.getNoDataValue(), cellsize, 3); //add as value nodatav for gridascii object
            } else {
                result[j] = ndv;
            }

            cellmidx += cellsize;
        }
        return result;
    }
}
