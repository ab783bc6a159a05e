/*
 * Lists, for each WET number, the comma-separated codes that getFinalWET in FinalWETswh parses to
 * build the axes of its vector space: the union of the lists of all WETs allowed in a site cell.
 */
package Helpers.wet.swh;

import java.util.HashMap;

public class DefWETswh {

    public HashMap<Integer, String> wetMap;

    public DefWETswh() {
        initWetMap();
    }

    private void initWetMap() {

        wetMap = new HashMap<Integer, String>();
        // Entries are plain integers separated by commas with no spaces, since each piece goes
        // straight to Integer.parseInt; a WET missing here is skipped with a "not defined"
        // message.
        wetMap.put(10, "112,211,221,451,411");
        wetMap.put(11, "111,221,211,321");
        wetMap.put(12, "111,211,221,321");
        wetMap.put(13, "111,311,332,321,221");
        wetMap.put(14, "112,411,211");
        wetMap.put(17, "112,711,411");
        wetMap.put(18, "113,211,411,431");
        wetMap.put(20, "211,321,411,311,111");
        wetMap.put(22, "211,321,354,342");
        wetMap.put(23, "211,311,321,354,342,411");
        wetMap.put(25, "211,511,611,411,451,111");
        wetMap.put(26, "211,611,321,451,111");
        wetMap.put(27, "211,812,411,451");
        wetMap.put(28, "211,811,411,451");
        wetMap.put(29, "211,521,511,411,451");
        wetMap.put(31, "321,311,354,211");
        wetMap.put(34, "311,421,412");
        wetMap.put(40, "421,412,451");
        wetMap.put(42, "431,411,451");
        wetMap.put(44, "412,511,711,421,451");
        wetMap.put(47, "411,711,112,451");
        wetMap.put(52, "511,211,611,411,451");
        wetMap.put(55, "521,211,611,511,451");
        wetMap.put(56, "523,211,611,451");
        wetMap.put(62, "611,211,411,451,112,711");
        wetMap.put(65, "611,511,211,411,451");
        wetMap.put(67, "611,711,211,111,451");
        wetMap.put(71, "711,112,411,431");
        wetMap.put(72, "711,211,411,431");
        wetMap.put(76, "711,611,211,411,451");

    }

}
