/*
 * Builds a fixed two-level table that maps each bzt number to several three-digit codes, each with
 * a decimal share. The constructor fills the table once, and callers then read the public field
 * directly. Within every entry the shares add up to 1 in decimal terms. The bzt numbers and code
 * sets are the same as those in DefBZT, whose strings list each entry's codes in the order they
 * are put here.
 */
package Helpers.wet.sah;

import java.util.HashMap;

public class DKeyBZT {	
    /**
     * Outer key is the bzt number and inner key a code; the value is that code's share. Each
     * instance builds its own maps, and the field stays open to change by any caller.
     */
    public HashMap<Integer, HashMap<Integer, Double>> bztCsaMap;

    /**
     * No arguments, so every instance holds the same 31 entries.
     */
    public DKeyBZT() { 
        initBztCsaMap();
    }
    
    /**
     * Inner maps are built first and attached to the outer map at the end, so a lookup sees only
     * the entries put in the final block.
     */
    private void initBztCsaMap() {
        bztCsaMap = new HashMap<>();
        
        // BZT 10
        HashMap<Integer, Double> bzt10 = new HashMap<>();
        // Shares for bzt 10: 0.75 + 0.15 + 0.10 = 1.0.
        bzt10.put(112, 0.75);
        bzt10.put(221, 0.15);
        bzt10.put(342, 0.10);
        
        // BZT 11
        HashMap<Integer, Double> bzt11 = new HashMap<>();
        bzt11.put(111, 0.75);
        bzt11.put(221, 0.25);
        
        // BZT 12
        HashMap<Integer, Double> bzt12 = new HashMap<>();
        bzt12.put(111, 0.70);
        bzt12.put(211, 0.30);
        
        // BZT 13
        HashMap<Integer, Double> bzt13 = new HashMap<>();
        bzt13.put(111, 0.60);
        bzt13.put(311, 0.20);
        bzt13.put(321, 0.10);
        bzt13.put(332, 0.10);
        
        // BZT 15
        HashMap<Integer, Double> bzt15 = new HashMap<>();
        bzt15.put(111, 0.70);
        bzt15.put(421, 0.10);
        bzt15.put(311, 0.20);
        
        // BZT 17
        HashMap<Integer, Double> bzt17 = new HashMap<>();
        bzt17.put(112, 0.70);
        bzt17.put(711, 0.20);
        bzt17.put(411, 0.05);
        bzt17.put(451, 0.05);
        
        // BZT 20
        HashMap<Integer, Double> bzt20 = new HashMap<>();
        bzt20.put(211, 0.85);
        bzt20.put(112, 0.05);
        bzt20.put(321, 0.05);
        bzt20.put(811, 0.05);
        
        // BZT 21
        HashMap<Integer, Double> bzt21 = new HashMap<>();
        bzt21.put(211, 0.60);
        bzt21.put(112, 0.30);
        bzt21.put(221, 0.05);
        bzt21.put(342, 0.05);
        
        // BZT 22
        HashMap<Integer, Double> bzt22 = new HashMap<>();
        bzt22.put(211, 0.60);
        bzt22.put(321, 0.40);

         // BZT 23
        HashMap<Integer, Double> bzt23 = new HashMap<>();
        bzt23.put(211, 0.60);
        bzt23.put(311, 0.10);
        bzt23.put(321, 0.20);
        bzt23.put(342, 0.10);
      
        // BZT 27
        HashMap<Integer, Double> bzt27 = new HashMap<>();
        // Two codes tie at the top share of 0.40, so the largest share does not pick a single code
        // here. The same holds for bzt 31 and 33, each with two codes at 0.30.
        bzt27.put(211, 0.40);
        bzt27.put(521, 0.40);
        bzt27.put(511, 0.10);
        bzt27.put(411, 0.05);
        bzt27.put(451, 0.05);
        
        // BZT 29
        HashMap<Integer, Double> bzt29 = new HashMap<>();
        bzt29.put(211, 0.70);
        bzt29.put(811, 0.05);
        bzt29.put(511, 0.10);
        bzt29.put(611, 0.10);
        bzt29.put(521, 0.05);
        
        // BZT 31
        HashMap<Integer, Double> bzt31 = new HashMap<>();
        bzt31.put(311, 0.30);
        bzt31.put(332, 0.20);
        bzt31.put(321, 0.30);
        bzt31.put(111, 0.10);
        bzt31.put(221, 0.10);
        
        // BZT 33
        HashMap<Integer, Double> bzt33 = new HashMap<>();
        // The only entry with six codes; four entries (11, 12, 22, 44) have just two.
        bzt33.put(311, 0.30);
        bzt33.put(321, 0.30);
        bzt33.put(354, 0.10);
        bzt33.put(342, 0.05);
        bzt33.put(211, 0.20);
        bzt33.put(221, 0.05);
        
        // BZT 40
        HashMap<Integer, Double> bzt40 = new HashMap<>();
        bzt40.put(421, 0.90);
        bzt40.put(441, 0.05);
        bzt40.put(431, 0.05);
        
        // BZT 41
        HashMap<Integer, Double> bzt41 = new HashMap<>();
        bzt41.put(411, 0.70);
        bzt41.put(451, 0.10);
        bzt41.put(112, 0.10);
        bzt41.put(711, 0.10);
        
        // BZT 43
        HashMap<Integer, Double> bzt43 = new HashMap<>();
        bzt43.put(421, 0.60);
        bzt43.put(311, 0.20);
        bzt43.put(111, 0.10);
        bzt43.put(332, 0.10);
        
        // BZT 44
        HashMap<Integer, Double> bzt44 = new HashMap<>();
        // The first code put, 441, has the smaller share (0.40 against 0.60), so put order does
        // not rank shares. HashMap iteration does not keep that order either.
        bzt44.put(441, 0.40);
        bzt44.put(432, 0.60);
     
        // BZT 50
        HashMap<Integer, Double> bzt50 = new HashMap<>();
        bzt50.put(511, 0.85);
        bzt50.put(451, 0.10);
        bzt50.put(411, 0.05);
    
        // BZT 52
        HashMap<Integer, Double> bzt52 = new HashMap<>();
        bzt52.put(511, 0.70);
        bzt52.put(211, 0.25);
        bzt52.put(321, 0.05);
    
        // BZT 54
        HashMap<Integer, Double> bzt54 = new HashMap<>();
        bzt54.put(511, 0.75);
        bzt54.put(421, 0.05);
        bzt54.put(411, 0.10);
        bzt54.put(451, 0.10);
        
        // BZT 55
        HashMap<Integer, Double> bzt55 = new HashMap<>();
        bzt55.put(521, 0.55);
        bzt55.put(211, 0.20);
        bzt55.put(611, 0.10);
        bzt55.put(511, 0.10);
        bzt55.put(451, 0.05);
       
        // BZT 56
        HashMap<Integer, Double> bzt56 = new HashMap<>();
        bzt56.put(511, 0.70);
        bzt56.put(611, 0.20);
        bzt56.put(411, 0.05);
        bzt56.put(451, 0.05);
        
        // BZT 57
        HashMap<Integer, Double> bzt57 = new HashMap<>();
        // Code 523 appears only in this entry; 812, 354, 431 and 432 are likewise single-entry
        // codes.
        bzt57.put(523, 0.65);
        bzt57.put(211, 0.20);
        bzt57.put(611, 0.10);
        bzt57.put(451, 0.05);
        
        // BZT 62
        HashMap<Integer, Double> bzt62 = new HashMap<>();
        bzt62.put(611, 0.60);
        bzt62.put(211, 0.30);
        bzt62.put(411, 0.10);
        
        // BZT 70
        HashMap<Integer, Double> bzt70 = new HashMap<>();
        bzt70.put(711, 0.85);
        bzt70.put(411, 0.05);
        bzt70.put(451, 0.05);
        bzt70.put(112, 0.05);
        
        // BZT 71
        HashMap<Integer, Double> bzt71 = new HashMap<>();
        // Adding these doubles need not give exactly 1.0: 0.7 + 0.2 + 0.1 evaluates to
        // 0.9999999999999999, so a sum check needs a tolerance.
        bzt71.put(711, 0.70);
        bzt71.put(112, 0.20);
        bzt71.put(411, 0.10);
       
        // BZT 72
        HashMap<Integer, Double> bzt72 = new HashMap<>();
        bzt72.put(711, 0.70);
        bzt72.put(211, 0.20);
        bzt72.put(342, 0.10);
       
        // BZT 76
        HashMap<Integer, Double> bzt76 = new HashMap<>();
        bzt76.put(711, 0.70);
        bzt76.put(611, 0.20);
        bzt76.put(411, 0.05);
        bzt76.put(112, 0.05);
       
        // BZT 81
        HashMap<Integer, Double> bzt81 = new HashMap<>();
        bzt81.put(812, 0.70);
        bzt81.put(211, 0.20);
        bzt81.put(342, 0.10);
        
        // BZT 82
        HashMap<Integer, Double> bzt82 = new HashMap<>();
        bzt82.put(811, 0.70);
        bzt82.put(211, 0.20);
        bzt82.put(342, 0.10);
        
        
        // The outer keys match the labels above. Any other bzt, such as 14, makes bztCsaMap.get
        // return null.
        bztCsaMap.put(10, bzt10);
        bztCsaMap.put(11, bzt11);
        bztCsaMap.put(12, bzt12);
        bztCsaMap.put(13, bzt13);
        bztCsaMap.put(15, bzt15);
        bztCsaMap.put(17, bzt17);
        bztCsaMap.put(20, bzt20);
        bztCsaMap.put(21, bzt21);
        bztCsaMap.put(22, bzt22);
        bztCsaMap.put(23, bzt23);
        bztCsaMap.put(27, bzt27);
        bztCsaMap.put(29, bzt29);
        bztCsaMap.put(31, bzt31);
        bztCsaMap.put(33, bzt33);
        bztCsaMap.put(40, bzt40);
        bztCsaMap.put(41, bzt41);
        bztCsaMap.put(43, bzt43);
        bztCsaMap.put(44, bzt44);
        bztCsaMap.put(50, bzt50);
        bztCsaMap.put(52, bzt52);
        bztCsaMap.put(54, bzt54);
        bztCsaMap.put(55, bzt55);
        bztCsaMap.put(56, bzt56);
        bztCsaMap.put(57, bzt57);
        bztCsaMap.put(62, bzt62);
        bztCsaMap.put(70, bzt70);
        bztCsaMap.put(71, bzt71);
        bztCsaMap.put(72, bzt72);
        bztCsaMap.put(76, bzt76);
        bztCsaMap.put(81, bzt81);
        bztCsaMap.put(82, bzt82);
    }
}
