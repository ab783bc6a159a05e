/*
 * Maximizes a cost function by simulated annealing with a pluggable cooling schedule, running the
 * inner search of each temperature level in an ImmerLoopThread. maximize gives the thread the
 * current state, starts it, joins it immediately and copies back its current and best points, so
 * the levels run one after another. Steps are counted through the synchronized doLoop on the
 * shared field ilc, which maximize resets before each level. A run ends when t drops to t_min,
 * when stop() has been called, or when the best cost reaches a_value.
 */
package optimization.sa;

import optimization.com.CostFunction;
import optimization.com.Output;
import optimization.com.VisualisationPanel;

public class SimulatedAnnealing2{

    private final double k = 1;
    /*Tmin default 0.01, nlimit=50,
     * t=100, k=1*/
    private double t_min =0.01;
    /**
     * Step budget per level, enforced by doLoop through ilc.
     */
    private int nlimit=50;
    private double t0=100;

    private double globalopt = Double.NEGATIVE_INFINITY;
    private double[] optpara;
    private int ncostfunction =0;
    private long starttime;
    private long endtime;

    // abort once the maximum reaches this value
    private double a_value = 0.99999;

    /**
     * Set by stop() and cleared at the start of maximize; it is checked only between levels.
     */
    private boolean stop = false;

    /**
     * Number of steps taken at the current level; reset by maximize and increased only inside
     * doLoop.
     */
    private int ilc = 0;
    /**
     * When positive, a level ends after this many new best values; at 0, the default, this limit
     * is off.
     */
    private int ngood = 0;

    private final boolean output = false;

    private VisualisationPanel vis = null;

    private boolean isvalid = false;

    /**
     * After this many levels in a row without a new best, the search jumps back to the best point;
     * a value of 0 or below turns this off.
     */
    private int badmax = 10;

    public void setAbroatAtMax(double m){
        this.a_value = m;
    }
    public void setNGood(int n){
        this.ngood=n;
    }

    public double getAbroatAtMAx(){
        return this.a_value;
    }


    public void setTMin(double tmin){
        this.t_min=tmin;
    }
    public void setStartTemp(double t){
        this.t0 =t;
    }
    public void setInnerLimit(int value){
        this.nlimit = value;
    }

    public void setMaxBad(int value){
        this.badmax = value;
    }

    public void setVisualisationPanel(VisualisationPanel vp){
        this.vis =vp;
    }

    public double getOptimum(){
        return this.globalopt;
    }

    public double[] getBestParameters(){
        return optpara;
    }
    public int getNIterations(){
        return ncostfunction;
    }
    public long getTimeUsedMilliSec(){
        return endtime-starttime;
    }

    /**
     * The current inner loop still finishes before the run stops.
     */
    public void stop(){
        this.stop=true;
    }

