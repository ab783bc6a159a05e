/*
 * Asks a remote version service for a verdict on three component version numbers. check0 posts
 * them as form fields to the base URL plus "check" and parses the XML answer. It returns the
 * integer inside the first ns:return element. Failures in building the URL, connecting, sending or
 * parsing are logged and give -999. A SOAP fault reason in the answer is thrown as an Exception
 * instead.
 */
package tools;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CheckWPVersionClient {

    /**
     * Read from the properties with a fallback default. setURL replaces it for later calls.
     */
    private String baseURL = WPProperties.getValue("web.url.versioncheck", "https://versioncheck.example/ws/CheckWPVersion/");
    /**
     * Read timeout in milliseconds (120000 ms is two minutes). Only reading the answer is limited;
     * no connect timeout is set.
     */
    private int readTO = 120000;

    private final static Logger LOGGER = Logger.getLogger(CheckWPVersionClient.class.getName());

    public void setReadTimeout(int ms){
        readTO = ms;
    }

	public int check0(int gui, int engine, int treegross) throws Exception {
        // Returned on every failure that is not a fault reported by the service.
        int result = -999;
        StringBuilder sb = new StringBuilder();
		String urlString = baseURL + "check";

        sb.append("gui=");
        sb.append(gui);
        sb.append("&engine=");
        sb.append(engine);
        sb.append("&treegross=");
        sb.append(treegross);

        URL requestURL ;
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "" ,ex);
            return result;
        }

        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "" , ex);
            return result;
        }
        conn.setReadTimeout(readTO);
        // Enabling output makes the request send sb as its body, e.g.
        // "gui=3&engine=5&treegross=7".
        conn.setDoOutput(true);
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "" ,ex);
            return result;
        } finally {
            if (writer != null){
                try {
                    writer.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.SEVERE, "" ,ex);
                }
            }
        }
        Document doc;
        try{
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // the response must not declare a DOCTYPE (no external entities)
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            LOGGER.log(Level.SEVERE, "" ,ex);
           return result;
        }
        // The factory is not namespace-aware by default, so the tag is matched by its prefixed
        // name exactly as written.
        NodeList values = doc.getElementsByTagName("ns:return");
        if(values.getLength() == 0){
            // there was an error in the service call, get the fault and extend the exception with it
            values = doc.getElementsByTagName("soapenv:Reason");
            if(values.getLength() > 0){
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
            LOGGER.log(Level.SEVERE, "No ns:return element in the answer");
            return result;
        }
        // The first child node of the first ns:return is read as text. A non-numeric value throws
        // NumberFormatException to the caller.
        return Integer.parseInt(values.item(0).getChildNodes().item(0).getNodeValue());
    }

    public void setURL(String newUrl){
        baseURL = newUrl;
    }

    public String getURL(){
        return baseURL;
    }
}
