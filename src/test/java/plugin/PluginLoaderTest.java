/*
 * Compiles two plug-in classes with the system Java compiler into the temporary folder, which then
 * serves as a program folder outside the class path. The test checks that both plug-in loaders
 * find their classes there, and that they return null for a missing class or a class of the wrong
 * kind.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import valuation.Valuator;

/**
 * Plug-ins compiled into a program folder of their own (not on the class path) are loaded from its
 * plugin/ and plugin/valuation/ folders.
 */
public class PluginLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the source under src/ along its package path. Compiling with -d into the temporary
     * root puts the class files under plugin/ or plugin/valuation/, matching their packages. The
     * test class path is passed so that the Valuator and StandFactory interfaces resolve.
     */
    private void compile(String cls, String source) throws Exception {
        File src = new File(tmp.getRoot(), "src/" + cls.replace('.', '/') + ".java");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
        // This needs a JDK, because getSystemJavaCompiler returns null on a runtime without a
        // compiler. The null streams send the compiler's messages to the standard streams, and a
        // return code of 0 means the compilation succeeded.
        int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", tmp.getRoot().getPath(),
                "-cp", System.getProperty("java.class.path"), src.getPath());
        assertEquals(0, rc);
    }

    @Test
    public void pluginsAreLoadedFromTheProgramFolder() throws Exception {
        compile("plugin.valuation.TestValuator", "package plugin.valuation;"
                + "public class TestValuator implements valuation.Valuator {"
                + " private String v; public void init(java.sql.Connection c, String v) { this.v = v; }"
                + " public void valuate() {} public double getPercDone() { return 1; }"
                + " public Object getResults() { return \"valuated \" + v; }"
                + " public boolean isRunning() { return false; } public void stopValuation() {} }");
        compile("plugin.TestFactory", "package plugin;"
                + "public class TestFactory implements Database.StandFactory {"
                + " public void initFactory(java.sql.Connection c, Database.StandQueries q, double a, String v,"
                + "   boolean k, Database.MetaDataManager m) {}"
                + " public void setMetaData(Database.MetaDataManager m) {}"
                + " public String[] buildStands(String t, String[] o, String f) { return null; }"
                + " public int buildStands(String v, String[] n, java.util.ArrayList<Integer> i) { return 0; }"
                + " public double getPercentageDone() { return 0; } public void forceStop() {}"
                + " public String[] getTablesNeeded() { return new String[]{\"plots\"}; } }");
        // The loaders receive the program path with a trailing separator.
        String programpath = tmp.getRoot().getPath() + File.separator;

        // The valuation plug-in is named by its full class name and initialised with a null
        // connection and "v1", which its results echo back.
        Valuator val = new ValuationPluginLoader(programpath).loadPlugin("plugin.valuation.TestValuator", null, "v1");
        assertEquals("valuated v1", val.getResults());
        // The stand factory is named by its simple class name, and the loader finds it in the
        // plugin package.
        assertEquals("plots", new StandFactoryPluginLoader(programpath).loadPlugin("TestFactory").getTablesNeeded()[0]);

        // A class that does not exist yields null rather than an exception.
        assertNull(new ValuationPluginLoader(programpath).loadPlugin("plugin.valuation.Missing", null, "v1"));
        // A class that is not a stand factory also yields null from the stand factory loader.
        assertNull(new StandFactoryPluginLoader(programpath).loadPlugin("plugin.valuation.TestValuator"));
    }
}
