/*
 * Sends tree data to a remote height service and writes the returned heights back into a simulated
 * stand. Each request method builds a form-encoded body and points a connection at baseURL plus an
 * operation name. It then prepares HTTPS through fixSsl, posts the body and parses the XML reply,
 * reading every "ns:return" element as a number or throwing when the reply carries a
 * "soapenv:Reason" element. applyToStand is the stand-level entry point: it picks the eligible
 * trees, derives their diameter relative to their layer, reads one climate row and one site row
 * from the database, then calls getTreeHeightSpClSoMulti0 up to nTries times. The base URL and the
 * read timeout are instance state shared by all requests, so setURL and setReadTimeout affect
 * every later call.
 */
package webservice;

import Database.BasicQueries;

import Helpers.HeightProfile;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import treegross.base.Stand;

/**
 * Instances hold a mutable baseURL and readTO, so every caller of one instance shares those two
 * settings.
 */
public class TreeHeightServiceClient implements THServiceClient {

    /**
     * Read from the web.url.treeheightservice property, with a built-in fallback. Operation names
     * are appended directly, so the value must end with "/" to form a valid operation URL such as
     * the base followed by "getTreeHeightSp".
     */
    private String baseURL = tools.WPProperties.getValue("web.url.treeheightservice", "https://www.forest-research.example/ws/TreeHeightService/");
    /**
     * Read timeout in milliseconds, applied to every connection; 240000 ms is four minutes, and
     * URLConnection treats 0 as no timeout.
     */
    private int readTO = 240000;

    /**
     * Affects only requests started afterwards; applyToStand calls it with its own timeOutMs,
     * which overwrites this value for the instance.
     */
    public void setReadTimeout(int ms) {
        this.readTO = ms;
    }

    private static final Logger LOGGER
            = Logger.getLogger(TreeHeightServiceClient.class.getName());

