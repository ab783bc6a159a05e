package tools;

import javax.swing.JTree;

/**
 * Helpers for JTrees.
 */
public class JTreeTools {

    /**
     * Expands (or collapses) every row of the tree; rows that appear while expanding are taken too.
     */
    public void expandAll(JTree tree, boolean expand) {
        if (expand) {
            for (int i = 0; i < tree.getRowCount(); i++) {
                tree.expandRow(i);
            }
        } else {
            // from the bottom up, so the rows above keep their numbers
            for (int i = tree.getRowCount() - 1; i >= 0; i--) {
                tree.collapseRow(i);
            }
        }
    }
}
