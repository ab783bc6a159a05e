/*
 * Writes simulated stands as plain-text SQL INSERT statements into two files instead of a
 * database: per-tree rows go to the tree file, and stand rows plus optional aggregate-index rows
 * go to the stand file. writeStand and writePreparedStand both call writeTR first and then a
 * stand-row writer, so a stand's ai_ row always precedes its st_ row. The index fields are
 * instance state that writeTR resets, accumulates and writes within one call. Most measurements
 * are scaled to integers by 100, 1000 or 10000 and truncated. close must be called so that
 * buffered output reaches both files.
 */
package Database;

import Helpers.CrownProjection;
import Helpers.LeafArea;
import Helpers.StandHelper;
import Helpers.Valuation;

import Simulation.PreparedStandData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;

import treegross.base.FunctionInterpreter;
import treegross.base.SpeciesDefMap;
import treegross.base.Stand;
import treegross.base.Tree;

public class StandWriterSQLTXT implements StandQueries {

    /**
     * out_tr receives only tr_ INSERTs; out_st receives both st_ and ai_ INSERTs.
     */
    private final PrintWriter out_tr;
    private final PrintWriter out_st;
    private final String newname;
    private final CrownProjection sc;
    private final LeafArea la;
    private final StandHelper sh;
    private final Valuation valuation;
    private boolean valuate = false;
    private final String t_st;
    private final String t_tr;
    private boolean indices = false;
    private int backyears = 0;
    //aggregate indices
    private double hout;
    /**
     * Accumulated in writeTR only when indices is true and reset at the start of each call; hout
     * and tout hold harvested and thinned volume, ntrees_l the standing stems and ntrees_h the
     * standing habitat stems, all weighted by each tree's fac.
     */
    private double tout;
    private double vol;
    private double mort;
    private double a_index;
    private double hmax;
    private double inc;
    private double ntrees_l;
    private double ntrees_h;
    /**
     * dummyt is reused to hold a tree's previous-period diameter and height, so fi can evaluate
     * the species volume function on them without creating a new Tree for each row.
     */
    private final Tree dummyt = new Tree();
    private final FunctionInterpreter fi = new FunctionInterpreter();

    /**
     * Both paths come from outfile plus a suffix, e.g. "run1" gives run1_tr.sql and run1_st.sql.
     * The tree file is opened first; if the stand file cannot be opened, the tree stream is
     * closed, any close failure is attached as suppressed, and the original exception is rethrown,
     * so no stream is left open.
     */
    public StandWriterSQLTXT(String outfile, String newname) throws FileNotFoundException {

        this.t_st = outfile + "_st.sql";
        this.t_tr = outfile + "_tr.sql";
        OutputStream trStream = new FileOutputStream(this.t_tr);
        OutputStream stStream;
        try {
            stStream = new FileOutputStream(this.t_st);
        } catch (FileNotFoundException e) {
            try {
                trStream.close();
            } catch (IOException ex) {
                e.addSuppressed(ex);
            }
            throw e;
        }

        // The writers use the platform default charset and buffer their output until it is flushed
        // or closed.
        this.out_tr = new PrintWriter(new OutputStreamWriter(trStream));
        this.out_st = new PrintWriter(new OutputStreamWriter(stStream));
        this.newname = newname;
        this.sc = new CrownProjection();
        this.la = new LeafArea();
        this.sh = new StandHelper();
        this.valuation = new Valuation();
    }

    public String getPath_ST() {
        return this.t_st;
    }

    public String getPath_TR() {
        return this.t_tr;
    }

    @Override
    public void setValuate(boolean aflag) {
        this.valuate = aflag;
    }

    /**
     * writeTR divides the per-year totals by backyears, so it should be positive whenever aflag is
     * true.
     */
    @Override
    public void setSaveIndices(boolean aflag, int backyears) {
        this.indices = aflag;
        this.backyears = backyears;
    }

    @Override
    public void close() {
        this.out_tr.close();
        this.out_st.close();
    }

    /**
     * tablename is not used; target table names come from newname. writeTR must run first because
     * it appends the ai_ row to the stand file ahead of the st_ row.
     */
    @Override
    public void writeStand(Stand st, String tablename) {
        this.writeTR(st);
        this.writeST(st);
    }

