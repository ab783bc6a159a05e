/*
 * Assigns the trees of a forest stand to four height layers (overstory, main layer, understory,
 * regeneration) and then summarises them as inventory rows per layer, species and age.
 * createInventoryRowsFromHeightProfile drives the flow: getHeightKSFProfile bins crown surface
 * area into height classes, and setLayersByHeightProfile finds dense height bands, picks one as
 * the main layer and writes each tree's layer field. splitByLayerSpeciesAge then builds one row
 * per species and age within a layer, and the driver adds yield table values, may swap overstory
 * and main layer rows, and marks the leading species group. The fields ml, lc and hl hold the band
 * results of the last call, so one instance keeps only its latest stand.
 */
package Helpers;

import java.util.ArrayList;
import java.util.Arrays;

import treegross.base.Species;
import treegross.base.Stand;
import treegross.base.Tree;

public class HeightProfile {

    /**
     * Layer codes as written to each tree's layer field and to StandRow.layer; trees with no layer
     * get -1.
     */
    public final int OVERSTORY = 0, MAINLAYER = 1, UNDERSTORY = 2, REGENERATION = 3;

    /**
     * Index into hl of the band chosen as main layer, or -1 when none has been chosen.
     */
    private int ml = -1;
    /**
     * Number of bands in hl; the driver also uses it to detect "no band found" (0) and "several
     * bands" (more than 1).
     */
    private int lc = 0;
    /**
     * Contiguous height bands found in the profile, ordered from lowest to highest.
     */
    private ArrayList<HeightLayer> hl;
    /**
     * Used only when the caller asks for sorted rows.
     */
    private final RowComparator comp = new RowComparator();

    public HeightProfile() {
    }

    /**
     * Always recomputes the tree layers from the height profile, overwriting any layer values
     * already on the trees.
     */
    public StandRow[] createInventoryRowsFromHeightProfile(Stand st, int simperiod, Yieldtable ytable, boolean sort) {
        return createInventoryRowsFromHeightProfile(st, simperiod, ytable, sort, false);
    }

