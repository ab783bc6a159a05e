/*
 * Stand-in for the storm risk service (/ws/StormRisk/getRisk) and the SRTM90 topex service
 * (/ws/Srtm90Topex/...). The terrain is a smooth made-up elevation surface over the GK3
 * coordinates (no elevation model ships), the topex is the inclination angle to that surface at
 * the given distance and direction, and the storm risk a plain logistic model of species group,
 * height, slenderness, topex, waterlogging and luv/lee position.
 */
package webservice.stub;

import java.util.Map;

import webservice.stub.WebServiceStandIn.Operation;
import webservice.stub.WebServiceStandIn.Params;

class StormTopexService {

    /** Grid width of the topex raster in metres (SRTM 90). */
    private static final double CELL = 90.0;

    static void register(Map<String, Operation> ops) {
        ops.put("/ws/StormRisk/getRisk", StormTopexService::risk);
        ops.put("/ws/Srtm90Topex/calculateTopex", p -> new String[]{
            Double.toString(topex(p.d("xGK3"), p.d("yGK3"), p.d("dist"), p.d("dir")))});
        ops.put("/ws/Srtm90Topex/calculateTopexSumStorm", p -> WebServiceStandIn.toText(
            sumStorm(p.d("xGK3"), p.d("yGK3"), p.d("dist"), p.d("dirOfStorm"))));
        ops.put("/ws/Srtm90Topex/calculateTopexSumStormList", StormTopexService::sumStormList);
        ops.put("/ws/Srtm90Topex/calculateTopexBBox", StormTopexService::bbox);
    }

    /** Elevation (m) of the made-up terrain at a GK3 position. */
    static double elevation(double x, double y) {
        return 200 + 120 * Math.sin(x / 1700) * Math.cos(y / 2300) + 60 * Math.sin((x - y) / 900)
                + 25 * Math.cos(x / 400 + y / 650);
    }

    /** Inclination angle (degrees) from (x,y) to the terrain dist metres away in direction dir. */
    static double topex(double x, double y, double dist, double dir) {
        if (!(dist > 0) || Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(dir)) {
            return Double.NaN;
        }
        double rad = Math.toRadians(dir);
        double dz = elevation(x + dist * Math.sin(rad), y + dist * Math.cos(rad)) - elevation(x, y);
        return Math.toDegrees(Math.atan2(dz, dist));
    }

    /**
     * Topex sums of the four quarters around the position: facing the storm, its right, the lee
     * and its left; each the sum over the quarter's centre and the two directions 30 degrees off.
     */
    static double[] sumStorm(double x, double y, double dist, double dirOfStorm) {
        double[] r = new double[4];
        for (int q = 0; q < 4; q++) {
            for (int off = -30; off <= 30; off += 30) {
                r[q] += topex(x, y, dist, dirOfStorm + 90 * q + off);
            }
        }
        return r;
    }

    private static String[] sumStormList(Params p) {
        double[] x = p.da("xGK3");
        double[] y = p.da("yGK3");
        if (x.length != y.length) {
            throw new IllegalArgumentException("xGK3 and yGK3 differ in length");
        }
        String[] rows = new String[x.length];
        for (int k = 0; k < x.length; k++) {
            rows[k] = row(sumStorm(x[k], y[k], p.d("dist"), p.d("dirOfStorm")));
        }
        return rows;
    }

    /** One row per grid line from yGK3Min northwards, one value per cell from xGK3Min eastwards. */
    private static String[] bbox(Params p) {
        double xMin = p.d("xGK3Min");
        double yMin = p.d("yGK3Min");
        int nx = (int) Math.floor((p.d("xGK3Max") - xMin) / CELL) + 1;
        int ny = (int) Math.floor((p.d("yGK3Max") - yMin) / CELL) + 1;
        if (nx < 1 || ny < 1 || (long) nx * ny > 1000000) {
            throw new IllegalArgumentException("bounding box empty or larger than 1000000 cells");
        }
        String[] rows = new String[ny];
        double[] row = new double[nx];
        for (int j = 0; j < ny; j++) {
            for (int i = 0; i < nx; i++) {
                row[i] = topex(xMin + i * CELL, yMin + j * CELL, p.d("dist"), p.d("dir"));
            }
            rows[j] = row(row);
        }
        return rows;
    }

    private static String row(double[] values) {
        return "[" + String.join(",", WebServiceStandIn.toText(values)) + "]";
    }

    /** Logit offset per species group: spruce is the most, broadleaves the least at risk. */
    private static double groupOffset(String specgrp) {
        switch (specgrp) {
            case "FI":
                return -1.0;
            case "TADGL":
                return -1.4;
            case "KILAE":
                return -1.6;
            case "BUEI":
                return -2.0;
            case "ALHALN":
                return -2.2;
            default:
                throw new IllegalArgumentException("unknown species group " + specgrp);
        }
    }

    /**
     * Risk (0..1) of each tree being thrown; with aggregate=true only the mean over the trees
     * with valid values. luvlee 1 (luv) raises and 2 (lee) lowers the risk; sheltering topex,
     * mostly the storm-facing one, lowers it.
     */
    private static String[] risk(Params p) {
        double c0 = groupOffset(p.s("specgrp"));
        double[] dbh = p.da("dbh");
        double[] h = p.da("h");
        double[] t1 = p.da("topex1");
        double[] t2 = p.da("topex2");
        double[] t3 = p.da("topex3");
        double[] t4 = p.da("topex4");
        int[] water = p.ia("watergrp");
        int n = WebServiceStandIn.length(dbh.length, h.length, t1.length, t2.length, t3.length, t4.length, water.length);
        int luvlee = p.has("luvlee") ? p.i("luvlee") : 0;
        double side = luvlee == 1 ? 0.3 : luvlee == 2 ? -0.3 : 0.0;
        double[] risk = new double[n];
        double sum = 0;
        int valid = 0;
        for (int k = 0; k < n; k++) {
            double d = dbh[k];
            double hk = WebServiceStandIn.at(h, k);
            if (!(d > 0) || !(hk > 0)) {
                risk[k] = Double.NaN;
                continue;
            }
            double shelter = 0.5 * WebServiceStandIn.at(t1, k) + 0.2 * WebServiceStandIn.at(t2, k)
                    + 0.1 * WebServiceStandIn.at(t3, k) + 0.2 * WebServiceStandIn.at(t4, k);
            double logit = c0 + 0.05 * (hk - 25) + 0.02 * (100 * hk / d - 80) - 0.03 * shelter
                    + 0.25 * WebServiceStandIn.at(water, k) + side;
            risk[k] = 1 / (1 + Math.exp(-logit));
            sum += risk[k];
            valid++;
        }
        if (p.b("aggregate")) {
            return new String[]{Double.toString(valid == 0 ? Double.NaN : sum / valid)};
        }
        return WebServiceStandIn.toText(risk);
    }
}