    /**
     * standname must parse as an int, otherwise Integer.parseInt throws NumberFormatException
     * before anything is written.
     */
    private void writeTR(Stand st) {

        int id = Integer.parseInt(st.standname);

        if (this.valuate) {
            this.valuation.valuateAllTreesOfStand(st);
        }

        // Clearing the totals here keeps one stand's sums from carrying into the next stand
        // written by the same instance.
        if (indices) {
            vol = 0;
            mort = 0;
            hout = 0;
            tout = 0;
            a_index = 0;
            hmax = 0;
            ntrees_l = 0;
            ntrees_h = 0;
            inc = 0;
        }

        String out = "INSERT INTO tr_" + newname + " "
                + "(id, "
                + "treeno, "
                + "species, "
                + "age, "
                + "x, "
                + "y, "
                + "dbh, "
                + "height, "
                + "vol_1000, "
                + "factor, "
                + "crownbase, "
                + "crownwidth, "
                + "si, "
                + "outyear, "
                + "outtype, "
                + "habitattree, "
                + "croptree, "
                + "tempcroptree, "
                + "pwohc, "
                + "c66, "
                + "c66c, "
                + "vitality)"
                + "VALUES (";

        // Every tree gets its own INSERT, removed ones included. Casts truncate toward zero, e.g.
        // d = 32.5 becomes 32500 and h = 25.25 becomes 2525.
        for (int i = 0; i < st.ntrees; i++) {
            String out2 = out;
            out2 += id + ", ";
            // The tree number is the only value quoted as a string, and surrounding whitespace is
            // trimmed off.
            out2 += "'" + st.tr[i].no.trim() + "', ";
            out2 += st.tr[i].sp.code + ", ";
            out2 += st.tr[i].age + ", ";
            out2 += (int) (st.tr[i].x * 100) + ", ";
            out2 += (int) (st.tr[i].y * 100) + ", ";
            out2 += (int) (st.tr[i].d * 1000) + ", ";
            out2 += (int) (st.tr[i].h * 100) + ", ";
            out2 += (int) (st.tr[i].v * 1000) + ", ";
            out2 += (int) (st.tr[i].fac * 100) + ", ";
            out2 += (int) (st.tr[i].cb * 100) + ", ";
            out2 += (int) (st.tr[i].cw * 100) + ", ";
            out2 += (int) (st.tr[i].si * 100) + ", ";
            out2 += st.tr[i].out + ", ";
            out2 += st.tr[i].outtype + ", ";
            out2 += this.makeIntFromBoolean(st.tr[i].habitat) + ", ";
            out2 += this.makeIntFromBoolean(st.tr[i].crop) + ", ";
            out2 += this.makeIntFromBoolean(st.tr[i].tempcrop) + ", ";
            out2 += (int) (st.tr[i].pwohc * 100) + ", ";
            out2 += (int) (st.tr[i].c66xy * 1000) + ", ";
            out2 += (int) (st.tr[i].c66cxy * 1000) + ", ";
            out2 += (int) (st.tr[i].vitality * 10000) + ");";

            this.out_tr.println(out2);

            //get indices
            if (indices && st.tr[i].d >= 7.0) {
                // out == -1 marks a tree that is still standing. It adds to volume, stem count,
                // habitat count and the tallest height, which getAIndex needs after the loop.
                if (st.tr[i].out == -1) { //standing trees
                    vol += st.tr[i].v * st.tr[i].fac;
                    ntrees_l += st.tr[i].fac;
                    if (st.tr[i].habitat) {
                        ntrees_h += st.tr[i].fac;
                    }
                    if (st.tr[i].h > hmax) {
                        hmax = st.tr[i].h;
                    }
                    // Increment is the current volume minus the volume function at d - bhdinc and
                    // h - hinc, weighted by fac; e.g. v = 1.2, earlier volume 1.0 and fac = 2 add
                    // 0.4.
                    this.dummyt.d = st.tr[i].d - st.tr[i].bhdinc;
                    this.dummyt.h = st.tr[i].h - st.tr[i].hinc;
                    inc += st.tr[i].fac * (st.tr[i].v - fi.getValueForTree(this.dummyt, st.tr[i].sp.spDef.volumeFunctionXML));
                } else if (st.tr[i].out == st.year - backyears) {
                    if (st.tr[i].outtype != 2 && st.tr[i].outtype != 3) {
                        mort += st.tr[i].v * st.tr[i].fac;
                    }
                } else if (st.tr[i].out == st.year) {
                    this.dummyt.d = st.tr[i].d - st.tr[i].bhdinc;
                    this.dummyt.h = st.tr[i].h - st.tr[i].hinc;
                    inc += st.tr[i].fac * (st.tr[i].v - fi.getValueForTree(this.dummyt, st.tr[i].sp.spDef.volumeFunctionXML));
                    switch (st.tr[i].outtype) {
                        case 2:
                            tout += st.tr[i].v * st.tr[i].fac;
                            break;
                        case 3:
                            hout += st.tr[i].v * st.tr[i].fac;
                            break;
                    }
                }
            }
        }
        // Totals become per-area values times 100, and the flows are also divided by backyears.
        // E.g. vol = 30 on size 0.1 gives 30000. These values are rounded rather than truncated
        // when written.
        if (indices) {
            // This uses the hmax found in the loop, so it has to come after the loop.
            a_index = sh.getAIndex(st, hmax) * 100;
            vol = (vol / st.size * 100);
            mort = (mort / st.size * 100 / backyears);
            hout = (hout / st.size * 100 / backyears);
            tout = (tout / st.size * 100 / backyears);
            ntrees_l = (ntrees_l / st.size * 100);
            ntrees_h = (ntrees_h / st.size * 100);
            inc = (inc / st.size * 100 / backyears);

            String sql_ind = "INSERT INTO ai_" + newname
                    + " (id, vol_ha, a_index, n_trees, harvest_ha, thinning_ha, mort_ha, n_habitat, increment_ha) VALUES("
                    + id + ", "
                    + (int) Math.round(vol) + ", "
                    + (int) Math.round(a_index) + ", "
                    + (int) Math.round(ntrees_l) + ", "
                    + (int) Math.round(hout) + ", "
                    + (int) Math.round(tout) + ", "
                    + (int) Math.round(mort) + ", "
                    + (int) Math.round(ntrees_h) + ", "
                    + (int) Math.round(inc) + ");";
            // The index row goes to the stand file, not the tree file.
            this.out_st.println(sql_ind);
        }
    }

