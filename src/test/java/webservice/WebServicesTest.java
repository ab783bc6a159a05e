/*
 * Starts one WebServiceStandIn for the whole class and points every web.url.* system property at a
 * path under it. The tests then call the web service clients the way the program does: storm risk
 * from topex sums and the topex raster, a service fault and an unreachable service, the version
 * check, tree heights and height-curve calibration, biomass for a stand, and red heart risks
 * written to an in-memory HSQLDB table. The server is stopped once all tests have run.
 */
package webservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import Database.MetaDataManager;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import tasks.ReadHeartTask;
import tools.CheckWPVersionClient;
import treegross.base.Stand;
import webservice.stub.WebServiceStandIn;

/**
 * The web service clients against the stand-in server on a free loopback port; the web.url.*
 * settings point at it (as system properties, which WPProperties reads when wp.properties lacks
 * them).
 */
public class WebServicesTest {

    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WebServiceStandIn.start(new InetSocketAddress("127.0.0.1", 0));
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
        String[][] settings = {{"stormrisk", "StormRisk"}, {"topex", "Srtm90Topex"}, {"treeheightservice", "TreeHeightService"},
            {"heightcurvewpkskw", "HeightCurveWpkskw"}, {"heightcurvewpkskwrelative", "HeightCurveWpkskw"},
            {"versioncheck", "CheckWPVersion"}, {"biomass", "BiomassService"}, {"redheartrisk", "RedHeartRisk"},
            {"treeheight", "TreeHeight"}, {"treeheightcalib", "TreeHeightCalib"}};
        for (String[] s : settings) {
            System.setProperty("web.url." + s[0], base + s[1] + "/");
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void stormRiskOfTreesFromTopexOfTheStand() throws Exception {
        // as tasks.StormRiskTask: topex sums of the stand, then one risk per tree of a species
        double[] sT = new Srtm90TopexClient().calculateTopexSumStorm0(3550000, 5800000, 1000, 270);
        // The topex call returns four sums for the stand's point.
        assertEquals(4, sT.length);
        double[] dbh = {30, 20};
        double[] h = {28, 25};
        // Each sum is repeated once per tree, giving four arrays of length 2 that line up with dbh
        // and h.
        double[][] t = new double[4][];
        for (int i = 0; i < 4; i++) {
            t[i] = new double[]{sT[i], sT[i]};
        }
        StormRiskClient risk = new StormRiskClient();
        double[] r = risk.getRisk4("FI", dbh, h, t[0], t[1], t[2], t[3], new int[]{0, 0}, 1);
        assertEquals(2, r.length);
        // Each of the two per-tree risks must be strictly between 0 and 1.
        assertTrue(r[0] > 0 && r[0] < 1 && r[1] > 0 && r[1] < 1);
        double[] mean = risk.getRisk5("FI", dbh, h, t[0], t[1], t[2], t[3], new int[]{0, 0}, 1, true);
        // With its last argument true, getRisk5 returns a single value equal to the mean of
        // getRisk4's two risks, within 1e-9.
        assertArrayEquals(new double[]{(r[0] + r[1]) / 2}, mean, 1e-9);
        // the topex raster: one row per 90 m northwards, one value per 90 m eastwards
        double[][] grid = new Srtm90TopexClient().calculateTopexBBox0(3550000, 5800000, 3550200, 5800090, 500, 0);
        assertEquals(2, grid.length);
        assertEquals(3, grid[0].length);
        assertEquals(new Srtm90TopexClient().calculateTopex0(3550090, 5800090, 500, 0), grid[1][1], 1e-9);
    }

    @Test
    public void faultsAreThrownAndLocalFailuresGiveNaN() throws Exception {
        try {
            // An unknown species group makes the service answer with a fault, which the client
            // rethrows with its reason after "Service throws error: ".
            new StormRiskClient().getRisk1("XX", new double[]{30}, new double[]{28}, new double[]{0}, new double[]{0},
                    new double[]{0}, new double[]{0}, new int[]{0});
            fail("fault expected");
        } catch (Exception ex) {
            assertEquals("Service throws error: unknown species group XX", ex.getMessage());
        }
        StormRiskClient risk = new StormRiskClient();
        risk.setURL(base + "NoSuchService/");
        assertTrue(Double.isNaN(risk.getRisk0("FI", 30, 28, 0, 0, 0, 0, 0)));
    }

    @Test
    public void versionCheckAnswersPerPart() throws Exception {
        // as gui.WelcomePanel: hundreds GUI, tens engine, units the tree-growth library; 1 is current
        CheckWPVersionClient c = new CheckWPVersionClient();
        int en = meta.EngineInfo.getVersionEngine().hashCode();
        int tg = treegross.meta.VersionInfo.getVersion().hashCode();
        // 111 means all three parts are current; passing a different engine value turns only the
        // tens digit to 0, giving 101.
        assertEquals(111, c.check0("01.12.2021".hashCode(), en, tg));
        assertEquals(101, c.check0("01.12.2021".hashCode(), "old".hashCode(), tg));
    }

    @Test
    public void treeHeightsPerTreeWithStandValuesSentOnce() throws Exception {
        // as TreeHeightServiceClient.applyToStand: tree lists, climate and soil lists of length 1
        double[] h = new TreeHeightServiceClient().getTreeHeightSpClSoMulti0(new int[]{511, 511}, new int[]{80, 80},
                new int[]{2020, 2020}, new double[]{20, 40}, new double[]{0.7, 1.4}, new int[]{300, 300},
                new double[]{3550000, 3550000}, new double[]{5800000, 5800000}, new double[]{3000}, new double[]{3000},
                new double[]{3000}, new double[]{3000}, new double[]{40}, new double[]{18}, new int[]{3},
                new String[]{"+"}, new int[]{0}, new int[]{0}, true);
        assertEquals(2, h.length);
        // Both heights must exceed 1.3, and the tree with the larger dbh must be the taller one.
        assertTrue(h[0] > 1.3 && h[1] > h[0]);
        // the height curve calibrated by the BLUPs of measured trees comes closer to them
        HeightCurveWpkskwClient hc = new HeightCurveWpkskwClient();
        double[] dbh = {20, 30, 40};
        double[] measured = {15, 19, 22};
        // The BLUPs come back as two values for the species, fitted to the three measured heights.
        double[] blups = hc.getBlupsForSpecies0(dbh, measured, 30, 8, 750, 150, 211);
        assertEquals(2, blups.length);
        int[] spec = {211, 211, 211};
        int[] layer = {1, 1, 1};
        double[] plain = hc.getHeight0(dbh, spec, layer, 8, 750, 150);
        // Every tree gets the same pair of BLUPs, because all three belong to the same species.
        double[] calib = hc.getHeightCalib0(dbh, spec, layer, new double[]{blups[0], blups[0], blups[0]},
                new double[]{blups[1], blups[1], blups[1]}, 8, 750, 150);
        // The calibrated heights must have a smaller sum of squared differences from the measured
        // heights than the uncalibrated heights.
        assertTrue(distance(calib, measured) < distance(plain, measured));
    }

    /**
     * Sum of squared differences over the length of a; b must be at least as long.
     */
    private static double distance(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return s;
    }

    @Test
    public void biomassOfEveryTreeOfTheStand() throws Exception {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        Stand st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addtree(511, "1", 80, -1, 20, 18, 9, 4, -9, 1, 1, 0, 0, 0, 0);
        st.addtree(511, "2", 80, -1, 40, 28, 14, 6, -9, 5, 5, 0, 0, 0, 0);
        // Both trees of species 511 must get a positive biomass, with more for the second, larger
        // tree.
        new Helpers.StandHelper().claculateBiomassWithWS(st);
        assertTrue(st.tr[0].bioMass > 0 && st.tr[1].bioMass > st.tr[0].bioMass);
    }

    @Test
    public void redHeartRisksAreStoredPerTree() throws Exception {
        // The in-memory database named redheart holds the table only while this connection stays
        // open.
        Connection con = DriverManager.getConnection("jdbc:hsqldb:mem:redheart", "SA", "");
        con.createStatement().execute("CREATE TABLE rh_trees (id INT, treeno VARCHAR(20), p1 DOUBLE, p2 DOUBLE, p3 DOUBLE, p4 DOUBLE)");
        ArrayList<ArrayList<Object>> rows = new ArrayList<>();
        // Each input row holds nine values, while the table has six columns: id, treeno and the
        // four risks p1 to p4 that the task fills.
        rows.add(new ArrayList<>(Arrays.asList(7, "1", 120, 45, 20.0, 300, 2, 3, 4)));
        rows.add(new ArrayList<>(Arrays.asList(7, "2", 60, 25, 12.0, 300, 2, 3, 4)));
        // The task is run directly on the test thread, so the table is complete when run()
        // returns.
        new ReadHeartTask(con, false, "rh_trees", rows, null).run();
        ResultSet rs = con.createStatement().executeQuery("SELECT treeno, p1, p2, p3, p4 FROM rh_trees ORDER BY treeno");
        double[] p1 = new double[2];
        for (int i = 0; i < 2; i++) {
            assertTrue(rs.next());
            p1[i] = rs.getDouble(2);
            // For each tree the four stored risks must fall strictly from p1 to p4.
            assertTrue(p1[i] > rs.getDouble(3) && rs.getDouble(3) > rs.getDouble(4) && rs.getDouble(4) > rs.getDouble(5));
        }
        // Tree "1", listed first because of ORDER BY treeno, must have the larger p1.
        assertTrue(p1[0] > p1[1]);
        con.close();
    }
}
