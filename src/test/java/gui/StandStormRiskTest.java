package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gis.shapefile.Point;
import gis.shapefile.ShapeObject;

import java.awt.GraphicsEnvironment;
import java.net.InetSocketAddress;
import java.text.NumberFormat;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import swap.WPEngine;

import webservice.stub.WebServiceStandIn;

/** Storm risk of the stand chosen on the map, from the topex and storm risk services. */
public class StandStormRiskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void showsTreesOfTheStandAndTheirRisk() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Port 0 lets the system pick a free port; the real port is read back from the server's
        // address to build the URLs.
        HttpServer server = WebServiceStandIn.start(new InetSocketAddress("127.0.0.1", 0));
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
        System.setProperty("web.url.stormrisk", base + "StormRisk/");
        System.setProperty("web.url.topex", base + "Srtm90Topex/");
        WPEngine e = DemoProject.open(tmp.getRoot());
        ShapeObject so = new ShapeObject(ShapeObject.POLYGON);
        for (double[] p : new double[][]{{3560000, 5710000}, {3560000, 5710100}, {3560100, 5710100}, {3560100, 5710000}}) {
            so.addPoint(new Point(p[0], p[1]));
        }
        // computeExtents is called after the four corners are added, so the shape's bounds cover
        // all of them.
        so.computeExtents();
        StandStormRisk f = new StandStormRisk(so, e, null);
        try {
            // the position of stand 1 from the example's table sitedata, not the shape's centre
            assertEquals(3562020, f.x, 0.001);
            assertEquals(e.actualStand.ntrees, f.tm.getRowCount());
            f.calculate();
            // The empty invokeAndWait returns only after every event already queued has run, so
            // the table holds the results before its cells are read.
            SwingUtilities.invokeAndWait(() -> { });
            for (int r = 0; r < f.tm.getRowCount(); r++) {
                // Column 5 holds the risk as text and is parsed with the default locale's
                // NumberFormat. Each value must lie strictly between 0 and 1.
                double risk = NumberFormat.getInstance().parse(f.tm.getValueAt(r, 5).toString()).doubleValue();
                assertTrue(risk > 0 && risk < 1);
            }
            assertTrue(f.jLabel1.getText(), f.jLabel1.getText().contains("211: "));
        } finally {
            f.dispose();
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