    /**
     * Builds one st_ row from the stand and from values computed here by CrownProjection, LeafArea
     * and StandHelper.
     */
    private void writeST(Stand st) {

        int id = Integer.parseInt(st.standname);
        int shape = -1;
        // Shape code: a first corner named "poly…" gives 2. Four corners give 3 if the first is
        // named "skid…", otherwise 0. Twenty corners give 1, and any other count stays -1. cpnt
        // must hold at least one point.
        if (st.cpnt[0].no.startsWith("poly")) {
            shape = 2;
        } else {
            if (st.ncpnt == 4) {
                if (st.cpnt[0].no.startsWith("skid")) {
                    shape = 3;
                } else {
                    shape = 0;
                }
            }
            if (st.ncpnt == 20) {
                shape = 1;
            }
        }

        // Size, crown cover and LAI are stored times 100 and truncated, e.g. size 0.25 becomes 25.
        int size = (int) (st.size * 100);
        int covering = (int) (sc.getCrownProjectionPercentage(st) * 100);
        int lai = (int) (la.getLAIOfStand(st) * 100);
        String out = "INSERT INTO st_" + newname + " (id, "
                + "size, "
                + "year, "
                + "shape, "
                + "singlecovering, "
                + "bt, "
                + "lai, "
                + "h100, "
                + "meanage_vol, "
                + "bl_percentage, "
                + "exeguity_t, "
                + "exeguity_h, "
                + "status, "
                + "wet, "
                + "wet_t, "
                + "deg_stocking, "
                + "g) VALUES(";

        out += id + ", ";
        out += size + ", ";
        out += st.year + ", ";
        out += shape + ", ";
        out += covering + ", ";
        out += st.bt + ", ";
        out += lai + ", ";
        out += (int) (st.h100 * 100) + ", ";
        // Mean age is truncated but not scaled, unlike the percentage on the next line.
        out += (int) (sh.getMeanAgeByVolume(st)) + ", ";
        out += (int) (sh.getBroadLeafPercentageByVolume(st) * 100) + ", ";
        out += (int) (st.pd * 100) + ", ";
        out += (int) (st.ed * 100) + ", ";
        out += st.status + ", ";
        out += st.trule.targetType + ", ";
        out += st.trule.standTypeAtStatus1 + ", ";
        out += (int) (1000 * st.degreeOfDensity) + ", ";
        out += (int) (100 * st.bha) + ");";

        this.out_st.println(out);
    }

