package Helpers.wet.nds;

import static org.junit.Assert.assertEquals;

import Database.ConnectionParameters;
import Database.MetaDataManager;

import Helpers.standtype.StandTypeFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.After;
import org.junit.Test;

import treegross.base.Stand;

/**
 * WET assignment of the NDS standard lists (HSQL in memory, table prefix wet_nds_): a site cell
 * with the preferred WET 20 (beech) and the secondary WET 50 (spruce).
 */
public class FinalWETTest {

    private final String db = "mem:wet" + System.nanoTime();
    private final Connection con;

    public FinalWETTest() throws Exception {
        con = DriverManager.getConnection("jdbc:hsqldb:" + db, "SA", "");
        try (Statement s = con.createStatement()) {
            s.execute("CREATE TABLE wet_nds_alle_vorrang (wb INT, zeile INT, spalte INT, wet INT)");
            s.execute("CREATE TABLE wet_nds_alle_nachrang (wb INT, zeile INT, spalte INT, wet INT)");
            s.execute("INSERT INTO wet_nds_alle_vorrang VALUES (3, 2, 2, 20)");
            s.execute("INSERT INTO wet_nds_alle_nachrang VALUES (3, 2, 2, 50)");
            s.execute("CREATE TABLE standort (id VARCHAR(10), zeile INT, spalte INT, wbregion INT)");
            s.execute("INSERT INTO standort VALUES ('1', 2, 2, 3), ('2', 2, 2, 3), ('3', 0, 2, 3)");
        }
    }

    @After
    public void tearDown() throws Exception {
        con.close();
    }

    @Test
    public void wetOfTheListsClosestToTheSpecies() throws Exception {
        FinalWET fw = new FinalWET(new ConnectionParameters(5, db, "SA", ""), "wet_nds_", con);
        // preferred WET wins for beech, the secondary one is closer for spruce
        assertEquals(20, fw.assignWET(stand("1", 211)));
        assertEquals(50, fw.assignWET(stand("2", 511)));
        // a site without row number has no cell
        assertEquals(0, fw.assignWET(stand("3", 211)));
    }

    private static Stand stand(String name, int code) throws Exception {
        MetaDataManager mdm = new MetaDataManager("app/ModellData");
        mdm.loadSpeciesDefMap("app/ModellData/ForestSimulatorSettings.xml");
        Stand st = new Stand();
        st.setSDM(mdm.getSpeciesDefMap());
        st.addName(name);
        st.addsize(0.1);
        st.addtreefac(code, "1", 80, -1, 35, 28, 12, 7, -9, -9, -9, -9, 0, 0, 0, 20);
        st.bt = new StandTypeFactory().getBT(st);
        return st;
    }
}
