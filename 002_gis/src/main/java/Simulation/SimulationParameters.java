package Simulation;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Settings of a simulation run (growth and treatment), read from and saved to an XML parameter
 * file:
 * <pre>
 * &lt;SimulationParameters&gt;
 *   &lt;eingriffe&gt;true&lt;/eingriffe&gt; ... one element per single value (field name) ...
 *   &lt;hba hba="200" h_max="80" h_min="30" t_max="60" t_min="20" thinning_intensity="1"
 *        degreeToClearOverstory="0.5" clearBeforePlanting="false" criticalCrownClosurePlanting="0.6"
 *        skridTrailsStart="12" skridTrailsEnd="30" regenerationRules=""/&gt;
 *   &lt;bagrp bagrp="200" target_d="65" thinning="12" cropTreeNumber="80" dontUseXML="false"/&gt;
 * &lt;/SimulationParameters&gt;
 * </pre>
 * Values missing in the file keep their defaults; hba and bagrp entries replace the default entry
 * of their species group (100 oak, 200 beech, 300/400 other broadleaves, 500 spruce, 600 douglas
 * fir, 700 pine, 800 larch).
 */
public class SimulationParameters implements Cloneable {

    private static final Logger LOGGER = Logger.getLogger(SimulationParameters.class.getName());

    /** treatments on/off */
    public boolean eingriffe = true;
    /** ingrowth on/off */
    public boolean einwuchs = false;
    /** mortality on/off */
    public boolean mortalitaet = true;
    /** random effects of the growth model (type as the stand's random generator takes it) */
    public int randomEffects = 0;
    /** 0 selective, 1 area, 2 thinning from below, 4 like the yield table, 5 coppice with standards */
    public int thinningtype = 0;
    /** 0 target diameter in small groups, 1 groups around strong neighbours, 2 clear cut */
    public int harvesttype = 0;
    /** habitat trees per ha */
    public int n_habitat = 0;
    /** protect minority species */
    public boolean minderheitenschutz = false;
    /** min. degree of stocking kept by the nature protection */
    public double minStocking = 0.0;
    /** trees of this dbh (cm) and above are protected */
    public int protectedDbh = 9999;
    /** distance (m) between skid trails */
    public double rueckeg_abs = 20.0;
    /** width (m) of a skid trail */
    public double rueckeg_br = 4.0;
    /** automatic planting on/off */
    public boolean pflanzen = false;
    /** thin the rest area (Restfläche durchforsten) */
    public boolean restFlDurchforsten = true;
    /** keep the min. basal area of the yield table when harvesting */
    public boolean minBAEt = false;
    /** rule file of the forest development types (null: built-in types) */
    public String pathWet = null;
    /** treatment values per main species group of the stand */
    public HashMap<Integer, ModelDataHBA> hm_hba = new HashMap<>();
    /** values per species group */
    public HashMap<Integer, ModelDataBaGrp> hm_bagrp = new HashMap<>();

    /**
     * default settings
     */
    public SimulationParameters() {
        // group: target dbh, min. crop tree height, crop trees/ha, harvest max/min, thinning max/min
        double[][] d = {
            {100, 70, 12, 60, 80, 30, 50, 15},
            {200, 65, 12, 80, 100, 40, 60, 20},
            {300, 60, 12, 80, 80, 30, 50, 15},
            {400, 45, 10, 100, 80, 30, 50, 15},
            {500, 45, 10, 200, 120, 40, 70, 25},
            {600, 60, 12, 120, 120, 40, 70, 25},
            {700, 45, 10, 200, 100, 30, 60, 20},
            {800, 55, 12, 120, 100, 30, 60, 20}};
        for (double[] g : d) {
            int grp = (int) g[0];
            hm_bagrp.put(grp, new ModelDataBaGrp(grp, g[1], Double.toString(g[2]), (int) g[3], false));
            hm_hba.put(grp, new ModelDataHBA(grp, g[4], g[5], g[6], g[7], 1.0, 0.5, false, 0.6, 12, 30, ""));
        }
    }

