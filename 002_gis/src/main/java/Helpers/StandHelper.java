package Helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Species;
import treegross.base.Stand;
import treegross.base.Tree;

import webservice.BiomassServiceClient;

public class StandHelper {

    RowComparator comp;

    public StandHelper() {
        // One comparator instance serves every sort.
        comp = new RowComparator();
    }

    /**
     * Returns the evaluation of the exeguity of the treatment of a given
     * stand. The evaluation is the sum of the parameters PD and ED (exceeding
     * diameter), capped at one.
     *
     * @param st: the stand where one want to get the exeguity of the
     * treatment
     * @return
     */
    public double getExeguityOfTreatmentNormed(Stand st) {
        double pd = getPDAll(st);
        double ed = getED2(st);
        double result = pd + ed;
        // Capped at 1: PD 0.7 and ED 0.5 give 1 here, while getExeguityOfTreatmentSum returns 1.2.
        if (result > 1) {
            result = 1;
        }
        return result;
    }

    /**
     * Same sum as getExeguityOfTreatmentNormed without the cap, so values above 1 are possible.
     */
    public double getExeguityOfTreatmentSum(Stand st) {
        double pd = getPDAll(st);
        double ed = getED2(st);
        double result = pd + ed;
        return result;
    }

    /**
     * Returns the maximum c66 value of a given tree. This happens under the
     * assumption, it has the same diameter, but the maximum possible basal area
     *
     * @param tr
     * @return
     */
    public double getC66MaxOfTree(Tree tr) {
        // Crown area of the tree in m², with cw halved to a radius. fac appears in both csv and
        // g_tree and cancels, so the result does not depend on fac.
        double csv = tr.fac * Math.PI * Math.pow(tr.cw / 2, 2);
        // With d in cm, d/200 is the radius in m, so g_tree is basal area in m².
        double g_tree = tr.fac * Math.PI * Math.pow(tr.d / 200, 2);

        // Number of trees of this diameter that fill the maximum basal area. d must be above 0,
        // which getPDAll ensures with d > 7.
        double nha = tr.calculateMaxBasalArea() / g_tree;
        // Crown area of those trees per 10000 m². For example, d = 30 cm, calculateMaxBasalArea()
        // = 40 and cw = 8 m give g 0.0707, nha ≈ 566, csv ≈ 50.3 and a result ≈ 2.84.
        return (nha * csv) / 10000;
    }

    /**
     * Returns the average c66xy over all living trees.
     *
     * @param st: the stand where one want to have the information
     * @return Average over all C66xy based on Cw, calculated by the stands.
     */
    public double getAvgC66XYLiving(Stand st) {
        double result = 0;
        double count = 0;
        for (int i = 0; i < st.ntrees; i++) {
            // out == −1 marks a living tree throughout this class. Each tree counts once, without
            // fac.
            if (st.tr[i].out == -1) {
                count++;
                result += st.tr[i].c66xy;
            }
        }
        if (count > 0) {
            return result / count;
        } else {
            return 0;
        }
    }

