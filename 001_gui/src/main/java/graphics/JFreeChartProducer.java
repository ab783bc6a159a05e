/*
 * Builds Swing ChartPanel objects holding JFreeChart charts of tree data read through
 * BasicQueries: stacked bars of volume per hectare by diameter or age class, a 3D pie of species
 * shares, a spider web comparing variants and a 3D stacked bar of increment per species. The query
 * methods build SQL by splicing a variant name into the table names tr_, st_ and ai_ (joined with
 * metadata), turn the returned rows into a JFreeChart dataset through a private helper, and the
 * bar and pie charts then color their series by species code. In the bar-chart methods a failed
 * query is logged and turns into a null panel, while the spider-web methods pass SQLException on.
 * The field dummy carries the total increment from calcIncrement to the chart title in
 * getBarChartStandIncSpeciec, so those two run in that order on the same instance.
 */
package graphics;

import Database.BasicQueries;

import Helpers.BTColorNDS;

import java.awt.Color;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.labels.StandardPieSectionLabelGenerator;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SpiderWebPlot;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.util.Rotation;

import swap.WPEngine;

import treegross.base.SpeciesDef;
import treegross.base.SpeciesDefMap;

public class JFreeChartProducer {

    /**
     * Total increment over all species from the latest calcIncrement call;
     * getBarChartStandIncSpeciec formats it into its chart title right after calling
     * calcIncrement.
     */
    private double dummy;
    private final static Logger LOGGER =
            Logger.getLogger(JFreeChartProducer.class.getName());

    /**
     * Stacked bar chart of volume per hectare for one variant across all stands, grouped by
     * species group and 5 cm diameter class. species is appended verbatim after the dbh filter, so
     * it must be empty or begin with AND. roundHack is spliced into every ROUND argument right
     * after the divided value.
     */
    public ChartPanel getCategoryCahrtDBHDistVariant(String variant,
            BasicQueries bq, String species, String roundHack) {
        // Species codes are bucketed to hundreds, and subtracting 50 before rounding makes ROUND
        // act like truncation, e.g. 211 -> 1.61 -> 2 -> 200 and 349 -> 2.99 -> 3 -> 300. dbh is
        // divided by 1000 and shifted by 2.5, so class k holds 5k to under 5k+5 cm, e.g. 12300 ->
        // 12.3 -> 1.96 -> 2. dbh>=7000 (class 1 upward) and outyear=-1 select the trees counted.
        // Volume is scaled back by factor/100 and vol_1000/1000, divided by st size/100 and
        // weighted by metadata.size_ha1000/1000.
        String sql =
                "SELECT ROUND((tr_" + variant + ".species-50.0)/100.0"
                + roundHack + ")*100 AS Artgruppe, Round(((tr_" + variant
                + ".dbh/1000.0)-2.5)/5.0" + roundHack + ") AS BHDKL,"
                + " Sum((tr_" + variant + ".factor/100.0*tr_" + variant
                + ".vol_1000/1000.0)/(st_" + variant
                + ".size/100.0)*(metadata.size_ha1000/1000.0)) as vol_ha"
                + " FROM (tr_" + variant + " LEFT JOIN st_" + variant
                + " ON tr_" + variant + ".id = st_" + variant + ".id)"
                + " LEFT JOIN metadata ON tr_" + variant
                + ".id = metadata.id"
                + " WHERE tr_" + variant
                + ".outyear=-1 AND dbh>=7000 " + species
                + " GROUP BY ROUND((tr_" + variant + ".species-50.0)/100.0"
                + roundHack + ")*100, Round(((tr_" + variant
                + ".dbh/1000.0)-2.5)/5.0" + roundHack + ")"
                + " ORDER BY ROUND((tr_" + variant + ".species-50.0)/100.0"
                + roundHack + ")*100, Round(((tr_" + variant
                + ".dbh/1000.0)-2.5)/5.0" + roundHack + ")";

        System.out.println(sql);

        ArrayList<ArrayList<Object>> data;
        try {
            data = bq.getDataByStatementAsList(sql);
        } catch (SQLException ex) {
            // On a query failure the error is logged and the caller receives null instead of a
            // panel.
            LOGGER.log(Level.SEVERE, "SWAP", ex);
            return null;
        }
        // createDatasetDBHAll zero-fills missing classes so every species-group series spans the
        // same contiguous class range.
        CategoryDataset dset = this.createDatasetDBHAll(data, 5);

        JFreeChart chart = ChartFactory.createStackedBarChart(
                "Durchmesserverteilung - " + variant,
                "BHD-Klasse (5cm Stufen, 0=0cm - <5cm, 1=5cm - <10cm, ...)",
                "VFm",
                dset, PlotOrientation.VERTICAL, true, false, false);

        CategoryAxis domainAxis = chart.getCategoryPlot().getDomainAxis();

        List l = dset.getRowKeys();
        Iterator it = l.iterator();

        BTColorNDS ndscols = new BTColorNDS();

        StackedBarRenderer renderer = (StackedBarRenderer) chart.getCategoryPlot().
                getRenderer();

        // Row keys are the group codes as text, e.g. "200", and DefaultCategoryDataset returns
        // them in the order first added, so seri is the series index of that same key when its
        // BTColorNDS color is set.
        int seri = 0;
        while (it.hasNext()) {
            renderer.setSeriesPaint(seri, ndscols.getBTColor((int) Double.parseDouble(
                    it.next().toString())));
            seri++;
        }
        return new ChartPanel(chart);
    }