    /**
     * Runs before each request, but acts only when the current base URL starts with "https". It
     * initialises an SSLContext with null key and trust managers, which makes the JVM use its
     * default managers. It then installs that context's socket factory as the process-wide default
     * for HttpsURLConnection, so every later HTTPS connection in the JVM is affected, not only
     * this client. If getInstance or init fails, the error is logged and the previous default
     * factory stays in place.
     */
    private void fixSsl() {
        if (getURL().startsWith("https")) {
            // Install the platform default trust managers
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(TreeHeightServiceClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            try {
                if (sc != null) {
                    sc.init(null, null, new SecureRandom());
                }
            } catch (KeyManagementException ex) {
                Logger.getLogger(TreeHeightServiceClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (sc != null) {
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }

            // Install the default host name verifier
            HttpsURLConnection.setDefaultHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
    }

    /**
     * Requests one height for a single tree from the getTreeHeightSp operation. Values are
     * appended in their Java string form; for example, dbh 25.0 and relDbh 1.0 give
     * "dbh=25.0&relDbh=1.0". URL, connection, write and parse failures are logged and return NaN.
     * A fault reply throws an Exception carrying the reason text, and a reply with neither tag
     * ends in a NullPointerException when item(0) is read.
     */
    public double getTreeHeightSp0(int species, int age, int inventoryYear, double dbh, double relDbh, int hnn, double Gk3X, double Gk3Y) throws Exception {
        double result = Double.NaN;

        StringBuilder sb = new StringBuilder();

        String urlString = baseURL + "getTreeHeightSp";

        sb.append("species=");
        sb.append(species);
        sb.append("&age=");
        sb.append(age);
        sb.append("&inventoryYear=");
        sb.append(inventoryYear);
        sb.append("&dbh=");
        sb.append(dbh);
        sb.append("&relDbh=");
        sb.append(relDbh);
        sb.append("&hnn=");
        sb.append(hnn);
        sb.append("&Gk3X=");
        sb.append(Gk3X);
        sb.append("&Gk3Y=");
        sb.append(Gk3Y);

        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            // The literal "WPEngine" is the log message; the exception carries the detail.
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        // Must run before openConnection, because an HTTPS connection picks up the default socket
        // factory when it is created.
        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }
        // Set before any I/O so that both the body write and the later getInputStream wait at most
        // readTO for data.
        conn.setReadTimeout(this.readTO);

        // With doOutput set, an HTTP URLConnection sends the body as a POST instead of a GET; the
        // writer encodes it in the platform default charset.
        conn.setDoOutput(true);
        OutputStreamWriter writer = null;

        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "WPEngine", ex);
                }
            }
        }

        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // The parser rejects any DOCTYPE in the reply; such a reply raises SAXException and
            // takes the logged failure path.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        // The factory is not namespace-aware, so tags match on their literal prefixed names; a
        // reply that uses prefixes other than "ns" and "soapenv" matches neither lookup.
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());

            }
        }

        // Takes the text of the first child of the first return element; for example,
        // "<ns:return>23.4</ns:return>" gives 23.4. Non-numeric text throws NumberFormatException
        // to the caller.
        return Double.parseDouble(
                values.item(0).getChildNodes().item(0).getNodeValue());
    }

    /**
     * Batch form of getTreeHeightSp0. Each array is sent as one comma-separated list, so species
     * {211, 511} becomes "species=211,511". Array lengths are not compared here. Failures before
     * parsing are logged and yield null instead of NaN.
     */
    public double[] getTreeHeightSpMulti0(int[] species, int[] age, int[] inventoryYear, double[] dbh, double[] relDbh, int[] hnn, double[] Gk3X, double[] Gk3Y) throws Exception {
        double[] result = null;

        StringBuilder sb = new StringBuilder();

        String urlString = baseURL + "getTreeHeightSpMulti";

        sb.append("species=");
        sb.append(arrayToString(species));
        sb.append("&age=");
        sb.append(arrayToString(age));
        sb.append("&inventoryYear=");
        sb.append(arrayToString(inventoryYear));
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&relDbh=");
        sb.append(arrayToString(relDbh));
        sb.append("&hnn=");
        sb.append(arrayToString(hnn));
        sb.append("&Gk3X=");
        sb.append(arrayToString(Gk3X));
        sb.append("&Gk3Y=");
        sb.append(arrayToString(Gk3Y));

        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }
        conn.setReadTimeout(this.readTO);

        conn.setDoOutput(true);
        OutputStreamWriter writer = null;

        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "WPEngine", ex);
                }
            }
        }

        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        // Same reply rules as the single-value call: a fault element throws, while return elements
        // are read one per entry.
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());

            }
        }

        // One value per return element, in document order. A reply with neither a return nor a
        // fault element yields an empty array rather than an exception.
        result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }

        return result;
    }

    /**
     * Single-tree request to getTreeHeightSpCl with the parameters of getTreeHeightSp0 plus the
     * four tempSumVeg values and ariIndex. Logged failures return NaN, and a fault reply throws
     * with the reason text.
     */
    public double getTreeHeightSpCl0(int species, int age, int inventoryYear, double dbh, double relDbh, int hnn, double Gk3X, double Gk3Y, double tempSumVeg110, double tempSumVeg211, double tempSumVeg511, double tempSumVeg711, double ariIndex) throws Exception {
        double result = Double.NaN;

        StringBuilder sb = new StringBuilder();

        String urlString = baseURL + "getTreeHeightSpCl";

        sb.append("species=");
        sb.append(species);
        sb.append("&age=");
        sb.append(age);
        sb.append("&inventoryYear=");
        sb.append(inventoryYear);
        sb.append("&dbh=");
        sb.append(dbh);
        sb.append("&relDbh=");
        sb.append(relDbh);
        sb.append("&hnn=");
        sb.append(hnn);
        sb.append("&Gk3X=");
        sb.append(Gk3X);
        sb.append("&Gk3Y=");
        sb.append(Gk3Y);
        sb.append("&tempSumVeg110=");
        sb.append(tempSumVeg110);
        sb.append("&tempSumVeg211=");
        sb.append(tempSumVeg211);
        sb.append("&tempSumVeg511=");
        sb.append(tempSumVeg511);
        sb.append("&tempSumVeg711=");
        sb.append(tempSumVeg711);
        sb.append("&ariIndex=");
        sb.append(ariIndex);

        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }
        conn.setReadTimeout(this.readTO);

        conn.setDoOutput(true);
        OutputStreamWriter writer = null;

        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "WPEngine", ex);
                }
            }
        }

        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
                
            }
        }
        return Double.parseDouble(
                values.item(0).getChildNodes().item(0).getNodeValue());
    }

    /**
     * Batch form of getTreeHeightSpCl0, posting every array as a comma list to
     * getTreeHeightSpClMulti. Logged failures return null, a fault reply throws, and the result
     * has one entry per return element.
     */
    public double[] getTreeHeightSpClMulti0(int[] species, int[] age, int[] inventoryYear, double[] dbh, double[] relDbh, int[] hnn, double[] Gk3X, double[] Gk3Y, double[] tempSumVeg110, double[] tempSumVeg211, double[] tempSumVeg511, double[] tempSumVeg711, double[] ariIndex) throws Exception {
        double[] result = null;

        StringBuilder sb = new StringBuilder();

        String urlString = baseURL + "getTreeHeightSpClMulti";

        sb.append("species=");
        sb.append(arrayToString(species));
        sb.append("&age=");
        sb.append(arrayToString(age));
        sb.append("&inventoryYear=");
        sb.append(arrayToString(inventoryYear));
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&relDbh=");
        sb.append(arrayToString(relDbh));
        sb.append("&hnn=");
        sb.append(arrayToString(hnn));
        sb.append("&Gk3X=");
        sb.append(arrayToString(Gk3X));
        sb.append("&Gk3Y=");
        sb.append(arrayToString(Gk3Y));
        sb.append("&tempSumVeg110=");
        sb.append(arrayToString(tempSumVeg110));
        sb.append("&tempSumVeg211=");
        sb.append(arrayToString(tempSumVeg211));
        sb.append("&tempSumVeg511=");
        sb.append(arrayToString(tempSumVeg511));
        sb.append("&tempSumVeg711=");
        sb.append(arrayToString(tempSumVeg711));
        sb.append("&ariIndex=");
        sb.append(arrayToString(ariIndex));

        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }
        conn.setReadTimeout(this.readTO);

        conn.setDoOutput(true);
        OutputStreamWriter writer = null;

        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "WPEngine", ex);
                }
            }
        }

        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            return result;
        }

        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
                
            }
        }

        result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }

        return result;
    }

    /**
     * Batch request to getTreeHeightSpClSoMulti, sending the climate arrays of
     * getTreeHeightSpClMulti0 plus the site arrays and onlyLowerSax, which is appended as "true"
     * or "false". Unlike the other request methods, every URL, connection, write or parse failure
     * is logged and then rethrown, so applyToStand's retry loop counts it as a failed attempt.
     * nnvar is the only array that is URL-encoded before sending.
     */
    public double[] getTreeHeightSpClSoMulti0(int[] species, int[] age, int[] inventoryYear, double[] dbh, double[] relDbh, int[] hnn, double[] Gk3X, double[] Gk3Y, double[] tempSumVeg110, double[] tempSumVeg211, double[] tempSumVeg511, double[] tempSumVeg711, double[] ariIndex, double[] ufc, int[] nn, String[] nnvar, int[] gwc, int[] mopl, boolean onlyLowerSax) throws Exception {

        StringBuilder sb = new StringBuilder();

        String urlString = baseURL + "getTreeHeightSpClSoMulti";

        sb.append("species=");
        sb.append(arrayToString(species));
        sb.append("&age=");
        sb.append(arrayToString(age));
        sb.append("&inventoryYear=");
        sb.append(arrayToString(inventoryYear));
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&relDbh=");
        sb.append(arrayToString(relDbh));
        sb.append("&hnn=");
        sb.append(arrayToString(hnn));
        sb.append("&Gk3X=");
        sb.append(arrayToString(Gk3X));
        sb.append("&Gk3Y=");
        sb.append(arrayToString(Gk3Y));
        sb.append("&tempSumVeg110=");
        sb.append(arrayToString(tempSumVeg110));
        sb.append("&tempSumVeg211=");
        sb.append(arrayToString(tempSumVeg211));
        sb.append("&tempSumVeg511=");
        sb.append(arrayToString(tempSumVeg511));
        sb.append("&tempSumVeg711=");
        sb.append(arrayToString(tempSumVeg711));
        sb.append("&ariIndex=");
        sb.append(arrayToString(ariIndex));
        sb.append("&ufc=");
        sb.append(arrayToString(ufc));
        sb.append("&nn=");
        sb.append(arrayToString(nn));
        sb.append("&nnvar=");
        sb.append(arrayToString(nnvar));
        sb.append("&gwc=");
        sb.append(arrayToString(gwc));
        sb.append("&mopl=");
        sb.append(arrayToString(mopl));
        sb.append("&onlyLowerSax=");
        sb.append(onlyLowerSax);

        URL requestURL;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            // Rethrowing passes the failure to the caller instead of returning an array that
            // applyToStand would then index.
            throw ex;
        }

        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            throw ex;
        }
        conn.setReadTimeout(this.readTO);

        conn.setDoOutput(true);
        OutputStreamWriter writer = null;

        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            throw ex;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    // A close failure is only logged, and the method goes on to read the response.
                    LOGGER.log(Level.SEVERE, "WPEngine", ex);
                }
            }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
            throw ex;
        }

        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
                
            }
        }

        // The result length follows the reply, not the input; applyToStand indexes it up to its
        // own tree count, so a shorter reply raises an index exception inside that retry loop.
        double[] result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }

        return result;
    }

    /**
     * Also decides whether fixSsl acts, since fixSsl checks this URL's scheme.
     */
    public void setURL(String newUrl) {
        this.baseURL = newUrl;
    }

    public String getURL() {
        return baseURL;
    }

    /**
     * Joins values with commas and no spaces, so {3, 5, 7} gives "3,5,7". An empty array gives "",
     * and null gives the literal text "null", which is then sent as the parameter value. The loop
     * has no exit test in its header and ends through the return at the last index.
     */
    private String arrayToString(int[] a) {
        if (a == null) {
            return "null";
        }
        int iMax = a.length - 1;
        if (iMax == -1) {
            return "";
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0;; i++) {
            b.append(a[i]);
            if (i == iMax) {
                return b.toString();
            }
            b.append(',');
        }
    }

    /**
     * Same joining rule for doubles, each in Double.toString form, so {1.5, 2.0} gives "1.5,2.0".
     */
    private String arrayToString(double[] a) {
        if (a == null) {
            return "null";
        }
        int iMax = a.length - 1;
        if (iMax == -1) {
            return "";
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0;; i++) {
            b.append(a[i]);
            if (i == iMax) {
                return b.toString();
            }
            b.append(',');
        }
    }

    /**
     * Each element is URL-encoded as UTF-8 before joining, so an ampersand or comma inside a value
     * cannot split the body or the list; for example, {"a b", "+"} gives "a+b,%2B". A null element
     * makes URLEncoder.encode throw a NullPointerException.
     */
    private String arrayToString(String[] a) throws UnsupportedEncodingException {
        if (a == null) {
            return "null";
        }
        int iMax = a.length - 1;
        if (iMax == -1) {
            return "";
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0;; i++) {
            b.append(URLEncoder.encode(a[i], "UTF-8"));
            if (i == iMax) {
                return b.toString();
            }
            b.append(',');
        }
    }

    /**
     * Updates the heights of the stand's living trees through one batch service call and returns
     * true only when an attempt completes. A failing query, a standname that does not parse as an
     * integer, or a row count other than one returns false before any service call. With no
     * eligible tree nothing is sent and ok stays false, so the all-tries message is logged and
     * false is returned. oldHeights is indexed by the tree's position in st.tr, not by its
     * position in the update list.
     */
    @Override
    public boolean applyToStand(Stand st, int years, int nTries, int timeOutMs, BasicQueries bqRead, HeightProfile hp, double[] oldHeights, double[] oldDbh) {
        this.setReadTimeout(timeOutMs);
        boolean ok = false;
        // Trees that will get an updated height
        ArrayList<Integer> treeIdsUpdate = new ArrayList<>();
        // i is reused as the index of every loop below.
        int nt, i;
        for (i = 0; i < st.ntrees; i++) {
            // height will only be updated for living trees with a species code below 900
            if (st.tr[i].out == -1 && st.tr[i].code < 900) {
                treeIdsUpdate.add(i);
            }
        }
        nt = treeIdsUpdate.size();
        // if there are trees that need an update
        if (nt > 0) {
            // Preallocated only; each attempt replaces it with the array the service returns.
            double[] result = new double[nt];
            // create variables needed for tree height updates.
            int[] speciesA = new int[result.length];
            int[] ageA = new int[result.length];
            int[] ivYearA = new int[result.length];
            double[] dbhA = new double[result.length];
            double[] relDbhA = new double[result.length];
            int[] hnnA = new int[result.length];
            double[] xA = new double[result.length];
            double[] yA = new double[result.length];
            // Class width of the height profile, passed to both getHeightKSFProfile and
            // setLayersByHeightProfile. Layer assignment has to happen here, before the layer
            // means below read st.tr[i].layer.
            double classwidth = 2.0;
            hp.setLayersByHeightProfile(hp.getHeightKSFProfile(st, classwidth), classwidth, st);
            // mean diameter per layer, weighted by the tree factor
            double layerdg[] = new double[4];
            double layercount[] = new double[4];
            for (i = 0; i < st.ntrees; i++) {
                if (st.tr[i].out == -1 && st.tr[i].code < 900 && st.tr[i].layer != -1) {
                    layerdg[st.tr[i].layer] += st.tr[i].d * st.tr[i].fac;
                    layercount[st.tr[i].layer] += st.tr[i].fac;
                }
            }
            // A layer with zero total weight becomes 0/0, which is NaN, and NaN fails the <= 0.0
            // test in the relDbh step.
            for (i = 0; i < 4; i++) {
                layerdg[i] = layerdg[i] / layercount[i];
            }
            ArrayList<ArrayList<Object>> data;
            try {
                // Climate is read for the stand id parsed from standname and for year st.year -
                // years / 2, using integer division; year 2030 with years 5 gives 2028.
                data = bqRead.getDataByStatementAsList("SELECT ari, temp_bu, temp_ei, temp_fi, temp_ki FROM climaticdata WHERE id=? AND year = ?",
                        Integer.parseInt(st.standname.trim()), st.year - years / 2);
            } catch (SQLException | NumberFormatException ex) {
                LOGGER.log(Level.SEVERE, "WPEngine", ex);
                return false;
            }
            // Each climate value is a one-element array, one set for the whole stand, while the
            // per-tree arrays have nt elements.
            double[] tsv110 = new double[]{4000.0};
            double[] tsv211 = new double[]{4000.0};
            double[] tsv511 = new double[]{4000.0};
            double[] tsv711 = new double[]{4000.0};
            double[] ari = new double[]{40.0};
            if (data.size() != 1) {
                LOGGER.log(Level.WARNING, "WPEngine: useWebService climaticdata empty for stand {0} and year {1}!", new Object[]{st.standname, st.year - years / 2});
                return false;
            } else {
                // Columns map by position: ari to ari, temp_bu to tsv211, temp_ei to tsv110,
                // temp_fi to tsv511 and temp_ki to tsv711. A null or non-numeric column throws
                // here, outside any try, and ends the method with that exception.
                ari[0] = Double.parseDouble(data.get(0).get(0).toString());
                tsv211[0] = Double.parseDouble(data.get(0).get(1).toString());
                tsv110[0] = Double.parseDouble(data.get(0).get(2).toString());
                tsv511[0] = Double.parseDouble(data.get(0).get(3).toString());
                tsv711[0] = Double.parseDouble(data.get(0).get(4).toString());
            }
            try {
                data = bqRead.getDataByStatementAsList("SELECT x,y,hnn,nfk,nz,nzvar,berg_tief,gws,niedersachsen FROM sitedata WHERE id=?",
                        Integer.parseInt(st.standname.trim()));
            } catch (SQLException | NumberFormatException ex) {
                LOGGER.log(Level.SEVERE, "WPEngine", ex);
                return false;
            }
            double[] ufc = new double[]{18.0};
            int[] nn = new int[]{3};
            int[] gwc = new int[]{0};
            int[] mopl = new int[]{0};
            String[] nnvar = new String[]{"+"};
            if (data.size() != 1) {
                LOGGER.log(Level.WARNING, "WPEngine: useWebService sitedata empty for stand {0}!", st.standname);
                return false;
            } else {
                // Site columns map by position: nfk to ufc, nz to nn, nzvar to nnvar, berg_tief to
                // mopl and gws to gwc. Columns 0 to 2 (x, y, hnn) and column 8 (niedersachsen) are
                // read below.
                ufc[0] = Double.parseDouble(data.get(0).get(3).toString());
                nn[0] = Integer.parseInt(data.get(0).get(4).toString());
                nnvar[0] = data.get(0).get(5).toString();
                mopl[0] = Integer.parseInt(data.get(0).get(6).toString());
                gwc[0] = Integer.parseInt(data.get(0).get(7).toString());
            }
            // parseBoolean yields true only for the text "true", in any case; any other text, such
            // as "1", gives false.
            boolean onlyLowerSax = Boolean.parseBoolean(data.get(0).get(8).toString());
            // The cast requires the driver to return hnn as a Double, and any other type throws
            // ClassCastException out of this method. The value is rounded to the nearest integer,
            // so 312.6 gives 313. The same cast applies to x and y in the loop.
            int hnn = (int) Math.round((double) data.get(0).get(2));
            for (i = 0; i < nt; i++) {
                speciesA[i] = st.tr[treeIdsUpdate.get(i)].code;
                ageA[i] = st.tr[treeIdsUpdate.get(i)].age;
                dbhA[i] = st.tr[treeIdsUpdate.get(i)].d;
                // Trees outside any layer, or in a layer whose mean is not positive, get relDbh
                // 1.0; the others get d divided by their layer mean, so 20 / 26.67 gives 0.75.
                if (st.tr[treeIdsUpdate.get(i)].layer == -1 || layerdg[st.tr[treeIdsUpdate.get(i)].layer] <= 0.0) {
                    relDbhA[i] = 1.0;
                } else {
                    relDbhA[i] = st.tr[treeIdsUpdate.get(i)].d / layerdg[st.tr[treeIdsUpdate.get(i)].layer];
                }
                ivYearA[i] = st.year;
                hnnA[i] = hnn;
                xA[i] = (double) data.get(0).get(0);
                yA[i] = (double) data.get(0).get(1);
            }
            int count = 0;
            // Each attempt repeats the whole batch call. Any exception, including a fault reply or
            // a result shorter than nt, counts as a failed try and is logged with its number. An
            // nTries of 0 or less makes no attempt.
            while (!ok && count < nTries) {
                try {
                    count++;
                    result = this.getTreeHeightSpClSoMulti0(speciesA, ageA, ivYearA, dbhA, relDbhA, hnnA, xA, yA, tsv110, tsv211, tsv511, tsv711, ari, ufc, nn, nnvar, gwc, mopl, onlyLowerSax);
                    boolean nanFound = false;
                    for (i = 0; i < nt; i++) {
                        if (!Double.isNaN(result[i])) {
                            // A returned height is applied only when the tree's current height
                            // exceeds its entry in oldHeights; otherwise the tree keeps its height
                            // and volume. An applied height is raised to at least 0.5 before the
                            // volume is recomputed from it.
                            if (st.tr[treeIdsUpdate.get(i)].h > oldHeights[treeIdsUpdate.get(i)]) {
                                st.tr[treeIdsUpdate.get(i)].h = result[i];
                                if (st.tr[treeIdsUpdate.get(i)].h < 0.5) {
                                    st.tr[treeIdsUpdate.get(i)].h = 0.5;
                                }
                                st.tr[treeIdsUpdate.get(i)].v = st.tr[treeIdsUpdate.get(i)].calculateVolume();
                            }
                        } else {
                            // A NaN leaves that tree unchanged and does not fail the attempt; it
                            // leads to one warning per attempt.
                            nanFound = true;
                        }
                    }
                    if (nanFound) {
                        LOGGER.log(Level.WARNING, "WPEngine: useWebService: TreeHeightService returned one or more NaN! Stand: {0}!", st.standname);
                    }
                    // Runs once, after all heights are written, so the stand-level updates see the
                    // new heights and volumes.
                    st.updateCompetition();
                    st.descspecies();
                    st.updateCompetition();
                    // Set only after the stand updates finish, so an exception thrown by them also
                    // counts as a failed try and triggers another full attempt.
                    ok = true;
                } catch (Exception ex) {
                    ok = false;
                    LOGGER.log(Level.WARNING, "WPEngine: WBSERVICE ERROR STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex);
                }
            }
        }
        // Also reached when no tree was eligible, because ok then starts and stays false.
        if (!ok) {
            LOGGER.log(Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND {0} (all " + nTries + " tries faild).", st.standname);
        }
        return ok;
    }
}
