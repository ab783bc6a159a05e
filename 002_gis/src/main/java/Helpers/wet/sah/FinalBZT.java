package Helpers.wet.sah;

import Database.ConnectionParameters;

import Helpers.standtype.StandTypeFactory;
import Helpers.wet.WetManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import treegross.base.Stand;

/**
 * Assigns a WET (BZT) number to a stand from its standort row and its crown-area species shares.
 * Results: -1 if no standort row matches or the query throws SQLException, 0 if site data is
 * incomplete and bt is not 0, and WET_NO_SITE_NO_BT if the result would be 0 and bt is 0.
 */
public class FinalBZT implements WetManager {

    /**
     * Waldentwicklungstyp, der ausgewählt wird,
     * wenn der tatsächliche Waldentwicklungstyp des bewirtschafteten Standes nicht gefüllt ist,
     * die standortsbezogenen Daten (gruppe, fgr_schlüssel etc.) nicht gefüllt sind
     * und keine naturnahen BZT's ausgewählt werden konnten
     */
    public static final int WET_NO_SITE_NO_BT = 41;

    //  Variables //

    StandTypeFactory standTypeFactory;

    Connection readCon;

    private final ConnectionParameters cp;

    BZTList bztList;

    HashMap<Integer, ArrayList<StandortBZT[]>> bzts;

    DefBZT defBzt;

    DKeyBZT dKeyBzt;

    // Methods //

    // Constructor:

    public FinalBZT(ConnectionParameters cp, Connection readCon) {
        this.cp = cp;
        this.readCon = readCon;
        this.standTypeFactory = new StandTypeFactory();
        this.bztList = new BZTList();
        // The site tables are read once here, and getFinalBZT uses this map for every stand this
        // instance handles.
        bzts = bztList.fillArrayList(cp);
        defBzt = new DefBZT();
        dKeyBzt = new DKeyBZT();
    }

