package tasks;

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
 * Posts the values of one tree to the red heart risk web service and returns the numbers in its
 * answer (p1 to p4). Every failure is thrown, so ReadHeartTask can try again.
 */
public class RedHeartRiskClient {

    private final String baseURL = tools.WPProperties.getValue("web.url.redheartrisk", "https://ws.forestry.example/ws/RedHeartRisk/");
    /**
     * The read timeout is in milliseconds and 120000 is two minutes. No connect timeout is set.
     */
    private final int readTO = 120000;

    private final static Logger LOGGER = Logger.getLogger(RedHeartRiskClient.class.getName());

    /**
     * The body is form encoded, for example
     * "age=120.0&dbh=45.0&length=28.5&hnn=300.0&soi=2&moi=3&nut=4".
     * Throws when the answer carries a soapenv:Reason fault.
     */
    public double[] getRisk0(double age, double dbh, double length, double hnn, int soi, int moi, int nut) throws Exception {
        StringBuilder sb = new StringBuilder();
        String urlString = baseURL + "getRisk";

        sb.append("age=");
        sb.append(age);
        sb.append("&dbh=");
        sb.append(dbh);
        sb.append("&length=");
        sb.append(length);
        sb.append("&hnn=");
        sb.append(hnn);
        sb.append("&soi=");
        sb.append(soi);
        sb.append("&moi=");
        sb.append(moi);
        sb.append("&nut=");
        sb.append(nut);

        URLConnection conn = new URL(urlString).openConnection();
        conn.setReadTimeout(readTO);
        // Enabling output makes an HTTP connection send the request as a POST.
        conn.setDoOutput(true);
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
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
        // the response must not declare a DOCTYPE (no external entities)
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(conn.getInputStream());

        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            // there was an error in the service call, get the fault and extend the exception with it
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
}
