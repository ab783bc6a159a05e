/*
 * A thread that polls a MultiThreadStandSimulation every 250 ms and feeds its status, elapsed
 * time, estimated remaining time, DB wait and CPU usage into a SimProgressForm. The loop ends on
 * stopScanner, on autostop once status[0] reaches 1, or on a confirmed cancel in the dialog, which
 * also calls forceStop. Afterwards one final update with stopped set switches the dialog to its
 * end state, and the dialog is disposed if disposewindow was given. sf is volatile and swapped to
 * null by disposeWindow, so every use reads it into a local first.
 */
package tools;

import Simulation.MultiThreadStandSimulation;

import com.jezhumble.javasysmon.CpuTimes;
import com.jezhumble.javasysmon.JavaSysMon;

import javax.swing.SwingUtilities;

/**
 *
 * Beobachtet den Fortschritt einer Simulation und zeigt ihn im Statusdialog an.
 *
 */
public class SimulationProgressScanner extends Thread {

    private MultiThreadStandSimulation mts;
    private final boolean autostop;
    private final boolean disposewindow;
    private final JavaSysMon mon;
    private final String t;
    private final boolean monsup;
    private long starttime;
    /**
     * Set to 1.0 on every pass when autostop is on, or to status[0] at a user cancel, which is
     * checked later in the same pass; otherwise it stays 0.
     */
    private double endperc;
    /**
     * cpu is replaced after each sample, so cpuperc_act covers the last interval. cpus stays at
     * the run's start, so cpuperc_avg is the average since then.
     */
    private CpuTimes cpu, cpus;
    private volatile SimProgressForm sf;
    private volatile boolean stop;

    public SimulationProgressScanner(MultiThreadStandSimulation mts, boolean autostop, boolean disposewindow, String title) {
        super();
        this.autostop = autostop;
        this.disposewindow = disposewindow;
        this.mts = mts;
        this.t = title;
        mon = new JavaSysMon();
        monsup = mon.supportedPlatform();
        sf = new SimProgressForm();
    }

    public double getEndPerc() {
        return endperc;
    }

    public void stopScanner() {
        this.stop = true;
    }

    /**
     * Clears the field before closing, so the loop's next read of sf sees null and skips its
     * updates.
     */
    public void disposeWindow() {
        SimProgressForm form = sf;
        sf = null;
        if (form != null) {
            form.close();
        }
    }

    @Override
    public void run() {
        if (monsup) {
            cpu = mon.cpuTimes();
            cpus = mon.cpuTimes();
        }
        endperc = 0;
        starttime = System.currentTimeMillis();
        stop = false;
        int cpucount = 0;
        float cpuperc_avg = 0, cpuperc_act = 0;
        // The dialog is created in the constructor but shown only here, on the event thread, after
        // the title is set.
        if (sf != null) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    SimProgressForm form = sf;
                    if (form != null) {
                        form.setTitleFix(t);
                        form.setVisible(true);
                    }
                }
            });
        }
        double[] status = new double[4];
        long wait = 0;
        String timeused = "";
        String timeestimated = "";
        TimeFormat tf = new TimeFormat("hh.mm.ss");
        Object monitor = new Object();
        // wait() needs the monitor's lock. No other code can reach this local object, so wait(250)
        // only serves as a 250 ms pause.
        synchronized (monitor) {
            while (!stop && mts != null) {
                status = mts.getStatus();
                wait = mts.getDBWaitTime();
                timeused = tf.format(System.currentTimeMillis() - starttime);
                // Remaining time = elapsed / status[0] * (1 - 0.5 * (status[0] + status[3])).
                // Example: 60000 ms elapsed, status[0]=0.25, status[3]=0.75 gives 240000 * 0.5 =
                // 120000 ms. With status[0]=0 no estimate is shown.
                timeestimated = status[0] > 0 ? tf.format((long) ((System.currentTimeMillis() - starttime) / status[0] * (1 - 0.5 * (status[0] + status[3])))) : "";
                //Und nun wirklich anzeigen:
                SimProgressForm form = sf;
                if (form != null) {
                    form.updateValues(status[0], status[1], status[2], status[3], timeused, timeestimated, false, cpuperc_act, cpuperc_avg, wait);
                }
                // endperc is set to 1.0 whenever autostop is on, even before the simulation has
                // finished.
                if (autostop) {
                    if (status[0] >= 1.0) {
                        stop = true;
                    }
                    endperc = 1.0;
                }
                if (form != null && form.getStop()) {
                    stop = true;
                    mts.forceStop();
                    endperc = status[0];
                }

                try {
                    // An interrupt only prints its message; the loop continues until one of its
                    // stop conditions is met.
                    monitor.wait(250);
                } catch (InterruptedException ie) {
                    System.err.println(ie.getMessage());
                }
                //CPU nur alle 2 Durchläufe testen
                if (monsup) {
                    // CPU is sampled on every second pass, so about every 500 ms.
                    if (++cpucount == 2) {
                        cpucount = 0;
                        cpuperc_act = mon.cpuTimes().getCpuUsage(cpu);
                        cpuperc_avg = mon.cpuTimes().getCpuUsage(cpus);
                        cpu = mon.cpuTimes();
                    }
                }
            }
            // The last update passes stopped = true, which relabels the dialog's button to "OK".
            // When monsup is set, CPU usage is measured once more against both baselines;
            // otherwise 0 is sent.
            SimProgressForm form = sf;
            if (monsup) {
                if (form != null) {
                    form.updateValues(status[0], status[1], status[2], status[3], timeused, timeestimated, true, mon.cpuTimes().getCpuUsage(cpu), mon.cpuTimes().getCpuUsage(cpus), wait);
                }
            } else if (form != null) {
                form.updateValues(status[0], status[1], status[2], status[3], timeused, timeestimated, true, 0, 0, wait);
            }
            if (disposewindow) {
                disposeWindow();
            }
            // Clearing mts makes a second pass through run skip the loop.
            mts = null;
        }
    }
}
