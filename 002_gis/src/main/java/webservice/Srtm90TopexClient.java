package webservice;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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

/**
 * Client for the topex service: each call POSTs form-style parameters to baseURL plus the method
 * name and reads numbers from the SOAP reply. baseURL and readTO are read on every call, so setter
 * changes apply to later calls.
 */
public class Srtm90TopexClient {
	private String baseURL = tools.WPProperties.getValue("web.url.topex", "https://www.topex-service.example/ws/Srtm90Topex/");
	/**
	 * Read timeout in milliseconds; 240000 is 4 minutes. No connect timeout is set anywhere in
	 * this class.
	 */
	private int readTO = 240000;
	
	private static final Logger LOGGER = Logger.getLogger(Srtm90TopexClient.class.getName());
	
	/**
	 * Sets the timeout for calling the SOAP service methods in milliseconds
	 * @param ms SOAP timeout in milliseconds
	 */
	public void setReadTimeout(int ms) {
		// The value goes to URLConnection.setReadTimeout on the next call, where 0 means no limit
		// and a negative value throws IllegalArgumentException.
		readTO = ms;
	}

	/**
	 * Replaces the JVM-wide default HTTPS socket factory, so every HttpsURLConnection created
	 * afterwards in the process uses it, not just this client. It runs only when the URL starts
	 * with lowercase "https".
	 */
	private void fixSsl() {
		if (getURL().startsWith("https")) {
	        // Install an SSL context that uses the platform's default certificate validation
	        SSLContext sc = null;
			try {
				// If this fails, sc stays null and the existing default factory is left untouched.
				sc = SSLContext.getInstance("SSL");
			} catch (NoSuchAlgorithmException ex) {
				Logger.getLogger(Srtm90TopexClient.class.getName()).log(Level.SEVERE, null, ex);
			}
			try {
				// Null key and trust managers make init fall back to the platform defaults.
				if (sc != null)
					sc.init(null, null, new java.security.SecureRandom());
			} catch (KeyManagementException ex) {
				Logger.getLogger(Srtm90TopexClient.class.getName()).log(Level.SEVERE, null, ex);
			}
			if (sc != null)
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
	}
	/**
	 * Calculate the topex by using the SRTM DEM
	 * @param xGK3 Easting of the centre of the cell
	 * @param yGK3 Northing of the centre of the cell
	 * @param dist Distance in meters to calculate the vegetation elevation of
	 * the surrounding points
	 * @param dir Direction (in degrees) to calculate the vegetation elevation of 
	 * the surrounding points.<br />0 = North / 90 = East.
	 * @return Topex at the given position / For invalid data the result is NaN.
	 * @throws java.lang.Exception if the service reports an error
	 */
	public double calculateTopex0(double xGK3, double yGK3, double dist, double dir) throws Exception {
		double result = Double.NaN;
		StringBuilder sb = new StringBuilder();
		String urlString = baseURL + "calculateTopex";
		// Doubles are appended in Java's toString form, e.g.
		// "xGK3=3500000.5&yGK3=5800000.0&dist=300.0&dir=90.0". Large values appear as "1.0E7" and
		// NaN as "NaN".
		sb.append("xGK3=").append(xGK3).append("&yGK3=").append(yGK3).append(
				"&dist=").append(dist).append("&dir=").append(dir);
		URL requestURL;
		try {
			requestURL = new URL(urlString);
		}
		catch (MalformedURLException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		// This must run before openConnection so the new connection picks up the default socket
		// factory.
		fixSsl();
		URLConnection conn;
		try {
			conn = requestURL.openConnection();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		conn.setReadTimeout(readTO);
		// Writing a body makes the request a POST.
		conn.setDoOutput(true);
		
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(sb.toString());
			writer.flush();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		finally {
			if (writer != null)
				try {
					writer.close();
				}
				catch (IOException ex) {
					LOGGER.log(Level.SEVERE, "", ex);
				}
		}
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE in the reply makes parse throw SAXException, so the call returns NaN or
			// null. If the parser does not know this feature, setFeature throws
			// ParserConfigurationException and every call fails the same way.
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(conn.getInputStream());
		}
		catch (IOException | ParserConfigurationException | SAXException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		// The factory is not namespace-aware, so tags are matched by their literal prefixed names.
		// A reply that uses another prefix finds nothing.
		NodeList values = doc.getElementsByTagName("ns:return");
		if (values.getLength() == 0) {
			// A fault is reported by throwing, while transport and parse errors above only log and
			// return NaN or null.
			values = doc.getElementsByTagName("soapenv:Reason");
			if (values.getLength() > 0)
				throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
		}		
		if (values.getLength() == 0)
			return result;
		// Only the first ns:return element is read. Its first child's text must parse as a double.
		return Double.parseDouble(values.item(0).getChildNodes().item(0).getNodeValue());
	}
	
	/**
	 * Calculate the topex for a whole BBOX by using the SRTM DEM
	 * @param xGK3Min Minimum Easting of the centre of the BBox of the cell
	 * @param yGK3Min Minimum Northing of the centre of the BBox of the cell
	 * @param xGK3Max Maximum Easting of the centre of the BBox of the cell
	 * @param yGK3Max Maximum Northing of the centre of the BBox of the cell
	 * @param dist Distance in meters to calculate the vegetation elevation of
     * the surrounding points
     * @param dir Direction (in degrees) to calculate the vegetation elevation of
     * the surrounding points.<br />0 = North / 90 = East.
     * @return Topex values for each cell
     * @throws java.lang.Exception if the service reports an error
	 */
	public double[][] calculateTopexBBox0(double xGK3Min, double yGK3Min, double xGK3Max,
			double yGK3Max, double dist, double dir) throws Exception {
		double[][] result = null;
		StringBuilder sb = new StringBuilder();
		String urlString = baseURL + "calculateTopexBBox";
		sb.append("xGK3Min=").append(xGK3Min).append("&yGK3Min=").append(yGK3Min).append(
				"&xGK3Max=").append(xGK3Max).append("&yGK3Max=").append(yGK3Max).append(
						"&dist=").append(dist).append("&dir=").append(dir);
		URL requestURL;
		try {
			requestURL = new URL(urlString);
		}
		catch (MalformedURLException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		fixSsl();
		URLConnection conn;
		try {
			conn = requestURL.openConnection();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		conn.setReadTimeout(readTO);
		conn.setDoOutput(true);
		
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(sb.toString());
			writer.flush();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		finally {
			if (writer != null)
				try {
					writer.close();
				}
				catch (IOException ex) {
					LOGGER.log(Level.SEVERE, "", ex);
				}
		}
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(conn.getInputStream());
		}
		catch (IOException | ParserConfigurationException | SAXException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		NodeList values = doc.getElementsByTagName("ns:return");
		if (values.getLength() == 0) {
			values = doc.getElementsByTagName("soapenv:Reason");
			if (values.getLength() > 0)
				throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
		}
		int nRows = values.getLength();
		// This is reached only when the reply has neither ns:return nor soapenv:Reason.
		if (nRows == 0)
			return new double[0][0];
		// The column count comes from the first row. Brackets add no commas, so "[1.0,2.5,3.0]"
		// gives 3.
		int nCols = values.item(0).getFirstChild().getNodeValue().split(",").length;
		result = new double[nRows][nCols];
		for (int i = 0; i < nRows; i++) {
			// Every row is cut to nCols. Extra values are ignored, and a shorter row makes row[j]
			// throw ArrayIndexOutOfBoundsException.
			String[] row = values.item(i).getFirstChild().getNodeValue().replace("[", "").replace("]", "").split(",");
			for (int j = 0; j < nCols; j++)
				result[i][j] =  Double.parseDouble(row[j]);
		}
		return result;
	}
	
	/**
	 * Calculates the total sum of topex of all direction in a specific radius for a given position.
	 * @param xGK3 Easting of the centre of the cell
	 * @param yGK3 Northing of the centre of the cell
	 * @param dist Distance in meters to calculate the vegetation elevation of
	 * the surrounding points
	 * @param dirOfStorm Direction (in degrees) to calculate the vegetation elevation of
	 * the surrounding points.<br />0 = North / 90 = East.
	 * @return Values returned by the service for the given position
	 * @throws java.lang.Exception if the service reports an error
	 */
	public double[] calculateTopexSumStorm0(double xGK3, double yGK3, double dist, double dirOfStorm) throws Exception {
		double[] result = null;
		StringBuilder sb = new StringBuilder();
		String urlString = baseURL + "calculateTopexSumStorm";
		sb.append("xGK3=").append(xGK3).append("&yGK3=").append(yGK3).append(
				"&dist=").append(dist).append("&dirOfStorm=").append(dirOfStorm);
		URL requestURL;
		try {
			requestURL = new URL(urlString);
		}
		catch (MalformedURLException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		fixSsl();
		URLConnection conn;
		try {
			conn = requestURL.openConnection();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		conn.setReadTimeout(readTO);
		conn.setDoOutput(true);
		
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(sb.toString());
			writer.flush();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		finally {
			if (writer != null)
				try {
					writer.close();
				}
				catch (IOException ex) {
					LOGGER.log(Level.SEVERE, "", ex);
				}
		}
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(conn.getInputStream());
		}
		catch (IOException | ParserConfigurationException | SAXException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		NodeList values = doc.getElementsByTagName("ns:return");
		if (values.getLength() == 0) {
			values = doc.getElementsByTagName("soapenv:Reason");
			if (values.getLength() > 0)
				throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
		}
		// Unlike the list methods, each ns:return here must hold one plain number without
		// brackets.
		result = new double[values.getLength()];
		for (int i = 0; i < values.getLength(); i++)
			result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
		return result;
	}
	
	/**
	 * Calculates the total sum of topex of all direction in a specific radius for a given list of positions.
	 * @param xGK3 Easting of the centre of the cell
	 * @param yGK3 Northing of the centre of the cell
	 * @param dist Distance in meters to calculate the vegetation elevation of
	 * the surrounding points
	 * @param dirOfStorm Direction (in degrees) to calculate the vegetation elevation of
	 * the surrounding points.<br />0 = North / 90 = East.
	 * @return Values returned by the service, one row per position
	 * @throws java.lang.Exception if the service reports an error
	 */
	public double[][] calculateTopexSumStormList0(double[] xGK3, double[] yGK3, double dist, double dirOfStorm) throws Exception {
		double[][] result = null;
		StringBuilder sb = new StringBuilder();
		String urlString = baseURL + "calculateTopexSumStormList";
		// Arrays are joined with commas, e.g. {1.0, 2.5} becomes "xGK3=1.0,2.5". Pairing xGK3 with
		// yGK3 by index is left to the service.
		sb.append("xGK3=").append(arrayToString(xGK3)).append("&yGK3=").append(arrayToString(yGK3)).append(
				"&dist=").append(dist).append("&dirOfStorm=").append(dirOfStorm);
		URL requestURL;
		try {
			requestURL = new URL(urlString);
		}
		catch (MalformedURLException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		fixSsl();
		URLConnection conn;
		try {
			conn = requestURL.openConnection();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		conn.setReadTimeout(readTO);
		conn.setDoOutput(true);
		
		OutputStreamWriter writer = null;
		try {
			writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(sb.toString());
			writer.flush();
		}
		catch (IOException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		finally {
			if (writer != null)
				try {
					writer.close();
				}
				catch (IOException ex) {
					LOGGER.log(Level.SEVERE, "", ex);
				}
		}
		Document doc;
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			doc = dBuilder.parse(conn.getInputStream());
		}
		catch (IOException | ParserConfigurationException | SAXException ex) {
			LOGGER.log(Level.SEVERE, "", ex);
			return result;
		}
		NodeList values = doc.getElementsByTagName("ns:return");
		if (values.getLength() == 0) {
			values = doc.getElementsByTagName("soapenv:Reason");
			if (values.getLength() > 0)
				throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
		}
		int nRows = values.getLength();
		if (nRows == 0)
			return new double[0][0];
		// Same row layout as calculateTopexBBox0: columns are taken from the first row and
		// brackets are stripped before splitting.
		int nCols = values.item(0).getFirstChild().getNodeValue().split(",").length;
		result = new double[nRows][nCols];
		for (int i = 0; i < nRows; i++) {
			String[] row = values.item(i).getFirstChild().getNodeValue().replace("[", "").replace("]", "").split(",");
			for (int j = 0; j < nCols; j++)
				result[i][j] = Double.parseDouble(row[j]);
		}
		return result;
	}
	
	/**
	 * Sets the basic URL where to find the service.<br />
	 * Request URL is: &lt;baseURL&gt; + "&lt;method name&gt;"
	 * @param newUrl New base URL where to find the webservice
	 */
	public void setURL(String newUrl) {
		// The method name is appended directly, so the URL needs a trailing slash. For example,
		// ".../Srtm90Topex" would produce ".../Srtm90TopexcalculateTopex".
		baseURL = newUrl;
	}
	
	/**
	 * Returns the basic URL where to find the service.
	 * @return Base URL
	 */
	public String getURL() {
		return baseURL;
	}
	
	/**
	 * Comma-joined values without brackets or spaces, e.g. {1.0, 2.5} gives "1.0,2.5".
	 */
	private String arrayToString( double[] a) {
		// A null array is sent as the literal text "null".
		if (a == null)
			return "null";
        int iMax = a.length - 1;
        // An empty array gives an empty value, so the body holds "xGK3=&...".
        if (iMax == -1)
            return "";
        StringBuilder b = new StringBuilder();
        // The loop has no exit condition and ends only through the return at the last element.
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax)
                return b.toString();
            b.append(',');
        }
    }

}
