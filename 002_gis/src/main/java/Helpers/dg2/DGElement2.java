/*
 * Holds one parsed row: species code, class number and the parameters p1 to p3 that
 * AllDGElements2.getDG evaluates.
 */
package Helpers.dg2;

public class DGElement2 {

    public int species;
    public int ekl; //erweitertekl
    public double p1;
    public double p2;
    public double p3;

    public DGElement2() {
    }

    public DGElement2(int species, int ekl, double p1, double p2, double p3) {
        this.species = species;
        this.ekl = ekl;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }
}
