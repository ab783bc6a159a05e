package plugin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import valuation.Valuator;

/**
 * Loads the valuation plug-ins: classes of the package plugin.valuation that lie in the program
 * folder under plugin/valuation/.
 */
public class ValuationPluginLoader {

    private static final Logger LOGGER = Logger.getLogger(ValuationPluginLoader.class.getName());
    private final ClassLoader loader;

    /**
     * @param programpath the program folder, which holds plugin/valuation/
     */
    public ValuationPluginLoader(String programpath) {
        loader = makeLoader(programpath, getClass().getClassLoader());
    }

    /**
     * a class loader reading classes from the program folder (the package folders plugin/ and
     * plugin/valuation/ lie below it)
     */
    static ClassLoader makeLoader(String programpath, ClassLoader parent) {
        try {
            return new URLClassLoader(new URL[]{new File(programpath).toURI().toURL()}, parent);
        } catch (MalformedURLException ex) {
            LOGGER.log(Level.SEVERE, "plugin folder " + programpath, ex);
            return parent;
        }
    }

    /**
     * @param name class name of the plug-in, e.g. "plugin.valuation.Valuator_Ried"
     * @param con connection to the project database
     * @param variant the variant to valuate
     * @return the initialised valuator, or null if it cannot be loaded
     */
    public Valuator loadPlugin(String name, Connection con, String variant) {
        try {
            Valuator val = (Valuator) loader.loadClass(name).getDeclaredConstructor().newInstance();
            val.init(con, variant);
            return val;
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            LOGGER.log(Level.SEVERE, "valuation plug-in " + name + " not loaded", ex);
            return null;
        }
    }
}
