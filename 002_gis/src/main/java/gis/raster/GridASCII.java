package gis.raster;

import gis.map.MapLayer;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * class member with basic set of methods for handling of ASCI grid files and
 * with path to load from can be constructed, otherwise the object is a
 * skeleton.
 *
 */
public class GridASCII implements MapLayer {

    double[][] raster;
    int nodatavalue;
    private double cellsize = 0.0;
    private double left_x = 0.0;
    private double lower_y = 0.0;
    private double right_x = 0.0;
    private double upper_y = 0.0;
    private double min;
    private double max;
    private int valid_data_count;
    private int ncols;
    private int nrows;
    private boolean render = true;
    private String name;
    private float trans = 1.0f;
    private Color colormin = Color.BLACK;
    private Color colormax = Color.WHITE;

    public GridASCII() {
        raster = new double[0][0];
        min = 0.0;
        max = 0.0;
    }

    /**
     * construct object skeleton given.
     *
     * @param values the values to be rendered
     * @param leftX X position of unit left
     * @param lowerY Y position of unit bottom
     * @param cellSize size of units in map coordinates
     * @param noDataValue the value to be treated as no data
     * @param minMax compute min and max values
     */
    public GridASCII(double[][] values, double leftX, double lowerY, double cellSize, double noDataValue, boolean minMax) {

        // For an empty array nothing is assigned, so raster stays null and every dimension stays
        // 0.
        if (values.length > 0 && values[0].length > 0) {
            this.ncols = values[0].length;
            this.nrows = values.length;
            this.raster = values;
            this.left_x = leftX;
            this.lower_y = lowerY;
            this.cellsize = cellSize;
            this.right_x = leftX + ncols * cellSize;
            this.upper_y = lowerY + nrows * cellSize;
            // The no-data value is truncated to int, so -9999.9 becomes -9999. Cells are then
            // compared against that integer.
            this.nodatavalue = (int) noDataValue;
            if (minMax) {
                // Without minMax, min, max and the valid count stay 0.
                recomputeMInMax();
            }

        }
    }

    /**
     * construct object skeleton given.
     *
     * @param ncols number of raster columns
     * @param nrows number of raster rows
     * @param x X position of unit left
     * @param y Y position of unit bottom
     * @param min minimum value
     * @param max maximum value
     * @param cells cell values
     * @param cellsize size of units in map coordinates
     * @param nodatavalue no data value
     */
    public GridASCII(int ncols, int nrows, double x, double y, double min, double max, double[][] cells, double cellsize, int nodatavalue) {
        this.ncols = ncols;
        this.nrows = nrows;
        this.left_x = x;
        this.lower_y = y;
        this.min = min;
        this.max = max;
        this.cellsize = cellsize;
        // The extent is derived from the cell count. Example with left_x=100, ncols=4,
        // cellsize=25: right_x = 200.
        this.right_x = left_x + ncols * cellsize;
        this.upper_y = lower_y + nrows * cellsize;
        this.nodatavalue = nodatavalue;
        // Cells are copied, so cells must be at least nrows by ncols and later changes to it do
        // not reach this grid. min and max are taken as given, not recomputed.
        this.raster = new double[nrows][ncols];
        valid_data_count = 0;
        for (int i = 0; i < nrows; i++) {
            for (int j = 0; j < ncols; j++) {
                this.raster[i][j] = cells[i][j];
                if (raster[i][j] != this.nodatavalue) {
                    valid_data_count++;
                }
            }
        }
    }

    /**
     * construct object skeleton given
     *
     * @param path
     * @param silent
     */
    public GridASCII(String path, boolean silent) {
        loadASCII(path, silent);
        // The layer name is the file name only, without its directory.
        name = new File(path).getName();
    }

    /**
     * construct object skeleton given (quick load)
     *
     * @param path
     * @param delim
     * @param silent
     */
    public GridASCII(String path, String delim, boolean silent) {
        quickLoadASCII(path, delim, silent);
        // The layer name is the file name only, without its directory.
        name = new File(path).getName();
    }