    /**
     * Returns the PD value of a stand, the ratio of c66xy to the maximum c66
     * of the trees.
     *
     * @param st: the stand
     * @return the sum of the ratios of all living trees with a diameter of
     * more than 7 cm, divided by the sum of their factors.
     */
    public double getPDAll(Stand st) {
        double result = 0;
        double livingt = 0;
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out == -1) {
                // Only trees above 7 cm enter both the ratio sum and the fac sum. With none, the
                // result is 0.
                if (st.tr[i].d > 7) {
                    livingt += st.tr[i].fac;
                    double c66xyt = st.tr[i].c66xy;
                    double c66maxt = getC66MaxOfTree(st.tr[i]);
                    //Keine Division durch 0
                    double quot;
                    if (c66maxt != 0) {
                        quot = c66xyt / c66maxt;
                    } else {
                        quot = 0;
                    }
                    result = result + quot;
                }
            }

        }
        if (livingt > 0) {
            return result / livingt;
        } else {
            return 0;
        }
    }

    /**
     * Share of living volume (v · fac) held by trees at or above their species' target diameter,
     * from 0 to 1. It is 0 without living volume.
     */
    public double getED(Stand st) {
        double result = 0;
        double volliving = 0;
        double vol_target_living = 0;
        for (int i = 0; i < st.ntrees; i++) {
            Tree atree = st.tr[i];
            if (atree.out == -1) {
                double vol = atree.v * atree.fac;
                volliving += vol;
                if (atree.d >= atree.sp.spDef.targetDiameter) {
                    vol_target_living += vol;
                }
            }
        }

        if (volliving > 0) {
            result = vol_target_living / volliving;
        }
        return result;

    }

    /**
     * Returns the ED (Exceeding diameter) parameter of a given stand.
     *
     * @param st: the stand for the stand diagnosis.
     * @return the exceeding diameter parameter
     */
    public double getED2(Stand st) {
        double result = 0;

        // A stand without volume per hectare returns 0 before any clone is grown.
        if (st.getVha(0) > 0) {
            double volliving = 0;
            double vol_target_living_1 = 0;
            double vol_target_living_2 = 0;
            double vol_target_living_3 = 0;
            HashMap<String, Double> td_trees_t0 = new HashMap<>();
            for (int i = 0; i < st.ntrees; i++) {
                Tree atree = st.tr[i];
                if (atree.out == -1) {
                    double td = atree.sp.spDef.targetDiameter;
                    double vol = atree.v * atree.fac;
                    volliving += vol;
                    if (atree.d >= td) {
                        // Keyed by the tree number no. Trees sharing a number keep only the last
                        // volume put.
                        td_trees_t0.put(atree.no, vol);
                        if (atree.d < td + 5) {
                            vol_target_living_1 += vol;
                        } else {
                            // Inside this else branch d >= td + 5 always holds, so only the bound
                            // td + 10 separates class 2 from class 3.
                            if ((atree.d >= td + 5) && (atree.d < td + 10)) {
                                vol_target_living_2 += vol;
                            } else {
                                vol_target_living_3 += vol;
                            }
                        }
                    }
                }
            }
            double vz = vol_target_living_1 + vol_target_living_2 + vol_target_living_3;

            double zuw = 0;
            /**
             * Volume change of the trees that reached the target diameter,
             * derived from a copy of the stand grown for 10 years.
             */
            if (vz > 0) {
                Stand clone = st.clone();
                clone.grow2(10, false);

                for (int i = 0; i < clone.ntrees; i++) {
                    // Trees of the clone are matched to the starting trees by their no, not by
                    // array position.
                    if (td_trees_t0.containsKey(clone.tr[i].no)) {
                        if (clone.tr[i].out == -1) {
                            // Only trees that were at or above target diameter at the start and
                            // are still living after the growth contribute.
                            zuw += ((clone.tr[i].v * clone.tr[i].fac) - td_trees_t0.get(clone.tr[i].no));
                        }
                    }
                }
                // The ten-year volume change is made annual (× 0.1) and related to the current
                // volume vz of those trees. For example, 50 gained on vz = 100 gives 0.05.
                zuw = (zuw * 0.1) / vz;
                // Logistic on the mean annual relative increment z of the target-diameter trees.
                // zuw is 0.5 at z = 2.5 / 52.63 ≈ 0.0475 and runs from about 0.12 to 0.88 between
                // z ≈ 0.0285 and z ≈ 0.0665. For example, z = 0.05 gives an exponent of −0.263 and
                // zuw ≈ 0.565.
                zuw = 1 / (1 + Math.exp(-1 * (52.63 * zuw - 2.5) / 0.5));
            } else {
                // With no volume at target diameter zuw is 1, so the increment half of the result
                // is zero.
                zuw = 1;
            }

            if (volliving > 0) {
                // Weights rise with distance above target diameter: the volume share in [td, td+5)
                // counts 0.2, [td+5, td+10) counts 0.3, and td+10 upward counts 0.5. The three
                // shares total at most 1 and zuw lies in (0, 1], so ED2 stays below 0.75. For
                // example, 10 % of living volume in the top class with zuw 0.565 gives 0.025 +
                // 0.2175 = 0.2425.
                result = 0.5
                        * (0.2 * (vol_target_living_1 / volliving)
                        + 0.3 * (vol_target_living_2 / volliving) + 0.5 * (vol_target_living_3 / volliving))
                        + 0.5 * (1 - zuw);
            }
        }
        return result;
    }

    /**
     * Returns the average age of a stand in volume weighted form
     *
     * @param st:the stand
     * @return
     */
    public double getMeanAgeByVolume(Stand st) {
        double volsum = 0;
        double agesum = 0;
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out == -1) {
                // Weights are the tree volume v alone; fac does not enter.
                agesum += st.tr[i].age * st.tr[i].v;
                volsum += st.tr[i].v;
            }
        }
        if (volsum > 0) {
            return agesum / volsum;
        } else {
            return 0;
        }
    }

    public double getBroadLeafPercentageByVolume(Stand st) {
        double vol_all_sum = 0;
        double vol_bl_sum = 0;

        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out == -1) {
                // Species codes below 500 count as broadleaf. The result is a fraction from 0 to
                // 1, not a percentage, and uses v without fac.
                if (st.tr[i].code < 500) {
                    vol_bl_sum += st.tr[i].v;
                }
                vol_all_sum += st.tr[i].v;
            }
        }

        if (vol_all_sum > 0) {
            return vol_bl_sum / vol_all_sum;
        } else {
            return 0;
        }
    }

    public void sort() {

    }

    public void getDaethWood() {

    }

    /**
     * Returns the different rows of a standinventory based on the assmann
     * configuration of the stands layers.
     *
     * @param st: StandObject where one want to create the rows.
     * @param simperiod: The simulationperiod for which one want to create the
     * standrows.
     * @param ytable: the yieldtable, neccessary (ony if != null) for calculating
     * the parameters, which dependent on the yieldtable to extract.
     * @param sort: If the returned array has to be sorted, the parameter has to
     * be set true
     * @return an array of StandRows, depending on the numbr of species, age, and
     * layers of the stand.
     */
    public StandRow[] createInventoryRowsAssmann(Stand st, int simperiod,
            Yieldtable ytable, boolean sort) {
        // Trees are sorted by height before the Assmann layers are assigned; the loop below reads
        // only layers 1 to 3.
        st.sortbyh();
        Layer.setAssmannConfiguratedtoTrees(st, false);

        ArrayList<StandRow> rows = new ArrayList<>();
        for (int l = 1; l < 4; l++) {
            for (int i = 0; i < st.nspecies; i++) {
                // Code 999 and empty species slots produce no row.
                if (st.sp[i] != null && st.sp[i].code != 999) {
                    double sum_fac = 0;
                    double sum_d = 0;
                    double sum_h = 0;
                    double sum_age = 0;
                    double sum_g = 0;
                    double sum_v = 0;

                    for (int j = 0; j < st.ntrees; j++) {
                        if (st.tr[j] == null) {
                            // A null slot is reported and skipped; the other trees are still
                            // aggregated.
                            System.out.println("tr is null" + st.standname);
                        } else {
                            if (st.tr[j].code == st.sp[i].code
                                    && st.tr[j].layer == l && st.tr[j].out == -1) {

                                sum_fac += st.tr[j].fac;
                                sum_d += st.tr[j].d * st.tr[j].fac;
                                sum_h += st.tr[j].h * st.tr[j].fac;
                                sum_v += (st.tr[j].v * st.tr[j].fac);
                                sum_age += st.tr[j].age * st.tr[j].fac;
                                sum_g += ((st.tr[j].d / 200.0) * ((st.tr[j].d / 200.0)) * Math.PI * st.tr[j].fac);
                            }
                        }
                    }
                    if (sum_fac > 0) {

                        sum_d = sum_d / sum_fac; //dg Berechnung
                        sum_h = sum_h / sum_fac; //hg Bestimmung
                        sum_v = sum_v / st.size; //v ha
                        sum_g = sum_g / st.size; //Gha
                        sum_age = sum_age / sum_fac; //mean age
                        StandRow sr = new StandRow();
                        sr.layer = l;
                        sr.species = st.sp[i].code;
                        sr.hg = sum_h;
                        sr.dg = sum_d;
                        sr.age = (int) Math.round(sum_age);
                        sr.year = st.year;
                        sr.id = st.standname;
                        sr.v = sum_v;
                        sr.baRowHa = sum_g;
                        // The cast truncates, so 3.7 trees per ha gives 3, whereas
                        // splitByLayerSpeciesAge rounds.
                        sr.nTrees = (int) (sum_fac / st.size);
                        if (ytable != null) {
                            Species sd = new Species();
                            sd.code = sr.species;
                            sd.dg = sr.dg;
                            sd.hg = sr.hg;
                            YieldtableRow yr = ytable.getRow(sd, (int) Math.round(sum_age));
                            // Yield-table values are set only for rows above 1.3 m hg and 2 cm dg;
                            // −99 marks rows without them.
                            if (sr.hg > 1.3 && sr.dg > 2) {
                                if (yr != null) {

                                    sr.standDensityIndex = sr.baRowHa / yr.getGha();
                                    sr.siteIndex = yr.getEkl();
                                } else {
                                    sr.standDensityIndex = -99;
                                    sr.siteIndex = -99;
                                }
                            } else {
                                sr.standDensityIndex = -99;
                                sr.siteIndex = -99;
                            }
                        }
                        rows.add(sr);
                    }
                }
            }
        }
        StandRow[] result;

        /**
         * If the calculation gave rows, these gets returned. Else a single row
         * is returned, which only gives infos, to which ID and year the stand
         * refers.
         */
        if (rows.size() > 0) {
            result = new StandRow[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                result[i] = rows.get(i);
            }
            if (sort) {
                Arrays.sort(result, comp);
            }
        } else {
            result = new StandRow[1]; //no trees on plot ! neccessary !!
            result[0] = new StandRow();
            result[0].id = st.standname;
            result[0].year = st.year;
        }
        return result;
    }

    /**
     * This function creates the stand rows based on the assmann configuration
     * of the layers.
     *
     * @param st
     * @param simperiod: The period for which one want the increment.
     * @param ytable
     * @param sort if the rows should be sorted with the row comparator.
     * @return
     */
    public StandRow[] createInventoryRows(Stand st, int simperiod, Yieldtable ytable, boolean sort) {
        StandRow[] result = null;
        Layer.setAssmannConfiguratedtoTrees(st, false);

        int nlayersassmann = 0;
        boolean found1 = false;
        boolean found2 = false;
        boolean found3 = false;
        // Present layers are counted over all trees in the array, living or not. The loop stops
        // once all three are found.
        for (int i = 0; i < st.ntrees; i++) {
            if (!found1 && st.tr[i].layer == 1) {
                found1 = true;
                nlayersassmann++;
            }

            if (!found2 && st.tr[i].layer == 2) {
                found2 = true;
                nlayersassmann++;
            }

            if (!found3 && st.tr[i].layer == 3) {
                found3 = true;
                nlayersassmann++;
            }
            if (found1 && found2 && found3) {
                break;
            }
        }
        // Present layers are listed in ascending order. Trees only in layers 1 and 3 give {1, 3}
        // and are handled as a two-layer stand.
        int[] layers = new int[nlayersassmann];
        int counter = 0;
        if (found1) {
            layers[0] = 1;
            counter++;
        }
        if (found2) {
            layers[counter] = 2;
            counter++;
        }
        if (found3) {
            layers[counter] = 3;
        }
        // No age classes are formed here, so rows keep exact tree ages.
        boolean roundage = false;
        switch (nlayersassmann) {
            case 0:
                // Null when the stand has regeneration and no tree in layers 1 to 3. It is
                // returned unchanged below.
                result = getRowsAssmann0(st);
                break;
            case 1:
                result = getRowsAssmann1(st, layers, simperiod, roundage);
                break;
            case 2:
                result = getRowsAssmann2(st, layers, simperiod, roundage);
                break;
            case 3:
                result = getRowsAssmann3(st, layers, simperiod, roundage);
                break;
            default:
                break;
        }

        double[] layer_sums = new double[4]; //to calculate the percentage of the trees that are in the several layers;
        if (result == null) {
            return result;
        }
        for (int i = 0; i < result.length; i++) {
            // Rows with age 0 come from groups without a living tree. If they also have no removed
            // volume, they go to layer 0 when they are the only row, otherwise to −1. Both labels
            // keep them out of the layer sums below.
            if (result[i].age == 0 && result[i].sitesize_2 <= 0) {
                if (result.length == 1) {
                    result[i].layer = 0; //0  is the undefined layer
                } else {
                    result[i].layer = -1;
                }
            }

            switch (result[i].layer) {
                case 1:
                    layer_sums[1] += result[i].crownSurfaceArea;
                    break;
                case 2:
                    layer_sums[2] += result[i].crownSurfaceArea;
                    break;
                case 3:
                    layer_sums[3] += result[i].crownSurfaceArea;
                    break;
                case 4:
                    // Rows labelled 4 by getRowsAssmann2/3 are summed in slot 0, which no other
                    // layer uses.
                    layer_sums[0] += result[i].crownSurfaceArea;
                    break;
                default:
                    break;
            }

        }
        for (int i = 0; i < result.length; i++) {
            switch (result[i].layer) {
                case 1:
                    // Replaces the basal-area share from splitByLayerSpeciesAge with the
                    // crown-surface-area share within the layer. For example, rows of 3000 and
                    // 1000 in one layer get 75 and 25.
                    result[i].layerPercInventory = (result[i].crownSurfaceArea / layer_sums[1]) * 100;
                    break;
                case 2:
                    result[i].layerPercInventory = (result[i].crownSurfaceArea / layer_sums[2]) * 100;
                    break;
                case 3:
                    result[i].layerPercInventory = (result[i].crownSurfaceArea / layer_sums[3]) * 100;
                    break;
                case 4:
                    result[i].layerPercInventory =  (result[i].crownSurfaceArea / layer_sums[0])*100 ;
                    break;
                default:
                    break;
            }

        }
        /**
         * Rows with the same age, species and layer are merged into one row;
         * the merged row is marked with the species code -99.
         */
        for (int i = 0; i < result.length; i++) {
            for (int j = 0; j < result.length; j++) {
                if (i != j) {
                    if (result[i].age == result[j].age) { //same age
                        if (result[i].species == result[j].species) {
                            if (result[i].layer == result[j].layer) {
                                result[j].species = -99;
                                // dg and hg are averaged weighted by crown surface area: dg 20 at
                                // 3000 and dg 30 at 1000 give 22.5. The absorbed row j stays in
                                // the array; only its species becomes −99.
                                double sum_csa = (result[i].crownSurfaceArea + result[j].crownSurfaceArea);
                                result[i].dg = ((result[i].dg * result[i].crownSurfaceArea) + (result[j].dg * result[j].crownSurfaceArea)) / sum_csa;
                                result[i].hg = ((result[i].hg * result[i].crownSurfaceArea) + (result[j].hg * result[j].crownSurfaceArea)) / sum_csa;
                                // Additive values are summed, while row i keeps its own
                                // crownSurfaceArea.
                                result[i].baRowHa += result[j].baRowHa;
                                result[i].v += result[j].v;
                                result[i].nTrees += result[j].nTrees;
                                result[i].sitesize_1 += result[j].sitesize_1;
                                result[i].layerPercInventory += result[j].layerPercInventory;

                            }
                        }
                    }
                }
            }
        }
        /**
         * Calculation of areaquality (Standdensityindex and Siteindex) of the
         * rows and adding the info in the row object
         */
        if (ytable != null) {
            // One Species object is reused for every lookup; only code, dg and hg are set on it.
            Species sd = new Species();
            for (StandRow result1 : result) {
                // dg threshold is 7 cm here, against 2 cm in createInventoryRowsAssmann.
                if (result1.hg > 1.3 && result1.dg >= 7) {
                    sd.code = result1.species;
                    sd.dg = result1.dg;
                    sd.hg = result1.hg;
                    int age = result1.age;
                    YieldtableRow yr = ytable.getRow(sd, age);
                    if (yr != null) {
                        result1.standDensityIndex = result1.baRowHa / yr.getGha();
                        result1.siteIndex = yr.getEkl();

                    } else {
                        result1.standDensityIndex = -99;
                        result1.siteIndex = -99;
                    }
                } else {
                    // Without yield-table data the density index falls back to crown cover per
                    // hectare. For example, 6500 m²/ha gives 0.65.
                    result1.standDensityIndex = result1.crownSurfaceArea / 10000;
                    result1.siteIndex = -99;
                }
            }
        }
        /**
         * sorting of the rows with the row comparator
         */
        if (sort) {
            Arrays.sort(result, comp);
        }
        return result;
    }

    /**
     * Returns an array of inventoryrows-objects, calculated based on a stand
     * where the assmann stratification is not applied on the stand
     *
     * @param st: The stand, for which the rows have to be calculated
     * @return a single empty row if the stand has no regeneration, otherwise
     * null.
     */
    private StandRow[] getRowsAssmann0(Stand st) {
        StandRow[] result = null;
        // Only a stand without regeneration gets the placeholder row; otherwise null is returned.
        if (st.nRegeneration <= 0) {
            result = new StandRow[1];
            result[0] = new StandRow();
            result[0].resetValues();
            result[0].layer = 0;
            result[0].year = st.year;
            result[0].species = -99;
            result[0].id = st.standname;
        }
        return result;
    }

    /**
     * Returns an array of inventoryrows-objects, calculated based on a stand
     * with a single assmann layer.
     *
     * @see StandHelper#splitByLayerSpeciesAge(Stand, int, int, int, boolean)
     *
     * @param st: The stand, for which the rows have to be calculated
     * @param layers:
     * @param simperiod: The period for which one want the increment.
     * @param roundage if the age of the trees has to be grouped into age
     * classes
     * @return an array of stand rows.
     */
    private StandRow[] getRowsAssmann1(Stand st, int[] layers, int simperiod, boolean roundage) {
        int layertype = 1; //single layer
        // The single present layer, whichever of 1 to 3 it is, is labelled as layer type 1.
        ArrayList<StandRow> rows = splitByLayerSpeciesAge(st, layertype, layers[0], simperiod, roundage);
        int rs = rows.size();
        StandRow[] result = new StandRow[rs];
        for (int i = 0; i < rs; i++) {
            result[i] = new StandRow().setStandRow(rows.get(i));
        }
        return result;
    }

    /**
     * Returns an array of inventoryrows-objects, calculated based on a stand
     * with two assmann layers.
     *
     * @see StandHelper#splitByLayerSpeciesAge(Stand, int, int, int, boolean)
     *
     * @param st: The stand, for which the rows have to be calculated
     * @param layers:
     * @param simperiod: The period for which one want the increment.
     * @param roundage if the age of the trees has to be grouped into age
     * classes
     * @return an array of stand rows.
     */
    private StandRow[] getRowsAssmann2(Stand st, int[] layers, int simperiod, boolean roundage) {
        Layer layer = new Layer();
        CrownSurfaceArea csa = new CrownSurfaceArea();
        int layertype1, layertype;
        ArrayList<StandRow> rows = new ArrayList<>();
        //Erste Schicht
        double age1 = layer.getAverageAgeLayer(st, layers[0]);
        // An upper layer with crown surface area below 2500 and mean height above 20 m is labelled
        // 4 instead of 1. The second layer is then labelled 1.
        if (layers[0] == 1 && csa.getFromLayer(st, layers[0]) < 2500 && layer.getAverageHeightLayer(st, layers[0]) > 20) {
            rows.addAll(splitByLayerSpeciesAge(st, 4, 1, simperiod, roundage));
            layertype1 = 4;
        } else {
            rows.addAll(splitByLayerSpeciesAge(st, 1, layers[0], simperiod, roundage));
            layertype1 = 1;
        }

        //1. und 2. Schicht
        if (layertype1 == 1) {
            double sum_csa_l1 = csa.getFromLayer(st, layers[0]);
            // After a normal first layer, the second is labelled 1 when the first has crown
            // surface area under 3000, otherwise 2.
            if (sum_csa_l1 < 3000) {
                layertype = 1;
            } else {
                layertype = 2;
            }
            // An average age of 0 in the first layer labels the second layer −1.
            if (age1 == 0) {
                layertype = -1;
            }
        } else {
            layertype = 1;
        }
        //2. Schicht
        rows.addAll(splitByLayerSpeciesAge(st, layertype, layers[1], simperiod, roundage));
        StandRow[] result = new StandRow[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            result[i] = new StandRow().setStandRow(rows.get(i));
        }
        return result;
    }

    /**
     * Returns an array of inventoryrows-objects, calculated based on a stand
     * with three assmann layers.
     *
     * @see StandHelper#splitByLayerSpeciesAge(Stand, int, int, int, boolean)
     *
     * @param st: The stand, for which the rows have to be calculated
     * @param layers:
     * @param simperiod: The period for which one want the increment.
     * @param roundage if the age of the trees has to be grouped into age
     * classes
     * @return an array of stand rows.
     */
    private StandRow[] getRowsAssmann3(Stand st, int[] layers, int simperiod, boolean roundage) {
        Layer layer = new Layer();
        CrownSurfaceArea csa = new CrownSurfaceArea();
        int layertype1, layertype, layertype3;
        ArrayList<StandRow> rows = new ArrayList<>();
        //Erste Schicht

        double age2 = layer.getAverageAgeLayer(st, layers[1]);
        double age3 = layer.getAverageAgeLayer(st, layers[2]);

        if (layers[0] == 1 && csa.getFromLayer(st, layers[0]) < 2500 && layer.getAverageHeightLayer(st, layers[0]) > 20) {
            rows.addAll(splitByLayerSpeciesAge(st, 4, 1, simperiod, roundage));
            layertype1 = 4;
        } else {
            //normal layer 1 substance 
            rows.addAll(splitByLayerSpeciesAge(st, 1, layers[0], simperiod, roundage));
            layertype1 = 1;
        }

        //1. und 2. Schicht
        if (layertype1 == 1) {
            double sum_csa_l1 = csa.getFromLayer(st, layers[0]);
            if (sum_csa_l1 < 3000) {
                layertype = 1;
            } else {
                layertype = 2;
            }
            // Here the second layer's own average age of 0 gives −1.
            if (age2 == 0) {
                layertype = -1;
            }
        } else {
            layertype = 1;
        }
        //2. Schicht
        rows.addAll(splitByLayerSpeciesAge(st, layertype, layers[1], simperiod, roundage));

        //aktuelle krit. Größe
        double sum_csa_l1_l2 = csa.getFromLayer(st, layers[0]) + csa.getFromLayer(st, layers[1]);
        // The third layer is labelled 1 when layers one and two together stay under 4000 crown
        // surface area and it is at least 80 % of the second layer's age (40 against 50
        // qualifies). Otherwise it is labelled 2, and age 0 gives −1.
        if (sum_csa_l1_l2 < 4000 && age3 >= age2 * 0.8) {
            layertype3 = 1;
        } else {
            layertype3 = 2;
        }
        if (age3 == 0) {
            layertype3 = -1;
        }

        //3. Schicht
        rows.addAll(splitByLayerSpeciesAge(st, layertype3, layers[2], simperiod, roundage));

        StandRow[] result = new StandRow[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            result[i] = new StandRow().setStandRow(rows.get(i));
        }
        return result;
    }

    /**
     * Corrects the layers of the trees, depending on the age of the layers of
     * each species
     *
     * @param st
     */
    private void correctLayers(Stand st) {
        // For each species, a non-leading layer of that species is merged into its leading layer
        // when its crown surface area per ha is above 0 and below 1000 and its mean age is within
        // 5 years of the leading layer.
        Layer l = new Layer();
        int laynl1 = 0;
        int laynl2 = 0;
        double agenll1, csanll1, agenll2, csanll2;
        for (int i = 0; i < st.nspecies; i++) {
            int spec = st.sp[i].code;
            int leadingl = l.getLeadingLayerSpecies(st, spec);
            if (leadingl > 0) {
                switch (leadingl) {
                    case 1:
                        laynl1 = 2;
                        laynl2 = 3;
                        break;
                    case 2:
                        laynl1 = 1;
                        laynl2 = 3;
                        break;
                    case 3:
                        laynl1 = 2;
                        laynl2 = 1;
                        break;
                    default:
                        break;
                }
                agenll1 = l.getAverageAgeLayerSpecies(st, laynl1, spec);
                csanll1 = l.getCSLayerSpeciesHa(st, laynl1, spec);
                agenll2 = l.getAverageAgeLayerSpecies(st, laynl2, spec);
                csanll2 = l.getCSLayerSpeciesHa(st, laynl2, spec);
                if (csanll1 > 0 && csanll1 < 1000 && Math.abs(l.getAverageAgeLayerSpecies(st, leadingl, spec) - agenll1) <= 5) {
                    for (int j = 0; j < st.ntrees; j++) {
                        if (st.tr[j].code == spec && st.tr[j].layer == laynl1) {
                            st.tr[j].layer = leadingl;
                        }
                    }
                }
                // The leading layer's mean age is read again here, so trees moved from laynl1
                // already count in this comparison.
                if (csanll2 > 0 && csanll2 < 1000 && Math.abs(l.getAverageAgeLayerSpecies(st, leadingl, spec) - agenll2) <= 5) {
                    for (int j = 0; j < st.ntrees; j++) {
                        if (st.tr[j].code == spec && st.tr[j].layer == laynl2) {
                            st.tr[j].layer = leadingl;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns all standrows for the trees of a layer (sorted by species and
     * age). Living trees and trees taken out within the simulation period are
     * aggregated into one row per species and age.
     *
     * @param st: the standobject of the trees.
     * @param foelayer: to which layer the created rows have to be labeled.
     * @param asslayer: the assmann layer, where one want so embed the species.
     * @param simperiod: The simulationperiod for which growth is calculated.
     * @param makeageclasses if the age of the trees should be transformed to
     * age classes (3, 9, 15, 21 ...).
     * @return an array list of standrows for a given position.
     */
    private ArrayList<StandRow> splitByLayerSpeciesAge(Stand st, int foelayer, int asslayer,
            int simperiod, boolean makeageclasses) {
        ArrayList<StandRow> result = new ArrayList<>();

        /**
         * The basalarea of the layer is needed for calculating the percentage
         * of the layer on the basalarea of the layer.
         */
        Layer l = new Layer();
        Tree temp;
        double ba_layer = l.getBALayerHa(st, asslayer);

        Increment inc = new Increment();
        int nlayer = 0;
        /**
         * Finding of all trees of the correct layer = trees, that are living,
         * or were taken out within the simulation period.
         */
        for (int i = 0; i < st.ntrees; i++) {
            // Accepted are living trees, trees with outtype below 2 removed from year − simperiod
            // on, and trees with outtype 2 or more removed strictly after it. For year Y and
            // simperiod 5, outtype 0 or 1 counts from Y−5 and outtype ≥ 2 from Y−4. Trees must
            // also be in asslayer with age above 0.
            if (st.tr[i].out == -1 || (st.tr[i].out >= st.year - simperiod
                    && st.tr[i].outtype < 2) || (st.tr[i].out > st.year - simperiod
                    && st.tr[i].outtype >= 2)) {
                if (st.tr[i].layer == asslayer && st.tr[i].age > 0) {
                    nlayer++;
                }
            }
        }
        if (nlayer == 0) {
            return result;
        }
        Tree[] layertrees = new Tree[nlayer];
        /**
         * Adding the trees to an array, so they can be sorted by species
         * (descending) and by age (ascending)
         */
        int indexcounter = 0;
        for (int i = 0; i < st.ntrees; i++) {
            // Same test as the counting pass. The array was sized by that pass, so both conditions
            // must stay identical.
            if (st.tr[i].out == -1 || (st.tr[i].out >= st.year - simperiod
                    && st.tr[i].outtype < 2) || (st.tr[i].out > st.year - simperiod
                    && st.tr[i].outtype >= 2)) {
                if (st.tr[i].layer == asslayer && st.tr[i].age > 0) {
                    // The age change below acts on these clones, not on the stand's trees.
                    layertrees[indexcounter] = st.tr[i].clone();
                    layertrees[indexcounter].st = st;
                    indexcounter++;
                }
            }
        }

        int j, k;
        for (k = 0; k < nlayer - 1; k++) {
            for (j = k + 1; j < nlayer; j++) {
                // Descending by species code.
                if (layertrees[k].code < layertrees[j].code) {
                    temp = layertrees[k];
                    layertrees[k] = layertrees[j];
                    layertrees[j] = temp;
                }
            }
        }
        for (k = 0; k < nlayer - 1; k++) {
            for (j = k + 1; j < nlayer; j++) {
                // After the first pass equal codes are adjacent, so swapping within a code sorts
                // each species by ascending age. The row loop below relies on this grouping.
                if (layertrees[k].code == layertrees[j].code) {
                    if (layertrees[k].age > layertrees[j].age) {
                        temp = layertrees[k];
                        layertrees[k] = layertrees[j];
                        layertrees[j] = temp;
                    }
                }
            }
        }
        /**
         * Correction of the different age classes 3, 9, 15, 21 etc.
         */
        if (makeageclasses) {
            for (k = 0; k < nlayer; k++) {
                // Age is rounded up to a multiple of 6 plus 3. For example, 7 and 12 give 15, and
                // 13 gives 21.
                layertrees[k].age = (int) (Math.ceil((double) layertrees[k].age / 6.0)
                        * 6 + 3);
            }
        }

        /**
         * Differentiation between trees that are alive and trees taken out
         * (harvest/disturbance) etc. The separation depends on the out
         * column.
         */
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

        if (nlayer > 1) {
            /**
             * If there is more than one tree, the trees are aggregated.
             * max index of the inner loop is nlayer-1. The last one is
             * added afterwards.
             */
            for (int i = 0; i < (nlayer - 1); i++) {
                if (layertrees[i].out == -1) {
                    ntrees++;
                    sum_fac += layertrees[i].fac;
                    sumbhd += layertrees[i].d * layertrees[i].fac;
                    sumh += layertrees[i].h * layertrees[i].fac;
                    sumage += layertrees[i].age * layertrees[i].fac;
                    sumvol += layertrees[i].v * layertrees[i].fac;
                    sumsi += layertrees[i].si * layertrees[i].fac;
                    sumbsa += ((layertrees[i].d * layertrees[i].d) / 40000) * Math.PI * layertrees[i].fac;
                    sum_csa += ((layertrees[i].cw / 2) * (layertrees[i].cw / 2) * Math.PI * layertrees[i].fac);
                } else {
                    ntrees_out++;
                    sum_facout += layertrees[i].fac;
                    sum_volout += layertrees[i].v * layertrees[i].fac;
                    sum_dgout += layertrees[i].d * layertrees[i].fac;
                    if (layertrees[i].outtype >= 2) {
                        ntrees_nutz++;
                        sum_facnutz += layertrees[i].fac;
                        sum_volnutz += layertrees[i].v * layertrees[i].fac;
                        sum_dgnutz += layertrees[i].d * layertrees[i].fac;
                    }
                }
                // Increment is summed over living and removed trees alike.
                sum_incwod += inc.getAnnualIncremetTree(layertrees[i], simperiod, true);
                if (layertrees[i].code != layertrees[i + 1].code
                        || layertrees[i].age != layertrees[i + 1].age) {
                    StandRow singlerow = new StandRow();
                    // A group holding only removed trees has sum_fac 0, so age becomes
                    // Math.round(NaN) = 0 and dg and hg become NaN. createInventoryRows checks age
                    // 0 to relabel such rows.
                    singlerow.age = (int) Math.round(sumage / sum_fac);
                    singlerow.dg = sumbhd / sum_fac;
                    singlerow.hg = sumh / sum_fac;
                    singlerow.v = sumvol / st.size;
                    singlerow.species = layertrees[i].code;
                    singlerow.origin = layertrees[i].origin;
                    singlerow.layer = foelayer;
                    singlerow.id = st.standname;
                    singlerow.year = st.year;
                    singlerow.yieldClassRelative = sumsi / sum_fac;
                    singlerow.nTrees = (int) Math.round(sum_fac / st.size);
                    singlerow.baRowHa = sumbsa / st.size;
                    singlerow.crownSurfaceArea = sum_csa / st.size;
                    // ba_layer is the per-hectare basal area of the whole Assmann layer, so this
                    // is the row's percent share of it. createInventoryRows replaces it for layers
                    // 1 to 4.
                    singlerow.layerPercInventory = (singlerow.baRowHa / ba_layer) * 100;
                    singlerow.sitesize_1 = sum_incwod / st.size; //AIWOD
                    singlerow.sitesize_2 = sum_volout / st.size; // AV Out
                    singlerow.sitesize_3 = sum_dgout / sum_facout; // DG Out
                    singlerow.sitesize_4 = sum_volnutz / st.size; // AV Nutz                                 
                    singlerow.sitesize_5 = sum_dgnutz / sum_facnutz; // DG Nutz
                    result.add(new StandRow().setStandRow(singlerow));
                    /**
                     * for each different constellation, here distinguished by
                     * age and species, a new row is needed, so the
                     * aggregation information must be reset.
                     */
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
            int species = layertrees[nlayer - 2].code;
            // When the last tree starts a new group, the loop has already cleared the sums. This
            // branch then mainly switches species to the last tree's code.
            if (layertrees[nlayer - 1].code != layertrees[nlayer - 2].code
                    || layertrees[nlayer - 1].age != layertrees[nlayer - 2].age) {
                /**
                 * If the last tree has another species or age than the tree
                 * that was added before, all variables are set to zero before
                 * the last tree is added.
                 */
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
                sum_fac += layertrees[nlayer - 1].fac;
                // d²/40000·π equals π·(d/200)², the basal area in m² of a tree with d in cm.
                sumbsa += ((layertrees[nlayer - 1].d * layertrees[nlayer - 1].d)
                        / 40000)
                        * Math.PI * layertrees[nlayer - 1].fac;
                sum_csa += ((layertrees[nlayer - 1].cw / 2) * (layertrees[nlayer - 1].cw / 2)
                        * Math.PI * layertrees[nlayer - 1].fac);
                sumbhd += layertrees[nlayer - 1].d * layertrees[nlayer - 1].fac;
                sumh += layertrees[nlayer - 1].h * layertrees[nlayer - 1].fac;
                sumage += layertrees[nlayer - 1].age * layertrees[nlayer - 1].fac;
                sumvol += layertrees[nlayer - 1].v * layertrees[nlayer - 1].fac;
                sumsi += layertrees[nlayer - 1].si * layertrees[nlayer - 1].fac;
            } else {
                ntrees_out++;
                sum_facout += layertrees[nlayer - 1].fac;
                sum_volout += layertrees[nlayer - 1].v * layertrees[nlayer - 1].fac;
                sum_dgout += layertrees[nlayer - 1].d * layertrees[nlayer - 1].fac;
                if (layertrees[nlayer - 1].outtype >= 2) {
                    ntrees_nutz++;
                    sum_facnutz += layertrees[nlayer - 1].fac;
                    sum_volnutz += layertrees[nlayer - 1].v * layertrees[nlayer - 1].fac;
                    sum_dgnutz += layertrees[nlayer - 1].d * layertrees[nlayer - 1].fac;
                }
            }
            sum_incwod += inc.getAnnualIncremetTree(layertrees[nlayer - 1], simperiod, true);

            /**
             * The remaining aggregation, which includes the last tree of the
             * layer, becomes the last row.
             */
            StandRow singlerow = new StandRow();
            singlerow.age = (int) Math.round(sumage / sum_fac);
            singlerow.dg = sumbhd / sum_fac;
            singlerow.hg = sumh / sum_fac;
            singlerow.v = sumvol / st.size;
            singlerow.species = species;
            singlerow.layer = foelayer;
            singlerow.id = st.standname;
            singlerow.year = st.year;
            singlerow.origin = layertrees[nlayer - 1].origin;
            singlerow.nTrees = (int) Math.round(sum_fac / st.size);
            singlerow.yieldClassRelative = sumsi / sum_fac;
            singlerow.baRowHa = sumbsa / st.size;
            singlerow.crownSurfaceArea = sum_csa / st.size;
            singlerow.layerPercInventory = (singlerow.baRowHa / ba_layer) * 100;
            singlerow.sitesize_1 = sum_incwod / st.size; //AIWOD
            singlerow.sitesize_2 = sum_volout / st.size; // AV Out
            singlerow.sitesize_3 = sum_dgout / sum_facout; // DG Out
            singlerow.sitesize_4 = sum_volnutz / st.size; // AV Nutz                                 
            singlerow.sitesize_5 = sum_dgnutz / sum_facnutz; // DG Nutz

            result.add(new StandRow().setStandRow(singlerow));

        } else if (nlayer == 1) {   // Wenn nur ein Baum
            StandRow singlerow = new StandRow();
            singlerow.resetValues();
            if (layertrees[0].out == -1) {
                singlerow.dg = layertrees[0].d;
                singlerow.hg = layertrees[0].h;
                singlerow.v = layertrees[0].v * layertrees[0].fac / st.size;
                singlerow.nTrees = (int) Math.round(layertrees[0].fac / st.size);
                singlerow.baRowHa = (layertrees[0].d * layertrees[0].d
                        / 40000) * Math.PI / st.size * layertrees[0].fac;
                singlerow.layerPercInventory = (singlerow.baRowHa / ba_layer) * 100;
                singlerow.age = layertrees[0].age;
                singlerow.crownSurfaceArea = (layertrees[0].cw / 2) * (layertrees[0].cw / 2) * Math.PI * layertrees[0].fac / st.size;
            } else {
                singlerow.sitesize_2 = layertrees[0].v / st.size * layertrees[0].fac; // AVOut
                singlerow.sitesize_3 = layertrees[0].d; // DG Out
                // A single removed tree gets age 0 and contributes only the out values.
                singlerow.age = 0;
                if (layertrees[0].outtype >= 2) {
                    singlerow.sitesize_4 = layertrees[0].v / st.size * layertrees[0].fac; // AV-Nutz
                    singlerow.sitesize_5 = layertrees[0].d; // DG-Nutz
                }
            }
            singlerow.layer = foelayer;
            singlerow.id = st.standname;
            singlerow.species = layertrees[0].code;
            singlerow.year = st.year;
            singlerow.origin = layertrees[0].origin;
            singlerow.yieldClassRelative = layertrees[0].si;
            singlerow.sitesize_1 = inc.getAnnualIncremetTree(layertrees[0], simperiod, true) / st.size;
            result.add(new StandRow().setStandRow(singlerow));
        }

        return result;
    }

    /**
     * Returns the value of the clark evans index.
     *
     * @param stand: Stand for which the clark evans index shall be retrieved.
     * @return double: value of the clark evans index
     */
    public double getClarkEvans(Stand stand) {
        double index = 0;
        double ra = 0;
        double re = 0;
        // Mittlerer Abstand der nächsten Nachbarn
        double sumDistNN = 0;
        double minDist;
        // Distanz zwischen zwei Bäumen
        double distTrees;
        // Berechnung des Mittelwertes der Distanz der nächsten Nachbar
        for (int i = 0; i < stand.ntrees; i++) {
            // Reference trees need out below 1; neighbour trees need out below 0.
            if (stand.tr[i].out < 1) {
                // Initialisierung der minimalen Distanz
                minDist = Double.MAX_VALUE;
                for (int j = 0; j < stand.ntrees; j++) {
                    if (stand.tr[j].out < 0) {
                        distTrees = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[j].x, 2)
                                + Math.pow(stand.tr[i].y - stand.tr[j].y, 2));
                        // A distance above 0 excludes the tree itself and any tree at the same
                        // position.
                        if (distTrees > 0 && distTrees < minDist && distTrees != 0) {
                            minDist = distTrees;
                        }
                    }
                }
                if (minDist < Double.MAX_VALUE) {
                    sumDistNN += minDist;
                }
            }
        }
        if (stand.ntrees > 2) {
            // The mean is taken over ntrees, the whole array, not only over trees that found a
            // neighbour.
            ra = sumDistNN / stand.ntrees;
        }

        if (stand.ntrees > 2 && stand.size != 0) {
            // Expected mean nearest-neighbour distance for a random pattern, with size in ha
            // turned into m². For example, 400 trees on 1 ha give density 0.04 per m² and re = 2.5
            // m.
            re = 1 / (2 * Math.sqrt(stand.ntrees / (stand.size * 10000)));
        }
        if (re != 0) {
            index = ra / re;
        }
        // −99 marks an undefined index: at most 2 trees, zero size, or no neighbour distance
        // found.
        if (sumDistNN == 0 || re == 0 || stand.ntrees <= 2 || stand.size == 0) {
            index = -99;
        }
        return index;
    }

    /**
     * *
     * Returns the entropy of the distribution of the living trees over
     * species and layers 1 to 3.
     *
     * @param stand: Stand for which the index shall be retrieved.
     * @return double: Value of the index.
     */
    public double getAIndexMod(Stand stand) {
        double index = 0;
        for (int i = 0; i < stand.nspecies; i++) {
            double nTrees_layer1 = 0;
            double nTrees_layer2 = 0;
            double nTrees_layer3 = 0;
            for (int j = 0; j < stand.ntrees; j++) {
                // Species are matched through tr.sp.code.
                if (stand.tr[j].sp.code == stand.sp[i].code) {
                    if (stand.tr[j].out < 0) {
                        if (stand.tr[j].layer == 1) {

                            nTrees_layer1++;
                        }
                        if (stand.tr[j].layer == 2) {

                            nTrees_layer2++;
                        }
                        if (stand.tr[j].layer == 3) {

                            nTrees_layer3++;
                        }
                    }
                }
            }
            if (nTrees_layer1 != 0) {
                // p is relative to all trees in the array, living or not. Two equally filled
                // species-layer cells covering all trees give ln 2 ≈ 0.693.
                index += (nTrees_layer1 / (double) stand.ntrees) * Math.log(nTrees_layer1 / (double) stand.ntrees);
            }
            if (nTrees_layer2 != 0) {
                index += (nTrees_layer2 / (double) stand.ntrees) * Math.log(nTrees_layer2 / (double) stand.ntrees);
            }
            if (nTrees_layer3 != 0) {
                index += (nTrees_layer3 / (double) stand.ntrees) * Math.log(nTrees_layer3 / (double) stand.ntrees);
            }
        }
        index = index * (-1);
        return index;
    }

    /**
     * *
     * Returns the Shannon Index for a stand
     *
     * @param stand: Stand for which the index shall be retrieved.
     * @return double: Value of the Shannon Index over the species of the
     * living trees.
     */
    public double getShannon(Stand stand) {
        double h = 0;

        for (int j = 0; j < stand.nspecies; j++) {
            double n = 0;
            for (int i = 0; i < stand.ntrees; i++) {
                if (stand.tr[i].out < 0) {
                    if (stand.tr[i].code == stand.sp[j].code) {
                        n++;
                    }
                }

            }
            if (n > 0) {
                // Three equally frequent species covering all trees give ln 3 ≈ 1.099.
                h -= (n / stand.ntrees
                        * Math.log(n / stand.ntrees));
            }
        }

        return h;
    }

    public double getAIndex(Stand stand, double hmax) {
        double a = 0;
        double hzone_1 = 0;
        double hzone_2 = 0;
        double hzone_3 = 0;
        for (int i = 0; i < stand.ntrees; i++) {
            if (stand.tr[i].out < 0) {
                // Zones are relative to hmax; hmax 30 m gives bounds at 24 m and 15 m.
                if (stand.tr[i].h >= hmax * 0.8) {
                    hzone_1++;
                }
                if (stand.tr[i].h >= hmax * 0.5
                        && stand.tr[i].h < hmax * 0.8) {
                    hzone_2++;
                }
                if (stand.tr[i].h < hmax * 0.5) {
                    hzone_3++;
                }
            }
        }
        for (int j = 0; j < stand.nspecies; j++) {
            double n_1 = 0;
            double n_2 = 0;
            double n_3 = 0;
            for (int i = 0; i < stand.ntrees; i++) {
                if (stand.tr[i].out < 0) {
                    if (stand.tr[i].code == stand.sp[j].code) {
                        if (stand.tr[i].h >= hmax * 0.8) {
                            n_1++;
                        }
                        if (stand.tr[i].h >= hmax * 0.5
                                && stand.tr[i].h < hmax * 0.8) {
                            n_2++;
                        }
                        if (stand.tr[i].h < hmax * 0.5) {
                            n_3++;
                        }
                    }

                }
            }
            if (n_1 > 0) {
                // Each species share is taken within its height zone, not over all trees.
                a -= (n_1 / hzone_1
                        * Math.log(n_1 / hzone_1));
            }
            if (n_2 > 0) {
                a -= (n_2 / hzone_2
                        * Math.log(n_2 / hzone_2));
            }
            if (n_3 > 0) {
                a -= (n_3 / hzone_3
                        * Math.log(n_3 / hzone_3));
            }
        }
        // Divided by ln(3 · nspecies); with one species that is ln 3.
        a = a / (Math.log(3 * stand.nspecies));

        return a;
    }

    public double getNeighbormix(Stand stand) {
        double e = 0;
        double emax = 0;
        int merk = 0;
        double anz = 0;
        double anzmix = 0;
        for (int i = 0; i < stand.ntrees; i++) {
            if (stand.tr[i].out < 0) {
                // Neighbours farther than 99999 are not found.
                emax = 99999;
                for (int j = 0; j < stand.ntrees; j++) {
                    if (stand.tr[j].out < 0) {
                        if (i != j) {

                            e = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[j].x, 2) + Math.pow(stand.tr[i].y - stand.tr[j].y, 2));
                            if (e < emax) {
                                merk = j;
                                emax = e;
                            }
                        }
                    }
                }
                if (stand.tr[i].code != stand.tr[merk].code) {
                    anzmix++;
                }
                anz++;
            }
        }
        // Percent of living trees whose nearest living neighbour is another species. With no
        // living tree, 0/0 gives NaN.
        return 100 * anzmix / anz;
    }

    public double getTh(Stand stand) {
        double e = 0;
        double emax = 0;
        int merk = 0;
        int nx = 0;
        double value = 0;
        double anz = 0;
        for (int i = 0; i < stand.ntrees; i++) {
            if (stand.tr[i].out < 0) {
                emax = 99999;
                for (int j = 0; j < stand.ntrees; j++) {
                    if (stand.tr[j].out < 0) {
                        if (i != j) {

                            e = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[j].x, 2) + Math.pow(stand.tr[i].y - stand.tr[j].y, 2));

                            if (e < emax) {
                                merk = j;
                                emax = e;
                            }
                        }
                    }
                }
                e = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[merk].x, 2) + Math.pow(stand.tr[i].y - stand.tr[merk].y, 2));
                // A neighbour farther away than both heights together counts as 1. Otherwise the
                // value is 1 − smaller/larger height: 20 and 30 m give 0.33, and equal heights add
                // 0.
                if (e > stand.tr[i].h + stand.tr[merk].h) {
                    value += 1;
                } else {
                    if (stand.tr[i].h > stand.tr[merk].h) {
                        value += 1 - stand.tr[merk].h / stand.tr[i].h;
                    }
                    if (stand.tr[i].h < stand.tr[merk].h) {
                        value += 1 - stand.tr[i].h / stand.tr[merk].h;
                    }
                }
                anz++;
            }
        }
        return 100 * value / anz;
    }

    public double getTd(Stand stand) {
        double e = 0;
        double emax = 0;
        int merk = 0;
        int nx = 0;
        double value = 0;
        double anz = 0;
        for (int i = 0; i < stand.ntrees; i++) {
            if (stand.tr[i].out < 0) {
                emax = 99999;
                for (int j = 0; j < stand.ntrees; j++) {
                    if (stand.tr[j].out < 0) {
                        if (i != j) {

                            e = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[j].x, 2) + Math.pow(stand.tr[i].y - stand.tr[j].y, 2));

                            if (e < emax) {
                                merk = j;
                                emax = e;
                            }
                        }
                    }
                }
                e = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[merk].x, 2) + Math.pow(stand.tr[i].y - stand.tr[merk].y, 2));

                // The distance test uses heights and the ratio uses diameters. For example, 20 and
                // 40 cm give 0.5.
                if (e > stand.tr[i].h + stand.tr[merk].h) {
                    value += 1;
                } else {
                    if (stand.tr[i].d > stand.tr[merk].d) {
                        value += 1 - stand.tr[merk].d / stand.tr[i].d;
                    }
                    if (stand.tr[i].d < stand.tr[merk].d) {
                        value += 1 - stand.tr[i].d / stand.tr[merk].d;
                    }
                }
                anz++;
            }
        }
        return 100 * value / anz;
    }

    public double getTart(Stand stand) {
        double e = 0;
        double emax = 0;
        int merk = 0;
        double value = 0;
        double anz = 0;
        for (int i = 0; i < stand.ntrees; i++) {
            if (stand.tr[i].out < 0) {
                emax = 99999;
                for (int j = 0; j < stand.ntrees; j++) {
                    if (stand.tr[j].out < 0) {
                        if (i != j) {

                            e = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[j].x, 2) + Math.pow(stand.tr[i].y - stand.tr[j].y, 2));

                            if (e < emax) {
                                merk = j;
                                emax = e;
                            }
                        }
                    }
                }
                e = Math.sqrt(Math.pow(stand.tr[i].x - stand.tr[merk].x, 2) + Math.pow(stand.tr[i].y - stand.tr[merk].y, 2));
                // Counts 1 for a neighbour of another species or one farther away than both
                // heights together.
                if (e > stand.tr[i].h + stand.tr[merk].h) {
                    value += 1;
                } else if (stand.tr[i].code != stand.tr[merk].code) {
                    value += 1;
                }
                anz++;
            }
        }
        return 100 * value / anz;
    }

    public void claculateBiomassWithWS(Stand st) {
        if (st == null) {
            return;
        }
        BiomassServiceClient bmc = new BiomassServiceClient();

        int[] species = new int[st.ntrees];
        double[] dbh = new double[st.ntrees];
        double[] h = new double[st.ntrees];
        
        if(st.debug){
            Logger.getLogger(StandHelper.class.getName()).log(Level.INFO, "biomass ntrees: {0}", dbh.length);
        }
        
        // All trees in the array, removed ones included, are sent, and result index i belongs to
        // st.tr[i].
        for (int i = 0; i < st.ntrees; i++) {
            species[i] = st.tr[i].code;
            dbh[i] = st.tr[i].d;
            h[i] = st.tr[i].h;
        }
        // An empty stand returns before any service call.
        if (dbh.length == 0) {
            return;
        }
        try {
            double[] bm = bmc.getBiomassAboveGroundList0(species, dbh, h);
            // Results are written only when one value per tree comes back; the cast truncates.
            if(bm.length==species.length){
                for (int i = 0; i < species.length; i++) {
                    st.tr[i].bioMass = (int) bm[i];
                }
            }
        } catch (Exception ex) {
            // On a failed call bioMass keeps its previous value; the exception is logged only in
            // debug mode.
            if(st.debug){
                Logger.getLogger(StandHelper.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
