/*
 * Maps the same 43 wetland class IDs used by DKeyWET to a comma-separated string of their codes,
 * listed in the order DKeyWET puts them, so the first code is the one with the largest weight. The
 * constructor fills the public wetMap once.
 */
package Helpers.wet.nds;

import java.util.HashMap;

public class DefWET {
    public HashMap<Integer,String> wetMap;
    public DefWET(){ initWetMap(); }
    private void initWetMap() {
        wetMap = new HashMap<>();
        // The strings carry no spaces, so splitting on a comma yields the codes directly; class 10
        // gives 112, 211, 321 and 411. They are text and must be parsed to match DKeyWET's Integer
        // keys.
        wetMap.put(10,"112,211,321,411");
        wetMap.put(11,"111,221,311");
        wetMap.put(12,"111,211,311");
        wetMap.put(13,"111,311,332,421,412");
        wetMap.put(14,"112,411,211");
        wetMap.put(17,"112,711,411,451");
        wetMap.put(18,"113,211,411,451");
        wetMap.put(20,"211,321,411,451");
        wetMap.put(21,"211,112,321,451");
        wetMap.put(22,"211,321,354,342");
        wetMap.put(23,"211,311,321,354,342,411");
        wetMap.put(25,"211,511,611,411,451");
        wetMap.put(26,"211,611,321,451");
        wetMap.put(27,"211,812,411,451");
        wetMap.put(28,"211,811,411,451");
        wetMap.put(29,"211,521,511,411,451");
        wetMap.put(31,"321,311,354,211");
        wetMap.put(33,"311,341,357,354,211,411");
        wetMap.put(34,"311,421,412");
        wetMap.put(35,"342,354,211,411,451");
        wetMap.put(36,"354,342,321,411,451");
        wetMap.put(40,"421,412,451");
        wetMap.put(42,"431,411,451");
        wetMap.put(44,"412,421,511,451");
        wetMap.put(47,"411,711,112,451");
        // Class 49 is the shortest entry, with two codes.
        wetMap.put(49,"441,432");
        wetMap.put(50,"511,451,411");
        wetMap.put(52,"511,211,611,411,451");
        wetMap.put(53,"511,321,211,451");
        wetMap.put(54,"511,451,411");
        wetMap.put(55,"521,211,611,511,451");
        wetMap.put(56,"523,211,611,451");
        wetMap.put(62,"611,211,411,451");
        wetMap.put(65,"611,511,211,411,451");
        wetMap.put(67,"611,711,211,411,451");
        wetMap.put(70,"711,411,112,431");
        wetMap.put(71,"711,112,411,431");
        wetMap.put(72,"711,211,411,431");
        wetMap.put(74,"711,411,451,431");
        wetMap.put(75,"711,511,412,111,451");
        wetMap.put(76,"711,611,211,411,451");
        wetMap.put(81,"812,211,411");
        wetMap.put(82,"811,211,411");
    }
}
