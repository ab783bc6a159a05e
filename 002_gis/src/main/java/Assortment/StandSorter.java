/*
 * Cuts the trees of a stand into logs by the loaded assortments, and either writes them to a
 * database table or collects them in memory. The constructor loads the assortment file once and
 * keeps the connection. Each sortStand or sortStandCum call builds its own TreeSorter over that
 * connection and those assortments. sortStandCum totals log volume per log type, scaled by stand
 * area, and inserts one row per type. sortStand hands each selected tree on individually; for part
 * -2 it first works out, year by year, when a removed tree's outtype changes from 0 to 1. getLogs
 * returns the list filled by the most recent sortStand.
 */
package Assortment;

import Database.BasicQueries;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import treegross.base.Stand;

public class StandSorter {

    private final AllAssortments assortments;
    private final Connection con;
    private final BasicQueries bq;
    /**
     * Null until sortStand runs, and replaced on each sortStand call. It stays empty when a
     * savetable is given, because the list is then not passed on.
     */
    private ArrayList<Log> logs;

    public StandSorter(String assortmentfile, Connection con) {
        this.con = con;
        assortments = new AllAssortments(assortmentfile);
        bq = new BasicQueries(con);
    }

    /**
     * part selects the trees: -1 means every tree, 0 means trees still standing (out == -1), and a
     * positive value means trees with out at or after it and outtype above 1. Any other value,
     * including -2, selects none and returns 0. Returns the number of trees sorted.
     */
    public int sortStandCum(Stand st, int part, String savetable, String weighttable, boolean withbark, boolean round_down, boolean huber) {

        // Without a weight table, volumes are scaled by a factor of 1.
        double ha = 1;
        if (weighttable != null) {
            // The ha value of the row whose id equals the stand name is read as text and parsed as
            // a double, giving the area factor.
            String has = getStandArea(weighttable, st.standname).toString();
            ha = Double.parseDouble(has);
        }
        TreeSorter ts = new TreeSorter(con, assortments);
        ArrayList<Log> logsL = new ArrayList<>();

        int count = 0;
        for (int i = 0; i < st.ntrees; i++) {

            if (part == -1) {
                // The table argument is always null in this method, with logsL as the collecting
                // list for all selected trees.
                ts.sortTree(st.tr[i], st.standname, null, logsL, withbark, round_down, huber);
                count++;
            }
            if (part == 0 && st.tr[i].out == -1) {
                ts.sortTree(st.tr[i], st.standname, null, logsL, withbark, round_down, huber);
                count++;
            }
            if (part > 0 && st.tr[i].out >= part && st.tr[i].outtype > 1) {
                ts.sortTree(st.tr[i], st.standname, null, logsL, withbark, round_down, huber);
                count++;
            }
        }

        int nlogs = logsL.size();
        if (nlogs > 0) {
            Log[] alllogs = logsL.toArray(new Log[nlogs]);
            List<Log> list = new ArrayList<>(Arrays.asList(alllogs));
            // Sorting by logtype puts logs of one type next to each other, so a single pass can
            // total each run.
            Collections.sort(list);
            // Each log adds volume × treefactor / st.size × ha. Example: volume 0.5, treefactor
            // 20, stand size 0.5 and ha 2 add 0.5 × 20 / 0.5 × 2 = 40.
            double cumvol = list.get(0).volume * list.get(0).treefactor / st.size * ha;
            String type = list.get(0).logtype;
            for (int i = 1; i < nlogs; i++) {
                // A change of type closes the previous run: its total is saved, then the sum
                // restarts with the new type.
                if (list.get(i).compareTo(list.get(i - 1)) != 0) {
                    saveCumLogToDB(savetable, st.standname, type, cumvol);
                    cumvol = 0;
                    type = list.get(i).logtype;
                }
                cumvol += list.get(i).volume * list.get(i).treefactor / st.size * ha;
            }
            // The last run has no later change to trigger a save, so it is written here. Types AA,
            // AA, B give two rows: AA then B.
            saveCumLogToDB(savetable, st.standname, type, cumvol);
        }

        return count;
    }

