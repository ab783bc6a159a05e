/*
 * Reads one stand of a variant and turns it into summaries. sumBySpecies totals the living trees
 * of each species per hectare, and both getStandSummary and getSpeciesPercentageVolOfStand build
 * on it. getLogsOfStand copies the rows of the log table as they are, and addIncValuesByParent
 * writes increments into an in-memory Stand. A connection must be given, by the constructor or by
 * setConnection, before any query. SQL errors are logged and end the method with what it has,
 * except in getLogsOfStand, which throws them.
 */
package Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import treegross.base.Stand;

/**
 * Auswertungen eines Bestandes einer Variante aus den Tabellen st_[variante] und tr_[variante].
 * Dort stehen size in ha*100, dbh in cm*1000, height in m*100, vol_1000 in m³*1000 und factor
 * *100; lebende Bäume haben outyear=-1.
 */
public class AnalysisQueries {

    private static final Logger LOGGER = Logger.getLogger(AnalysisQueries.class.getName());

    /**
     * No method here closes this connection.
     */
    private Connection dbcon;

    public AnalysisQueries() {
    }

    public AnalysisQueries(Connection con) {
        this.dbcon = con;
    }

    public void setConnection(Connection con) {
        this.dbcon = con;
    }

    /**
     * je Baumart der lebenden Bäume: Stammzahl/ha, Grundfläche/ha, Vorrat/ha, dg
     *
     * @return species -> {n, g, v, sum d²*n}, alles je ha
     */
    private TreeMap<Integer, double[]> sumBySpecies(String variant, int id) throws SQLException {
        TreeMap<Integer, double[]> sums = new TreeMap<>();
        // The table names are built into the SQL text because a parameter cannot name a table, so
        // only the stand id is bound.
        String sql = "SELECT species, dbh, vol_1000, factor, st_" + variant + ".size FROM tr_" + variant
                + " LEFT JOIN st_" + variant + " ON st_" + variant + ".id=tr_" + variant + ".id"
                + " WHERE tr_" + variant + ".id=? AND outyear=-1";
        try (PreparedStatement ps = dbcon.prepareStatement(sql)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    double d = rs.getDouble(2) / 1000.0;
                    // Trees per hectare are factor/100 divided by size/100 ha; for example, factor
                    // 100 in a stand of size 50 (0.5 ha) counts as 2 trees/ha.
                    double n = rs.getDouble(4) / 100.0 / (rs.getDouble(5) / 100.0);
                    // The TreeMap keeps species codes in ascending order, so the rows of the
                    // results come sorted by code.
                    double[] s = sums.computeIfAbsent(rs.getInt(1), k -> new double[4]);
                    s[0] += n;
                    // Basal area of one tree: dbh in cm divided by 200 is the radius in m, so d =
                    // 40 cm gives π·0.2² ≈ 0.1257 m², which is then multiplied by n.
                    s[1] += Math.PI * (d / 200.0) * (d / 200.0) * n;
                    s[2] += rs.getDouble(3) / 1000.0 * n;
                    // The sum of d² weighted by n is kept so that dg can later be taken as
                    // sqrt(sum/N), the quadratic mean diameter.
                    s[3] += d * d * n;
                }
            }
        }
        return sums;
    }

    /**
     * Übersicht des Bestandes je Baumart und gesamt
     */
    public TableModel getStandSummary(String variant, int id) {
        DefaultTableModel model = new DefaultTableModel(
                new Object[]{"Art", "N/ha", "G [m²/ha]", "V [Vfm/ha]", "dg [cm]"}, 0);
        try {
            double[] total = new double[4];
            for (Map.Entry<Integer, double[]> e : sumBySpecies(variant, id).entrySet()) {
                double[] s = e.getValue();
                model.addRow(row(e.getKey(), s));
                // The total adds up the raw per-species sums, s[3] included, so the total dg comes
                // from all trees together rather than from averaging the species' dg values.
                for (int i = 0; i < 4; i++) {
                    total[i] += s[i];
                }
            }
            // With no living trees this is the only row, and all its values are 0.
            model.addRow(row("gesamt", total));
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return model;
    }

    private static Object[] row(Object name, double[] s) {
        // N is rounded to a whole number and G and V to one decimal. dg is sqrt(sum d²n / N), so N
        // = 400 and a sum of 400·30² give 30.0, and a row with N = 0 shows 0.0.
        return new Object[]{name, Math.round(s[0]), round1(s[1]), round1(s[2]),
            s[0] > 0 ? round1(Math.sqrt(s[3] / s[0])) : 0.0};
    }

    private static double round1(double v) {
        // For example, 12.34 becomes 123.4, rounds to 123 and divides back to 12.3.
        return Math.round(v * 10.0) / 10.0;
    }

    /**
     * die Sortimente (Tabelle log_[variante]) des Bestandes; ohne diese Tabelle ein leeres Modell
     */
    public TableModel getLogsOfStand(String variant, int id) throws SQLException {
        DefaultTableModel model = new DefaultTableModel();
        // Checking first returns an empty model with no columns instead of an SQL error on a
        // missing table.
        if (!new BasicQueries(dbcon).existsTable("log_" + variant)) {
            return model;
        }
        try (PreparedStatement ps = dbcon.prepareStatement("SELECT * FROM log_" + variant + " WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                for (int i = 1; i <= n; i++) {
                    // The column labels come from the result, so the model shows whatever columns
                    // the log table has.
                    model.addColumn(rs.getMetaData().getColumnLabel(i));
                }
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 1; i <= n; i++) {
                        row[i - 1] = rs.getObject(i);
                    }
                    model.addRow(row);
                }
            }
        }
        return model;
    }

    /**
     * Anteile der Baumarten am Vorrat der lebenden Bäume
     *
     * @return Zeilen {Baumartencode, Anteil in %}
     */
    public ArrayList<ArrayList<Object>> getSpeciesPercentageVolOfStand(String variant, int id) {
        ArrayList<ArrayList<Object>> result = new ArrayList<>();
        try {
            TreeMap<Integer, double[]> sums = sumBySpecies(variant, id);
            double vol = 0;
            for (double[] s : sums.values()) {
                vol += s[2];
            }
            for (Map.Entry<Integer, double[]> e : sums.entrySet()) {
                ArrayList<Object> row = new ArrayList<>();
                row.add(e.getKey());
                // Each share is a part of the summed per-hectare volume, so 120 and 80 m³/ha give
                // 60 % and 40 %; with no volume at all every share is 0.
                row.add(vol > 0 ? 100.0 * e.getValue()[2] / vol : 0.0);
                result.add(row);
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return result;
    }

    /**
     * setzt den Durchmesser- und Höhenzuwachs der Bäume des Bestandes als Unterschied zu denselben
     * Bäumen (gleiche Nummer) des Bestandes in der Elternvariante; Bäume, die dort fehlen, bleiben
     * unverändert.
     */
    public void addIncValuesByParent(Stand st, String parentVariant, String variant) {
        HashMap<String, double[]> parent = new HashMap<>();
        try (PreparedStatement ps = dbcon.prepareStatement("SELECT treeno, dbh, height FROM tr_" + parentVariant + " WHERE id=?")) {
            // The stand name is read as the numeric stand id, and a name that is not a number
            // throws NumberFormatException, which is not caught here.
            ps.setInt(1, Integer.parseInt(st.standname.trim()));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Tree numbers are trimmed here and at lookup, so padding does not prevent a
                    // match; dbh and height are rescaled from cm*1000 and m*100.
                    parent.put(rs.getString(1).trim(), new double[]{rs.getInt(2) / 1000.0, rs.getInt(3) / 100.0});
                }
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "increments from " + parentVariant + " for " + variant, ex);
            // On a query error no tree is changed.
            return;
        }
        for (int i = 0; i < st.ntrees; i++) {
            double[] p = parent.get(st.tr[i].no.trim());
            if (p != null) {
                // For example, d = 32.5 cm now and 30.0 cm in the parent variant gives a bhdinc of
                // 2.5.
                st.tr[i].bhdinc = st.tr[i].d - p[0];
                st.tr[i].hinc = st.tr[i].h - p[1];
            }
        }
    }
}
