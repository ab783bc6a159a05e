/*
 * Runs several DirectSearch minimisations at once, each on its own thread from a random start
 * point, and keeps the lowest result. minimize starts one DSThread per start, each with its own
 * DirectSearch and its own clones of the judge and the cost function. Every thread reports through
 * the synchronized deliverResults, and minimize polls allDelivered every 500 ms before choosing
 * the best. Call the setters before minimize, because each thread takes their values when it is
 * created.
 */
package optimization.cs;

import java.util.ArrayList;

import optimization.com.CostFunction;

public class ParallelMultiStart {

    private double[] minima;
    private ArrayList<double[]> param;
    private int[] iterations;
    private int nstarts = 4;
    private int nparam = 2;
    private final double rnd_upper = 1000.0;
    private final double rnd_lower = -1000.0;
    private double step = 10.0;
    private double step_inc = 1.1;
    private double max_inc = 4.0;
    private double step_dec = 0.5;
    private double tolerance = 1.0e-6;
    private JudgeFunction judge = new NullJudgeFunction();

    private int threadsdone = 0;
    private long starttime, endtime;
    private int bestsolution = -1;
    private int totalit = 0;
    private boolean stop = false;

    public ParallelMultiStart(int nparameters, int nstarts) {
        param = new ArrayList<double[]>();
        this.nparam = nparameters;
        this.nstarts = nstarts;
    }

    public void setTolerance(double value) {
        tolerance = value;
    }

    public void setBreakinnerloop(boolean value) {
        this.stop = value;
    }

    public void setInitialSteplength(double value) {
        this.step = value;
    }

    public void setStepDecreaseFactor(double value) {
        if (value > 0.0 && value < 1.0) {
            this.step_dec = value;
        }
    }

    public void setStepIncreaseFactor(double value) {
        if (value >= 1.0) {
            this.step_inc = value;
        }
    }

    public void setMaxIncreaseFactor(double value) {
        if (value >= 1.0) {
            this.max_inc = value;
        }
    }

    public void setJudgeFunction(JudgeFunction function) {
        this.judge = function;
    }

    public long getTimeUsedMilliSec() {
        return endtime - starttime;
    }

    public double getMinimum() {
        if (bestsolution > -1) {
            return minima[bestsolution];
        } else {
            return Double.NaN;
        }
    }

    public double[] getMinimumParam() {
        if (bestsolution > -1) {
            return param.get(bestsolution);
        } else {
            return null;
        }
    }

    public int getNIterations() {
        return totalit;
    }

    /**
     * Results are stored in arrival order, not by thread id. minima and param are filled here
     * under one lock, so index i of each refers to the same thread. The last delivery sets the end
     * time.
     */
    public synchronized void deliverResults(double min, double[] para, int tid, int ncc) {
        minima[threadsdone] = min;
        this.param.add(para);
        this.threadsdone++;
        System.out.println("minimum delivered: " + min + " from: " + tid);
        totalit += ncc;
        if (threadsdone == nstarts) {
            this.endtime = System.currentTimeMillis();
        }
    }

    /**
     * lowerb comes before upperb here, while DirectSearch.minimize takes them the other way round;
     * DSThread hands them on in the order DirectSearch expects.
     */
    public void minimize(CostFunction cf, double[] lowerb, double[] upperb) {
        totalit = 0;
        this.starttime = System.currentTimeMillis();
        bestsolution = -1;
        threadsdone = 0;
        minima = new double[nstarts];
        param = new ArrayList<double[]>();
        double[] para = new double[nparam];
        for (int i = 0; i < nstarts; i++) {
            System.out.println("starting parameters: ");
            for (int k = 0; k < nparam; k++) {
                // Each coordinate is drawn uniformly from -1000 up to 1000, independent of the
                // bounds.
                para[k] = Math.random() * (rnd_upper - rnd_lower) + rnd_lower;
                System.out.println(" tid:" + i + "  " + para[k]);
            }
            // para is reused for the next start, so each thread gets its own copy.
            new DSThread(para.clone(), step_inc, step_dec, step, tolerance, judge, cf, lowerb, upperb, max_inc, i).start();
        }
        // An interrupt is ignored, and the wait continues.
        while (!allDelivered()) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {

            }

        }
        // The strict comparison keeps the earliest-arriving of equal minima. If every minimum is
        // infinite or NaN, bestsolution stays -1, and the getters return NaN and null.
        double min = Double.POSITIVE_INFINITY;
        for (int i = 0; i < nstarts; i++) {
            if (minima[i] < min) {
                min = minima[i];
                bestsolution = i;
            }
        }

    }

    private synchronized boolean allDelivered() {
        return threadsdone >= nstarts;
    }

    private class DSThread extends Thread {

        private final DirectSearch ds;
        private final CostFunction cf;
        private final double[] startp;
        private final double[] upperb;
        private final double[] lowerb;
        private int tid = 0;

        public DSThread(double[] startp, double incf, double decf, double step, double tol, JudgeFunction jf, CostFunction cf, double[] lowerb, double[] upperb, double max, int threadid) {
            super();
            // Reads the outer stop flag at construction, so setBreakinnerloop affects only threads
            // created afterwards.
            this.ds = new DirectSearch(stop, jf.clone());
            ds.setInitialSteplength(step);
            ds.setStepDecreaseFactor(decf);
            ds.setStepIncreaseFactor(incf);
            ds.setTolerance(tol);
            ds.setMaxIncrease(max);
            this.startp = startp;
            this.cf = cf.clone();
            this.upperb = upperb;
            this.lowerb = lowerb;
            this.tid = threadid;
        }

        @Override
        public void run() {
            System.out.println("DSThread(" + tid + ") started with: " + ds.getParameters());
            ds.minimize(startp, cf, upperb, lowerb);
            deliverResults(ds.getMinimum(), ds.getMinimumParam(), tid, ds.getNIterations());
        }

    }
}
