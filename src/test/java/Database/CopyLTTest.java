/*
 * Tests copying the nitrogendep table into a fresh PostgreSQL database in two ways. The first goes
 * through the copyLT command-line entry with an Access source file. The second calls
 * BasicQueries.copyLargeTable from an in-memory HSQL source whose data breaks the target's primary
 * key. Each test creates its database with a nanoTime suffix and drops it in finally through
 * dropDatabase.
 */
package Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyLTTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** the tool copies nitrogendep from an Access file into a PostgreSQL database, with an index on shp_id */
    @Test
    public void nitrogendepIsCopiedFromAccessToPostgres() throws Exception {
        String mdb = new File(tmp.getRoot(), "ndepo.accdb").getPath();
        assertTrue(new AccessDatabaseCreator(tmp.getRoot().getPath() + File.separator).createNewDB(mdb));
        // Kind 1 opens the Access file, and try-with-resources closes it before copyLT runs.
        try (Connection c = new ConnectionFactory().openDBConnection(1, mdb, "", "", false, true)) {
            BasicQueries bq = new BasicQueries(c);
            bq.makeTable("nitrogendep", "shp_id INT, ndep DOUBLE");
            bq.executeSQL("INSERT INTO nitrogendep VALUES (1, 12.5)");
            bq.executeSQL("INSERT INTO nitrogendep VALUES (2, 20.25)");
        }
        String host = "//" + BasicQueriesTest.PGHOST + ":" + BasicQueriesTest.PGPORT + "/";
        String db = "wp_test_copylt_" + System.nanoTime();
        assertTrue(new PSQLDatabaseCreator(host, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD).createNewDB(db));
        try {
            // The arguments are the source file, the //host:port/db location, the user and the
            // password.
            copyLT.main(new String[]{mdb, host + db, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD});

            // jdbc:postgresql: followed by //host:port/db is the URL form the PostgreSQL driver
            // expects.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + host + db, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD);
                    Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT shp_id, ndep FROM nitrogendep ORDER BY shp_id")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals(12.5, rs.getDouble(2), 0);
                assertTrue(rs.next());
                assertEquals(20.25, rs.getDouble(2), 0);
                // The copy also builds an index named idx_ plus the column and the table.
                assertTrue(new BasicQueries(c).existsIndex("idx_shp_id_nitrogendep", "nitrogendep"));
            }
        } finally {
            dropDatabase(host, db);
        }
    }

    /** a row that fails after the first 1000 leaves none of the copy behind */
    @Test
    public void failedCopyLeavesNoRows() throws Exception {
        String host = "//" + BasicQueriesTest.PGHOST + ":" + BasicQueriesTest.PGPORT + "/";
        String db = "wp_test_copylt_" + System.nanoTime();
        assertTrue(new PSQLDatabaseCreator(host, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD).createNewDB(db));
        try (Connection to = DriverManager.getConnection("jdbc:postgresql:" + host + db, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD);
                Connection from = DriverManager.getConnection("jdbc:hsqldb:mem:copylt", "SA", "")) {
            BasicQueries bq = new BasicQueries(from);
            bq.executeSQL("CREATE TABLE nitrogendep (shp_id INT, ndep DOUBLE)");
            // UNNEST over SEQUENCE_ARRAY produces rows with shp_id 1 to 1500, each with ndep 1.5.
            bq.executeSQL("INSERT INTO nitrogendep SELECT x, 1.5 FROM UNNEST(SEQUENCE_ARRAY(1, 1500, 1)) AS t(x)");
            // A second row with shp_id 1200 breaks the PRIMARY KEY of the target table, so
            // inserting it must fail.
            bq.executeSQL("INSERT INTO nitrogendep VALUES (1200, 2.5)");
            new BasicQueries(to).executeSQL("CREATE TABLE nitrogendep (shp_id INT PRIMARY KEY, ndep DOUBLE PRECISION)");
            // copyLargeTable reports the failure as false instead of throwing, and the count check
            // requires that rows written before the failure are gone too.
            assertFalse(bq.copyLargeTable(from, "nitrogendep", to, "nitrogendep", null, "shp_id"));
            assertEquals(0, ((Number) new BasicQueries(to).getSingleDataByStatement("SELECT count(*) FROM nitrogendep")).intValue());
        } finally {
            dropDatabase(host, db);
        }
    }

    /**
     * IF EXISTS keeps cleanup working when the test stopped before the database existed; the name
     * is quoted as an identifier.
     */
    private static void dropDatabase(String host, String db) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + host + "postgres", BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD);
                Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS \"" + db + "\"");
        }
    }
}
