/*
 * A judge requiring an improvement of more than alpha times the squared step; with alpha 0.1 at
 * step 2, the cost must drop by more than 0.4.
 */
package optimization.cs;

public class SimpleJudgeFunction implements JudgeFunction{

    private final double alpha;
    public SimpleJudgeFunction(double alpha) {
        this.alpha=alpha;
    }

    @Override
    public double getThreshold(double steplength) {
        return alpha*(steplength*steplength);
    }
    
    @Override
    public SimpleJudgeFunction clone() {
        return new SimpleJudgeFunction(alpha);
    }
    
}
