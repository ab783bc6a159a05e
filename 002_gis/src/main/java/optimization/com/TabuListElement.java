/*
 * Pairs a solution string with its costs. Equality and hash use the solution alone, so entries
 * that differ only in costs count as the same.
 */
package optimization.com;

public class TabuListElement {

    public String solution;
    public double costs;

    /**
     * The default is an empty solution with NaN costs.
     */
    public TabuListElement() {
        solution = "";
        costs = Double.NaN;
    }

    public TabuListElement(String solution, double costs) {
        this.solution = solution;
        this.costs = costs;
    }

    @Override
    public int hashCode() {
        return this.solution.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof TabuListElement) {
            return ((TabuListElement) o).solution.equals(this.solution);
        } else {
            return false;
        }
    }
}
