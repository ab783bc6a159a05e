/*
 * Prepares, runs and evaluates a WASIM simulation for stands stored in a database. makeControlFile
 * builds the control file from the rows of st_<variant> (and of site, if present) and writes
 * corrected LAI values back; startWASIM runs the model on it and startGridToASCII turns result
 * grids into ASCII. getMeanValuesByStand pairs a landuse ID grid with a result grid cell by cell,
 * and calculateMeansAndSaveToDB stores per-stand means in wasim_<variant>, whose balance columns
 * the SQL update methods derive afterwards. Both grid readers write the shared ndvalue field.
 */
package WASIM;

import Database.BasicQueries;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WASIM_2 {

    private final BasicQueries bq;
    private String wasimpath;
    private String gridtiasciipath;
    private final String fileSeparator = System.getProperty("file.separator");
    /**
     * Set by makeControlFile and read back through getFromYear and getUntilYear; zero until that
     * method has run.
     */
    private int from_y;
    private int until_y;
    /**
     * No-data value of the grid most recently parsed by either reader; getMeanValuesByStand relies
     * on it holding the result grid's value.
     */
    private int ndvalue;

    public WASIM_2(BasicQueries bq, String wasimpath, String gridtiasciipath) {
        this.bq = bq;

        this.wasimpath = wasimpath;
        if (!this.wasimpath.endsWith(fileSeparator)) {
            this.wasimpath = this.wasimpath + this.fileSeparator;
        }

        this.gridtiasciipath = gridtiasciipath;
        if (!this.gridtiasciipath.endsWith(fileSeparator)) {
            this.gridtiasciipath = this.gridtiasciipath + this.fileSeparator;
        }

    }

    /**
     * Runs wasimvzo from wasimpath with the control file as its argument, echoing or discarding
     * its standard output, and returns the process exit code, or 99 if starting or waiting fails.
     */
    public int startWASIM(String controlfile, boolean output) {
        System.out.println("trying to execute " + wasimpath + "wasimvzo"
                + " ..." + controlfile);
        String execute = wasimpath + "wasimvzo" + " " + controlfile;
        Process p;
        try {
            p = Runtime.getRuntime().exec(execute);
            System.out.println("WASIM started ...");
            // With the end-of-input delimiter, next() reads all standard output as one token, so
            // the pipe is drained before waitFor blocks.
            Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\Z");
            if (output) {
                System.out.println(s.next());
            } else {
                s.next();
            }

            p.waitFor();
            int ev = p.exitValue();
            if (ev != 0) {
                System.err.println("WASIM exitcode " + ev);
            } else {
                System.out.println("WASIM exitcode " + ev);
            }
            return ev;
        } catch (IOException | InterruptedException e) {
            Logger.getLogger(WASIM_2.class.getName()).log(Level.SEVERE, null, e);
            return 99;
        }

    }

    /**
     * Runs gridasci.exe to convert infile to outfile; it waits for the process but does not look
     * at its exit code.
     */
    public void startGridToASCII(String infile, String outfile, boolean output) throws Exception {
        String execute = gridtiasciipath + "gridasci.exe " + infile + " " + outfile;

        File f = new File(infile);
        if (!f.exists()) {
            throw new Exception("File not found: " + infile);
        }

        Process p = Runtime.getRuntime().exec(execute);
        System.out.println("converting grid to ascii...");
        System.out.println(infile + " -> " + outfile);
        Scanner s = new Scanner(p.getInputStream()).useDelimiter("\\Z");
        if (output) {
            System.out.println(s.next());
        } else {
            s.next();
        }

        p.waitFor();
        System.out.println("converting finished");
    }

    public int getFromYear() {
        return from_y;
    }

    public int getUntilYear() {
        return until_y;
    }

    /**
     * Writes the WASIM control file to pathwrite for the stands of table st_<variantname> and
     * returns false if file, number or SQL handling fails. While writing, it also updates
     * lai_max_corr and lai_min_corr for each stand and sets the run's start and end years.
     */
    public boolean makeControlFile(String pathread, String pathwrite,
            String variantname, String time, int simtime, boolean isuntil, String filenames, boolean onlylanduse) {

        // Track the smallest and largest interception capacity written, printed once all stands
        // are done.
        double mincap = Double.MAX_VALUE; //minimimum interception Capacity
        double maxcap = Double.MIN_VALUE;
        // US locale gives a dot as decimal separator; with 1 to 2 fraction digits, 1 prints as
        // "1.0" and 0.3333 as "0.33".
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        nf.setMinimumFractionDigits(1);

        RegParamEndDorm enddorm = new RegParamEndDorm();
        System.out.println("tab exists: " + bq.existsTable("st_" + variantname));

        // Distinct stand ids; both stand loops index this list from 0 to nstands - 1, so the table
        // needs one row per id.
        ArrayList<Object> standids = bq.getDiffObs("st_" + variantname, "id");

        // Start year is the rounded average of the year column, e.g. an average of 2010.6 gives
        // 2011.
        int from = (int) Math.round(Double.parseDouble((bq.getSingleDataByStatement("SELECT avg(year) from st_" + variantname)).toString()));
        int until;
        // With isuntil, simtime is the end year itself; otherwise it is a span, e.g. from 2011 and
        // simtime 30 give 2041.
        if (isuntil) {
            until = simtime;
        } else {
            until = from + simtime;
        }
        from_y = from;
        until_y = until;

        int nstands = Integer.parseInt((bq.getSingleDataByStatement("SELECT count(year) from st_" + variantname)).toString());

        try (OutputStream os = new FileOutputStream(pathwrite);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(os))) {

            // With onlylanduse, the year and path settings and both template blocks are left out
            // and only the two landuse sections are written.
            if (!onlylanduse) {
                out.println("$set $year1\t\t= " + from);
                out.println("$set $year2\t\t= " + until);
                out.println("");
                out.println("$set $outpath        =  " + this.wasimpath + "output" + this.fileSeparator);
                out.println("$set $inpath         =  " + this.wasimpath + "input" + this.fileSeparator);
                out.println("$set $exchngpath     =  " + this.wasimpath + "exchange" + this.fileSeparator);
                out.println("$set $InitialStateDirectory \t=  " + this.wasimpath + "output" + this.fileSeparator
                        + "StateIni" + this.fileSeparator);
                out.println("$set $DefaultOutputDirectory \t=  " + this.wasimpath + "output" + this.fileSeparator
                        + "Default" + this.fileSeparator);
                out.println("");

                //time variable
                out.println("$set $time           =  " + time);
                out.println("");
                out.println("$set $grid           =  " + filenames);
                out.println("$set $stack          =  " + filenames + "_s");
                out.println("$set $suffix         =  grd");
                out.println("$set $code           =  s");
                out.println("");

                // wasim_block1.txt is copied line by line; pathread is joined without a separator,
                // so it has to end with one.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        new FileInputStream(pathread + "wasim_block1.txt")))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.println(line);
                    }
                }
            }

            out.println("");
            out.println("[multilayer_landuse]");
            out.println(nstands + " # count of multilayer landuses");
            out.println("#---------------------------------");

            // One multilayer entry per stand, keyed by stand id and stand type bt.
            for (int i = 0; i < nstands; i++) {
                int bt = (Integer) bq.getSingleDataByStatement("SELECT bt from st_" + variantname
                        + " WHERE id=" + standids.get(i));
                out.println(standids.get(i) + "\t" + bt + "\t{ Landuse_Layers\t=\t" + standids.get(i) + ";");
                out.println("\t\t\tk_extinct = 0.3;");
                out.println("\t\t\tLAI_scale = 20;");
                out.println("\t\t}");
            }

            out.println("");
            out.println("$set $JDVegReset = 1");
            out.println("$set $JDVegWrite = 365");
            out.println("");
            out.println("[landuse_table]");
            out.println(Integer.toString(nstands));
            out.println("#------------------------------------------------------------------------------");

            // site data is only used if the table 'site' exists
            boolean sexi = bq.existsTable("site");

            for (int i = 0; i < nstands; i++) {
                int bt = (Integer) bq.getSingleDataByStatement("SELECT bt from st_" + variantname
                        + " WHERE id=" + standids.get(i));
                // Percentages are stored as integer hundredths, so 40 becomes a fraction of 0.4;
                // the casts expect the columns to come back as Integer.
                double blp = (((Integer) bq.getSingleDataByStatement("SELECT bl_percentage from st_" + variantname
                        + " WHERE id=" + standids.get(i))).intValue()) / 100.0;
                double single_cov = (((Integer) bq.getSingleDataByStatement("SELECT singlecovering from st_" + variantname
                        + " WHERE id=" + standids.get(i))).intValue()) / 100.0;
                double meanage = (((Integer) bq.getSingleDataByStatement("SELECT meanage_vol from st_" + variantname
                        + " WHERE id=" + standids.get(i))).intValue());
                // sc becomes the VCF value: covers below 0.85 are raised to 0.95, higher covers
                // are kept.
                double sc = single_cov;
                if (sc < 0.85) {
                    sc = 0.95;
                }
                double lai_max = (((Integer) bq.getSingleDataByStatement("SELECT lai from st_" + variantname
                        + " WHERE id=" + standids.get(i))).intValue()) / 100.0;
                double h100 = (((Integer) bq.getSingleDataByStatement("SELECT h100 from st_" + variantname
                        + " WHERE id=" + standids.get(i))).intValue()) / 100.0;
                // Defaults when there is no site table; gwst -500 gives a groundwater limit of 5.0
                // in getRootDepth, above the 1.4 cap.
                int bod_art_grp = 1;
                int gwst = -500;
                if (sexi) {
                    bod_art_grp = (Integer) bq.getSingleDataByStatement("SELECT bod_art_grp FROM site WHERE id= " + standids.get(i));
                    gwst = (Integer) bq.getSingleDataByStatement("SELECT gwst_51 FROM site WHERE id= " + standids.get(i));
                }

                // Root distribution is minus the non-broadleaf share, e.g. blp 0.4 gives -0.6; a
                // fully broadleaf stand gives -0.0.
                double rootdist = -1.0 * (1.0 - blp);

                // The test also matches +0.0; replacing negative zero keeps NumberFormat from
                // printing "-0.0".
                if (rootdist == -0.0) {
                    rootdist = 0.0;
                }
                double intercept_cap;
                // Covered stands mix 0.35 for the broadleaf share and 0.4 for the rest, e.g. blp
                // 0.4 gives 0.14 + 0.24 = 0.38; stands without single covering get 0.2.
                if (single_cov > 0) {

                    intercept_cap = (blp * 0.35) + (1.0 - blp) * 0.4;

                    if (intercept_cap < 0.2) {
                        intercept_cap = 0.2;
                    }
                } else {
                    intercept_cap = 0.2;
                }

                if (intercept_cap > maxcap) {
                    maxcap = intercept_cap;
                }
                if (intercept_cap < mincap) {
                    mincap = intercept_cap;
                }

                double[] p_enddorm = enddorm.getParams(bt);

                int nn = Integer.parseInt(standids.get(i).toString());
                out.println(standids.get(i) + "\t" + nn + "\t{method   = DynamicPhenology_4;");
                out.println("\t\t   RootDistr        = " + nf.format(rootdist) + ";");
                out.println("\t\t   TReduWet         = 0.95;");
                out.println("\t\t   LimitReduWet     = 0.5;");

                out.println("\t\t   HReduDry         = 3.45;");

                out.println("\t\t   IntercepCap      = " + nf.format(intercept_cap) + ";");
                out.println("\t\t   StressFactorDynPhen = 0.0;");
                out.println("\t\t   F*               = 175.2; ");

                out.println("\t\t   DP1_t1_dorm      = 60;");
                out.println("\t\t   DP1_T_Bf         = 0;");

                out.println("\t\t   DP4_t0_dorm      = 304;");
                out.println("\t\t   DP4_t1_dorm      = 32;");

                out.println("\t\t   DP4_T0           = " + p_enddorm[0] + ";");
                out.println("\t\t   DP4_T1           = " + p_enddorm[1] + ";");
                out.println("\t\t   DP4_Par_a        = " + p_enddorm[2] + ";");
                out.println("\t\t   DP4_Par_b        = " + p_enddorm[3] + ";");
                out.println("\t\t   DP4_T_xylstop    = 5;");
                out.println("\t\t   DP4_t_xs1        = 183;");
                out.println("\t\t   DP4_SPSLF        = 5;");

                out.println("\t\t   JDReset_TStart   = 1;");
                out.println("\t\t   maxStartJDforDP1 = 150;");
                out.println("\t\t   StartVegetationPeriodForBalance = 3;");
                out.println("\t\t   StopVegetationPeriodForBalance =  5;");
                out.println("\t\t   JDVegetationResetForBalance = $JDVegReset" + " ;");
                out.println("\t\t   JDVegetationWriteForBalance = $JDVegWrite" + " ;");

                out.println("\t\t   JulDays          = 15     30    -1    +28    278    338    365;");

                double albedo;
                // Open stands blend 0.17 for the covered share with 0.25 for the rest, e.g. cover
                // 0.5 gives 0.085 + 0.125 = 0.21; the LAI test below, on the uncorrected value,
                // can still override this with 0.25.
                if (single_cov < 0.85) {
                    albedo = 0.17 * (single_cov) + (1.0 - single_cov) * 0.25;
                } else {
                    albedo = 0.17;
                }

                if (lai_max < 2.0) {
                    albedo = 0.25;
                }

                out.println("\t\t   Albedo           = " + nf.format(albedo)
                        + "   " + nf.format(albedo) + "   " + nf.format(albedo) + "   "
                        + nf.format(albedo) + "   " + nf.format(albedo) + "   " + nf.format(albedo) + "   " + nf.format(albedo) + ";");

                out.println("\t\t   rsc              = 100     100    100   100   100   100    100;");

                out.println("\t\t   rs_interception  = 100     100    100   100   100   100    100;");
                out.println("\t\t   rs_evaporation   = 250     250    250   250   250    250    250;");

                //LAI increase depending on stand type and single covering
                if (bt >= 70 && bt < 80) {
                    lai_max += 1.0;
                    sc = 0.95;
                } else if (single_cov >= 0.3 && single_cov < 0.85) {
                    // e.g. cover 0.5 adds 0.5 * 2.9 = 1.45; covers of 0.85 and above outside types
                    // 70 to 79 keep their LAI.
                    lai_max += (1.0 - single_cov) * 1.45 * 2.0;

                } else if (single_cov < 0.3) {
                    lai_max += 2.0;
                }

                // Minimum LAI weights the broadleaf share by 0.5 and the rest by 0.8, e.g. lai_max
                // 5 and blp 0.4 give 1.0 + 2.4 = 3.4.
                double lai_min = (lai_max * blp * 0.5) + (lai_max * (1.0 - blp) * 0.8);

                // Roughness length is 0.3 times top height h100, stored in hundredths, e.g. 2500
                // gives 25.0 and "7.5"; heights under 1.0 use 0.3.
                String rl;
                if (h100 < 1.0) {
                    rl = nf.format(0.3);
                } else {
                    rl = nf.format(h100 * 0.3);
                }

                // A maximum below 2 is raised to 2 with roughness "0.4", and the minimum is then
                // forced to 1.0, as it is whenever it falls below 1.
                if (lai_max < 2.0) {
                    lai_max = 2.0;
                    rl = "0.4";
                }
                if (lai_min < 1.0 || lai_max == 2.0) {
                    lai_min = 1.0;
                }

                // Corrected LAIs are stored in hundredths, e.g. 3.4 as 340, in the same st_ table
                // while the file is being written.
                int laimaxi = (int) Math.round(lai_max * 100.0);
                int laimini = (int) Math.round(lai_min * 100.0);
                bq.executeSQL("UPDATE st_" + variantname + " SET lai_max_corr=" + laimaxi
                        + ", lai_min_corr=" + laimini + " WHERE id=" + standids.get(i));

                //LAI
                out.println("\t\t   LAI              = " + nf.format(lai_min) + "   " + nf.format(lai_min) + "   " + nf.format(lai_min) + "   " + nf.format(lai_max) + "   " + nf.format(lai_max) + "   " + nf.format(lai_min) + "   " + nf.format(lai_min) + ";");

                out.println("\t\t   Z0               = " + rl + "   " + rl + "   " + rl + "   " + rl
                        + "   " + rl + "   " + rl + "   " + rl + ";");

                String scs = nf.format(sc);
                out.println("\t\t   VCF              = " + scs + "   " + scs
                        + "   " + scs + "   " + scs + "   " + scs + "   " + scs + "   " + scs + ";");

                // Root depth blends the soil- and age-based depth by cover with 0.4 for the open
                // share, e.g. depth 1.4 and cover 0.5 give 0.7 + 0.2 = 0.9.
                String root_d = nf.format(getRootDepth(meanage, bod_art_grp, gwst) * (single_cov) + 0.4 * (1.0 - single_cov));
                out.println("\t\t   RootDepth        = " + root_d + "   " + root_d + "   "
                        + root_d + "   " + root_d + "   " + root_d + "   " + root_d + "   " + root_d + ";");
                out.println("\t\t   AltDepth         = 0.0    0.0    0.0   0.0   0.0   0.0    0.0;");

                out.println("}");
            }

            out.println("");

            if (!onlylanduse) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(pathread
                        + "wasim_block2.txt")))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        out.println(line);
                    }
                }
            }
            out.close();

            System.out.println("min cap: " + mincap + "  maxcap: " + maxcap);

        } catch (IOException | NumberFormatException | SQLException e) {
            Logger.getLogger(WASIM_2.class
                    .getName()).log(Level.SEVERE, "WASIM (saveToFile) Error: ", e);
            return false;
        }
        return true;
    }

    /**
     * Parses an ASCII grid of doubles with a six-line header into a rows-by-columns array and sets
     * ndvalue; it returns null after logging if anything fails.
     */
    private double[][] readResultGridASCII(String variante, String asciiPath) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(asciiPath)))) {
            // The fixed offsets skip the keywords: 6 characters for ncols and nrows, 13 for
            // NODATA_value plus separator; the header lines must come in this order.
            int ncols = Integer.parseInt(in.readLine().substring(6).trim());
            int nrows = Integer.parseInt(in.readLine().substring(6).trim());
            double[][] result = new double[nrows][ncols];
            in.readLine(); //skip xllcorner
            in.readLine(); //skip yllcorner
            in.readLine(); //skip cellsize
            // The no-data value is parsed as an int, so a value such as -9999.0 fails and the
            // whole read returns null.
            ndvalue = Integer.parseInt(in.readLine().substring(13).trim());

            String line;
            int rowcounter = 0;
            while ((line = in.readLine()) != null) {
                // Runs of whitespace collapse to a single space. Rows
                // that do not split into exactly ncols fields stay zero-filled but still use up a
                // row.
                line = line.trim().replaceAll("\\s+", " ");
                line = line.replaceAll("\\t", " ");
                // The limit ncols puts any surplus fields into the last element, e.g. "1 2 3 4"
                // with ncols 3 ends in "3 4", which fails to parse and makes the read return null.
                String[] splitrow = line.split(" ", ncols);
                if (splitrow.length == ncols) {
                    for (int i = 0; i < ncols; i++) {
                        result[rowcounter][i] = Double.parseDouble(splitrow[i].trim());
                    }
                }
                // More data rows than nrows overrun the array and also end in null through the
                // catch-all below.
                rowcounter++;
            }
            return result;
        } catch (Exception e) {
            Logger.getLogger(WASIM_2.class.getName()).log(Level.SEVERE, "ERROR while parsing Double at " + asciiPath, e);
        }
        return null;

    }

    /**
     * Groups the cells of the landuse ID grid by ID and averages the matching cells of the result
     * grid, so both grids must have the same shape; the no-data ID forms a group too and is left
     * for the caller to drop.
     */
    public HashMap<Integer, MeanElement> getMeanValuesByStand(String landusepath, String resultpath) {
        HashMap<Integer, MeanElement> result = new HashMap<>();
        int[][] ids = readLandUseASCII("", landusepath);
        // Read second, so ndvalue now holds the result grid's no-data value, which the
        // MeanElements use to skip cells.
        double[][] results = readResultGridASCII("", resultpath);
        int nrows = ids.length;
        int ncols = ids[0].length;

        for (int i = 0; i < nrows; i++) {
            for (int j = 0; j < ncols; j++) {
                int id = ids[i][j];
                double value = results[i][j];
                if (result.containsKey(id)) {
                    MeanElement existingelement = result.get(id);
                    existingelement.addValue(value);
                } else {
                    // The first cell of each ID seeds its element; a stand whose cells are all
                    // no-data ends with a NaN mean.
                    result.put(id, new MeanElement(value, ndvalue));
                }
            }
        }

        return result;
    }

    /**
     * Creates wasim_<name> with one row per stand and year, all values integers, plus an index on
     * id for the per-stand updates.
     */
    public void makeTableWASIM(String name) {
        bq.makeTable("wasim_" + name, "id INT, year SMALLINT, gwst INT, "
                + "gwa INT, prec_sum INT, temp_sum INT, "
                + "etp_sum INT, kwb_sum INT, prec_cor INT, kwb_cor INT, "
                + "etr_sum INT");
        bq.createSimpleIndex("wasim_" + name, "id");
    }

    /**
     * For every stand ID except nodataid, scales the mean of its result cells by fac, rounds it
     * and writes it for the given year. With duration, the mean is divided by the absolute mean
     * duration of the same ID; with dgm, that ID's dgm mean times fac is subtracted. Insert mode
     * creates the row and derives gwa from the value; update mode sets colname on the row already
     * there for that id and year.
     */
    public void calculateMeansAndSaveToDB(String landusepath, String resultspath,
            String variantname, String colname, int nodataid, boolean insert, double fac, int year, 
            HashMap<Integer, MeanElement> duration, HashMap<Integer, MeanElement> dgm) {
        HashMap<Integer, MeanElement> means = getMeanValuesByStand(landusepath, resultspath);
        Iterator<Integer> it = means.keySet().iterator();
        while (it.hasNext()) {
            int id = it.next();
            if (id != nodataid) {
                int mean_100;
                // e.g. mean 1.2345 with fac 100 gives 123; a duration mean of -2 makes it 61.7,
                // rounded to 62. Math.round of a NaN mean gives 0.
                if (duration == null) mean_100 = (int) Math.round(means.get(id).getMean() * fac);
                else mean_100 = (int) Math.round(means.get(id).getMean() * fac / Math.abs(duration.get(id).getMean()));
                
                
                // e.g. 123 with a dgm mean of 0.5 and fac 100 gives 73.
                if (dgm != null) mean_100 = (int) Math.round(mean_100 - dgm.get(id).getMean() * fac);

                String updatesql;
                if (insert) {
                    int gwa;
                    // gwa is 1 for stored values of -250 and above, e.g. -250 gives 1 and -251
                    // gives 0.
                    if (mean_100 >= -250) gwa = 1;
                    else gwa = 0;
                    updatesql = "INSERT INTO wasim_" + variantname + " (id, year, gwst, gwa) VALUES("
                            + id + "," + year + ", " + mean_100 + ", " + gwa + ")";
                } else {
                    updatesql = "UPDATE wasim_" + variantname + " SET "
                            + colname + " = " + mean_100
                            + " WHERE id = "
                            + id + " AND year=" + year;
                }
                bq.updateTable(updatesql);
            }
        }
    }

    /**
     * Sets kwb_sum to prec_sum minus etp_sum on every row; the two correction methods read
     * kwb_sum, so this runs before them.
     */
    public void calculateKWBAndSaveToDB(String variantname) {
        String updatesql = "UPDATE wasim_" + variantname + " SET kwb_sum = prec_sum-etp_sum";
        bq.updateTable(updatesql);
    }
    
    /**
     * Where gwa is 1 and the balance is negative, corrected precipitation takes etp_sum, otherwise
     * prec_sum; rows with NULL gwa or kwb_sum match neither update.
     */
    public void calculatePRECCorAndSaveToDB(String variantname) {
        String updatesql = "UPDATE wasim_" + variantname + " SET prec_cor = etp_sum WHERE gwa=1 AND kwb_sum<0";
        bq.updateTable(updatesql);
        updatesql = "UPDATE wasim_" + variantname + " SET prec_cor = prec_sum WHERE gwa = 0 OR kwb_sum>=0";
        bq.updateTable(updatesql);
    }

    /**
     * Sets the corrected balance to 0 where gwa is 1 and to kwb_sum where gwa is 0.
     */
    public void calculateKWBCorAndSaveToDB(String variantname) {
        String updatesql = "UPDATE wasim_" + variantname + " SET kwb_cor = 0 WHERE gwa=1";
        bq.updateTable(updatesql);
        updatesql = "UPDATE wasim_" + variantname + " SET kwb_cor = kwb_sum WHERE gwa = 0";
        bq.updateTable(updatesql);
    }

    /**
     * Adds rows for stands listed in table_missing by averaging, per year, the rows of the stands
     * named in their shp_id_ersatz column; gwa takes the minimum, so it is 1 only if every
     * substitute has 1. It reads all value columns, so it belongs after they are filled.
     */
    public void fillWASIMTableForMissingStands(String table_missing, String wasimtable) throws SQLException {
        System.out.println("updating WASIM table for missing stands in model grid");
        String insert_sql = "INSERT INTO " + wasimtable + " (id, year, gwst, gwa, prec_sum, "
                + "temp_sum, etp_sum, kwb_sum, prec_cor, kwb_cor, etr_sum) "
                + "SELECT " + table_missing + ".shp_id, year,"
                + "avg(gwst), min(gwa), avg(prec_sum), avg(temp_sum), avg(etp_sum), avg(kwb_sum), "
                + "avg(prec_cor), avg(kwb_cor), avg(etr_sum) FROM " + table_missing + " JOIN "
                + wasimtable + " ON " + table_missing + ".shp_id_ersatz = " + wasimtable + ".id"
                + " GROUP BY " + table_missing + ".shp_id, year";
        System.out.println("sql: " + insert_sql);
        bq.executeSQL(insert_sql);
        System.out.println("update done");
    }

    /**
     * Parses an ASCII grid of integer landuse IDs with the same header layout as
     * readResultGridASCII, also setting ndvalue; on a read or number error it logs the row count
     * and the offending line and returns null.
     */
    public int[][] readLandUseASCII(String variante, String landusePath) {

        int rowcounter = 0;
        String line = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(landusePath)))) {
            int ncols = Integer.parseInt(in.readLine().substring(6).trim());
            int nrows = Integer.parseInt(in.readLine().substring(6).trim());
            int[][] result = new int[nrows][ncols];
            in.readLine(); //skip xllcorner
            in.readLine(); //skip yllcorner
            in.readLine(); //skip cellsize
            ndvalue = Integer.parseInt(in.readLine().substring(13).trim());

            while ((line = in.readLine()) != null) {
                line = line.trim().replaceAll("\\t", " ");
                line = line.replaceAll(" +", " ");
                String[] splitrow = line.split(" ", ncols);
                if (splitrow.length == ncols) {
                    for (int i = 0; i < ncols; i++) {
                        result[rowcounter][i] = Integer.parseInt(splitrow[i].trim());
                    }
                }
                rowcounter++;
            }
            return result;
        } catch (IOException | NumberFormatException e) {
            String msg = "ERROR at line " + rowcounter + " in " + landusePath + "\n";
            msg = msg + "(" + line + ")";
            Logger.getLogger(WASIM_2.class.getName()).log(Level.SEVERE, msg, e);
        }
        return null;
    }

    /**
     * Looks up a root depth from soil group and stand age in bands under 15, 15 to under 45, and
     * 45 and up, then limits it by groundwater depth and the 1.4 cap.
     */
    private double getRootDepth(double age, int bod_art_grp, int gwst) {
        double result = 0.0;

        // Soil groups other than 1 to 4 keep a depth of 0.
        switch (bod_art_grp) {
            case 1:
                if (age < 15) {
                    result = 1.0;
                }
                if (age >= 15 && age < 45) {
                    result = 1.5;
                }
                if (age >= 45) {
                    result = 2.0;
                }

                break;
            case 2:
                if (age < 15) {
                    result = 1.1;
                }
                if (age >= 15 && age < 45) {
                    result = 1.6;
                }
                if (age >= 45) {
                    result = 2.1;
                }

                break;
            case 3:
                if (age < 15) {
                    result = 1.5;
                }
                if (age >= 15 && age < 45) {
                    result = 2.0;
                }
                if (age >= 45) {
                    result = 2.5;
                }

                break;
            case 4:
                if (age < 15) {
                    result = 1.0;
                }
                if (age >= 15 && age < 45) {
                    result = 1.2;
                }
                if (age >= 45) {
                    result = 1.5;
                }

                break;
        }

        // root depth is limited by the groundwater level and capped at 1.4
        double gwst_abs = (gwst / -100.0);

        // gwst divided by -100 gives the limit, e.g. -120 gives 1.2, so group 3 at age 50 drops
        // from 2.5 to 1.2; a gwst of zero or above gives a limit of zero or less.
        if (gwst_abs < result) {
            result = gwst_abs;
        }
        if (result > 1.4) {
            result = 1.4;
        }

        return result;
    }

}
