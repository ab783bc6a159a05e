package Simulation.treatment;

import treegross.base.Stand;

/**
 * Sets the treatment rules of a stand from a rule set (stand target type, target diameter,
 * silviculture and harvest rules), as the automatic treatment (Ried) picks them per stand.
 */
public class WaldbauSteuerung {

    /** min. crown share (percent) of the leading species for it to count as the main species */
    public static final int GRENZWERT = 30;

    /**
     * chooses the stand target type by the site (or, if the rules give none, by the present
     * composition) and sets the rules for it
     *
     * @param naehrs nutrient level of the site
     * @param feuchte water level of the site
     * @param nc nature conservation stand
     */
    public void setTreatment(Stand st, int naehrs, int feuchte, boolean nc, InterfaceTargetDiameter it,
            InterfaceWaldbau iw, InterfaceBztRegel ib, InterfaceNutzung in) {
        int wet = ib.selectWETbySite(naehrs, 0, 0, feuchte);
        if (wet <= 0) {
            wet = ib.getWET(st);
        }
        setTreatmentWET(st, wet, naehrs, feuchte, nc, it, iw, ib, in);
    }

    /**
     * sets the rules of the stand for the given target type
     */
    public void setTreatmentWET(Stand st, int wet, int naehrs, int feuchte, boolean nc, InterfaceTargetDiameter it,
            InterfaceWaldbau iw, InterfaceBztRegel ib, InterfaceNutzung in) {
        st.trule.targetType = wet;

        // main species: the leading one if it is dominant enough, else the one of the target type
        int art = ib.getArt(st, GRENZWERT);
        if (art <= 0) {
            art = ib.getArt1byWET(wet);
        }
        double[] shares = RulesetsTreatment3.groupShares(st);
        iw.setHauptart(art, 100 * shares[Math.min(art / 100, 9)]);

        st.trule.skidtrails = iw.getRueckegasse();
        st.trule.typeOfThinning = iw.getThinningType();
        st.trule.selectCropTrees = st.trule.typeOfThinning == 0;
        st.trule.reselectCropTrees = st.trule.selectCropTrees;
        st.trule.releaseCropTrees = st.trule.selectCropTrees;
        st.trule.thinArea = st.trule.typeOfThinning == 1;
        // the rule sets give no thinning intensity: the ordinary one
        st.trule.thinningIntensity = 1;
        st.trule.minThinningVolume = iw.getMinThinningV();
        st.trule.maxThinningVolume = iw.getMaxThinningV();

        // target mixture: "code[share];code[share]..."
        String mix = ib.getMixturebyWET(wet, art < 500);
        for (int i = 0; i < st.nspecies; i++) {
            int code = st.sp[i].code;
            if (code >= 900) {
                continue;
            }
            double share = 0;
            for (String part : mix.split(";")) {
                int b = part.indexOf('[');
                if (b > 0 && Integer.parseInt(part.substring(0, b).trim()) / 100 == code / 100) {
                    share += Double.parseDouble(part.substring(b + 1, part.indexOf(']')));
                }
            }
            st.sp[i].trule.targetDiameter = it.getTargetDiameter(code, naehrs, meanAge(st, code));
            st.sp[i].trule.minCropTreeHeight = Double.parseDouble(iw.getThinning(code).split(";")[0]);
            st.sp[i].trule.targetCrownPercent = 100 * share;
            st.sp[i].trule.numberCropTreesWanted = (int) Math.round(iw.getZBaeumeHa() * share);
        }

        st.trule.typeOfHarvest = in.getNutzungstyp(st, GRENZWERT);
        st.trule.minHarvestVolume = in.getMinHarvest();
        st.trule.maxHarvestVolume = in.getMaxHarvest();
        st.trule.harvestLayerFromBelow = false;
        st.trule.plantingString = mix;
        st.trule.autoPlanting = !"Naturverjuengung".equals(in.getVerjuengungsgang());
        st.trule.degreeOfStockingToStartPlanting = iw.getKritKronenschluss();

        // nature conservation: minorities are kept, only single trees and small groups are harvested
        st.trule.protectMinorities = nc;
        if (nc) {
            st.trule.typeOfHarvest = 0;
        }
    }

    private static int meanAge(Stand st, int code) {
        double n = 0, a = 0;
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out < 0 && st.tr[i].code == code) {
                n += st.tr[i].fac;
                a += st.tr[i].fac * st.tr[i].age;
            }
        }
        return n > 0 ? (int) Math.round(a / n) : 0;
    }
}
