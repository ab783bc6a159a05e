/*
 * Stand-in for the outside tree height web service client used by the stand-factory plug-ins.
 * Only the members the plug-ins call; it POSTs form parameters to <URL>getHeight (served by
 * webservice.stub.WebServiceStandIn) and reads the ns:return value of the XML reply.
 */
package nwfva.ws.treeheightclient;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TreeHeightClient {

    private String url;
    private String authorization;

    /** Base address, ending with a slash; the operation name is appended. */
    public void setURL(String url) {
        this.url = url;
    }

    /** Sent as HTTP basic authentication with every request. */
    public void setAuthentication(String user, String password) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Height (m) of a tree; NaN for invalid values. Throws on any failure or service fault. */
    public double getHeight0(int species, int age, int year, double dbh, double relDbh, int hnn, double x, double y) throws Exception {
        String form = "species=" + species + "&age=" + age + "&inventoryYear=" + year + "&dbh=" + dbh
                + "&relDbh=" + relDbh + "&hnn=" + hnn + "&Gk3X=" + x + "&Gk3Y=" + y;
        return Double.parseDouble(post(url + "getHeight", form, authorization)[0]);
    }

    /**
     * Posts the form and returns the texts of the ns:return elements; throws on a fault. Also used
     * by TreeHeightCalibClient.
     */
    public static String[] post(String address, String form, String authorization) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setDoOutput(true);
        if (authorization != null) {
            conn.setRequestProperty("Authorization", authorization);
        }
        try (OutputStream os = conn.getOutputStream()) {
            os.write(form.getBytes(StandardCharsets.UTF_8));
        }
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = f.newDocumentBuilder().parse(conn.getInputStream());
        NodeList values = doc.getElementsByTagName("ns:return");
        if (values.getLength() == 0) {
            NodeList reason = doc.getElementsByTagName("soapenv:Reason");
            throw new Exception("Service throws error: " + (reason.getLength() > 0 ? reason.item(0).getTextContent() : "no result"));
        }
        String[] result = new String[values.getLength()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.item(i).getTextContent();
        }
        return result;
    }
}