    /**
     * Stacked bar chart of volume per hectare for the engine's current variant and stand, one
     * series per species and one category per 5 cm diameter class labelled by its lower bound in
     * cm.
     */
    public ChartPanel getCategoryCahrtDBHDistStand(WPEngine engine,
            boolean legend, String roundHack) {
        String variant = engine.actualVariant;
        int id = engine.getActualStandID();
        SpeciesDefMap sdm = engine.mdm.getSpeciesDefMap();

        // Same class arithmetic as the all-stand chart, but multiplied by 5 so the class value is
        // the lower bound in cm, e.g. dbh 12300 -> class 2 -> 10. Volume is only divided by st
        // size/100 here, with no metadata join.
        String sql =
                "SELECT tr_" + variant + ".species, "
                + "Round(((tr_" + variant
                + ".dbh/1000.0)-2.5)/5.0" + roundHack + ")*5.0 AS BHDKL, "
                + "Sum((tr_" + variant + ".factor/100.0*tr_" + variant
                + ".vol_1000/1000.0)/(st_" + variant + ".size/100.0))" + " as vol_ha"
                + " FROM (tr_" + variant + " LEFT JOIN st_" + variant
                + " ON tr_" + variant + ".id = st_" + variant + ".id)";

        sql += "WHERE tr_" + variant + ".outyear=-1 "
                + "AND dbh>=7000 "
                + "AND tr_" + variant + ".id=" + id + " ";

        // Ordering by class first makes createDataset meet the classes in ascending order, and the
        // dataset keeps that first-seen column order; the species order inside the first classes
        // decides the series order.
        sql += "GROUP BY tr_" + variant + ".species, Round(((tr_" + variant
                + ".dbh/1000.0)-2.5)/5.0" + roundHack + ")*5.0 "
                + "ORDER BY Round(((tr_" + variant + ".dbh/1000.0)-2.5)/5.0"
                + roundHack + ")*5.0, species";

        ArrayList<ArrayList<Object>> data;
        try {
            data = engine.getBasicQueries().getDataByStatementAsList(sql);
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "SWAP", ex);
            return null;
        }
        // Classes without any tree are simply absent from this dataset, unlike the zero-filled
        // all-stand chart.
        CategoryDataset dset = this.createDataset(data, 5);

