/*
 * Holds a fixed lookup table from a wetland class ID to the codes that make it up, each code
 * carrying a fractional weight. The constructor fills the public wetCsaMap once through
 * initWetCsaMap, so an instance is ready to read as soon as it is built and nothing else here
 * writes to it. In every class the weights add up to 1.0 as decimals. Its codes are the same ones,
 * in the same put order, as the comma-separated string DefWET keeps for that class ID, so the two
 * tables must be edited together to stay aligned.
 */
package Helpers.wet.nds;

import java.util.HashMap;

public class DKeyWET {
    // Natural Wetland Class ID | CODE | VALUE
    public HashMap<Integer,HashMap<Integer,Double>> wetCsaMap;
    /**
     * Builds the table eagerly, so all 43 class entries exist before the constructor returns.
     */
    public DKeyWET(){
        initWetCsaMap();
    }

    private void initWetCsaMap() {
        // Each call makes a fresh outer map, so calling this again would drop any changes callers
        // made to the old one.
        wetCsaMap = new HashMap<>();

        // Worked check for class 10: 0.7 + 0.2 + 0.05 + 0.05 = 1.0, the total every class here
        // reaches on paper. Summing these doubles in code can land a hair off 1.0, so compare
        // totals with a tolerance.
        HashMap<Integer,Double> wet10 = new HashMap<>();
        wet10.put(112, 0.7);
        wet10.put(211, 0.2);
        wet10.put(321, 0.05);
        wet10.put(411, 0.05);
        HashMap<Integer,Double> wet11 = new HashMap<>();
        wet11.put(111, 0.7);
        wet11.put(221, 0.2);
        wet11.put(311, 0.1);
        HashMap<Integer,Double> wet12 = new HashMap<>();
        wet12.put(111, 0.7);
        wet12.put(211, 0.2);
        wet12.put(311, 0.1);
        // Class 13 spreads over five codes, 0.55 + 0.15 + 0.15 + 0.1 + 0.05 = 1.0. In every class
        // the first code put has the largest weight, ties included.
        HashMap<Integer,Double> wet13 = new HashMap<>();
        wet13.put(111, 0.55);
        wet13.put(311, 0.15);
        wet13.put(332, 0.15);
        wet13.put(421, 0.1);
        wet13.put(412, 0.05);
        HashMap<Integer,Double> wet14 = new HashMap<>();
        wet14.put(112, 0.5);
        wet14.put(411, 0.4);
        wet14.put(211, 0.1);
        HashMap<Integer,Double> wet17 = new HashMap<>();
        wet17.put(112, 0.6);
        wet17.put(711, 0.25);
        wet17.put(411, 0.1);
        wet17.put(451, 0.05);
        HashMap<Integer,Double> wet18 = new HashMap<>();
        wet18.put(113, 0.6);
        wet18.put(211, 0.3);
        wet18.put(411, 0.05);
        wet18.put(451, 0.05);
        HashMap<Integer,Double> wet20 = new HashMap<>();
        wet20.put(211, 0.8);
        wet20.put(321, 0.1);
        wet20.put(411, 0.05);
        wet20.put(451, 0.05);
        HashMap<Integer,Double> wet21 = new HashMap<>();
        wet21.put(211, 0.5);
        wet21.put(112, 0.4);
        wet21.put(321, 0.05);
        wet21.put(451, 0.05);
        HashMap<Integer,Double> wet22 = new HashMap<>();
        wet22.put(211, 0.5);
        wet22.put(321, 0.4);
        wet22.put(354, 0.05);
        wet22.put(342, 0.05);
        // Class 23 has six codes, the most of any class together with class 33. Its puts are not
        // in descending order: 311 at 0.1 comes before 321 and 354 at 0.15.
        HashMap<Integer,Double> wet23 = new HashMap<>();
        wet23.put(211, 0.45);
        wet23.put(311, 0.1);
        wet23.put(321, 0.15);
        wet23.put(354, 0.15);
        wet23.put(342, 0.1);
        wet23.put(411, 0.05);
        HashMap<Integer,Double> wet25 = new HashMap<>();
        wet25.put(211, 0.6);
        wet25.put(511, 0.25);
        wet25.put(611, 0.05);
        wet25.put(411, 0.05);
        wet25.put(451, 0.05);
        HashMap<Integer,Double> wet26 = new HashMap<>();
        wet26.put(211, 0.65);
        wet26.put(611, 0.25);
        wet26.put(321, 0.05);
        wet26.put(451, 0.05);
        HashMap<Integer,Double> wet27 = new HashMap<>();
        wet27.put(211, 0.6);
        wet27.put(812, 0.3);
        wet27.put(411, 0.05);
        wet27.put(451, 0.05);
        HashMap<Integer,Double> wet28 = new HashMap<>();
        wet28.put(211, 0.6);
        wet28.put(811, 0.3);
        wet28.put(411, 0.05);
        wet28.put(451, 0.05);
        // Class 29 ties 211 and 521 at 0.4 each. HashMap iteration order does not follow put
        // order, so any tie-break made by iterating depends on hash order, not on which code was
        // put first.
        HashMap<Integer,Double> wet29 = new HashMap<>();
        wet29.put(211, 0.4);
        wet29.put(521, 0.4);
        wet29.put(511, 0.1);
        wet29.put(411, 0.05);
        wet29.put(451, 0.05);
        HashMap<Integer,Double> wet31 = new HashMap<>();
        wet31.put(321, 0.35);
        wet31.put(311, 0.3);
        wet31.put(354, 0.2);
        wet31.put(211, 0.15);
        HashMap<Integer,Double> wet33 = new HashMap<>();
        wet33.put(311, 0.2);
        wet33.put(341, 0.2);
        wet33.put(357, 0.2);
        wet33.put(354, 0.2);
        wet33.put(211, 0.1);
        wet33.put(411, 0.1);
        HashMap<Integer,Double> wet34 = new HashMap<>();
        wet34.put(311, 0.6);
        wet34.put(421, 0.35);
        wet34.put(412, 0.05);
        HashMap<Integer,Double> wet35 = new HashMap<>();
        wet35.put(342, 0.6);
        wet35.put(354, 0.2);
        wet35.put(211, 0.1);
        wet35.put(411, 0.05);
        wet35.put(451, 0.05);
        HashMap<Integer,Double> wet36 = new HashMap<>();
        wet36.put(354, 0.7);
        wet36.put(342, 0.1);
        wet36.put(321, 0.1);
        wet36.put(411, 0.05);
        wet36.put(451, 0.05);
        HashMap<Integer,Double> wet40 = new HashMap<>();
        wet40.put(421, 0.8);
        wet40.put(412, 0.1);
        wet40.put(451, 0.1);
        HashMap<Integer,Double> wet42 = new HashMap<>();
        wet42.put(431, 0.45);
        wet42.put(411, 0.45);
        wet42.put(451, 0.1);
        HashMap<Integer,Double> wet44 = new HashMap<>();
        wet44.put(412, 0.75);
        wet44.put(421, 0.1);
        wet44.put(511, 0.1);
        wet44.put(451, 0.05);
        HashMap<Integer,Double> wet47 = new HashMap<>();
        wet47.put(411, 0.7);
        wet47.put(711, 0.15);
        wet47.put(112, 0.1);
        wet47.put(451, 0.05);
        // Class 49 has only two codes, split 0.5 and 0.5, the fewest of any class.
        HashMap<Integer,Double> wet49 = new HashMap<>();
        wet49.put(441, 0.5);
        wet49.put(432, 0.5);
        HashMap<Integer,Double> wet50 = new HashMap<>();
        wet50.put(511, 0.85);
        wet50.put(451, 0.1);
        wet50.put(411, 0.05);
        HashMap<Integer,Double> wet52 = new HashMap<>();
        wet52.put(511, 0.55);
        wet52.put(211, 0.3);
        wet52.put(611, 0.05);
        wet52.put(411, 0.05);
        wet52.put(451, 0.05);
        HashMap<Integer,Double> wet53 = new HashMap<>();
        wet53.put(511, 0.65);
        wet53.put(321, 0.25);
        wet53.put(211, 0.05);
        wet53.put(451, 0.05);
        HashMap<Integer,Double> wet54 = new HashMap<>();
        wet54.put(511, 0.6);
        wet54.put(451, 0.3);
        wet54.put(411, 0.1);
        HashMap<Integer,Double> wet55 = new HashMap<>();
        wet55.put(521, 0.55);
        wet55.put(211, 0.2);
        wet55.put(611, 0.1);
        wet55.put(511, 0.1);
        wet55.put(451, 0.05);
        HashMap<Integer,Double> wet56 = new HashMap<>();
        wet56.put(523, 0.65);
        wet56.put(211, 0.2);
        wet56.put(611, 0.1);
        wet56.put(451, 0.05);
        // Class 62 puts 451 at 0.1 after 411 at 0.05, so the weights are not kept sorted; 0.55 +
        // 0.3 + 0.05 + 0.1 = 1.0.
        HashMap<Integer,Double> wet62 = new HashMap<>();
        wet62.put(611, 0.55);
        wet62.put(211, 0.3);
        wet62.put(411, 0.05);
        wet62.put(451, 0.1);
        HashMap<Integer,Double> wet65 = new HashMap<>();
        wet65.put(611, 0.5);
        wet65.put(511, 0.2);
        wet65.put(211, 0.2);
        wet65.put(411, 0.05);
        wet65.put(451, 0.05);
        HashMap<Integer,Double> wet67 = new HashMap<>();
        wet67.put(611, 0.5);
        wet67.put(711, 0.3);
        wet67.put(211, 0.1);
        wet67.put(411, 0.05);
        wet67.put(451, 0.05);
        HashMap<Integer,Double> wet70 = new HashMap<>();
        wet70.put(711, 0.8);
        wet70.put(411, 0.1);
        wet70.put(112, 0.05);
        wet70.put(431, 0.05);
        HashMap<Integer,Double> wet71 = new HashMap<>();
        wet71.put(711, 0.7);
        wet71.put(112, 0.2);
        wet71.put(411, 0.05);
        wet71.put(431, 0.05);
        HashMap<Integer,Double> wet72 = new HashMap<>();
        wet72.put(711, 0.7);
        wet72.put(211, 0.2);
        wet72.put(411, 0.05);
        wet72.put(431, 0.05);
        HashMap<Integer,Double> wet74 = new HashMap<>();
        wet74.put(711, 0.6);
        wet74.put(411, 0.3);
        wet74.put(451, 0.05);
        wet74.put(431, 0.05);
        HashMap<Integer,Double> wet75 = new HashMap<>();
        wet75.put(711, 0.65);
        wet75.put(511, 0.15);
        wet75.put(412, 0.1);
        wet75.put(111, 0.05);
        wet75.put(451, 0.05);
        HashMap<Integer,Double> wet76 = new HashMap<>();
        wet76.put(711, 0.6);
        wet76.put(611, 0.2);
        wet76.put(211, 0.1);
        wet76.put(411, 0.05);
        wet76.put(451, 0.05);
        // Classes 81 and 82 differ only in their leading code, 812 versus 811, and share the same
        // 0.65, 0.3 and 0.05 split.
        HashMap<Integer,Double> wet81 = new HashMap<>();
        wet81.put(812, 0.65);
        wet81.put(211, 0.3);
        wet81.put(411, 0.05);
        HashMap<Integer,Double> wet82 = new HashMap<>();
        wet82.put(811, 0.65);
        wet82.put(211, 0.3);
        wet82.put(411, 0.05);

        // Inner maps become reachable only through these puts, so a class built above but not put
        // here would be lost. The 43 IDs skip numbers such as 15, 16 and 19, and lookups for those
        // give null.
        wetCsaMap.put(10, wet10);
        wetCsaMap.put(11, wet11);
        wetCsaMap.put(12, wet12);
        wetCsaMap.put(13, wet13);
        wetCsaMap.put(14, wet14);
        wetCsaMap.put(17, wet17);
        wetCsaMap.put(18, wet18);
        wetCsaMap.put(20, wet20);
        wetCsaMap.put(21, wet21);
        wetCsaMap.put(22, wet22);
        wetCsaMap.put(23, wet23);
        wetCsaMap.put(25, wet25);
        wetCsaMap.put(26, wet26);
        wetCsaMap.put(27, wet27);
        wetCsaMap.put(28, wet28);
        wetCsaMap.put(29, wet29);
        wetCsaMap.put(31, wet31);
        wetCsaMap.put(33, wet33);
        wetCsaMap.put(34, wet34);
        wetCsaMap.put(35, wet35);
        wetCsaMap.put(36, wet36);
        wetCsaMap.put(40, wet40);
        wetCsaMap.put(42, wet42);
        wetCsaMap.put(44, wet44);
        wetCsaMap.put(47, wet47);
        wetCsaMap.put(49, wet49);
        wetCsaMap.put(50, wet50);
        wetCsaMap.put(52, wet52);
        wetCsaMap.put(53, wet53);
        wetCsaMap.put(54, wet54);
        wetCsaMap.put(55, wet55);
        wetCsaMap.put(56, wet56);
        wetCsaMap.put(62, wet62);
        wetCsaMap.put(65, wet65);
        wetCsaMap.put(67, wet67);
        wetCsaMap.put(70, wet70);
        wetCsaMap.put(71, wet71);
        wetCsaMap.put(72, wet72);
        wetCsaMap.put(74, wet74);
        wetCsaMap.put(75, wet75);
        wetCsaMap.put(76, wet76);
        wetCsaMap.put(81, wet81);
        // This is the last entry. Adding a class takes a new inner map above, a put here and a
        // matching line in DefWET.
        wetCsaMap.put(82, wet82);
    }
}
