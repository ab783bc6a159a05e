/*
 * Cools the temperature by multiplying it by r, then adds cos(alpha) times 30% of that value;
 * alpha advances by ainc on each call, so the cooling speeds up and slows down as alpha cycles.
 */
package optimization.sa;

public class ExpCosAnnealingFunction implements AnnealingFunction{

    private double r = 0.9;

    double alpha = .5;
    double ainc = 1;
    public ExpCosAnnealingFunction(double r,double alphainc) {
        this.r = r;
        this.ainc=alphainc;

    }


    @Override
    public double coolDown(double t) {
        alpha += ainc;
        double result;
        
        result= t*r;

        result=result+ Math.cos(alpha)*result*0.3;
        return result;
    }

}
