/*
 * Holds, for each area id, the ids of its neighbours as an int array, either handed in directly or
 * loaded from a database table whose neighbours column is a semicolon-separated list. The query
 * methods look up one id and scan its array linearly, and they give null, zero or false for an id
 * with no entry. clone builds fresh arrays, so edits to one map's arrays do not reach the copy.
 */
package fenravio.arealsel;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NeighboursMap {

    private HashMap<Integer, int[]> neighbours;

    /**
     * Keeps the given map itself rather than a copy, so later changes made through the caller's
     * reference show up here.
     */
    public NeighboursMap(HashMap<Integer, int[]> nb) {
        this.neighbours = nb;
    }

    /**
     * Rows are read in result order. If a SQLException or an unparsable entry stops the loop, the
     * error is logged and the map keeps the rows read before it. The connection is left in
     * auto-commit mode afterwards.
     */
    public NeighboursMap(String table, Connection dbcon) {
        neighbours = new HashMap<Integer, int[]>();
        try {
            String sqlanw = "SELECT id, neighbours FROM " + table + " WHERE id > -99";
            dbcon.setAutoCommit(true);
            try (Statement stmt = dbcon.createStatement();
                    ResultSet rs = stmt.executeQuery(sqlanw);) {
                while (rs.next()) {
                    // get id
                    int id = rs.getInt(1);
                    // get string of all neighbours and split into array of int
                    String alln = rs.getString(2).trim();
                    // Drops each "-99;" entry before splitting, e.g. "3;-99;7" becomes "3;7" and
                    // yields [3, 7].
                    alln = alln.replaceAll("-99;", "");
                    String[] nbs = alln.split(";");
                    // An empty list must give a zero-length array, because splitting an empty
                    // string returns one empty element that parseInt would reject.
                    int[] nbv = new int[alln.isEmpty() ? 0 : nbs.length];
                    if (alln.compareTo("") != 0) {
                        for (int i = 0; i < nbs.length; i++) {
                            int id_n = Integer.parseInt(nbs[i]);
                            nbv[i] = id_n;
                        }
                    }
                    // add to neighbours list, joining with already known neighbours of a non-unique id
                    if (neighbours.containsKey(id)) {
                        // For a repeated id, the new row's neighbours go before the stored ones,
                        // e.g. stored [1, 2] plus [5] gives [5, 1, 2]; duplicates are kept.
                        int[] join = new int[nbv.length + neighbours.get(id).length];
                        System.arraycopy(nbv, 0, join, 0, nbv.length);
                        System.arraycopy(neighbours.get(id), 0, join, nbv.length, neighbours.get(id).length);
                        neighbours.remove(id);
                        neighbours.put(id, join);
                    } else {
                        neighbours.put(id, nbv);
                    }
                }
            }
        } catch (SQLException | NumberFormatException ex) {
            Logger.getLogger(NeighboursMap.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Returns the stored array itself, or null for an unknown id.
     */
    public int[] getAllNeighbours(int id) {
        return neighbours.get(id);

    }

    /**
     * The id must have an entry, because the length is read from the looked-up array with no null
     * check.
     */
    public int getNNeighbours(int id) {
        return neighbours.get(id).length;
    }

    /**
     * Counts every matching pair, so duplicates add up: neighbours [2, 4, 4] and potn [4, 9] give
     * 2.
     */
    public int getNNeighbours(int id, ArrayList<Integer> potn) {
        int result = 0;
        int[] n = neighbours.get(id);
        if (n != null) {
            for (Integer potn1 : potn) {
                for (int j = 0; j < n.length; j++) {
                    if (n[j] == potn1) {
                        result++;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The result follows potn order and repeats a candidate once per match, so the example above
     * gives [4, 4].
     */
    public ArrayList<Integer> getAllNeighbours(int id, ArrayList<Integer> potn) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int[] n = neighbours.get(id);
        if (n != null) {
            for (Integer potn1 : potn) {
                for (int j = 0; j < n.length; j++) {
                    if (n[j] == potn1) {
                        result.add(potn1);
                    }
                }
            }
        }
        return result;
    }

    public boolean hasNeighbour(int id, int potn) {
        int[] n = neighbours.get(id);

        if (n != null) {
            for (int j = 0; j < n.length; j++) {
                if (n[j] == potn) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Walks the live key set in HashMap order; removing through the iterator removes the entry
     * from this map.
     */
    public Iterator<Integer> getKeyIterator() {
        return this.neighbours.keySet().iterator();
    }

    @Override
    public NeighboursMap clone() {
        HashMap<Integer, int[]> hmclone = new HashMap<Integer, int[]>();
        Iterator<Integer> it = this.neighbours.keySet().iterator();
        int key;
        int[] v;
        int[] vclone;
        while (it.hasNext()) {
            key = it.next();
            // clone values
            v = this.neighbours.get(key);
            vclone = new int[v.length];
            System.arraycopy(v, 0, vclone, 0, v.length);
            hmclone.put(key, vclone);
        }
        return new NeighboursMap(hmclone);
    }

}
