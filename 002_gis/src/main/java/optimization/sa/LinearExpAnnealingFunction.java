/*
 * Cools by subtracting rl while the temperature is above tc, then by the factor re; with the
 * defaults, 0.7 becomes 0.6, but 0.5 becomes 0.475.
 */
package optimization.sa;

public class LinearExpAnnealingFunction implements AnnealingFunction {

    private double tc = 0.5;
    private double re = 0.95;
    private double rl = 0.1;

    public LinearExpAnnealingFunction() {
    }

    public LinearExpAnnealingFunction(double t_change_toexp, double rl, double re) {
        this.tc = t_change_toexp;
        this.rl = rl;
        this.re = re;
    }

    @Override
    public double coolDown(double t) {
        if(t>this.tc){
            return t-rl;
        }
        return t * re;

    }
}
