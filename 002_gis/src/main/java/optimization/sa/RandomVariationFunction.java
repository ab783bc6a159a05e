/*
 * Returns a perturbed copy of a parameter vector, moving each coordinate by a random nonzero
 * amount strictly between -factor and factor, and leaves the input array unchanged.
 */
package optimization.sa;

public class RandomVariationFunction implements VariationFunction{
    private double factor =1;

    public RandomVariationFunction(double f){
        factor = f;
        // A factor of zero or below is replaced by 0.1, so the step range stays positive.
        if(factor<=0) factor = 0.1;
    }
    
    @Override
    public double[] varay(double[] param) {
        double[] result = new double[param.length];
        for(int i =0;i<param.length;i++){
            double value = 0;
            double dir;
            if(Math.random()<0.5)
                dir = -1;
            else
                dir =1;
            // Draws again until the offset is nonzero, so every coordinate moves.
            while(value==0)
                value = (dir*Math.random())*factor;
            result[i] = param[i]+value;
            
        }
        return result;
    }

    @Override
    public RandomVariationFunction clone(){
        return new RandomVariationFunction(factor);
    }

}