    /**
     * reads the parameter file; a missing or faulty file leaves the defaults (and is logged)
     *
     * @param path the XML parameter file
     */
    public SimulationParameters(String path) {
        this();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Element root = dbf.newDocumentBuilder().parse(new File(path)).getDocumentElement();
            eingriffe = Boolean.parseBoolean(text(root, "eingriffe", eingriffe));
            einwuchs = Boolean.parseBoolean(text(root, "einwuchs", einwuchs));
            mortalitaet = Boolean.parseBoolean(text(root, "mortalitaet", mortalitaet));
            randomEffects = Integer.parseInt(text(root, "randomEffects", randomEffects));
            thinningtype = Integer.parseInt(text(root, "thinningtype", thinningtype));
            harvesttype = Integer.parseInt(text(root, "harvesttype", harvesttype));
            n_habitat = Integer.parseInt(text(root, "n_habitat", n_habitat));
            minderheitenschutz = Boolean.parseBoolean(text(root, "minderheitenschutz", minderheitenschutz));
            minStocking = Double.parseDouble(text(root, "minStocking", minStocking));
            protectedDbh = Integer.parseInt(text(root, "protectedDbh", protectedDbh));
            rueckeg_abs = Double.parseDouble(text(root, "rueckeg_abs", rueckeg_abs));
            rueckeg_br = Double.parseDouble(text(root, "rueckeg_br", rueckeg_br));
            pflanzen = Boolean.parseBoolean(text(root, "pflanzen", pflanzen));
            restFlDurchforsten = Boolean.parseBoolean(text(root, "restFlDurchforsten", restFlDurchforsten));
            minBAEt = Boolean.parseBoolean(text(root, "minBAEt", minBAEt));
            String pw = text(root, "pathWet", "");
            pathWet = pw.isEmpty() ? null : pw;
            NodeList nl = root.getElementsByTagName("hba");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                int grp = Integer.parseInt(e.getAttribute("hba"));
                hm_hba.put(grp, new ModelDataHBA(grp, num(e, "h_max"), num(e, "h_min"), num(e, "t_max"),
                        num(e, "t_min"), num(e, "thinning_intensity"), num(e, "degreeToClearOverstory"),
                        Boolean.parseBoolean(e.getAttribute("clearBeforePlanting")),
                        num(e, "criticalCrownClosurePlanting"), num(e, "skridTrailsStart"),
                        num(e, "skridTrailsEnd"), e.getAttribute("regenerationRules")));
            }
            nl = root.getElementsByTagName("bagrp");
            for (int i = 0; i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                int grp = Integer.parseInt(e.getAttribute("bagrp"));
                hm_bagrp.put(grp, new ModelDataBaGrp(grp, num(e, "target_d"), e.getAttribute("thinning"),
                        (int) num(e, "cropTreeNumber"), Boolean.parseBoolean(e.getAttribute("dontUseXML"))));
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "parameter file " + path + " not read, defaults kept", ex);
        }
    }

    private static String text(Element root, String name, Object def) {
        NodeList nl = root.getElementsByTagName(name);
        return nl.getLength() > 0 ? nl.item(0).getTextContent().trim() : String.valueOf(def);
    }

    private static double num(Element e, String attr) {
        String s = e.getAttribute(attr);
        return s.isEmpty() ? 0 : Double.parseDouble(s);
    }

    /**
     * writes the parameters to an XML file as the constructor reads it
     *
     * @param path file to write
     * @return true if written
     */
    public boolean saveToFile(String path) {
        try {
            Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = d.createElement("SimulationParameters");
            d.appendChild(root);
            Object[] single = {"eingriffe", eingriffe, "einwuchs", einwuchs, "mortalitaet", mortalitaet,
                "randomEffects", randomEffects, "thinningtype", thinningtype, "harvesttype", harvesttype,
                "n_habitat", n_habitat, "minderheitenschutz", minderheitenschutz, "minStocking", minStocking,
                "protectedDbh", protectedDbh, "rueckeg_abs", rueckeg_abs, "rueckeg_br", rueckeg_br,
                "pflanzen", pflanzen, "restFlDurchforsten", restFlDurchforsten, "minBAEt", minBAEt,
                "pathWet", pathWet == null ? "" : pathWet};
            for (int i = 0; i < single.length; i += 2) {
                Element e = d.createElement((String) single[i]);
                e.setTextContent(String.valueOf(single[i + 1]));
                root.appendChild(e);
            }
            for (ModelDataHBA m : hm_hba.values()) {
                Element e = d.createElement("hba");
                e.setAttribute("hba", Integer.toString(m.hba));
                e.setAttribute("h_max", Double.toString(m.h_max));
                e.setAttribute("h_min", Double.toString(m.h_min));
                e.setAttribute("t_max", Double.toString(m.t_max));
                e.setAttribute("t_min", Double.toString(m.t_min));
                e.setAttribute("thinning_intensity", Double.toString(m.thinning_intensity));
                e.setAttribute("degreeToClearOverstory", Double.toString(m.degreeToClearOverstory));
                e.setAttribute("clearBeforePlanting", Boolean.toString(m.clearBeforePlanting));
                e.setAttribute("criticalCrownClosurePlanting", Double.toString(m.criticalCrownClosurePlanting));
                e.setAttribute("skridTrailsStart", Double.toString(m.skridTrailsStart));
                e.setAttribute("skridTrailsEnd", Double.toString(m.skridTrailsEnd));
                e.setAttribute("regenerationRules", m.regenerationRules == null ? "" : m.regenerationRules);
                root.appendChild(e);
            }
            for (ModelDataBaGrp m : hm_bagrp.values()) {
                Element e = d.createElement("bagrp");
                e.setAttribute("bagrp", Integer.toString(m.bagrp));
                e.setAttribute("target_d", Double.toString(m.target_d));
                e.setAttribute("thinning", m.thinning);
                e.setAttribute("cropTreeNumber", Integer.toString(m.cropTreeNumber));
                e.setAttribute("dontUseXML", Boolean.toString(m.dontUseXML));
                root.appendChild(e);
            }
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(new DOMSource(d), new StreamResult(new File(path)));
            return true;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "parameter file " + path + " not written", ex);
            return false;
        }
    }

    /**
     * a copy with its own group tables (each simulation thread works on its own copy)
     */
    @Override
    public SimulationParameters clone() {
        try {
            SimulationParameters c = (SimulationParameters) super.clone();
            c.hm_hba = new HashMap<>();
            for (ModelDataHBA m : hm_hba.values()) {
                c.hm_hba.put(m.hba, new ModelDataHBA(m.hba, m.h_max, m.h_min, m.t_max, m.t_min,
                        m.thinning_intensity, m.degreeToClearOverstory, m.clearBeforePlanting,
                        m.criticalCrownClosurePlanting, m.skridTrailsStart, m.skridTrailsEnd, m.regenerationRules));
            }
            c.hm_bagrp = new HashMap<>();
            for (ModelDataBaGrp m : hm_bagrp.values()) {
                c.hm_bagrp.put(m.bagrp, new ModelDataBaGrp(m.bagrp, m.target_d, m.thinning, m.cropTreeNumber, m.dontUseXML));
            }
            return c;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
