/*
 * Runs an interval-based two-layer treatment on a Stand. apply uses the stand's year and status to
 * decide whether an intervention is due. If it is, thinMW marks young standards to keep and cuts
 * the rest of the young and understory layer, harvestMW removes older trees age class by age class
 * while keeping a minimum crown area, and plant starts planting when cover is low. st.status holds
 * the start year and is set to -1 when the production period ends. The settings are public fields
 * with defaults, which initByFile can overwrite from a properties file.
 */
package Simulation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Corners;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.Tree;
import treegross.treatment.TreatmentElements2;

/**
 * Mittelwaldbehandlung
 */
public class MittelwaldTreatment {

    /**
     * Δt für Auslichtung und Neupflanzung
     */
    public int turnus = 19;
    /**
     * Produktionszeitraum des Oberstands
     */
    public int osProduktionszeitraum = 95;
    /**
     * Anzahl Lassreitel je ha
     */
    public int nLass0 = 200;
    /**
     * Baumzahl je Altersklasse nach Eingriff
     */
    public List<Integer> ntreesAklAfterCut = Arrays.asList(64, 32, 16, 8, 0); // -> pro ha 
    /**
     * Liste der Mittelwaldbaumarten der Oberschicht
     */
    public List<Integer> osSpecies = Arrays.asList(111,112,110,311,321,320,310,330,331,332,351,711);
    
    /**
     * Liste der Mittelwaldbaumarten der Unterschicht
     */
    public List<Integer> usSpecies = Arrays.asList(221,321,322,320,330,331,442,311,310,430,440);
    
    /**
     * Definition des Zielbestandes US und OS
     */
    public String targetMix = "322[1.0]";
    
    /**
     * Bonität des Zielbestandes US und OS
     */
    public String targetMixBon = "1.0";

    /**
     * Anteil Stockausschlag
     */
    public double stockAusschlagAnteil = 0.95;
    
    /**
     * Bestandesschlussvorgabe nach Eingriff OS
     */
    public double ueberschirmungNachCut = 2000.0;
    
