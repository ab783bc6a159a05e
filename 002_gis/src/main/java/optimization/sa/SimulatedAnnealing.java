/*
 * Runs a simulated annealing search over a real-valued parameter vector, in a minimizing and a
 * maximizing variant that share one structure. At each temperature level it draws up to nlimit
 * candidates from the VariationFunction and scores them with the CostFunction. Improvements are
 * always accepted, and worse moves are accepted with the probability from getM. After each level
 * the temperature is multiplied by r until it drops to t_min, unless a convergence counter ends
 * the run earlier. The best cost and parameters are stored in fields that the getters read.
 */
package optimization.sa;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import optimization.com.CostFunction;
import optimization.com.Output;
import optimization.com.VisualisationPanel;

public class SimulatedAnnealing{

    /**
     * Scales delta and divides the temperature inside getM; at 1 it leaves both unchanged.
     */
    private final double k = 1;
    
    /*Tmin default 0.01, nlimit=50, 
     * maxgood = 5, r =0.825, t=100, k=1*/

    private double t_min =0.01;
    /**
     * Maximum number of candidates tried at one temperature level.
     */
    private int nlimit=50;
    /**
     * A level ends early once this many new best values have been found at it.
     */
    private int maxgood=5;
    /**
     * With t0 100 and t_min 0.01, this factor gives 48 levels, the last one near 0.0118.
     */
    private double r=0.825;
    private double t0=100;

    /**
     * Holds negative infinity until a run has finished and stored its best cost.
     */
    private double globalopt = Double.NEGATIVE_INFINITY;
    private double[] optpara;
    private int ncostfunction =0;
    private long starttime;
    private long endtime;

    // for convergence check
    private final int stop =100;
    /**
     * Width of the band around the best cost within which a step counts as no progress; 100 such
     * steps in a row end the whole run.
     */
    private double convegence = 1;
    private final boolean output = false;

    /**
     * Optional panel; show does nothing while it is null.
     */
    private VisualisationPanel vis =null;

