/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * A forest stand: its trees, corner points, species summaries and stand values. Sizes are in
 * hectares, diameters in cm, heights in m, volumes in m³; per-hectare values divide by size. */
package treegross.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class Stand implements Cloneable {

    public int maxStandTrees = 7500;
    public Tree[] tr = new Tree[maxStandTrees];
    public int ntrees;

    public Species[] sp = new Species[200];
    public int nspecies;

    /** corner points; the entries past ncpnt are empty corner points */
    public Corners[] cpnt = corners(new Corners[0], 200);
    public int ncpnt;

    public String standname = "";
    /** size in hectares */
    public double size;
    public int year;
    public String modelRegion = "default";
    /** stand type */
    public int bt;
    public int status;
    /** values the callers keep with the stand (diameter/exceeding parameters, water) */
    public double pd, ed, water;
    public double rechtswert_m, hochwert_m, hoehe_uNN_m;
    public boolean debug;
    public int nRegeneration;

    /** basal area per hectare (m²) and top height (m) of the living trees, set by descspecies() */
    public double bha, h100;
    /** sum over the living trees of their basal area per hectare divided by their species' maximum basal area */
    public double degreeOfDensity;

    public StandTreatmentRule trule = new StandTreatmentRule();
    public StandRandom random = new StandRandom();

    private SpeciesDefMap sdm;

    public void setSDM(SpeciesDefMap sdm) {
        this.sdm = sdm;
    }

    public SpeciesDefMap getSDM() {
        return sdm;
    }

    public void setModelRegion(String modelRegion) {
        this.modelRegion = modelRegion;
    }

    public void addName(String name) {
        standname = name;
    }

    public void addsize(double size) {
        this.size = size;
    }

    public void addYear(int year) {
        this.year = year;
    }

    public void addcornerpoint(String no, double x, double y, double z) {
        if (ncpnt == cpnt.length) {
            cpnt = corners(cpnt, 2 * ncpnt);
        }
        cpnt[ncpnt++] = new Corners(no, x, y, z);
    }

    /** a copy of c of length n, filled up with empty corner points */
    private static Corners[] corners(Corners[] c, int n) {
        Corners[] r = Arrays.copyOf(c, n);
        for (int i = c.length; i < n; i++) {
            r[i] = new Corners();
        }
        return r;
    }

    /** adds a tree standing for one tree per stand */
    public void addtree(int code, String no, int age, int out, double d, double h, double cb, double cw,
            double si, double x, double y, double z, int crop, int tempcrop, int habitat) throws SpeciesNotDefinedException {
        addtreefac(code, no, age, out, d, h, cb, cw, si, x, y, z, crop, tempcrop, habitat, 1.0);
    }

    /** adds a tree standing for fac trees; crop, tempcrop and habitat are 1 for yes */
    public void addtreefac(int code, String no, int age, int out, double d, double h, double cb, double cw,
            double si, double x, double y, double z, int crop, int tempcrop, int habitat, double fac) throws SpeciesNotDefinedException {
        if (ntrees >= tr.length) {
            throw new IllegalStateException("stand " + standname + ": tree array is full (" + tr.length + ")");
        }
        Tree t = new Tree();
        t.code = code;
        t.sp = speciesOf(code);
        t.st = this;
        t.no = no;
        t.age = age;
        t.out = out;
        t.d = d;
        t.h = h;
        t.cb = cb;
        t.cw = cw;
        t.si = si;
        t.x = x;
        t.y = y;
        t.z = z;
        t.crop = crop == 1;
        t.tempcrop = tempcrop == 1;
        t.habitat = habitat == 1;
        t.fac = fac;
        if (t.d > 0 && t.h > 0) {
            t.v = t.calculateVolume();
        }
        tr[ntrees++] = t;
    }

    /** the stand's species entry for code, made when the settings define that code */
    private Species speciesOf(int code) throws SpeciesNotDefinedException {
        for (int i = 0; i < nspecies; i++) {
            if (sp[i].code == code) {
                return sp[i];
            }
        }
        SpeciesDef def = sdm == null ? null : sdm.getByCode(code);
        if (def == null) {
            throw new SpeciesNotDefinedException(code);
        }
        Species s = new Species();
        s.code = code;
        s.spDef = def;
        s.trule.targetDiameter = def.targetDiameter;
        sp[nspecies++] = s;
        return s;
    }

    /** sorts the trees by diameter, thickest first */
    public void sortbyd() {
        Arrays.sort(tr, 0, ntrees, Comparator.comparingDouble((Tree t) -> t.d).reversed());
    }

    /** sorts the trees by height, tallest first */
    public void sortbyh() {
        Arrays.sort(tr, 0, ntrees, Comparator.comparingDouble((Tree t) -> t.h).reversed());
    }

    /** sorts the trees by their number (numerically where it is a number) */
    public void sortbyNo() {
        Arrays.sort(tr, 0, ntrees, (a, b) -> {
            Double na = number(a.no), nb = number(b.no);
            if (na != null && nb != null) {
                return Double.compare(na, nb);
            }
            return na != null ? -1 : nb != null ? 1 : a.no.compareTo(b.no);
        });
    }

    private static Double number(String s) {
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Fills what the trees lack: species dg and hg come first from the trees with measured
     * heights, so the height curve can use them; then each tree's missing values; then the
     * species summaries.
     */
    public void missingData() {
        descspecies();
        for (int i = 0; i < ntrees; i++) {
            tr[i].setMissingData();
        }
        descspecies();
    }

    /**
     * Computes the species summaries from the living trees (out < 0), orders the species by
     * code, drops species without trees and sets bha, h100 and degreeOfDensity of the stand.
     * Trees without height do not count for hg and h100.
     */
    public void descspecies() {
        List<Species> keep = new ArrayList<>();
        for (int s = 0; s < nspecies; s++) {
            for (int i = 0; i < ntrees; i++) {
                if (tr[i].sp == sp[s]) {
                    keep.add(sp[s]);
                    break;
                }
            }
        }
        keep.sort(Comparator.comparingInt((Species s) -> s.code));
        Arrays.fill(sp, null);
        nspecies = keep.size();
        double sumCSA = 0;
        for (int s = 0; s < nspecies; s++) {
            sp[s] = keep.get(s);
            describe(sp[s], true);
            sumCSA += sp[s].percCSA;
        }
        bha = 0;
        degreeOfDensity = 0;
        for (int s = 0; s < nspecies; s++) {
            bha += sp[s].gha;
            if (sumCSA > 0) {
                sp[s].percCSA = 100.0 * sp[s].percCSA / sumCSA;
            }
        }
        for (int i = 0; i < ntrees; i++) {
            Tree t = tr[i];
            if (t.out < 0 && t.h > 0 && size > 0) {
                double max = t.calculateMaxBasalArea();
                if (max > 0) {
                    degreeOfDensity += t.fac * basalArea(t.d) / size / max;
                }
            }
        }
        h100 = describe(null, false);
    }

    /**
     * Sets the summaries of species s (all species if s is null) and returns the top height.
     * Without setValues only the top height is worked out. percCSA is left as the crown
     * projection area sum; descspecies turns it into a share.
     */
    private double describe(Species s, boolean setValues) {
        List<Tree> living = new ArrayList<>();
        double n = 0, g = 0, gh = 0, gWithH = 0, csa = 0, si = 0, nsi = 0;
        for (int i = 0; i < ntrees; i++) {
            Tree t = tr[i];
            if (t.out >= 0 || (s != null && t.sp != s)) {
                continue;
            }
            living.add(t);
            double gt = t.fac * basalArea(t.d);
            n += t.fac;
            g += gt;
            csa += t.fac * Math.PI * t.cw * t.cw / 4.0;
            if (t.h > 0) {
                gh += gt * t.h;
                gWithH += gt;
            }
            if (t.si > 0) {
                si += t.fac * t.si;
                nsi += t.fac;
            }
        }
        // the 100 thickest trees per hectare
        living.sort(Comparator.comparingDouble((Tree t) -> t.d).reversed());
        double wanted = 100.0 * size, taken = 0, d2 = 0, hsum = 0, hn = 0;
        for (Tree t : living) {
            if (taken >= wanted) {
                break;
            }
            double f = Math.min(t.fac, wanted - taken);
            taken += f;
            d2 += f * t.d * t.d;
            if (t.h > 0) {
                hsum += f * t.h;
                hn += f;
            }
        }
        double top = hn > 0 ? hsum / hn : 0;
        if (setValues) {
            s.nha = size > 0 ? n / size : 0;
            s.gha = size > 0 ? g / size : 0;
            s.dg = n > 0 ? Math.sqrt(g / n * 40000.0 / Math.PI) : 0;
            s.hg = gWithH > 0 ? gh / gWithH : 0;
            s.d100 = taken > 0 ? Math.sqrt(d2 / taken) : 0;
            s.h100 = top;
            s.hbon = nsi > 0 ? si / nsi : -9;
            s.percCSA = csa;
        }
        return top;
    }

    /** basal area in m² of a tree with diameter d in cm */
    static double basalArea(double d) {
        return Math.PI * d * d / 40000.0;
    }

    /** recomputes the stand values after trees have changed */
    public void standinfo() {
        descspecies();
    }

    /** volume per hectare (m³) of the trees standing at the start of this year (living or removed in it) with d >= minD cm */
    public double getVha(int minD) {
        double v = 0;
        for (int i = 0; i < ntrees; i++) {
            if ((tr[i].out < 0 || tr[i].out == year) && tr[i].d >= minD) {
                v += tr[i].fac * tr[i].v;
            }
        }
        return size > 0 ? v / size : 0;
    }

    /** volume per hectare (m³) of the living trees with d >= minD cm */
    public double getVhaResidual(int minD) {
        double v = 0;
        for (int i = 0; i < ntrees; i++) {
            if (tr[i].out < 0 && tr[i].d >= minD) {
                v += tr[i].fac * tr[i].v;
            }
        }
        return size > 0 ? v / size : 0;
    }

    /** a deep copy: trees, species, corner points and rules are new objects */
    @Override
    public Stand clone() {
        Stand c;
        try {
            c = (Stand) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        c.sp = new Species[sp.length];
        for (int s = 0; s < nspecies; s++) {
            c.sp[s] = sp[s].clone();
        }
        c.tr = new Tree[tr.length];
        for (int i = 0; i < ntrees; i++) {
            Tree t = tr[i].clone();
            t.st = c;
            for (int s = 0; s < nspecies; s++) {
                if (tr[i].sp == sp[s]) {
                    t.sp = c.sp[s];
                }
            }
            c.tr[i] = t;
        }
        c.cpnt = corners(new Corners[0], cpnt.length);
        for (int i = 0; i < ncpnt; i++) {
            c.cpnt[i] = cpnt[i].clone();
        }
        c.trule = trule.clone();
        c.random = new StandRandom();
        c.random.setRandomType(random.getRandomType());
        return c;
    }

    // --- growth ---
    // A plain growth rule stands in for the growth model. Year by year every living tree ages,
    // grows in height along the height-age curve of SIofDistrib (its height times the curve's
    // rise over the year) and in basal area in proportion to its crown projection area (crown
    // width formula of its species); suppression (c66xy, see updateCompetition) lowers both.
    // With mortality, trees older than the maximum age of their species die, and while the stand
    // holds more than the maximum basal area of its species allows, the most suppressed trees
    // die; they get out = the year the period started and outtype 1. bhdinc and hinc hold the
    // increments of the whole period.

    /** basal area increment (cm² per year) of a free tree per m² of its crown projection area */
    private static final double BASAL_AREA_INCREMENT = 0.8;
    /** ingrowth: trees per hectare and year entering an open stand at 7 cm, and their age */
    private static final double INGROWTH_PER_HA = 10;
    private static final int INGROWTH_AGE = 20;
    /** degree of density below which ingrowth comes */
    private static final double INGROWTH_DENSITY = 0.7;

    private volatile boolean stopped;
    /** crown neighbours of the trees with a position, as selectNeighborTrees() found them */
    private java.util.Map<Tree, Tree[]> neighbors = new java.util.IdentityHashMap<>();

    /** the stand-in draws no stand maps, so it has no scale to switch */
    public void setScaleManAutoTheshold(int n) {
    }

    /** asks a running growth to stop */
    public void stop() {
        stopped = true;
    }

    public void grow2(int years, boolean ingrowth) {
        grow2(years, ingrowth, true);
    }

    /**
     * grows the stand by the given number of years
     *
     * @param ingrowth young trees of the leading species grow into an open stand
     * @param mortality trees die of age and of density
     */
    public void grow2(int years, boolean ingrowth, boolean mortality) {
        stopped = false;
        int start = year;
        int n = ntrees;
        Tree[] grown = new Tree[n];
        double[] d0 = new double[n], h0 = new double[n];
        int m = 0;
        for (int i = 0; i < n; i++) {
            if (tr[i].out < 0) {
                grown[m] = tr[i];
                d0[m] = tr[i].d;
                h0[m++] = tr[i].h;
            }
        }
        selectNeighborTrees();
        for (int y = 0; y < years && !stopped; y++) {
            updateCompetition();
            for (int i = 0; i < ntrees; i++) {
                if (tr[i].out < 0) {
                    growTree(tr[i], 1);
                }
            }
            year++;
            if (mortality) {
                die(start);
            }
        }
        for (int i = 0; i < m; i++) {
            grown[i].bhdinc = grown[i].d - d0[i];
            grown[i].hinc = grown[i].h - h0[i];
        }
        if (ingrowth) {
            addIngrowth(year - start);
        }
        descspecies();
        selectNeighborTrees();
        updateCompetition();
    }

    /** one year of growth (sign 1) or of growing back (sign -1) of one tree */
    private void growTree(Tree t, int sign) {
        double vigour = 1 - 0.5 * Math.min(1, t.c66xy);
        double a = Math.max(1, t.age);
        if (t.h > 0) {
            double rise = SIofDistrib.heightAtAge(1, sign > 0 ? a + 1 : a) / SIofDistrib.heightAtAge(1, sign > 0 ? a : a - 1);
            double f = 1 + (rise - 1) * (1 - 0.3 * Math.min(1, t.c66xy));
            t.h = sign > 0 ? t.h * f : t.h / f;
        }
        if (t.d > 0) {
            double cw = t.cw > 0 ? t.cw : t.calculateCw();
            double ig = BASAL_AREA_INCREMENT * Math.PI * cw * cw / 4 * vigour;
            t.d = Math.sqrt(Math.max(0, t.d * t.d + sign * 4 * ig / Math.PI));
        }
        t.age += sign;
        if (t.d > 0 && t.h > 0) {
            t.cw = t.calculateCw();
            t.cb = sign > 0 ? Math.max(t.cb, t.calculateCb()) : Math.min(t.cb, t.calculateCb());
            t.v = t.calculateVolume();
        }
    }

    /** natural death of the year: age, then density (most suppressed first) */
    private void die(int outYear) {
        List<Tree> living = new ArrayList<>();
        double density = 0;
        for (int i = 0; i < ntrees; i++) {
            Tree t = tr[i];
            if (t.out >= 0) {
                continue;
            }
            if (t.sp.spDef.maximumAge > 0 && t.age > t.sp.spDef.maximumAge) {
                t.out = outYear;
                t.outtype = 1;
            } else {
                living.add(t);
                density += densityShare(t);
            }
        }
        if (density <= 1) {
            return;
        }
        living.sort(Comparator.comparingDouble((Tree t) -> -t.c66xy).thenComparingDouble(t -> t.d));
        for (Tree t : living) {
            if (density <= 1) {
                break;
            }
            t.out = outYear;
            t.outtype = 1;
            density -= densityShare(t);
        }
    }

    /** part of the maximum basal area of its kind that a tree takes up */
    private double densityShare(Tree t) {
        if (t.h <= 0 || t.d <= 0 || size <= 0) {
            return 0;
        }
        double max = t.calculateMaxBasalArea();
        return max > 0 ? t.fac * basalArea(t.d) / size / max : 0;
    }

    /** young trees of the leading species where the stand is open, placed at random */
    private void addIngrowth(int years) {
        descspecies();
        Species lead = null;
        for (int s = 0; s < nspecies; s++) {
            if (sp[s].code < 900 && (lead == null || sp[s].gha > lead.gha)) {
                lead = sp[s];
            }
        }
        if (lead == null || degreeOfDensity >= INGROWTH_DENSITY) {
            return;
        }
        double n = INGROWTH_PER_HA * (1 - degreeOfDensity / INGROWTH_DENSITY) * years * size;
        int k = (int) Math.min(Math.ceil(n), Math.min(10, tr.length - ntrees - 2));
        if (n <= 0 || k <= 0) {
            return;
        }
        try {
            for (int i = 0; i < k; i++) {
                addtreefac(lead.code, Integer.toString(ntrees + 1), INGROWTH_AGE, -1, 7.0, 0, 0, 0, -9, -9, -9, -9, 0, 0, 0, n / k);
                tr[ntrees - 1].setMissingData();
            }
        } catch (SpeciesNotDefinedException e) {
            return;
        }
        new GenerateXY().zufall(this);
    }

    /**
     * grows the stand back by the given number of years: the living trees shrink along the same
     * rule, trees younger than that leave the stand
     *
     * @param reviveRemoved trees removed after the new year stand again
     */
    public void growBack(int years, boolean reviveRemoved) {
        int newYear = year - years;
        int kept = 0;
        for (int i = 0; i < ntrees; i++) {
            Tree t = tr[i];
            boolean revive = reviveRemoved && t.out > newYear;
            if (t.out < 0 || revive) {
                int back = t.out < 0 ? years : t.out - newYear;
                for (int y = 0; y < back && t.age > 0; y++) {
                    growTree(t, -1);
                }
                if (revive) {
                    t.out = -1;
                    t.outtype = 0;
                }
                if (t.age <= 0 || t.d <= 0) {
                    continue;
                }
            }
            tr[kept++] = t;
        }
        Arrays.fill(tr, kept, ntrees, null);
        ntrees = kept;
        year = newYear;
        descspecies();
        selectNeighborTrees();
        updateCompetition();
    }

    /**
     * Competition of each living tree at 2/3 of its crown length: the crown projection area of
     * taller neighbours at that height overlapping its crown, relative to its crown projection
     * area (c66xy, counting also the trees removed this year; c66cxy only those still standing).
     * A tree without a position gets the crown cover above that height of the whole stand.
     */
    public void updateCompetition() {
        java.util.Map<Tree, Tree[]> nb = neighbors;
        for (int i = 0; i < ntrees; i++) {
            Tree t = tr[i];
            if (t.out >= 0) {
                continue;
            }
            Tree[] n = nb.get(t);
            if (n == null && t.x > -9 && t.y > -9) {
                n = findNeighbors(t);
            }
            t.c66xy = competition(t, n, true);
            t.c66cxy = competition(t, n, false);
        }
    }

    private double competition(Tree t, Tree[] nb, boolean withRemoved) {
        if (t.h <= 0 || t.cw <= 0) {
            return 0;
        }
        double z = t.cb + 2.0 / 3.0 * (t.h - t.cb);
        double r = t.cw / 2, c = 0;
        if (nb == null) {
            for (int j = 0; j < ntrees; j++) {
                Tree o = tr[j];
                if (o != t && competes(o, z, withRemoved)) {
                    c += o.fac * Math.PI * Math.pow(o.calculateCwAtHeight(z) / 2, 2);
                }
            }
            return size > 0 ? c / (size * 10000) : 0;
        }
        for (Tree o : nb) {
            if (competes(o, z, withRemoved)) {
                c += o.fac * overlap(r, o.calculateCwAtHeight(z) / 2, Math.hypot(o.x - t.x, o.y - t.y));
            }
        }
        return c / (Math.PI * r * r);
    }

    private boolean competes(Tree o, double z, boolean withRemoved) {
        return (o.out < 0 || (withRemoved && o.out == year)) && o.h > z;
    }

    /** area in which two circles of radius r1 and r2 with centres dist apart overlap */
    private static double overlap(double r1, double r2, double dist) {
        if (r1 <= 0 || r2 <= 0 || dist >= r1 + r2) {
            return 0;
        }
        if (dist <= Math.abs(r1 - r2)) {
            double r = Math.min(r1, r2);
            return Math.PI * r * r;
        }
        double a1 = r1 * r1 * Math.acos((dist * dist + r1 * r1 - r2 * r2) / (2 * dist * r1));
        double a2 = r2 * r2 * Math.acos((dist * dist + r2 * r2 - r1 * r1) / (2 * dist * r2));
        return a1 + a2 - 0.5 * Math.sqrt((-dist + r1 + r2) * (dist + r1 - r2) * (dist - r1 + r2) * (dist + r1 + r2));
    }

    /** for each tree with a position, living or removed this year, the trees whose crowns may reach it */
    public void selectNeighborTrees() {
        java.util.Map<Tree, Tree[]> nb = new java.util.IdentityHashMap<>();
        for (int i = 0; i < ntrees; i++) {
            Tree t = tr[i];
            if ((t.out < 0 || t.out == year) && t.x > -9 && t.y > -9) {
                nb.put(t, findNeighbors(t));
            }
        }
        neighbors = nb;
    }

    /** trees with a position whose crowns come within 2 m of the crown of t */
    private Tree[] findNeighbors(Tree t) {
        List<Tree> found = new ArrayList<>();
        for (int j = 0; j < ntrees; j++) {
            Tree o = tr[j];
            if (o != t && (o.out < 0 || o.out == year) && o.x > -9 && o.y > -9
                    && Math.hypot(o.x - t.x, o.y - t.y) < (Math.max(t.cw, 0) + Math.max(o.cw, 0)) / 2 + 2) {
                found.add(o);
            }
        }
        return found.toArray(new Tree[0]);
    }

    /** adds a copy of tree i (numbered no_c) and returns its index */
    public int addCloneTree(int i) {
        if (ntrees >= tr.length) {
            throw new IllegalStateException("stand " + standname + ": tree array is full (" + tr.length + ")");
        }
        Tree t = tr[i].clone();
        t.no = tr[i].no + "_c";
        tr[ntrees] = t;
        return ntrees++;
    }
}
