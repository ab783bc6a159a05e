package Assortment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Tree;

/**
 * Cuts a tree into logs of the assortments of its species. From the ground up, each log is cut
 * for the assortment of highest priority that fits there, with its longest length (steps of 0.1
 * m) whose mid and top diameters keep the assortment's limits; the length allowance (percent and
 * m) is cut off too but not measured. Assortments marked "only once" are used once per tree,
 * those marked "up to crown base" end there. Sorting ends where no assortment fits.
 * <p>
 * Stem form: d(z) = d * ((h - z) / (h - 1.3))^0.5 over bark; under bark the diameters are 8
 * percent smaller. Log volumes are scaled so that the whole stem has the tree's volume.
 * <p>
 * Logs go to a list and/or a log table (columns as StandQueries.makeTableLogs makes them).
 */
public class TreeSorter {

    private static final Logger LOGGER = Logger.getLogger(TreeSorter.class.getName());
    private static final String INSERT = " (id, baum, entnahme, entnahmeart, name, volumen, start_h, laenge,"
            + " d_m, d_u, d_o, erloes, verbleibt, natschutz, treefac, akt_jahr)"
            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private final Connection con;
    private final AllAssortments assortments;
    /** statement collecting the rows for batchTable until executeBatch */
    private PreparedStatement batch;
    private String batchTable;

    public TreeSorter(Connection con, AllAssortments assortments) {
        this.con = con;
        this.assortments = assortments;
    }

    /**
     * from now on the log rows for this table are collected and sent with executeBatch
     */
    public void prepareStatement(String table) throws SQLException {
        closeStatement(false);
        batch = con.prepareStatement("INSERT INTO " + table + INSERT);
        batchTable = table;
    }

