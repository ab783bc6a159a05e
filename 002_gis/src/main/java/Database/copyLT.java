/*
 * Copies the nitrogendep table from a type-1 connection opened from args[0] with empty credentials
 * to a type-3 connection opened from args[1] to args[3], using copyLargeTable keyed on shp_id. It
 * prints a message if the copy fails and then closes both connections.
 */
package Database;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class copyLT {

    public static void main (String[] args)
    {

        BasicQueries bq = new BasicQueries();

        ConnectionFactory cf = new ConnectionFactory();
        String t = "nitrogendep";
        Connection sc = cf.openDBConnection(1, 
                args[0], "", "", true, true);

        Connection tc = cf.openDBConnection(3, args[1], args[2], args[3], false, true);

        if (!bq.copyLargeTable(sc, t, tc, t, "select * from nitrogendep", "shp_id")) {
            System.err.println(t + " NOT copied");
        }

        try {
            sc.close();
            tc.close();
        } catch (SQLException ex) {
            Logger.getLogger(copyLT.class.getName()).log(Level.SEVERE, "", ex);
        }
    }

}
