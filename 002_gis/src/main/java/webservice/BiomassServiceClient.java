package webservice;

import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Client for the biomass service. getBiomassAboveGroundList0 POSTs form-style parameters to
 * baseURL + "getBiomassAboveGroundList" and reads one above-ground biomass value (kg) per tree
 * from the XML reply. Every failure is thrown, a fault reported by the service as well.
 */
public class BiomassServiceClient {

    /**
     * Must end with a slash, because the operation name is appended without a separator.
     */
    private final String baseURL = tools.WPProperties.getValue("web.url.biomass", "https://www.forest-research.example/ws/BiomassService/");
    private final int readTO = 240000;
    private static final Logger LOGGER = Logger.getLogger(BiomassServiceClient.class.getName());

    /**
     * Sends species codes, diameters (cm) and heights (m) as comma lists and returns one value per
     * ns:return element, in document order.
     */
    public double[] getBiomassAboveGroundList0(int[] species, double[] dbh, double[] h) throws Exception {
        StringBuilder sb = new StringBuilder();
        String urlString = baseURL + "getBiomassAboveGroundList";
        sb.append("species=");
        sb.append(arrayToString(species));
        sb.append("&dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&h=");
        sb.append(arrayToString(h));

        return postForValues(urlString, sb.toString(), readTO);
    }

    /**
     * POSTs the form-encoded body to urlString and returns the numbers of the ns:return elements of
     * the XML reply, in document order. A fault of the service (soapenv:Reason) is thrown; the red
     * heart risk client (tasks.RedHeartRiskClient) posts through this too.
     */
    public static double[] postForValues(String urlString, String body, int readTO) throws Exception {
        URLConnection conn = new URL(urlString).openConnection();
        conn.setReadTimeout(readTO);
        conn.setDoOutput(true);
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(body);
            writer.flush();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "", ex);
                }
            }
        }
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(conn.getInputStream());

        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0) {
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
            }
        }
        double[] result = new double[values.getLength()];
        for (int i = 0; i < values.getLength(); i++) {
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }
        return result;
    }

    private String arrayToString(double[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(array[i]);
        }
        return b.toString();
    }

    private String arrayToString(int[] array) {
        if (array == null) {
            return "null";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(array[i]);
        }
        return b.toString();
    }
}
