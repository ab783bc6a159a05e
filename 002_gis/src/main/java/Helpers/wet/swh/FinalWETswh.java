/*
 * Chooses a WET number for a stand from its site cell and its current tree mix. The constructor
 * loads every region's site matrix from table WET_SWH once, over its own connection built from cp,
 * and creates the code and weight tables. assignWET then reads the stand's row, column and region
 * from table standort through readCon. It either draws a WET at random from the cell when bt is 70
 * to 79, or calls getFinalWET. getFinalWET compares crown-area shares with each allowed WET's
 * reference composition by vector angle and keeps the closest.
 */
package Helpers.wet.swh;

import Database.ConnectionParameters;

import Helpers.standtype.StandTypeFactory;
import Helpers.wet.WetManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Stand;

public class FinalWETswh implements WetManager {

    /**
     * Returned when no WET could be found for a stand whose bt is 0.
     */
    public final static int WET_NO_SITE_NO_BT = 42;

    StandTypeFactory stfx;
    Connection readCon;
    WETswhList wetsList;
    HashMap<Integer, StandortSWH[][]> wets;
    DefWETswh defWet;
    DKeyWETswh dKeyWet;
    private final ConnectionParameters cp;

    public FinalWETswh(ConnectionParameters cp, Connection readCon) {

        this.cp = cp;
        this.readCon = readCon;
        stfx = new StandTypeFactory();
        wetsList = new WETswhList();
        // fillArrayList returns its own wets field, so wets and wetsList.wets are the same map;
        // keys are region numbers, and a matrix is indexed [row - 1][column - 1].
        wets = wetsList.fillArrayList(cp);
        defWet = new DefWETswh();
        dKeyWet = new DKeyWETswh();

    }
    
