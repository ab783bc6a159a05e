package Simulation.treatment;

import Helpers.wet.nds.DKeyWET;
import Helpers.wet.nds.DefWET;

import Simulation.ModelDataBaGrp;
import Simulation.ModelDataHBA;
import Simulation.SimulationParameters;
import Simulation.treatment.std.StandardTreatment;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Stand;

/**
 * Rule set of the treatment by forest development types (WET): finds the type of a stand and
 * prepares the stand for the treatment with the values of the simulation parameters for the main
 * species group of its type. The types (target shares of the crown surface by species) come from
 * a rule file or, without one, from the built-in types of Lower Saxony (Helpers.wet.nds).
 * <p>
 * Rule file: one type a line, "wet;code[share];code[share]...", main species first, e.g.
 * "20;211[0.7];321[0.2];411[0.1]"; lines starting with "#" are skipped.
 */
public class RulesetsTreatment3 {

    private static final Logger LOGGER = Logger.getLogger(RulesetsTreatment3.class.getName());

    /** WET -> target share by species code, main species first */
    private final HashMap<Integer, LinkedHashMap<Integer, Double>> wets = new HashMap<>();

    // values for the stand last prepared
    private int mainSpeciesGroup = 200;
    private boolean rueckegasse;
    private boolean clearBeforePlanting;
    private double criticalCrownClosure;
    private double degreeToClear;
    private int harvesttype;
    private String plantingRules = "";
    private String regenerationRules = "";

