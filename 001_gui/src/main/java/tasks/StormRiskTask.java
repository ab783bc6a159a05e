/*
 * Computes a storm risk value for single trees of every stand in a variant and writes them to a
 * freshly recreated sr_ table. For each stand id it reads the site coordinates and stau value from
 * sitedata and fetches four topex values from the topex web service. It then groups the stand's
 * qualifying trees by species and sends them to the storm risk service in one call per species.
 * Results are inserted in batches through one prepared statement. A web service failure after all
 * retries, or a stand without site data, ends the whole run, but rows already queued are still
 * written. Without a sitedata table nothing is computed.
 */
package tasks;

import Database.BasicQueries;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.ProjectQueries;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import swap.WPEngine;

import tools.DataTool;
import tools.WPProperties;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;
import treegross.base.Tree;

import webservice.Srtm90TopexClient;
import webservice.StormRiskClient;

public class StormRiskTask extends WpTask {
    private static final Logger LOGGER = Logger.getLogger(StormRiskTask.class.getName());    
            
    private final String variantName;
    private final ConnectionParameters conParams;
    private final SpeciesDefMap sdm;
    
    public StormRiskTask(String taskName, String variantName, ConnectionParameters conParams, SpeciesDefMap sdm) {
        this.name = taskName;
        this.variantName = variantName;
        this.conParams = conParams;
        this.sdm = sdm;
    }

