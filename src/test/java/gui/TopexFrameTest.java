package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gis.raster.GridASCII;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.net.InetSocketAddress;

import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import webservice.Srtm90TopexClient;
import webservice.stub.WebServiceStandIn;

/**
 * GIS > Topex: the four storm topex grids of a bounding box from the topex service, each cell the
 * service's value at the cell centre, north in the first row.
 */
public class TopexFrameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesStormTopexGridsOfTheBox() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Port 0 lets the system pick a free port, which is read back on the next line to build
        // the URL.
        HttpServer server = WebServiceStandIn.start(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty("web.url.topex", "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/Srtm90Topex/");
        TopexFrame f = new TopexFrame();
        try {
            f.jComboBox1.setSelectedIndex(1);
            // The box runs from 3560000/5710000 to 3560270/5710090, which is 270 m by 90 m.
            f.jTextField1.setText("3560000");
            f.jTextField2.setText("5710000");
            f.jTextField3.setText("3560270");
            f.jTextField4.setText("5710090");
            File dir = new File(tmp.getRoot(), "topex");
            f.jTextField8.setText(dir.getPath());
            f.jButton2.doClick();
            // The button stays disabled while the grids are computed. The loop polls up to 300
            // times at 100 ms, which is about 30 s, and the empty invokeAndWait lets pending
            // event-queue work run first, so the button and label states are current.
            for (int i = 0; i < 300 && !f.jButton2.isEnabled(); i++) {
                Thread.sleep(100);
                SwingUtilities.invokeAndWait(() -> { });
            }
            assertTrue(f.jLabel1.getText(), f.jLabel1.getText().startsWith("Topex-Grids gespeichert"));

            // The reference sums come from the client itself, taken at the point that the grids
            // map to cell [1][1].
            double[] sums = new Srtm90TopexClient().calculateTopexSumStorm0(3560090, 5710000, 1000, 270);
            for (int q = 0; q < 4; q++) {
                GridASCII g = new GridASCII(new File(dir, "top_to_dist_" + (q + 1)).getPath(), true);
                assertEquals(4, g.getNCols());
                assertEquals(2, g.getNRows());
                // Checks both the row index and the georeference: the raster cell and the lookup
                // by coordinates must both give the reference sum.
                assertEquals(sums[q], g.getRaster()[1][1], 1e-9);
                assertEquals(sums[q], g.getValueAtXY(3560090, 5710000), 1e-9);
            }
        } finally {
            f.dispose();
            server.stop(0);
        }
    }
}
