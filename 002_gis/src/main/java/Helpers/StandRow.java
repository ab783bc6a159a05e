/*
 * Holds the measured and derived values of one stand row as public mutable fields, so callers may
 * either assign fields directly or use the setters. resetValues returns a row to zero so it can be
 * reused, and setStandRow copies another row's values into this one and returns this row.
 * RowComparator in the same package reads only layer, species and age from these rows to order
 * them.
 */
package Helpers;

/**
 * Field values are plain copies of primitives plus one String reference, so two rows filled by
 * setStandRow share no mutable state.
 */
public class StandRow {
    /**
     * Data class for one row in a stand.
     */
    public String id;
    public int year;
    public int species;
    public int owner;
    public int age;
    public double dg;
    public double hg;
    public double dmax;
    public double v;
    public double v_total_inv;
    public double baRow;
    public double baRowHa;
    /**
     * Explicitly starts at 0, the same value resetValues restores, so fresh and reset rows agree
     * on the leading layer.
     */
    public int leadinglayer = 0;
    public double yieldClassRelative;
    public double standDensityIndex;
    public double layerPercInventory;
    public int layerInventory;
    public double rowSize;
    public double rowSizeInventory;
    /**
     * Written by setStandSize; the suffixed pair standSizeInventory1 and standSizeInventory0 are
     * kept side by side and copied and reset together.
     */
    public double standSizeInventory1;
    public double standSizeInventory0;
    public double standPerc;
    public double crownSurfaceArea;
    /**
     * RowComparator sorts rows by ascending layer, then by ascending species, then by descending
     * age; for example rows (layer 1, species 2, age 40) and (layer 1, species 2, age 90) sort
     * with the age 90 row first, while any layer 0 row comes before both.
     */
    public int layer;
    public int nMissing;
    public boolean noLayer;
    public int ageRange;
    public int nTrees;
    public double siteIndex;
    /**
     * Nine site codes, each paired with the size on the same line; resetValues and setStandRow
     * always handle each code together with its size.
     */
    public int site_1;          public double sitesize_1;
    public int site_2;          public double sitesize_2;
    public int site_3;          public double sitesize_3;
    public int site_4;          public double sitesize_4;
    public int site_5;          public double sitesize_5;
    public int site_6; 	        public double sitesize_6;
    public int site_7;          public double sitesize_7;
    public int site_8;          public double sitesize_8;
    public int site_9;          public double sitesize_9;
    public double baHaKnown;
    public double dmaxKnown;
    public double siteIndexKnown;
    public double regpercKnown;
    public int origin;
    public int hhfl;

    /**
     * Leaves every field at the Java default, so id is null here, whereas resetValues sets it to
     * the empty string.
     */
    public StandRow() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setSpecies(int species) {
        this.species = species;
    }

    public void setOwner(int owner){
        this.owner = owner;
    };

    public void setAge(int age) {
        this.age = age;
    }

    public void setDg(double dg) {
        this.dg = dg;
    }

    public void setHg(double hg) {
        this.hg = hg;
    }

