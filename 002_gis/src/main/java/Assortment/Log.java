/*
 * Holds one log's data in public fields, and orders and hashes logs by their logtype text, so
 * sorting a list groups logs of the same type together. The copy constructor copies every field
 * one by one. clone makes a shallow field copy through Object.clone.
 */
package Assortment;

public class Log implements Comparable<Log>, Cloneable {

    public String id, tree;
    public int out, outtype;
    public String logtype;
    public double volume, starth, length, d, d_u, d_o, earns, treefactor;
    public boolean conservation, leftinstand;

    public Log() {

    }

    public Log(Log l) {
        this.id = l.id;
        this.tree = l.tree;
        this.out = l.out;
        this.outtype = l.outtype;
        this.logtype = l.logtype;
        this.volume = l.volume;
        this.starth = l.starth;
        this.length = l.length;
        this.d = l.d;
        this.earns = l.earns;
        this.treefactor = l.treefactor;
        this.conservation = l.conservation;
        this.leftinstand = l.leftinstand;
        this.d_u = l.d_u;
        this.d_o = l.d_o;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Lexicographic by String.compareTo; a null logtype on this log throws NullPointerException.
     */
    @Override
    public int compareTo(Log l) {
        return logtype.compareTo(l.logtype);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof String) {
            return logtype.equals((String) o);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + (this.logtype != null ? this.logtype.hashCode() : 0);
        return hash;
    }
}