    /**
     * Creates an array of StandRow, with columns in StandRow used as
     * followed:<br>
     * [Layer] 0 = overstorey; 1 = mainlayer; 2 = understory; 3 = regeneration
     * with d &lt; 7 and h &lt; 12<br>
     * [leadinglayer] = 0 = not leading layer; otherwise species group * 100
     * of the leading layer (113 for pica omorika)<br>
     * [standDensityIndex] = ratio of row basal area to yield table basal area
     * (crown surface area / 10000 for small trees)<br>
     * [v_total_inv] = inventory based volume (v_lg)<br>
     * [sitesize_1] = dm3 increment this period (zuwachs)<br>
     * [sitesize_2] = m3 volume of removed trees<br>
     *
     * @param st
     * @param simperiod
     * @param ytable
     * @param sort
     * @param useGivenlayers
     * @return StandRow[]
     */
    public StandRow[] createInventoryRowsFromHeightProfile(Stand st, int simperiod, Yieldtable ytable, boolean sort, boolean useGivenlayers) {
        // Clears the state of any earlier call; with useGivenlayers set, lc stays 0, so the
        // overstory/main layer swap further down can never happen.
        ml = -1;
        lc = 0;
        // hl is still null before the first layer computation.
        if (hl != null) {
            hl.clear();
        }
        // Height classes are 1.5 m wide, e.g. a 20 m tree falls into class ceil(20 / 1.5) = 14.
        double classwidth = 1.5;
        // Rewrites st.tr[i].layer for every tree, so the stand object is changed by this call.
        if (!useGivenlayers) {
            setLayersByHeightProfile(getHeightKSFProfile(st, classwidth), classwidth, st);
        }

        // When layers are set here and no height layer is found, a single row with layer 99 and
        // species 0 is returned instead of inventory rows.
        if (!useGivenlayers && lc == 0) {
            StandRow[] result = new StandRow[1];
            result[0] = new StandRow();
            result[0].resetValues();
            // 99 is outside the four layer codes and marks a stand with no usable height band.
            result[0].layer = 99; //nutzung
            result[0].year = st.year;
            result[0].species = 0;
            result[0].id = st.standname;
            return result;
        }
        // Crown surface area per layer; getCSAOfTree counts only standing trees with code below
        // 999, so a layer holding only removed trees gets no rows here.
        double l0 = 0;
        double l1 = 0;
        double l2 = 0;
        double l3 = 0;
        for (int i = 0; i < st.ntrees; i++) {
            switch (st.tr[i].layer) {
                case 0:
                    l0 += getCSAOfTree(st, i);
                    break;
                case 1:
                    l1 += getCSAOfTree(st, i);
                    break;
                case 2:
                    l2 += getCSAOfTree(st, i);
                    break;
                case 3:
                    l3 += getCSAOfTree(st, i);
                    break;
                default:
                    break;
            }
        }

        // Rows are appended in layer order 0, 1, 2, 3, and within a layer in the species/age order
        // built by splitByLayerSpeciesAge.
        ArrayList<StandRow> rows = new ArrayList<>();
        if (l0 > 0) {
            rows.addAll(splitByLayerSpeciesAge(st, OVERSTORY, simperiod, false));
        }
        if (l1 > 0) {
            rows.addAll(splitByLayerSpeciesAge(st, MAINLAYER, simperiod, false));
        }
        if (l2 > 0) {
            rows.addAll(splitByLayerSpeciesAge(st, UNDERSTORY, simperiod, false));
        }
        if (l3 > 0) {
            rows.addAll(splitByLayerSpeciesAge(st, REGENERATION, simperiod, false));
        }
        // Each row is copied into a fresh StandRow through setStandRow.
        StandRow[] result = new StandRow[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            result[i] = new StandRow().setStandRow(rows.get(i));
        }

        double sdi_o = 0;
        double sdi_m = 0;
        double gyt;
        double vyt;
        // Without a yield table, standDensityIndex keeps the row default and both sums stay 0, so
        // the layer swap below cannot trigger.
        if (ytable != null) {
            Species sd = new Species();
            for (StandRow row : result) {
                // Only rows taller than breast height with dg of at least 7 are looked up in the
                // yield table; smaller rows use crown area instead.
                if (row.hg > 1.3 && row.dg >= 7) {
                    sd.code = row.species;
                    sd.dg = row.dg;
                    sd.hg = row.hg;
                    int age = row.age;
                    YieldtableRow yr = ytable.getRow(sd, age);
                    if (yr != null) {
                        // Reduction factor 0.8, raised to 0.9 for codes below 200 from 20 m, for
                        // 211 from 24 m and for codes 700 to 799 from 22 m; e.g. code 511 at 25 m
                        // keeps 0.8.
                        double corrfac = 0.8;
                        if (row.species < 200 && row.hg >= 20) {
                            corrfac = 0.9;
                        }
                        if (row.species == 211 && row.hg >= 24) { //RKI
                            corrfac = 0.9;
                        }
                        if (row.species >= 700 && row.species < 800 && row.hg >= 22) { //RE
                            corrfac = 0.9;
                        }
                        gyt = yr.getGha();
                        // Example: table volume 400, layerPercInventory 50 and factor 0.9 give
                        // v_total_inv 400 * 0.5 * 0.9 = 180.
                        vyt = yr.getVha() * (row.layerPercInventory / 100) * corrfac; //sollte eigentlich hektarbezogen sein
                        row.v_total_inv = vyt;
                        // Guards the division against a zero yield table basal area.
                        if (gyt > 0) {
                            row.standDensityIndex = (row.baRowHa / yr.getGha());
                        } else {
                            row.standDensityIndex = 0;
                        }
                        row.siteIndex = yr.getEkl();
                    } else {
                        // -99 marks a missing yield table row and keeps the row out of the density
                        // sums below, which only take values of at least 0.
                        row.standDensityIndex = -99;
                        row.siteIndex = -99;
                    }
                } else { //hg <= 1.3 or dg < 7, csa in cm2/haa
                    // Example: a crown surface area of 25000 cm2 gives an index of 2.5.
                    row.standDensityIndex = row.crownSurfaceArea / 10000; //in m/haa
                    row.siteIndex = -99;
                }
                // Only overstory and main layer rows feed the sums that decide the swap; code 221
                // is never counted.
                if (row.species != 221 && row.standDensityIndex >= 0) {
                    switch (row.layer) {
                        case 0:
                            sdi_o += row.standDensityIndex;
                            break;
                        case 1:
                            sdi_m += row.standDensityIndex;
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // The swap needs a denser overstory than main layer, some overstory crown area and more
        // than one height band; it relabels rows only, the trees keep their layer.
        if (sdi_o > sdi_m && l0 > 0 && lc > 1) { //invert overstore and mainlayer
            for (StandRow row : result) {
                switch (row.layer) {
                    case 0:
                        row.layer = MAINLAYER;
                        break;
                    case 1:
                        //mainlayer to other layers
                        if (row.dg > 7) {
                            // A main layer row with dg of exactly 7 goes to regeneration, not
                            // understory.
                            row.layer = UNDERSTORY;
                        } else {
                            row.layer = REGENERATION;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        //leading layer: species group * 100 or 113 (pica omorika), 0 for other rows
        double mean_dg_l1 = 0;
        // Crown area and volume of main layer rows per species group, code 221 left out; buckets 0
        // to 7 hold groups 1 to 8 and bucket 8 holds code 113.
        double sum_csa = 0;
        double[] sum_csa_l1_sg = new double[9];
        double[] sum_v_l1_sg = new double[9];
        int sg;
        for (StandRow row : result) {
            if (row.layer == MAINLAYER && row.species != 221) {
                // Example: code 511 gives group 5; codes below 100 or from 900 up give 0 or 9 and
                // fall into the default branch, so they never decide the leading group.
                sg = (int) Math.floor(row.species / 100.0);
                if (row.species == 113) {
                    sg = 113; //pica omorika != 9
                }
                sum_csa += row.crownSurfaceArea;
                mean_dg_l1 += row.dg * row.crownSurfaceArea;
                switch (sg) {
                    case 1:
                        sum_csa_l1_sg[0] += row.crownSurfaceArea;
                        sum_v_l1_sg[0] += row.v;
                        break;
                    case 2:
                        sum_csa_l1_sg[1] += row.crownSurfaceArea;
                        sum_v_l1_sg[1] += row.v;
                        break;
                    case 3:
                        sum_csa_l1_sg[2] += row.crownSurfaceArea;
                        sum_v_l1_sg[2] += row.v;
                        break;
                    case 4:
                        sum_csa_l1_sg[3] += row.crownSurfaceArea;
                        sum_v_l1_sg[3] += row.v;
                        break;
                    case 5:
                        sum_csa_l1_sg[4] += row.crownSurfaceArea;
                        sum_v_l1_sg[4] += row.v;
                        break;
                    case 6:
                        sum_csa_l1_sg[5] += row.crownSurfaceArea;
                        sum_v_l1_sg[5] += row.v;
                        break;
                    case 7:
                        sum_csa_l1_sg[6] += row.crownSurfaceArea;
                        sum_v_l1_sg[6] += row.v;
                        break;
                    case 8:
                        sum_csa_l1_sg[7] += row.crownSurfaceArea;
                        sum_v_l1_sg[7] += row.v;
                        break;
                    case 113:
                        sum_csa_l1_sg[8] += row.crownSurfaceArea;
                        sum_v_l1_sg[8] += row.v;
                        break;
                    default:
                        break;
                }
            }
        }
        // Crown-area-weighted mean dg of the main layer; with no counted main layer rows sum_csa
        // is 0, the result is NaN, the test below fails and the volume branch is used.
        mean_dg_l1 = mean_dg_l1 / sum_csa;
        // Group numbers are bucket index + 1, so bucket 8 (code 113) becomes 9; the strict
        // greater-than keeps the lowest group on a tie.
        int maxsg = -1;
        int max_v_sg = -1;
        double maxcsa = Double.NEGATIVE_INFINITY;
        double maxv = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 9; i++) {
            if (sum_csa_l1_sg[i] > maxcsa) {
                maxcsa = sum_csa_l1_sg[i];
                maxsg = i + 1;
            }
            if (sum_v_l1_sg[i] > maxv) {
                maxv = sum_v_l1_sg[i];
                max_v_sg = i + 1;
            }
        }
        // Below 20 cm mean dg the leading group is the one with most crown area, otherwise the one
        // with most volume.
        if (mean_dg_l1 < 20) {
            for (StandRow row : result) {
                // Code 113 is mapped to 9 here so it matches bucket 8, while other codes from 100
                // to 199 map to 1.
                if (row.species == 113) {
                    sg = 9; //pica omorika to sg 9
                } else {
                    sg = (int) Math.floor(row.species / 100.0);
                }
                if (sg == maxsg && row.layer == MAINLAYER && row.species != 221) {
                    if (maxsg < 9) {
                        // Example: maxsg 2 gives leadinglayer 200; maxsg 9 gives 113.
                        row.leadinglayer = maxsg * 100;
                    } else {
                        row.leadinglayer = 113;
                    }
                } else {
                    row.leadinglayer = 0;
                }
            }
        } else { //dg_l1 >= 20 cm -> use maximum sg volume to determine leading layer
            for (StandRow row : result) {
                if (row.species == 113) {
                    sg = 9; //pica omorika to sg 9
                } else {
                    sg = (int) Math.floor(row.species / 100.0);
                }
                if (sg == max_v_sg && row.layer == MAINLAYER && row.species != 221) {
                    if (max_v_sg < 9) {
                        row.leadinglayer = max_v_sg * 100;
                    } else {
                        row.leadinglayer = 113;
                    }
                } else {
                    row.leadinglayer = 0;
                }
            }
        }

        // Sorting happens last, after layer swaps and leading layer marks.
        if (sort) {
            Arrays.sort(result, comp);
        }

        return result;
    }

    /**
     * heightProfile - sum(csa) in cm2 by heightclass
     *
     * @param st
     * @param classwidth
     * @return
     */
    public double[] getHeightKSFProfile(Stand st, double classwidth) { //cm2
        // Stays empty when no tree is standing: max_height is then negative infinity, the cast
        // gives Integer.MIN_VALUE and nclasses is negative.
        double[] result = new double[0];
        double max_height = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out == -1 && st.tr[i].h > max_height) {
                max_height = st.tr[i].h;
            }
        }
        // easier not to use last index (nclasses-1) - at least one void index at end and start of result[]
        int nclasses = (int) Math.ceil(max_height / classwidth) + 2;
        if (nclasses > 0) {
            result = new double[nclasses];
            for (int i = 0; i < st.ntrees; i++) {
                if (st.tr[i].out == -1) {
                    // Class i covers heights above (i - 1) * classwidth up to i * classwidth, so a
                    // tree at 21 m goes into class 14; the top tree lands at most at nclasses - 2.
                    int class_i = (int) Math.ceil(st.tr[i].h / classwidth);
                    result[class_i] += getCSAOfTree(st, i);
                }
            }
        }
        return result;
    }

    private double getCSAOfTree(Stand st, int i) {
        double result = 0;
        // Removed trees and code 999 add nothing; e.g. cw 4 and fac 1 give PI * 2^2 * 1 = 12.57.
        if (st.tr[i].out == -1 && st.tr[i].code < 999) { //csa in cm2/ha: pi*r2(cm)*fac(fac/haa)
            result = Math.PI * Math.pow(st.tr[i].cw / 2, 2) * st.tr[i].fac;
        }
        return result;
    }

    /**
     * Input: heightProfile (profile of corresponding crown surface areas,
     * attributed to [classwidth] height classes)
     * <p>
     * Local variables within method: eh = end height sh = start height
     * <p>
     * Sets attributes: - hl[]: List of class HeightLayer (contains csa, eh, sh)
     * - lc: layer count of hl[]
     *
     * @param heightProfile
     * @param classwidth
     * @param st
     */
    public void setLayersByHeightProfile(double[] heightProfile, double classwidth, Stand st) {
        double[] hp = heightProfile;

        // Bands are rebuilt on every call, and lc restarts at 0.
        hl = new ArrayList<>();
        lc = 0;
        double total_csa = 0;
        for (int i = 0; i < hp.length; i++) {
            total_csa += hp[i];
        }
        // Classes at or below 2.5 % of the whole profile split bands; with an empty profile the
        // threshold is 0 and no class exceeds it, so lc stays 0.
        double min_csa = 0.025 * total_csa; //whole profile min. 2.5%
        boolean last_was_null = true;
        double sum_csa = 0;
        double sh = 0;
        int si = 0; //start_index

        double eh;
        int ei;
        for (int i = 0; i < hp.length; i++) {
            // A class above the threshold opens a band or extends the open one; a class at or
            // below it closes any open band.
            if (hp[i] > min_csa) {
                if (last_was_null) {
                    last_was_null = false;
                    sum_csa = hp[i];
                    // Lower bound of class i, e.g. i = 10 with 1.5 m classes gives sh = 13.5.
                    sh = (i * classwidth) - classwidth;
                    si = i;
                } else {
                    sum_csa += hp[i];
                }
            } else {
                // The spare empty class at the end of the profile means every open band is closed
                // before the loop ends.
                if (sum_csa > 0) {
                    // Upper bound of class i - 1; example: classes 10 to 13 above threshold close
                    // at i = 14 with eh = 19.5, a band over 13.5 to 19.5 m.
                    eh = (i * classwidth) - classwidth;
                    ei = i - 1;
                    lc += 1;
                    hl.add(new HeightLayer(sum_csa, sh, eh, si, ei));
                    // -9 keeps later low classes from closing the same band again; the next band
                    // resets sum_csa from its first class.
                    sum_csa = -9;
                    sh = -9;
                }
                last_was_null = true;
            }
        }
        //check for main layer
        ml = -1;
        double maxcsa = Double.NEGATIVE_INFINITY;
        // Scans from the highest band down, so the main layer is the highest band with at least
        // 3000 crown area per unit of st.size.
        for (int i = lc - 1; i >= 0; i--) {
            if ((hl.get(i).csa / st.size) >= 3000) {
                ml = i;
                break;
            }
        }
        if (ml == -1) { //csa of all layers not >= 3000
            // Fallback: the band with most crown area, the lowest one on a tie.
            for (int i = 0; i < lc; i++) {
                if (hl.get(i).csa > maxcsa) {
                    maxcsa = hl.get(i).csa;
                    ml = i;
                }
            }
        }
        // Without a band every tree gets layer -1, and the driver then returns its single layer 99
        // row.
        if (lc == 0) { //no layer found
            for (int i = 0; i < st.ntrees; i++) {
                st.tr[i].layer = -1;
            }
            return;
        }
        if (ml == -1) { //no main layer found
            for (int i = 0; i < st.ntrees; i++) {
                st.tr[i].layer = MAINLAYER;
            }
            return;
        }
        // Trims sparse edge classes of a main band that is over 10 m tall and spans more than 3
        // classes; each of the first three classes under 2.5 % of the band area raises sh by one
        // class, a sparse top class lowers eh by one.
        double min = hl.get(ml).csa * 0.025;
        if ((hl.get(ml).eh - hl.get(ml).sh) > 10 && hl.get(ml).end_index - hl.get(ml).start_index > 3) {
            if (hp[hl.get(ml).start_index] < min) {
                // Only sh and eh move; csa, start_index and end_index of the band stay as found.
                hl.get(ml).sh += classwidth;
            }
            if (hp[hl.get(ml).start_index + 1] < min) {
                if (hl.get(ml).start_index + 1 < hl.get(ml).end_index - 1) {
                    hl.get(ml).sh += classwidth;
                }
            }
            if (hp[hl.get(ml).start_index + 2] < min) {
                if (hl.get(ml).start_index + 2 < hl.get(ml).end_index - 1) {
                    hl.get(ml).sh += classwidth;
                }
            }
            if (hp[hl.get(ml).end_index] < min) {
                hl.get(ml).eh -= classwidth;
            }
        }

        //assign tree layer according to height relative to sh and eh of the main layer
        double csa_ha_overstory = 0;
        double csa_ha_mainlayer = 0;
        double mean_d_ml = 0; //mean diameter of mainlayer, weighted by crown surface area

        // Every tree is reset to -1 first, so code 999 and removed trees end with no layer.
        for (int i = 0; i < st.ntrees; i++) {
            st.tr[i].layer = -1;
            if (st.tr[i].code != 999 && st.tr[i].out == -1) {
                // Inside the main band (sh exclusive, eh inclusive) a tree is main layer.
                if (st.tr[i].h > hl.get(ml).sh && st.tr[i].h <= hl.get(ml).eh) {
                    st.tr[i].layer = 1; //main layer
                } else if (st.tr[i].h <= hl.get(ml).sh) {
                    if (st.tr[i].d >= 7) {
                        // Example with sh = 13.5: a tree of 10 m and d 12 is below 10.8 and goes
                        // to understory, a tree of 11 m stays in the main layer.
                        if (st.tr[i].h < hl.get(ml).sh * 0.8) { //eine Hoehe Unterstand
                            st.tr[i].layer = 2; //understory
                        } else { //eine Hoehe Hauptschicht
                            st.tr[i].layer = 1; //mainlayer
                        }
                    } else {
                        // Thin trees under the band are regeneration below 12 m and understory
                        // from 12 m.
                        if (st.tr[i].h < 12) {
                            st.tr[i].layer = 3; //regeneration
                        } else {
                            st.tr[i].layer = 2; //understory
                        }
                    }
                } else { //st.tr[i].h > hl.get(ml).eh
                    // Example with eh = 19.5: a tree must exceed 25.35 m to be overstory; between
                    // 19.5 and 25.35 m it joins the main layer.
                    if (st.tr[i].h > hl.get(ml).eh * 1.3) { //at least one height above eh for overstory tree
                        st.tr[i].layer = 0; //overstory
                        if (st.tr[i].code != 221) {
                            csa_ha_overstory += getCSAOfTree(st, i);
                        }
                    } else {
                        st.tr[i].layer = 1;
                    }
                }
                // Code 221 is left out of the main layer sums used for the two corrections below.
                if (st.tr[i].layer == 1 && st.tr[i].code != 221) { //mainlayer, sp group 221 not relevant
                    csa_ha_mainlayer += getCSAOfTree(st, i); //cm2/ha, =sum(pi*r(cm)^2*fac)
                    mean_d_ml += st.tr[i].d * getCSAOfTree(st, i);
                }
            }
        }
        // With no counted main layer area this is 0 / 0, NaN, and the regeneration test below is
        // false.
        mean_d_ml = mean_d_ml / csa_ha_mainlayer;
        // Converts both sums to per-hectare values by dividing by st.size.
        csa_ha_overstory = csa_ha_overstory / st.size;
        csa_ha_mainlayer = csa_ha_mainlayer / st.size;

        // if mean_d_ml < 7 -> regeneration trees layer 3 to layer 1
        if (mean_d_ml < 7) {
            for (int i = 0; i < st.ntrees; i++) {
                if (st.tr[i].layer == 3) {
                    st.tr[i].layer = 1;
                }
            }
        }
        // if csa_ha_overstory > 3000 (cm2/ha) and csa_ha_mainlayer < 4500 (cm2/ha) -> overstory-trees to main-layer (1) and main-layer-trees to understory (2)
        // if csa_ha_overstory > 4000 (cm2/ha) -> overstory-trees to main-layer (1) and main-layer-trees to understory (2)
        if ((csa_ha_overstory > 3000 && csa_ha_mainlayer < 4500) || csa_ha_overstory > 4000) {
            for (int i = 0; i < st.ntrees; i++) {
                if (st.tr[i].layer == OVERSTORY) {
                    st.tr[i].layer = 1;
                } else if (st.tr[i].layer == MAINLAYER) {
                    // Demoted main layer trees go to regeneration only when both thin (d under 7)
                    // and low (h under 12).
                    if (st.tr[i].d < 7 && st.tr[i].h < 12) {
                        st.tr[i].layer = REGENERATION;
                    } else {
                        st.tr[i].layer = 2;
                    }
                }
            }
        }
    }

    /**
     * Splits selected layer (0,1,2,3) of the stand into inventory rows
     * (one row for each species and each age) <br>
     * Age classes of 6 years can be created with makeageclasses=true ("6j
     * Zusammenfassung")
     *
     * @param st
     * @param hlayer
     * @param simperiod
     * @param makeageclasses
     * @return
     */
    private ArrayList<StandRow> splitByLayerSpeciesAge(Stand st, int hlayer, int simperiod, boolean makeageclasses) {
        ArrayList<StandRow> result = new ArrayList<>();

        // Basal area of the whole layer, the base for each row's layerPercInventory.
        double ba_layer = new Layer().getBALayerHa(st, hlayer);
        Increment inc = new Increment();

        int nlayer = 0;
        for (int i = 0; i < st.ntrees; i++) {
            // Takes standing trees plus trees removed within the period: for outtype below 2 the
            // removal year may equal st.year - simperiod, for outtype 2 and up it must be later.
            // Example: year 2020, period 5, out 2015 is kept for outtype 1 but not for outtype 2.
            if ((st.tr[i].out == -1 || ((st.tr[i].out >= (st.year - simperiod)) && st.tr[i].outtype < 2) || ((st.tr[i].out > (st.year - simperiod)) && st.tr[i].outtype >= 2))
                    && st.tr[i].layer == hlayer && st.tr[i].age > 0) {
                nlayer++;
            }
        }
        // An empty layer gives an empty list, so the caller adds no rows.
        if (nlayer == 0) { //no trees in layer: return empty list
            return result;
        }
        //get array of layer trees
        Tree[] layertrees = new Tree[nlayer];
        int indexcounter = 0;
        for (int i = 0; i < st.ntrees; i++) {
            if ((st.tr[i].out == -1 || ((st.tr[i].out >= (st.year - simperiod)) && st.tr[i].outtype < 2) || ((st.tr[i].out > (st.year - simperiod)) && st.tr[i].outtype >= 2))
                    && st.tr[i].layer == hlayer && st.tr[i].age > 0) {
                // The clones get st set to this stand before they are used below.
                layertrees[indexcounter] = st.tr[i].clone();
                layertrees[indexcounter].st = st;
                indexcounter++;
            }
        }
        //sort by species descending
        int k;
        // Exchange sort by code, highest first, e.g. 511, 211, 211, 110, which puts equal codes
        // next to each other.
        for (k = 0; k < nlayer - 1; k++) {
            for (int j = k + 1; j < nlayer; j++) {
                if (layertrees[k].code < layertrees[j].code) {
                    Tree tempTree = layertrees[k]; //swap elements
                    layertrees[k] = layertrees[j];
                    layertrees[j] = tempTree;
                }
            }
        }
        //sort by age ascending
        for (k = 0; k < nlayer - 1; k++) {
            for (int j = k + 1; j < nlayer; j++) {
                if (layertrees[k].code == layertrees[j].code && layertrees[k].age > layertrees[j].age) {

                    Tree tempTree = layertrees[k]; //swap elements
                    layertrees[k] = layertrees[j];
                    layertrees[j] = tempTree;
                }
            }
        }
        if (makeageclasses) {
            for (k = 0; k < nlayer; k++) {
                // Rounds age to 6-year classes plus 3, e.g. 14 gives ceil(2.33) * 6 + 3 = 21 and
                // 12 gives 15; this file always passes false.
                layertrees[k].age = (int) (Math.ceil(layertrees[k].age / 6.0) * 6.0 + 3.0);
            }
        }

        int ntrees = 0;
        int ntrees_out = 0;
        int ntrees_nutz = 0;
        double sumbhd = 0;
        double sumh = 0;
        double sumage = 0;
        double sumvol = 0;
        double sumsi = 0;
        double sumbsa = 0;
        double sum_csa = 0;
        double sum_incwod = 0;
        double sum_volout = 0;
        double sum_dgout = 0;
        double sum_fac = 0;
        double sum_facout = 0;
        double sum_facnutz = 0;
        double sum_volnutz = 0;
        double sum_dgnutz = 0;
        // Walks the sorted trees and emits a row whenever the next tree has another code or age;
        // the last tree is handled after the loop.
        if (nlayer > 1) {
            for (int i = 0; i < nlayer - 1; i++) { //count trees until new species and age class
                //aggregate inventory row values from different trees by code
                if (layertrees[i].out == -1) {
                    ntrees++;
                    sum_fac += (layertrees[i].fac);
                    sumbhd += (layertrees[i].d * layertrees[i].fac);
                    sumh += (layertrees[i].h * layertrees[i].fac);
                    sumage += (layertrees[i].age * layertrees[i].fac);
                    sumvol += (layertrees[i].v * layertrees[i].fac);
                    sumsi += (layertrees[i].si * layertrees[i].fac);
                    sumbsa += (layertrees[i].d * layertrees[i].d / 40000 * Math.PI) * layertrees[i].fac; //( (d/200)^2*PI )*fac == ( (d*d/40000)*PI )*fac
                    sum_csa += ((layertrees[i].cw / 2) * (layertrees[i].cw / 2) * Math.PI) * layertrees[i].fac;
                } else {
                    ntrees_out++;
                    sum_facout += (layertrees[i].fac);
                    sum_volout += (layertrees[i].v * layertrees[i].fac);
                    sum_dgout += (layertrees[i].d * layertrees[i].fac);
                    if (layertrees[i].outtype >= 2) { //harvest trees
                        ntrees_nutz++;
                        sum_facnutz += (layertrees[i].fac);
                        sum_volnutz += (layertrees[i].v * layertrees[i].fac);
                        sum_dgnutz += (layertrees[i].d * layertrees[i].fac);
                    }
                }
                // Increment is summed for standing and removed trees alike.
                sum_incwod += inc.getAnnualIncremetTree(layertrees[i], simperiod, true);

                if (layertrees[i].code != layertrees[i + 1].code || layertrees[i].age != layertrees[i + 1].age) {
                    StandRow singlerow = new StandRow();
                    // A group made only of removed trees has sum_fac 0, so its age rounds to 0 and
                    // dg, hg and yieldClassRelative are NaN.
                    singlerow.age = (int) Math.round(sumage / sum_fac);
                    // dg here is the fac-weighted mean diameter of standing trees.
                    singlerow.dg = ((sumbhd / sum_fac));
                    singlerow.hg = ((sumh / sum_fac));
                    singlerow.v = ((sumvol / st.size));
                    singlerow.species = layertrees[i].code;
                    singlerow.origin = layertrees[i].origin;
                    singlerow.layer = hlayer;
                    singlerow.id = st.standname;
                    singlerow.year = st.year;
                    singlerow.yieldClassRelative = (sumsi / sum_fac);
                    // Example: sum_fac 300 on st.size 0.5 gives 600 trees.
                    singlerow.nTrees = (int) Math.round(sum_fac / st.size);
                    singlerow.baRowHa = ((sumbsa / st.size)); //zur CA: inv_ba_total_inv
                    singlerow.crownSurfaceArea = ((sum_csa / st.size));//divide by st.size to get values ha (only correct for not sampled because fakt=gea=1)
                    // Example: baRowHa 12 in a layer with 30 gives 40 %.
                    singlerow.layerPercInventory = (singlerow.baRowHa / ba_layer * 100); //zur CA: fraction_inv; in %
                    singlerow.sitesize_1 = ((sum_incwod / st.size));
                    singlerow.sitesize_2 = ((sum_volout / st.size));
                    // Mean diameters of removed and harvested trees; 0 / 0 gives NaN when a group
                    // has none of them.
                    singlerow.sitesize_3 = ((sum_dgout / sum_facout));
                    singlerow.sitesize_4 = ((sum_volnutz / st.size));
                    singlerow.sitesize_5 = ((sum_dgnutz / sum_facnutz));
                    result.add(new StandRow().setStandRow(singlerow));
                    // All sums restart for the next group.
                    ntrees = 0;
                    ntrees_out = 0;
                    ntrees_nutz = 0;
                    sumbhd = 0;
                    sumh = 0;
                    sumage = 0;
                    sumvol = 0;
                    sumsi = 0;
                    sumbsa = 0;
                    sum_csa = 0;
                    sum_incwod = 0;
                    sum_volout = 0;
                    sum_volnutz = 0;
                    sum_dgnutz = 0;
                    sum_dgout = 0;
                    sum_fac = 0;
                    sum_facout = 0;
                    sum_facnutz = 0;
                }
            }
            //last tree
            int species = layertrees[nlayer - 2].code;
            if (layertrees[nlayer - 1].code != layertrees[nlayer - 2].code || layertrees[nlayer - 1].age != layertrees[nlayer - 2].age) {
                ntrees = 0;
                ntrees_out = 0;
                ntrees_nutz = 0;
                sumbhd = 0;
                sumh = 0;
                sumage = 0;
                sumvol = 0;
                sumsi = 0;
                sumbsa = 0;
                sum_csa = 0;
                sum_incwod = 0;
                sum_volout = 0;
                sum_volnutz = 0;
                sum_dgnutz = 0;
                sum_dgout = 0;
                sum_fac = 0;
                sum_facout = 0;
                sum_facnutz = 0;
                species = layertrees[nlayer - 1].code;
            }
            if (layertrees[nlayer - 1].out == -1) {
                ntrees++;
                sum_fac += (layertrees[nlayer - 1].fac);
                sumbsa += ((layertrees[nlayer - 1].d * layertrees[nlayer - 1].d / 40000 * Math.PI) * layertrees[nlayer - 1].fac);
                sum_csa += (((layertrees[nlayer - 1].cw / 2) * (layertrees[nlayer - 1].cw / 2) * Math.PI) * layertrees[nlayer - 1].fac);
                sumbhd += (layertrees[nlayer - 1].d * layertrees[nlayer - 1].fac);
                sumh += (layertrees[nlayer - 1].h * layertrees[nlayer - 1].fac);
                sumage += (layertrees[nlayer - 1].age * layertrees[nlayer - 1].fac);
                sumvol += (layertrees[nlayer - 1].v * layertrees[nlayer - 1].fac);
                sumsi += (layertrees[nlayer - 1].si * layertrees[nlayer - 1].fac);
            } else {
                ntrees_out++;
                sum_facout += (layertrees[nlayer - 1].fac);
                sum_volout += (layertrees[nlayer - 1].v * layertrees[nlayer - 1].fac);
                sum_dgout += (layertrees[nlayer - 1].d * layertrees[nlayer - 1].fac);
                if (layertrees[nlayer - 1].outtype >= 2) {
                    ntrees_nutz++;
                    sum_facnutz += (layertrees[nlayer - 1].fac);
                    sum_volnutz += (layertrees[nlayer - 1].v * layertrees[nlayer - 1].fac);
                    sum_dgnutz += (layertrees[nlayer - 1].d * layertrees[nlayer - 1].fac);
                }
            }
            sum_incwod += inc.getAnnualIncremetTree(layertrees[nlayer - 1], simperiod, true);
            // Exactly one row is added here, for the group holding the last tree.
            StandRow singlerow = new StandRow();
            singlerow.age = (int) Math.round(sumage / sum_fac);
            singlerow.dg = ((sumbhd / sum_fac));
            singlerow.hg = ((sumh / sum_fac));
            singlerow.v = ((sumvol / st.size));
            singlerow.species = species;
            singlerow.layer = hlayer;
            singlerow.id = st.standname;
            singlerow.year = st.year;
            singlerow.origin = layertrees[nlayer - 1].origin;
            singlerow.nTrees = (int) Math.round(sum_fac / st.size);
            singlerow.yieldClassRelative = ((sumsi / sum_fac));
            singlerow.baRowHa = ((sumbsa / st.size));
            singlerow.crownSurfaceArea = ((sum_csa / st.size));
            singlerow.layerPercInventory = (singlerow.baRowHa / ba_layer * 100);
            singlerow.sitesize_1 = ((sum_incwod / st.size));
            singlerow.sitesize_2 = ((sum_volout / st.size));
            singlerow.sitesize_3 = ((sum_dgout / sum_facout));
            singlerow.sitesize_4 = ((sum_volnutz / st.size));
            singlerow.sitesize_5 = ((sum_dgnutz / sum_facnutz));
            result.add(new StandRow().setStandRow(singlerow));
        } //returna single inventory row (and only 1 row is returned) if there is only one tree in the layer
        else if (nlayer == 1) {
            StandRow singlerow = new StandRow();
            singlerow.resetValues();
            if (layertrees[0].out == -1) { // not harvested or dead in past period
                singlerow.dg = (layertrees[0].d);
                singlerow.hg = (layertrees[0].h);
                singlerow.v = ((layertrees[0].v * layertrees[0].fac / st.size));
                singlerow.nTrees = (int) Math.round(layertrees[0].fac / st.size);
                singlerow.baRowHa = ((layertrees[0].d * layertrees[0].d / 40000 * Math.PI / st.size) * layertrees[0].fac);
                singlerow.layerPercInventory = (singlerow.baRowHa / ba_layer * 100);
                singlerow.age = layertrees[0].age;
                singlerow.crownSurfaceArea = (((layertrees[0].cw / 2) * (layertrees[0].cw / 2) * Math.PI / st.size) * layertrees[0].fac);
            } else { //harvested or dead in past period
                // Removed single trees fill only the removal columns; sitesize_4 and sitesize_5
                // are set only for harvest (outtype 2 and up).
                singlerow.sitesize_2 = ((layertrees[0].v / st.size) * layertrees[0].fac);
                singlerow.sitesize_3 = (layertrees[0].d);
                singlerow.age = 0; //for easier grouping with removal rows
                if (layertrees[0].outtype >= 2) {
                    singlerow.sitesize_4 = ((layertrees[0].v / st.size) * layertrees[0].fac);
                    singlerow.sitesize_5 = (layertrees[0].d);
                }
            }
            singlerow.layer = hlayer;
            singlerow.id = st.standname;
            singlerow.species = layertrees[0].code;
            singlerow.year = st.year;
            singlerow.origin = layertrees[0].origin;
            singlerow.yieldClassRelative = layertrees[0].si;
            // Increment per unit of st.size, set for both standing and removed trees.
            singlerow.sitesize_1 = ((inc.getAnnualIncremetTree(layertrees[0], simperiod, true) / st.size));
            result.add(new StandRow().setStandRow(singlerow));
        }
        return result;
    }

    /**
     * One contiguous band of profile classes above the 2.5 % threshold; trees are judged against
     * sh and eh, which may be trimmed for the main layer.
     */
    private class HeightLayer {

        double csa = 0.0; //sum of crown surface areas cm2/haa
        double sh = 0.0; //lower boundary (exclusive) [m], start height
        double eh = 0.0; //upper boundary (inclusive) [m], end height
        /**
         * Profile indices of the first and last class of the band; they are not moved when sh or
         * eh are trimmed.
         */
        int start_index = -1;
        int end_index = -1;

        HeightLayer(double csa, double sh, double eh, int i_s, int i_e) {
            this.csa = csa;
            this.eh = eh;
            this.sh = sh;
            this.start_index = i_s;
            this.end_index = i_e;
        }

        @Override
        public String toString() {
            // Text form of a band, with its crown area and height range.
            return ("Layer csa: " + csa + ",  height from " + sh + "m until " + eh + "m");

        }
    }
}
