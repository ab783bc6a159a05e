/*
 * Computes tree heights for a forest stand by posting tree and site data to a remote height-curve
 * web service and reading the XML reply into arrays of doubles. The three request methods each
 * build an ampersand-joined body, post it to the base URL plus an endpoint name, and collect the
 * text of every returned value element in document order. applyToStand drives the process. It
 * selects the living trees that are not deadwood, assigns layers, and reads temperature,
 * precipitation and water-supply values for the stand from the database. It then asks for
 * calibrated heights for trees tied to a calibration row and standard-curve heights for all other
 * trees, and writes the results back into the stand. Each instance holds its own base URL and read
 * timeout, and these apply to every later request.
 */
package webservice;

import Database.BasicQueries;

import Helpers.HeightProfile;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import treegross.base.Stand;

/**
 * Height curve model WPKSKW
 * Service client
 *
 */
public class HeightCurveWpkskwClient implements THServiceClient {

    /**
     * The endpoint name is appended with no separator, as in baseURL + "getHeight", so any base
     * URL set from the property or through setURL must end with a slash.
     */
    private String baseURL = tools.WPProperties.getValue("web.url.heightcurvewpkskw", "https://www.forest-research.example/ws/HeightCurveWpkskw/");
    /**
     * Default of 120000 ms is two minutes. It is applied to each connection as a read timeout
     * only; no connect timeout is set in this class.
     */
    private int readTO = 120000; //Read timeout in ms
    private static final Logger LOGGER;

    static {
        LOGGER = Logger.getLogger(HeightCurveWpkskwClient.class.getName());
    }

    /**
     * The new value applies to every later request made by this instance, not only the next one.
     * applyToStand calls this whenever it gets a positive timeout.
     */
    public void setReadTimeout(int ms) {
        this.readTO = ms;
    }

