package Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Legt auf einem PostgreSQL-Server eine neue, leere Datenbank an. host ist der Teil des URL vor
 * dem Datenbanknamen, z.B. "//localhost:5432/", oder leer für den Server auf diesem Rechner.
 */
public class PSQLDatabaseCreator implements DatabaseCreator {

    private static final Logger LOGGER = Logger.getLogger(PSQLDatabaseCreator.class.getName());

    private final String host;
    private final String user;
    private final String pw;

    public PSQLDatabaseCreator(String host, String user, String pw) {
        this.host = host;
        this.user = user;
        this.pw = pw;
    }

    @Override
    public boolean createNewDB(String name) {
        // über die Wartungsdatenbank "postgres"; der Name wird in Anführungszeichen gesetzt, damit
        // er so bleibt, wie er später beim Öffnen im URL steht
        try (Connection con = DriverManager.getConnection("jdbc:postgresql:" + host + "postgres", user, pw);
                Statement st = con.createStatement()) {
            st.execute("CREATE DATABASE \"" + name.replace("\"", "\"\"") + "\"");
            return true;
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "creating database " + name + " failed", ex);
            return false;
        }
    }
}
