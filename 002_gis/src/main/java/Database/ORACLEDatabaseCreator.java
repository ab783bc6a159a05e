package Database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bei Oracle liegt ein Projekt im Schema des angemeldeten Benutzers; eine Datenbank lässt sich über
 * JDBC nicht anlegen. Als neue, leere Projektdatenbank gilt daher ein Schema ohne Tabellen: name
 * ist der Teil des URL hinter "jdbc:oracle:" mit Benutzer und Passwort, z.B.
 * "thin:wp/geheim@//server:1521/XEPDB1"; createNewDB prüft, dass das Schema erreichbar und leer ist.
 */
public class ORACLEDatabaseCreator implements DatabaseCreator {

    private static final Logger LOGGER = Logger.getLogger(ORACLEDatabaseCreator.class.getName());

    @Override
    public boolean createNewDB(String name) {
        try (Connection con = DriverManager.getConnection(ConnectionFactory.makeURL(4, name));
                ResultSet rs = con.getMetaData().getTables(null, con.getMetaData().getUserName(), "%", new String[]{"TABLE"})) {
            if (rs.next()) {
                LOGGER.log(Level.SEVERE, "schema of {0} is not empty", name);
                return false;
            }
            return true;
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "opening schema " + name + " failed", ex);
            return false;
        }
    }
}