    /* assignWET ruft für das ausgewählte Stand den Standort ab und ruft bei gefüllten Standortvariablen getFinalBZT auf,
     * welche die für den Stand gültige Waldentwicklungstyp Nummer ermittelt
     * Parameter: st = Stand
     * return: bzt = parent WET
     */
    @Override
    public int assignWET(Stand st) {

        // -1 survives to the return only if no standort row is found or an SQLException occurs,
        // because both later fallbacks require bzt == 0.
        int bzt = -1;
        String sql1 = "SELECT  standort.st_region, standort.klimast, standort.fgr_schluessel, gruppe FROM standort "
                + "WHERE standort.id = ?;";

        int gruppe = 0;
        int fgr_schluessel = 0;
        int klimast = 0;
        int stregion = 0;
        int klimastufe = 0;

        try (PreparedStatement stmt = readCon.prepareStatement(sql1)) {
            stmt.setString(1, st.standname);

            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                stregion = rs.getInt("st_region");
                klimast = rs.getInt("klimast");
                fgr_schluessel = rs.getInt("fgr_schluessel");
                gruppe = rs.getInt("gruppe");

                //Die eingelesenen Werte werden daraufhin untersucht, ob sie leer (0) sind

                if(stregion == 0 || klimast == 0 || fgr_schluessel == 0 || gruppe == 0){
                    // If any of these values is 0, bzt = 0 is set
                    bzt = 0;
                } else {
                    // Stands with bt from 70 to 79 in region 1 skip the angle matching and both
                    // fallbacks. One BZT is drawn at random from the first non-empty list, in the
                    // order stgerecht, nat_stgerecht, naturnah.
                    if(st.bt >= 70 && st.bt < 80 && stregion == 1) {
                        // select a replacement BZT for this site:
                        // stgerecht first, then nat_stgerecht, then naturnah
                        ArrayList<Integer> ersatzBZT = new ArrayList<>(bztList.bzts.get(stregion-1).get(klimast-1)[fgr_schluessel -1].stgerecht);

                        if (ersatzBZT.isEmpty()) { ersatzBZT.addAll(bztList.bzts.get(stregion-1).get(klimast-1)[fgr_schluessel-1].nat_stgerecht); }

                        if (ersatzBZT.isEmpty()) { ersatzBZT.addAll(bztList.bzts.get(stregion-1).get(klimast-1)[fgr_schluessel-1].naturnah); }

                        if(ersatzBZT == null || ersatzBZT.isEmpty()){
                            // All three lists are empty. Since bt is at least 70 here, the
                            // WET_NO_SITE_NO_BT fallback is never reached.
                            return 0;
                        }

                        // The index lies in 0..size-1. For a list of 3 it is floor(r*3), so 0, 1
                        // or 2.
                        int randombzt = ersatzBZT.get((int)(Math.random() * ersatzBZT.size())); // Zufällige Auswahl eines BZT's aus der Liste
                        return randombzt;

                    }

                    // Wenn alle Werte vorliegen,
                    // holt sich getFinalBZT die passende parent-WET mithilfe der eingelesenen Standortgegebenheiten

                    // Klimastufe je nach Region und Klimastufe des Standorts setzen
                    klimastufe = 0;

                    // Region 1
                    if (stregion == 1 && klimast == 1) {klimastufe = 0;}
                    // Maps the region-specific klimast code to a 0-based row in the region's
                    // table. For example, region 3 with klimast 10 gives row 5.
                    if (stregion == 1 && klimast == 2) {klimastufe = 1;}
                    if (stregion == 1 && klimast == 3) {klimastufe = 2;}

                    // Region 2
                    if (stregion == 2 && klimast == 4) {klimastufe = 0;}
                    if (stregion == 2 && klimast == 5) {klimastufe = 1;}
                    if (stregion == 2 && klimast == 6) {klimastufe = 2;}
                    if (stregion == 2 && klimast == 7) {klimastufe = 3;}
                    if (stregion == 2 && klimast == 8) {klimastufe = 4;}

                    // Region 3
                    if (stregion == 3 && klimast == 4) {klimastufe = 0;}
                    if (stregion == 3 && klimast == 5) {klimastufe = 1;}
                    if (stregion == 3 && klimast == 6) {klimastufe = 2;}
                    if (stregion == 3 && klimast == 7) {klimastufe = 3;}
                    // Region 3 has no klimast 8. Any pair not listed here keeps klimastufe 0 and
                    // reads the region's first row.
                    if (stregion == 3 && klimast == 9) {klimastufe = 4;}
                    if (stregion == 3 && klimast == 10) {klimastufe = 5;}
                    if (stregion == 3 && klimast == 11) {klimastufe = 6;}
                    if (stregion == 3 && klimast == 12) {klimastufe = 7;}
                    if (stregion == 3 && klimast == 13) {klimastufe = 8;}

                    // Only reached when all four site values are non-zero.
                    bzt = this.getFinalBZT(stregion, klimastufe, fgr_schluessel, gruppe, st);
                }
            } else {
                System.out.println("Keine Daten in Tabelle Standort!");

                // bzt stays -1

            }

            System.out.println("Standname: " + st.standname + "   BZT: " + bzt);

        } catch (SQLException e) {
            // A failed query leaves bzt at -1, and -1 is returned unchanged.
            e.printStackTrace();
        }

        // Reached when the site data is complete but getFinalBZT returned 0, for example for a
        // gruppe other than 1 or 2, or for a region missing from the table.
        if (bzt == 0 && st.bt == 0 && stregion != 0 && klimast != 0 && fgr_schluessel != 0 && gruppe != 0 ) {
            // getFinalBZT did not select a parent WET for a site with existing site-related data
            // and a stand Bt that is 0

            // read naturnah bzt's according to this site
            StandortBZT[] bztRow = (bztList.bzts.get(stregion-1).get(klimastufe))
            ;

            // if there are naturnah BZTs, take the first one
            if (bztRow[fgr_schluessel-1].naturnah.size() > 0) {

                bzt = bztRow[fgr_schluessel-1].naturnah.get(0);

            }

            // otherwise
            else { bzt = WET_NO_SITE_NO_BT;
            }
        }

        // if Bt is 0 and no parent WET was selected
        // regardless whether and which stand type is specified
        if (bzt == 0 && st.bt == 0) {
            // This also covers incomplete site data, where bzt was set to 0 before matching,
            // whatever stand type is given.
            bzt = WET_NO_SITE_NO_BT;
        }

