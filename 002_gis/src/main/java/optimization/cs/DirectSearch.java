/*
 * Minimises a cost function by compass search. From the current point it tries a step of plus and
 * minus the step length along each coordinate, moves to the best trial that beats the current cost
 * by more than the judge's threshold, and then lengthens the step. If no trial beats it, the step
 * shrinks until it falls below the tolerance. The setters tune these factors before minimize runs,
 * and the getters read the results afterwards. An attached VisualisationPanel is updated at the
 * start and after each accepted move.
 */
package optimization.cs;

import optimization.com.CostFunction;
import optimization.com.VisualisationPanel;

public class DirectSearch {

    // Input values
    private double[] resparam;
    private double min = Double.POSITIVE_INFINITY;

    //Tuning parameters for optimization
    private double startstep = 10.0;
    private double step_inc = 1.1;
    private double max_inc = 4.0;
    private double step_dec = 0.5;
    private double tolerance = 1.0E-5;

    // measure performance
    private int ncostfunction = 0;
    private double[] respoint;
    private JudgeFunction judge;
    private long starttime, endtime;

    private boolean stop = false;
    private VisualisationPanel vis = null;

    /**
     * When breakinnerloop is true, a round takes the first improving trial instead of the best of
     * all 2n trials.
     */
    public DirectSearch(boolean breakinnerloop) {
        judge = new NullJudgeFunction();
        this.stop = breakinnerloop;
    }

    public DirectSearch(boolean breakinnerloop, JudgeFunction jf) {
        this.judge = jf;
        this.stop = breakinnerloop;
    }

    public void setBreakinnerloop(boolean value) {
        this.stop = value;
    }

    public void setVisualisationPanel(VisualisationPanel vp) {
        this.vis = vp;
    }

    public void setTolerance(double value) {
        this.tolerance = value;
    }

    public void setInitialSteplength(double value) {
        this.startstep = value;
    }

    public void setStepDecreaseFactor(double value) {
        // Values outside the open range from 0 to 1 are ignored, and the previous factor stays.
        if (value > 0.0 && value < 1.0) {
            this.step_dec = value;
        }
    }

    public void setStepIncreaseFactor(double value) {
        if (value >= 1.0) {
            this.step_inc = value;
        }
    }

    /**
     * max_inc caps the step length itself, not its growth factor.
     */
    public void setMaxIncrease(double value) {
        if (value >= 1.0) {
            this.max_inc = value;
        }

    }

    public void setJudgeFunction(JudgeFunction function) {
        this.judge = function;
    }

    public double getMinimum() {
        return this.min;
    }

    public double[] getMinimumParam() {
        return this.respoint;
    }

    public int getNIterations() {
        return ncostfunction;
    }

    public long getTimeUsedMilliSec() {
        return endtime - starttime;
    }

    public String getParameters() {
        String result = "steplength: " + startstep
                + "; incf: " + step_inc
                + "; decf: " + step_dec;
        return result;
    }

