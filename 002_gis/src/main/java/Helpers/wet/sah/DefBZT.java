/*
 * Maps each bzt number to a comma-separated string of three-digit codes, filled once by the
 * constructor and read through the public field. The keys and code sets match DKeyBZT, and each
 * string keeps the codes in the order DKeyBZT puts them. Callers split the string themselves;
 * entry 11 gives 111 and 221.
 */
package Helpers.wet.sah;

import java.util.HashMap;

public class DefBZT {
    /**
     * A bzt not listed returns null. No spaces follow the commas, so splitting on "," yields plain
     * numbers.
     */
    public HashMap<Integer, String> bztMap;

    public DefBZT() {
        initBztMap();
    }

    private void initBztMap() {
        bztMap = new HashMap<>();
        bztMap.put(10, "112,221,342");
        bztMap.put(11, "111,221");
        bztMap.put(12, "111,211");
        bztMap.put(13, "111,311,321,332");
        bztMap.put(15, "111,421,311");
        bztMap.put(17, "112,711,411,451");
        bztMap.put(20, "211,112,321,811");
        bztMap.put(21, "211,112,221,342");
        bztMap.put(22, "211,321");
        bztMap.put(23, "211,311,321,342");
        bztMap.put(27, "211,521,511,411,451");
        bztMap.put(29, "211,811,511,611,521");
        bztMap.put(31, "311,332,321,111,221");
        bztMap.put(33, "311,321,354,342,211,221");
        bztMap.put(40, "421,441,431");
        bztMap.put(41, "411,451,112,711");
        bztMap.put(43, "421,311,111,332");
        bztMap.put(44, "441,432");
        bztMap.put(50, "511,451,411");
        bztMap.put(52, "511,211,321");
        bztMap.put(54, "511,421,411,451");
        bztMap.put(55, "521,211,611,511,451");
        bztMap.put(56, "511,611,411,451");
        bztMap.put(57, "523,211,611,451");
        bztMap.put(62, "611,211,411");
        bztMap.put(70, "711,411,451,112");
        bztMap.put(71, "711,112,411");
        bztMap.put(72, "711,211,342");
        bztMap.put(76, "711,611,411,112");
        bztMap.put(81, "812,211,342");
        bztMap.put(82, "811,211,342");
    }
}