        return bzt;

    }

    //*********************************************************************************************************************************

    // getFinalBZT:

    /* Ermittelt die Wald-Entwicklungs-Typen-Nr, deren Baumartenanteile dem aktuellen
     * Bestand am ähnlichsten sind
     */

    private int getFinalBZT(int stregion, int klimastufe, int fgr_schluessel, int gruppe, Stand st){
        // percCSA is written to the clone's species entries, not to those of st.
        Stand stneu = st.clone(); //Klon des Standes wird benötigt um die individuellen CSA's pro Baumart zu berechnen

        // 1. Berechne die gesamte Kronenschirmfläche (CSA) des Standes:

        double sumCSA = 0.0; //Total stand crown surface area

        // Only trees with out < 0 count. Each adds fac * pi * (cw/2)^2. For example, cw 4 and fac
        // 2 give 2 * pi * 4 ≈ 25.13.
        for (int i = 0; i < stneu.ntrees; i++){
            if(stneu.tr[i].out < 0){
                sumCSA = sumCSA + (stneu.tr[i].fac * Math.PI * (Math.pow(stneu.tr[i].cw / 2.0,2)));
            }
        }


        // 2. Berechne den Anteil der CSA pro Baumart im Verhältnis zu der gesamten CSA des Standes (in %):

        for(int i = 0; i < stneu.nspecies; i++) {
            stneu.sp[i].percCSA = 0.0;

            for (int j = 0; j < stneu.ntrees; j++) {
                if (stneu.tr[j].code == stneu.sp[i].code && stneu.tr[j].out < 0) {
                    stneu.sp[i].percCSA = stneu.sp[i].percCSA + (stneu.tr[j].fac * Math.PI * (Math.pow(stneu.tr[j].cw / 2.0, 2)));
                }
            }
            // With no counted crown area, every share is 0. The stand vector is then all zeros,
            // every angle is NaN, no candidate is recorded and the method returns -1.
            if(sumCSA > 0.0 && stneu.sp[i].percCSA > 0.0) { stneu.sp[i].percCSA = (100 * stneu.sp[i].percCSA) / sumCSA; }
            else { stneu.sp[i].percCSA = 0.0; }
        }


        // 3. Baumarten des Standes:
        int[] STspecies = standTypeFactory.getSpeciesArray(stneu);

        // 4. Bestimmung des passenden Waldentwicklungstyps:
        // Initialisierungen:

        ArrayList<Integer> dimension1 = new ArrayList<>();
        ArrayList<Integer> dimension2 = new ArrayList<>();
        ArrayList<Integer> dimension3 = new ArrayList<>();
        ArrayList<Integer> bestWET1 = new ArrayList<>();
        ArrayList<Integer> bestWET2 = new ArrayList<>();
        ArrayList<Integer> bestWET3 = new ArrayList<>();

        ArrayList<Double> bestand1 = new ArrayList<>();
        ArrayList<Double> bestand2 = new ArrayList<>();
        ArrayList<Double> bestand3 = new ArrayList<>();

        // BZT-Tabellen der Region, je Klimastufe eine Zeile pro fgr_schluessel

        ArrayList<StandortBZT[]> regionBzts = bzts.get(stregion - 1);
        // A region index with no table returns 0, which assignWET may then replace by a fallback.
        if(regionBzts == null) {
            System.err.println("klimastufe " + klimastufe + " not supported in " + cp.db + "! WET is 0!");
            return 0;
        }
        // klimastufe is 0-based here, while fgr_schluessel is 1-based and is reduced by 1 below.
        StandortBZT[] klimaBzts = regionBzts.get(klimastufe);

        // Die Anzahl an BZTs für den gegebenen Standort (für naturnah, natürlich stgerecht und stgerecht):
        int anzahl_1 = klimaBzts[fgr_schluessel - 1].naturnah.size();
        int anzahl_2 = klimaBzts[fgr_schluessel - 1].nat_stgerecht.size();
        int anzahl_3 = klimaBzts[fgr_schluessel - 1].stgerecht.size();
        int finalBZT_ges = -1;

        // Startwert größer als jeder mögliche Winkel
        Double bestAngle_1 = 1000.0;
        Double bestAngle_2 = 1000.0;
        Double bestAngle_3 = 1000.0;

        // Wenn die Gruppe einen der Werten 1 oder 2 besitzt
        if (gruppe > 0 && gruppe < 3) {

            //Prüft naturnah
            if (anzahl_1 > 0) {

                // 1. Ermittelung der Baumarten-Dimensionalität (auch bei den BZT-Baumarten kommen mehrere Baumarten in einem BZT vor)---------------------------------------------------------------

                // lese alle Baumarten aus den BZTs raus und schreibe sie in eine Arrayliste
                for(int h = 0; h < anzahl_1; h++){

                    int bztNaturnah = klimaBzts[fgr_schluessel-1].naturnah.get(h);
                    // The bztMap value is a comma-separated list of species codes. A code that
                    // does not parse throws NumberFormatException, which assignWET does not catch.
                    String bztBArten = defBzt.bztMap.get(bztNaturnah);

                    String [] stBztArray = bztBArten.split(",");
                    int [] bztArray = new int[stBztArray.length];

                    // füge den Baumartendimensionswert hinzu um später nach dem besten passenden Winkel zu suchen
                    for(int i = 0; i < stBztArray.length; i++){
                        bztArray[i] = Integer.parseInt(stBztArray[i]);

                        //if not already contained
                        if(!dimension1.contains(bztArray[i])) {
                            // The dimension is the union of the species of all candidate BZTs and
                            // the stand, with each code kept once in first-seen order.
                            dimension1.add(bztArray[i]);
                        }
                    }
                }
                // Füge die Baumarten des Standes hinzu, sofern sie noch nicht enthalten sind
                for(int j = 0; j < STspecies.length; j++) {
                    // Species codes of 0 or less in the species array are ignored.
                    if (STspecies[j] > 0) {
                        if (!dimension1.contains(STspecies[j])) {
                            dimension1.add(STspecies[j]);
                        }
                    }
                }

                // 2. Berechne den Winkel als Maß für die Unterschiede zwischen den Baumartenanteilen des Bestandes
                // und den Baumartenanteilen einer BZT. ------------------------------------------------------------------------------

                // 3.1 Bestand:
                for (int i = 0; i < dimension1.size(); i++) {
                    // A 0.0 placeholder holds the slot for species absent from the stand. It is
                    // replaced by the stand's share as a fraction, because percCSA is stored as a
                    // percentage.
                    bestand1.add(i,0.0);
                    for (int k = 0; k < stneu.nspecies; k++) {
                        if (dimension1.get(i) == stneu.sp[k].code) {
                            bestand1.remove(i);
                            // Dividing by 100 does not change the angle, since the cosine is
                            // scale-invariant.
                            bestand1.add(i, stneu.sp[k].percCSA / 100);   // setze das Bestandsprozentwertvektor in Liste naturnah
                        }
                    }
                }

                // 3.2 Referenz:

                // setze das BZT-Referenzprozentwertvektor in Liste naturnah

                //baue einen Vektor für jede BZT auf
                for ( int g = 0; g < anzahl_1; g++ ) {

                    ArrayList<Double> referenz = new ArrayList<>();

                    // Waldentwicklungstypennummer aus der "bzt."-Liste
                    int bztNat = klimaBzts[fgr_schluessel-1].naturnah.get(g);

                    //Jede Zusammensetzung wird in einen Vektor über die Vereinigung
                    //der Baumarten beider Zusammensetzungen übertragen

                    //iteriere über verschiedene Größenanteile von Baumarten innerhalb eines BZT's
                    for (int refIdx = 0; refIdx < dimension1.size(); refIdx++) {
                        Double tempCSA = 0.0;
                        //bztCsaMap enthält die Baumarten und deren Größenanteil
                        if(dKeyBzt.bztCsaMap.get(bztNat).containsKey(dimension1.get(refIdx))){
                            tempCSA = dKeyBzt.bztCsaMap.get(bztNat).get(dimension1.get(refIdx));
                        }
                        referenz.add(refIdx, tempCSA);
                    }

                    double dotProduct = 0.0;
                    double refSquared = 0.0;
                    double bestandSquared = 0.0;

                    // Hier wird der Winkel berechnet
                    for (int i = 0; i < dimension1.size(); i++) {
                        dotProduct += referenz.get(i) * bestand1.get(i);
                        refSquared += referenz.get(i) * referenz.get(i);
                        bestandSquared += bestand1.get(i) * bestand1.get(i);
                    }
                    // The angle is between the reference and stand vectors. For example, stand
                    // (0.6, 0.4) against reference (1, 0) gives cos = 0.6/0.7211 = 0.832, so the
                    // angle is about 0.588 rad. An angle of 0 means identical proportions.
                    double angle_1 = Math.acos(dotProduct / (Math.sqrt(refSquared) * Math.sqrt(bestandSquared)));

                    //Winkel einer BZT-refcsa bestand größenVektor csa ist gleich dem bisherigen besten Winkel
                    if(angle_1 == bestAngle_1) {
                        bestWET1.add(bztNat);
                    }
                    //Winkel einer BZT-refcsa bestand größenVektor csa ist besser als der bisherige beste Winkel
                    if(angle_1 < bestAngle_1){
                        bestAngle_1 = angle_1;
                        bestWET1.clear();
                        bestWET1.add(bztNat);
                    }
                }

            }


            //Prüft naturnah, stegerecht
            if (anzahl_2 > 0) {

                // 1. Ermittelung der Baumarten-Dimensionalität (auch bei den BZT-Baumarten kommen mehrere Baumarten in einem BZT vor)----------------------------------------------------------------

                // lese alle Baumarten aus den BZTs raus und schreibe sie in eine Arrayliste
                for(int h = 0; h < anzahl_2; h++){

                    int bztNat_stgerecht =  klimaBzts[fgr_schluessel-1].nat_stgerecht.get(h);
                    String bztBArten = defBzt.bztMap.get(bztNat_stgerecht);

                    // Only logs. The split on the next line still needs a non-null value.
                    if(bztBArten == null ) System.err.println("NullPointerException for bzt " + bztNat_stgerecht);

                    String [] stBztArray = bztBArten.split(",");
                    int [] bztArray = new int[stBztArray.length];

                    // füge den Baumartendimensionswert hinzu um später nach dem besten passenden Winkel zu suchen
                    for(int i = 0; i < stBztArray.length; i++){
                        bztArray[i] = Integer.parseInt(stBztArray[i]);

                        //if not already contained
                        if(!dimension2.contains( bztArray[i])) {
                            dimension2.add(bztArray[i]);
                        }
                    }
                }
                // Füge die Baumarten des Standes hinzu, sofern sie noch nicht enthalten sind
                for(int j = 0; j < STspecies.length; j++) {
                    if (STspecies[j] > 0) {
                        if (!dimension2.contains(STspecies[j])) {
                            dimension2.add(STspecies[j]);
                        }
                    }
                }

                // 2. Berechne den Winkel als Maß für die Unterschiede zwischen den Baumartenanteilen des Bestandes
                // und den Baumartenanteilen einer BZT. ----------------------------------------------------------------------------

                // 3.1 Bestand:
                for (int i = 0; i < dimension2.size(); i++) {
                    bestand2.add(i,0.0);
                    for (int k = 0; k < stneu.nspecies; k++) {
                        if (dimension2.get(i) == stneu.sp[k].code) {
                            bestand2.remove(i);
                            bestand2.add(i, stneu.sp[k].percCSA / 100);
                        }
                    }
                }

                // 3.2 Referenz:

                // setze den BZT-Referenzprozentwert in Liste nat_stgerecht

                //baue einen Vektor für jede WET auf
                for ( int g = 0; g < anzahl_2; g++ ) {

                    ArrayList<Double> referenz = new ArrayList<>();

                    int bztNat_st = klimaBzts[fgr_schluessel-1].nat_stgerecht.get(g);

                    // to transform each composition to a vector,
                    // whose dimensionality corresponds to the union of
                    // tree species of both compositions:
                    for(int refIdx = 0; refIdx < dimension2.size(); refIdx++){
                        Double tempCSA = 0.0;
                        //bztCsaMap enthält die Baumarten und deren Größenanteil
                        if (dKeyBzt.bztCsaMap.get(bztNat_st).containsKey(dimension2.get(refIdx))){
                            tempCSA = dKeyBzt.bztCsaMap.get(bztNat_st).get(dimension2.get(refIdx));
                        }
                        referenz.add(refIdx, tempCSA);
                    }

                    double dotProduct = 0.0;
                    double refSquared = 0.0;
                    double bestandSquared = 0.0;

                    // Hier wird der Winkel berechnet
                    for (int i = 0; i < dimension2.size(); i++) {
                        dotProduct += referenz.get(i) * bestand2.get(i);
                        refSquared += referenz.get(i) * referenz.get(i);
                        bestandSquared += bestand2.get(i) * bestand2.get(i);
                    }

                    double angle_2 = Math.acos(dotProduct / (Math.sqrt(refSquared) * Math.sqrt(bestandSquared)));

                    if(angle_2 == bestAngle_2) {
                        bestWET2.add(bztNat_st);
                    }
                    if(angle_2 < bestAngle_2){
                        bestAngle_2 = angle_2;
                        bestWET2.clear();
                        bestWET2.add(bztNat_st);
                    }
                }
            }


            //Prüft stegerecht
            if (anzahl_3 > 0) {

                // 1. Ermittelung der Baumarten-Dimensionalität (auch bei den BZT-Baumarten kommen mehrere Baumarten in einem BZT vor)----------------------------------------------------------------

                // lese alle Baumarten aus den BZTs raus und schreibe sie in eine Arrayliste
                for(int h = 0; h < anzahl_3; h++){

                    int bztStgerecht = klimaBzts[fgr_schluessel-1].stgerecht.get(h);
                    String bztBArten = defBzt.bztMap.get(bztStgerecht);

                    String [] stBztArray = bztBArten.split(",");
                    int [] bztArray = new int[stBztArray.length];

                    // füge den Baumartendimensionswert hinzu um später nach dem besten passenden Winkel zu suchen
                    for(int i = 0; i < stBztArray.length; i++){
                        bztArray[i] = Integer.parseInt(stBztArray[i]);

                        //if not already contained
                        if(!dimension3.contains( bztArray[i])) {
                            dimension3.add(bztArray[i]);
                        }
                    }
                }
                // Füge die Baumarten des Standes hinzu, sofern sie noch nicht enthalten sind
                for(int j = 0; j < STspecies.length; j++) {
                    if (STspecies[j] > 0) {
                        if (!dimension3.contains(STspecies[j])) {
                            dimension3.add(STspecies[j]);
                        }
                    }
                }

                // 2. Berechne den Winkel als Maß für die Unterschiede zwischen den Baumartenanteilen des Bestandes
                // und den Baumartenanteilen einer BZT. -----------------------------------------------------------------------------

                // 3.1 Bestand:
                for (int i = 0; i < dimension3.size(); i++) {
                    bestand3.add(i,0.0);
                    for (int k = 0; k < stneu.nspecies; k++) {
                        if (dimension3.get(i) == stneu.sp[k].code) {
                            bestand3.remove(i);
                            bestand3.add(i, stneu.sp[k].percCSA / 100);
                        }
                    }
                }

                // 3.2 Referenz:

                // setze den BZT-Referenzprozentwert in Liste stegerecht

                //baue einen Vektor für jede WET auf
                for ( int g = 0; g < anzahl_3; g++ ) {

                    ArrayList<Double> referenz = new ArrayList<>();

                    int bztSt = klimaBzts[fgr_schluessel-1].stgerecht.get(g);

                    // to transform each composition to a vector,
                    // whose dimensionality corresponds to the union of
                    // tree species of both compositions:
                    for(int refIdx = 0; refIdx < dimension3.size(); refIdx++){
                        Double tempCSA = 0.0;
                        //bztCsaMap enthält die Baumarten und deren Größenanteil
                        if (dKeyBzt.bztCsaMap.get(bztSt).containsKey(dimension3.get(refIdx))){
                            tempCSA = dKeyBzt.bztCsaMap.get(bztSt).get(dimension3.get(refIdx));
                        }
                        referenz.add(refIdx, tempCSA);
                    }

                    double dotProduct = 0.0;
                    double refSquared = 0.0;
                    double bestandSquared = 0.0;

                    // Hier wird der Winkel berechnet
                    for (int i = 0; i < dimension3.size(); i++) {
                        dotProduct += referenz.get(i) * bestand3.get(i);
                        refSquared += referenz.get(i) * referenz.get(i);
                        bestandSquared += bestand3.get(i) * bestand3.get(i);
                    }

                    double angle_3 = Math.acos(dotProduct / (Math.sqrt(refSquared) * Math.sqrt(bestandSquared)));

                    if(angle_3 == bestAngle_3) {
                        bestWET3.add(bztSt);
                    }
                    if(angle_3 < bestAngle_3){
                        bestAngle_3 = angle_3;
                        bestWET3.clear();
                        bestWET3.add(bztSt);
                    }
                }

            }



            // Setze den finalBZT
            //////////////////////

            // Für Gruppe 1:
            if(gruppe == 1){

                // Gruppe 1 prefers naturnah: it wins ties with nat_stgerecht, and stgerecht
                // replaces the choice only with a strictly smaller angle.
                Double angle_gr1;

                if(bestAngle_2 < bestAngle_1){
                    angle_gr1 = bestAngle_2;

                    // Wenn es nur eine BZT mit dem besten Winkel gibt, ist diese der finale BZT
                    if(bestWET2.size() == 1){
                        finalBZT_ges = bestWET2.get(0);
                    }
                    // Wenn es mehrere solche BZTs gibt, wird zufällig eine der BZTs ausgewählt
                    else if(bestWET2.size() > 1){
                        // Draws an index in 0..size-1 among the tied BZTs.
                        finalBZT_ges = bestWET2.get((int)(Math.random() * bestWET2.size()));
                    }
                }

                // Sonst (bestAngle_1 <= bestAngle_2):
                else{
                    angle_gr1 = bestAngle_1;

                    // If this category had no valid angle, the list is empty and finalBZT_ges
                    // keeps its previous value, which may be -1.
                    if(bestWET1.size() == 1){
                        finalBZT_ges = bestWET1.get(0);
                    }
                    else if(bestWET1.size() > 1){
                        finalBZT_ges = bestWET1.get((int)(Math.random() * bestWET1.size()));
                    }
                }

                // The comparison is strict, so a tie with the current best keeps the earlier
                // category.
                if(bestAngle_3 < angle_gr1){
                    angle_gr1 = bestAngle_3;
                    if(bestWET3.size() == 1){
                        finalBZT_ges = bestWET3.get(0);
                    }
                    else if(bestWET3.size() > 1){
                        finalBZT_ges = bestWET3.get((int)(Math.random() * bestWET3.size()));
                    }
                }
            }
            // Für Gruppe 2:
            if(gruppe == 2){

                // Gruppe 2 prefers nat_stgerecht on ties with stgerecht, and naturnah replaces the
                // choice only with a strictly smaller angle.
                Double angle_gr2;

                if(bestAngle_3 < bestAngle_2){
                    angle_gr2 = bestAngle_3;

                    // Wenn es nur 1 BZT mit dem besten Winkel gibt, ist diese der finale BZT
                    if(bestWET3.size() == 1){
                        finalBZT_ges = bestWET3.get(0);
                    }
                    // Wenn es mehrere BZTs gibt, wird zufällig eine von ihnen ausgewählt
                    else if(bestWET3.size() > 1){
                        finalBZT_ges = bestWET3.get((int)(Math.random() * bestWET3.size()));
                    }
                }

                else{
                    angle_gr2 = bestAngle_2;

                    if(bestWET2.size() == 1){
                        finalBZT_ges = bestWET2.get(0);
                    }
                    else if(bestWET2.size() > 1){
                        finalBZT_ges = bestWET2.get((int)(Math.random() * bestWET2.size()));
                    }
                }

                // As in gruppe 1, an equal angle does not switch the category.
                if(bestAngle_1 < angle_gr2){
                    angle_gr2 = bestAngle_1;
                    if(bestWET1.size() == 1){
                        finalBZT_ges = bestWET1.get(0);
                    }
                    else if(bestWET1.size() > 1){
                        finalBZT_ges = bestWET1.get((int)(Math.random() * bestWET1.size()));
                    }
                }
            }
        }
        else { finalBZT_ges = 0; }


        // -1 here means no category produced a usable angle, for example because all three lists
        // were empty.
        return finalBZT_ges;
    }
}