    /**
     * recompute min and max and return the average valid value
     *
     * @return average valid value
     */
    public final double recomputeMInMax() {
        // If no cell is valid, min stays +infinity, max stays -infinity and the returned average
        // is 0.0.
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        valid_data_count = 0;
        double avg = 0.0;
        double count = 0.0;
        for (int i = 0; i < nrows; i++) {
            for (int j = 0; j < ncols; j++) {
                if (raster[i][j] != nodatavalue) {
                    valid_data_count++;
                    if (raster[i][j] < min) {
                        min = raster[i][j];
                    }
                    if (raster[i][j] > max) {
                        max = raster[i][j];
                    }
                    avg += raster[i][j];
                    count++;
                }
            }
        }
        if (count > 0) {
            return avg / count;
        } else {
            return 0.0;
        }
    }

    /**
     * load ASCII grid file into object
     *
     * @param path
     * @param silent
     */
    private void loadASCII(String path, boolean silent) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
            String line;
            // read metadata
            line = in.readLine().toLowerCase().replaceFirst("ncols", "").trim();
            ncols = Integer.parseInt(line);
            line = in.readLine().toLowerCase().replaceFirst("nrows", "").trim();
            nrows = Integer.parseInt(line);
            line = in.readLine().toLowerCase().replaceFirst("xllcorner", "").trim();
            // Only the corner coordinates accept a comma as the decimal separator. cellsize and
            // nodata_value are parsed as they are.
            line = line.replaceAll(",", ".");    // fix different data formats
            left_x = Double.parseDouble(line);
            line = in.readLine().toLowerCase().replaceFirst("yllcorner", "").trim();
            line = line.replaceAll(",", ".");    // fix different data formats
            lower_y = Double.parseDouble(line);
            line = in.readLine().toLowerCase().replaceFirst("cellsize", "").trim();
            cellsize = Double.parseDouble(line);
            line = in.readLine().toLowerCase().replaceFirst("nodata_value", "").trim();
            // nodata_value must be an integer. A value such as -9999.0 throws
            // NumberFormatException, which ends the load.
            nodatavalue = Integer.parseInt(line);
            right_x = left_x + (ncols * cellsize);
            upper_y = lower_y + (nrows * cellsize);
            // read data
            raster = new double[nrows][ncols];
            int rowindex = 0;
            min = Integer.MAX_VALUE;
            max = Integer.MIN_VALUE;
            valid_data_count = 0;
            if (!silent) {
                System.out.println("before loading data: " + this.describe());
            }
            Pattern pattern = Pattern.compile("[ \\t]+");
            // Lines beyond nrows are ignored. If the file has fewer lines, the remaining rows keep
            // 0.0.
            while (((line = in.readLine()) != null) && (rowindex < nrows)) {
                // Trimming first keeps leading whitespace from producing an empty first token.
                line = line.trim();
                String[] row = pattern.split(line);
                // Each row must hold at least ncols tokens. Extra tokens are ignored.
                for (int i = 0; i < ncols; i++) {
                    double v;
                    try {
                        v = Double.parseDouble(row[i]);
                    } catch (NumberFormatException e) {
                        try {
                            v = Double.parseDouble(row[i]);
                        } catch (NumberFormatException e1) {
                            try {
                                // The last attempt accepts a comma as the decimal separator. A
                                // token that still fails becomes the no-data value and is not
                                // counted as valid.
                                v = Double.parseDouble(row[i].replace(",", "."));
                            } catch (NumberFormatException en) {
                                System.err.println("can not parse double " + row[i] + "! using no data value:");
                                v = nodatavalue;
                            }
                        }
                    }
                    raster[rowindex][i] = v;
                    if (v != nodatavalue) {
                        valid_data_count++;
                        if (v > max) {
                            max = v;
                        }
                        if (v < min) {
                            min = v;
                        }
                    }
                }
                rowindex++;
            }
        } catch (IOException | NumberFormatException e) {
            Logger.getLogger(GridASCII.class.getName()).log(Level.SEVERE, "WPEngine", e);
        }
        if (!silent) {
            System.out.println("after loading data: " + this.describe());
        }
    }

    /**
     * an alternative method to load ArcInfo ASCII grids, splitting the rows
     * with a tokenizer on the given delimiters
     *
     * @param path
     * @param delim
     * @param silent
     */
    private void quickLoadASCII(String path, String delim, boolean silent) {
        long ts = System.currentTimeMillis();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
            String line;
            // read metadata
            line = in.readLine().toLowerCase().replaceFirst("ncols", "").trim();
            ncols = Integer.parseInt(line);
            line = in.readLine().toLowerCase().replaceFirst("nrows", "").trim();
            nrows = Integer.parseInt(line);
            line = in.readLine().toLowerCase().replaceFirst("xllcorner", "").trim();
            line = line.replaceAll(",", ".");    // fix different data formats
            left_x = Double.parseDouble(line);
            line = in.readLine().toLowerCase().replaceFirst("yllcorner", "").trim();
            line = line.replaceAll(",", ".");    // fix different data formats
            lower_y = Double.parseDouble(line);
            line = in.readLine().toLowerCase().replaceFirst("cellsize", "").trim();
            cellsize = Double.parseDouble(line);
            line = in.readLine().toLowerCase().replaceFirst("nodata_value", "").trim();
            nodatavalue = Integer.parseInt(line);
            right_x = left_x + (ncols * cellsize);
            upper_y = lower_y + (nrows * cellsize);
            // read data
            raster = new double[nrows][ncols];
            int rowindex = 0;
            min = Integer.MAX_VALUE;
            max = Integer.MIN_VALUE;
            valid_data_count = 0;
            if (!silent) {
                System.out.println("before loading data: " + this.describe());
            }
            while (((line = in.readLine()) != null) && (rowindex < nrows)) {
                line = line.trim();
                // Any single character in delim separates tokens. More tokens than ncols overflow
                // the row, and fewer leave trailing cells at 0.0.
                StringTokenizer token = new StringTokenizer(line, delim);
                int tc = 0;
                while (token.hasMoreTokens()) {
                    String t = token.nextToken();
                    double v;
                    try {
                        v = Double.parseDouble(t);
                    } catch (NumberFormatException e) {
                        try {
                            v = Double.parseDouble(t);
                        } catch (NumberFormatException e1) {
                            try {
                                v = Double.parseDouble(t.replace(",", "."));
                            } catch (NumberFormatException en) {
                                System.err.println("can not parse double " + t + "! using no data value:");
                                v = nodatavalue;
                            }
                        }
                    }
                    raster[rowindex][tc] = v;
                    if (v != nodatavalue) {
                        valid_data_count++;
                        if (v > max) {
                            max = v;
                        }
                        if (v < min) {
                            min = v;
                        }
                    }
                    tc++;
                }
                rowindex++;

            }
        } catch (IOException | NumberFormatException e) {
            Logger.getLogger(GridASCII.class.getName()).log(Level.SEVERE, null, e);
        }
        if (!silent) {
            System.out.println("used ms: " + (System.currentTimeMillis() - ts));
            System.out.println("after loading data: " + this.describe());
        }
    }

    /**
     * save ASCII grid to disc
     *
     * @param filename
     */
    public void saveASCII(String filename) {
        try {
            File file = new File(filename);
            try (FileWriter out = new FileWriter(file)) {
                // li is the last column index, so no separator follows the final value of a row.
                int li = ncols - 1;
                // write metadata
                out.write("ncols " + ncols + "\n");
                out.write("nrows " + nrows + "\n");
                out.write("xllcorner " + left_x + "\n");
                out.write("yllcorner " + lower_y + "\n");
                out.write("cellsize " + cellsize + "\n");
                out.write("nodata_value " + nodatavalue + "\n");
                // write data
                for (int i = 0; i < nrows; i++) {
                    for (int j = 0; j < ncols; j++) {
                        out.write(Double.toString(raster[i][j]));
                        if (j < li) {
                            out.write(" ");
                        }
                    }
                    out.write("\n");
                }
            }
        } catch (IOException e) {
            Logger.getLogger(GridASCII.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * save to disk with given maximum precision after decimal point and given
     * locale for number formatting.
     *
     * @param filename
     * @param precision
     * @param locale
     */
    public void saveASCII(String filename, int precision, Locale locale) {
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        // Example with precision 2: 3.14159 is written as "3.14" and 2.0 as "2". With a German
        // locale it is "3,14". Grouping is off, so 12345.6 gets no thousands separator.
        nf.setMaximumFractionDigits(precision);
        nf.setMinimumFractionDigits(0);
        nf.setGroupingUsed(false);
        try {
            File file = new File(filename);
            try (FileWriter out = new FileWriter(file)) {
                int li = ncols - 1;
                // write metadata
                out.write("ncols " + ncols + "\n");
                out.write("nrows " + nrows + "\n");
                // The header uses Double.toString and so always writes '.' as the decimal
                // separator, whatever the locale used for the cells.
                out.write("xllcorner " + left_x + "\n");
                out.write("yllcorner " + lower_y + "\n");
                out.write("cellsize " + cellsize + "\n");
                out.write("nodata_value " + nodatavalue + "\n");
                // write data
                for (int i = 0; i < nrows; i++) {
                    for (int j = 0; j < ncols; j++) {
                        out.write(nf.format(raster[i][j]));
                        if (j < li) {
                            out.write(" ");
                        }
                    }
                    out.write("\n");
                }
            }
        } catch (IOException e) {
            Logger.getLogger(GridASCII.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * save ASCII grid to disc as integer rasters
     *
     * @param filename
     */
    public void saveASCIIInt(String filename) {
        try {
            File file = new File(filename);
            try (FileWriter out = new FileWriter(file)) {
                int li = ncols - 1;
                // write metadata
                out.write("ncols " + ncols + "\n");
                out.write("nrows " + nrows + "\n");
                out.write("xllcorner " + left_x + "\n");
                out.write("yllcorner " + lower_y + "\n");
                out.write("cellsize " + cellsize + "\n");
                out.write("nodata_value " + nodatavalue + "\n");
                // write data
                for (int i = 0; i < nrows; i++) {
                    for (int j = 0; j < ncols; j++) {
                        // The cast truncates toward zero, so -2.7 is written as -2 and 2.9 as 2.
                        out.write(Integer.toString((int) raster[i][j]));
                        if (j < li) {
                            out.write(" ");
                        }
                    }
                    out.write("\n");
                }
            }
        } catch (IOException e) {
            Logger.getLogger(GridASCII.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * get a reference to the actual raster.
     *
     * @return the raster as double[n rows][ n columns]
     */
    public double[][] getRaster() {
        // This returns the live array, so changes made through it change this grid without
        // updating min, max or the valid count.
        return this.raster;
    }

    /**
     * set a value in the raster. Synchronized.
     *
     * @param v
     * @param r
     * @param c
     */
    public synchronized void setValueAt(double v, int r, int c) {
        // Only this method is synchronized. Reads and the other writers take no lock.
        this.raster[r][c] = v;
    }

    /**
     * replace one row completely.
     *
     * @param index
     * @param row
     */
    public void setRow(int index, double[] row) {
        // The given array itself is stored, its length is not checked, and min, max and the valid
        // count are not updated.
        this.raster[index] = row;
    }

    public double getMaxValue() {
        return this.max;
    }

    public double getMinValue() {
        return this.min;
    }

    public int getNCols() {
        return this.ncols;
    }

    public int getNRows() {
        return this.nrows;
    }

    public int getNoDataValue() {
        return this.nodatavalue;
    }

    public double getX() {
        return this.left_x;
    }

    public double getY() {
        return this.lower_y;
    }

    public double getMaxX() {
        return this.right_x;
    }

    public double getMaxY() {
        return this.upper_y;
    }

    public double getCellSize() {
        return this.cellsize;
    }

    /**
     * get a value from the raster by spatial coordinates
     *
     * @param x
     * @param y
     * @return the value at x,y
     */
    public double getValueAtXY(double x, double y) {
        // Floor makes the left edge inclusive and the right edge exclusive. For example, x equal
        // to right_x gives index ncols and returns nodata.
        int index_x = (int) Math.floor((x - left_x) / cellsize);
        // Row 0 is the top of the grid, so the row count from the bottom is subtracted from nrows.
        // With ceil, a point on the upper edge falls in row 0 and a point on the lower edge falls
        // outside the grid. Example with nrows=10, lower_y=0, cellsize=2: y=3 gives 10-2 = row 8,
        // y=20 gives row 0, and y=0 gives 10, which is out of range and returns nodata.
        int index_y = nrows - (int) Math.ceil((y - lower_y) / cellsize);
        if (index_x >= 0 && index_x < ncols && index_y >= 0 && index_y < nrows) {
            return raster[index_y][index_x];
        } else {
            return nodatavalue;
        }
    }

    /**
     * given a spatial X coordinate get the corresponding column position
     *
     * @param x
     * @return the zero-based column index, -1 if outside valid range
     */
    public int getIndexForWorldX(double x) {
        // Floor at the right edge gives ncols, one past the last column, so that edge is mapped to
        // the last column.
        if (x == right_x) {
            return ncols - 1;
        }
        int index_x = (int) Math.floor((x - left_x) / cellsize);
        if (index_x >= 0 && index_x < ncols) {
            return index_x;
        } else {
            return -1;
        }
    }

    /**
     * given a spatial Y coordinate get the corresponding row position
     *
     * @param y
     * @return row index, -1 if outside valid range
     */
    public int getIndexForWorldY(double y) {
        // Here ceil yields 0 and the index would be nrows, so the lower edge is mapped to the
        // bottom row. getValueAtXY has no such case and treats the same y as outside.
        if (y == lower_y) {
            return nrows - 1;
        }
        int index_y = nrows - (int) Math.ceil((y - lower_y) / cellsize);
        if (index_y >= 0 && index_y < nrows) {
            return index_y;
        } else {
            return -1;
        }
    }

    /**
     * get the median X value of a column.
     *
     * @param col
     * @return
     */
    public double getMidXOfCol(int col) {
        // The column centre is half a cell right of the column's left edge. Example with
        // left_x=100, cellsize=10: col 0 gives 105.
        return col * cellsize + (cellsize * 0.5) + left_x;
    }

    /**
     * get the median Y value of a row.
     *
     * @param row
     * @return
     */
    public double getMidYOfRow(int row) {
        // This inverts the top-down row order. Example with nrows=10, cellsize=2, lower_y=0: row 0
        // gives 9*2+1 = 19, and row 9 gives 1.
        return (nrows - 1 - row) * cellsize + 0.5 * cellsize + lower_y;
    }

    @Override
    public String toString() {
        return name;
    }

    public int getValidDataCount() {
        return valid_data_count;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void setRender(boolean visible) {
        this.render = visible;
    }

    @Override
    public boolean getRender() {
        return this.render;
    }

    @Override
    public String describe() {
        String result = "GridASCII:";
        result += "\nlower left X: " + left_x;
        result += "\nlower left Y: " + lower_y;
        result += "\ncellsize: " + cellsize;
        result += "\nsize: " + (raster == null || raster.length == 0 ? 0 : raster.length * raster[0].length);
        result += "\ndata count: " + valid_data_count;
        result += "\nnodata value value: " + nodatavalue;
        result += "\nminimum value: " + min;
        result += "\nmaximum value: " + max;

        return result;
    }

    /**
     * Methods to faciliate implementation of MapLayer interface
     *
     * @return transparency where 0 = transparent, 1 = opaque
     */
    @Override
    public float getTransparency() {
        return this.trans;
    }

    /**
     * set transparency from full transparent to totally opaque.
     *
     * @param transparency where 0 = transparent, 1 = opaque
     */
    @Override
    public void setTransparency(float transparency) {
        this.trans = transparency;
    }

    @Override
    public void setColorMin(Color color) {
        if (color != null) {
            this.colormin = color;
        }
    }

    @Override
    public void setColorMax(Color color) {
        if (color != null) {
            this.colormax = color;
        }
    }

    @Override
    public Color getColorMin() {
        return this.colormin;
    }

    @Override
    public Color getColorMax() {
        return this.colormax;
    }

    @Override
    public GridASCII clone() {
        // The copy goes through the cell-copying constructor, so the raster is independent. Name,
        // render flag, transparency and colours are not carried over.
        GridASCII result = new GridASCII(ncols, nrows, left_x, lower_y, min, max, raster, cellsize, nodatavalue);
        return result;
    }

}
