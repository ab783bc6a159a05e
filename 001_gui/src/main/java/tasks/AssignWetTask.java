/*
 * Assigns a WET value to every stand of the engine's current variant and stores it in the wet
 * column of that variant's st_ table. run opens two connections, one for reading stands and one
 * for updates, and builds a WET manager chosen by the method label. For each stand id it reads the
 * stand, asks the manager for its value and queues an UPDATE, sending the queue every 500 rows and
 * once more at the end. Progress goes to the main frame's status line when a frame is given. If
 * the label matches no case, no manager is built and only the connections are closed.
 */
package tasks;

import Database.BasicQueries;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.ProjectQueries;

import Helpers.wet.WetManager;
import Helpers.wet.nds.FinalWET;
import Helpers.wet.sah.FinalBZT;
import Helpers.wet.swh.FinalWETswh;

import gui.MainFrameInterface;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import swap.WPEngine;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

public class AssignWetTask extends WpTask {
    private static final Logger LOGGER = Logger.getLogger(AssignWetTask.class.getName());
    
    private final String variantName;
    private final ConnectionParameters conParams;
    private final SpeciesDefMap sdm;
    
    private final String method;
    private final String s;
    private final String programpath;
    private final MainFrameInterface mfi;
    
    /**
     * The variant, connection settings, separator and program path are read from the engine at
     * construction time, so run works on the variant that was active when the task was created.
     */
    public AssignWetTask(String taskName, String method, WPEngine engine, MainFrameInterface mfi) {
        this.name = taskName;
        this.variantName = engine.actualVariant;
        this.conParams = engine.conParam;
        this.sdm = engine.mdm.newInstanceOfSpeciesDefMap();
        this.s = engine.s;
        this.programpath = engine.programpath;
        
        this.mfi = mfi;
        this.method = method;
    }

    @Override
    public void run() {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(conParams);
        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setConnection(conParams);
        sq.setSpeciesDefinitionMap(sdm);
        
        // Ids are read once before the loop, and their count is the denominator of the progress
        // share.
        ArrayList<Integer> allIDs = (new ProjectQueries(sq.getConnection())).getAllIds(variantName);
        
        Object wetManager = null;        
        String path = programpath + s + "ModellData" + s + "wet" + s;
        // Only db is always filled in below (plus type, user and pw in the standard case), and
        // this one object is passed to whichever manager is built.
        ConnectionParameters cp = new ConnectionParameters(
            1, "", "", "");
        
        // Labels must match exactly. The three mdb cases point at a file under ModellData/wet,
        // while the standard case uses ModellData/wpengine_hsql with the wet_nds_ table prefix.
        switch(method) {
            case "Niedersachsen (mdb nur Windows)": {
                path = path + "WET_vCh.mdb";
                cp.db = path;
                wetManager = new FinalWET(cp, null, bq.dbcon);
                break;
            }  
            case "Schleswig-Holstein (mdb nur Windows)": {
                path = path + "WET_SWH.mdb";
                cp.db = path;
                wetManager = new FinalWETswh(cp, bq.dbcon);
                break;
            }    
            case "Sachsen-Anhalt (mdb nur Windows)": {
                path = path + "BZT.mdb";
                cp.db = path;
                wetManager = new FinalBZT(cp, bq.dbcon);
                break;
            }   
            case "Niedersachsen (Standard)": {
                path = programpath + s + "ModellData" + s + "wpengine_hsql";
                cp.db = path;
                cp.type = 5;
                cp.user = "wpengine";
                cp.pw = "wpengine";
                wetManager =  new FinalWET(cp, "wet_nds_", bq.dbcon);
                break;
            }        
        }
        System.out.println(path);
        
        if (wetManager!=null) {
            NumberFormat nf = NumberFormat.getPercentInstance();
            
            int wet;
                String sql = "UPDATE st_" + variantName + " SET wet = ? WHERE id=?";
                     
                int bCount = 0;
                double counter = 0;
                // The statement is closed by try-with-resources even when a batch fails; any
                // SQLException ends the whole loop and is only logged.
                try(PreparedStatement ps = bq.dbcon.prepareStatement(sql);) {
                    for(int i : allIDs) {
                        // Stop is checked before each stand, and breaking out still reaches the
                        // final flush, so rows already queued are written.
                        if (stop) {
                            break;
                        }

                        Stand st = sq.readStand(i, variantName, false);
                        // The cast relies on each of the three manager classes implementing
                        // WetManager.
                        wet = ((WetManager)wetManager).assignWET(st);

                        ps.setInt(1, wet);
                        ps.setInt(2, i);
                        ps.addBatch();
                        
                        bCount++;
                        counter++;
                        
                        // With 1200 stands the batch is sent at 500 and at 1000, and the remaining
                        // 200 go out after the loop.
                        if (bCount>=500) {
                            ps.executeBatch();
                            ps.clearBatch();
                            bCount=0;
                        }

                        if (mfi!=null) {
                            // The percent format renders a share as text: after 250 of 1000 stands
                            // the share is 0.25, shown as 25%.
                            mfi.setStatusText(nf.format(counter/allIDs.size())+" erledigt");
                        }
                    }
                    
                    if (bCount>0) {
                        ps.executeBatch();
                        ps.clearBatch();
                    }

                    if (mfi!=null) {
                        mfi.setStatusText("WET-Zuweisung beendet ("+nf.format(counter/allIDs.size())+" erledigt)");
                    }
                }
                catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "SWAP", ex);
                }      
        }
            
        // Both connections are closed whether or not a manager was built.
        try {
            sq.getConnection().close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        
        bq.closeConnection();
    }
    
}
