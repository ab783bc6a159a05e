package Helpers.wet;

import treegross.base.Stand;

/**
 * Assigns the forest development type (WET) of a stand; implemented per federal state by
 * FinalWET (Niedersachsen), FinalWETswh (Schleswig-Holstein) and FinalBZT (Sachsen-Anhalt).
 */
public interface WetManager {

    /**
     * @param st the stand, its standname is the id of its site row
     * @return the WET number of the stand
     */
    int assignWET(Stand st);
}
