package Helpers;

import Helpers.height.HeightFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import treegross.base.Species;
import treegross.tools.XmlTool;

/**
 * Yield tables, read once at construction from the bundled /yieldtables/yieldtable.xml: per
 * species, yield class (ekl, 1 the best) and age the mean height hg, the top height h100, the
 * basal area and the volume per hectare. A row is found by the height at the given age: the
 * yield class whose table height matches is interpolated linearly between the two neighbouring
 * classes (extrapolated beyond the first and last), and so are basal area and volume. Between two
 * ages of the table the values are interpolated linearly as well.
 */
public class Yieldtable {

    private static final int HG = 0, H100 = 1, GHA = 2, VHA = 3;

    /**
     * species - ekl - age - {hg, h100, gha, vha}
     */
    private final HashMap<Integer, TreeMap<Integer, TreeMap<Integer, double[]>>> tables = new HashMap<>();
    private final HeightFactory hgf = new HeightFactory();

    public Yieldtable() {
        readFromXML();
    }

    /**
     * The row for the species by its code and mean height hg.
     */
    public YieldtableRow getRow(Species sd, int age) {
        return getRow(sd.code, age, sd.hg, 0);
    }

    /**
     * The row for species code and age, found by the mean height hg, or by the top height h100
     * where hg is 0 or less.
     *
     * @return null if both heights are missing or age lies below the first age of the table.
     * Ages beyond the last one take the last row.
     */
    public YieldtableRow getRow(int code, int age, double hg, double h100) {
        int col = hg > 0 ? HG : H100;
        double h = hg > 0 ? hg : h100;
        TreeMap<Integer, TreeMap<Integer, double[]>> classes = tables.get(getTableSpecies(code));
        if (h <= 0 || classes == null || classes.size() < 2) {
            return null;
        }
        int n = classes.size();
        int[] ekl = new int[n];
        double[][] v = new double[n][];
        int k = 0;
        for (Map.Entry<Integer, TreeMap<Integer, double[]>> e : classes.entrySet()) {
            ekl[k] = e.getKey();
            v[k] = valuesAt(e.getValue(), age);
            if (v[k] == null) {
                return null;
            }
            k++;
        }
        // classes ascend, so heights descend: take the first pair whose lower class is not above h
        int i = 0;
        while (i < n - 2 && h < v[i + 1][col]) {
            i++;
        }
        // 0 at class i, 1 at class i+1, outside the pair below 0 or above 1
        double w = (v[i][col] - h) / (v[i][col] - v[i + 1][col]);
        return new YieldtableRow(ekl[i] + w * (ekl[i + 1] - ekl[i]),
                v[i][GHA] + w * (v[i + 1][GHA] - v[i][GHA]),
                v[i][VHA] + w * (v[i + 1][VHA] - v[i][VHA]));
    }

    /**
     * The species of the table: the yield-table species of the height curves, where the table
     * lacks it spruce (511) for codes from 500 and beech (211) below.
     */
    private int getTableSpecies(int code) {
        int species = hgf.getETSpecies(code);
        if (!tables.containsKey(species)) {
            species = code >= 500 ? 511 : 211;
        }
        return species;
    }

    /**
     * The values of one yield class at age, interpolated between the neighbouring table ages.
     */
    private double[] valuesAt(TreeMap<Integer, double[]> rows, int age) {
        Map.Entry<Integer, double[]> lo = rows.floorEntry(age);
        Map.Entry<Integer, double[]> hi = rows.ceilingEntry(age);
        if (lo == null) {
            return null;
        }
        if (hi == null || hi.getKey().equals(lo.getKey())) {
            return lo.getValue();
        }
        double w = (double) (age - lo.getKey()) / (hi.getKey() - lo.getKey());
        double[] result = new double[4];
        for (int c = 0; c < 4; c++) {
            result[c] = lo.getValue()[c] + w * (hi.getValue()[c] - lo.getValue()[c]);
        }
        return result;
    }

    private void readFromXML() {
        try (InputStream is = getClass().getResourceAsStream("/yieldtables/yieldtable.xml")) {
            NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is)
                    .getDocumentElement().getElementsByTagName("Yieldtablerow");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                int species = Integer.parseInt(XmlTool.getChildText(n, "species"));
                int ekl = Integer.parseInt(XmlTool.getChildText(n, "ekl"));
                int age = Integer.parseInt(XmlTool.getChildText(n, "age"));
                double[] values = {
                    Double.parseDouble(XmlTool.getChildText(n, "hg")),
                    Double.parseDouble(XmlTool.getChildText(n, "h100")),
                    Double.parseDouble(XmlTool.getChildText(n, "gha")),
                    Double.parseDouble(XmlTool.getChildText(n, "vha"))};
                tables.computeIfAbsent(species, s -> new TreeMap<>())
                        .computeIfAbsent(ekl, e -> new TreeMap<>()).put(age, values);
            }
        } catch (IOException | ParserConfigurationException | SAXException | IllegalArgumentException ex) {
            Logger.getLogger(Yieldtable.class.getName()).log(Level.SEVERE, "WPEngine", ex);
        }
    }
}
