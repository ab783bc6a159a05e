/*
 * Loads per-species, per-class curve parameters from the bundled XML resource when constructed,
 * and answers lookups on them. readFromXML fills elms with rows in document order, index with a
 * key-to-position map into elms, and allspecies with each species code once; lk_per_species is
 * then derived from elms. getDG evaluates one row's curve, and the min, max and nearest methods
 * report which classes a species has, so they need a species that was loaded.
 */
package Helpers.dg2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import treegross.tools.XmlTool;

public class AllDGElements2 {

    private ArrayList<DGElement2> elms;
    /**
     * Key is species + "_" + lk, such as "211_2"; if the XML repeats a key, only the last row's
     * position is kept.
     */
    private HashMap<String, Integer> index; //Index über Elemente
    private ArrayList<Integer> allspecies;
    /**
     * Class numbers per species in document order; a repeated row also repeats its class here.
     */
    private HashMap<Integer, ArrayList<Integer>> lk_per_species;

    public AllDGElements2() {
        // Loading runs here, so queries see the full table, or only what was read before a logged
        // I/O or parser failure.
        readFromXML();
    }

    public boolean containsSpecies(int species) {
        return allspecies.contains(species);

    }

    public boolean containsSpeciesLK(int species, int lk) {
        String key = species + "_" + lk;
        return index.containsKey(key);
    }

    /**
     * Returns lk when the species has that class. Otherwise the loop has scanned every class: the
     * result is the smallest class when lk is below it, and the largest class in all other cases.
     * With classes 1 to 4, lk 0 gives 1 and lk 7 gives 4. The species must be loaded, because its
     * list is read without a null check.
     */
    public int getNearestLK(int species, int lk) {
        ArrayList<Integer> ekls = lk_per_species.get(species);
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;

        for (Integer ekl : ekls) {
            if (ekl > max) {
                max = ekl;
            }
            if (ekl < min) {
                min = ekl;
            }
            if (ekl == lk) {
                return lk;
            }
        }

// Wenn lk nicht in der liste der ekls ist wird der nearest genommen
        if (lk < min) {
            return min;
        } else {
            return max;
        }
    }

    public int getMaxLK(int species) {
        ArrayList<Integer> ekls = lk_per_species.get(species);
        // Starts below any real class; a loaded species always has at least one entry, so this
        // start value is replaced.
        int max = Integer.MIN_VALUE;

        for (Integer ekl : ekls) {
            if (ekl > max) {
                max = ekl;

            }
        }
        return max;
    }

    public int getMinLK(int species) {
        ArrayList<Integer> ekls = lk_per_species.get(species);
        int min = Integer.MAX_VALUE;

        for (Integer ekl : ekls) {
            if (ekl < min) {
                min = ekl;

            }
        }
        return min;
    }

    /**
     * Evaluates p1 * (1 - e^(-p2 * age))^p3 for the matching row; -9 marks a missing species/class
     * pair, and DGFactory2 tests for exactly that value.
     */
    public double getDG(int species, int lk, int age) {

        String key = species + "_" + lk;
        // The null test must come before unboxing into int, which would throw on a missing key.
        if (index.get(key) != null) {
            int i = index.get(key);
            DGElement2 he = elms.get(i);

            if (he != null) {
                double result = he.p1 * Math.pow(1 - Math.exp(-he.p2 * age), he.p3);
                return result;
            }
        } else {
            return -9;
        }
        // Dummy
        return -9;
    }

    public final void readFromXML() {

        allspecies = new ArrayList<>();
        index = new HashMap<>();
        elms = new ArrayList<>();

        InputStream is = null;

        try {
            URL url = this.getClass().getResource("/yieldtables/dg_ht_cmr.xml");
            URLConnection urlcon = url.openConnection();
            is = urlcon.getInputStream();

            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document d = b.parse(is);
            Element root = d.getDocumentElement();
            NodeList nl = root.getElementsByTagName("Cmrf_ht_dg");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                //Elemente des bloackes erfassen
                int species = Integer.parseInt(XmlTool.getChildText(n, "species"));
                int yieldclass = Integer.parseInt(XmlTool.getChildText(n, "lk")); //Schlussdaten
                double p1 = Double.parseDouble(XmlTool.getChildText(n, "p1"));
                double p2 = Double.parseDouble(XmlTool.getChildText(n, "p2"));
                double p3 = Double.parseDouble(XmlTool.getChildText(n, "p3"));

                // Inserting at i is the same as appending here, because i starts at 0 and each
                // node adds exactly one row, so the position stored in index points at this row.
                elms.add(i, new DGElement2(species, yieldclass, p1, p2, p3));
                String key = species + "_" + yieldclass; //Schlussdaten
                index.put(key, i);

                if (!allspecies.contains(species)) {
                    allspecies.add(species);
                }
            }

            //bauen der liste lk-nummern pro baumart
            lk_per_species = new HashMap<>();
            // Empty lists are created first so the loop below can add to them without a null
            // check.
            allspecies.stream().forEach((allspecie) -> {
                lk_per_species.put(allspecie, new ArrayList<>());
            });
            for (DGElement2 element : elms) {
                DGElement2 elm = element;
                lk_per_species.get(elm.species).add(elm.ekl);
            }

        } catch (IOException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(AllDGElements2.class.getName()).log(Level.SEVERE, "WPEngine", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
