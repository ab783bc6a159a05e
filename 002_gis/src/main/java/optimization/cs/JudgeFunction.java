package optimization.cs;

/**
 * DirectSearch accepts a move only if it lowers the cost by at least getThreshold(step).
 */
public interface JudgeFunction {


    // returns the value of the user defined judge function
    // at the given step length s
    double getThreshold(double s);

    // Clone the function
    public JudgeFunction clone();

}
