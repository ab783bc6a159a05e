package Database;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Öffnet Datenbankverbindungen. Die Typen zählen wie die Auswahl im Projektdialog: 1 Access,
 * 2 MySQL, 3 PostgreSQL, 4 Oracle, 5 HSQL, 6 UCanAccess. db ist, was im JDBC-URL hinter
 * "jdbc:name:" steht; bei Access und HSQL genügt der Dateipfad. Access-Dateien öffnet UCanAccess,
 * MySQL der MariaDB-Treiber.
 * <p>
 * Fehlen die Dateien einer HSQL-Datenbank und liegt daneben ein Skript gleichen Namens mit der
 * Endung ".sql" (z.B. ModellData/wpengine_hsql.sql), so wird die Datenbank beim ersten Öffnen
 * angelegt und das Skript darin ausgeführt. Ebenso wird eine fehlende Access-Datei aus dem Skript
 * gleichen Namens neben ihr angelegt (z.B. ModellData/wet/BZT.mdb aus ModellData/wet/BZT.sql).
 */
public class ConnectionFactory {

    private static final Logger LOGGER = Logger.getLogger(ConnectionFactory.class.getName());

    private Exception lastError;

    /**
     * der JDBC-URL für Typ und db
     */
    static String makeURL(int type, String db) {
        switch (type) {
            case 1:
            case 6:
                return "jdbc:ucanaccess:" + (db.startsWith("//") ? db : "//" + db);
            case 2:
                return "jdbc:mariadb:" + db;
            case 3:
                return "jdbc:postgresql:" + db;
            case 4:
                return "jdbc:oracle:" + db;
            case 5:
                return "jdbc:hsqldb:" + (db.matches("^(file|mem|res|hsqls?|https?):.*") ? db : "file:" + db);
            default:
                throw new IllegalArgumentException("unbekannter Datenbanktyp " + type);
        }
    }

    /**
     * @return die Verbindung oder null; den Fehler liefert dann getLastError()
     */
    public Connection openDBConnection(int type, String db, String user, String pw, boolean readOnly, boolean autoCommit) {
        lastError = null;
        try {
            String url = makeURL(type, db);
            Connection con;
            if (type == 5 && url.startsWith("jdbc:hsqldb:file:")) {
                con = openHSQLFile(url, user, pw);
            } else if (type == 1 || type == 6) {
                con = openAccessFile(url, db, user, pw);
            } else {
                con = DriverManager.getConnection(url, user, pw);
            }
            con.setAutoCommit(autoCommit);
            con.setReadOnly(readOnly);
            return con;
        } catch (SQLException | IOException | IllegalArgumentException ex) {
            lastError = ex;
            LOGGER.log(Level.SEVERE, "opening database " + db + " failed", ex);
            return null;
        }
    }

    /**
     * öffnet eine HSQL-Dateidatenbank und legt sie aus dem Skript [Pfad].sql an, wenn es die
     * Datenbank noch nicht gibt
     */
    private static synchronized Connection openHSQLFile(String url, String user, String pw) throws SQLException, IOException {
        String path = url.substring("jdbc:hsqldb:file:".length());
        File script = new File(path + ".sql");
        if (!script.exists() || new File(path + ".properties").exists() || new File(path + ".script").exists()) {
            return DriverManager.getConnection(url, user, pw);
        }
        LOGGER.log(Level.INFO, "creating database {0} from {1}", new Object[]{path, script});
        Connection con = DriverManager.getConnection(url, user, pw);
        try (Statement st = con.createStatement()) {
            new BasicQueries(con).execLargeSQL(script.getPath());
            st.execute("CHECKPOINT");
            return con;
        } catch (SQLException | IOException ex) {
            // die halb angelegte Datenbank entfernen, damit das nächste Öffnen sie neu anlegt
            try (Statement st = con.createStatement()) {
                st.execute("SHUTDOWN");
            }
            for (String ext : new String[]{".properties", ".script", ".log", ".lck"}) {
                new File(path + ext).delete();
            }
            throw ex;
        }
    }

    /**
     * öffnet eine Access-Datei und legt sie aus dem Skript daneben an, wenn es sie noch nicht gibt
     */
    private static synchronized Connection openAccessFile(String url, String db, String user, String pw) throws SQLException, IOException {
        File script = new File(db.replaceFirst("\\.\\w+$", "") + ".sql");
        if (!script.exists() || new File(db).exists()) {
            return DriverManager.getConnection(url, user, pw);
        }
        LOGGER.log(Level.INFO, "creating database {0} from {1}", new Object[]{db, script});
        Connection con = DriverManager.getConnection(url + ";newDatabaseVersion=V2000", user, pw);
        try {
            new BasicQueries(con).execLargeSQL(script.getPath());
            return con;
        } catch (SQLException | IOException ex) {
            con.close();
            new File(db).delete();
            throw ex;
        }
    }

    /**
     * öffnet eine weitere Verbindung zu derselben Access-Datei wie con
     */
    public Connection cloneAccessConection(Connection con) {
        lastError = null;
        try {
            String url = con.getMetaData().getURL();
            String user = con.getMetaData().getUserName();
            Connection clone = DriverManager.getConnection(url, user == null ? "" : user, "");
            clone.setAutoCommit(con.getAutoCommit());
            return clone;
        } catch (SQLException ex) {
            lastError = ex;
            LOGGER.log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * öffnet eine weitere Verbindung zum JDBC-URL url, etwa dem einer offenen Verbindung
     *
     * @return die Verbindung oder null; den Fehler liefert dann getLastError()
     */
    public Connection openURL(String url, String user, String pw) {
        lastError = null;
        try {
            return DriverManager.getConnection(url, user, pw);
        } catch (SQLException ex) {
            lastError = ex;
            LOGGER.log(Level.SEVERE, "opening database " + url + " failed", ex);
            return null;
        }
    }

    /**
     * der Fehler des letzten misslungenen Öffnens, sonst null
     */
    public Exception getLastError() {
        return lastError;
    }
}
