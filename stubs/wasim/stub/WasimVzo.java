/*
 * Stand-in for the hydrological program "wasimvzo", which cannot be had here. It is not the real
 * water-balance model: a plain monthly bucket model written for this stand-in, computed from the
 * input files, that writes the result grids WASIM.WASIM_2 and swap.WPEngine.executeWASIM read.
 *
 * Call:   wasimvzo CONTROLFILE   (the WASIM folder holds a launcher script "wasimvzo" that runs
 *         java -cp CLASSES wasim.stub.WasimVzo CONTROLFILE; ./wp writes it into the example)
 * Reads from the control file "$set $NAME = VALUE" lines (tabs or blanks): $year1, $year2,
 * $inpath, $outpath and $grid. From $inpath:
 *   GRID.use   stand ids (ASCII grid, six header lines, integer no-data value)
 *   GRID.dhm   elevation in m, same grid
 *   ried.bh1   groundwater head in m a.s.l. at a yearly recharge of 150 mm, same grid
 *   t2m.dat (mean temperature, °C), prec.dat (sum, mm), humi.dat (relative humidity, %),
 *   ssd.dat (sunshine, h/day), wind.dat (m/s): lines "YEAR MONTH VALUE", '#' starts a comment;
 *   the series stand for the mean elevation of the stands, temperature falls 0.65 K per 100 m.
 *   A year missing in a series takes the series' years in turn.
 * For each year Y from $year1+1 to $year2 (YY its last two digits) it writes to $outpath
 * NAME GRID_00YY_vegper.sum for NAME = vegstop (days of the vegetation period: months with a mean
 * of 10 °C or more), and the sums over that period of gwh1 (daily groundwater head, m), prec,
 * temp (daily means), etp_ (potential evapotranspiration, Haude-like from temperature, humidity,
 * sunshine and wind) and etr_ (actual evapotranspiration from a soil store of 150 mm).
 */
