/*
 * Runs up to five background tasks in fixed slots and mirrors their activity in a progress bar and
 * a label. addProcess puts a task into the first empty slot and starts it, and allows at most one
 * simulation task at a time. A scanner thread started by the constructor wakes about every half
 * second, empties the slots of tasks that are no longer alive, and clears the simulation flag when
 * that task ends. It then posts either the task count or the single task's name to the Swing event
 * thread. Slot changes and the running-name list are guarded by this object's lock.
 */
package tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import tasks.WpTask;

public class Processmanager {

    /**
     * Fixed pool of five slots in which null marks a free slot; slots fill in any order because
     * finished ones are emptied wherever they sit.
     */
    private final ThreadElement[] processes;
    private final JProgressBar pb;
    private final JLabel label;
    /**
     * Task count from the previous label update, read and written only on the event thread, so the
     * idle text is set only on the change from busy to idle.
     */
    private int oldn;
    private final ArrayList<String> running;
    private final Calendar cal;
    private final SimpleDateFormat sdf;
    /**
     * Volatile because isSimulationRunning reads it without the lock while the scanner thread
     * clears it.
     */
    private volatile boolean simproc_running = false;

    public Processmanager(JProgressBar pb, JLabel label) {
        processes = new ThreadElement[5];
        this.label = label;
        this.pb = pb;
        oldn = 0;
        running = new ArrayList<>();
        new ProcessScanner().start();
        cal = Calendar.getInstance();
        sdf = new SimpleDateFormat();
    }

    public ArrayList<ThreadElement> getProcesses() {
        ArrayList<ThreadElement> list = new ArrayList<>(5);
        for (ThreadElement e : processes) {
            if (e != null) {
                if (e.isRunning()) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    /**
     * Returns false when a simulation is requested while one is running, when all five slots are
     * taken, or when creating the slot element fails. On success the bar turns indeterminate until
     * the scanner sees no running tasks.
     */
    public synchronized boolean addProcess(WpTask t, boolean simproc) {
        if (simproc && simproc_running) {
            return false;
        }
        for (int i = 0; i < processes.length; i++) {
            // process-Array enthält Lücken
            if (processes[i] == null) {
                try {
                    processes[i] = new ThreadElement(t, t.getTaskName(), simproc);
                } catch (Exception ex) {
                    Logger.getLogger(Processmanager.class.getName()).log(Level.SEVERE, "SWAP", ex);
                    return false;
                }
                if (simproc) {
                    simproc_running = true;
                }
                processes[i].startThread();
                if (!pb.isIndeterminate()) {
                    pb.setIndeterminate(true);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Counts occupied slots, which can include tasks that ended since the last scan.
     */
    public synchronized int getNRunning() {
        int count = 0;
        for (int i = 0; i < processes.length; i++) {
            if (processes[i] != null) {
                count++;
            }
        }
        return count;
    }

    public synchronized ArrayList<String> getRunningnames() {
        return new ArrayList<>(running);
    }

    public boolean isSimulationRunning() {
        return simproc_running;
    }

    public void stopAllUnsave() {
        for (int i = 0; i < processes.length; i++) {
            if (processes[i] != null) {
                processes[i].stopUnsave();
            }
        }
    }

    /**
     * Without withSim, each non-simulation task is asked to stop and waited for in turn, while the
     * simulation keeps running. With withSim, every task is asked to stop and none is waited for.
     */
    public void stopAll(boolean withSim) {
        for (int i = 0; i < processes.length; i++) {
            if (processes[i] != null) {
                if (!withSim) {
                    if (!processes[i].isSimulationProcess()) {
                        processes[i].stop();
                        processes[i].join();
                    }
                } else {
                    processes[i].stop();
                }
            }
        }
    }

    /**
     * nr must be a slot index from 0 to 4 holding a task; otherwise an exception is thrown.
     */
    public void stopThread(int nr) {
        processes[nr].stop();
    }

    private class ProcessScanner extends Thread {

        public volatile boolean run;
        private final Object monitor;

        public ProcessScanner() {
            run = true;
            monitor = new Object();
        }

        @Override
        public void run() {
            synchronized (monitor) {
                while (run) {
                    // Captured as finals so the event-thread runnable sees the values from this
                    // scan, not from a later one.
                    final int n;
                    final String first;
                    synchronized (Processmanager.this) {
                        running.clear();
                        for (int i = 0; i < processes.length; i++) {
                            if (processes[i] != null) {
                                if (!processes[i].isRunning()) {
                                    if (processes[i].isSimulationProcess()) {
                                        simproc_running = false;
                                    }
                                    processes[i] = null;
                                } else {
                                    running.add(processes[i].getName());
                                }
                            }
                        }
                        // Called after the cleanup, so n equals the number of names just
                        // collected, and running.get(0) exists when n is 1.
                        n = getNRunning();
                        first = n == 1 ? running.get(0) : null;
                    }
                    // Swing components are updated on the event thread: one task shows its name
                    // and several tasks show a count.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (n > 0) {
                                if (n > 1) {
                                    label.setText(n + " Aufgaben");
                                } else {
                                    label.setText(first);
                                }
                            } else {
                                if (oldn > 0) {
                                    label.setText("bereit");
                                }
                                pb.setIndeterminate(false);
                            }
                            oldn = n;
                        }
                    });

                    try {
                        // Waiting on the private monitor paces the loop at about 500 ms; an
                        // interrupt only ends the wait early.
                        monitor.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * Pairs a task with its display name and simulation flag; each control method passes the call
     * on to the task.
     */
    public class ThreadElement {
        private final WpTask t;
        private final String name;
        private final boolean issimprocess;

        public ThreadElement(WpTask t, String name, boolean issimprocess) throws Exception {
            this.t = t;
            this.name = name;
            this.issimprocess = issimprocess;
        }

        public void startThread() {
            t.start();
        }

        public void stopUnsave() {
            t.stop();
        }

        public void stop() {
            t.stopTask();
        }

        public boolean isSimulationProcess() {
            return issimprocess;
        }

        public boolean isRunning() {
            return t.isAlive();
        }

        public String getName() {
            return name;
        }
        
        /**
         * Blocks until the task finishes; an interrupt ends the wait without notice.
         */
        public void join(){
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }
}