    /**
     * Stores into baRow; baRowHa has no setter and is filled only by direct assignment or by
     * setStandRow.
     */
    public void setBA(double ba) {
        baRow = ba;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setYieldClassRelative(double yieldClassRelative) {
        this.yieldClassRelative = yieldClassRelative;
    }

    public void setStandDensityIndex(double standDensityIndex) {
        this.standDensityIndex = standDensityIndex;
    }

    public void setRowSizeInventory(double rowSizeInventory) {
        this.rowSizeInventory = rowSizeInventory;
    }

    public void setRowSize(double rowSize){
        this.rowSize = rowSize;
    }

    public void setLayerPercInventory(double layerPercInventory) {
        this.layerPercInventory = layerPercInventory;
    }

    public void setLayerInventory(int layerInventory) {
        this.layerInventory = layerInventory;
    }

    public void setSiteIndex(double siteIndex){
        this.siteIndex = siteIndex;
    }

    /**
     * Writes standSizeInventory1; there is no setter for the field in this class named exactly
     * after it.
     */
    public void setStandSize(double standSize){
        this.standSizeInventory1 = standSize;}

    public void setStandSizeInventory0(double standSizeInventory0) {
        this.standSizeInventory0 = standSizeInventory0;
    }

    public void setSite_1(int site_1) {
        this.site_1 = site_1;
    }

    public void setSite_2(int site_2) {
        this.site_2 = site_2;
    }

    public void setSite_3(int site_3) {
        this.site_3 = site_3;
    }

    public void setSite_4(int site_4) {
        this.site_4 = site_4;
    }

    public void setSite_5(int site_5) {
        this.site_5 = site_5;
    }

    public void setSite_6(int site_6) {
        this.site_6 = site_6;
    }

    public void setSite_7(int site_7) {
        this.site_7 = site_7;
    }

    public void setSite_8(int site_8) {
        this.site_8 = site_8;
    }

    public void setSite_9(int site_9) {
        this.site_9 = site_9;
    }

    public void setSiteSize_1(double sitesize_1) {
        this.sitesize_1 = sitesize_1;
    }

    public void setSiteSize_2(double sitesize_2) {
        this.sitesize_2 = sitesize_2;
    }

    public void setSiteSize_3(double sitesize_3) {
        this.sitesize_3 = sitesize_3;
    }

    public void setSiteSize_4(double sitesize_4) {
        this.sitesize_4 = sitesize_4;
    }

    public void setSiteSize_5(double sitesize_5) {
        this.sitesize_5 = sitesize_5;
    }

    public void setSiteSize_6(double sitesize_6) {
        this.sitesize_6 = sitesize_6;
    }

    public void setSiteSize_7(double sitesize_7) {
        this.sitesize_7 = sitesize_7;
    }

    public void setSiteSize_8(double sitesize_8) {
        this.sitesize_8 = sitesize_8;
    }

    public void setSiteSize_9(double sitesize_9) {
        this.sitesize_9 = sitesize_9;
    }

    public void setBaHaKnown(double baHaKnown) {
        this.baHaKnown = baHaKnown;
    }

    public void setDmaxKnown(double dmaxKnown) {
        this.dmaxKnown = dmaxKnown;
    }

    public void setSiteIndexKnown(double siteIndexKnown) {
        this.siteIndexKnown = siteIndexKnown;
    }

    public void setRegpercKnown(double regpercKnown) {
        this.regpercKnown = regpercKnown;
    }

    /**
     * Sets every field back to zero, false or the empty string except baRowHa and standPerc, which
     * keep their previous values, so a reused row can still carry those two from its last use.
     */
    public void resetValues(){
        this.v = 0;
        this.v_total_inv = 0;
        // The empty string rather than null, so code reading id after a reset gets a non-null
        // value.
        this.id = "";
        this.year = 0;
        this.species = 0;
        this.owner = 0;
        this.age = 0;
        this.dg = 0;
        this.hg = 0;
        this.dmax = 0;
        this.baRow = 0;
        this.yieldClassRelative = 0;
        this.standDensityIndex = 0;
        this.layerPercInventory = 0;
        this.layerInventory = 0;
        this.rowSizeInventory = 0;
        this.rowSize = 0;
        this.standSizeInventory1 = 0;
        this.standSizeInventory0 = 0;
        this.crownSurfaceArea = 0;
        this.layer = 0;
        this.nMissing = 0;
        this.noLayer = false;
        this.ageRange = 0;
        this.nTrees = 0;
        this.siteIndex = 0;
        this.site_1 = 0; this.sitesize_1 = 0;
        this.site_2 = 0; this.sitesize_2 = 0;
        this.site_3 = 0; this.sitesize_3 = 0;
        this.site_4 = 0; this.sitesize_4 = 0;
        this.site_5 = 0; this.sitesize_5 = 0;
        this.site_6 = 0; this.sitesize_6 = 0;
        this.site_7 = 0; this.sitesize_7 = 0;
        this.site_8 = 0; this.sitesize_8 = 0;
        this.site_9 = 0; this.sitesize_9 = 0;
        this.baHaKnown = 0;
        this.dmaxKnown = 0;
        this.siteIndexKnown = 0;
        this.regpercKnown = 0;
        this.origin = 0;
        this.hhfl = 0;
        this.leadinglayer = 0;
    }

    /**
     * Copies the fields of singleRow one by one into this row; standPerc is not copied, and the
     * copy cannot go through resetValues, so fields it skips keep whatever this row held before.
     */
    public StandRow setStandRow(StandRow singleRow) {
        this.id = singleRow.id;
        this.year = singleRow.year;
        this.species = singleRow.species;
        this.owner = singleRow.owner;
        this.age = singleRow.age;
        this.dg = singleRow.dg;
        this.hg = singleRow.hg;
        this.dmax = singleRow.dmax;
        this.origin = singleRow.origin;
        this.baRow = singleRow.baRow;
        this.yieldClassRelative = singleRow.yieldClassRelative;
        this.standDensityIndex = singleRow.standDensityIndex;
        this.rowSizeInventory = singleRow.rowSizeInventory;
        this.rowSize = singleRow.rowSize;
        this.layerPercInventory = singleRow.layerPercInventory;
        this.layerInventory = singleRow.layerInventory;
        this.crownSurfaceArea = singleRow.crownSurfaceArea;
        this.layer = singleRow.layer;
        this.nMissing = singleRow.nMissing;
        this.noLayer = singleRow.noLayer;
        this.ageRange = singleRow.ageRange;
        this.nTrees = singleRow.nTrees;
        this.standSizeInventory1 = singleRow.standSizeInventory1;
        this.standSizeInventory0 = singleRow.standSizeInventory0;
        this.v = singleRow.v;
        this.v_total_inv = singleRow.v_total_inv;
        // siteIndex is set to 0 rather than taken from singleRow, so after a copy it holds 0
        // whatever the source row had.
        this.siteIndex = 0;
        this.site_1 = singleRow.site_1; this.sitesize_1 = singleRow.sitesize_1;
        this.site_2 = singleRow.site_2; this.sitesize_2 = singleRow.sitesize_2;
        this.site_3 = singleRow.site_3; this.sitesize_3 = singleRow.sitesize_3;
        this.site_4 = singleRow.site_4; this.sitesize_4 = singleRow.sitesize_4;
        this.site_5 = singleRow.site_5; this.sitesize_5 = singleRow.sitesize_5;
        this.site_6 = singleRow.site_6; this.sitesize_6 = singleRow.sitesize_6;
        this.site_7 = singleRow.site_7; this.sitesize_7 = singleRow.sitesize_7;
        this.site_8 = singleRow.site_8; this.sitesize_8 = singleRow.sitesize_8;
        this.site_9 = singleRow.site_9; this.sitesize_9 = singleRow.sitesize_9;
        this.baHaKnown = singleRow.baHaKnown;
        this.dmaxKnown = singleRow.dmaxKnown;
        this.siteIndexKnown = singleRow.siteIndexKnown;
        this.regpercKnown = singleRow.regpercKnown;
        // baRowHa is copied here even though resetValues leaves it untouched, so a copy brings it
        // into line with the source.
        this.baRowHa = singleRow.baRowHa;
        this.hhfl = singleRow.hhfl;
        this.leadinglayer = singleRow.leadinglayer;

        // Returning this lets a call chain such as new StandRow().setStandRow(other) yield a
        // filled row in one expression.
        return this;
    }
}
