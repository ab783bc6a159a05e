/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * The species definitions read from the species settings file (ForestSimulatorSettings.xml).
 * Each <Group codeGroup="..."> holds the values and formulas its <Species code="..."> entries
 * share; a species element may give its own value for any of them as an attribute. */
package treegross.base;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import treegross.tools.XmlTool;

public class SpeciesDefMap {

    private static final Logger LOGGER = Logger.getLogger(SpeciesDefMap.class.getName());

    private final Map<Integer, SpeciesDef> defs = new TreeMap<>();
    private URL actualURL;

    /** Reads the species settings from url; the definitions read before are dropped. */
    public void readFromURL(URL url) {
        actualURL = url;
        defs.clear();
        try (InputStream is = url.openStream()) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();
            NodeList groups = root.getElementsByTagName("Group");
            for (int g = 0; g < groups.getLength(); g++) {
                Element group = (Element) groups.item(g);
                NodeList species = group.getElementsByTagName("Species");
                for (int i = 0; i < species.getLength(); i++) {
                    SpeciesDef def = read(group, (Element) species.item(i));
                    defs.put(def.code, def);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "species settings could not be read from " + url, e);
        }
    }

    private static SpeciesDef read(Element group, Element sp) {
        SpeciesDef d = new SpeciesDef();
        d.code = Integer.parseInt(sp.getAttribute("code"));
        d.codeGroup = Integer.parseInt(group.getAttribute("codeGroup"));
        d.shortName = value(group, sp, "ShortName");
        d.longName = value(group, sp, "LongName");
        d.maximumAge = Integer.parseInt(value(group, sp, "MaximumAge"));
        d.targetDiameter = Double.parseDouble(value(group, sp, "TargetDiameter"));
        String[] rgb = value(group, sp, "Color").split(",");
        d.colorRed = Integer.parseInt(rgb[0].trim());
        d.colorGreen = Integer.parseInt(rgb[1].trim());
        d.colorBlue = Integer.parseInt(rgb[2].trim());
        d.volumeFunctionXML = formula(group, sp, "VolumeFunction");
        d.uniformHeightCurveXML = formula(group, sp, "UniformHeightCurve");
        d.heightCurveXML = formula(group, sp, "HeightCurve");
        d.heightVariationXML = formula(group, sp, "HeightVariation");
        d.crownwidthXML = formula(group, sp, "CrownWidth");
        d.crownbaseXML = formula(group, sp, "CrownBase");
        d.maximumBasalAreaXML = formula(group, sp, "MaximumBasalArea");
        return d;
    }

    /** The species' attribute of that name (first letter lower case), else the group's child element. */
    private static String value(Element group, Element sp, String name) {
        String attr = Character.toLowerCase(name.charAt(0)) + name.substring(1);
        if (sp.hasAttribute(attr)) {
            return sp.getAttribute(attr);
        }
        String s = XmlTool.getChildText(group, name);
        if (s == null) {
            throw new IllegalArgumentException(name + " missing for species " + sp.getAttribute("code"));
        }
        return s;
    }

    private static Formula formula(Element group, Element sp, String name) {
        return new Formula(value(group, sp, name));
    }

    /** The definition of that species code, or null when the settings do not define it. */
    public SpeciesDef getByCode(int code) {
        return defs.get(code);
    }

    public URL getActualURL() {
        return actualURL;
    }

    @Override
    public String toString() {
        return "species settings " + actualURL + " (" + defs.size() + " species)";
    }
}
