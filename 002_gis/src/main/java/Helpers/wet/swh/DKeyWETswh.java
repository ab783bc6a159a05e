/*
 * Holds, for each WET number, a table of codes and weight fractions that serves as that WET's
 * reference composition. FinalWETswh builds one instance and, in getFinalWET, turns the table of
 * each WET allowed in a site cell into a vector over the combined axes, with 0 for codes the table
 * lacks. It then picks the WET whose vector makes the smallest angle with the stand's crown-area
 * shares. The constructor fills the map completely, so it is ready as soon as an instance exists.
 */
package Helpers.wet.swh;

import java.util.HashMap;

public class DKeyWETswh {

    /**
     * Outer key is the WET number, inner key a code compared with the stand's species codes, value
     * the fraction. FinalWETswh reads this public field directly; a WET with no entry here is
     * skipped in the angle comparison with a "not defined!" message.
     */
    public HashMap<Integer, HashMap<Integer, Double>> wetCsaMap;

    /**
     * Builds the whole table eagerly, so each instance owns its own maps.
     */
    public DKeyWETswh() {
        initWetCsaMap();

    }

    /**
     * Each inner map is filled first and then registered under its WET number. The fractions of
     * every table add up to 1, but only their ratios matter for the result, because getFinalWET
     * compares angles and an angle does not change when a vector is scaled.
     */
    private void initWetCsaMap() {
        wetCsaMap = new HashMap<>();
        // Read as a vector, WET 10 puts 0.7 on code 112 and 0.1, 0.1, 0.05 and 0.05 on the other
        // four codes.
        HashMap<Integer, Double> wet10 = new HashMap<Integer, Double>();
        wet10.put(112, 0.7d);
        wet10.put(211, 0.1d);
        wet10.put(221, 0.1d);
        wet10.put(451, 0.05d);
        wet10.put(411, 0.05d);
        HashMap<Integer, Double> wet11 = new HashMap<Integer, Double>();
        wet11.put(111, 0.7d);
        wet11.put(221, 0.2d);
        wet11.put(211, 0.05d);
        wet11.put(321, 0.05d);
        // WET 12 differs from WET 11 only by swapping 0.2 and 0.05 between codes 211 and 221. Take
        // a stand with 70 % of its crown area on 111 and 30 % on 211, so its vector is (0.7, 0,
        // 0.3, 0) over axes 111, 221, 211, 321. The cosine is 0.505 / √(0.535 × 0.58) ≈ 0.907 for
        // WET 11 and 0.55 / √(0.535 × 0.58) ≈ 0.987 for WET 12, so WET 12 has the smaller angle
        // and wins.
        HashMap<Integer, Double> wet12 = new HashMap<Integer, Double>();
        wet12.put(111, 0.7d);
        wet12.put(211, 0.2d);
        wet12.put(221, 0.05d);
        wet12.put(321, 0.05d);
        HashMap<Integer, Double> wet13 = new HashMap<Integer, Double>();
        wet13.put(111, 0.55d);
        wet13.put(311, 0.15d);
        wet13.put(332, 0.1d);
        wet13.put(321, 0.1d);
        wet13.put(221, 0.1d);
        HashMap<Integer, Double> wet14 = new HashMap<Integer, Double>();
        wet14.put(112, 0.5d);
        wet14.put(411, 0.4d);
        wet14.put(211, 0.1d);
        HashMap<Integer, Double> wet17 = new HashMap<Integer, Double>();
        wet17.put(112, 0.6d);
        wet17.put(711, 0.3d);
        wet17.put(411, 0.1d);
        HashMap<Integer, Double> wet18 = new HashMap<Integer, Double>();
        // Code 113 appears only in WET 18; getFinalWET folds a stand species coded 110 into axis
        // 111, not 113.
        wet18.put(113, 0.3d);
        wet18.put(211, 0.6d);
        wet18.put(411, 0.05d);
        wet18.put(431, 0.05d);
        HashMap<Integer, Double> wet20 = new HashMap<Integer, Double>();
        wet20.put(211, 0.75d);
        wet20.put(321, 0.1d);
        wet20.put(411, 0.05d);
        wet20.put(311, 0.05d);
        wet20.put(111, 0.05d);
        HashMap<Integer, Double> wet22 = new HashMap<Integer, Double>();
        wet22.put(211, 0.5d);
        wet22.put(321, 0.35d);
        wet22.put(354, 0.1d);
        wet22.put(342, 0.05d);
        HashMap<Integer, Double> wet23 = new HashMap<Integer, Double>();
        wet23.put(211, 0.45d);
        wet23.put(311, 0.1d);
        wet23.put(321, 0.15d);
        wet23.put(354, 0.15d);
        wet23.put(342, 0.1d);
        wet23.put(411, 0.05d);
        HashMap<Integer, Double> wet25 = new HashMap<Integer, Double>();
        wet25.put(211, 0.6d);
        wet25.put(511, 0.2d);
        wet25.put(611, 0.05d);
        wet25.put(411, 0.05d);
        wet25.put(451, 0.05d);
        wet25.put(111, 0.05d);
        HashMap<Integer, Double> wet26 = new HashMap<Integer, Double>();
        wet26.put(211, 0.65d);
        wet26.put(611, 0.2d);
        wet26.put(321, 0.05d);
        wet26.put(451, 0.05d);
        wet26.put(111, 0.05d);
        HashMap<Integer, Double> wet27 = new HashMap<Integer, Double>();
        wet27.put(211, 0.7d);
        wet27.put(812, 0.2d);
        wet27.put(411, 0.05d);
        wet27.put(451, 0.05d);
        HashMap<Integer, Double> wet28 = new HashMap<Integer, Double>();
        wet28.put(211, 0.7d);
        wet28.put(811, 0.2d);
        wet28.put(411, 0.05d);
        wet28.put(451, 0.05d);
        HashMap<Integer, Double> wet29 = new HashMap<Integer, Double>();
        wet29.put(211, 0.4d);
        wet29.put(521, 0.4d);
        wet29.put(511, 0.1d);
        wet29.put(411, 0.05d);
        wet29.put(451, 0.05d);
        HashMap<Integer, Double> wet31 = new HashMap<Integer, Double>();
        wet31.put(321, 0.35d);
        wet31.put(311, 0.3d);
        wet31.put(354, 0.2d);
        wet31.put(211, 0.15d);
        HashMap<Integer, Double> wet34 = new HashMap<Integer, Double>();
        wet34.put(311, 0.6d);
        wet34.put(421, 0.35d);
        wet34.put(412, 0.05d);
        HashMap<Integer, Double> wet40 = new HashMap<Integer, Double>();
        wet40.put(421, 0.8d);
        wet40.put(412, 0.1d);
        wet40.put(451, 0.1d);
        HashMap<Integer, Double> wet42 = new HashMap<Integer, Double>();
        wet42.put(431, 0.45d);
        wet42.put(411, 0.45d);
        wet42.put(451, 0.1d);
        HashMap<Integer, Double> wet44 = new HashMap<Integer, Double>();
        wet44.put(412, 0.75d);
        wet44.put(511, 0.05d);
        wet44.put(711, 0.1d);
        wet44.put(421, 0.05d);
        wet44.put(451, 0.05d);
        HashMap<Integer, Double> wet47 = new HashMap<Integer, Double>();
        wet47.put(411, 0.6d);
        wet47.put(711, 0.2d);
        wet47.put(112, 0.15d);
        wet47.put(451, 0.05d);
        HashMap<Integer, Double> wet52 = new HashMap<Integer, Double>();
        wet52.put(511, 0.55d);
        wet52.put(211, 0.3d);
        wet52.put(611, 0.05d);
        wet52.put(411, 0.05d);
        wet52.put(451, 0.05d);
        HashMap<Integer, Double> wet55 = new HashMap<Integer, Double>();
        wet55.put(521, 0.55d);
        wet55.put(211, 0.2d);
        wet55.put(611, 0.1d);
        wet55.put(511, 0.1d);
        wet55.put(451, 0.05d);
        HashMap<Integer, Double> wet56 = new HashMap<Integer, Double>();
        wet56.put(523, 0.65d);
        wet56.put(211, 0.2d);
        wet56.put(611, 0.1d);
        wet56.put(451, 0.05d);
        HashMap<Integer, Double> wet62 = new HashMap<Integer, Double>();
        wet62.put(611, 0.25d);
        wet62.put(211, 0.5d);
        wet62.put(411, 0.05d);
        wet62.put(451, 0.1d);
        wet62.put(112, 0.05d);
        wet62.put(711, 0.05d);
        HashMap<Integer, Double> wet65 = new HashMap<Integer, Double>();
        wet65.put(611, 0.4d);
        wet65.put(511, 0.1d);
        wet65.put(211, 0.4d);
        wet65.put(411, 0.05d);
        wet65.put(451, 0.05d);
        HashMap<Integer, Double> wet67 = new HashMap<Integer, Double>();
        wet67.put(611, 0.3d);
        wet67.put(711, 0.4d);
        wet67.put(211, 0.2d);
        wet67.put(111, 0.05d);
        wet67.put(451, 0.05d);
        HashMap<Integer, Double> wet71 = new HashMap<Integer, Double>();
        wet71.put(711, 0.7d);
        wet71.put(112, 0.2d);
        wet71.put(411, 0.05d);
        wet71.put(431, 0.05d);
        HashMap<Integer, Double> wet76 = new HashMap<Integer, Double>();
        wet76.put(711, 0.6d);
        wet76.put(611, 0.2d);
        wet76.put(211, 0.1d);
        wet76.put(411, 0.05d);
        wet76.put(451, 0.05d);

        // The inner key sets equal the lists of the same WET in DefWETswh. getFinalWET takes its
        // axes from those lists plus the stand's own species, so a code added here alone counts
        // only when the stand itself carries it.
        wetCsaMap.put(10, wet10);
        wetCsaMap.put(11, wet11);
        wetCsaMap.put(12, wet12);
        wetCsaMap.put(13, wet13);
        wetCsaMap.put(14, wet14);
        wetCsaMap.put(17, wet17);
        wetCsaMap.put(18, wet18);
        wetCsaMap.put(20, wet20);
        wetCsaMap.put(22, wet22);
        wetCsaMap.put(23, wet23);
        wetCsaMap.put(25, wet25);
        wetCsaMap.put(26, wet26);
        wetCsaMap.put(27, wet27);
        wetCsaMap.put(28, wet28);
        wetCsaMap.put(29, wet29);
        wetCsaMap.put(31, wet31);
        wetCsaMap.put(34, wet34);
        wetCsaMap.put(40, wet40);
        wetCsaMap.put(42, wet42);
        wetCsaMap.put(44, wet44);
        wetCsaMap.put(47, wet47);
        wetCsaMap.put(52, wet52);
        wetCsaMap.put(55, wet55);
        wetCsaMap.put(56, wet56);
        wetCsaMap.put(62, wet62);
        wetCsaMap.put(65, wet65);
        wetCsaMap.put(67, wet67);
        wetCsaMap.put(71, wet71);
        wetCsaMap.put(76, wet76);

    }

}
