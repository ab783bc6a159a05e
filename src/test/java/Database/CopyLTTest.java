package Database;

import static org.junit.Assert.assertEquals;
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
            copyLT.main(new String[]{mdb, host + db, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD});

            try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + host + db, BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD);
                    Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT shp_id, ndep FROM nitrogendep ORDER BY shp_id")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
                assertEquals(12.5, rs.getDouble(2), 0);
                assertTrue(rs.next());
                assertEquals(20.25, rs.getDouble(2), 0);
                assertTrue(new BasicQueries(c).existsIndex("idx_shp_id_nitrogendep", "nitrogendep"));
            }
        } finally {
            try (Connection c = DriverManager.getConnection("jdbc:postgresql:" + host + "postgres", BasicQueriesTest.PGUSER, BasicQueriesTest.PGPASSWORD);
                    Statement st = c.createStatement()) {
                st.execute("DROP DATABASE IF EXISTS \"" + db + "\"");
            }
        }
    }
}