    /**
     * Sends measured diameters and heights together with the stand's site values and one species
     * code to the getBlupsForSpecies endpoint. It returns one double for each value element in the
     * reply, in document order. It uses the same transport and reply handling as getHeight0 and
     * getHeightCalib0.
     */
    public double[] getBlupsForSpecies0(double[] dbh, double[] h, double dg, double tmn, double psum, double nfk, int spec) throws Exception {
        // The body is built as key=value pairs joined by '&'. Scalars use Java's default string
        // form and are not URL-encoded, and arrays go through arrayToString. For example, dbh
        // {30.5, 42.0} becomes dbh=30.5,42.0.
        StringBuilder sb = new StringBuilder();
        String urlString = baseURL + "getBlupsForSpecies";
        sb.append("dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&h=");
        sb.append(arrayToString(h));
        sb.append("&dg=");
        sb.append(dg);
        sb.append("&tmn=");
        sb.append(tmn);
        sb.append("&psum=");
        sb.append(psum);
        sb.append("&nfk=");
        sb.append(nfk);
        sb.append("&spec=");
        sb.append(spec);
        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException mex) {
            throw mex;
        }
        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ioex) {
            throw ioex;
        }
        // The timeout limits only the wait for reply data; writing the body is not bounded by it.
        conn.setReadTimeout(readTO);
        // Output must be enabled before getOutputStream can be used. For an HTTP URL, this turns
        // the request into a POST carrying the body.
        conn.setDoOutput(true);
        OutputStreamWriter writer = null;
        try {
            // With no charset given, OutputStreamWriter encodes the body in the platform default
            // charset.
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ioex) {
            throw ioex;
        }
        finally {
            // A failure while closing is only logged. Because the body was already flushed, the
            // method goes on to read the reply.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioex) {
                    LOGGER.log(Level.SEVERE, "", ioex);
                }
            }
        }
        //Antwort lesen
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Parsing rejects any reply that contains a DOCTYPE declaration and throws
            // SAXException, which is passed to the caller.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The reply is read only after the body has been written and the writer closed. For an
            // HTTP error status, getInputStream throws an IOException here instead of returning
            // the reply.
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            throw ex;
        }
        // Auswertung des Ergebnis-Files
        NodeList values = doc.getElementsByTagName("ns:return");
        // The factory is not namespace-aware, so tag names are matched literally, prefix included.
        // If there are no value elements, the code looks for a fault reason and throws its text as
        // a plain Exception.
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                //Service-Fehler wurde geliefert
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        // If the reply holds neither value nor fault elements, the result is an empty array. The
        // caller must check that its length fits the request.
        double[] result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            // If a value element's text is "NaN", Double.parseDouble returns Double.NaN.
            // applyToStand checks for that value for each tree.
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }
        return result;
    }

    /**
     * Get all tree heights of standard curve of a given stand
     *
     * @param dbh - array with diameter tree values (at breast height)
     * @param spec - array with species values (for all trees)
     * @param layer - array with layer values (for all trees)
     * @param tmn - temperature at stand
     * @param psum - precipitation at stand
     * @param nfk - water supply at stand
     * @return - array with tree heights for all trees respectively
     * @throws Exception
     */
    public double[] getHeight0(double[] dbh, int[] spec, int[] layer, double tmn, double psum, double nfk) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Uses the same request and reply steps as getBlupsForSpecies0. The three arrays are sent
        // as parallel lists, so entry i of dbh, spec and layer describes the same tree, and result
        // i is that tree's height.
        String urlString = baseURL + "getHeight";
        sb.append("dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&spec=");
        sb.append(arrayToString(spec));
        sb.append("&layer=");
        sb.append(arrayToString(layer));
        sb.append("&tmn=");
        sb.append(tmn);
        sb.append("&psum=");
        sb.append(psum);
        sb.append("&nfk=");
        sb.append(nfk);
        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException mex) {
            throw mex;
        }
        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ioex) {
            throw ioex;
        }
        // The timeout is read from the instance field on every call, so a value set by
        // applyToStand affects this request.
        conn.setReadTimeout(readTO);
        conn.setDoOutput(true);
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ioex) {
            throw ioex;
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioex) {
                    LOGGER.log(Level.SEVERE, "", ioex);
                }
            }
        }
        //Antwort lesen
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            throw ex;
        }
        // Auswertung des Ergebnis-Files
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                //Service-Fehler wurde geliefert
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        // The result has one entry for each value element returned, not one for each entry of dbh.
        // It is index-aligned with the input only if the service answers once per tree.
        double[] result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }
        return result;
    }

    /**
     * Get trees heights of specific calibrated trees
     *
     * @param dbh - array with diameter tree values (at breast height)
     * @param spec - array with species values (for all trees)
     * @param layer - array with layer values (for all trees)
     * @param blupA - array with BLUPs A values (for all trees)
     * @param blupB - array with BLUPs B values (for all trees)
     * @param tmn - temperature at stand
     * @param psum - precipitation at stand
     * @param nfk - water supply at stand
     * @return - array with tree heights values for all trees respectively
     * @throws Exception
     */
    public double[] getHeightCalib0(double[] dbh, int[] spec, int[] layer, double[] blupA, double[] blupB, double tmn, double psum, double nfk) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The body extends getHeight0's with blupA and blupB. All five arrays are parallel and
        // must have the same length for the entries to line up tree by tree.
        String urlString = baseURL + "getHeightCalib";
        sb.append("dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&spec=");
        sb.append(arrayToString(spec));
        sb.append("&layer=");
        sb.append(arrayToString(layer));
        sb.append("&blupA=");
        sb.append(arrayToString(blupA));
        sb.append("&blupB=");
        sb.append(arrayToString(blupB));
        sb.append("&tmn=");
        sb.append(tmn);
        sb.append("&psum=");
        sb.append(psum);
        sb.append("&nfk=");
        sb.append(nfk);
        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException mex) {
            throw mex;
        }
        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ioex) {
            throw ioex;
        }
        // The transport is the same as in getHeight0: set the read timeout, post the body, close
        // the writer, then parse the reply stream.
        conn.setReadTimeout(readTO);
        conn.setDoOutput(true);
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ioex) {
            throw ioex;
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioex) {
                    LOGGER.log(Level.SEVERE, "", ioex);
                }
            }
        }
        //Antwort lesen
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            throw ex;
        }
        // Auswertung des Ergebnis-Files
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                //Service-Fehler wurde geliefert
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        // The values are returned in document order. applyToStand stores result i on the tree at
        // calibTreeIdsUpdate index i.
        double[] result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }
        return result;
    }


    /**
     * The value is stored as given with no checks. Later calls append endpoint names directly to
     * it.
     */
    public void setURL(String newUrl) {
        this.baseURL = newUrl;
    }

    public String getURL() {
        return this.baseURL;
    }

    /**
     * A null array gives the literal text "null", and an empty array gives an empty string.
     * Otherwise the elements are joined by commas with no trailing comma; for example, {1.5, 20.0}
     * gives "1.5,20.0". The loop has no end condition of its own and returns when i reaches the
     * last index.
     */
    private String arrayToString(double[] array) {
        if (array == null) {
            return "null";
        } else {
            int iMax = array.length - 1;
            if (iMax == -1) {
                return "";
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0;; i++) {
                    sb.append(array[i]);
                    if (i == iMax) {
                        return sb.toString();
                    }
                    sb.append(',');
                }
            }
        }
    }

    /**
     * Int version of the same joining rule; for example, {211, 511} gives "211,511", {} gives "",
     * and null gives "null".
     */
    private String arrayToString(int[] array) {
        if (array == null) {
            return "null";
        } else {
            int iMax = array.length - 1;
            if (iMax == -1) {
                return "";
            } else {
                StringBuilder sb = new StringBuilder();
                for (int i = 0;; i++) {
                    sb.append(array[i]);
                    if (i == iMax) {
                        return sb.toString();
                    }
                    sb.append(',');
                }
            }
        }
    }
    
        /**
         * Returns true when no tree needs a height or when both service requests succeed. It
         * returns false for a non-numeric or null stand name, a stand-table result without exactly
         * one row, an SQL error, or a request that fails on its last try. If the second request
         * fails after the first has succeeded, the heights already written by the first stay in
         * the stand.
         */
        @Override
    public boolean applyToStand(Stand st, int years, int nTries, int timeOutMs, BasicQueries bqRead, HeightProfile hp, double[] oldHeights, double[] oldDbh) {
        
        LOGGER.log(Level.INFO, "apply to stand {0}", st.standname);
        // A positive timeout replaces the instance's read timeout for good, not only for this
        // stand.
        if (timeOutMs > 0) {
            setReadTimeout(timeOutMs);
        }
        
        ArrayList<Integer> allTreeIdsUpdate = new ArrayList<>();
        int i;
        //Spezifiziere Bestandes-IDs, die Höhen-Berechnet werden müssen und speichere Ergebnis im Array
        for (i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out == -1 && st.tr[i].code < 900) { //Aktive Trees  und keine Totholz-Bäume
                allTreeIdsUpdate.add(i);
            }
        }
        // With no active trees, the method returns before layers are assigned and before
        // competition is updated.
        if (allTreeIdsUpdate.isEmpty()) {
            return true;
        }
        //Defniere Bestandes-Layer über die L-Höhenkurve
        double classwidth = 2.0;
        // Layers must be set before the standard-curve request, because that request reads each
        // tree's layer from the stand. The same class width of 2.0 goes into building the profile
        // and into assigning layers.
        hp.setLayersByHeightProfile(hp.getHeightKSFProfile(st, classwidth), classwidth, st);

        //Bestandes-ID wird unquotiert in SQL eingesetzt, daher nur numerische IDs zulassen
        if (st.standname == null || !st.standname.matches("-?\\d+")) {
            LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND {0} (invalid stand id).", st.standname);
            return false;
        }
        //Bestandesdaten aus DB abfragen (Tmn, Psum, nFk)
        String sql = "SELECT tmn, psum, nfk FROM height_wpkskw_stand WHERE id = " + st.standname;
        double tmn;
        double psum;
        double nfk;
        try{
            ArrayList<ArrayList<Object>> data = bqRead.getDataByStatementAsList(sql);
            // Zero rows or several rows both stop the update, so the stand table must have exactly
            // one row for this id.
            if (data.size() != 1) {
                LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND {0} (no matching entry in table 'height_wpkskw_stand' found).", st.standname);
                return false;
            }
            // The three columns must arrive as Double objects, because these casts accept no other
            // numeric type.
            tmn = (double) data.get(0).get(0);
            psum = (double) data.get(0).get(1);
            nfk = (double) data.get(0).get(2);
        } catch(SQLException ex){
            LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ERROR", ex);
            return false;
        }
        //Profiltabelle nach Id durchsuchen und Mutterbäume "finden"
        sql = "SELECT treeno, blup_a, blup_b, layer FROM height_wpkskw_trees WHERE id = " + st.standname;
        HashMap<Integer, CalibTree> calibTrees = new HashMap<>();
        ArrayList<Integer> calibTreeIdsUpdate = new ArrayList<>();
        try{
            ArrayList<ArrayList<Object>> data = bqRead.getDataByStatementAsList(sql);
            // A number-format error while parsing a row is not an SQLException, so it is not
            // caught here and leaves the method.
            data.stream().forEach((row) -> {
                addAllCalibTreesByMotherTreeNo(st, row.get(0).toString(),  row.get(3).toString(), row.get(1).toString(), row.get(2).toString(), calibTrees, calibTreeIdsUpdate);
            });
        } catch(SQLException ex){
            LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ERROR", ex);
            return false;
        }
        // Speichere Bäume, die berechnet werden müssen in neues AL
        ArrayList<Integer> newTreeIdsUpdate = new ArrayList<>();
        for (i = 0; i < allTreeIdsUpdate.size(); i++) {
            if (!calibTreeIdsUpdate.contains(allTreeIdsUpdate.get(i))) {
                newTreeIdsUpdate.add(allTreeIdsUpdate.get(i));
            }
        }
        //Für alle Mutterbäume Höhen vom Service abfragen
        if (!calibTreeIdsUpdate.isEmpty()) {
            boolean ok = false;
            //Fülle Werte-Arrays für Service-Request
            double[] dbh = new double[calibTreeIdsUpdate.size()];
            int[] spec = new int[calibTreeIdsUpdate.size()];
            double[] blupA = new double[calibTreeIdsUpdate.size()];
            double[] blupB = new double[calibTreeIdsUpdate.size()];
            int[] layer = new int[calibTreeIdsUpdate.size()];
            for (i = 0; i < calibTreeIdsUpdate.size(); i++) {
                dbh[i] = st.tr[calibTreeIdsUpdate.get(i)].d;
                spec[i] = st.tr[calibTreeIdsUpdate.get(i)].code;
                blupA[i] = calibTrees.get(calibTreeIdsUpdate.get(i)).blupA;
                blupB[i] = calibTrees.get(calibTreeIdsUpdate.get(i)).blupB;
                layer[i] = calibTrees.get(calibTreeIdsUpdate.get(i)).layer;
            }
            int count = 0;
            // Retries are counted in count. With nTries = 3, tries 1 and 2 log a warning and loop
            // again, and a failed try 3 returns false. With nTries = 0, a single try is made.
            while (!ok && count <= nTries) {
                count++;
                try {
                    //Abfrage der Mutterbaum-Höhen
                    double[] result = this.getHeightCalib0(dbh, spec, layer, blupA, blupB, tmn, psum, nfk);
                    //prüfe Ergebnis (auf NaN) und speichere die Baum-Höhen in "st" ab
                    boolean nanFound = false;
                    for (i = 0; i < calibTreeIdsUpdate.size(); i++) {
                        if (!Double.isNaN(result[i])) {
                            // Heights never go down. For example, an old height of 12.3 and a
                            // service value of 11.8 keep 12.3.
                            if (result[i] > oldHeights[calibTreeIdsUpdate.get(i)]) {
                                st.tr[calibTreeIdsUpdate.get(i)].h = result[i];
                            } else {
                                st.tr[calibTreeIdsUpdate.get(i)].h = oldHeights[calibTreeIdsUpdate.get(i)];
                            }
                            // A floor of 0.5 applies after the comparison with the old height. The
                            // volume is then recalculated from the final height.
                            if (st.tr[calibTreeIdsUpdate.get(i)].h < 0.5) {
                                st.tr[calibTreeIdsUpdate.get(i)].h = 0.5;
                            }
                            //Updaten des Tree-Volumens
                            st.tr[calibTreeIdsUpdate.get(i)].v = st.tr[calibTreeIdsUpdate.get(i)].calculateVolume();
                        } else {
                            // A NaN leaves that tree's height and volume unchanged. The try still
                            // counts as a success, so no retry follows.
                            nanFound = true;
                        }

                    }
                    if (nanFound) {
                        LOGGER.log(Level.WARNING, "WPEngine: useWebService: TreeHeightService returned one or more NaN! Stand: {0}!", st.standname);
                    }
                    ok = true;
                } catch (Exception ex) {
                    // Exceptions from the request and from writing the results both lead here, so
                    // either kind of failure uses up a try.
                    if (count < nTries) {
                        LOGGER.log(Level.WARNING, "WPEngine: WBSERVICE WARNING STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex);
                        continue;
                    }
                    LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex);
                    return false;
                }
            }
        }
        //Für alle Nicht-Mutterbäume Höhen vom Service abfragen
        if (!newTreeIdsUpdate.isEmpty()) {
            // Same retry rule and height rules as for the calibrated trees, but applied to the
            // trees left over.
            int count = 0;
            boolean ok = false;
            //Fülle Werte-Arrays für Service-Request baumbasiert
            double[] dbh = new double[newTreeIdsUpdate.size()];
            int[] spec = new int[newTreeIdsUpdate.size()];
            int[] layer = new int[newTreeIdsUpdate.size()];
            for (i = 0; i < newTreeIdsUpdate.size(); i++) {
                dbh[i] = st.tr[newTreeIdsUpdate.get(i)].d;
                spec[i] = st.tr[newTreeIdsUpdate.get(i)].code;
                // The layer here is the one assigned to the stand by the height-profile step
                // earlier in this method.
                layer[i] = st.tr[newTreeIdsUpdate.get(i)].layer;
            }
            while (!ok && count <= nTries) {
                count++;
                try {
                    double[] result = this.getHeight0(dbh, spec, layer, tmn, psum, nfk);
                    //prüfe Ergebnis (auf NaN) und speichere die Baum-Höhen in "st" ab
                    boolean nanFound = false;
                    for (i = 0; i < newTreeIdsUpdate.size(); i++) {
                        if (!Double.isNaN(result[i])) {
                            if (result[i] > oldHeights[newTreeIdsUpdate.get(i)]) {
                                st.tr[newTreeIdsUpdate.get(i)].h = result[i];
                            } else {
                                st.tr[newTreeIdsUpdate.get(i)].h = oldHeights[newTreeIdsUpdate.get(i)];
                            }
                            if (st.tr[newTreeIdsUpdate.get(i)].h < 0.5) {
                                st.tr[newTreeIdsUpdate.get(i)].h = 0.5;
                            }
                            // The volume is recalculated only after the height has been set and
                            // the 0.5 floor applied.
                            st.tr[newTreeIdsUpdate.get(i)].v = st.tr[newTreeIdsUpdate.get(i)].calculateVolume();
                        } else {
                            nanFound = true;
                        }
                    }
                    if (nanFound) {
                        LOGGER.log(Level.WARNING, "WPEngine: useWebService: TreeHeightService returned one or more NaN! Stand: {0}!", st.standname);
                    }
                    ok = true;
                } catch (Exception ex) {
                    if (count < nTries) {
                        LOGGER.log(Level.WARNING, "WPEngine: WBSERVICE WARNING STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex);
                        continue;
                    }
                    LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex);
                    return false;
                }
            }
        }
        //Jetzt die Competition aktualisieren
        st.updateCompetition();
        // Competition is updated both before and after descspecies, and this order is kept.
        st.descspecies();
        st.updateCompetition();
        return true;
    }
    
    /**
     * Matches active trees that are not deadwood whose number equals treeno exactly or starts with
     * treeno followed by an underscore. Each match adds its stand index to the list and a
     * CalibTree to the map. If two rows match the same tree, the index is listed twice and the map
     * keeps the later row's values.
     */
    private void addAllCalibTreesByMotherTreeNo(Stand st, String treeno, String layer, String ba, String bb, HashMap<Integer, CalibTree> calibTrees, ArrayList<Integer> calibTreeIdsUpdate) {
        for (int i = 0; i < st.ntrees; i++) {
            String childTreePrefix = treeno + "_";
            if ((st.tr[i].no.equals(treeno) || st.tr[i].no.startsWith(childTreePrefix)) && st.tr[i].out == -1 && st.tr[i].code < 900) {
                calibTreeIdsUpdate.add(i);
                calibTrees.put(i, new CalibTree(layer, ba, bb, i, st.tr[i].no));
            }
        }
    }

    /**
     * Holds the values from one calibration row for one matched tree. It is built once for each
     * match in addAllCalibTreesByMotherTreeNo and is then only read.
     */
    private class CalibTree {

        public final int index;
        public final int layer;
        public final String treeno;
        public final double blupA;
        public final double blupB;

        /**
         * The string columns are parsed here, so a non-numeric layer or blup value throws
         * NumberFormatException while the tree is being matched.
         */
        public CalibTree(String layer, String ba, String bb, int trIndex, String trNo) {
            this.treeno = trNo;
            this.layer = Integer.parseInt(layer);
            this.blupA = Double.parseDouble(ba);
            this.blupB = Double.parseDouble(bb);
            this.index = trIndex;
        }
    }

}
