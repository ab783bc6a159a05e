package Deadwood;

import Assortment.AllAssortments;

import Database.BasicQueries;
import Database.ConnectionFactory;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.ProjectQueries;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

/**
 * Returns the development of all dead (natural drop) trees in a variant
 * as m3/ha for each year.
 */
public class DeadWoodVariant {

    private final Connection datacon;
    private final SpeciesDefMap sdm;
    /**
     * Holds the last year of the result after getDevelopmentOfDeadwood.
     */
    public int year = 0;
    /**
     * Divisor for all volume columns: the summed metadata area, or the number of stands when there
     * is no metadata table.
     */
    private double ha_tot;
    private final JProgressBar out;
    private final ConnectionParameters cp;
    /**
     * Checked between stands only. It is reset at the start of each run, so calling stop() before
     * a run has no effect.
     */
    private volatile boolean stop = false;

    /**
     * Opens its own database connection; release it with closeDbConnection.
     */
    public DeadWoodVariant(SpeciesDefMap sdm, JProgressBar out, ConnectionParameters cp) {
        this.out = out;
        this.datacon = new ConnectionFactory().openDBConnection(cp.type, cp.db, cp.user, cp.pw, false, true);
        this.sdm = sdm;
        this.cp = cp;
    }

    public double getWeight() {
        return ha_tot;
    }
    
    public void stop(){
        stop = true;
    }

    /**
     * @param variant the variant whose stands are evaluated
     * @param species the species of the trees to be included
     * @param asfile the assortment xml file used for sorting the dead trees
     * @param savetable the name of the table in the database where the tree
     * sorting results are to be saved("logs_X")
     * @return an array with 0: total deadwood volume, 1: standing tree
     * deadwood, 2: lying deadwood, 3: stump deadwood
     * @throws java.sql.SQLException
     */
    public double[][] getDevelopmentOfDeadwood(String variant, int species, String asfile, String savetable) throws SQLException {
        if (out != null) {
            out.setValue(0);
        }
        AllAssortments as = new AllAssortments(asfile);
        BasicQueries bq = new BasicQueries(datacon);

        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setSpeciesDefinitionMap(sdm);
        sq.setConnection(cp);

        int standyear = (Integer) bq.getSingleDataByStatement("SELECT max(year) FROM st_" + variant);
        // Without dead trees, both bounds fall back to standyear, giving a single row.
        ArrayList<Object> y = (ArrayList) bq.getDataByStatementAsList("SELECT COALESCE(min(outyear)," + standyear + "), COALESCE(max(outyear), " + standyear + ") FROM tr_" + variant + " WHERE outyear > -1").get(0);
        int startyear = (Integer) y.get(0);
        int until = (Integer) y.get(1);
        //if there are living trees still in st_
        if (standyear > until) {
            until = standyear;
        }
        year = until;//final year
        // Example: startyear 2000 and until 2010 give 11 rows.
        int nyears = until - startyear + 1;
        double[][] result = new double[nyears][7];
        // Maps a calendar year to its row. addData throws a NullPointerException for a stand year
        // outside startyear..until.
        HashMap<Integer, Integer> yearsindex = new HashMap<Integer, Integer>();
        for (int i = 0; i < nyears; i++) {
            result[i][6] = startyear + i;
            yearsindex.put(startyear + i, i);
        }

        ArrayList<Integer> stands = new ProjectQueries(datacon).getAllIds(variant);
        int nstands = stands.size();
        boolean me = false;
        if (bq.existsTable("metadata")) {
            ha_tot = Double.parseDouble(bq.getSingleDataByStatement("SELECT sum(size_ha1000/1000.0) FROM metadata").toString());
            me = true;
        } else {
            ha_tot = nstands;
        }
        DeadWood dw = new DeadWood(datacon, as, savetable);

        int udcounter = 0;
        this.stop = false;
        for (int i = 0; i < nstands && !stop; i++) {
            int id = stands.get(i);
            Stand st = sq.readStand(id, variant, true);
            // false is enough because each stand is freshly read and not used again.
            double[][] standresult = dw.getDevelopmentOfDeathWood(st, species, false);
            // weight the stand by its area if metadata is available,
            // otherwise each stand counts as one
            double weight;
            if (me) {
                // With metadata every stand is weighted by its area, so dividing by ha_tot gives
                // an area-weighted mean.
                weight = Double.parseDouble(bq.getSingleDataByStatement("SELECT size_ha1000/1000.0 FROM metadata WHERE id=" + id).toString());
            } 
            else {
                weight = 1.0;
            }
            addData(result, standresult, yearsindex, weight);

            udcounter++;
            if (out != null
                    && udcounter >= 10) {
                // update progress bar infrequently
                int prozent = (int) Math.round(((double) (i + 1) / (double) nstands) * 100);
                out.setValue(prozent);
                out.revalidate();
                udcounter = 0;
            }
        } // for stands
        dw.closeTreeSorterStatements(true);

        if (out != null) {
            out.setValue(100);
            out.revalidate();
        }
        //correct for the number of hectares
        for (double[] result1 : result) {
            // Column 6 holds the year and is not divided.
            for (int j = 0; j < 6; j++) {
                result1[j] = (result1[j]/ha_tot);
            }
        }
        return result;
    }

    private void addData(double[][] result, double[][] newdata, HashMap<Integer, Integer> index, double weight) {
        for (double[] newdata1 : newdata) {
            int yearl = (int) newdata1[6];
            int yi = index.get(yearl);
            for (int j = 0; j < 6; j++) {
                result[yi][j] = result[yi][j] + (weight * newdata1[j]);
            }
        }
    }

    public void closeDbConnection() {
        if (datacon != null) {
            try {
                datacon.close();
            } 
            catch (SQLException ex) {
                Logger.getLogger(DeadWoodVariant.class.getName()).log(Level.SEVERE, "WPEngine", ex);
            }
        }
    }

}
