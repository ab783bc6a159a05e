/*
 * A thread that polls a StandFactory every 250 ms and shows its percentage done, elapsed time and
 * remaining time in its own BuildProgressFrom. The loop ends on stopScanner, on autostop at 1.0,
 * or on a confirmed cancel in the dialog, which also calls forceStop. A final update with stopped
 * set and a remaining time of 0 follows.
 */
package tools;

import Database.StandFactory;

public class StandBuilderProgressScanner extends Thread {
    private final StandFactory sfac;
    private volatile boolean stop = false;
    private boolean autostop = true;
    private long starttime;

    public StandBuilderProgressScanner(StandFactory factory, boolean autostop) {
        super();
        this.autostop = autostop;
        sfac = factory;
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
                double status = sfac.getPercentageDone();
                String timeused = tf.format(System.currentTimeMillis() - starttime);
                // Remaining time is elapsed / done * (1 - done): 20 s at 0.4 gives 30 s.
                String timeestimated = tf.format((long) ((System.currentTimeMillis() - starttime) / status * (1 - status)));

                sf.updateValues(status, timeused, timeestimated, false);

                if (autostop && status >= 1.0) {
                    stop = true;
                }
                if (sf.getStop()) {
                    stop = true;
                    sfac.forceStop();
                }
                try {
                    mon.wait(250);
                } catch (InterruptedException e) {
                }
            }
            // The percentage is read again here, so the final display shows the factory's state
            // after forceStop.
            sf.updateValues(sfac.getPercentageDone(), tf.format(System.currentTimeMillis() - starttime), tf.format(0), true);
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
