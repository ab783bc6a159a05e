/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Names the version of this stand-in. */
package treegross.meta;

public final class VersionInfo {

    private VersionInfo() {
    }

    public static String getVersion() {
        return "stand-in 1.0";
    }
}
