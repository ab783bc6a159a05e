/*
 * Maximizes a cost function by simulated annealing in which, at each temperature, three inner
 * searches run in parallel threads and their results are merged. Two threads continue from the
 * shared current point, each with its own cost and variation function, and the third continues
 * from the best point found so far. After all three are joined, the best current state among them
 * becomes the new current point, and any higher peak replaces the running maximum. If the maximum
 * does not rise for badmax consecutive temperatures, the search restarts from the best point,
 * while the annealing function lowers the temperature until it reaches t_min.
 */
package optimization.sa;

import optimization.com.CostFunction;
import optimization.com.Output;
import optimization.com.VisualisationPanel;

public class SimulatedAnnealingPMAX {

    /**
     * k scales the temperature in the acceptance probability exp(-|delta|/(k*t)), so with t 100 a
     * move worse by 50 is accepted with probability about 0.61.
     */
    private final double k = 1;
    private double t_min = 0.01; //temp. cut off
    private int nlimit = 50; //numer of iter. inner loop
    private double t0 = 100; //start temp.
    private double globalopt = Double.NEGATIVE_INFINITY;
    private double[] optpara;
    private int ncostfunction = 0;
    private long starttime, endtime;
    private final boolean output = false;
    private VisualisationPanel vis = null;

    // maximum number of outer iterations with no better costs before restarting from pmax
    private int badmax = 10;

    public void setTMin(double tmin) {
        t_min = tmin;
    }

    public void setStartTemp(double t) {
        t0 = t;
    }

    public void setInnerLimit(int value) {
        nlimit = value;
    }

    public void setMaxBad(int value) {
        badmax = value;
    }

    public void setVisualisationPanel(VisualisationPanel vp) {
        this.vis = vp;
    }

    public double getOptimum() {
        return globalopt;
    }

    public double[] getBestParameters() {
        return optpara;
    }

    public int getNIterations() {
        return ncostfunction;
    }

    public long getTimeUsedMilliSec() {
        // Before the first run both fields are zero, so the result is 0.
        return(endtime-starttime);
    }

