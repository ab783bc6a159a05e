/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Thrown when a tree is added with a species code the species settings do not define. */
package treegross.base;

public class SpeciesNotDefinedException extends Exception {

    public SpeciesNotDefinedException(int code) {
        super("species code " + code + " is not defined in the species settings");
    }
}