    /**
     * Assigns the correct WET (WaldEinheitsTyp) to a stand
     * @param st Stand
     * @return the determined WET
     */
    @Override
    public int assignWET(Stand st) {
        // Stays -1 when standort has no row for the stand or the query fails, and that value is
        // returned.
        int wet = -1;

        String sql1 = "SELECT  standort.zeile, standort.spalte, standort.wbregion FROM standort "
                + "WHERE standort.id = ?;";
        int spalte = -1;
        int zeile = -1;
        int wbr = -1;

        try (PreparedStatement stmt = readCon.prepareStatement(sql1)) {
            stmt.setString(1, st.standname);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                zeile = rs.getInt("zeile");
                spalte = rs.getInt("spalte");
                wbr = rs.getInt("wbregion");
                // A zero row, column or region marks a stand without site data and yields WET 0.
                if (zeile == 0 || spalte == 0 || wbr == 0) {
                    wet = 0;
                } else {
                    // For bt from 70 to 79 the WET is drawn uniformly from the cell's list and
                    // returned at once, skipping the log line and the bt-0 handling below.
                    // Math.random() times the size, cast to int, gives an index from 0 to size -
                    // 1.
                    if (st.bt >= 70 && st.bt < 80) {
                        StandortSWH[][] sr = wets.get(wbr);
                        if (sr == null) {
                            System.err.println("wbr " + wbr + " not supported in " + cp.db + "! WET is 0!");
                            return 0;
                        }
                        ArrayList<Integer> ersatzWets = sr[zeile - 1][spalte - 1].allewet;
                        if (ersatzWets.isEmpty()) {
                            return 0;
                        } else {
                            return ersatzWets.get((int) (Math.random() * ersatzWets.size()));
                        }
                    } else {
                        wet = getFinalWET(zeile, spalte, wbr, st);
                    }
                }
            } else {
                System.out.println("Keine Daten in Tabelle Standort!");
            }
            
            System.out.println("Standname: " + st.standname + "   WET: " + wet);
        } catch (SQLException ex) {
            Logger.getLogger(FinalWETswh.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        // Only runs when a standort row with a site cell was read, since all three values start at -1.
        if (wet == 0 && st.bt == 0 && wbr > 0 && zeile > 0 && spalte > 0) {
            StandortSWH[][] s = wetsList.wets.get(wbr);
            if (s != null && s[zeile - 1][spalte - 1].allewet.size() > 0) {
                wet = s[zeile - 1][spalte - 1].allewet.get(0);
            }

        }
        // A bt-0 stand still without a WET gets WET_NO_SITE_NO_BT, which covers a zero row, column
        // or region.
        if (wet == 0 && st.bt == 0) {
            wet = WET_NO_SITE_NO_BT;
        }
        
        return wet;

    }

    /**
     * Works on the clone for the crown-area shares. Returns 0 when the region is unknown or the
     * cell is empty, -1 when no allowed WET has a weight table, and otherwise the WET with the
     * smallest angle, with ties drawn at random.
     */
    private int getFinalWET(int zeile, int spalte, int wbr, Stand st) {
        Stand stneu = st.clone();
        double sumCSA = 0;

        // Crown area of a living tree (out < 0) is fac × π × (cw / 2)²; a tree with cw 4 and fac 2
        // adds 2 × π × 4 ≈ 25.1 to the stand total.
        for (int i = 0; i < stneu.ntrees; i++) {
            if (stneu.tr[i].out < 0) {
                sumCSA += stneu.tr[i].fac * Math.PI * Math.pow(stneu.tr[i].cw / 2.0, 2);
            }
        }

        for (int i = 0; i < stneu.nspecies; i++) {
            stneu.sp[i].percCSA = 0;
            for (int j = 0; j < stneu.ntrees; j++) {
                if (stneu.tr[j].code == stneu.sp[i].code && stneu.tr[j].out < 0) {
                    stneu.sp[i].percCSA += stneu.tr[j].fac * Math.PI * Math.pow(stneu.tr[j].cw / 2.0, 2);
                }
            }
            // Turns each species' sum into a percentage of the total; with no living crown area
            // every share is 0, which later makes every angle NaN.
            if (sumCSA > 0 && stneu.sp[i].percCSA > 0) {
                stneu.sp[i].percCSA = 100 * stneu.sp[i].percCSA / sumCSA;
            } else {
                stneu.sp[i].percCSA = 0;
            }
        }

        int[] STspecies = stfx.getSpeciesArray(stneu);
        int finalWET = -1;
        ArrayList<Integer> bestWET = new ArrayList<>();
        ArrayList<Integer> dimension = new ArrayList<>();

        ArrayList<Double> referenz;
        ArrayList<Double> bestand = new ArrayList<>();

        double winkel;
        double bestAngle = 1000;
        int anzahl; //Anzahl der erlaubten Wälder für schon feststehenden Zeile/Spalte

        int wet;
        int wetx;
        double tempCSA;

        StandortSWH[][] s = wets.get(wbr);
        if (s == null) {
            System.err.println("wbr " + wbr + " not supported in " + cp.db + "! WET is 0!");
            return 0;
        }
        anzahl = s[zeile - 1][spalte - 1].allewet.size();
        if (anzahl == 0) {
            finalWET = 0;
        }

        if (anzahl > 0) {
            for (int h = 0; h < anzahl; h++) {
                //Dimension des Vektorraumes bestimmen

                wet = s[zeile - 1][spalte - 1].allewet.get(h);
                // Every code of every allowed WET's list becomes one axis, kept once in first-seen
                // order.
                String wetBArten = defWet.wetMap.get(wet);
                if (wetBArten == null) {
                    System.err.println(wet + " not defined");
                    continue;
                }
                String[] stWetArray = wetBArten.split(",");
                int[] wetArray = new int[stWetArray.length];

                //Bestimmung der Dimensionen des Vektorraumes: jede Baumart, die zu irgendeinem WET gehört, hat ihre eigene Dimension
                for (int i = 0; i < stWetArray.length; i++) {
                    wetArray[i] = Integer.parseInt(stWetArray[i]);
                    if (!dimension.contains(wetArray[i])) {
                        dimension.add(wetArray[i]);
                    }
                }
            }//ende for h    
            //Vektor des bestehenden Bestands bestimmen
            for (int j = 0; j < STspecies.length; j++) {
                // Stand species that no allowed WET lists get their own axis too. Such an axis
                // adds only to the stand's norm, which is the same for every WET in this call, so
                // it lowers all cosines by the same factor and does not change which WET wins.
                if (STspecies[j] > 0 && !dimension.contains(STspecies[j])) {
                    dimension.add(STspecies[j]);
                }
            }

            // The stand vector holds each axis' crown-area share as a fraction; a species coded
            // 110 is added to axis 111.
            for (int i = 0; i < dimension.size(); i++) {
                bestand.add(i, 0.);
                for (int k = 0; k < stneu.nspecies; k++) {
                    //Prozentbedeckungen werden an die vorher schon gefilterten Bäume im Vektorraum übergeben
                    if (dimension.get(i) == stneu.sp[k].code
                            || (dimension.get(i) == 111 && stneu.sp[k].code == 110)) {
                        double vorher = bestand.remove(i);
                        bestand.add(i, vorher + stneu.sp[k].percCSA / 100.);
                    }
                }
            }//for i
            //Referenzvektoren anlegen
            for (int g = 0; g < anzahl; g++) {
                referenz = new ArrayList<>();
                wetx = s[zeile - 1][spalte - 1].allewet.get(g);
                if (dKeyWet.wetCsaMap.get(wetx) == null) {
                    System.err.println(wetx + " not defined!");
                    continue;
                }
                // The reference vector takes the WET's weight on each axis, or 0 where its table
                // has no entry.
                for (int b = 0; b < dimension.size(); b++) {
                    tempCSA = 0;
                    if (dKeyWet.wetCsaMap.get(wetx).containsKey(dimension.get(b))) {
                        tempCSA = dKeyWet.wetCsaMap.get(wetx).get(dimension.get(b));
                    }
                    referenz.add(b, tempCSA);
                }
                double dotProduct = 0;//Skalarprodukt
                double refNormSq = 0;
                double bestNormSq = 0;

                for (int i = 0; i < dimension.size(); i++) {
                    dotProduct += referenz.get(i) * bestand.get(i);
                    refNormSq += referenz.get(i) * referenz.get(i);
                    bestNormSq += bestand.get(i) * bestand.get(i);
                }
                // acos of the cosine similarity gives an angle between 0 and π, so the starting
                // bestAngle of 1000 is beaten by the first finite angle.
                winkel = Math.acos(dotProduct / (Math.sqrt(refNormSq) * Math.sqrt(bestNormSq)));
                // Equal angles are collected, and a smaller one clears the list. A zero stand
                // vector makes the cosine 0/0, so every angle is NaN and every compared WET is
                // collected, leaving the draw below random among them.
                if (winkel == bestAngle) {
                    bestWET.add(wetx);
                } else if (winkel < bestAngle) {
                    bestAngle = winkel;
                    bestWET = new ArrayList<Integer>();
                    bestWET.add(wetx);
                } else if(Double.isNaN(winkel)){
                    bestWET.add(wetx);
                }
            }//for g

            if (bestWET.size() == 1) {
                finalWET = bestWET.get(0);
            } else if (bestWET.size() > 1) {
                finalWET = bestWET.get((int) (Math.random() * bestWET.size()));
            }
        }//if anzahl>0

        return finalWET;

    }

}
