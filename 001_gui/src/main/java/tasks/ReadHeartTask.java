/*
 * Inserts red-heart risk results for a list of input rows into a target table, using twenty worker
 * threads that call the risk client in parallel. Workers pull rows one at a time through
 * synchronized getNextRow and pass the four returned values to synchronized addResult. That method
 * shares one prepared INSERT and commits every 1000 rows. run turns off auto-commit, starts and
 * joins the workers, then executes and commits the remainder. It then restores the earlier
 * auto-commit mode and closes the connection if asked. stopTask aborts the workers after their
 * current row.
 */
package tasks;

import gui.MainFrameInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReadHeartTask extends WpTask implements Stoppable {
    /**
     * Number of worker threads, each of which creates its own risk client.
     */
    private final int nT = 20;
    private final int batchSize = 1000;
    
    private final ArrayList<ArrayList<Object>> rows;
    private final int nRows;
    private final Connection con;
    private final String targetTable;
    private final MainFrameInterface mfi;
    private final boolean closeCon;
    
    /**
     * Auto-commit mode found at construction; closeCon restores it after run has turned it off.
     */
    private boolean autoCommit;
    private RhThread[] t;
    
    /**
     * These four fields are shared by all workers and changed only inside the two synchronized
     * methods. The exceptions are the reset and the final flush in run, which happen while no
     * worker is alive.
     */
    private int index;
    private int batchCount;
    private int totalCount;
    private PreparedStatement ps;
    
    public ReadHeartTask(Connection con, boolean closeCon, String targetTable, ArrayList<ArrayList<Object>> rows, MainFrameInterface mfi) {
        this.con=con;
        this.autoCommit=true;
        if (con!=null) {
            try {
                this.autoCommit = con.getAutoCommit();
            } catch (SQLException ex) {
                Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        this.targetTable=targetTable;
        this.rows = rows;
        if (rows==null) {
            nRows = 0;
        } else {
            nRows = rows.size();
        }
        
        this.name = "ReadHeartTask -> " + this.targetTable;
        this.mfi = mfi;
        this.closeCon=closeCon;
    }
    
    /**
     * run calls this on each of its early returns and at its end. The connection is closed only
     * when the constructor was told to close it.
     */
    private void closeCon() {
        if (con!=null) {
            try {
                con.setAutoCommit(autoCommit);
            } catch (SQLException ex) {
                Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (closeCon) {
                try {
                    con.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }
    
    @Override
    public void run() {
        stop = false;
        
        index = -1;
        batchCount=0;
        totalCount=0;
        
        try {
            // Auto-commit is off so that addResult and the final flush decide when rows are
            // committed. The target table must take six values in the order id, tree number and
            // four risk values.
            con.setAutoCommit(false);
            ps = con.prepareStatement("INSERT INTO "+targetTable+" VALUES(?,?,?,?,?,?);");
        } catch (SQLException ex) {
            Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
            closeCon();
            return;
        }
        
        if (rows==null) {
            Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, "Row list is null! Nothing done.");
            try {
                ps.close();
            } catch (SQLException ex) {
                Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
            }
            closeCon();
            return;
        }
        
        // Workers start only after ps exists, because addResult ignores results while ps is null.
        t = new RhThread[nT];
        for (int i=0; i<t.length; i++) {
            t[i] = new RhThread();
            t[i].start();
        }
        
        // Joining all workers before the flush ensures no addResult call can still be adding to
        // the batch.
        for (RhThread t1 : t) {
            try {
                t1.join();
            } catch (InterruptedException ex) {
                Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        
        // The rest of fewer than batchSize rows is executed and committed here.
        if (ps!=null) {
            try {
                if (batchCount>0) {
                    ps.executeBatch();
                    con.commit();
                    if (mfi!=null) {
                        // totalCount counts rows handed out: 2500 of 4000 rows gives 62.5, which
                        // Math.round turns into 63%.
                        mfi.setStatusText(Math.round(((double)totalCount/(double)rows.size())*100) + "% erledigt");
                    }
                }
            } catch (SQLException ex) {
                Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
            } finally {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        
        closeCon();
    }
    
    /**
     * This may be called before run has created the workers; in that case only the flag is set.
     */
    @Override
    public void stopTask() {
        this.stop = true;
        if (t!=null) {
            for (RhThread t1 : t) {
                if (t1!=null) {
                    t1.abort();
                }
            }
        }
    }
    
    /**
     * Each row goes to exactly one worker. Once all nRows rows, counted at construction, are
     * taken, this returns null, which ends the calling worker's loop.
     */
    private synchronized ArrayList<Object> getNextRow() {
        index++;
        if (rows!=null) {
            if (index<nRows) {
                totalCount++;
                return rows.get(index);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    
    /**
     * When the batch already holds 1000 rows it is executed and committed before the new row is
     * added. So the 1001st result triggers the commit of the first 1000 and starts the next batch.
     */
    private synchronized void addResult(int id, String treeNo, double p1, double p2, double p3, double p4) {
        if (ps!=null && con!=null) {
            if (batchCount>=batchSize) {
                try {
                    ps.executeBatch();
                    con.commit();
                    ps.clearBatch();
                    if (mfi!=null) {
                        mfi.setStatusText(Math.round(((double)totalCount/(double)nRows)*100) + "% erledigt");
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
                }
                batchCount=0;
            }
            try {
                ps.setInt(1, id);
                ps.setString(2, treeNo);
                ps.setDouble(3, p1);
                ps.setDouble(4, p2);
                ps.setDouble(5, p3);
                ps.setDouble(6, p4);
                ps.addBatch();
                batchCount++;
            } catch (SQLException ex) {
                Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Each worker keeps taking rows until none are left or abort is called.
     */
    private class RhThread extends Thread {
        private volatile boolean run;
        private RedHeartRiskClient rhc;
        private final int nTries = 5;
        
        @Override
        public void run() {
            rhc = new RedHeartRiskClient();
            
            run=true;
            
            while (run) {
                ArrayList<Object> row = getNextRow();
                if (row==null) {break;}
                
                // Row layout: id, tree number, then age and dbh as Integer, length as Double, hnn
                // and three site values as Integer. A different boxed type makes these casts
                // throw.
                int id = (int) row.get(0);
                String treeNo = (String) row.get(1);
                double age = (int) row.get(2);
                double dbh = (int) row.get(3);
                double length = (double) row.get(4);
                double hnn = (int) row.get(5);
                int soi = (int) row.get(6);
                int moi = (int) row.get(7);
                int nut = (int) row.get(8);
                
                int count = 0;
                boolean ok = false;
                // count runs from 0 to nTries, so a row gets up to six attempts. Only the last
                // failure is logged, and a row that fails every attempt produces no result.
                while (!ok && count<=nTries) {
                    try {
                        double[] r = rhc.getRisk0(age, dbh, length, hnn, soi, moi, nut);
                        addResult(id, treeNo, r[0], r[1], r[2], r[3]);
                        ok=true;
                    } catch (Exception ex) {
                        if (count>=nTries) {
                            Logger.getLogger(ReadHeartTask.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        count++;
                    }
                }
            }
        }
        
        /**
         * Takes effect at the next loop check, so the row in progress, retries included, is still
         * finished.
         */
        public void abort() {
            this.run = false;
        }
    }
}
