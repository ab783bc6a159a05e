package Assortment;

import Database.BasicQueries;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.ProjectQueries;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

/**
 * Sorts the trees of all stands of a variant into assortments, in its own thread, and writes the
 * logs to the table log_&lt;variant&gt; of the project database (made anew on each run).
 */
public class VariantSorter extends Thread {

    private static final Logger LOGGER = Logger.getLogger(VariantSorter.class.getName());

    private SpeciesDefMap sdm;
    private ConnectionParameters cp;
    private String file, variant;
    private int stratum;
    private boolean bark, round, huber;
    private volatile boolean stop = false;
    private volatile boolean done = false;
    private volatile double percentageDone = 0;

    /**
     * starts sorting; wait for the end with join()
     *
     * @param sdm species definitions
     * @param cp the project database
     * @param file the assortment file (XML)
     * @param variant the variant to sort
     * @param stratum part of the trees, as StandSorter.sortStand takes it (-2 dead and removed
     * trees with decay, -1 all, 0 standing, above 0 removed in or after that year)
     * @param bark diameters over bark
     * @param round diameters rounded down to full cm
     * @param huber volume from the mid diameter
     */
    public void sortAllStands(SpeciesDefMap sdm, ConnectionParameters cp, String file, String variant,
            int stratum, boolean bark, boolean round, boolean huber) {
        this.sdm = sdm;
        this.cp = cp;
        this.file = file;
        this.variant = variant;
        this.stratum = stratum;
        this.bark = bark;
        this.round = round;
        this.huber = huber;
        start();
    }

    @Override
    public void run() {
        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setSpeciesDefinitionMap(sdm);
        sq.setConnection(cp);
        if (sq.getConnection() == null) {
            done = true;
            return;
        }
        String table = "log_" + variant;
        try {
            BasicQueries bq = new BasicQueries(sq.getConnection());
            if (bq.existsTable(table)) {
                bq.deleteTable(table);
            }
            sq.makeTableLogs(table);
            ArrayList<Integer> ids = new ProjectQueries(sq.getConnection()).getAllIds(variant);
            StandSorter sorter = new StandSorter(file, sq.getConnection());
            for (int i = 0; i < ids.size() && !stop; i++) {
                Stand st = sq.readStand(ids.get(i), variant, true);
                if (st != null) {
                    sorter.sortStand(st, stratum, table, bark, round, huber);
                }
                percentageDone = (i + 1) / (double) ids.size();
            }
            if (ids.isEmpty()) {
                percentageDone = 1;
            }
            LOGGER.log(Level.INFO, "variant {0} sorted into {1}", new Object[]{variant, table});
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "sorting variant " + variant, ex);
        } finally {
            try {
                sq.getConnection().close();
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            done = true;
        }
    }

    /**
     * @return true once sorting has ended (finished or stopped)
     */
    public boolean isDone() {
        return done;
    }

    /**
     * @return share of the stands sorted, 0 to 1
     */
    public double getPercentageDone() {
        return percentageDone;
    }

    /**
     * ends sorting after the stand in work
     */
    public void forceStop() {
        stop = true;
    }
}
