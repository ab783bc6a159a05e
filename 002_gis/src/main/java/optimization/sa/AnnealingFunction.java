package optimization.sa;

/**
 * Cooling schedule: maps the current temperature to the next one.
 */
public interface AnnealingFunction {

    /** returns new Temperature*/
    public double coolDown(double t);
}
