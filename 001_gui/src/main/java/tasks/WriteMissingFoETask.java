/*
 * Fills in inventory tables for every variant of the project that has no "iv_" table yet. The
 * variants and their stand ids come from ProjectQueries. A variant whose table already exists is
 * skipped, so the task only fills gaps. For each remaining variant it creates the table and runs
 * the same per-stand work as the single-variant writer: read the stand, add parent increments and
 * the year gap when a parent exists, build rows by type, drop empty rows and write the rest. No
 * layer update happens here. Progress restarts at zero for each variant, and both connections are
 * closed in finally.
 */
package tasks;

import Database.AnalysisQueries;
import Database.BasicQueries;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.MetaDataManager;
import Database.ProjectQueries;

import Helpers.HeightProfile;
import Helpers.StandHelper;
import Helpers.StandRow;
import Helpers.Yieldtable;

import gui.MainFrameInterface;

import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

public class WriteMissingFoETask extends WpTask {

    private final static Logger LOGGER = Logger.getLogger(WriteMissingFoETask.class.getName());

    /**
     * Selects the row builder: 0 uses the Assmann rows, 1 the plain inventory rows, 2 and every
     * other value the height profile.
     */
    private final int type;
    private final ConnectionParameters conParams;
    private final SpeciesDefMap sdm;
    private final MainFrameInterface mfi;

    public WriteMissingFoETask(String taskName, int type, ConnectionParameters cp, MetaDataManager mdm, MainFrameInterface mfi) {
        this.type = type;
        this.name = taskName;
        this.conParams = cp;
        sdm = mdm.newInstanceOfSpeciesDefMap();
        this.mfi = mfi;
    }


    @Override
    public void run() {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(conParams);
        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setConnection(conParams);
        sq.setSpeciesDefinitionMap(sdm);
        ProjectQueries pq = new ProjectQueries();
        pq.setConnection(bq.dbcon);
        AnalysisQueries aq = new AnalysisQueries();
        aq.setConnection(bq.dbcon);

        ArrayList<String> allVariants = pq.getAllVariants();
        NumberFormat nf = NumberFormat.getPercentInstance();
        StandHelper helper = new StandHelper();
        HeightProfile hp = new HeightProfile();
        Yieldtable yt = new Yieldtable();

        try {
        for (String allVariant : allVariants) {
            // The inner loop checks stop as well. Its break only leaves the current variant, so
            // this check is what ends the run.
            if (stop) {
                break;
            }
            // The ids are fetched for every variant, including those whose table already exists
            // and are then skipped.
            ArrayList<Integer> allIDs = pq.getAllIds(allVariant);
            double all = allIDs.size();
            // Existing tables are left untouched. Only a missing "iv_" table leads to creating it
            // and writing data.
            if (!bq.existsTable("iv_" + allVariant)) {
                if (sq.makeTableFoE(allVariant)) {
                    System.out.println("calculate FoE-data for variant " + allVariant);
                    // Counted per variant, so the status text shows progress within the current
                    // variant, e.g. 5 of 20 stands gives "25% erledigt".
                    int ndone = 0;
                    // for each variant
                    String currentVariant = allVariant;
                    String parentVariant = pq.getNodeParent(currentVariant).trim();
                    boolean hasparent = true;
                    // A parent named "no", in any case, means no parent; then no increments are
                    // added and years stays 0.
                    if (parentVariant.compareToIgnoreCase("no") == 0) {
                        hasparent = false;
                    }
                    for (Integer allID : allIDs) {
                        if (stop) {
                            break;
                        }
                        int id = allID;
                        Stand st;
                        st = sq.readStand(id, currentVariant, true);
                        int years = 0;
                        if (hasparent) {
                            aq.addIncValuesByParent(st, parentVariant, currentVariant);
                            // Subtracts the parent stand's year from the current stand's year for
                            // the same id, e.g. 2030 minus 2020 gives 10.
                            String ysql = "SELECT st_" + currentVariant + ".year-st_" + parentVariant + ".year FROM st_" + currentVariant + " LEFT JOIN st_" + parentVariant + " ON st_" + currentVariant + ".id= st_" + parentVariant + ".id WHERE st_" + currentVariant + ".id=" + id;
                            // A null result (no parent stand for this id) leaves years at 0.
                            Object yobj = bq.getSingleDataByStatement(ysql);
                            if (yobj != null) {
                                years = (Integer) yobj;
                            }
                        }
                        StandRow[] rows;
                        switch (type) {
                            case 0:
                                rows = helper.createInventoryRowsAssmann(st, years, yt, true);
                                break;
                            case 1:
                                rows = helper.createInventoryRows(st, years, yt, true);
                                break;
                            case 2:
                                rows = hp.createInventoryRowsFromHeightProfile(st, years, yt, true);
                                break;
                            default:
                                rows = hp.createInventoryRowsFromHeightProfile(st, years, yt, true);
                                break;
                        }
                        ArrayList<StandRow> data = new ArrayList<>();
                        for (StandRow row : rows) {
                            // A species of -99 marks a row with no content.
                            if (row.species != -99) {
                                data.add(row); // only add not empty lines
                            }
                        }
                        sq.writeFoEData(id, data, "iv_" + currentVariant);
                        ndone++;
                        double perc = ndone / all;
                        if (mfi != null) {
                            mfi.setStatusText(nf.format(perc) + " erledigt");
                        }
                    }
                }
            }
        }
        } finally {
        // Closes both connections however the loop ends. A SQLException from the second close is
        // only logged.
        bq.closeConnection();
        try {
            sq.getConnection().close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "SWAP", ex);
        }
        }
    }
}