    /**
     *
     * @param cf1 cost function with problem specific implementation
     * @param startp the start point in parameter space
     */
    public void maximize(CostFunction cf1, CostFunction cf2, CostFunction cf_max, VariationFunction vf1, VariationFunction vf2, VariationFunction vf_max, AnnealingFunction cdf, double[] startp, Output out) throws Exception {

        cf1.init();
        cf2.init();
        cf_max.init();
        starttime = System.currentTimeMillis();

        // --- init ---------------------------------------------------------------
        int n = startp.length;
        double t = t0;

        double[] para_0 = new double[n];
        double[] para_max = new double[n];

        for(int i = 0; i < n; i++){
          para_0[i]=startp[i];
          para_max[i]=startp[i];
        }

        // The start point is scored with cf1 only, and that cost seeds both the current and the
        // maximum state.
        double cost_0 = cf1.getCosts(para_0);

        double cost_max = cost_0;

        int ac = 0;

        // Each thread gets half the inner limit, so 50 gives 25 trials per thread and 75
        // evaluations per temperature; a limit of 1 gives none.
        int ni = this.nlimit/2;

        if (out != null) {
            double sample_c_best = cost_0;
            out.println(t + ";" + cost_0 + ";" + sample_c_best);
        }


        int badcount = 0;
        int counter = 0;

        while (t > t_min) {

            // Each thread clones the array it receives, so no thread writes into para_0, para_max
            // or another thread's arrays.
            ImmerLoopThread t1 = new ImmerLoopThread(vf1, cf1, ni, para_0, cost_0, t, cost_max);
            ImmerLoopThread t2 = new ImmerLoopThread(vf2, cf2, ni, para_0, cost_0, t, cost_max);
            ImmerLoopThread t_max = new ImmerLoopThread(vf_max, cf_max, ni, para_max, cost_max, t, cost_max);

            t1.start();
            t2.start();
            t_max.start();

            // All three must be joined before their public fields are read, or the reads would
            // race with run.
            t1.join();
            t2.join();
            t_max.join();


            // merge results, vars: para_0, cost_0, para_max, cost_max
            // -- test for best
            if (t1.cost_0 > t2.cost_0 && t1.cost_0 > t_max.cost_0) {
                // Strict comparisons send ties to the later candidate: if t1 and t2 tie above
                // t_max, t2 wins, and if all three are equal, t_max wins.
                para_0 = (double[])t1.para_0.clone();
                cost_0 = t1.cost_0;
            } else if (t2.cost_0 > t_max.cost_0) {
                para_0 = (double[])t2.para_0.clone();
                cost_0 = t2.cost_0;
            } else {
                para_0 = (double[])t_max.para_0.clone();
                cost_0 = t_max.cost_0;
            }

            // Each thread's cost_max starts at the merged maximum, so it reports a higher value
            // only for a strictly better point, and these checks keep the largest of the three.
            boolean c_max_changed = false;

            if (t1.cost_max > cost_max) {
                cost_max = t1.cost_max;
                para_max = (double[])t1.para_max.clone();
                c_max_changed = true;
            }

            if (t2.cost_max > cost_max) {
                cost_max = t2.cost_max;
                para_max = (double[])t2.para_max.clone();
                c_max_changed = true;
            }

            if (t_max.cost_max > cost_max) {
                cost_max = t_max.cost_max;
                para_max = (double[])t_max.para_max.clone();
                c_max_changed = true;
            }

            // badcount counts consecutive temperature steps in which none of t1, t2 or t_max
            // raised cost_max.
            if (!c_max_changed) {
                badcount++;
            } else {
                badcount = 0;
            }

            // With badmax 10, ten steps without a new maximum copy the best point into the current
            // state; a badmax of 0 or less turns restarts off.
            if (badcount >= badmax && badmax>0) { // "costs are not improving"-counter

                // proceed with pmax from last instance of pmax
                para_0 = (double[])para_max.clone(); // para_0 = para_max
                cost_0 = cost_max;
                badcount = 0;

            }

            /*
            * output
             */
            if (out != null) {
                out.println(t + ";" + cost_0 + ";" + cost_max + ";" + badcount);
            }
            // The annealing function alone sets the schedule, and the loop ends only once it drops
            // t to t_min or below.
            t = cdf.coolDown(t);
        }
        System.out.println("convergence");
        // Results are published only here, so the getters return earlier values until a run
        // finishes.
        globalopt = cost_max;
        optpara = (double[])para_max.clone();
        endtime = System.currentTimeMillis();        
        // The count sums calls on all three functions, including the start evaluation on cf1.
        ncostfunction = cf1.getNCalls() + cf2.getNCalls() + cf_max.getNCalls();

    }

    // inner loop with own thread
    private class ImmerLoopThread extends Thread {

        private final CostFunction cf;
        private final VariationFunction vf;
        private final int n;
        /**
         * maximize reads these after join, and run replaces the arrays with fresh clones rather
         * than writing into them.
         */
        public double[] para_0, para_max;
        public double cost_max, cost_0;
        private final double t;
        
        public ImmerLoopThread(VariationFunction vf, CostFunction cf, int ntosearch,
                double[] param, double cost, double temp, double c_max) {
            this.n = ntosearch;
            this.cf = cf;
            this.vf = vf;

            // Separate copies let the current point move without altering the stored best.
            this.para_0 = (double[])param.clone();
            this.para_max = (double[])param.clone();

            this.cost_0 = cost;
            this.t = temp;
            this.cost_max = c_max;
        }

        @Override
        public void run() {
            for (int i = 0; i < n; i++) {
                double[] para_i = vf.varay(this.para_0);
                double cost_i = cf.getCosts(para_i);
                double delta = cost_i - this.cost_0;
                
                // Better candidates are always accepted, while worse or equal ones are accepted
                // with a chance that shrinks with t: delta -1 gives about 0.90 at t 10 and about
                // 0.00005 at t 0.1.
                if (delta > 0.0) {
                    this.cost_0 = cost_i;
                    this.para_0 = (double[])para_i.clone();
                } else {
                    if (Math.random() < getMP(delta, this.t)) {
                        this.para_0 = (double[])para_i.clone();
                        this.cost_0 = cost_i;
                    }
                }
                // Because cost_max starts at the merged maximum, para_max stays the input point
                // unless this thread beats it.
                if (cost_0 > cost_max) {
                    cost_max = cost_0;
                    this.para_max = (double[])para_0.clone();
                }
            }
        }

        private double getMP(double delta, double t) {
            // Taking |delta| makes the sign irrelevant, and a delta of 0 gives probability 1.
            double pm = Math.exp(-(Math.abs(delta) / (k * t)));
            return pm;
        }
    }
}
