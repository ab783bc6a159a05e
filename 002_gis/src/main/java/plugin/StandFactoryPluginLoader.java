package plugin;

import Database.StandFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the stand-factory plug-ins: classes of the package plugin that lie in the program folder
 * under plugin/ (WPEngine lists them by their file names).
 */
public class StandFactoryPluginLoader {

    private static final Logger LOGGER = Logger.getLogger(StandFactoryPluginLoader.class.getName());
    private final ClassLoader loader;

    /**
     * @param programpath the program folder, which holds plugin/
     */
    public StandFactoryPluginLoader(String programpath) {
        loader = ValuationPluginLoader.makeLoader(programpath, getClass().getClassLoader());
    }

    /**
     * @param name plug-in name as listed (file name without ".class", e.g. "ThueringenTest") or
     * the full class name
     * @return a new instance of the stand factory, or null if it cannot be loaded
     */
    public StandFactory loadPlugin(String name) {
        String cn = name.contains(".") ? name : "plugin." + name;
        try {
            return (StandFactory) loader.loadClass(cn).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
            LOGGER.log(Level.SEVERE, "stand factory plug-in " + cn + " not loaded", ex);
            return null;
        }
    }
}
