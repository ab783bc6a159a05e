/*
 * Reads the height table of species, ekl class and curve parameters from the bundled XML resource
 * at construction, and serves lookups for HeightFactory. readFromXML fills elms in document order
 * and records each row's position in index under a species/ekl key. It lists each species once in
 * allspecies and then groups the class numbers per species in ekl_per_species. getHG evaluates one
 * row; the min, max and nearest queries need a species that was loaded.
 */
package Helpers.height;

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

public class AllHeightElements {

    private ArrayList<HeightElement> elms;
    /**
     * Key is species + "_" + ekl, such as "811_3"; a repeated key keeps only the last row's
     * position.
     */
    private HashMap<String, Integer> index; //Index über Elemente
    /**
     * Each species code once, in first-seen order; containsSpecies searches it linearly.
     */
    private ArrayList<Integer> allspecies;
    private HashMap<Integer, ArrayList<Integer>> ekl_per_species;

    public AllHeightElements() {
        readFromXML();
    }

    public boolean containsSpecies(int species) {
        return allspecies.contains(species);

    }

    public boolean containsSpeciesEKL(int species, int ekl) {
        String key = species + "_" + ekl;
        return index.containsKey(key);
    }

    /**
     * Returns ekl when the species has that class. Otherwise it returns the smallest class when
     * ekl is below it and the largest class in every other case: with classes 1 to 4, ekl -1 gives
     * 1 and ekl 6 gives 4. The species list is read without a null check, so the species must be
     * loaded.
     */
    public int getNearestEKL(int species, int ekl) {
        ArrayList<Integer> ekls = ekl_per_species.get(species);
        int max = Integer.MIN_VALUE;
        int min = Integer.MAX_VALUE;

        for (Integer candidate : ekls) {
            if (candidate > max) {
                max = candidate;
            }
            if (candidate < min) {
                min = candidate;
            }
            if (candidate == ekl) {
                return ekl;
            }
        }

// Wenn ekl nicht in der liste der ekls ist wird der nearest genommen
        if (ekl < min) {
            return min;
        } else {
            return max;
        }
    }

    /**
     * Precondition: containsSpecies(species) is true; each loaded species has at least one class,
     * so Integer.MIN_VALUE is never returned for it.
     */
    public int getMaxEKL(int species) {
        ArrayList<Integer> ekls = ekl_per_species.get(species);
        int max = Integer.MIN_VALUE;

        for (Integer ekl : ekls) {
            if (ekl > max) {
                max = ekl;

            }
        }
        return max;
    }

    public int getMinEKL(int species) {
        ArrayList<Integer> ekls = ekl_per_species.get(species);
        int min = Integer.MAX_VALUE;

        for (Integer ekl : ekls) {
            if (ekl < min) {
                min = ekl;

            }
        }
        return min;
    }

    /**
     * Evaluates p1 * (1 - e^(-p2 * age))^p3 for the row under the key; -9 signals a missing
     * species/ekl pair to HeightFactory.
     */
    public double getHG(int species, int ekl, int age) {

        String key = species + "_" + ekl;
        // The null check has to precede unboxing into int, which would throw for an absent key.
        if (index.get(key) != null) {
            int i = index.get(key);
            HeightElement he = elms.get(i);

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
            URL url = this.getClass().getResource("/yieldtables/hg_md_cmr.xml");
            URLConnection urlcon = url.openConnection();
            is = urlcon.getInputStream();

            DocumentBuilder b = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document d = b.parse(is);
            Element root = d.getDocumentElement();
            // Every element with this tag anywhere below the root is one row, and each must have
            // species, ekl, p1, p2 and p3 children.
            NodeList nl = root.getElementsByTagName("Cmrf_et_md_hg");
            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                //Elemente des bloackes erfassen
                int species = Integer.parseInt(XmlTool.getChildText(n, "species"));
                int yieldclass = Integer.parseInt(XmlTool.getChildText(n, "ekl")); //Schlussdaten
                double p1 = Double.parseDouble(XmlTool.getChildText(n, "p1"));
                double p2 = Double.parseDouble(XmlTool.getChildText(n, "p2"));
                double p3 = Double.parseDouble(XmlTool.getChildText(n, "p3"));

                // Inserting at i equals appending, because i counts from 0 with one row per node,
                // so index stores the row's real position.
                elms.add(i, new HeightElement(species, yieldclass, p1, p2, p3));
                String key = species + "_" + yieldclass; //Schlussdaten
                index.put(key, i);

                if (!allspecies.contains(species)) {
                    allspecies.add(species);
                }
            }

            //bauen der liste ekl-nummern pro baumart
            ekl_per_species = new HashMap<>();
            // Lists are created for every species before filling, so the loop below can call add
            // directly.
            allspecies.stream().forEach((allspecie) -> {
                ekl_per_species.put(allspecie, new ArrayList<>());
            });
            for (HeightElement element : elms) {
                HeightElement elm = element;
                ekl_per_species.get(elm.species).add(elm.ekl);
            }

        } catch (IOException | ParserConfigurationException | SAXException ex) {
            Logger.getLogger(AllHeightElements.class.getName()).log(Level.SEVERE, "WPEngine", ex);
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
