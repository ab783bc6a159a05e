package plugin;

/**
 * Stand factory for the forest inventory plots of Lower Saxony (BI): circular plots with the
 * concentric sample circles of 13 m (trees from 30 cm dbh) and 6 m radius (trees from 7 cm),
 * read from a plot table (repsize_ha, jahr) and a tree table (baumid, bart, alter, richt, abst,
 * bhd, bhdkreuz, hoehe, kronenans). The plots of the Thuringian test (ThueringenTest) share this
 * layout, so the building is the same.
 */
public class NDSBIStandFactory extends ThueringenTest {

    public NDSBIStandFactory() {
    }
}