    /**
     * Booleans are written as 1 or 0 so the INSERT holds plain integer literals.
     */
    private int makeIntFromBoolean(boolean value) {
        int result = 0;
        if (value) {
            result = 1;
        }
        return result;
    }

    @Override
    public void setSpeciesDefinitionMap(SpeciesDefMap sdm) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setConnection(ConnectionParameters cp) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Connection getConnection() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public ConnectionParameters getConnectionParameters() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Stand readStand(int id, String tablename, boolean dt) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean writeMetadata(int id, double ha, String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean writeMetadata(int id, double ha, String name, String label) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void makeTableTrees(String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void makeTableStands(String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void makeTableMetadata(boolean wl) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeTableLogs(String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean makeTableCumLogs(String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public StandQueries clone() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void makeTableAddIndices(String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Tree output is the same as in writeStand; only the stand row differs. tablename is again
     * unused.
     */
    @Override
    public void writePreparedStand(Stand st, String tablename, PreparedStandData psd) {
        this.writeTR(st);
        this.writePreparedST(st, psd);
    }

    /**
     * Uses the same shape rules as writeST, but takes cover, LAI, mean age and broadleaf share
     * from psd, which avoids recomputing them.
     */
    private void writePreparedST(Stand st, PreparedStandData psd) {

        int id = Integer.parseInt(st.standname);
        int shape = -1;
        if (st.cpnt[0].no.startsWith("poly")) {
            shape = 2;
        } else {
            if (st.ncpnt == 4) {
                if (st.cpnt[0].no.startsWith("skid")) {
                    shape = 3;
                } else {
                    shape = 0;
                }
            }
            if (st.ncpnt == 20) {
                shape = 1;
            }
        }

        int size = (int) (st.size * 100);
        // The psd values are inserted as they are, with no rescaling here, and mkd_p and gwd_p are
        // appended as two extra columns.
        int covering = psd.covering;
        int lai = psd.lai;
        int mean_age = psd.mean_age;
        int blp = psd.blp;
        String out = "INSERT INTO st_" + newname + " (id, "
                + "size, "
                + "year, "
                + "shape, "
                + "singlecovering, "
                + "bt, "
                + "lai, "
                + "h100, "
                + "meanage_vol, "
                + "bl_percentage, "
                + "exeguity_t, "
                + "exeguity_h, "
                + "status, "
                + "wet, "
                + "wet_t, "
                + "deg_stocking, "
                + "g, "
                + "mkd_p, "
                + "gwd_p) VALUES(";

        out += id + ", ";
        out += size + ", ";
        out += st.year + ", ";
        out += shape + ", ";
        out += covering + ", ";
        out += st.bt + ", ";
        out += lai + ", ";
        out += (int) (st.h100 * 100) + ", ";
        out += mean_age + ", ";
        out += blp + ", ";
        out += (int) (st.pd * 100) + ", ";
        out += (int) (st.ed * 100) + ", ";
        out += st.status + ", ";
        out += st.trule.targetType + ", ";
        out += st.trule.standTypeAtStatus1 + ", ";
        out += (int) (1000 * st.degreeOfDensity) + ", ";
        out += (int) (100 * st.bha) + ", ";
        out += psd.mkd_p + ", ";
        out += psd.gwd_p + ");";

        this.out_st.println(out);
    }

    @Override
    public boolean makeTableFoE(String name) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setSaveFoE(boolean aflag, int backyears) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void updateLayer(Stand st, String tablename) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
