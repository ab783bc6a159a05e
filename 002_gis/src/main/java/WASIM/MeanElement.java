/*
 * Keeps a running sum and count that skip the no-data value, and yields their mean, or NaN if
 * nothing was counted.
 */
package WASIM;

public class MeanElement {

    public int count = 0;
    public double sum = 0;
    private final double ndv; //NoDataValue

    public MeanElement(double nodatavalue) {
        this.ndv = nodatavalue;
    }
    
    public MeanElement(double firstvalue, double nodatavalue) {
        this.ndv = nodatavalue;
        // A no-data first value leaves count at zero.
        if (firstvalue != ndv) {
            sum = firstvalue;
            count = 1;
        }
        
    }
    
    public double getMean() {
        if (count > 0 ) return sum/count;
        else return Double.NaN;
    }
    
    public void addValue(double v) {
        if (v == ndv) return; //ignore nodatavalues in calculations
        sum += v;
        count++;
    }
    
}
