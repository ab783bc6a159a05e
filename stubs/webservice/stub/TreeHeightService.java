/*
 * Stand-in for the tree height services: the tree height service (/ws/TreeHeightService/...),
 * the WPKSKW height curve service (/ws/HeightCurveWpkskw/...) and the plug-ins' tree height and
 * height calibration services (/ws/TreeHeight/getHeight, /ws/TreeHeightCalib/...). Plain models
 * written for this stand-in: a species mean height over age scaled by site, climate and soil,
 * spread over the diameters by a height curve h = 1.3 + a * exp(-b / d), whose parameters are
 * fitted to measured heights for the calibrated calls.
 */
package webservice.stub;

import java.util.Map;

import webservice.stub.WebServiceStandIn.Operation;
import webservice.stub.WebServiceStandIn.Params;

import static webservice.stub.WebServiceStandIn.at;
import static webservice.stub.WebServiceStandIn.clamp;
import static webservice.stub.WebServiceStandIn.group;
import static webservice.stub.WebServiceStandIn.length;
import static webservice.stub.WebServiceStandIn.toText;

class TreeHeightService {

    // per species group 1..9 (index 0 unused): mean height over age hmax * (1 - exp(-k * age))^c
    private static final double[] HMAX = {0, 34, 38, 32, 28, 40, 46, 32, 36, 30};
    private static final double[] K = {0, 0.018, 0.02, 0.025, 0.035, 0.022, 0.022, 0.025, 0.03, 0.03};
    private static final double[] C = {0, 1.3, 1.4, 1.2, 1.1, 1.5, 1.4, 1.2, 1.2, 1.2};
    // per species group: height curve h = 1.3 + A * exp(-B / d) of the upper layer
    private static final double[] A = {0, 36, 40, 34, 30, 42, 48, 34, 38, 30};
    private static final double[] B = {0, 12, 14, 12, 10, 13, 14, 11, 12, 10};

    static void register(Map<String, Operation> ops) {
        for (String op : new String[]{"getTreeHeightSp", "getTreeHeightSpMulti"}) {
            ops.put("/ws/TreeHeightService/" + op, p -> heights(p, false, false));
        }
        for (String op : new String[]{"getTreeHeightSpCl", "getTreeHeightSpClMulti"}) {
            ops.put("/ws/TreeHeightService/" + op, p -> heights(p, true, false));
        }
        ops.put("/ws/TreeHeightService/getTreeHeightSpClSoMulti", p -> heights(p, true, true));
        ops.put("/ws/TreeHeight/getHeight", p -> heights(p, false, false));
        ops.put("/ws/HeightCurveWpkskw/getBlupsForSpecies", TreeHeightService::blups);
        ops.put("/ws/HeightCurveWpkskw/getHeight", p -> curveHeights(p, false));
        ops.put("/ws/HeightCurveWpkskw/getHeightCalib", p -> curveHeights(p, true));
        ops.put("/ws/TreeHeightCalib/getTreeHeightCalibPart1", TreeHeightService::calibPart1);
        ops.put("/ws/TreeHeightCalib/getTreeHeightCalibPart2", TreeHeightService::calibPart2);
    }

    /**
     * Height of each tree: the species mean height at its age, lowered with the elevation hnn,
     * scaled by climate (temperature sum of the species, aridity) and soil (water, nutrients,
     * groundwater, mountain) when asked, then moved along the height curve from the mean
     * diameter dbh / relDbh to dbh. Invalid values give NaN; onlyLowerSax=true gives NaN outside
     * Lower Saxony (GK3 easting 3350000..3650000, northing 5700000..5970000).
     */
    private static String[] heights(Params p, boolean climate, boolean soil) {
        int[] species = p.ia("species");
        int[] age = p.ia("age");
        double[] dbh = p.da("dbh");
        double[] relDbh = p.da("relDbh");
        int[] hnn = p.ia("hnn");
        double[] x = p.da("Gk3X");
        double[] y = p.da("Gk3Y");
        int n = length(dbh.length, species.length, age.length, relDbh.length, hnn.length, x.length, y.length);
        double[] h = new double[n];
        for (int k = 0; k < n; k++) {
            int g = group(at(species, k));
            double d = dbh[k];
            double rel = at(relDbh, k);
            int a = at(age, k);
            if (!(d > 0) || !(rel > 0) || a <= 0) {
                h[k] = Double.NaN;
                continue;
            }
            double f = clamp(1 - 0.0003 * (at(hnn, k) - 200), 0.6, 1.1);
            if (climate) {
                String tsv = g == 1 ? "tempSumVeg110" : g <= 4 ? "tempSumVeg211" : g == 7 ? "tempSumVeg711" : "tempSumVeg511";
                double[] t = p.da(tsv);
                double[] ari = p.da("ariIndex");
                f *= clamp(1 + 0.0001 * (at(t, k) - 3000) + 0.004 * (at(ari, k) - 40), 0.6, 1.3);
            }
            if (soil) {
                String nnvar = at(p.sa("nnvar"), k);
                double fs = 1 + 0.004 * (at(p.da("ufc"), k) - 18) + 0.03 * (at(p.ia("nn"), k) - 3)
                        + (nnvar.equals("+") ? 0.015 : nnvar.equals("-") ? -0.015 : 0)
                        + (at(p.ia("gwc"), k) > 0 ? 0.02 : 0) - (at(p.ia("mopl"), k) > 0 ? 0.02 : 0);
                f *= clamp(fs, 0.6, 1.3);
                double xk = at(x, k);
                double yk = at(y, k);
                if (p.b("onlyLowerSax") && (xk < 3350000 || xk > 3650000 || yk < 5700000 || yk > 5970000)) {
                    h[k] = Double.NaN;
                    continue;
                }
            }
            double hm = HMAX[g] * f * Math.pow(1 - Math.exp(-K[g] * a), C[g]);
            h[k] = 1.3 + Math.max(hm - 1.3, 0) * Math.exp(B[g] * (rel - 1) / d);
        }
        return toText(h);
    }

