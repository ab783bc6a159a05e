package Helpers.wet.swh;

import Database.ConnectionFactory;
import Database.ConnectionParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds one matrix per growth region from table WET_SWH. The table's rows and columns start at 1
 * and are stored at index minus 1.
 */
public class WETswhList {
    
   HashMap<Integer, StandortSWH[][]> wets;

    public WETswhList() {
      wets = new HashMap<>();
    }
    
    
    
    /**
     * Fills the site matrices of each growth region from table WET_SWH.
     * @param cp db con
     */
    public HashMap<Integer, StandortSWH[][]> fillArrayList(ConnectionParameters cp) {
        
        ConnectionFactory cf = new ConnectionFactory();
        Connection dbcon = cf.openDBConnection(cp.type, cp.db, cp.user, cp.pw, true, true);

        try {
            Statement stmt = dbcon.createStatement();

            // WET 1: Bestimme die Dimension des Arrays anhand der Zeilen-Spalten Maxima
            String sql1 = "SELECT wb, max(zeile) AS maxZeile, max(spalte) AS maxSpalte FROM WET_SWH GROUP by wb";
            

            try (ResultSet rs1 = stmt.executeQuery(sql1)) {
                while (rs1.next()) {
                    int wbr = rs1.getInt("wb");
                    int maxZeile = rs1.getInt("maxZeile");
                    int maxSpalte = rs1.getInt("maxSpalte");
                    // Sized by the largest row and column seen for the region, so cells the table
                    // never names stay empty.
                    StandortSWH[][] matrix = new StandortSWH[maxZeile][maxSpalte]; //Array mit den Dimensionen

                    for (int i = 0; i < maxZeile; i++) {
                        // The same instance is placed in every cell of a row. A cell whose list is
                        // still empty gets its own instance before its first code is added.
                        Arrays.fill(matrix[i], new StandortSWH());
                    }
                    wets.put(wbr, matrix);
                }
            }
            // WET 2:  Füllt das Array mit allwet
            String sql2 = "SELECT wb, zeile, spalte, wet FROM WET_SWH";
            int wbr, zeile, spalte, wet;
            
            try (ResultSet rs2 = stmt.executeQuery(sql2)) {
                while (rs2.next()) {
                    wbr = rs2.getInt("wb");
                    zeile = rs2.getInt("zeile");
                    spalte = rs2.getInt("spalte");
                    wet = rs2.getInt("wet");
                    StandortSWH[][] stemp = wets.get(wbr);
                    //Catch für den Wald der sich nicht in der Spaltenzahl des WB befindet 

                    try {
                        // A zero or out-of-range row or column throws here, and that table entry
                        // is skipped by the catch below.
                        if (stemp[zeile - 1][spalte - 1].allewet.size() < 1) {
                            stemp[zeile - 1][spalte - 1] = new StandortSWH();
                        }
                        // Codes of 0 or less are never stored, so such a cell can end up with an
                        // empty list.
                        if (wet > 0) {
                            stemp[zeile - 1][spalte - 1].allewet.add(wet);
                        }
                    } catch (Exception ex) {
                        // entries outside the matrix are skipped
                    }
                }
            } //ende Schleife alle Einträge in WET_SWH getestet, Matrix steht                    

        } catch (SQLException ex) {
            // On a query failure, the regions read so far are still returned.
            Logger.getLogger(WETswhList.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // The connection is opened only for this load and closed whether or not the
                // queries succeed.
                dbcon.close();
            } catch (SQLException ex) {
                Logger.getLogger(WETswhList.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        System.out.println("fillArrayList done size: "+wets.size());
        return wets;
    }
    
}