    /**
     * out may be null; otherwise it receives a first row of t;current;best and then one row per
     * level with badcount added.
     */
    public void maximize(CostFunction cf1,VariationFunction vf1,AnnealingFunction cdf,double[] startp,Output out)
            throws Exception{


        stop =false;
        // start timer
        cf1.init();

        this.isvalid=false;
        starttime=System.currentTimeMillis();
        int n = startp.length;
        ilc =0;
        double t = t0;

        double[] para_0 =new double[n];
        double[] para_max = new double[n];
        for(int i=0;i<n;i++) {
            para_0[i]=startp[i];
            para_max[i]=startp[i];
        }

        double cost_0 = cf1.getCosts(para_0);
        double cost_max=cost_0;

        int ac =0;

        int ni = this.nlimit/2;


        if(out!=null)
            out.println(t+";"+cost_0+";"+cost_max);
        int badcount = 0;

        int counter = 0;
        int viscount =0;
        while(t>t_min && !stop){
            ilc=0;
            // The thread works on clones and on its own copy of cost_max, so its results are read
            // only after join returns.
            ImmerLoopThread t1 = new ImmerLoopThread(vf1,cf1,ni,para_0,cost_0,t,cost_max);
            t1.start();
            t1.join();
            para_0 = t1.para_0.clone();
            cost_0 = t1.cost_0;
            boolean c_max_changed = false;
            // The thread's cost_max starts at the caller's best, so a larger value means this
            // level found a new best.
            if(t1.cost_max>cost_max){
                cost_max = t1.cost_max;
                para_max=t1.para_max.clone();
                c_max_changed = true;
            }
            if(!c_max_changed)
                badcount++;

            else
                badcount=0;

            // For example, with badmax 10, ten levels in a row without a new best move the current
            // point back to the best point.
            if((badcount>=badmax) && badmax>0){
                para_0 = para_max.clone();
                cost_0 = cost_max;
                badcount = 0;
            }
            
            counter++;
            if(out!=null)
                out.println(t+";"+cost_0+";"+cost_max+";"+badcount);

            // Updates the panel on every tenth level; the count shown is the number of levels, not
            // the number of cost calls.
            if((vis!=null)&&(++viscount==10)){

                vis.setNCalls(counter);
                vis.setOpti(cost_max);
                viscount =0;

            }

            t = cdf.coolDown(t);

            // Ends the run as soon as the best cost reaches the abort value, without cooling
            // further.
            if(cost_max>=a_value)
                break;
        }

        if(vis!=null){
            vis.setNCalls(counter);
            vis.setOpti(cost_max);
        }
     

        // True when the run ended on its best point, for example right after a jump back to the
        // best.
        if(cost_max==cost_0)
            isvalid=true;

        System.out.println("convergence");


        globalopt = cost_max;
        optpara = para_max.clone();
        this.endtime =System.currentTimeMillis();
        this.ncostfunction = cf1.getNCalls();
        System.out.println("calls t1: "+cf1.getNCalls());

    }



    public boolean isValid(){
        return this.isvalid;
    }

    /**
     * Checks and increments ilc while holding the monitor, so every caller draws from one budget
     * of nlimit steps per level.
     */
    private synchronized boolean doLoop(){
         if(ilc >= this.nlimit){
             return false;
         }
         ilc++;
         return true;
    }


    private class ImmerLoopThread extends Thread{


        private final  CostFunction cf;
        private final  VariationFunction vf;
        private final  int n;
        public  double[] para_0;
        public  double cost_0;
        private final  double t;
        public  double[] para_max;
        public  double cost_max;

        /**
         * para_max starts at the current point while cost_max is the caller's best, so para_max is
         * meaningful only once cost_max has risen, which is the only case in which maximize reads
         * it.
         */
        public ImmerLoopThread(VariationFunction vf,CostFunction cf,int ntosearch,double[] param,double cost,double temp,double cost_max){
            this.n = ntosearch;
            this.cf=cf;
            this.vf=vf;
            this.para_0=param.clone();
            this.para_max = param.clone();
            this.cost_0=cost;
            this.t=temp;
            this.cost_max = cost_max;
        }

        @Override
        public void run(){

            int gc =0;
            
            while(doLoop()){
                

                double[] para_i = vf.varay(para_0);
                double cost_i = cf.getCosts(para_i);
                double delta =(cost_i-cost_0);

                // Rises are accepted directly; ties always pass the probability test, because
                // exp(0) is 1.
                if(delta>0){
                    cost_0 =cost_i;
                    para_0=para_i.clone();
                                          

                }else{
                    if(Math.random()<getMP(delta,t)){
                        para_0 = para_i.clone();
                        cost_0=cost_i;
                    }
                }

                // gc counts new best values at this level so that the ngood limit can end the
                // level early.
                if(cost_0>cost_max){

                    cost_max = cost_0;
                    para_max=para_0.clone();
                    gc++;

                    // stop after ngood improvements
                    if((ngood>0) && (gc>=ngood))
                        break;

                }

            }

        }

        /**
         * Uses the same formula as SimulatedAnnealing.getM, with the outer class's k.
         */
        private double getMP(double delta,double t){
            double pm =Math.exp(-(Math.abs(delta)/(k*t))) ;
            return pm;
        }

    }



}