package wasim.stub;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class WasimVzo {

    static final int[] DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    static final double SOIL_CAP = 150.0, BASE_RECHARGE = 150.0, PORE_SPACE = 0.25;

    /** An ASCII grid: the six header lines as read, the no-data value and the values. */
    static class Grid {
        String[] header = new String[6];
        double nodata;
        double[][] v;

        Grid(String file) throws IOException {
            try (BufferedReader in = new BufferedReader(new FileReader(file))) {
                for (int i = 0; i < 6; i++) {
                    header[i] = in.readLine().trim();
                }
                int ncols = Integer.parseInt(value(header[0])), nrows = Integer.parseInt(value(header[1]));
                nodata = Double.parseDouble(value(header[5]));
                v = new double[nrows][ncols];
                for (int r = 0; r < nrows; r++) {
                    String[] f = in.readLine().trim().split("\\s+");
                    for (int c = 0; c < ncols; c++) {
                        v[r][c] = Double.parseDouble(f[c]);
                    }
                }
            }
        }

        static String value(String headerline) {
            String[] f = headerline.split("\\s+");
            return f[f.length - 1];
        }
    }

    /** A monthly series: year -> 12 values. */
    static class Series {
        TreeMap<Integer, double[]> years = new TreeMap<>();

        Series(String file) throws IOException {
            for (String line : Files.readAllLines(Paths.get(file))) {
                line = line.replaceAll("#.*", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                String[] f = line.split("\\s+");
                years.computeIfAbsent(Integer.parseInt(f[0]), y -> new double[12])[Integer.parseInt(f[1]) - 1] = Double.parseDouble(f[2]);
            }
            if (years.isEmpty()) {
                throw new IOException("no values in " + file);
            }
        }

        double[] of(int year) {
            if (years.containsKey(year)) {
                return years.get(year);
            }
            List<Integer> ys = new ArrayList<>(years.keySet());
            return years.get(ys.get(Math.floorMod(year - ys.get(0), ys.size())));
        }
    }

    /** Messages, errors included, go to standard output, which WASIM_2 reads; an error ends with exit code 1. */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Exception e) {
            System.out.println("wasimvzo stand-in: " + e);
            System.exit(1);
        }
    }

    static void run(String[] args) throws IOException {
        if (args.length < 1) {
            throw new IllegalArgumentException("usage: wasimvzo CONTROLFILE");
        }
        Map<String, String> set = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.startsWith("$set") && eq > 0) {
                set.put(line.substring(4, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        int year1 = Integer.parseInt(set.get("$year1")), year2 = Integer.parseInt(set.get("$year2"));
        String in = set.get("$inpath"), out = set.get("$outpath"), grid = set.get("$grid");
        Grid use = new Grid(in + grid + ".use"), dhm = new Grid(in + grid + ".dhm"), head = new Grid(in + "ried.bh1");
        Series t2m = new Series(in + "t2m.dat"), prec = new Series(in + "prec.dat"), humi = new Series(in + "humi.dat"),
                ssd = new Series(in + "ssd.dat"), wind = new Series(in + "wind.dat");
        int nrows = use.v.length, ncols = use.v[0].length;

        // mean elevation of the stand cells, where the climate series hold
        double zsum = 0;
        int n = 0;
        for (int r = 0; r < nrows; r++) {
            for (int c = 0; c < ncols; c++) {
                if (use.v[r][c] != use.nodata && dhm.v[r][c] != dhm.nodata) {
                    zsum += dhm.v[r][c];
                    n++;
                }
            }
        }
        double zmean = n > 0 ? zsum / n : 0;

        String[] names = {"vegstop", "gwh1", "prec", "temp", "etp_", "etr_"};
        double[][] soil = new double[nrows][ncols];
        for (double[] row : soil) {
            java.util.Arrays.fill(row, SOIL_CAP);
        }
        Files.createDirectories(Paths.get(out));
        for (int year = year1 + 1; year <= year2; year++) {
            double[] t = t2m.of(year), p = prec.of(year), h = humi.of(year), s = ssd.of(year), w = wind.of(year);
            double[][][] res = new double[names.length][nrows][ncols];
            for (int r = 0; r < nrows; r++) {
                for (int c = 0; c < ncols; c++) {
                    if (use.v[r][c] == use.nodata || dhm.v[r][c] == dhm.nodata || head.v[r][c] == head.nodata) {
                        for (double[][] g : res) {
                            g[r][c] = Double.NaN;
                        }
                        continue;
                    }
                    double[] sums = cellYear(t, p, h, s, w, dhm.v[r][c] - zmean, soil, r, c);
                    double vegdays = sums[0];
                    double recharge = sums[5];
                    res[0][r][c] = vegdays;
                    res[1][r][c] = (head.v[r][c] + (recharge - BASE_RECHARGE) / 1000.0 / PORE_SPACE) * vegdays;
                    for (int k = 1; k < 5; k++) {
                        res[k + 1][r][c] = sums[k];
                    }
                }
            }
            String yy = String.format("00%02d", year % 100);
            for (int k = 0; k < names.length; k++) {
                write(out + names[k] + grid + "_" + yy + "_vegper.sum", use, res[k]);
            }
        }
        System.out.println("wasimvzo stand-in: " + grid + ", years " + (year1 + 1) + " to " + year2 + ", " + n + " cells");
    }

    /**
     * One cell's year, month by month: returns the days of the vegetation period, the sums of
     * precipitation, daily temperature, etp and etr over it, and the year's recharge (mm) below
     * the soil store, whose content carries over to the next year.
     */
    static double[] cellYear(double[] t, double[] p, double[] h, double[] s, double[] w, double dz,
            double[][] soil, int r, int c) {
        double[] sums = new double[6];
        int warmest = 0;
        double[][] month = new double[12][];
        for (int m = 0; m < 12; m++) {
            double temp = t[m] - 0.0065 * dz;
            double es = 6.11 * Math.exp(17.62 * temp / (243.12 + temp));
            double etp = Math.max(0, (0.3 * es * (1 - h[m] / 100.0) + 0.05 * s[m]) * (1 + 0.05 * w[m])) * DAYS[m];
            double water = soil[r][c] + p[m];
            double etr = Math.min(etp, water);
            water -= etr;
            if (water > SOIL_CAP) {
                sums[5] += water - SOIL_CAP;
                water = SOIL_CAP;
            }
            soil[r][c] = water;
            month[m] = new double[]{p[m], temp * DAYS[m], etp, etr, temp};
            if (temp > month[warmest][4]) {
                warmest = m;
            }
        }
        for (int m = 0; m < 12; m++) {
            // a year without a month of 10 °C keeps its warmest month as vegetation period
            if (month[m][4] >= 10 || (m == warmest && month[warmest][4] < 10)) {
                sums[0] += DAYS[m];
                for (int k = 0; k < 4; k++) {
                    sums[k + 1] += month[m][k];
                }
            }
        }
        return sums;
    }

    static void write(String file, Grid use, double[][] v) throws IOException {
        try (PrintWriter pw = new PrintWriter(file)) {
            pw.println("ncols " + v[0].length);
            pw.println("nrows " + v.length);
            for (int i = 2; i < 5; i++) {
                pw.println(use.header[i]);
            }
            pw.println("NODATA_value -9999");
            for (double[] row : v) {
                StringBuilder sb = new StringBuilder();
                for (double x : row) {
                    sb.append(sb.length() > 0 ? " " : "").append(Double.isNaN(x) ? "-9999" : String.format(Locale.ROOT, "%.2f", x));
                }
                pw.println(sb);
            }
        }
    }
}