    /**
     * Reads settings from f into instance, and returns at once when f or instance is null or f
     * does not exist. If loading fails, the error is printed and the empty Properties make every
     * key fall back to its default. A number that does not parse leaves its field unchanged. The
     * three lists and two strings are replaced with the parsed values or the defaults.
     */
    public static void initByFile(File f, MittelwaldTreatment instance){
        if (f == null || instance == null || !f.exists()) return;
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(f)) {
            p.load(in);
        } catch (IOException ex) {
            System.err.println("Error loading wp.properties: " + ex);
        }
        try {instance.turnus = Integer.parseInt(p.getProperty("mw.Turnus", "19"));}
        catch (NumberFormatException nfe) {}
        try {instance.osProduktionszeitraum = Integer.parseInt(p.getProperty("mw.Produktionszeitraum", "95"));} 
        catch (NumberFormatException nfe) {}
        try {instance.nLass0 = Integer.parseInt(p.getProperty("mw.AnzahlLassreitel", "200"));} 
        catch (NumberFormatException nfe) {}
        try {instance.ueberschirmungNachCut = Double.parseDouble(p.getProperty("mw.UeberschirmungNachEingriff", "2000"));} 
        catch (NumberFormatException nfe) {}
        try {instance.stockAusschlagAnteil = Double.parseDouble(p.getProperty("mw.AnteilStockausschlag", "0.95"));} 
        catch (NumberFormatException nfe) {}
        instance.ntreesAklAfterCut = makeListFromString(p.getProperty("mw.AnzahlBaeumeJeAKL", "64, 32, 16, 8, 0"));
        instance.osSpecies = makeListFromString(p.getProperty("mw.OberstandBaumarten", "111, 112, 110, 311,321,320,310,330,331,332,351,711"));
        instance.usSpecies = makeListFromString(p.getProperty("mw.UnterstandBaumarten", "221,321,322,320,330,331,442,311,310,430,440"));
        instance.targetMix = p.getProperty("mw.ZielBaumartenMix", "322[1.0]");
        instance.targetMixBon = p.getProperty("mw.ZielBaumartenBonitaet", "1");
        System.out.println(f.getAbsolutePath() + " parsed: " + instance.ueberschirmungNachCut);
    }
    
    /**
     * Strips all whitespace, splits on commas and keeps only tokens that parse as integers, so
     * "64, 32, x" gives [64, 32] and an empty string gives an empty list. An empty class list
     * makes harvestMW's age limit 0 and skips its class loop.
     */
    private static List<Integer> makeListFromString(String s){
        String[] sA = s.replaceAll("\\s", "").split(",");
        List<Integer> l = new ArrayList<Integer>(sA.length);
        for (String iS : sA) try {l.add(Integer.parseInt(iS));} catch (NumberFormatException e){}
        return l;
    }
    
    /**
     * Setzt das Startjahr der Behandlung
     */
    private void init(Stand st) {
        System.out.println("Mittelwald: Initialisierung im Jahr " + st.year);

        // Marks the start year in status. apply measures every interval from this year, so the
        // first call after init has diff 0 and triggers an intervention at once.
        st.status = st.year;
    }

    public void apply(Stand st) {
        // noch nicht initialisiert? dann ist status gleich dem Initialisierungsjahr, wird gleich dem aktuellen StandJahr gesetzt
        if (st.status <= 1) {
            init(st);
        }
        
        // Zielbestand (für zu plangenden Region) refreshen
        st.trule.plantingString = targetMix;
        System.out.println(st.trule.targetType + " -> " + st.trule.plantingString);
        
        // Eingriff nur bei Erreichen des Turnus
        int diff = st.year - st.status;
        System.out.println("Mittelwald: Diff " + diff);
        // With the default turnus of 19, interventions fall on diff 0, 19, 38 and so on; all other
        // years only refresh the planting mix.
        if (((double) diff % turnus) != 0.0) return;
        
        // Berechung starten
        System.out.println("Mittelwald: Turnus erreicht " + turnus + " im Jahr " + st.year);
        // thinMW runs first. Its random reordering of st.tr fixes the order in which harvestMW
        // later picks trees, and harvestMW skips the trees that thinMW marks out.
        thinMW(st);
        harvestMW(st);
        plant(st);

        // With the defaults, 95 = 5 × 19, so the period ends on the sixth intervention after the
        // start year.
        if (diff == osProduktionszeitraum) {
            //Behandlung beenden
            System.out.println("Mittelwald: Ende Produktionszeitraum im Jahr " + st.year);
            st.status =  - 1;
        }
    }


    /**
     * Plants only when the trule enables automatic planting and the cover from getDegreeOfCover is
     * below the trule's threshold. A new TreatmentElements2 is created on each call.
     */
    private void plant(Stand st) {
        TreatmentElements2 te = new TreatmentElements2();
        // call treatmentElements startPlanting if configure in trule!
        if (st.trule.autoPlanting) {
            if (te.getDegreeOfCover(0, st, false) < st.trule.degreeOfStockingToStartPlanting) {
                te.startPlanting(st);
            }
        }
    }


    /**
     * Selects standards (crop = true) in four passes over the randomly ordered trees, then removes
     * the young and understory layer. nLass is the target, counted in tree-factor units: for
     * example, 200 × size 0.5 gives 100.
     */
    private void thinMW(Stand st) {
        
        double nLass = nLass0 * st.size;

        ArrayList<Square> raster = makeRaster(st); // bezieht sich auf die Fläche
        
        double nSelectedLass = 0;
        // Shuffles the trees first, because the passes below pick trees in array order; this
        // spreads the chosen standards over the whole stand.
        sortByRandom(st);
        // Oberschicht-Bäume älter als 1 Turnusdauer je Rasterelement zählen
        treeloop: for (int i = 0; i < st.ntrees; i++) {
            // crop is cleared for every tree, including the skipped ones, so selections from the
            // previous interval do not carry over.
            st.tr[i].crop = false;
            if (st.tr[i].code >= 999  || st.tr[i].out != -1) continue;
            // Counts living trees older than one interval and younger than two (19 < age < 38 by
            // default) into the square they stand in. Each tree counts once, in the first matching
            // square.
            if (st.tr[i].age > turnus && st.tr[i].age < turnus * 2) {
                if (nSelectedLass < nLass) {
                    for (Square s : raster) {
                        if (s.containsTree(st.tr[i])) {
                            s.countOsTrees++;
                            continue treeloop;
                        }
                    }
                }
            }
        }
        
        // Oberschicht-Bäume zunächst für bestimmte Artgruppen
        treeloop: for (int i = 0; i < st.ntrees; i++) {
            // First pass: a living tree of an overstory species, at most one interval old, becomes
            // a standard when its square has no standard yet and fewer than four counted older
            // trees. Each chosen tree adds its fac to the total, and the pass stops once the
            // target is met.
            if (st.tr[i].code >= 999 || st.tr[i].out != -1) continue;
            if (st.tr[i].age <= turnus) {
                if (osSpecies.contains(st.tr[i].code)) {
                    if (nSelectedLass < nLass) {
                        for (Square s : raster) {
                            if (s.countUsTrees == 0 && s.countOsTrees < 4 && s.containsTree(st.tr[i])) {
                                nSelectedLass += st.tr[i].fac;
                                st.tr[i].crop = true;
                                s.countUsTrees++; // <- pro Raster nur ein Reitel für Verjüngung
                                continue treeloop;
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }

        // zweiter Durchgang für noch nicht gewählte Bäume der Artgruppen
        if (nSelectedLass < nLass) {
            // Repeats the same rule for trees not yet chosen, and runs only while the target is
            // still open.
            treeloop: for (int i = 0; i < st.ntrees; i++) {
                if (st.tr[i].code >= 999 || st.tr[i].out != -1) continue;
                if (st.tr[i].age <= turnus) {
                    if (st.tr[i].crop == false && osSpecies.contains(st.tr[i].code)) {
                        if (nSelectedLass < nLass) {
                            for (Square s : raster) {
                                if (s.countUsTrees == 0 && s.countOsTrees < 4 && s.containsTree(st.tr[i])) {
                                    nSelectedLass += st.tr[i].fac;
                                    st.tr[i].crop = true;
                                    s.countUsTrees++; // <- pro Raster nur ein Reitel für Verjüngung
                                    continue treeloop;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        // Oberschicht-Bäume zu Not auch von anderen Artgruppen
        if (nSelectedLass < nLass) {
            
            // Last resort: any unselected young tree of any species is taken in array order,
            // ignoring the raster, until the target is reached.
            for (int i = 0; i < st.ntrees; i++) {
                if (st.tr[i].code >= 999 || st.tr[i].out != -1) continue;
                if (st.tr[i].age <= turnus) {
                    if (st.tr[i].crop == false) {
                        if (nSelectedLass < nLass) {
                            nSelectedLass += st.tr[i].fac;
                            st.tr[i].crop = true;
                            
                        } else {
                            break;
                        }
                    }
                }
            }
        }
        // Unterschicht
        int ntrees = st.ntrees;
        // The loop bound is the tree count before sprouts are added, so trees appended by
        // addtreefac are not visited in this pass.
        for (int i = 0; i < ntrees; i++) {
            Tree t = st.tr[i];
            if (t.code >= 999  || t.out != -1) continue;
            // Standards are kept, and so are trees older than one interval whose species is not in
            // usSpecies. Understory species are cut at any age, and other young trees are cut
            // unless chosen.
            if ((t.age > turnus && !usSpecies.contains(t.code)) || t.crop) continue;
            
            // Trees with d below 7 are left standing.
            if (t.d < 7) continue;
            // Marks the tree as removed in this year with removal type 2. The later harvest passes
            // skip it because out is no longer -1.
            t.out = st.year;
            t.outtype = 2;
            try {
                // Stockausschlag
                if (usSpecies.contains(t.code)) {
                    // With the default share of 0.95, about 95 of every 100 cut understory trees
                    // get a sprout: a new tree of the same species at the same position, with the
                    // same si and fac.
                    if (st.random.nextUniform() < stockAusschlagAnteil) {
                        // nur Stockausschlag wenn Unterschicht Baumart ist
                        st.addtreefac(t.code, Integer.toString(st.ntrees + 1), 0, -1, 2.0, 2.0, 0.8,
                            1.0, t.si, t.x, t.y, t.z, 0, 0, 0, t.fac);
                    }
                }
            } catch (SpeciesNotDefinedException ex) {
                Logger.getLogger(MittelwaldTreatment.class.getName()).log(Level.SEVERE, "Mittelwald", ex);
                // An undefined species stops the whole understory pass; trees after it in array
                // order are neither cut nor sprouted.
                break;
            }
        }
        System.out.println("Mittelwald: Unterstand fertig.");
    }

    // Mittelwaldschirmung nach AKl-Nutzung:
    private void harvestMW(Stand st) {
        // Oberschirm-Bedingung
        double csaOsIst = 0;
        // Minimum crown area to keep: for example, 2000 × size 0.5 = 1000.
        double csaOsMin = ueberschirmungNachCut * st.size;
        
        for (int j = 0; j < st.ntrees; j++) {
            Tree t = st.tr[j];
            // Only living trees older than one interval with d of at least 7 are summed. Each adds
            // fac times the area of a circle of diameter cw.
            if (t.out != -1 || t.age <= turnus || t.d < 7 || t.code >= 999) continue;
            // Kronenschirmfläche aller Bäume älter als ein Turnus
            csaOsIst += (t.fac * ((Math.PI * ((t.cw*0.5) * (t.cw*0.5)))));
        }
        System.out.println("Mittelwald: Oberschichtnutzung: csa ist " + csaOsIst + " min: " + csaOsMin);
        // If the overstory already has less than the minimum, no overstory tree is removed in this
        // interval.
        if (csaOsIst < csaOsMin) return;
        
        // Upper age of the class list: 5 × 19 = 95 with the defaults.
        int ageMax = ntreesAklAfterCut.size() * turnus;
        // Vornutzung der Bäüme älter als AKL-Klassen
        for (int j = 0; j < st.ntrees; j++) {
            Tree t = st.tr[j];
            // Removes living trees above that age in array order until the crown area falls to the
            // minimum; this pass takes trees of any d.
            if (t.out != -1 || t.age <= ageMax || csaOsIst <= csaOsMin || t.code >= 999) continue;
            t.out = st.year;
            t.outtype = 3;
            // Kronenschirmfläche abzüglich entnommen
            csaOsIst -= (t.fac * ((Math.PI * ((t.cw*0.5) * (t.cw*0.5)))));
            // Stockausschlag
            if (usSpecies.contains(t.code)) {
                if (st.random.nextUniform() < stockAusschlagAnteil) {
                    try {
                        st.addtreefac(t.code, Integer.toString(st.ntrees + 1), 0, -1, 2.0, 2.0, 0.8,
                            1.0, t.si, t.x, t.y, t.z, 0, 0, 0, t.fac);
                    } catch (SpeciesNotDefinedException ex) {
                        Logger.getLogger(MittelwaldTreatment.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }
        }
        List<Integer> treesInAkl = new ArrayList<Integer>();
        // von der ältesten zur jüngsten Altersklasse
        int index = ntreesAklAfterCut.size() - 1;
        // Classes run from oldest to youngest. With the defaults, class 4 (ages above 76 up to 95)
        // is cut to 0 first, then class 3 (above 57 up to 76) to 8, and so on down to class 0
        // (ages 1 to 19) with 64; trees of age 0 fall in no class.
        for (int i = index; i >= 0; i--) {
            int ageMin = i * turnus;
            ageMax = (i + 1) * turnus;

            // Bäume der Altersklasse sammeln
            treesInAkl.clear();
            for (int j = 0; j < st.ntrees; j++) {
                Tree t = st.tr[j];
                if (t.out == -1 && t.age > ageMin && t.age <= ageMax && t.code < 999) {
                    treesInAkl.add(j);
                }
            }
            // The target count is scaled to the stand size and rounded: for example, 16 × 0.5 = 8.
            int targetN = (int) Math.round(ntreesAklAfterCut.get(i) * st.size);
            System.out.println("Mittelwald: Oberschichtnutzung minage " + ageMin + " maxage " + ageMax + " soll Anzahl " + targetN + " ist Anzahl " + treesInAkl.size());
            // Removes trees from the head of the class list, which follows the shuffled array
            // order. It stops when the class is down to its target or the crown area reaches the
            // minimum.
            while (treesInAkl.size() > 0 && treesInAkl.size() > targetN && csaOsIst > csaOsMin) {
                Tree t = st.tr[treesInAkl.get(0)]; // liste wegen Reihenfolge
                t.out = st.year;
                t.outtype = 3;
                // Kronenschirmfläche abzüglich entnommen
                csaOsIst -= (t.fac * ((Math.PI * ((t.cw*0.5) * (t.cw*0.5)))));
                treesInAkl.remove(0);
                if (usSpecies.contains(t.code)) {
                    if (st.random.nextUniform() < stockAusschlagAnteil) {
                        // stockausschlag..
                        try {
                            st.addtreefac(t.code, Integer.toString(st.ntrees + 1), 0, -1, 2.0, 2.0, 0.8,
                                1.0, t.si, t.x, t.y, t.z, 0, 0, 0, t.fac);
                        } catch (SpeciesNotDefinedException ex) {
                            Logger.getLogger(MittelwaldTreatment.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                }
            }
            // Reaching the minimum ends the harvest, and the younger classes are left as they are.
            if (csaOsIst <= csaOsMin) {
                System.out.println("Mittelwald: Oberschichtnutzung: csa Limit erreicht! csa ist: " + csaOsIst + " min: " + csaOsMin);
                break;
            }
        }
        System.out.println("Mittelwald: Oberschichtnutzung: Ende: csa ist: " + csaOsIst + " min: " + csaOsMin);
        System.out.println("harvest mw end");
    }

    /**
     * Swaps each pair i < j with a chance of one half, which takes about ntrees²/2 random draws.
     * Slot ntrees + 1 of st.tr is used as the swap buffer, so the array needs room beyond the live
     * trees.
     */
    private void sortByRandom(Stand st) {
        // nach zufall sortieren um outtype = 2 auch im hinteren Bestand zu haben
        for (int i = 0; i < st.ntrees - 1; i++) {
            for (int j = i + 1; j < st.ntrees; j++) {
                if (st.random.nextUniform() > 0.5) {
                    st.tr[st.ntrees + 1] = st.tr[i];
                    st.tr[i] = st.tr[j]; 
                    st.tr[j] = st.tr[st.ntrees + 1];
                }
            }
        }
    }

    /**
     * Flächenraster nutzen, um Auslichtungen gleichmäßig über die Fläche zu
     * verteilen ist noch eine Annäherung
     *
     * @param st Standobjekt
     * @return Liste mit quadratischen Teilflächen de Arbeit
     */
    private ArrayList<Square> makeRaster(Stand st) {
        ArrayList<Square> result = new ArrayList<Square>();
        Corners[] cs = st.cpnt;
        
        // Each square's area is 10000·size / (nLass0·size), so the size cancels: nLass0 = 200
        // gives 50 per square and a width of about 7.07.
        double nCTrees = nLass0 * st.size;
        // quadratisches Raster-Elemente, eines je Lassreitel
        double squareSize = ((st.size * 10000.0) / nCTrees);
        double squareWidth = Math.sqrt(squareSize);
        
        double minY = Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        // The grid covers the bounding box of the stand's corner points, so squares outside the
        // stand outline are still created.
        for (int i = 0; i < st.ncpnt; i++) {
            Corners c = cs[i];
            if (c.x > maxX) {
                maxX = c.x;
            }
            if (c.y > maxY) {
                maxY = c.y;
            }
            if (c.x < minX) {
                minX = c.x;
            }
            if (c.y < minY) {
                minY = c.y;
            }
        }
        // Rounding up makes the grid cover the whole box: for example, a box 80 wide with a square
        // width of 7.07 gets 12 columns.
        int nrows = (int) Math.ceil((maxY - minY) / squareWidth);
        int ncols = (int) Math.ceil((maxX - minX) / squareWidth);
        for (int y = 0; y < nrows; y++) {
            for (int x = 0; x < ncols; x++) {
                // Squares are added row by row from the lower-left corner, and thinMW tests them
                // in that order.
                result.add(new Square(minX + (x * squareWidth), minY + (y * squareWidth), squareWidth));
            }
        }
        System.out.println("square width " + squareWidth + " " + result.size());
        return result;
    }

    /**
     * Rasterelement
     */
    private class Square {

        public double minX, minY, width;
        /**
         * Counters per raster: countUsTrees counts the standards chosen in the square, and
         * countOsTrees counts the older trees found there. A new raster is built on each call, so
         * both start at zero.
         */
        public int countUsTrees = 0, countOsTrees = 0;

        public Square(double x, double y, double w) {
            minX = x;
            minY = y;
            width = w;
        }
        
        public boolean containsTree(Tree t) {
            // Both edges are inclusive, so a tree on a shared edge matches the first listed
            // square.
            return t.x >= minX && t.y >= minY && t.x <= minX + width && t.y <= minY + width;
        }
    }
}
