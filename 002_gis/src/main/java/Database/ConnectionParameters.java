package Database;

/**
 * Die Angaben, mit denen ConnectionFactory eine Verbindung öffnet: type ist der Datenbanktyp
 * (1 Access, 2 MySQL, 3 PostgreSQL, 4 Oracle, 5 HSQL, 6 UCanAccess), db das, was im JDBC-URL
 * hinter "jdbc:name:" steht.
 */
public class ConnectionParameters {

    public int type;
    public String db;
    public String user;
    public String pw;

    public ConnectionParameters() {
    }

    public ConnectionParameters(int type, String db, String user, String pw) {
        this.type = type;
        this.db = db;
        this.user = user;
        this.pw = pw;
    }
}
