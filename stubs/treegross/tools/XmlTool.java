/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Small helpers for reading DOM nodes. */
package treegross.tools;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlTool {

    private XmlTool() {
    }

    /** Text of the first child element of n named name (trimmed), or null if there is none. */
    public static String getChildText(Node n, String name) {
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node c = nl.item(i);
            if (c.getNodeType() == Node.ELEMENT_NODE && name.equals(c.getNodeName())) {
                return c.getTextContent().trim();
            }
        }
        return null;
    }
}
