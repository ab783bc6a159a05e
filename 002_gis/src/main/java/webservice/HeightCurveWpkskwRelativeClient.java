/*
 * Updates the heights of a forest Stand's trees by asking a remote height-curve web service for
 * predicted heights under an earlier (t0) and a later (t1) climate state, then scaling each tree's
 * previous height by the ratio of the two predictions. applyToStand drives the process. It picks
 * living trees, assigns layers, reads stand climate and per-tree calibration coefficients from the
 * database, splits the trees into calibrated and uncalibrated groups, and calls getHeightCalib0 or
 * getHeight0 twice per group, retrying on failure. The three service methods share one pattern:
 * they build a form-style POST body, run fixSsl, send the request, parse the XML reply and turn
 * each ns:return element into a double. baseURL and readTO are per-instance state read by every
 * request.
 */
package webservice;

import Database.BasicQueries;

import Helpers.HeightProfile;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class HeightCurveWpkskwRelativeClient implements THServiceClient {
    
    /**
     * Each request appends its operation name directly to this value, so it must end with "/". It
     * comes from the WPProperties key, with the given default as fallback, and setURL can replace
     * it.
     */
    private String baseURL = tools.WPProperties.getValue("web.url.heightcurvewpkskwrelative", "https://www.heightservice.example/ws/HeightCurveWpkskw/");
    /**
     * Applied as the read timeout of every connection this instance opens: 2 * 60 * 1000 = 120000
     * ms. The connect timeout is left at the URLConnection default.
     */
    private int readTO = (60 * 1000 * 2); // 2 min    
    
    private final static Logger LOGGER = Logger.getLogger( HeightCurveWpkskwClient.class.getName() );
    
    /**
     * sets read timeout parameter for server response in ms
     * @param ms 
     */
    public void setReadTimeout(int ms){
        // The value is not checked here. It only takes effect on the next request, where
        // URLConnection treats 0 as no timeout and throws IllegalArgumentException for a negative
        // value. The setting persists for all later calls on this instance.
        readTO = ms;
    }
    
    /**
     * Acts only when the base URL is https. It installs the new context's socket factory as the
     * JVM-wide default for HttpsURLConnection, so it affects every HTTPS connection opened
     * afterwards in the process, not just this client's.
     */
    private void fixSsl() {
        if (this.getURL().startsWith("https")){
            // Use the platform's default trust managers for certificate chain validation

            SSLContext sc = null;
            try {
                // If the "SSL" protocol is unavailable, the failure is logged and sc stays null,
                // which the later null checks rely on.
                sc = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException ex) {
                LOGGER.log( Level.SEVERE, null, ex );
            }

            try{
                // Passing null key and trust managers makes the context use the JSSE default
                // managers.
                if (sc != null)
                    sc.init(null, null, new SecureRandom());  
            } catch (KeyManagementException ex) {
                LOGGER.log( Level.SEVERE, null, ex );
            }

            // Without this, the previously installed default factory stays in place.
            if (sc != null)
                HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());                      
        }            
    }     
    
    
    /**
     * 
     * @param dbh tree diameter at breast height (cm)
     * @param h tree height (m)
     * @param dg stand basal area weighted mean diameter (dg)
     * @param tmn mean annual temperature [°C]
     * @param psum annual precipitation sum [mm]
     * @param nfk nutrient and water supply
     * @param spec species group
     * @return blups a and b
     * @throws Exception 
     */
    public double[] getBlupsForSpecies0(double[] dbh, double[] h, double dg, double tmn, double psum, double nfk, int spec) throws Exception{
        // The body is name=value pairs joined by '&', with arrays sent as comma-lists. For
        // example, dbh {12.5, 30.0} and h {14.2, 25.1} give "dbh=12.5,30.0&h=14.2,25.1&dg=...".
        // Values are not form-encoded; Double.toString output such as 22.0 or 1.0E-4 holds no
        // characters that need it.
        StringBuilder sb = new StringBuilder();
        // The operation name is part of the path, and the parameters travel only in the POST body.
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
        // This catch and the similar ones below rethrow unchanged, so every failure reaches the
        // caller, where applyToStand counts it as one failed try.
        try {
            requestURL = new URL(urlString);
        } catch (MalformedURLException ex) {
            throw ex;
        }
        
        // Runs before openConnection so that an HTTPS connection picks up the freshly installed
        // default socket factory.
        fixSsl();    
        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            throw ex;
        }
        
        conn.setReadTimeout(readTO);
        // Enables getOutputStream; for HTTP this also turns the request into a POST.
        conn.setDoOutput(true);   
        
        OutputStreamWriter writer = null;
        try {
            // The writer uses the platform default charset. A failure on close is only logged,
            // because the body was already flushed.
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            throw ex;
        } finally{
            if(writer != null)
               try {
                   writer.close();
               } catch (IOException ex) {
                   LOGGER.log(Level.SEVERE, "", ex);
               }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // Any reply containing a DOCTYPE declaration is rejected with a SAXException. A parser
            // factory that does not know this feature throws ParserConfigurationException here
            // instead.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // getInputStream sends the request and reads the reply. With HttpURLConnection, a
            // status of 400 or above throws IOException here, before any parsing.
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            throw ex;
        }

        // The factory is not namespace-aware, so this matches the literal qualified name. The
        // reply must use the prefix "ns", and the matches come in document order, one per value.
        NodeList values = doc.getElementsByTagName("ns:return");   
        
        // With no return values, a SOAP fault Reason becomes an Exception carrying the text of its
        // first child. If neither element is present, the method returns an empty array.
        if (values.getLength() == 0){
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0)
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
        }
        
        // One slot per return element. For example, two elements holding "1.2" and "0.8" give
        // {1.2, 0.8}, which the caller reads as blups a and b.
        double[] result = new double[values.getLength()];
        
        for (int i = 0; i < values.getLength(); i++){
            // Each return element's first child must be its text. An empty element has no child
            // and raises NullPointerException. Double.parseDouble accepts "NaN", which
            // applyToStand handles per tree.
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }
        return result;        
    }      
        
    /**
     * 
     * @param dbh tree diameter at breast height (cm)
     * @param spec species groups
     * @param layer tree layer
     * @param tmn mean annual temperature [°C]
     * @param psum annual precipitation sum [mm]
     * @param nfk nutrient and water supply
     * @return returns tree height (m)
     * @throws Exception 
     */
    public double[] getHeight0(double[] dbh, int[] spec, int[] layer, double tmn, double psum, double nfk) throws Exception{
        // Same request and parse pattern as getBlupsForSpecies0. Here spec and layer are per-tree
        // arrays aligned with dbh, and the reply is expected to hold one height per tree in the
        // same order.
        StringBuilder sb = new StringBuilder();
        String urlString = baseURL + "getHeight";

        sb.append("dbh=");            
        sb.append(arrayToString(dbh));
        sb.append("&spec=");
        // An int array is joined the same way as a double array, for example {211, 511} becomes
        // "211,511".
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
        } catch (MalformedURLException ex) {
            throw ex;
        }
        
        fixSsl();        
        
        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            throw ex;
        }
        
        conn.setReadTimeout(readTO);
        conn.setDoOutput(true);   
        
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            throw ex;
        } finally{
            if(writer != null)
               try {
                   writer.close();
               } catch (IOException ex) {
                   LOGGER.log(Level.SEVERE, "", ex);
               }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            throw ex;
        }

        // For a request of n trees, the caller indexes this result from 0 to n-1, so a shorter
        // reply surfaces there as ArrayIndexOutOfBoundsException.
        NodeList values = doc.getElementsByTagName("ns:return");  
        
        if (values.getLength() == 0){
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0)
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
        }
        
        double[] result = new double[values.getLength()];
        
        for (int i = 0; i < values.getLength(); i++){
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }
        return result;        
    }      
    
    /**
     * 
     * @param dbh tree diameter at breast height (cm)
     * @param spec species group
     * @param layer tree layer
     * @param blupA random coefficient blup a
     * @param blupB random coefficient blup b
     * @param tmn mean annual temperature [°C]
     * @param psum annual precipitation sum [mm]
     * @param nfk nutrient and water supply
     * @return double[] h - tree height (m)
     * @throws Exception 
     */
    public double[] getHeightCalib0(double[] dbh, int[] spec, int[] layer, double[] blupA, double[] blupB, double tmn, double psum, double nfk) throws Exception{
        // Like getHeight0 but adds per-tree random coefficients. blupA[i] and blupB[i] must belong
        // to the tree at dbh[i].
        StringBuilder sb = new StringBuilder();
        String urlString = baseURL + "getHeightCalib";
        sb.append("dbh=");
        sb.append(arrayToString(dbh));
        sb.append("&spec=");
        sb.append(arrayToString(spec));
        sb.append("&layer=");
        sb.append(arrayToString(layer));
        // Each tree's coefficients are sent as their own comma-list, positionally aligned with
        // dbh, spec and layer.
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
        } catch (MalformedURLException ex) {
            throw ex;
        }
        
        fixSsl();
        
        URLConnection conn;
        try {
            conn = requestURL.openConnection();
        } catch (IOException ex) {
            throw ex;
        }
        
        conn.setReadTimeout(readTO);
        conn.setDoOutput(true);   
        
        OutputStreamWriter writer = null;
        try {
            writer = new OutputStreamWriter(conn.getOutputStream());
            writer.write(sb.toString());
            writer.flush();
        } catch (IOException ex) {
            throw ex;
        } finally{
            if(writer != null)
               try {
                   writer.close();
               } catch (IOException ex) {
                   LOGGER.log(Level.SEVERE, "", ex);
               }
        }
        Document doc;
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            doc = dBuilder.parse(conn.getInputStream());
        } catch (ParserConfigurationException | IOException | SAXException ex) {
            throw ex;
        }

        NodeList values = doc.getElementsByTagName("ns:return");
        
        if (values.getLength() == 0){
            values = doc.getElementsByTagName("soapenv:Reason");
            if (values.getLength() > 0)
                throw new Exception("Service throws error: " + values.item(0).getFirstChild().getTextContent());
        }               
        
        double[] result = new double[values.getLength()];
        
        for (int i = 0; i < values.getLength(); i++){
            result[i] = Double.parseDouble(values.item(i).getFirstChild().getNodeValue());
        }
        return result;
    }     

    /**
     * Replaces the endpoint for all later requests on this instance. The value must end with "/"
     * for operation names to append correctly.
     */
    public void setURL(String newUrl) {
        this.baseURL = newUrl;
    }

    public String getURL() {
        return this.baseURL;
    }
    
    /**
     * Returns "null" for a null array, "" for an empty one, and otherwise the values joined by
     * commas with no spaces, for example {1.5, 2.0} becomes "1.5,2.0". The loop has no condition
     * and ends through the return at the last index.
     */
    private String arrayToString(double[] a){
        if (a == null)
            return "null";

        int iMax = a.length - 1;
        if (iMax == -1)
            return "";

        StringBuilder b = new StringBuilder();
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax)
                return b.toString();
            b.append(',');
        }             
    }    
    
    /**
     * int version of the double join above, with the same null, empty and separator rules.
     */
    private String arrayToString(int[] a){
        if (a == null)
            return "null";

        int iMax = a.length - 1;
        if (iMax == -1)
            return "";

        StringBuilder b = new StringBuilder();
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax)
                return b.toString();
            b.append(',');
        }             
    }  

    /**
     * do not hand over changed tree lists (e.g. added or removed trees).
     * @param st
     * @param years
     * @param nTries
     * @param timeOutMs
     * @param bqRead
     * @param hp
     * @param oldHeights
     * @param oldDbh
     * @return 
     */
    @Override
    public boolean applyToStand(Stand st, int years, int nTries, int timeOutMs, BasicQueries bqRead, HeightProfile hp, double[] oldHeights, double[] oldDbh) {
        // standname must hold the stand's integer database id, possibly padded with spaces; it is
        // trimmed and parsed for each query below.
        LOGGER.log(Level.INFO, "apply to stand {0}", st.standname);
        // Only a positive value overrides the timeout. It stays set on this instance for later
        // stands.
        if (timeOutMs > 0) {
            setReadTimeout(timeOutMs);
        }
        /*
        categorize tree ids
        */
        ArrayList<Integer> allTreeIdsUpdate = new ArrayList<>();
        // Candidate trees are those with out == -1 and code below 900. Their st.tr indices are
        // kept, and oldHeights and oldDbh are read through the same indices, so those arrays must
        // line up with st.tr.
        for (int i = 0; i < st.ntrees; i++){
            if ((st.tr[i].out == -1) && (st.tr[i].code < 900)){
                allTreeIdsUpdate.add(i);
            }
        }
        
        // With nothing to update, the stand counts as done: no query, service call or competition
        // update takes place.
        if (allTreeIdsUpdate.isEmpty())
            return true;
        
        /*
        assign heights to tree layers.
        */
        double classwidth = 2.0;
        // Builds a height profile in 2 m classes and writes each tree's layer. The uncalibrated
        // branch sends these layers, while calibrated trees use the layer stored in the database
        // instead.
        hp.setLayersByHeightProfile(hp.getHeightKSFProfile(st, classwidth), classwidth, st);

        
        // The t0 row supplies the earlier climate and nfk, and the t1 row only the later climate.
        // The t0 nfk is sent with both climate states.
        String sqlT0 = "SELECT tmn, psum, nfk FROM height_wpkskw_stand_t0 WHERE id = ?";
        String sqlT1 = "SELECT tmn, psum FROM height_wpkskw_stand_t1 WHERE id = ?";
        
        double tmnT0, psumT0, nfk, tmnT1, psumT1; 
        
        try {            
            ArrayList<ArrayList<Object>> data = bqRead.getDataByStatementAsList(sqlT0, Integer.parseInt(st.standname.trim()));
            // Exactly one row is required; zero or several rows fail the stand. The (double) casts
            // unbox, so these columns must arrive as Double objects.
            if (data.size() == 1){
                tmnT0 = (double) data.get(0).get(0);
                psumT0 = (double) data.get(0).get(1);
                nfk = (double) data.get(0).get(2);
            } else {
                LOGGER.log( Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND {0} (no matching entry in table 'height_wpkskw_stand_t0' found).", st.standname );
                return false;
            }
            
            data = bqRead.getDataByStatementAsList(sqlT1, Integer.parseInt(st.standname.trim()));
            if (data.size() == 1){
                tmnT1 = (double) data.get(0).get(0);
                psumT1 = (double) data.get(0).get(1);                
            } else {
                LOGGER.log( Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND {0} (no matching entry in table 'height_wpkskw_stand_t1' found).", st.standname );
                return false;
            }
        } catch (SQLException | NumberFormatException ex) {
            LOGGER.log( Level.SEVERE, "WPEngine: WBSERVICE ERROR", ex );
            return false;
        }
        
        // Each row names a tree number whose coefficients and layer apply to that tree and to
        // every tree numbered with it as a prefix followed by "_".
        String sql = "SELECT treeno, blup_a, blup_b, layer FROM height_wpkskw_trees WHERE id = ?";
        HashMap<Integer, CalibTree> calibTrees = new HashMap<>();
        ArrayList<Integer> calibTreeIdsUpdate = new ArrayList<>();
        
        try {            
            ArrayList<ArrayList<Object>> data = bqRead.getDataByStatementAsList(sql, Integer.parseInt(st.standname.trim()));
            data.stream().forEach(row -> {
                // Note the argument order, treeno, layer, blup_a, blup_b, which differs from the
                // column order in the SELECT.
                addAllCalibTreesByMotherTreeNo(st, row.get(0).toString(), row.get(3).toString(), row.get(1).toString(), row.get(2).toString(), calibTrees, calibTreeIdsUpdate);
            });
        } catch (SQLException ex) {
            LOGGER.log( Level.SEVERE, "WPEngine: WBSERVICE ERROR", ex );
            return false;
        }
        
        /*
        do not use these for uncalibrated trees.
        search for uncalibrated tree IDs.
        */
        ArrayList<Integer> newTreeIdsUpdate = new ArrayList<>();
        // Every candidate tree not matched by a calibration row falls into the uncalibrated group.
        // Each tree therefore ends up in exactly one of the two branches, unless it was matched
        // more than once.
        for (int i = 0; i < allTreeIdsUpdate.size(); i++){
            if (!calibTreeIdsUpdate.contains(allTreeIdsUpdate.get(i)))
                newTreeIdsUpdate.add(allTreeIdsUpdate.get(i));
        }                

        if (!calibTreeIdsUpdate.isEmpty()){
            boolean ok = false;
            double[] dbhT1 = new double[calibTreeIdsUpdate.size()];
            double[] dbhT0 = new double[calibTreeIdsUpdate.size()];
            int[] spec = new int[calibTreeIdsUpdate.size()];
            double[] blupA = new double[calibTreeIdsUpdate.size()];
            double[] blupB = new double[calibTreeIdsUpdate.size()];
            int[] layer = new int[calibTreeIdsUpdate.size()];
            for (int i = 0; i < calibTreeIdsUpdate.size(); i++){
                // The t1 request uses the current diameter and the t0 request the diameter from
                // before growth, so only diameter and climate differ between the two calls.
                dbhT1[i] = st.tr[calibTreeIdsUpdate.get(i)].d;
                dbhT0[i] = oldDbh[calibTreeIdsUpdate.get(i)];
                spec[i] = st.tr[calibTreeIdsUpdate.get(i)].code;
                blupA[i] = calibTrees.get(calibTreeIdsUpdate.get(i)).blupA;
                blupB[i] = calibTrees.get(calibTreeIdsUpdate.get(i)).blupB;
                layer[i] = calibTrees.get(calibTreeIdsUpdate.get(i)).layer;
            }        
            int count = 0;
            // count starts at 0 and the catch returns false once count reaches nTries. For nTries
            // = 3, tries 1 and 2 log warnings and a third failure ends the stand. For nTries = 0
            // or less, a single attempt is made.
            while ((!ok) && (count <= nTries)) {
                count++;
                try {
                    /* 
                    call webservice getHeightCalib with calibration
                    */
                    double[] resultT1 = getHeightCalib0(dbhT1, spec, layer, blupA, blupB, tmnT1, psumT1, nfk);
                    double[] resultT0 = getHeightCalib0(dbhT0, spec, layer, blupA, blupB, tmnT0, psumT0, nfk);
                    boolean nanFound = false;
                    for (int i = 0; i < calibTreeIdsUpdate.size(); i++) {
                        // A tree where either prediction is NaN keeps its current height and
                        // volume.
                        if (!Double.isNaN(resultT0[i]) && !Double.isNaN(resultT1[i])) {
                            // For example, t0 = 20.0 and t1 = 21.0 give a ratio of 1.05, so an old
                            // height of 18.0 becomes 18.9. A ratio of 1.0 or below restores the
                            // old height, so the stored height never shrinks.
                            double relDeltaH = (double) resultT1[i] / (double) resultT0[i];
                            if (relDeltaH > 1.0)
                                st.tr[calibTreeIdsUpdate.get(i)].h = oldHeights[calibTreeIdsUpdate.get(i)] * relDeltaH;
                            else
                                st.tr[calibTreeIdsUpdate.get(i)].h = oldHeights[calibTreeIdsUpdate.get(i)];

                            // Heights are floored at 0.5 m, and volume is recomputed from the new
                            // height.
                            if (st.tr[calibTreeIdsUpdate.get(i)].h < 0.5)
                                st.tr[calibTreeIdsUpdate.get(i)].h = 0.5;
                            st.tr[calibTreeIdsUpdate.get(i)].v = st.tr[calibTreeIdsUpdate.get(i)].calculateVolume();
                        } else {
                            nanFound = true;
                        }
                    }
                    if (nanFound)
                        LOGGER.log( Level.WARNING, "WPEngine: useWebService: TreeHeightService returned one or more NaN! Stand: {0}!", st.standname);
                    // Set even when NaN values occurred, so NaN results are logged but never
                    // retried.
                    ok = true;
                } catch (Exception ex) {
                    // Any Exception lands here, including a reply shorter than the request, which
                    // may already have updated trees earlier in the array before the failing
                    // index.
                    if (count < nTries) {
                        LOGGER.log( Level.WARNING, "WPEngine: WBSERVICE WARNING STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex );
                    } else {
                        LOGGER.log( Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex );
                        return false;
                    }
                }
            }
        }
        
        // Same two-state scaling for trees with no calibration row, using the layers assigned from
        // the height profile instead of database values.
        if (!newTreeIdsUpdate.isEmpty()){
            int count = 0;
            boolean ok = false;
            double[] dbhT1 = new double[newTreeIdsUpdate.size()];
            double[] dbhT0 = new double[newTreeIdsUpdate.size()];
            int[] spec = new int[newTreeIdsUpdate.size()];
            int[] layer = new int[newTreeIdsUpdate.size()];
            for (int i = 0; i < newTreeIdsUpdate.size(); i++){
                dbhT1[i] = st.tr[newTreeIdsUpdate.get(i)].d;
                dbhT0[i] = oldDbh[newTreeIdsUpdate.get(i)];
                spec[i] = st.tr[newTreeIdsUpdate.get(i)].code;
                layer[i] = st.tr[newTreeIdsUpdate.get(i)].layer;
            }        
            while ((!ok) && (count <= nTries)) {
                count++;
                try {
                    /* 
                    call webservice getHeight without calibration
                    */
                    double[] resultT1 = getHeight0(dbhT1, spec, layer, tmnT1, psumT1, nfk);
                    double[] resultT0 = getHeight0(dbhT0, spec, layer, tmnT0, psumT0, nfk);
                    boolean nanFound = false;
                    for (int i = 0; i < newTreeIdsUpdate.size(); i++) {
                        if (!Double.isNaN(resultT0[i]) && !Double.isNaN(resultT1[i])) {
                            double relDeltaH = (double) resultT1[i] / (double) resultT0[i];
                            if (relDeltaH > 1.0)
                                st.tr[newTreeIdsUpdate.get(i)].h = oldHeights[newTreeIdsUpdate.get(i)] * relDeltaH;
                            else
                                st.tr[newTreeIdsUpdate.get(i)].h = oldHeights[newTreeIdsUpdate.get(i)];

                            if (st.tr[newTreeIdsUpdate.get(i)].h < 0.5)
                                st.tr[newTreeIdsUpdate.get(i)].h = 0.5;
                            st.tr[newTreeIdsUpdate.get(i)].v = st.tr[newTreeIdsUpdate.get(i)].calculateVolume();
                        } else {
                            nanFound = true;
                        }
                    }
                    if (nanFound)
                        LOGGER.log( Level.WARNING, "WPEngine: useWebService: TreeHeightService returned one or more NaN! Stand: {0}!", st.standname);
                    ok = true;
                } catch (Exception ex) {
                    if (count < nTries) {
                        LOGGER.log( Level.WARNING, "WPEngine: WBSERVICE WARNING STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex );
                    } else {
                        LOGGER.log( Level.SEVERE, "WPEngine: WBSERVICE ERROR STAND " + st.standname + " (try " + count + " of " + nTries + ").", ex );
                        return false;
                    }
                }
            }
        }
        
        // Reached only when every group that had trees succeeded. Competition and species
        // summaries are then refreshed from the new heights and volumes.
        st.updateCompetition();
        st.descspecies();
        st.updateCompetition();
        return true;
    }

    /**
     * Matches the tree whose no equals treeno, or starts with treeno followed by "_". For example,
     * "17" matches "17" and "17_2" but not "170". The same living and code filter as the candidate
     * list applies. If two rows match one tree, its index is added twice and the map keeps the
     * later row's values.
     */
    private void addAllCalibTreesByMotherTreeNo(Stand st, String treeno, String layer, String ba, String bb, HashMap<Integer, CalibTree> calibTrees, ArrayList<Integer> calibTreeIdsUpdate) {
        for (int i = 0; i < st.ntrees; i++){
            final String childTreePrefix = treeno + "_";
            if (st.tr[i].no.equals(treeno) || st.tr[i].no.startsWith(childTreePrefix)){
                if ((st.tr[i].out == -1) && (st.tr[i].code < 900)) {
                    calibTreeIdsUpdate.add(i);
                    calibTrees.put(i, new CalibTree(layer, ba, bb, i, st.tr[i].no));
                }
            }
        }
    }
    
    /**
     * Holds one matched tree's parsed layer and coefficients, keyed in the map by its st.tr index.
     */
    private class CalibTree {
        public final int index, layer;
        public final String treeno;
        public final double blupA, blupB;
                
        /**
         * Parses the database strings. A value that is not a number throws NumberFormatException
         * from inside the row lambda in applyToStand.
         */
        public CalibTree(String layerString, String ba, String bb, int trIndex, String trNo){
            this.treeno = trNo;
            this.layer = Integer.parseInt(layerString);
            this.blupA = Double.parseDouble(ba);
            this.blupB = Double.parseDouble(bb);
            this.index = trIndex;
        }
        
    }
}
