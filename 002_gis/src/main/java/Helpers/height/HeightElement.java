/*
 * Carries one parsed row of the height table: the species code, the ekl class and the parameters
 * p1 to p3 that AllHeightElements.getHG evaluates.
 */
package Helpers.height;

public class HeightElement {

    public int species;
    public int ekl; //erweitertekl
    public double p1;
    public double p2;
    public double p3;

    public HeightElement() {
    }

    public HeightElement(int species, int ekl, double p1, double p2, double p3) {
        this.species = species;
        this.ekl = ekl;
        this.p1 = p1;
        this.p2 = p2;
        this.p3 = p3;
    }

    /**
     * Lists all five fields on one line, in the same form the factory's diagnostic output uses for
     * values.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("HeightElement: Art = ").append(this.species).append(", EKL = ").append(this.ekl)
                .append(", p1 = ").append(this.p1).append(", p2 = ").append(this.p2)
                .append(", p3 = ").append(this.p3);
        return sb.toString();
    }

}
