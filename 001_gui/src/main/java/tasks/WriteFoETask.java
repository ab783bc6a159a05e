/*
 * Builds inventory rows for every stand of one variant and writes them to a table named "iv_" plus
 * the variant name. run opens two connections, one through BasicQueries (shared by ProjectQueries
 * and AnalysisQueries) and one through DefaultStandQueries, and creates the target table before
 * touching any stand. For each stand id it reads the stand and, when the variant has a parent,
 * adds increment values from the parent and the year gap to it. It then builds rows with the
 * method chosen by type and optionally updates the layer. Rows marked as empty are dropped before
 * writing, and progress goes to the main frame. Both connections are closed in finally.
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

public class WriteFoETask extends WpTask {

    private final static Logger LOGGER = Logger.getLogger(WriteFoETask.class.getName());

    /**
     * When true, sq.updateLayer runs for each stand after its rows are built and before they are
     * written.
     */
    private final boolean writeLayer;
    /**
     * Selects the row builder: 0 uses the Assmann rows, 1 the plain inventory rows, 2 and every
     * other value the height profile.
     */
    private final int type;
    private final String variantName;
    private final ConnectionParameters conParams;
    private final SpeciesDefMap sdm;
    private final MainFrameInterface mfi;

    public WriteFoETask(String taskName, int type, boolean writeLayer, String actualVariant, ConnectionParameters cp, MetaDataManager mdm, MainFrameInterface mfi) {
        this.type = type;
        this.name = taskName;
        this.variantName = actualVariant;
        this.conParams = cp;
        // Each task takes its own species map instance from the manager and hands it to the stand
        // queries in run.
        sdm = mdm.newInstanceOfSpeciesDefMap();
        this.mfi = mfi;
        this.writeLayer = writeLayer;
    }


    @Override
    public void run() {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(conParams);
        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setConnection(conParams);
        sq.setSpeciesDefinitionMap(sdm);
        try {
        // The ids are read over the stand queries' connection, while pq and aq below share the
        // BasicQueries connection.
        ArrayList<Integer> allIDs = (new ProjectQueries(sq.getConnection())).getAllIds(variantName);
        ProjectQueries pq = new ProjectQueries();
        pq.setConnection(bq.dbcon);
        AnalysisQueries aq = new AnalysisQueries();
        aq.setConnection(bq.dbcon);
        // If the table cannot be made, no stand is processed and control goes straight to the
        // finally block.
        if (sq.makeTableFoE(variantName)) {
            // Held as a double so done / all divides in floating point, e.g. 3 of 12 stands gives
            // 0.25, shown as "25%". With no ids the loop never runs, so no division by zero
            // happens.
            double all = allIDs.size();
            int done = 0;
            NumberFormat nf = NumberFormat.getPercentInstance();
            StandHelper helper = new StandHelper();
            HeightProfile hp = new HeightProfile();
            Yieldtable yt = new Yieldtable();
            String currentVariant = variantName;
            // A parent named "no", in any case, marks a variant without a parent; then no
            // increments are added and years stays 0.
            String parentVariant = pq.getNodeParent(currentVariant).trim();
            boolean hasparent = true;
            if (parentVariant.compareToIgnoreCase("no") == 0) {
                hasparent = false;
            }
            for (Integer allID : allIDs) {
                // Checked before each stand, so stands already written stay in the table when the
                // task is stopped.
                if (stop) {
                    break;
                }
                int id = allID;
                Stand st;
                st = sq.readStand(id, variantName, true);
                int years = 0;
                if (hasparent) {
                    aq.addIncValuesByParent(st, parentVariant, currentVariant);
                    // Subtracts the parent stand's year from the current stand's year for the same
                    // id, e.g. 2030 minus 2020 gives years = 10.
                    String ysql = "SELECT st_" + currentVariant + ".year-st_" + parentVariant + ".year FROM st_" + currentVariant + " LEFT JOIN st_" + parentVariant + " ON st_" + currentVariant + ".id= st_" + parentVariant + ".id WHERE st_" + currentVariant + ".id=" + id;
                    // The result is unboxed into an int. A null result (no parent stand with this
                    // id) leaves years at 0.
                    Object yearDiff = bq.getSingleDataByStatement(ysql);
                    if (yearDiff != null) {
                        years = (Integer) yearDiff;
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
                if (writeLayer) {
                    sq.updateLayer(st, variantName);
                }
                ArrayList<StandRow> data = new ArrayList<>();
                for (StandRow row : rows) {
                    // A species of -99 marks a row with no content.
                    if (row.species != -99) {
                        data.add(row); // only add not empty lines
                    }
                }
                sq.writeFoEData(id, data, "iv_" + variantName);
                done++;
                double perc = done / all;
                if (mfi != null) {
                    mfi.setStatusText(nf.format(perc) + " erledigt");
                }
            }
        }
        } finally {
            // Runs on success, on a stop and on an exception. A SQLException from closing the
            // second connection is logged and not rethrown.
            bq.closeConnection();
            try {
                sq.getConnection().close();
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "SWAP", ex);
            }
        }
    }
}
