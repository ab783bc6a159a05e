/*
 * Copies the app folder into a fresh temporary program folder before each test, so database
 * changes cannot carry over between tests. Each test then runs swap.Main there in a headless child
 * JVM, either to start or to validate a batch file. Afterwards the test reopens the example
 * project's database to check the variants, tables and rows the batch left, or did not leave. The
 * helper main fails the test on any nonzero exit code and returns the child's merged output for
 * message checks.
 */
package swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Database.BasicQueries;
import Database.ConnectionFactory;
import Database.ProjectQueries;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The example batch (app/examples/batch.txt) in a program folder of its own, run by swap.Main in a
 * child JVM: simulation with a parameter file and valuation, simulation with the standard
 * treatment, sorting; the last line's table on disk after the run; and the validation of a faulty
 * batch file.
 */
public class BatchRunTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The temporary root, used both as the program folder and as the child's working directory.
     */
    private File dir;

    @Before
    public void copyProgramFolder() throws Exception {
        dir = tmp.getRoot();
        // The relative path resolves against the test's working directory.
        Path app = Paths.get("app");
        try (Stream<Path> s = Files.walk(app)) {
            // Files.walk lists each directory before its contents, so every target directory
            // exists before its files are copied; the try block closes the stream.
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = dir.toPath().resolve(app.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Builds the child command from the same Java installation and class path as the test,
     * headless, with swap.Main followed by the batch arguments.
     */
    private String main(String... args) throws Exception {
        String[] cmd = new String[args.length + 5];
        cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        cmd[1] = "-Djava.awt.headless=true";
        cmd[2] = "-cp";
        cmd[3] = System.getProperty("java.class.path");
        cmd[4] = "swap.Main";
        System.arraycopy(args, 0, cmd, 5, args.length);
        // Running in dir makes the relative paths in the batch files resolve against the copied
        // program folder. Standard error is merged into the output, and the output is read to its
        // end before waitFor, so the child cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    private static Object value(BasicQueries bq, String sql) {
        return bq.getSingleDataByStatement(sql);
    }

    @Test
    public void exampleBatchSimulatesTreatsSortsAndValuates() throws Exception {
        main("-startbatch", "examples/batch.txt");

        // Reopens the project database that the child process wrote, from the copied examples
        // folder.
        Connection con = new ConnectionFactory().openDBConnection(5,
                new File(dir, "examples/demo_project").getPath(), "sa", "", false, true);
        BasicQueries bq = new BasicQueries(con);
        ArrayList<String> variants = new ProjectQueries(con).getAllVariants();
        // Both simulations of the example batch must have created their variants.
        assertTrue(variants.toString(), variants.contains("sim10") && variants.contains("std20"));
        // every stand grown 2 x 10 years
        assertEquals(3L, ((Number) value(bq, "SELECT count(*) FROM st_std20 WHERE year = 2040")).longValue());
        // trees removed by treatment or mortality, the others grown
        assertTrue(((Number) value(bq, "SELECT count(*) FROM tr_std20 WHERE outyear > 2020")).longValue() > 0);
        // The average diameter growth is taken only over trees still standing, each joined to the
        // same tree in base.
        assertTrue(((Number) value(bq, "SELECT avg(s.dbh - b.dbh) FROM tr_std20 s JOIN tr_base b"
                + " ON s.id = b.id AND s.treeno = b.treeno WHERE s.outyear = -1")).doubleValue() > 0);
        // valuated trees (SAVE_VALUATE) in the first simulation
        assertTrue(((Number) value(bq, "SELECT max(pwohc) FROM tr_sim10")).doubleValue() > 0);
        // logs of all trees: saw logs with revenue, stumps left in the stand
        assertTrue(((Number) value(bq, "SELECT sum(volumen * treefac) FROM log_std20 WHERE name = 'Stammholz'")).doubleValue() > 0);
        assertTrue(((Number) value(bq, "SELECT sum(erloes) FROM log_std20 WHERE name = 'Stammholz'")).doubleValue() > 0);
        // No stump may have verbleibt = 0.
        assertEquals(0L, ((Number) value(bq, "SELECT count(*) FROM log_std20 WHERE name = 'Stubben' AND verbleibt = 0")).longValue());
        con.close();
    }

    @Test
    public void validationReportsTheFaultyLinesAndRunsNothing() throws Exception {
        // The file has four faults: the unknown parameter COLOUR, the base variant nosuch, a
        // missing parameter file, and the unsupported type fly.
        File f = new File(dir, "faulty.txt");
        Files.write(f.toPath(), ("TYPE=sim;WPP_FILE=examples/demo.wpp;SIM=param_file;PARAM_FILE=examples/demo_params.xml;"
                + "BASE_VAR=nosuch;NEW_VAR=v1;YEARS=10;COLOUR=red\n"
                + "TYPE=sim;WPP_FILE=examples/demo.wpp;SIM=param_file;PARAM_FILE=examples/none.xml;BASE_VAR=base;NEW_VAR=v2;YEARS=10\n"
                + "TYPE=fly\n").getBytes(StandardCharsets.UTF_8));
        // Validation still exits with 0, which the helper main asserts; the faults appear only in
        // the output.
        String out = main("-validatebatch", f.getPath());
        assertTrue(out, out.contains("bad parameter detected: COLOUR"));
        assertTrue(out, out.contains("Parameter BASE_VAR 'nosuch' invalid"));
        assertTrue(out, out.contains("Parameter file 'examples/none.xml' does not exist"));
        assertTrue(out, out.contains("Type 'fly' not supported yet"));

        Connection con = new ConnectionFactory().openDBConnection(5,
                new File(dir, "examples/demo_project").getPath(), "sa", "", false, true);
        // Validation runs nothing, so the otherwise valid second line has not created v2.
        assertFalse(new ProjectQueries(con).getAllVariants().contains("v2"));
        con.close();
    }

    @Test
    public void lastLinesTableIsOnDiskAfterTheRun() throws Exception {
        File f = new File(dir, "sort.txt");
        Files.write(f.toPath(), ("TYPE=assortment;WPP_FILE=examples/demo.wpp;BASE_VAR=base;SORT_FILE=examples/demo_assortments.xml;OUT_PART=-1\n")
                .getBytes(StandardCharsets.UTF_8));
        // OUT_PART=-1 is passed through as written; the test checks only that log_base exists and
        // has rows afterwards.
        main("-startbatch", f.getPath());
        // the database was shut down: no log of writes is left to replay
        assertFalse(new File(dir, "examples/demo_project.log").exists());

        Connection con = new ConnectionFactory().openDBConnection(5,
                new File(dir, "examples/demo_project").getPath(), "sa", "", false, true);
        BasicQueries bq = new BasicQueries(con);
        assertTrue(bq.existsTable("log_base"));
        assertTrue(((Number) value(bq, "SELECT count(*) FROM log_base")).longValue() > 0);
        con.close();
    }

    /** an assortment line without its assortment file sorts nothing, and the next line still runs */
    @Test
    public void assortmentWithoutSortFileLeavesTheNextLineToRun() throws Exception {
        // The first line has no SORT_FILE; the second line is complete.
        File f = new File(dir, "sort.txt");
        Files.write(f.toPath(), ("TYPE=assortment;WPP_FILE=examples/demo.wpp;BASE_VAR=base;OUT_PART=-1\n"
                + "TYPE=assortment;WPP_FILE=examples/demo.wpp;BASE_VAR=base;SORT_FILE=examples/demo_assortments.xml;OUT_PART=-1\n")
                .getBytes(StandardCharsets.UTF_8));
        main("-startbatch", f.getPath());
        Connection con = new ConnectionFactory().openDBConnection(5,
                new File(dir, "examples/demo_project").getPath(), "sa", "", false, true);
        // log_base exists only if the second line ran after the first line sorted nothing.
        assertTrue(new BasicQueries(con).existsTable("log_base"));
        con.close();
    }
}
