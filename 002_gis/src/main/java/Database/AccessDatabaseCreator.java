package Database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Legt eine neue, leere Access-Datei an (über UCanAccess; ".mdb" im Format Access 2000, sonst
 * Access 2010).
 */
public class AccessDatabaseCreator implements DatabaseCreator {

    private static final Logger LOGGER = Logger.getLogger(AccessDatabaseCreator.class.getName());

    /**
     * @param modelDataPath der Modelldaten-Ordner; UCanAccess erzeugt die Datei selbst, eine
     * Vorlage von dort wird nicht gebraucht
     */
    public AccessDatabaseCreator(String modelDataPath) {
    }

    @Override
    public boolean createNewDB(String name) {
        if (new File(name).exists()) {
            LOGGER.log(Level.SEVERE, "database {0} exists already", name);
            return false;
        }
        String version = name.toLowerCase().endsWith(".mdb") ? "V2000" : "V2010";
        try (Connection con = DriverManager.getConnection(
                ConnectionFactory.makeURL(1, name) + ";newdatabaseversion=" + version, "", "")) {
            return true;
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "creating database " + name + " failed", ex);
            return false;
        }
    }
}
