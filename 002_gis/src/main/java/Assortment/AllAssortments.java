/*
 * Loads assortment definitions from an XML file into a list of Assortment_2 objects and tells
 * which of them apply to a given species code. The constructor calls readFromXML, which replaces
 * the list and then fills it from each assortment element. getAssortmentsForSpecies scans that
 * list by each entry's species range and returns the matches ordered by Assortment_2.compareTo,
 * with the highest priority first. An I/O, configuration or parse error is logged, and the list
 * keeps whatever entries were added before the error.
 */
package Assortment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import treegross.tools.XmlTool;

public class AllAssortments {

    /**
     * A new list is made at the start of every readFromXML call, before parsing, so after a failed
     * read it is empty or partly filled but not null.
     */
    private ArrayList<Assortment_2> allassortments;
    private static final Logger LOGGER = Logger.getLogger(AllAssortments.class.getName());

    public AllAssortments(String file) {
        readFromXML(file);
    }

    public final void readFromXML(String file) {
        allassortments = new ArrayList<>();
        
        InputStream is = null;
        try {
            // The path becomes a file URL opened through a URLConnection, so a relative path
            // resolves against the working directory.
            URL url = new File(file).toURI().toURL();
            URLConnection urlcon = url.openConnection();
            is = urlcon.getInputStream();
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities from the assortment file
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final Document d = dbf.newDocumentBuilder().parse(is);
            final Element root = d.getDocumentElement();
            final NodeList nl = root.getElementsByTagName("assortment");

            // Start and end heights are not read from the file, so every assortment gets 0 for
            // both.
            double hs_m=0, he_m=0;
            for (int i = 0; i < nl.getLength(); i++) {
                final Node n = nl.item(i);
                final String assname = XmlTool.getChildText(n, "Name");
                // A non-numeric value makes parseInt or parseDouble throw NumberFormatException.
                // That exception is not one of the caught types, so it leaves this method and the
                // constructor.
                final int species_min = Integer.parseInt(XmlTool.getChildText(n, "Artvon"));
                final int species_max = Integer.parseInt(XmlTool.getChildText(n, "Artbis"));

                final double dmmin_cm = Double.parseDouble(XmlTool.getChildText(n, "mind"));
                final double dmmax_cm = Double.parseDouble(XmlTool.getChildText(n, "maxd"));
                final double dzmin_cm = Double.parseDouble(XmlTool.getChildText(n, "minz"));
                final double dzmax_cm = Double.parseDouble(XmlTool.getChildText(n, "maxz"));

                final double laengmin_m = Double.parseDouble(XmlTool.getChildText(n, "minl"));
                final double laengmax_m = Double.parseDouble(XmlTool.getChildText(n, "maxl"));
                final double laengzpro = Double.parseDouble(XmlTool.getChildText(n, "zugp"));
                final double laengzab_m = Double.parseDouble(XmlTool.getChildText(n, "zuga"));

                final double assprice = Double.parseDouble(XmlTool.getChildText(n, "Preis"));
                final int priority = Integer.parseInt(XmlTool.getChildText(n, "Priorität"));
                // Each flag is true only for the exact text "1"; any other text, such as "0" or
                // "true", gives false.
                final boolean onlyonce = XmlTool.getChildText(n, "einmalverwenden").equals("1");
                
                final boolean left = XmlTool.getChildText(n, "verbleibt").equals("1");
                final boolean relevant = XmlTool.getChildText(n, "natschutz").equals("1");
                final boolean crownbase = XmlTool.getChildText(n, "biska").equals("1");
                
                // Arguments are positional and must match the Assortment_2 constructor order:
                // priority goes fourth, before the heights, although it is read later in the loop.
                // The 0 goes in the interval slot.
                allassortments.add(new Assortment_2(assname, species_min, species_max, priority, 
                        hs_m, he_m, dmmin_cm, dmmax_cm, dzmin_cm, dzmax_cm, laengmin_m, laengmax_m, 
                        0, laengzpro, laengzab_m, assprice, onlyonce, left, relevant, crownbase));
            }

        } catch (IOException | ParserConfigurationException | SAXException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
        } finally {
            if (is != null) {
                try {
                    // A failure while closing the stream is dropped without logging.
                    is.close();
                } catch (IOException ex) {
                }
            }
        }

    }

    /**
     * Returns a new array that is never null, and empty when no range matches. Example: entries
     * with species ranges 100–199, 200–299 and 100–899 give, for species 110, the first and third,
     * ordered by descending priority.
     */
    public Assortment_2[] getAssortmentsForSpecies(int species) {
        final ArrayList<Integer> index = new ArrayList<>();
        int nfound = 0;
        for (int i = 0; i < allassortments.size(); i++) {
            Assortment_2 a = allassortments.get(i);
            // Both bounds of the species range are inclusive.
            if (species >= a.species_min && species <= a.species_max) {
                index.add(i);
                nfound++;
            }
        }
        final Assortment_2[] result;

        if (nfound > 0) {
            result = new Assortment_2[nfound];
            for (int i = 0; i < nfound; i++) {
                result[i] = allassortments.get(index.get(i));
            }
            // Arrays.sort on objects is stable, so assortments of equal priority keep their file
            // order.
            Arrays.sort(result);
        } else {
            result = new Assortment_2[0];
        }

        return result;
    }
}