    /*
    Berechnet das Sturmrisiko der Einzelbäume je Bestand und Baumart mit Hilfe
    der Topex- und Sturmrisiko-Webservices.
    Daten werden in der Tabelle sr_* gespeichert.    
    */
    @Override
    public void run() {
        // stop is reset here, so only stop requests made while run is active take effect.
        stop = false;
        // nTries comes from the web.numberretries property; each retry loop below makes up to
        // nTries + 1 calls.
        int nTries = WPProperties.getValueInt("web.numberretries");
        int luvLee = 1;
        
        DataTool dt = new DataTool();

        // Returns before any connection is opened, so nothing needs closing.
        if (variantName == null) {
            LOGGER.log(Level.SEVERE, "Tree storm risk: NO variant selected/available! Nothing done.");
            return;
        }

        LOGGER.log(Level.INFO, "starting single tree storm risk for {0}", variantName);

        Srtm90TopexClient topex = new Srtm90TopexClient();
        topex.setReadTimeout(WPProperties.getValueInt("web.timeout"));
        
        StormRiskClient risk = new StormRiskClient();
        risk.setReadTimeout(WPProperties.getValueInt("web.timeout"));

        BasicQueries bq = new BasicQueries();
        bq.setConnection(conParams);

        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setConnection(conParams);
        sq.setSpeciesDefinitionMap(sdm);

        // The sr_ table is dropped and recreated, so each run replaces all earlier results of the
        // variant; a failed drop is only logged.
        if (bq.existsTable("sitedata")) {
            try {
                bq.deleteTable("sr_" + variantName);
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "SWAP", ex);
            }
            bq.makeTable("sr_" + variantName, "id INT, treeno VARCHAR(100), species SMALLINT, risk float");
            
            // These lists are cleared and refilled for each species. They hold one entry per
            // selected tree in the same order, so index ri of the service result matches
            // treeNo.get(ri).
            ArrayList<Double> dbhA = new ArrayList<>();
            ArrayList<Double> hA = new ArrayList<>();
            ArrayList<Double> t1A = new ArrayList<>();
            ArrayList<Double> t2A = new ArrayList<>();
            ArrayList<Double> t3A = new ArrayList<>();
            ArrayList<Double> t4A = new ArrayList<>();
            ArrayList<Integer> stauA = new ArrayList<>();
            ArrayList<String> treeNo = new ArrayList<>();
            
            // Search radius and wind direction for the topex query, the same for every stand.
            double radius = 1000;
            double direction = 270.0;

            PreparedStatement ps;
            String pSql = "INSERT INTO sr_" + variantName + " (id,treeno,species,risk) VALUES(?,?,?,?);";
            // If the statement cannot be prepared, both connections are closed and run returns,
            // leaving the new table empty.
            try {
                ps = bq.dbcon.prepareStatement(pSql);
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "SWAP", ex);
                bq.closeConnection();
                try {
                    sq.getConnection().close();
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "SWAP", e);
                }
                return;
            }

            int bc = 0;
            
            // Stand ids are read through bq's connection, while stands are read through sq's.
            ArrayList<Integer> allIDs = (new ProjectQueries(bq.dbcon)).getAllIds(variantName);
            for(int id : allIDs) {
                if (stop) {
                    break;
                }

                System.out.println("storm risk for " + id);

                ArrayList<ArrayList<Object>> xY;
                try {
                    // Only the first returned row is used; x and y must come back as Double and
                    // stau as Integer.
                    xY = bq.getDataByStatementAsList("SELECT x,y,stau FROM sitedata WHERE id = "+id);
                } catch (SQLException ex) {
                    Logger.getLogger(WPEngine.class.getName()).log(Level.SEVERE, null, ex);
                    break;
                }
                // A stand without site data stops the whole run, not just this stand.
                if (xY == null || xY.isEmpty()) {
                    LOGGER.log(Level.SEVERE, "Tree storm risk: no sitedata for stand {0}! stopping... ", id);
                    break;
                }
                double x = (Double) xY.get(0).get(0);
                double y = (Double) xY.get(0).get(1);
                int stau = (int) xY.get(0).get(2);

                int count = 0;
                boolean ok = false;
                double[] sT = null;
                // count is raised before each call: with nTries = 3 the calls run with count 1 to
                // 4, and the loop gives up after the fourth. A null result counts as a failure,
                // just like an exception.
                while (!ok && count <= nTries) {
                    if (stop) {
                        break;
                    }
                    try {
                        count++;
                        sT = topex.calculateTopexSumStorm0(x, y, radius, direction);
                        if (sT != null) {
                            ok = true;
                            System.out.println("topex ok @ " + id + ": " + Arrays.toString(sT));
                        } else {
                            ok = false;
                            LOGGER.log(Level.WARNING, "WPEngine: WBSERVICE (topex) @ STAND {0} try {1} of {2} failed.", 
                                new Object[]{id, count, nTries});
                        }
                    } catch (Exception ex) {
                        ok = false;
                        LOGGER.log(Level.WARNING, "WPEngine: WBSERVICE (topex) @ STAND " + id + " try " + count + " of " + nTries + " failed.", ex);
                    }
                }
                // ok is also false when stop broke off the retries, so a stop here ends the stand
                // loop through this branch.
                if (!ok || sT==null) {
                    LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ALL " + nTries + " calls (storm topex stand {0}) faild! stopping... ", id);
                    break;
                }

                Stand st = sq.readStand(id, variantName, false);
                // One service call per species in the stand; the topex values and stau are the
                // same for all of its trees.
                for (int i = 0; i < st.nspecies; i++) {
                    if (stop) {
                        break;
                    }
                    int speciesCode = st.sp[i].code;
                    
                    dbhA.clear();
                    hA.clear();
                    t1A.clear();
                    t2A.clear();
                    t3A.clear();
                    t4A.clear();
                    stauA.clear();
                    treeNo.clear();

                    for (int j = 0; j < st.ntrees; j++) {
                        Tree t = st.tr[j];
                        // Only trees whose out field is -1, of this species and with d of at least
                        // 7 are sent.
                        if (t.out == -1 && t.code == speciesCode && t.d >= 7) {
                            treeNo.add(t.no);
                            dbhA.add(t.d);
                            hA.add(t.h);
                            t1A.add(sT[0]);
                            t2A.add(sT[1]);
                            t3A.add(sT[2]);
                            t4A.add(sT[3]);
                            stauA.add(stau);
                        }
                    }
                    
                    // Species codes map to the service's groups by range: 511 gives FI and 720
                    // gives KILAE. Codes of 900 and above fall back to BUEI, like those below 300.
                    String speciesGrp;
                    if (speciesCode < 300) {
                        speciesGrp = "BUEI";
                    } else if (speciesCode >= 300 && speciesCode < 500) {
                        speciesGrp = "ALHALN";
                    } else if (speciesCode >= 500 && speciesCode < 520) {
                        speciesGrp = "FI";
                    } else if (speciesCode >= 520 && speciesCode < 700) {
                        speciesGrp = "TADGL";
                    } else if (speciesCode >= 700 && speciesCode < 900) {
                        speciesGrp = "KILAE";
                    } else {
                        speciesGrp = "BUEI";
                    }

                    double[] stRisk = null;
                    // A species with no selected trees makes no call and leaves ok unchanged, so
                    // it neither writes rows nor stops the run.
                    if (treeNo.size() > 0) {
                        count = 0;
                        ok = false;
                        while (!ok && count <= nTries) {
                            if (stop) {
                                break;
                            }
                            try {
                                count++;
                                stRisk = risk.getRisk4(speciesGrp, dt.doubleListToArray(dbhA), dt.doubleListToArray(hA), 
                                    dt.doubleListToArray(t1A), dt.doubleListToArray(t2A), dt.doubleListToArray(t3A), dt.doubleListToArray(t4A), dt.intListToArray(stauA), luvLee);
                                if (stRisk == null) {
                                    ok = false;
                                    LOGGER.log(Level.WARNING, "WPEngine: WBSERVICE (storm riks) @ STAND {0} try {1} of {2} failed.", 
                                        new Object[]{id, count, nTries});
                                } else {
                                    System.out.println("risk ok @ " + id + " (" + speciesGrp + ")");
                                    ok = true;
                                }
                            } catch (Exception ex) {
                                ok = false;
                                LOGGER.log(Level.WARNING, "WPEngine: WBSERVICE (storm riks) @ STAND " + id + " try " + count + " of " + nTries + " failed.", ex);
                            }

                        
                        }
                        // If all calls for a species failed, the species loop ends here, and the
                        // check after that loop then ends the stand loop.
                        if (!ok) {
                            break;
                        }
                    }
                    // Results are stored only when the service returns one value per tree sent;
                    // otherwise this species is skipped without a log entry.
                    if (stRisk !=null && stRisk.length==treeNo.size()) {
                        for(int ri=0; ri<stRisk.length; ri++) {
                            try {
                                ps.setInt(1, id);
                                ps.setString(2, treeNo.get(ri));
                                ps.setInt(3, speciesCode);
                                ps.setFloat(4, (float) stRisk[ri]);
                                ps.addBatch();
                                bc++;
                            } catch (SQLException ex) {
                                LOGGER.log(Level.SEVERE, "SWAP", ex);
                            }
                        }
                        // The size check runs after a whole species has been added, so a batch can
                        // exceed 500: 480 queued plus 60 trees gives 540 before it is sent.
                        if (bc>=500) {
                            bc=0;
                            try {
                                ps.executeBatch();
                                ps.clearBatch();
                            } catch (SQLException ex) {
                                LOGGER.log(Level.SEVERE, "SWAP", ex);
                            }
                        }
                    }
                }
                if (!ok) {
                    LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ALL " + nTries + " calls (storm risk stand {0}) faild! stopping... ", id);
                    break;
                }
            }
            // Sends whatever is left, including after an early break on failure or stop.
            if (bc>0) {
                try {
                    ps.executeBatch();
                    ps.clearBatch();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "SWAP", ex);
                }                
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException ex) {
                    LOGGER.log(Level.SEVERE, "SWAP", ex);
                }
            }
        }

        // Both connections are closed on every path past the variant check, including when the
        // sitedata table is missing.
        bq.closeConnection();

        try {
            sq.getConnection().close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "SWAP", ex);
        }
    }
    
}
