/*
 * Cools by the factor r on every call except every rh-th call, which multiplies by rht instead and
 * resets the count, so an rht above 1 reheats the search.
 */
package optimization.sa;

public class ReheatAnnealingFunction implements AnnealingFunction{

    private double r = 0.9;
    private int rh = 10;
    private int counter =0;
    private final double rht;

    public ReheatAnnealingFunction(double r,int rhafter,double rht) {
        this.r = r;
        this.rh=rhafter;
        counter = 0;
        this.rht = rht;
    }


    @Override
    public double coolDown(double t) {
        counter++;
        if(counter>=this.rh){
            counter =0;
            return this.rht*t;
        }
        return t*r;
    }

}
