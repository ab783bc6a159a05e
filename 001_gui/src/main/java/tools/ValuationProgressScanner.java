/*
 * A thread that polls a Valuator every 250 ms and shows its progress, elapsed time and remaining
 * time in its own BuildProgressFrom. The loop ends on stopScanner, on autostop at 1.0, or on a
 * confirmed cancel in the dialog, which also calls stopValuation. A final update with stopped set
 * and a remaining time of 0 follows.
 */
package tools;

import valuation.Valuator;

public class ValuationProgressScanner extends Thread {

    private final Valuator ss;
    private volatile boolean stop = false;
    private boolean autostop = true;
    private long starttime;

    public ValuationProgressScanner(Valuator sorter, boolean autostop) {
        this.autostop = autostop;
        ss = sorter;
    }

    private void scan() {
        starttime = System.currentTimeMillis();
        stop = false;
        // The dialog is local to this method; once the scan has ended its button closes it.
        BuildProgressFrom sf = new BuildProgressFrom();
        sf.setVisible(true);

        TimeFormat tf = new TimeFormat("hh.mm.ss");
        Object mon = new Object();
        synchronized (mon) {
            while (!stop) {
                double status = ss.getPercDone();
                String timeused = tf.format(System.currentTimeMillis() - starttime);
                // Remaining time is elapsed / done * (1 - done): 10 s at 0.5 gives 10 s.
                String timeestimated = tf.format((long) ((System.currentTimeMillis() - starttime) / status * (1 - status)));

                sf.updateValues(status, timeused, timeestimated, false);

                if (autostop && status >= 1.0) {
                    stop = true;
                }
                if (sf.getStop()) {
                    stop = true;
                    ss.stopValuation();
                }
                try {
                    mon.wait(250);
                } catch (InterruptedException e) {
                }
            }
            // The percentage is read again here, so the final display shows the state after
            // stopValuation.
            sf.updateValues(ss.getPercDone(), tf.format(System.currentTimeMillis() - starttime), tf.format(0), true);
        }
    }

    public void stopScanner() {
        stop = true;
    }

    @Override
    public void run() {
        scan();
    }

}
