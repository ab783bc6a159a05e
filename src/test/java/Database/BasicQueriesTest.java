/*
 * Runs each BasicQueries test twice: once on an HSQL file database in a fresh temp folder, and
 * once on a PostgreSQL database whose server settings come from the environment. open builds a
 * ConnectionFactory connection for the current kind and wraps it in BasicQueries. close drops
 * every table with CASCADE, because one PostgreSQL database is shared by all tests of the class;
 * it is created on the first open and remembered in the static pgCreated flag. dropPgDatabase
 * removes that database after all tests, using a separate connection to the postgres maintenance
 * database.
 */
package Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * BasicQueries and ConnectionFactory on HSQL (file database in a temp folder) and on PostgreSQL
 * (PGHOST/PGPORT/PGUSER/PGPASSWORD, a database made by PSQLDatabaseCreator and dropped after).
 */
@RunWith(Parameterized.class)
public class BasicQueriesTest {

    static final String PGHOST = env("PGHOST", "localhost");
    static final String PGPORT = env("PGPORT", "5432");
    static final String PGUSER = env("PGUSER", "postgres");
    static final String PGPASSWORD = env("PGPASSWORD", "postgres");
    /**
     * nanoTime makes the name unique per JVM run, so a database left by an aborted run cannot make
     * the createNewDB assertion fail.
     */
    static final String PGDB = "wp_test_bq_" + System.nanoTime();

    private static File hsqlDir;
    private static boolean pgCreated;