    /**
     * Returns the raw first column of the first matching row, or null when there is no row or the
     * query fails. The table name is joined in as text; only the id is bound.
     */
    private Object getStandArea(String table, String stand) {
        try (PreparedStatement ps = con.prepareStatement("SELECT ha FROM " + table + " WHERE id=?")) {
            ps.setString(1, stand);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getObject(1);
                }
            }
        } catch (SQLException e) {
            System.err.println(e);
        }
        return null;
    }

    /**
     * Inserts one row (stand name, log type, volume) and reports whether it worked. An
     * SQLException is printed and gives false, which sortStandCum does not check.
     */
    private boolean saveCumLogToDB(String table, String stand, String type, double volume) {
        try {
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table
                    + " (ID, Name, Volumen)"
                    + "VALUES (?, ?, ?)")) {
                ps.setString(1, stand);
                ps.setString(2, type);
                ps.setDouble(3, volume);
                ps.executeUpdate();
            }

            System.out.println("Log " + type + " saved to " + table);
            return true;
        } catch (SQLException e) {
            System.err.println(e);
            return false;
        }
    }

    public ArrayList<Log> getLogs() {
        return logs;
    }

    /**
     * Uses the same part codes as sortStandCum plus -2, which sends every removed tree (out > -1)
     * through the decay path. Logs go to savetable when one is given, otherwise to the logs field.
     * Returns the number of trees handed on.
     */
    public int sortStand(Stand st, int part, String savetable, boolean withbark, boolean round_down, boolean huber) {

        logs = new ArrayList<>();
        TreeSorter ts = new TreeSorter(con, assortments);

        int count = 0;
        // The stand's current year is the last year tested and the end year passed on for decay.
        int until = st.year;
        // The earliest removal year among removed trees; each tree's year loop starts there.
        int minout = Integer.MAX_VALUE;

        int[] outyears = new int[st.ntrees];

        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out < minout && st.tr[i].out > -1) {
                minout = st.tr[i].out;
            }
            // For part -2, removed trees with outtype 1 are reset to 0 so the year loop below can
            // set it again. This changes the stand's trees in place.
            if (st.tr[i].out > -1 && st.tr[i].outtype == 1 && part == -2) {
                st.tr[i].outtype = 0;
            }
            // Each tree's year defaults to its removal year. The loop below overwrites it with the
            // first year whose probability exceeds 0.5.
            outyears[i] = st.tr[i].out;
        }

        for (int i = 0; i < st.ntrees; i++) {

            if (part == -2 && st.tr[i].out > -1) {
                int actyear = minout;
                // Steps one year at a time until the current year, or until outtype becomes 1,
                // which ends the loop at the first year over the threshold.
                while (actyear <= until && st.tr[i].outtype == 0) {

                    if (actyear >= st.tr[i].out) {
                        // Tree code divided by 100 selects the parameter set; code 511, for
                        // example, gives group 5. Groups outside 1–8 use the group 1 values.
                        int trgroup = st.tr[i].code / 100;
                        double a, b, c;
                        switch (trgroup) {
                            case 1:
                                a = 3.209;
                                b = 24.7535;
                                c = 2.7031;
                                break;
                            case 2:
                                a = 2.8406;
                                b = 17.1263;
                                c = 2.6946;
                                break;
                            case 3:
                                a = 2.8406;
                                b = 17.1263;
                                c = 2.6946;
                                break;
                            case 4:
                                a = 2.8406;
                                b = 17.1263;
                                c = 2.6946;
                                break;
                            case 5:
                                a = 3.3286;
                                b = 27.8993;
                                c = 1.7054;
                                break;
                            case 6:
                                a = 3.3286;
                                b = 27.8993;
                                c = 1.7054;
                                break;
                            case 7:
                                a = 2.6465;
                                b = 14.1049;
                                c = 10.53;
                                break;
                            case 8:
                                a = 3.3286;
                                b = 27.8993;
                                c = 1.7054;
                                break;
                            default:
                                a = 3.209;
                                b = 24.7535;
                                c = 2.7031;
                                break;
                        };

                        // Computes 1 - exp(-((t - a) / b)^c) with t = actyear - out - 1. This
                        // exceeds 0.5 once ((t - a) / b)^c passes ln 2 ≈ 0.693. While t < a the
                        // base is negative, and Math.pow with a fractional c gives NaN, which
                        // fails the > 0.5 test.
                        double bruchwahrscheinlichkeit = 1 - Math.exp(-Math.pow(((double) (actyear - st.tr[i].out - 1) - a) / b, c));
                        if (bruchwahrscheinlichkeit > 0.5) {
                            st.tr[i].outtype = 1;
                            outyears[i] = actyear;

                        }
                    }
                    actyear++;
                }
                // The year passed on is the year of change, or the removal year if no change was
                // reached, together with the current year.
                if (savetable != null) {
                    ts.sortTreeWithDecay(st.tr[i], st.standname, savetable, null, withbark, round_down, outyears[i], until, huber);
                } else {
                    ts.sortTreeWithDecay(st.tr[i], st.standname, null, logs, withbark, round_down, outyears[i], until, huber);
                }
                count++;
            }

            // The part values do not overlap, so each tree is handed on at most once per call.
            if (part == -1) {
                if (savetable != null) {
                    ts.sortTree(st.tr[i], st.standname, savetable, null, withbark, round_down, huber);
                } else {
                    ts.sortTree(st.tr[i], st.standname, null, logs, withbark, round_down, huber);
                }
                count++;
            }
            if (part == 0 && st.tr[i].out == -1) {
                if (savetable != null) {
                    ts.sortTree(st.tr[i], st.standname, savetable, null, withbark, round_down, huber);
                } else {
                    ts.sortTree(st.tr[i], st.standname, null, logs, withbark, round_down, huber);
                }
                count++;
            }
            if (part > 0 && st.tr[i].out >= part && st.tr[i].outtype > 1) {
                if (savetable != null) {
                    ts.sortTree(st.tr[i], st.standname, savetable, null, withbark, round_down, huber);
                } else {
                    ts.sortTree(st.tr[i], st.standname, null, logs, withbark, round_down, huber);
                }
                count++;
            }

        }

        return count;
    }

}
