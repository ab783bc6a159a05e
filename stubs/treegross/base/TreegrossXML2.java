/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * Writes a stand as XML and reads such a file back into a stand. */
package treegross.base;

import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TreegrossXML2 {

    private static final String[] STAND = {"standname", "size", "year", "modelRegion", "bt", "status"};

    /** writes the stand with its corner points and all trees (living and removed) to file */
    public void saveAsXML(Stand st, String file) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("Stand");
            doc.appendChild(root);
            String[] values = {st.standname, Double.toString(st.size), Integer.toString(st.year), st.modelRegion,
                Integer.toString(st.bt), Integer.toString(st.status)};
            for (int i = 0; i < STAND.length; i++) {
                root.setAttribute(STAND[i], values[i]);
            }
            for (int i = 0; i < st.ncpnt; i++) {
                Corners c = st.cpnt[i];
                Element e = doc.createElement("Corner");
                e.setAttribute("no", c.no);
                e.setAttribute("x", Double.toString(c.x));
                e.setAttribute("y", Double.toString(c.y));
                e.setAttribute("z", Double.toString(c.z));
                root.appendChild(e);
            }
            for (int i = 0; i < st.ntrees; i++) {
                Tree t = st.tr[i];
                Element e = doc.createElement("Tree");
                e.setAttribute("code", Integer.toString(t.code));
                e.setAttribute("no", t.no);
                e.setAttribute("age", Integer.toString(t.age));
                e.setAttribute("out", Integer.toString(t.out));
                e.setAttribute("outtype", Integer.toString(t.outtype));
                e.setAttribute("d", Double.toString(t.d));
                e.setAttribute("h", Double.toString(t.h));
                e.setAttribute("cb", Double.toString(t.cb));
                e.setAttribute("cw", Double.toString(t.cw));
                e.setAttribute("si", Double.toString(t.si));
                e.setAttribute("x", Double.toString(t.x));
                e.setAttribute("y", Double.toString(t.y));
                e.setAttribute("z", Double.toString(t.z));
                e.setAttribute("fac", Double.toString(t.fac));
                e.setAttribute("v", Double.toString(t.v));
                e.setAttribute("layer", Integer.toString(t.layer));
                e.setAttribute("origin", Integer.toString(t.origin));
                e.setAttribute("crop", Boolean.toString(t.crop));
                e.setAttribute("tempcrop", Boolean.toString(t.tempcrop));
                e.setAttribute("habitat", Boolean.toString(t.habitat));
                root.appendChild(e);
            }
            Transformer tf = TransformerFactory.newInstance().newTransformer();
            tf.setOutputProperty(OutputKeys.INDENT, "yes");
            tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            tf.transform(new DOMSource(doc), new StreamResult(new File(file)));
        } catch (Exception e) {
            throw new IllegalStateException("stand " + st.standname + " could not be written to " + file, e);
        }
    }

    /**
     * Reads a file written by saveAsXML into st, which must know its species settings
     * (setSDM); the trees are added to those st already has, then the species are described.
     */
    public void readFromXML(Stand st, String file) throws SpeciesNotDefinedException {
        Element root;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            root = dbf.newDocumentBuilder().parse(new File(file)).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("stand could not be read from " + file, e);
        }
        st.addName(root.getAttribute("standname"));
        st.addsize(Double.parseDouble(root.getAttribute("size")));
        st.addYear(Integer.parseInt(root.getAttribute("year")));
        st.setModelRegion(root.getAttribute("modelRegion"));
        st.bt = Integer.parseInt(root.getAttribute("bt"));
        st.status = Integer.parseInt(root.getAttribute("status"));
        NodeList corners = root.getElementsByTagName("Corner");
        for (int i = 0; i < corners.getLength(); i++) {
            Element e = (Element) corners.item(i);
            st.addcornerpoint(e.getAttribute("no"), num(e, "x"), num(e, "y"), num(e, "z"));
        }
        NodeList trees = root.getElementsByTagName("Tree");
        for (int i = 0; i < trees.getLength(); i++) {
            Element e = (Element) trees.item(i);
            st.addtreefac(Integer.parseInt(e.getAttribute("code")), e.getAttribute("no"),
                    Integer.parseInt(e.getAttribute("age")), Integer.parseInt(e.getAttribute("out")),
                    num(e, "d"), num(e, "h"), num(e, "cb"), num(e, "cw"), num(e, "si"),
                    num(e, "x"), num(e, "y"), num(e, "z"), flag(e, "crop"), flag(e, "tempcrop"), flag(e, "habitat"),
                    num(e, "fac"));
            Tree t = st.tr[st.ntrees - 1];
            t.outtype = Integer.parseInt(e.getAttribute("outtype"));
            t.v = num(e, "v");
            t.layer = Integer.parseInt(e.getAttribute("layer"));
            t.origin = Integer.parseInt(e.getAttribute("origin"));
        }
        st.descspecies();
    }

    private static double num(Element e, String name) {
        return Double.parseDouble(e.getAttribute(name));
    }

    private static int flag(Element e, String name) {
        return Boolean.parseBoolean(e.getAttribute(name)) ? 1 : 0;
    }
}