    /**
     * sends the collected log rows
     */
    public void executeBatch() {
        if (batch != null) {
            try {
                batch.executeBatch();
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, "log rows not written to " + batchTable, ex);
            }
        }
    }

    /**
     * @param executeBatch send the rows still collected first
     */
    public void closeStatement(boolean executeBatch) {
        if (batch != null) {
            if (executeBatch) {
                executeBatch();
            }
            try {
                batch.close();
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            batch = null;
            batchTable = null;
        }
    }

    /**
     * @param savetable log table to write to, or null
     * @param logs list the logs are added to, or null
     * @param withbark diameters and volumes over bark
     * @param round_down diameters rounded down to full cm
     * @param huber volume from the mid diameter (else from the stem form)
     */
    public void sortTree(Tree t, String standname, String savetable, ArrayList<Log> logs,
            boolean withbark, boolean round_down, boolean huber) {
        save(cut(t, standname, withbark, round_down, huber, 0), savetable, logs, t.st != null ? t.st.year : 0);
    }

    /**
     * as sortTree, for a dead or removed tree whose logs left in the stand have decayed from
     * outyear to until: their volume and revenue shrink by exp(-k * years), k = 0.03 for oak,
     * 0.04 for conifers, 0.06 for the other broadleaves
     */
    public void sortTreeWithDecay(Tree t, String standname, String savetable, ArrayList<Log> logs,
            boolean withbark, boolean round_down, int outyear, int until, boolean huber) {
        int g = t.code / 100;
        double k = g == 1 ? 0.03 : (g >= 5 ? 0.04 : 0.06);
        save(cut(t, standname, withbark, round_down, huber, k * Math.max(0, until - outyear)), savetable, logs, until);
    }

    private ArrayList<Log> cut(Tree t, String standname, boolean withbark, boolean round_down, boolean huber,
            double decay) {
        ArrayList<Log> result = new ArrayList<>();
        if (t.d <= 0 || t.h <= 1.3) {
            return result;
        }
        Assortment_2[] ass = assortments.getAssortmentsForSpecies(t.code);
        boolean[] used = new boolean[ass.length];
        double bark = withbark ? 1.0 : 0.92;
        double scale = t.v > 0 ? t.v / volume(t, 0, t.h) : 1.0;
        boolean naturalDeath = t.out > -1 && t.outtype <= 1;
        double z = 0;
        while (z < t.h) {
            Log log = null;
            for (int i = 0; i < ass.length && log == null; i++) {
                Assortment_2 a = ass[i];
                if (used[i] && a.useonlyonce) {
                    continue;
                }
                double end = a.onlyuptocb && t.cb > 0 ? t.cb : t.h;
                for (long len10 = Math.round(a.asMaxLen * 10); len10 >= Math.max(1, Math.ceil(a.asMinLen * 10 - 1e-6)); len10--) {
                    double len = len10 / 10.0;
                    double cutlen = len * (1 + a.asAddLenPer / 100.0) + a.asAddLenAbs;
                    double dm = diameter(t, z + len / 2, bark, round_down);
                    double dt = diameter(t, z + len, bark, round_down);
                    if (z + cutlen <= end + 1e-9 && dm >= a.asMinAvD && dm <= a.asMaxAvD
                            && dt >= a.asMinTopD && dt <= a.asMaxTopD) {
                        used[i] = true;
                        log = new Log();
                        log.id = standname;
                        log.tree = t.no;
                        log.out = t.out;
                        log.outtype = t.outtype;
                        log.logtype = a.name;
                        log.starth = z;
                        log.length = len;
                        log.d = dm;
                        log.d_u = diameter(t, z, bark, round_down);
                        log.d_o = dt;
                        log.volume = huber ? Math.PI / 4 * Math.pow(dm / 100, 2) * len
                                : volume(t, z, z + len) * bark * bark;
                        log.volume *= scale;
                        log.treefactor = t.fac;
                        log.conservation = a.conservationrelevant;
                        log.leftinstand = a.leftinstand || naturalDeath;
                        if (log.leftinstand) {
                            log.volume *= Math.exp(-decay);
                        }
                        log.earns = log.volume * a.price;
                        z += cutlen;
                        break;
                    }
                }
            }
            if (log == null) {
                break;
            }
            result.add(log);
        }
        return result;
    }

    /**
     * diameter in cm at height z
     */
    private static double diameter(Tree t, double z, double bark, boolean round_down) {
        double d = z >= t.h ? 0 : t.d * Math.sqrt((t.h - z) / (t.h - 1.3)) * bark;
        return round_down ? Math.floor(d) : d;
    }

    /**
     * volume in m³ over bark between the heights z1 and z2 (stem form integrated)
     */
    private static double volume(Tree t, double z1, double z2) {
        // d(z)^2 is linear in z, so the volume is exact with the mean of the end areas
        double a1 = Math.pow(t.d / 100, 2) * (t.h - z1) / (t.h - 1.3);
        double a2 = Math.pow(t.d / 100, 2) * (t.h - Math.min(z2, t.h)) / (t.h - 1.3);
        return Math.PI / 4 * (a1 + a2) / 2 * (Math.min(z2, t.h) - z1);
    }

    /**
     * @param year the year the logs are sorted for (column akt_jahr)
     */
    private void save(ArrayList<Log> cut, String savetable, ArrayList<Log> logs, int year) {
        if (logs != null) {
            logs.addAll(cut);
        }
        if (savetable == null || cut.isEmpty()) {
            return;
        }
        try {
            if (batch != null && savetable.equals(batchTable)) {
                add(batch, cut, year);
            } else {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + savetable + INSERT)) {
                    add(ps, cut, year);
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "log rows not written to " + savetable, ex);
        }
    }

    private void add(PreparedStatement ps, ArrayList<Log> cut, int year) throws SQLException {
        for (Log l : cut) {
            int id;
            try {
                id = Integer.parseInt(l.id.trim());
            } catch (NumberFormatException ex) {
                id = -1;
            }
            ps.setInt(1, id);
            ps.setString(2, l.tree);
            ps.setInt(3, l.out);
            ps.setInt(4, l.outtype);
            ps.setString(5, l.logtype);
            ps.setDouble(6, l.volume);
            ps.setDouble(7, l.starth);
            ps.setDouble(8, l.length);
            ps.setDouble(9, l.d);
            ps.setDouble(10, l.d_u);
            ps.setDouble(11, l.d_o);
            ps.setDouble(12, l.earns);
            ps.setInt(13, l.leftinstand ? 1 : 0);
            ps.setInt(14, l.conservation ? 1 : 0);
            ps.setDouble(15, l.treefactor);
            ps.setInt(16, year);
            ps.addBatch();
        }
    }
}