    /**
     * An unset or empty variable falls back to the default, so PGPORT set to an empty string gives
     * 5432.
     */
    static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    /**
     * Each row is one constructor argument, and the name pattern puts hsql or postgresql into each
     * test's display name.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> dbs() {
        return Arrays.asList(new Object[][]{{"hsql"}, {"postgresql"}});
    }

    private final String kind;
    private Connection con;
    private BasicQueries bq;

    public BasicQueriesTest(String kind) {
        this.kind = kind;
    }

    @Before
    public void open() throws Exception {
        ConnectionFactory cf = new ConnectionFactory();
        if (kind.equals("hsql")) {
            // Each HSQL test gets its own folder, so the file database named project starts empty.
            hsqlDir = Files.createTempDirectory("bq").toFile();
            // The first argument selects the database kind (5 for HSQL here, 3 for PostgreSQL
            // below); the last two flags are read-only false and autocommit true, as
            // ConnectionFactoryTest checks.
            con = cf.openDBConnection(5, new File(hsqlDir, "project").getPath(), "sa", "", false, true);
        } else {
            // Only the first PostgreSQL test creates the database; later tests reuse it.
            if (!pgCreated) {
                assertTrue(new PSQLDatabaseCreator("//" + PGHOST + ":" + PGPORT + "/", PGUSER, PGPASSWORD).createNewDB(PGDB));
                pgCreated = true;
            }
            con = cf.openDBConnection(3, "//" + PGHOST + ":" + PGPORT + "/" + PGDB, PGUSER, PGPASSWORD, false, true);
        }
        // On failure openDBConnection returns null and keeps the exception, which becomes the
        // assertion message.
        assertNotNull(String.valueOf(cf.getLastError()), con);
        bq = new BasicQueries(con);
    }

    @After
    public void close() throws Exception {
        // CASCADE also removes views such as big, so the shared PostgreSQL database is empty for
        // the next test.
        for (String t : bq.getTables()) {
            bq.deleteTable_CASCADE(t);
        }
        bq.closeConnection();
    }

    @AfterClass
    public static void dropPgDatabase() throws SQLException {
        if (pgCreated) {
            // The connection goes to postgres because PostgreSQL does not drop the database a
            // session is connected to; the test name is quoted as an identifier.
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://" + PGHOST + ":" + PGPORT + "/postgres", PGUSER, PGPASSWORD);
                    Statement st = c.createStatement()) {
                st.execute("DROP DATABASE \"" + PGDB + "\"");
            }
        }
    }

    @Test
    public void tableLifeCycle() throws Exception {
        assertTrue(bq.makeTable("tr_v1", "id INT, treeno VARCHAR(30), dbh INT"));
        // Table names are compared regardless of case, so TR_V1 counts as the existing tr_v1 and
        // false is returned.
        assertFalse("an existing table is left alone", bq.makeTable("TR_V1", "x INT"));
        assertTrue(bq.existsTable("TR_v1"));
        assertFalse(bq.existsTable("tr_v"));
        assertTrue(bq.existsColumn("DBH", "tr_v1"));
        assertFalse(bq.existsColumn("height", "tr_v1"));
        // HSQL reports unquoted names in upper case and PostgreSQL in lower case, so both are
        // normalised before comparing.
        assertEquals(Arrays.asList("id", "treeno", "dbh"), lower(bq.getColNames("tr_v1").toString()));

        // The expected index name is idx_ followed by the column and the table.
        assertFalse(bq.existsIndex("idx_id_tr_v1", "tr_v1"));
        assertTrue(bq.createSimpleIndex("tr_v1", "id"));
        assertTrue(bq.existsIndex("idx_id_tr_v1", "tr_v1"));
        assertFalse("a failing statement is logged, not thrown", bq.createSimpleIndex("tr_v1", "nocolumn"));

        // updateTable returns the number of affected rows, here 1.
        assertEquals(1, bq.updateTable("INSERT INTO tr_v1 VALUES (1, 'a', 20000)"));
        bq.executeSQL("INSERT INTO tr_v1 VALUES (2, 'b', 30000)");
        bq.executeSQL("INSERT INTO tr_v1 VALUES (2, 'c', 40000)");

        assertTrue(bq.cloneTable("tr_v1", "tr_v2"));
        assertEquals(3, bq.getNObs("tr_v2"));
        assertTrue(bq.deleteTable("tr_v2"));
        assertFalse(bq.existsTable("tr_v2"));
        // Dropping a table that is already gone reports false instead of throwing.
        assertFalse(bq.deleteTable("tr_v2"));

        bq.executeSQL("CREATE VIEW big AS SELECT * FROM tr_v1 WHERE dbh > 25000");
        try {
            bq.deleteTable("tr_v1");
            fail("a table with a view on it is not dropped without CASCADE");
        } catch (SQLException expected) {
        }
        // CASCADE removes the dependent view big along with the table.
        assertTrue(bq.deleteTable_CASCADE("tr_v1"));
        assertFalse(bq.existsTable("big"));
    }

    @Test
    public void readingAndDeleting() throws Exception {
        bq.makeTable("st_v1", "id INT, year SMALLINT, size FLOAT");
        File sql = File.createTempFile("rows", ".sql");
        sql.deleteOnExit();
        // The file mixes a comment line, a blank line and a statement split over two lines; all
        // three inserts must land for the sum checked below.
        Files.write(sql.toPath(), Arrays.asList("-- rows", "INSERT INTO st_v1 VALUES (3, 2020, 150);",
                "", "INSERT INTO st_v1", " VALUES (1, 2025, 250);", "INSERT INTO st_v1 VALUES (2, 2025, NULL);"));
        bq.execLargeSQL(sql.getPath());

        // Each distinct year comes back once, in ascending order. Values pass through Number
        // because the two drivers may return SMALLINT as different wrapper types.
        assertEquals(Arrays.asList(2020, 2025), bq.getDiffObs("st_v1", "year").stream().map(o -> ((Number) o).intValue()).toList());
        assertEquals(3, ((Number) bq.getSingleDataByStatement("SELECT id FROM st_v1 WHERE year=2020")).intValue());
        assertNull(bq.getSingleDataByStatement("SELECT id FROM st_v1 WHERE year=1900"));
        // SUM skips the NULL size: 150 + 250 = 400.
        assertEquals(400.0, bq.getSingleDoubleByStatement("SELECT sum(size) FROM st_v1"), 1e-9);
        assertEquals(3, bq.getDataByStatementAsList("SELECT id, year FROM st_v1").size());
        assertEquals(2, bq.getDataByStatementAsList("SELECT id, year FROM st_v1").get(0).size());

        // A NULL value still creates its key, so id 2 maps to null.
        HashMap<Integer, Double> m = bq.makeHashMapFromDB("SELECT id, size FROM st_v1");
        assertEquals(250.0, m.get(1), 1e-9);
        assertTrue(m.containsKey(2));
        assertNull(m.get(2));

        // The second argument is a WHERE condition; column index 1 is year, the second column.
        TableModel tm = bq.makeTableModel("st_v1", " id=1");
        assertEquals(1, tm.getRowCount());
        assertEquals("year", tm.getColumnName(1).toLowerCase());
        assertEquals(3, bq.makeTableModelSQL("SELECT * FROM st_v1").getRowCount());
        // A missing table gives an empty model rather than an exception.
        assertEquals(0, bq.makeTableModel("nosuchtable").getRowCount());

        bq.makeTable("variantstree", "name VARCHAR(30)");
        bq.executeSQL("INSERT INTO variantstree VALUES ('a')");
        bq.executeSQL("INSERT INTO variantstree VALUES ('b')");
        // The value is matched literally, so a string containing quotes and OR deletes nothing.
        assertEquals(0, bq.deleteRowInTable("variantstree", "name", "b' OR '1'='1"));
        assertEquals(1, bq.deleteRowInTable("variantstree", "name", "b"));
        // A null column and value delete every row of the table, here all 3.
        assertEquals(3, bq.deleteRowInTable("st_v1", null, null));
        assertEquals(0, bq.getNObs("st_v1"));
    }

    @Test
    public void errors() throws Exception {
        try {
            bq.executeSQL("SELEC 1");
            fail();
        } catch (SQLException expected) {
        }
        try {
            bq.getDataByStatementAsList("SELECT * FROM nosuchtable");
            fail();
        } catch (SQLException expected) {
        }
        bq.makeTable("t", "id INT");
        File sql = File.createTempFile("bad", ".sql");
        sql.deleteOnExit();
        // The second insert fails on a string in an INT column, after the first has succeeded.
        Files.write(sql.toPath(), Arrays.asList("INSERT INTO t VALUES (1);", "INSERT INTO t VALUES ('x');"));
        try {
            bq.execLargeSQL(sql.getPath());
            fail();
        } catch (SQLException expected) {
        }
        // The first insert is undone as well, and autocommit is switched back on afterwards.
        assertEquals("a failing file leaves nothing behind", 0, bq.getNObs("t"));
        assertTrue("autocommit is restored", con.getAutoCommit());
    }

    /**
     * Turns a list's toString such as [ID, TREENO, DBH] into id, treeno, dbh by lowercasing,
     * stripping brackets and spaces, and splitting on commas.
     */
    private static java.util.List<String> lower(String list) {
        return Arrays.asList(list.toLowerCase().replaceAll("[\\[\\] ]", "").split(","));
    }
}
