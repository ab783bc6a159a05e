/*
 * Stand-in for the biomass service (/ws/BiomassService/getBiomassAboveGroundList), the red heart
 * risk service (/ws/RedHeartRisk/getRisk) and the version check (/ws/CheckWPVersion/check).
 * Plain models written for this stand-in: biomass from stem volume, wood density and an
 * expansion factor; red heart probabilities from a logistic model of the tree and site values;
 * the version check compares the posted hash codes with those of the current versions (system
 * properties wp.version.gui, wp.version.engine, wp.version.treegross; by default this build's).
 */
package webservice.stub;

import java.util.Map;

import webservice.stub.WebServiceStandIn.Operation;
import webservice.stub.WebServiceStandIn.Params;

import static webservice.stub.WebServiceStandIn.group;
import static webservice.stub.WebServiceStandIn.length;
import static webservice.stub.WebServiceStandIn.toText;

class BiomassRedHeartVersionService {

    // wood density (kg/m3) per species group 1..9 (index 0 unused)
    private static final double[] DENSITY = {0, 570, 560, 550, 430, 380, 410, 430, 490, 450};

    static void register(Map<String, Operation> ops) {
        ops.put("/ws/BiomassService/getBiomassAboveGroundList", BiomassRedHeartVersionService::biomass);
        ops.put("/ws/RedHeartRisk/getRisk", BiomassRedHeartVersionService::redHeart);
        ops.put("/ws/CheckWPVersion/check", BiomassRedHeartVersionService::version);
    }

    /**
     * Above-ground biomass (kg) per tree: stem volume pi/4 * d^2 * h * form factor, times wood
     * density and an expansion factor for branches (1.3 for conifers, 1.2 for broadleaves).
     */
    private static String[] biomass(Params p) {
        int[] species = p.ia("species");
        double[] dbh = p.da("dbh");
        double[] h = p.da("h");
        int n = length(species.length, dbh.length, h.length);
        double[] bm = new double[n];
        for (int k = 0; k < n; k++) {
            int g = group(species[k]);
            double d = dbh[k] / 100;
            if (!(d > 0) || !(h[k] > 0)) {
                bm[k] = Double.NaN;
                continue;
            }
            double form = 0.42 + 0.1 * Math.exp(-5 * d);
            double volume = Math.PI / 4 * d * d * h[k] * form;
            bm[k] = volume * DENSITY[g] * (g >= 5 && g <= 8 ? 1.3 : 1.2);
        }
        return toText(bm);
    }

    /**
     * p1: probability of red heart; p2..p4: probability that it covers more than a quarter, a
     * third and half of the diameter. Grows with age, diameter and stem length, falls with
     * elevation and with better soil (soi), water (moi) and nutrient (nut) classes.
     */
    private static String[] redHeart(Params p) {
        double age = p.d("age");
        double dbh = p.d("dbh");
        if (!(age > 0) || !(dbh > 0)) {
            throw new IllegalArgumentException("age and dbh must be above 0");
        }
        double logit = -6 + 0.025 * age + 0.05 * dbh + 0.03 * p.d("length") - 0.001 * p.d("hnn")
                - 0.1 * p.i("soi") - 0.1 * p.i("moi") - 0.1 * p.i("nut");
        double p1 = sigmoid(logit);
        return toText(new double[]{p1, p1 * sigmoid(logit - 1), p1 * sigmoid(logit - 2), p1 * sigmoid(logit - 3)});
    }

    private static double sigmoid(double v) {
        return 1 / (1 + Math.exp(-v));
    }

    /** Three digits, hundreds GUI, tens engine, units the tree-growth library; 1 means the current version. */
    private static String[] version(Params p) {
        int gui = current("wp.version.gui", "01.12.2021") == p.i("gui") ? 100 : 0;
        int engine = current("wp.version.engine", meta.EngineInfo.getVersionEngine()) == p.i("engine") ? 10 : 0;
        int tg = current("wp.version.treegross", treegross.meta.VersionInfo.getVersion()) == p.i("treegross") ? 1 : 0;
        return new String[]{Integer.toString(gui + engine + tg)};
    }

    private static int current(String key, String def) {
        return System.getProperty(key, def).hashCode();
    }
}