        JFreeChart chart = ChartFactory.createStackedBarChart(
                "Durchmesserverteilung (Vorrat)",
                "BHD-Stufe",
                "Vfm/ha", dset, PlotOrientation.VERTICAL, legend, false, false);

        CategoryAxis domainAxis = chart.getCategoryPlot().getDomainAxis();
        // Labels are turned a quarter turn so many class labels fit side by side.
        domainAxis.setCategoryLabelPositions(
                CategoryLabelPositions.
                createUpRotationLabelPositions(Math.PI / 2));

        List l = dset.getRowKeys();
        Iterator it = l.iterator();

        StackedBarRenderer renderer = (StackedBarRenderer) chart.getCategoryPlot().
                getRenderer();

        int seri = 0;
        while (it.hasNext()) {
            // Parsing through double accepts both integral and decimal text forms of the species
            // code before it is truncated and looked up in the species map.
            int spec = (int) Double.parseDouble(it.next().toString());
            SpeciesDef def = sdm.getByCode(spec);
            renderer.setSeriesPaint(seri,
                    new Color(def.colorRed,
                            def.colorGreen, def.colorBlue));
            seri++;
        }
        return new ChartPanel(chart);
    }

    /**
     * Age-class counterpart of the stand diameter chart: 10-year classes labelled by their lower
     * bound, with no minimum diameter, so every standing tree of the stand counts.
     */
    public ChartPanel getCategoryCahrtAgeDistStand(WPEngine engine,
            boolean legend, String roundHack) {
        String variant = engine.actualVariant;
        int id = engine.getActualStandID();
        SpeciesDefMap sdm = engine.mdm.getSpeciesDefMap();

        // Age is shifted by 5 and divided by 10 before rounding, which again acts as truncation:
        // age 37 -> 3.2 -> 3 -> 30, age 44 -> 3.9 -> 4 -> 40.
        String sql =
                "SELECT tr_" + variant + ".species, "
                + "Round(((tr_" + variant
                + ".age)-5.0)/10.0" + roundHack + ")*10.0 AS AKL, "
                + "Sum((tr_" + variant + ".factor/100.0*tr_" + variant
                + ".vol_1000/1000.0)/(st_" + variant + ".size/100.0))" + " as vol_ha"
                + " FROM (tr_" + variant + " LEFT JOIN st_" + variant
                + " ON tr_" + variant + ".id = st_" + variant + ".id)";

        sql += "WHERE tr_" + variant + ".outyear=-1 "
                + "AND tr_" + variant + ".id=" + id + " ";

        sql += "GROUP BY tr_" + variant + ".species, Round(((tr_" + variant
                + ".age)-5.0)/10.0" + roundHack + ")*10.0 "
                + "ORDER BY Round(((tr_" + variant + ".age)-5.0)/10.0"
                + roundHack + ")*10.0, species";

        ArrayList<ArrayList<Object>> data;
        try {
            data = engine.getBasicQueries().getDataByStatementAsList(sql);
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "SWAP", ex);
            return null;
        }
        CategoryDataset dset = this.createDataset(data, 10);

        JFreeChart chart = ChartFactory.createStackedBarChart(
                "Altersklassenverteilung (Vorrat)",
                "AKL",
                "Vfm/ha", dset, PlotOrientation.VERTICAL, legend, false, false);

        CategoryAxis domainAxis = chart.getCategoryPlot().getDomainAxis();
        domainAxis.setCategoryLabelPositions(
                CategoryLabelPositions.
                createUpRotationLabelPositions(Math.PI / 2));

        List l = dset.getRowKeys();
        Iterator it = l.iterator();

        StackedBarRenderer renderer = (StackedBarRenderer) chart.getCategoryPlot().
                getRenderer();

        int seri = 0;
        while (it.hasNext()) {
            int spec = (int) Double.parseDouble(it.next().toString());
            SpeciesDef def = sdm.getByCode(spec);
            renderer.setSeriesPaint(seri,
                    new Color(def.colorRed,
                            def.colorGreen, def.colorBlue));
            seri++;
        }
        return new ChartPanel(chart);
    }

    /**
     * Turns rows of (series key, class, value) into a dataset: column 0 becomes the series text,
     * column 1 is truncated to an int category and column 2 is the value. A repeated series and
     * category pair overwrites the earlier value.
     */
    private CategoryDataset createDataset(ArrayList<ArrayList<Object>> data,
            int intervall) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();

        for (ArrayList row2 : data) {
            ArrayList row = row2;
            double value = Double.parseDouble(row.get(2).toString());
            int lower = (int) Double.parseDouble(row.get(1).toString());

            dataset.addValue(value, row.get(0).toString(), Integer.valueOf(lower));
        }
        return dataset;
    }

    /**
     * First pass collects the distinct species groups and the largest class; second pass emits,
     * for each of 100, 200 ... 800 that occurs, one value per class from 0 to that maximum, with
     * 0.0 where no row matches. Groups other than those eight hundreds are dropped. Example: rows
     * (100,1,3.2), (100,3,1.0), (200,2,4.0) give maximum 3, series "100" = 0, 3.2, 0, 1.0 and
     * series "200" = 0, 0, 4.0, 0.
     */
    private CategoryDataset createDatasetDBHAll(ArrayList<ArrayList<Object>> data,
            int intervall) {
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        // Starts at 0, so negative classes never extend the range, and empty input leaves the
        // dataset empty.
        double bhdKLMax = 0;
        ArrayList<Integer> artL = new ArrayList<>(8);

        for (ArrayList r : data) {
            int testArt = (int) Double.parseDouble(r.get(0).toString());
            if (!artL.contains(testArt)) {
                artL.add(testArt);
            }
            if (Double.parseDouble(r.get(1).toString()) > bhdKLMax) {
                bhdKLMax = Double.parseDouble(r.get(1).toString());
            }
        }

        for (int i = 100; i <= 800; i += 100) {
            if (artL.contains(i)) {
                for (int k = 0; k <= (int) bhdKLMax; k++) {

                    boolean found = false;
                    for (ArrayList r : data) {
                        int artkl = (int) Double.parseDouble(r.get(0).toString());
                        int bhdkl = (int) Double.parseDouble(r.get(1).toString());
                        double value = Double.parseDouble(r.get(2).toString());
                        if (artkl == i) {
                            // Only the first row for a given group and class is used, because of
                            // the break below.
                            if (bhdkl == k) { // wenn ein wert für diese bhd-klasse vorliegt:

                                dataset.addValue(value, Integer.toString(artkl), Integer.valueOf(bhdkl));
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        dataset.addValue(0.0, Integer.toString(i), Integer.valueOf(k));
                    }
                }
            }
        }

        return dataset;
    }

    /**
     * 3D pie of species shares: each row holds a species code and its value, percentages come from
     * the pie's own total, and each slice takes its species color from sdm. A code repeated in
     * spec_values replaces the earlier slice value.
     */
    public ChartPanel getPieChartSpeciesVolume(ArrayList<ArrayList<Object>> spec_values,
            SpeciesDefMap sdm, boolean legend) {

        DefaultPieDataset data = new DefaultPieDataset();
        for (ArrayList specEntry : spec_values) {
            ArrayList specRow = specEntry;
            data.setValue(specRow.get(0).toString(),
                    Double.parseDouble(specRow.get(1).toString()));
        }

        JFreeChart chart = ChartFactory.createPieChart3D("Baumartenanteile (Vorrat) [%]",
                data, legend, false, false);

        chart.setBackgroundPaint(Color.WHITE);
        chart.getPlot().setBackgroundPaint(Color.white);

        PiePlot3D plot = (PiePlot3D) chart.getPlot();
        plot.setDepthFactor(0.10);
        plot.setStartAngle(290);
        plot.setDirection(Rotation.CLOCKWISE);
        plot.setForegroundAlpha(1.0f);
        plot.setNoDataMessage("Keine Daten!");
        plot.setOutlinePaint(Color.WHITE);
        plot.setDarkerSides(true);
        // {0} is the section key and {2} its percentage of the total, so the input values need not
        // already be percentages.
        plot.setLabelGenerator(new StandardPieSectionLabelGenerator("{0} {2}",
                NumberFormat.getNumberInstance(),
                NumberFormat.getPercentInstance()));

        // Every key must parse as a number, because each is looked up as a species code for its
        // slice color.
        List l = data.getKeys();
        Iterator it = l.iterator();

        while (it.hasNext()) {
            Object key = it.next();
            SpeciesDef def = sdm.getByCode((int) Double.parseDouble(key.toString()));
            Color spec = new Color(def.colorRed, def.colorGreen, def.colorBlue);
            plot.setSectionPaint((Comparable) key, spec);
        }
        return new ChartPanel(chart);
    }

    /**
     * Runs one metric for all variants as a single UNION query from a template with '#' wherever
     * the variant name goes, then adds one value per variant under category name. Values are
     * divided by the largest value of this metric, so each spoke is scaled on its own, e.g. 40,
     * 60, 80 become 0.5, 0.75, 1.0; if the maximum is not positive the raw values stay. variants
     * must not be empty, since get(0) is read first.
     */
    private void addValues(String name, String sql, DefaultCategoryDataset ds,
            ArrayList<String> variants, BasicQueries bq) throws SQLException {

        // replace swaps every '#', including the quoted '#' literal that becomes the variant
        // column later read back as the series key.
        String union = sql.replace("#", variants.get(0));
        if (variants.size() > 1) {
            for (int i = 1; i < variants.size(); i++) {
                // UNION drops duplicate rows, but each row carries its own variant name, so every
                // variant keeps its row.
                union += ("\n UNION \n"
                        + sql.replace("#", variants.get(i)));
            }
        }
        System.out.println(union);

        ArrayList<ArrayList<Object>> d = bq.getDataByStatementAsList(union);
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;

        for (ArrayList row : d) {
            // A null aggregate, as a SUM over no rows gives, counts as 0.0.
            double value = row.get(0) != null ? Double.parseDouble(row.get(0).toString()) : 0.0;
            if (value > max) {
                max = value;
            }

            if (value < min) {
                min = value;
            }
        }

        double dif = max - min;

        for (ArrayList row : d) {
            double value = row.get(0) != null ? Double.parseDouble(row.get(0).toString()) : 0.0;
            if (max > 0) {
                value = value / max;
            }

            // row.get(1) is the variant name, so each variant becomes one series of the web.
            ds.addValue(value, row.get(1).toString(), name);
        }
    }

    /**
     * True when every variant has an ai_ table; an empty list also gives true, since 0 equals 0.
     */
    private boolean existAllAITables(ArrayList<String> variants, BasicQueries bq) {
        int cs = variants.size();
        int count = 0;
        for (int i = 0; i < cs; i++) {
            if (bq.existsTable("ai_" + variants.get(i))) {
                count++;
            }
        }
        return count == cs;
    }

    /**
     * Spider web comparing variants by area-weighted stand averages. When isfiltered is set, f is
     * spliced into an IN list to restrict stands by id. Six st_ metrics are always added, and the
     * seven ai_ metrics only when every variant has its ai_ table, since the UNION would fail on a
     * missing table.
     */
    public ChartPanel getSpiderWebAllVariants(BasicQueries bq,
            ArrayList<String> variants, boolean isfiltered, String f) throws SQLException {
        DefaultCategoryDataset ds = new DefaultCategoryDataset();

        String fsql_st = "";
        String fsql_ai = "";
        if (isfiltered) {
            // The '#' in these filters is replaced together with the rest of the template, so each
            // filter names the table of its own variant.
            fsql_st = " WHERE st_#.id IN (" + f + ") ";
            fsql_ai = " WHERE ai_#.id IN (" + f + ") ";
        }

        // Alter:
        String sql1 = "select sum(meanage_vol*size_ha1000)/sum(size_ha1000) "
                + "AS meanage, '#' as variant FROM st_# "
                + "LEFT JOIN metadata ON st_#.id=metadata.id"
                + fsql_st;

        // PD:
        String sql2 = "select sum(exeguity_t*size_ha1000)/sum(size_ha1000) "
                + "AS exeguity, '#' as variant FROM st_# "
                + "LEFT JOIN metadata ON st_#.id=metadata.id"
                + fsql_st;

        // h100:
        String sql3 = "select sum(h100/100.0*size_ha1000)/sum(size_ha1000) "
                + "AS h100_avg, '#' as variant FROM st_# "
                + "LEFT JOIN metadata ON st_#.id=metadata.id"
                + fsql_st;

        // laubholz-anteil:
        String sql4 = "select sum(bl_percentage/100.0*size_ha1000)/sum(size_ha1000) "
                + "AS blp, '#' as variant FROM st_# "
                + "LEFT JOIN metadata ON st_#.id=metadata.id"
                + fsql_st;

        // G:
        String sql5 = "select sum(g/100.0*size_ha1000)/sum(size_ha1000) "
                + "AS g_avg, '#' as variant FROM st_# "
                + "LEFT JOIN metadata ON st_#.id=metadata.id"
                + fsql_st;

        // ExEqH:
        String sql6 = "select sum(exeguity_h*size_ha1000)/sum(size_ha1000) "
                + "AS exeguityh, '#' as variant FROM st_# "
                + "LEFT JOIN metadata ON st_#.id=metadata.id"
                + fsql_st;

        // Each metric averages a stand column weighted by metadata.size_ha1000. The call order
        // sets the spoke order, because categories keep the order in which they were first added.
        this.addValues("Alter", sql1, ds, variants, bq);
        this.addValues("PD", sql2, ds, variants, bq);
        this.addValues("ED", sql6, ds, variants, bq);
        this.addValues("h100", sql3, ds, variants, bq);
        this.addValues("Laubholzant.", sql4, ds, variants, bq);
        this.addValues("G", sql5, ds, variants, bq);

        if (this.existAllAITables(variants, bq)) {

            // ai-Tabellen:
            // Vfm:
            String sql1b = "select sum(vol_ha*size_ha1000)/sum(size_ha1000) "
                    + "AS vol, '#' as variant FROM ai_# "
                    + "LEFT JOIN metadata ON ai_#.id=metadata.id"
                    + fsql_ai;

            // A-Index:
            String sql2b = "select sum(a_index*size_ha1000)/sum(size_ha1000) "
                    + "AS index_a, '#' as variant FROM ai_# "
                    + "LEFT JOIN metadata ON ai_#.id=metadata.id"
                    + fsql_ai;

            // n_ha:
            String sql3b = "select sum(n_trees/100.0*size_ha1000)/sum(size_ha1000) "
                    + "AS n_ha, '#' as variant FROM ai_# "
                    + "LEFT JOIN metadata ON ai_#.id=metadata.id"
                    + fsql_ai;

            // inc_ha:
            String sql4b = "select sum(increment_ha/100.0*size_ha1000)/sum(size_ha1000) "
                    + "AS inc, '#' as variant FROM ai_# "
                    + "LEFT JOIN metadata ON ai_#.id=metadata.id"
                    + fsql_ai;

            // hvst_ha:
            String sql5b = "select sum(harvest_ha/100.0*size_ha1000)/sum(size_ha1000) "
                    + "AS harvest, '#' as variant FROM ai_# "
                    + "LEFT JOIN metadata ON ai_#.id=metadata.id"
                    + fsql_ai;

            // thn_ha:
            String sql6b = "select sum(thinning_ha*size_ha1000)/sum(size_ha1000) "
                    + "AS thinning, '#' as variant FROM ai_# "
                    + "LEFT JOIN metadata ON ai_#.id=metadata.id"
                    + fsql_ai;

            // mort_ha:
            String sql7b = "select sum(mort_ha*size_ha1000)/sum(size_ha1000) "
                    + "AS mort, '#' as variant FROM ai_# "
                    + "LEFT JOIN metadata ON ai_#.id=metadata.id"
                    + fsql_ai;

            this.addValues("Vorrat", sql1b, ds, variants, bq);
            this.addValues("A-Index", sql2b, ds, variants, bq);
            this.addValues("Stammzahl", sql3b, ds, variants, bq);
            this.addValues("Zuwachs", sql4b, ds, variants, bq);
            this.addValues("Endnutz.", sql5b, ds, variants, bq);
            this.addValues("Durchf.", sql6b, ds, variants, bq);
            this.addValues("Mortalität", sql7b, ds, variants, bq);
        }

        // SpiderWebPlot reads each dataset row as one polygon by default, so each variant draws
        // one filled web.
        SpiderWebPlot plot = new SpiderWebPlot(ds);
        JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot,
                true);

        plot.setWebFilled(true);
        return new ChartPanel(chart);
    }

    /**
     * Copies any list into an ArrayList and delegates; the call with an ArrayList picks the more
     * specific overload, so it does not recurse.
     */
    public ChartPanel getSpiderWebAllVariants(BasicQueries bq,
            List<String> variants, boolean isfiltered, String fsql) throws SQLException {
        ArrayList<String> vs = new ArrayList<>();
        variants.stream().forEach((variant) -> {
            vs.add(variant);
        });
        return this.getSpiderWebAllVariants(bq, vs, isfiltered, fsql);
    }

    /**
     * 3D stacked bar of yearly increment per species between variants v0 and v1 for stand id,
     * titled with the total. dummy is read only after calcIncrement has set it; a null dataset
     * from a failed query yields a null panel.
     */
    public ChartPanel getBarChartStandIncSpeciec(String v0,
            String v1, BasicQueries bq, int id, SpeciesDefMap sdm) {

        DefaultCategoryDataset data = this.calcIncrement(v0, v1, bq, id);
        if (data == null) {
            return null;
        }

        JFreeChart chart = ChartFactory.createStackedBarChart3D(
                "Zuwächse (insgesamt "
                + NumberFormat.getInstance().format(this.dummy) + ")",
                "Art",
                "Vfm/ha/a",
                data,
                PlotOrientation.VERTICAL,
                false,
                false,
                false);

        List l = data.getRowKeys();
        Iterator it = l.iterator();

        StackedBarRenderer3D renderer = (StackedBarRenderer3D) chart
                .getCategoryPlot().getRenderer();

        // Series and category are both the species code, so each bar is a single series and gets
        // that species' color.
        int seri = 0;
        while (it.hasNext()) {
            int spec = (int) Double.parseDouble(it.next().toString());
            SpeciesDef def = sdm.getByCode(spec);
            renderer.setSeriesPaint(seri, new Color(def.colorRed, def.colorGreen,
                    def.colorBlue));
            seri++;
        }
        return new ChartPanel(chart);
    }

    /**
     * For each species living in v1, the yearly increment per hectare is (living volume in v1 -
     * living volume in v0 + volume of trees removed in v1 since the v0 year) / years / stand size,
     * with stand size st_v1.size/100. Example: 300 - 250 + 20 = 70 over 5 years on size 0.5 gives
     * 28. Species with no living tree in v1 get no bar.
     */
    private DefaultCategoryDataset calcIncrement(String v0, String v1, BasicQueries bq,
            int id) {
        DefaultCategoryDataset result = new DefaultCategoryDataset();
        double modelstandsize = Double
                .parseDouble(bq.getSingleDataByStatement(
                        "SELECT size/100.0 " +
                                "From st_" + v1 +
                                " WHERE id=" + id)
                        .toString());

        // The years, like the species codes below, are cast straight from Object to int, so they
        // must come back as Integer objects. If both years are equal, years is 0 and the double
        // division yields infinity or NaN.
        int y1 = (int) bq.getSingleDataByStatement("SELECT year " +
                "FROM st_" + v0 + " WHERE id=" + id);
        int y2 = (int) bq.getSingleDataByStatement("SELECT year " +
                "FROM st_" + v1 + " WHERE id=" + id);
        int years = y2 - y1;

        try {
            String sql =
                    "SELECT species, sum((vol_1000/1000.0)*(factor/100.0)) FROM tr_" + v1
                            + " WHERE id=" + id + " AND outyear=-1 GROUP BY species";
            ArrayList<ArrayList<Object>> vol_2 = bq.getDataByStatementAsList(sql);

            sql =
                    "SELECT species, sum((vol_1000/1000.0)*(factor/100.0)) FROM tr_" + v0
                            + " WHERE id=" + id + " AND outyear=-1 GROUP BY species";
            ArrayList<ArrayList<Object>> vol_1 = bq.getDataByStatementAsList(sql);

            // Trees with outyear at or after the v0 year left the stand between the two variants;
            // their volume is added back so that removals count as growth.
            sql =
                    "SELECT species, sum((vol_1000/1000.0)*(factor/100.0)) FROM tr_" + v1
                            + " WHERE id=" + id + " AND outyear>=" + y1
                            + " GROUP BY species";
            ArrayList<ArrayList<Object>> vol_out = bq.getDataByStatementAsList(sql);
            // Reset before summing so the title shows only this call's total.
            this.dummy = 0.0;
            for (ArrayList vol2Entry : vol_2) {
                ArrayList vol2Row = vol2Entry;
                int spec = (int) vol2Row.get(0);
                double vol_s2 = Double.parseDouble(vol2Row.get(1).toString());
                double vol_s1 = 0;
                double vol_sout = 0;

                for (ArrayList vol1Entry : vol_1) {
                    ArrayList vol1Row = vol1Entry;
                    // Without a match vol_s1 stays 0, so a species new in v1 counts its whole
                    // volume as increment.
                    if (spec == ((int) vol1Row.get(0))) {
                        vol_s1 = Double.parseDouble(vol1Row.get(1).toString());
                    }
                }

                for (ArrayList outEntry : vol_out) {
                    ArrayList outRow = outEntry;
                    if (spec == ((int) outRow.get(0))) {
                        vol_sout = Double.parseDouble(outRow.get(1).toString());
                    }
                }

                double inc = (vol_s2 - vol_s1 + vol_sout) / years / modelstandsize;
                this.dummy += inc;
                result.addValue(inc, Integer.toString(spec), Integer.toString(spec));
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "SWAP", ex);
            return null;
        }
        return result;
    }

    /**
     * Diameter class keyed by lower / width with integer division, so DBHClass(10, 5) has order 2
     * and label "10-15"; DBHClass(12, 5) has the same order and therefore compares equal, hashes
     * the same and sorts level with it, whatever its label.
     */
    private class DBHClass implements Comparable {

        private final int order;
        private final String s;

        public DBHClass(int lower, int width) {
            this.order = lower / width;
            int upper = lower + width;
            this.s = lower + "-" + upper;
        }

        public int getOrder() {
            return this.order;
        }

        @Override
        public String toString() {
            return this.s;
        }

        @Override
        public int compareTo(Object o) {
            DBHClass oc = (DBHClass) o;
            if (oc.getOrder() == this.order) {
                return 0;
            } else if (oc.getOrder() > this.order) {
                return -1;
            } else {
                return 1;
            }
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof DBHClass) {
                DBHClass oc = (DBHClass) obj;
                return oc.getOrder() == this.order;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return this.order;
        }

    }
}
