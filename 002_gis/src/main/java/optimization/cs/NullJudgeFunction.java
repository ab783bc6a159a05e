/*
 * A judge that demands no margin: any strictly lower cost counts as an improvement.
 */
package optimization.cs;

public class NullJudgeFunction implements JudgeFunction{

     @Override
     public double getThreshold(double steplength) {
        return 0.0;
    }
    
    @Override
    public NullJudgeFunction clone() {
        return new NullJudgeFunction();
    }
    
}
