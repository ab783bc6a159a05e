/*
 * Calls a remote storm-risk web service. Each getRisk variant joins its arguments into a
 * name=value&... body, POSTs it to the base address plus "getRisk", and parses the XML reply with
 * DOM. Scalar variants return the text of the first ns:return element as a double, and array
 * variants return one double per ns:return element. Transport and parse failures are logged and
 * turned into NaN or null, while a SOAP fault (soapenv:Reason) is rethrown as an Exception. The
 * base address and read timeout are per-instance state, and fixSsl runs before every connection
 * and changes the JVM-wide default HTTPS socket factory.
 */
package webservice;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Instances keep no connection between calls; each getRisk call opens its own URLConnection and
 * reads baseURL and readTimeout at that moment, so the setters affect only later calls.
 */
public class StormRiskClient {

 
    /**
     * Every method appends "getRisk" directly to this value, so it must end with a slash: a base
     * ending in StormRisk/ gives StormRisk/getRisk. It is taken from tools.WPProperties for key
     * web.url.stormrisk, with the literal passed as the second argument.
     */
    private String baseURL = tools.WPProperties.getValue("web.url.stormrisk", "https://ws.forestry.example/ws/StormRisk/");
    /**
     * Milliseconds: 4 * 60 * 1000 = 240000. It is applied only to reading the reply; no connect
     * timeout is set anywhere.
     */
    private int readTimeout = 4 * 60 * 1000; // 4 mins. default
    private static final Logger LOGGER = Logger.getLogger(StormRiskClient.class.getName());

    /**
     * Per the URLConnection contract, 0 means wait without limit, and a negative value makes the
     * later setReadTimeout call inside each getRisk method throw IllegalArgumentException.
     */
    public void setReadTimeout(int ms) {
        readTimeout = ms;
    }

    /**
     * Acts only when the base address starts with "https". It builds an SSL context and installs
     * its socket factory as the default for every HttpsURLConnection created afterwards in the
     * JVM, not just this client's. If getInstance fails, the error is logged and the existing
     * default is kept.
     */
    private void fixSsl() {
        if (this.getURL().startsWith("https")) {
            // Install an SSL context using the default trust managers
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException ex) {
                Logger.getLogger(StormRiskClient.class.getName()).log(Level.SEVERE, null, ex);
            }

            try {
                if (sc != null){
                    // Null key and trust managers make init fall back to the installed default
                    // ones.
                    sc.init(null, null, new java.security.SecureRandom());
                }
            } catch (KeyManagementException ex) {
                Logger.getLogger(StormRiskClient.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            if (sc != null){
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            }
        }
    }

    /**
     * Sends one tree's values and returns one risk value. The body looks like
     * specgrp=<specgrp>&dbh=32.5&h=28.0&topex1=..., with doubles written by Double.toString and
     * watergrp as a decimal int. It returns NaN when building the URL, connecting, writing or
     * parsing fails, or when the reply has no ns:return. It throws only for a soapenv:Reason fault
     * or a non-numeric result.
     */
    public double getRisk0(String specgrp, double dbh, double h, double topex1, double topex2, double topex3, double topex4, int watergrp) throws Exception {
        // NaN is the failure marker for every early return below.
        double result = Double.NaN;
        StringBuilder sb = new StringBuilder();
        URL requestURL;
        String urlString = baseURL + "getRisk";

        sb.append("specgrp=");
        sb.append(specgrp);
        sb.append("&dbh=");
        sb.append(dbh);
        sb.append("&h=");
        sb.append(h);
        sb.append("&topex1=");
        sb.append(topex1);
        sb.append("&topex2=");
        sb.append(topex2);
        sb.append("&topex3=");
        sb.append(topex3);
        sb.append("&topex4=");
        sb.append(topex4);
        sb.append("&watergrp=");
        sb.append(watergrp);

        // new URL only checks syntax; no network activity happens until getOutputStream.
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        // Must run before openConnection, because an HttpsURLConnection takes the default socket
        // factory when it is created.
        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        // Both settings must come before getOutputStream, which connects; changing them afterwards
        // throws IllegalStateException. With doOutput set, an HTTP connection sends the body as a
        // POST.
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);

        OutputStreamWriter writer = null;
        try {
            // OutputStreamWriter encodes the body with the platform default charset.
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        } finally {
            // Closing in finally releases the request stream even when the write fails. A close
            // error is only logged, so the method still goes on to read the reply.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        Document doc;
        try {
            // A fresh factory is made per call. It is not namespace-aware by default, so the
            // lookups below match the literal prefixed tag names.
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Any reply containing a DOCTYPE makes parse throw; that exception lands in the catch
            // below and yields NaN.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // getInputStream completes the request and waits for the reply within readTimeout. An
            // HTTP error status makes it throw IOException, which is also caught here and logged.
            doc = dBuilder.parse(conn.getInputStream());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        // ns:return holds the result; a reply that uses another prefix matches nothing and leads
        // to NaN.
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            // The reply is checked for a fault only when no ns:return exists. The text of the
            // first soapenv:Reason's first child becomes the exception message.
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }

        // Neither a result nor a fault was found, so there is no value to return.
        if (values.getLength() == 0) {
            return result;
        }
        // Reads the first child node of the first ns:return, which is expected to be its text:
        // "0.37" gives 0.37. Text that is not a number throws NumberFormatException to the caller.
        return Double.parseDouble(values.item(0).getChildNodes().item(0).getNodeValue());

    }

    /**
     * Array form of getRisk0, one request for many trees. Each array is joined by arrayToString,
     * so dbh {30.0, 42.5} becomes dbh=30.0,42.5. Array lengths are not compared here. The method
     * returns one value per ns:return element in document order, null on transport or parse
     * failure, and throws on a fault.
     */
    public double[] getRisk1(String specgrp, double[] dbh, double[] h, double[] topex1, double[] topex2, double[] topex3, double[] topex4, int[] watergrp) throws Exception {
        // Null, not an empty array, marks every failure that happens before a reply is parsed.
        double[] result = null;
        StringBuilder sb = new StringBuilder();
        URL requestURL;
        String urlString = baseURL + "getRisk";

        sb.append("specgrp=");
        sb.append(specgrp);
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&h=");
        sb.append(arrayToString(h));
        sb.append("&topex1=");
        sb.append(arrayToString(topex1));
        sb.append("&topex2=");
        sb.append(arrayToString(topex2));
        sb.append("&topex3=");
        sb.append(arrayToString(topex3));
        sb.append("&topex4=");
        sb.append(arrayToString(topex4));
        sb.append("&watergrp=");
        sb.append(arrayToString(watergrp));

        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        // Same ordering need as in getRisk0: the default factory must be installed before the
        // connection object is created.
        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        // Must precede getOutputStream, which opens the connection.
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);

        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // A DOCTYPE or an HTTP error status ends here with a logged exception and a null
            // result.
            doc = dBuilder.parse(conn.getInputStream());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            // Fault check, as in getRisk0; it happens only when no result element is present.
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        // With neither ns:return nor a fault, the loop runs zero times and an empty array is
        // returned, unlike the NaN of the scalar methods.
        result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            // Each element's first child is expected to be its text node; a value that is not a
            // number throws NumberFormatException.
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }

        return result;
    }

    /**
     * getRisk1 plus an aggregate flag. The result length follows the number of ns:return elements
     * in the reply, not the length of the input arrays.
     */
    public double[] getRisk2(String specgrp, double[] dbh, double[] h, double[] topex1, double[] topex2, double[] topex3, double[] topex4, int[] watergrp, boolean aggregate) throws Exception {
        double[] result = null;
        StringBuilder sb = new StringBuilder();
        URL requestURL;
        String urlString = baseURL + "getRisk";

        sb.append("specgrp=");
        sb.append(specgrp);
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&h=");
        sb.append(arrayToString(h));
        sb.append("&topex1=");
        sb.append(arrayToString(topex1));
        sb.append("&topex2=");
        sb.append(arrayToString(topex2));
        sb.append("&topex3=");
        sb.append(arrayToString(topex3));
        sb.append("&topex4=");
        sb.append(arrayToString(topex4));
        sb.append("&watergrp=");
        sb.append(arrayToString(watergrp));
        // The boolean is appended as the text true or false.
        sb.append("&aggregate=");
        sb.append(aggregate);

        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        // Installs the default SSL factory before the connection is opened.
        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);

        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // Parse failures, including a rejected DOCTYPE, return null after logging.
            doc = dBuilder.parse(conn.getInputStream());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        // An empty array results when the reply holds no ns:return and no fault.
        result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }

        return result;
    }

    /**
     * Scalar call like getRisk0 with an extra luvlee int appended last. Failure handling and
     * result parsing are the same: NaN on failure, an exception on a fault.
     */
    public double getRisk3(String specgrp, double dbh, double h, double topex1, double topex2, double topex3, double topex4, int watergrp, int luvlee) throws Exception {
        double result = Double.NaN;
        StringBuilder sb = new StringBuilder();
        URL requestURL;
        String urlString = baseURL + "getRisk";

        sb.append("specgrp=");
        sb.append(specgrp);
        sb.append("&dbh=");
        sb.append(dbh);
        sb.append("&h=");
        sb.append(h);
        sb.append("&topex1=");
        sb.append(topex1);
        sb.append("&topex2=");
        sb.append(topex2);
        sb.append("&topex3=");
        sb.append(topex3);
        sb.append("&topex4=");
        sb.append(topex4);
        sb.append("&watergrp=");
        sb.append(watergrp);
        // luvlee is a single int, written in decimal after watergrp.
        sb.append("&luvlee=");
        sb.append(luvlee);

        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);

        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }

        // No result and no fault leaves NaN.
        if (values.getLength() == 0) {
            return result;
        }
        // Text of the first ns:return; a non-numeric value throws NumberFormatException.
        return Double.parseDouble(values.item(0).getChildNodes().item(0).getNodeValue());

    }

    /**
     * Array call like getRisk1 plus one luvlee int that is sent once for the whole request rather
     * than per tree.
     */
    public double[] getRisk4(String specgrp, double[] dbh, double[] h, double[] topex1, double[] topex2, double[] topex3, double[] topex4, int[] watergrp, int luvlee) throws Exception {
        double[] result = null;
        StringBuilder sb = new StringBuilder();
        URL requestURL;
        String urlString = baseURL + "getRisk";

        sb.append("specgrp=");
        sb.append(specgrp);
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&h=");
        sb.append(arrayToString(h));
        sb.append("&topex1=");
        sb.append(arrayToString(topex1));
        sb.append("&topex2=");
        sb.append(arrayToString(topex2));
        sb.append("&topex3=");
        sb.append(arrayToString(topex3));
        sb.append("&topex4=");
        sb.append(arrayToString(topex4));
        sb.append("&watergrp=");
        sb.append(arrayToString(watergrp));
        // luvlee is a scalar here, so it is not passed through arrayToString.
        sb.append("&luvlee=");
        sb.append(luvlee);

        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);

        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        // As in the other methods, the literal ns:return tag is looked up first and the fault tag
        // only as a fallback.
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        // Result size equals the ns:return count; it is zero when the reply has neither results
        // nor a fault.
        result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }

        return result;
    }

    /**
     * Combines getRisk4's single luvlee with getRisk2's aggregate flag, with luvlee written before
     * aggregate in the body. It returns null on transport or parse failure and throws on a fault.
     */
    public double[] getRisk5(String specgrp, double[] dbh, double[] h, double[] topex1, double[] topex2, double[] topex3, double[] topex4, int[] watergrp, int luvlee, boolean aggregate) throws Exception {
        double[] result = null;
        StringBuilder sb = new StringBuilder();
        URL requestURL;
        String urlString = baseURL + "getRisk";

        sb.append("specgrp=");
        sb.append(specgrp);
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&h=");
        sb.append(arrayToString(h));
        sb.append("&topex1=");
        sb.append(arrayToString(topex1));
        sb.append("&topex2=");
        sb.append(arrayToString(topex2));
        sb.append("&topex3=");
        sb.append(arrayToString(topex3));
        sb.append("&topex4=");
        sb.append(arrayToString(topex4));
        sb.append("&watergrp=");
        sb.append(arrayToString(watergrp));
        sb.append("&luvlee=");
        sb.append(luvlee);
        // Appended after luvlee as true or false.
        sb.append("&aggregate=");
        sb.append(aggregate);

        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        fixSsl();

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        conn.setReadTimeout(readTimeout);
        conn.setDoOutput(true);

        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "", ex);
            return result;
        }
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        // One double per ns:return element in document order.
        result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }

        return result;
    }

    /**
     * Replaces the base used by later calls without validation. A bad value shows up only as a
     * logged MalformedURLException and a NaN or null result. Keep the trailing slash, since
     * "getRisk" is appended directly. This value also decides whether fixSsl acts.
     */
    public void setURL(String newUrl) {
        this.baseURL = newUrl;
    }

    /**
     * fixSsl reads this to test for the https prefix.
     */
    public String getURL() {
        return this.baseURL;
    }

    /**
     * Joins the values with commas and no spaces, using Double.toString for each: {1.0, 2.5} gives
     * "1.0,2.5". A null array gives the text "null", and an empty array gives "", so that field is
     * then sent with no value.
     */
    private String arrayToString(double[] array) {
        if (array == null) {
            return "null";
        }
        // iMax is the last index; -1 means the array is empty.
        int iMax = array.length - 1;
        if (iMax == -1) {
            return "";
        }

        StringBuilder b = new StringBuilder();
        // The loop has no condition and returns right after the last element, so no trailing comma
        // is added.
        for (int i = 0;; i++) {
            b.append(array[i]);
            if (i == iMax) {
                return b.toString();
            }
            b.append(',');
        }
    }

    /**
     * Int version: {3, 1} gives "3,1". The null and empty cases behave as in the double version.
     */
    private String arrayToString(int[] array) {
        if (array == null) {
            return "null";
        }
        int iMax = array.length - 1;
        if (iMax == -1) {
            return "";
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0;; i++) {
            b.append(array[i]);
            if (i == iMax) {
                return b.toString();
            }
            b.append(',');
        }
    }
}
