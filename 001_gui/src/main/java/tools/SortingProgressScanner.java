/*
 * A thread that polls a VariantSorter every 250 ms and shows its percentage done, elapsed time and
 * remaining time in a BuildProgressFrom created by scan. The loop ends when the sorter reports it
 * is done, on autostop at 1.0, or on stopScanner. A cancel in the dialog only calls forceStop, and
 * the loop waits for the sorter to report done.
 */
package tools;

import Assortment.VariantSorter;

public class SortingProgressScanner extends Thread {

    private VariantSorter vs;
    private volatile boolean stop = false;
    private boolean autostop = true;
    private long starttime;
    /**
     * Created in scan and volatile, because disposeWindow may clear it from another thread.
     */
    private volatile BuildProgressFrom sf;

    public SortingProgressScanner(VariantSorter sorter, boolean autostop) {
        this.autostop = autostop;
        vs = sorter;
    }

    public void disposeWindow() {
        BuildProgressFrom form = sf;
        sf = null;
        if (form != null) {
            form.close();
        }
    }

    private void scan() {
        starttime = System.currentTimeMillis();
        stop = false;
        sf = new BuildProgressFrom();
        sf.setVisible(true);

        TimeFormat tf = new TimeFormat("hh.mm.ss");
        Object monitior = new Object();
        synchronized (monitior) {
            while (!stop && vs != null) {
                double status = vs.getPercentageDone();
                // In the pass where isDone is true, stop is also set, so the last update sent
                // carries stopped = true.
                boolean stopped = vs.isDone();
                if (vs.isDone()) {
                    stop = true;
                }
                String timeused = tf.format(System.currentTimeMillis() - starttime);
                // Remaining time = elapsed / done * (1 - done): 30 s at 0.25 gives 90 s. With done
                // = 0 no estimate can be made yet, so zero is shown.
                String timeestimated = tf.format(status > 0 ? (long) ((System.currentTimeMillis() - starttime) / status * (1 - status)) : 0L);
                BuildProgressFrom form = sf;
                if (form != null) {
                    form.updateValues(status, timeused, timeestimated, stopped);
                }
                if (autostop && status >= 1.0) {
                    stop = true;
                }
                // Does not end the loop itself; forceStop is called again on each pass until the
                // sorter reports done.
                if (form != null && form.getStop()) {
                    vs.forceStop();
                }
                try {
                    monitior.wait(250);
                } catch (InterruptedException e) {
                }
            }
            // Clearing vs makes a later call to scan skip the loop.
            vs = null;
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