    /** Height curve parameter a of the upper layer scaled by layer and climate of the stand. */
    private static double a0(int species, int layer, double tmn, double psum, double nfk) {
        double fLayer = clamp(1 - 0.1 * (layer - 1), 0.6, 1.0);
        double fClimate = clamp(1 + 0.02 * (tmn - 8) + 0.0002 * (psum - 750) + 0.001 * (nfk - 150), 0.6, 1.3);
        return A[group(species)] * fLayer * fClimate;
    }

    private static double curve(double a, double b, double d) {
        return d > 0 ? 1.3 + a * Math.exp(-b / d) : Double.NaN;
    }

    /**
     * Fits {a, b} of the height curve to the trees with d > 0 and h > 1.3: by regression of
     * ln(h - 1.3) on 1 / d where the diameters differ, else with b = bDefault.
     */
    static double[] fit(double[] dbh, double[] h, double bDefault) {
        int n = 0;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int k = 0; k < dbh.length; k++) {
            if (dbh[k] > 0 && h[k] > 1.3) {
                double xk = 1 / dbh[k];
                double yk = Math.log(h[k] - 1.3);
                n++;
                sx += xk;
                sy += yk;
                sxx += xk * xk;
                sxy += xk * yk;
            }
        }
        if (n == 0) {
            throw new IllegalArgumentException("no tree with diameter and height above 1.3 m");
        }
        double var = sxx - sx * sx / n;
        double b = var > 1e-12 ? -(sxy - sx * sy / n) / var : bDefault;
        if (!(b > 0)) {
            b = bDefault;
        }
        return new double[]{Math.exp((sy + b * sx) / n), b, n};
    }

    /** BLUPs: the fitted a and b minus those of the species curve, shrunk by n / (n + 3). */
    private static String[] blups(Params p) {
        double[] dbh = p.da("dbh");
        double[] h = p.da("h");
        length(dbh.length, h.length);
        int spec = p.i("spec");
        double a0 = a0(spec, 1, p.d("tmn"), p.d("psum"), p.d("nfk"));
        double b0 = B[group(spec)];
        double[] ab = fit(dbh, h, b0);
        double w = ab[2] / (ab[2] + 3);
        return toText(new double[]{w * (ab[0] - a0), w * (ab[1] - b0)});
    }

    private static String[] curveHeights(Params p, boolean calib) {
        double[] dbh = p.da("dbh");
        int[] spec = p.ia("spec");
        int[] layer = p.ia("layer");
        double[] blupA = calib ? p.da("blupA") : new double[]{0};
        double[] blupB = calib ? p.da("blupB") : new double[]{0};
        int n = length(dbh.length, spec.length, layer.length, blupA.length, blupB.length);
        double tmn = p.d("tmn");
        double psum = p.d("psum");
        double nfk = p.d("nfk");
        double[] h = new double[n];
        for (int k = 0; k < n; k++) {
            int s = at(spec, k);
            h[k] = curve(a0(s, at(layer, k), tmn, psum, nfk) + at(blupA, k), B[group(s)] + at(blupB, k), dbh[k]);
        }
        return toText(h);
    }

    /** Calibration part 1: the height curve {a, b} fitted to the measured trees of the group. */
    private static String[] calibPart1(Params p) {
        double[] dbh = p.da("dbh");
        double[] h = p.da("height");
        length(dbh.length, h.length, p.ia("record").length, p.ia("age").length);
        double[] ab = fit(dbh, h, B[group(p.i("species"))]);
        return toText(new double[]{ab[0], ab[1]});
    }

    /** Calibration part 2: heights of the trees from the curve {a, b} of part 1. */
    private static String[] calibPart2(Params p) {
        double[] dbh = p.da("dbh");
        double[] blup = p.da("blup");
        length(dbh.length, p.ia("record").length, p.ia("age").length);
        if (blup.length != 2) {
            throw new IllegalArgumentException("blup must hold a and b");
        }
        double[] h = new double[dbh.length];
        for (int k = 0; k < h.length; k++) {
            h[k] = curve(blup[0], blup[1], dbh[k]);
        }
        return toText(h);
    }
}
