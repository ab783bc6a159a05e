/*
 * Runs StormRiskTask on a copy of the example project in a temporary folder, with the storm-risk
 * and topex addresses pointing at a WebServiceStandIn on a free loopback port. Afterwards it
 * counts the trees in tr_base with outyear -1 and dbh of at least 7000. It then checks that
 * exactly as many rows in sr_base match such a tree and carry a risk strictly between 0 and 1.
 */
package tasks;

import static org.junit.Assert.assertEquals;

import Database.BasicQueries;
import Database.ConnectionFactory;
import Database.ConnectionParameters;
import Database.MetaDataManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tools.WPProperties;

import webservice.stub.WebServiceStandIn;

/** Simulation > Sturmschaden (WebService): risk of every tree of the example project from the site table. */
public class StormRiskTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void riskOfEachLivingTreeOfAtLeast7cm() throws Exception {
        // Port 0 lets the system pick a free port; the base address is then built from the port
        // actually bound.
        HttpServer server = WebServiceStandIn.start(new InetSocketAddress("127.0.0.1", 0));
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/ws/";
        // Both addresses are set as system properties before WPProperties.getInstance() is first
        // called in this test.
        System.setProperty("web.url.stormrisk", base + "StormRisk/");
        System.setProperty("web.url.topex", base + "Srtm90Topex/");
        WPProperties.getInstance();
        String db = new File(tmp.getRoot(), "demo_project").getPath();
        // The project script is copied to db + ".sql" in the temporary folder, so the task works
        // on a copy rather than on the file in app/examples.
        Files.copy(Paths.get("app/examples/demo_project.sql"), Paths.get(db + ".sql"));
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap(mdm.getMetaDataPath() + "/ForestSimulatorSettings.xml");
        try {
            new StormRiskTask("Sturmrisiko", "base", new ConnectionParameters(5, db, "sa", ""), mdm.getSpeciesDefMap()).run();
        } finally {
            server.stop(0);
        }
        // A new connection of the same type 5 reads back what the task wrote.
        try (Connection con = new ConnectionFactory().openDBConnection(5, db, "sa", "", false, true)) {
            BasicQueries bq = new BasicQueries(con);
            Object trees = bq.getSingleDataByStatement("SELECT count(*) FROM tr_base WHERE outyear = -1 AND dbh >= 7000");
            // A risk row counts only when it matches a tree on id, treeno and species.
            Object risks = bq.getSingleDataByStatement("SELECT count(*) FROM sr_base s JOIN tr_base t ON s.id = t.id AND s.treeno = t.treeno"
                    + " AND s.species = t.species WHERE s.risk > 0 AND s.risk < 1");
            assertEquals(trees, risks);
        }
    }
}