    /**
     * param is copied and never written to. Bounds apply only when both arrays are given and each
     * holds at least n entries; otherwise every trial is evaluated. One step length is used for
     * every coordinate.
     */
    public void minimize(double[] param, CostFunction func, double[] upperb, double[] lowerb) {
        this.starttime = System.currentTimeMillis();
        func.init();
        int n = param.length;   // number of parameter
        double step = startstep;
        boolean converged = false;

        double[] d_min = new double[n];
        double[] d_dummy = new double[n];   // Dummy to probe min in each loop of the optimization
        double[] d_k = new double[n];     // temporary variable
        System.arraycopy(param, 0, d_k, 0, n);
        double min_k = func.getCosts(d_k);
        this.min = min_k;
        int k = 0;
        show(min_k, d_k, func);

        while (!converged) {
            double min_dummy = Double.POSITIVE_INFINITY;
            double min_trail;
            boolean solfound = false;

            // positive directions
            for (int i = 0; i < n; i++) {
                // calculate bound checking beforehand to save time
                if (stop && solfound) {
                    break;
                } else {
                    d_min = getTrailParam(i, false, d_k, step);
                    // A trial outside the bounds is not evaluated and gets infinite cost, so it
                    // can never be accepted.
                    if (upperb != null && lowerb != null && upperb.length >= n && lowerb.length >= n) {
                        if (checkUpper(upperb, d_min) && checkLower(lowerb, d_min)) {
                            min_trail = func.getCosts(d_min);
                        } else {
                            min_trail = Double.POSITIVE_INFINITY;
                        }
                    } else {
                        min_trail = func.getCosts(d_min);
                    }
                    // A trial must beat the current cost by more than the judge's threshold at
                    // this step, and it must also beat the best trial found so far in this round.
                    if (min_trail < (min_k - judge.getThreshold(step)) && min_trail < min_dummy) {
                        min_dummy = min_trail;
                        d_dummy = d_min.clone();
                        if (stop) {
                            solfound = true;
                        }
                    }
                }
            }
            // negative directions
            for (int i = 0; i < n; i++) {
                // If a trial was accepted in the positive loop with stop set, this breaks at once,
                // so no negative trials run that round.
                if (stop && solfound) {
                    break;
                } else {
                    d_min = getTrailParam(i, true, d_k, step);
                    if (upperb != null && lowerb != null && upperb.length >= n && lowerb.length >= n) {
                        if (checkUpper(upperb, d_min) && checkLower(lowerb, d_min)) {
                            min_trail = func.getCosts(d_min);
                        } else {
                            min_trail = Double.POSITIVE_INFINITY;
                        }
                    } else {
                        min_trail = func.getCosts(d_min);
                    }
                    if (min_trail < (min_k - judge.getThreshold(step)) && min_trail < min_dummy) {
                        min_dummy = min_trail;
                        d_dummy = d_min.clone();
                        if (stop) {
                            solfound = true;
                        }
                    }
                }
            }
            // An accepted move lengthens the step but caps it at max_inc: with the defaults, a
            // success at step 10 gives 11, which is cut to 4.
            if (min_dummy < Double.POSITIVE_INFINITY) {
                this.min = min_dummy;
                min_k = min_dummy;
                d_k = d_dummy.clone();
                step = step_inc * step;
                if (step > max_inc) {
                    step = max_inc;
                }
                show(min_k, d_k, func);
            } else {
                // A round without improvement halves the step under the defaults. Starting from
                // 10, twenty such rounds in a row reach about 9.5e-6, which is below the 1e-5
                // tolerance and ends the search.
                step = step_dec * step;
                if (step < tolerance) {
                    converged = true;
                    // The best point is stored only on convergence, so getMinimumParam returns
                    // null until a run finishes.
                    this.respoint = d_k.clone();
                }
            }
            k++;
        }
        this.endtime = System.currentTimeMillis();
        // The reported count comes from the cost function itself, not from a count kept here.
        this.ncostfunction = func.getNCalls();
    }

    /**
     * Copies startpoint and shifts one coordinate: (1, 2) with direction 1, neg and step 0.5 gives
     * (1, 1.5).
     */
    private double[] getTrailParam(int direction, boolean neg, double[] startpoint, double step) {
        double[] result = new double[startpoint.length];
        for (int i = 0; i < startpoint.length; i++) {
            result[i] = startpoint[i];
            if (direction == i) {
                if (neg) {
                    result[i] = startpoint[i] - step;
                } else {
                    result[i] = startpoint[i] + step;
                }
            }
        }
        return result;
    }

    /**
     * The bounds are inclusive, so a value equal to its bound passes; lowerb must be at least as
     * long as testparam.
     */
    private boolean checkLower(double[] lowerb, double[] testparam) {
        boolean result = true;
        for (int i = 0; i < testparam.length; i++) {
            if (testparam[i] < lowerb[i]) {
                return false;
            }
        }
        return true;
    }

    private boolean checkUpper(double[] upperb, double[] testparam) {
        boolean result = true;
        for (int i = 0; i < testparam.length; i++) {
            if (testparam[i] > upperb[i]) {
                return false;
            }
        }
        return true;
    }

    private void show(double cost, double[] point, CostFunction cf) {
        if (vis != null) {
            vis.setParam(point);
            vis.setOpti(cost);
            vis.setNCalls(cf.getNCalls());
            vis.repaint();
        }
    }

}