    /**
     * @param pathWet rule file of the types, null for the built-in types
     */
    public RulesetsTreatment3(String pathWet) {
        if (pathWet != null) {
            try (BufferedReader in = new BufferedReader(new FileReader(pathWet))) {
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] parts = line.split(";");
                    LinkedHashMap<Integer, Double> mix = new LinkedHashMap<>();
                    for (int i = 1; i < parts.length; i++) {
                        String p = parts[i].trim();
                        int b = p.indexOf('[');
                        mix.put(Integer.parseInt(p.substring(0, b)), Double.parseDouble(p.substring(b + 1, p.indexOf(']'))));
                    }
                    wets.put(Integer.parseInt(parts[0].trim()), mix);
                }
            } catch (IOException | RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "rule file " + pathWet + " not read, built-in types used", ex);
                wets.clear();
            }
        }
        if (wets.isEmpty()) {
            HashMap<Integer, HashMap<Integer, Double>> shares = new DKeyWET().wetCsaMap;
            for (Map.Entry<Integer, String> e : new DefWET().wetMap.entrySet()) {
                LinkedHashMap<Integer, Double> mix = new LinkedHashMap<>();
                HashMap<Integer, Double> s = shares.get(e.getKey());
                for (String code : e.getValue().split(",")) {
                    int c = Integer.parseInt(code);
                    if (s != null && s.containsKey(c)) {
                        mix.put(c, s.get(c));
                    }
                }
                if (!mix.isEmpty()) {
                    wets.put(e.getKey(), mix);
                }
            }
        }
    }

    /**
     * rule set for the standard treatment, which brings its own treatment values: only the
     * built-in types are used
     */
    public RulesetsTreatment3(StandardTreatment std) {
        this((String) null);
    }

    /**
     * share of the crown surface area of the living trees (code below 900) by species group
     * (index = code / 100, 1..8); all 0 for a stand without living trees
     */
    public static double[] groupShares(Stand st) {
        double[] sh = new double[10];
        double sum = 0;
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out < 0 && st.tr[i].code < 900) {
                double csa = st.tr[i].fac * Math.PI * st.tr[i].cw * st.tr[i].cw / 4.0;
                sh[st.tr[i].code / 100] += csa;
                sum += csa;
            }
        }
        for (int g = 0; sum > 0 && g < sh.length; g++) {
            sh[g] /= sum;
        }
        return sh;
    }

    /**
     * the type whose target shares by species group come closest to the stand's crown shares
     *
     * @return the type, 0 for a stand without living trees
     */
    public int getWET(Stand st) {
        double[] sh = groupShares(st);
        double total = 0;
        for (double s : sh) {
            total += s;
        }
        if (total <= 0) {
            return 0;
        }
        int best = 0;
        double bestDist = Double.POSITIVE_INFINITY;
        for (Map.Entry<Integer, LinkedHashMap<Integer, Double>> e : wets.entrySet()) {
            double[] target = new double[10];
            for (Map.Entry<Integer, Double> m : e.getValue().entrySet()) {
                target[Math.min(m.getKey() / 100, 9)] += m.getValue();
            }
            double dist = 0;
            for (int g = 0; g < 10; g++) {
                dist += Math.abs(sh[g] - target[g]);
            }
            if (dist < bestDist || (dist == bestDist && e.getKey() < best)) {
                bestDist = dist;
                best = e.getKey();
            }
        }
        return best;
    }

    /**
     * sets the stand's target type (kept once set) and the species rules (target diameter, min.
     * crop tree height, target crown share and crop trees) from the type and the parameters, and
     * takes the stand values for the type's main species group
     */
    public void prepareStand(Stand st, SimulationParameters sp) {
        int wet = st.trule.targetType > 0 ? st.trule.targetType : st.trule.standTypeAtStatus1;
        if (!wets.containsKey(wet)) {
            wet = getWET(st);
        }
        LinkedHashMap<Integer, Double> mix = wets.get(wet);
        if (mix != null) {
            st.trule.targetType = wet;
            mainSpeciesGroup = mix.keySet().iterator().next() / 100 * 100;
        } else {
            mix = new LinkedHashMap<>();
            mainSpeciesGroup = 200;
        }
        if (!sp.hm_hba.containsKey(mainSpeciesGroup)) {
            mainSpeciesGroup = sp.hm_hba.containsKey(200) ? 200 : sp.hm_hba.keySet().iterator().next();
        }
        ModelDataHBA m = sp.hm_hba.get(mainSpeciesGroup);
        StringBuilder planting = new StringBuilder();
        for (Map.Entry<Integer, Double> e : mix.entrySet()) {
            planting.append(planting.length() > 0 ? ";" : "").append(e.getKey()).append('[').append(e.getValue()).append(']');
        }
        plantingRules = planting.toString();
        regenerationRules = m.regenerationRules == null || m.regenerationRules.isEmpty() ? plantingRules : m.regenerationRules;
        clearBeforePlanting = m.clearBeforePlanting;
        criticalCrownClosure = m.criticalCrownClosurePlanting;
        degreeToClear = m.degreeToClearOverstory;
        harvesttype = sp.harvesttype;
        double htop = topHeight(st);
        rueckegasse = sp.rueckeg_abs > 0 && htop >= m.skridTrailsStart && htop <= m.skridTrailsEnd;

        for (int i = 0; i < st.nspecies; i++) {
            int code = st.sp[i].code;
            ModelDataBaGrp g = sp.hm_bagrp.get(code / 100 * 100);
            if (code >= 900 || g == null) {
                continue;
            }
            double share = 0;
            if (mix.containsKey(code)) {
                share = mix.get(code);
            } else {
                for (Map.Entry<Integer, Double> e : mix.entrySet()) {
                    if (e.getKey() / 100 == code / 100) {
                        share += e.getValue();
                    }
                }
            }
            st.sp[i].trule.targetDiameter = g.target_d;
            st.sp[i].trule.minCropTreeHeight = Double.parseDouble(g.thinning.split(";")[0]);
            st.sp[i].trule.targetCrownPercent = share * 100;
            st.sp[i].trule.numberCropTreesWanted = (int) Math.round(g.cropTreeNumber * share);
        }
    }

    /**
     * mean height of the 100 thickest living trees per ha
     */
    static double topHeight(Stand st) {
        Integer[] idx = new Integer[st.ntrees];
        for (int i = 0; i < st.ntrees; i++) {
            idx[i] = i;
        }
        java.util.Arrays.sort(idx, (a, b) -> Double.compare(st.tr[b].d, st.tr[a].d));
        double n = 0, hsum = 0;
        for (int i = 0; i < idx.length && n < 100 * st.size; i++) {
            if (st.tr[idx[i]].out < 0 && st.tr[idx[i]].code < 900) {
                n += st.tr[idx[i]].fac;
                hsum += st.tr[idx[i]].fac * st.tr[idx[i]].h;
            }
        }
        return n > 0 ? hsum / n : 0;
    }

    public boolean getRueckegasse() {
        return rueckegasse;
    }

    public double getCriticalCrownClosurePlanting() {
        return criticalCrownClosure;
    }

    public boolean getClearBeforePlanting() {
        return clearBeforePlanting;
    }

    public int getMainSpeciesGroup() {
        return mainSpeciesGroup;
    }

    /**
     * @return target mixture of the type, "code[share];code[share]..."
     */
    public String getPlantingRules() {
        return plantingRules;
    }

    public double getDegreeToClearOverStory() {
        return degreeToClear;
    }

    public int getHarvesttype() {
        return harvesttype;
    }

    public String getRegenerationRules() {
        return regenerationRules;
    }
}
