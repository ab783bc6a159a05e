/*
 * Geometric cooling: each call multiplies the temperature by r, which defaults to 0.9, so 100
 * becomes 90 and then 81.
 */
package optimization.sa;

public class ExponentialAnnealingFunction implements AnnealingFunction{

    private double r = 0.9;

    public ExponentialAnnealingFunction() {
    }

    public ExponentialAnnealingFunction(double r) {
        this.r = r;

    }
    @Override
    public double coolDown(double t) {
        return t*r;
    }

}
