/*
 * Checks how ConnectionFactory opens and creates databases. The shipped HSQL model database is
 * built from its SQL script on the first open and is then read by WETList. Failed opens return
 * null and record the error, and the PostgreSQL and Access creators make a database only when it
 * is missing. Each test works in its own TemporaryFolder, and the PostgreSQL server settings come
 * from BasicQueriesTest.
 */
package Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import Helpers.wet.nds.Standort;
import Helpers.wet.nds.WETList;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import meta.EngineInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * the shipped model database is made from its script on the first open, as the program opens
     * it, and holds the tables that the WET lists and the standard treatment read
     */
    @Test
    public void modelDatabaseIsCreatedFromTheShippedScript() throws Exception {
        // The script is copied so that the database files made on the first open land in the temp
        // folder, not in app/ModellData.
        File modelData = tmp.newFolder("ModellData");
        Files.copy(new File("app/ModellData/wpengine_hsql.sql").toPath(), new File(modelData, "wpengine_hsql.sql").toPath());

        // Opening through getVersionHsql turns wpengine_hsql.sql into the wpengine_hsql.script
        // database file.
        assertTrue(EngineInfo.getVersionHsql(modelData.getPath()).startsWith("HSQL Database Engine"));
        assertTrue(new File(modelData, "wpengine_hsql.script").exists());

        ConnectionParameters cp = new ConnectionParameters(5, new File(modelData, "wpengine_hsql").getPath(), "wpengine", "wpengine");
        BasicQueries bq = new BasicQueries();
        bq.setConnection(cp);
        // A second open of the same files must not rerun the script, which would add rows beyond
        // the 8 groups.
        assertEquals("the script runs only once", 8, bq.getNObs("std_treatment_group"));
        assertEquals(1, bq.getNObs("std_treatment"));
        // These add one preferred and one secondary WET cell for region 3, which fillArrayList
        // reads back through the wet_nds_ prefix.
        bq.executeSQL("INSERT INTO wet_nds_alle_vorrang VALUES (3, 4, 5, 20)");
        bq.executeSQL("INSERT INTO wet_nds_alle_nachrang VALUES (3, 1, 1, 21)");
        bq.closeConnection();

        // fillArrayList opens the database from the connection parameters; the test expects region
        // 3 to map to a grid of 4 rows by 5 columns.
        HashMap<Integer, Standort[][]> wets = new WETList().fillArrayList(cp, "wet_nds_");
        assertEquals(4, wets.get(3).length);
        assertEquals(5, wets.get(3)[0].length);
    }

    @Test
    public void failedOpensReturnNullAndKeepTheError() throws Exception {
        ConnectionFactory cf = new ConnectionFactory();
        File bad = new File(tmp.getRoot(), "bad");
        // The second CREATE TABLE a fails, so the script breaks off partway through.
        Files.write(new File(bad.getPath() + ".sql").toPath(), Arrays.asList("CREATE TABLE a (id INT);", "CREATE TABLE a (id INT);"));
        assertNull(cf.openDBConnection(5, bad.getPath(), "sa", "", false, true));
        assertTrue(cf.getLastError() instanceof SQLException);
        assertFalse("a half made database is removed", new File(bad.getPath() + ".script").exists());

        // A wrong password on PostgreSQL (kind 3) also gives null and an SQLException.
        assertNull(cf.openDBConnection(3, "//" + BasicQueriesTest.PGHOST + ":" + BasicQueriesTest.PGPORT + "/postgres",
                BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD + "wrong", false, true));
        assertTrue(cf.getLastError() instanceof SQLException);
        // Kind 7 opens nothing; the test only requires some error to be kept, not an SQLException.
        assertNull(cf.openDBConnection(7, "x", "", "", false, true));
        assertNotNull(cf.getLastError());

        // Here read-only is true and autocommit false; a successful open clears the error left by
        // the earlier failure.
        Connection ro = cf.openDBConnection(5, new File(tmp.getRoot(), "ro").getPath(), "sa", "", true, false);
        assertNull(cf.getLastError());
        assertTrue(ro.isReadOnly());
        assertFalse(ro.getAutoCommit());
        ro.close();
    }

    @Test
    public void creatorsMakeNewDatabasesOnce() throws Exception {
        String host = "//" + BasicQueriesTest.PGHOST + ":" + BasicQueriesTest.PGPORT + "/";
        String name = "wp_test_cf_" + System.nanoTime();
        PSQLDatabaseCreator pc = new PSQLDatabaseCreator(host, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD);
        try {
            // A second call with an existing name returns false rather than throwing.
            assertTrue(pc.createNewDB(name));
            assertFalse(pc.createNewDB(name));
        } finally {
            // IF EXISTS lets the cleanup run even when createNewDB did not create the database.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + host + "postgres", BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD);
                    Statement st = c.createStatement()) {
                st.execute("DROP DATABASE IF EXISTS \"" + name + "\"");
            }
        }

        String file = new File(tmp.getRoot(), "project.accdb").getPath();
        // The creator takes a folder path ending in the separator, and kind 1 opens the new Access
        // file.
        AccessDatabaseCreator ac = new AccessDatabaseCreator(tmp.getRoot().getPath() + File.separator);
        assertTrue(ac.createNewDB(file));
        assertFalse(ac.createNewDB(file));
        ConnectionFactory cf = new ConnectionFactory();
        Connection con = cf.openDBConnection(1, file, "", "", false, true);
        BasicQueries bq = new BasicQueries(con);
        assertTrue(bq.makeTable("st_v1", "id INT, size FLOAT"));
        bq.executeSQL("INSERT INTO st_v1 VALUES (1, 2.5)");
        assertTrue(bq.cloneTable("st_v1", "st_v2"));
        // The clone sees st_v2, which was made through con, so both connections reach the same
        // file.
        Connection clone = cf.cloneAccessConection(con);
        assertEquals(1, new BasicQueries(clone).getNObs("st_v2"));
        clone.close();
        con.close();
    }
}