    /** set the absolute range of convergence to stop calculation. default value is 1*/
    public void setConvergence(double c){
        this.convegence = c;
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

    public void setVisualisationPanel(VisualisationPanel vp){
        this.vis =vp;
    }

    public void setBreakAfterNGood(int n){
        this.maxgood=n;
    }

    public void setCoolingFactor(double r){
        this.r=r;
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
     * Searches for the lowest cost starting from startp; outfile may be null to skip the export.
     * The results go to globalopt, optpara, ncostfunction and the two timestamps.
     */
    public void minimize(CostFunction cf,VariationFunction vf,double[] startp,String outfile){
         // create output stream
        Output out = new Output();
        ArrayList<String> data = new  ArrayList<String>();
       
        // start timer
        cf.init();
        starttime=System.currentTimeMillis();
        int n = startp.length;
        double t = t0;

        // Works on copies so that the caller's startp is never changed.
        double[] para_0 =new double[n];
        double[] para_min = new double[n];
        for(int i=0;i<n;i++) {
            para_0[i]=startp[i];
            para_min[i]=startp[i];
        }

        double cost_0 = cf.getCosts(para_0);
        double cost_min=cost_0;

        // for convergence check
        int ac =0;

        show(cost_0,para_0,cf);

        // One pass per temperature level; goodcounter restarts at every level, but ac carries over
        // from one level to the next.
        while(t>t_min){
            
            int goodcounter =0;
            for(int i =0;i<nlimit;i++){
                
                double[] para_i = vf.varay(para_0);
                double cost_i = cf.getCosts(para_i);

                double delta =k*(cost_i-cost_0);

                // Each row records the temperature, the best cost, the current cost and the
                // candidate cost, separated by semicolons.
                String arow = t+";"+cost_min+";"+cost_0+";"+cost_i;
                data.add(arow);

                if(delta<0){
                    cost_0 =cost_i;
                    para_0=para_i.clone();
                    show(cost_0,para_0,cf);

                }
                else{
                    // Ties and worse candidates go through the probability test; a delta of 0
                    // gives probability 1, so equal costs are always accepted. For example, a
                    // delta of 5 at t 10 is accepted with probability exp(-0.5), about 0.61.
                    if(Math.random()<getM(delta,t)){
                        para_0 = para_i.clone();
                        cost_0=cost_i;
                        show(cost_0,para_0,cf);

                    }
                }

                boolean c_min_changed=false;
                // The best cost is updated only when the accepted current cost is strictly lower.
                if(cost_0<cost_min){
                    c_min_changed = true;
                    goodcounter++;
                    cost_min = cost_0;
                    para_min=para_0.clone();
                }

                // break after maxgood better minima were found
                if(goodcounter == this.maxgood)
                    break;
               
                // break if nearly no change
                if((Math.abs(cost_0-cost_min)<this.convegence) && !c_min_changed)
                    ac ++;
                else
                    ac =0;
                // Setting t below t_min makes the outer while condition fail after the cooling
                // step that follows, which ends the run.
                if(ac>=this.stop){
                    System.out.println("convergence");
                    t =t_min-1;
                    break;
                }

            }

            t = t*r;
        }
        // Clones the best parameters so that later runs cannot change the array returned by
        // getBestParameters.
        globalopt = cost_min;
        optpara = para_min.clone();

        this.endtime =System.currentTimeMillis();
        this.ncostfunction = cf.getNCalls();

        // save data table
        try {
            // The table is written only when a file name is given; an IOException is logged and
            // not rethrown.
            if(outfile!=null)
                out.exportTable(data,outfile);
        } catch (IOException ex) {
            Logger.getLogger(SimulatedAnnealing.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Mirror of minimize that looks for the highest cost: any rise is accepted, ties and drops go
     * through getM, and cost_max tracks the best value found.
     */
    public void maximize(CostFunction cf,VariationFunction vf,double[] startp,String outfile){
         // create output stream
        Output out = new Output();
        ArrayList<String> data = new  ArrayList<String>();

        // start timer
        cf.init();
        starttime=System.currentTimeMillis();
        int n = startp.length;
        double t = t0;

        double[] para_0 =new double[n];
        double[] para_max = new double[n];
        for(int i=0;i<n;i++) {
            para_0[i]=startp[i];
            para_max[i]=startp[i];
        }

        double cost_0 = cf.getCosts(para_0);
        double cost_max=cost_0;

        // for convergence check
        int ac =0;

        show(cost_0,para_0,cf);

        while(t>t_min){

            int goodcounter =0;
            int icount=0;
            for(int i =0;i<nlimit;i++){

                double[] para_i = vf.varay(para_0);
                double cost_i = cf.getCosts(para_i);
                double delta =k*(cost_i-cost_0);

                // Uses the same row layout as minimize, with the best value being the highest
                // cost.
                String arow = t+";"+cost_max+";"+cost_0+";"+cost_i;
                data.add(arow);
                icount++;

                if(delta>0){
                    cost_0 =cost_i;
                    para_0=para_i.clone();
                    show(cost_0,para_0,cf);

                }
                else{
                    // delta is zero or negative here; getM takes its absolute value, so a drop of
                    // 5 at t 10 is accepted with probability about 0.61.
                    if(Math.random()<getM(delta,t)){
                        para_0 = para_i.clone();
                        cost_0=cost_i;
                        show(cost_0,para_0,cf);

                    }
                }

                boolean c_max_changed=false;
                // A new best counts only when it is strictly higher; it also resets the
                // convergence counter below.
                if(cost_0>cost_max){
                    c_max_changed = true;
                    goodcounter++;
                    cost_max = cost_0;
                    para_max=para_0.clone();
                }

                // break after maxgood better maxima were found
                if(goodcounter == this.maxgood)
                    break;

                // break if nearly no change
                if((Math.abs(cost_0-cost_max)<this.convegence) && !c_max_changed)
                    ac ++;
                else
                    ac =0;
                // Stops the run in the same way as minimize, by pushing t below t_min.
                if(ac>=this.stop){
                    System.out.println("convergence");
                    t =t_min-1;
                    break;
                }

            }
            t = t*r;
        }
        globalopt = cost_max;
        optpara = para_max.clone();

        this.endtime =System.currentTimeMillis();
        this.ncostfunction = cf.getNCalls();

        // save data table
        try {
            if(outfile!=null)
                out.exportTable(data,outfile);
        } catch (IOException ex) {
            Logger.getLogger(SimulatedAnnealing.class.getName()).log(Level.SEVERE, null, ex);
        }

    }


    /**
     * Sends the current parameters, the cost and the cost function's call count to the panel and
     * requests a repaint; it is called on each accepted move.
     */
    private void show(double c_0,double[] p_0,CostFunction cf){
        if(vis!=null){
            vis.setParam(p_0);
            vis.setOpti(c_0);
            vis.setNCalls(cf.getNCalls());
            vis.repaint();
        }
    }


    /**
     * Returns exp(-|delta|/(k*t)), so larger changes and lower temperatures both make acceptance
     * less likely; a delta of 5 gives about 0.61 at t 10 but about 0.0067 at t 1.
     */
    private double getM(double delta,double t){
        double pm =Math.exp(-(Math.abs(delta)/(this.k*t))) ;
        return pm;
    }
}
