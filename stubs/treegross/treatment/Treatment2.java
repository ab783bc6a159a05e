/* Stand-in for the tree-growth library (not the original): written from its callers only.
 * The treatment of a stand. The set... methods store the thinning, harvest, planting and nature
 * protection settings (in Stand.trule, the rest in this object); executeManager2 then removes
 * trees by them: out = the stand's year, outtype 2 for thinning (and skid trails), 3 for
 * harvest. Stand status: 1 once thinned, 2 once the harvest has started, 0 again when the old
 * stand is gone. */
package treegross.treatment;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import treegross.base.Species;
import treegross.base.Stand;
import treegross.base.StandTreatmentRule;
import treegross.base.Tree;

public class Treatment2 {

    private static final int THINNING = 2, HARVEST = 3;
    /** harvest types: clear cut (internal code and code of the simulation parameters) */
    private static final int CLEAR_CUT = 9, CLEAR_CUT_PARAM = 2;
    /** harvest types: in groups around the harvested trees */
    private static final int GROUPS = 8, GROUPS_PARAM = 1;
    /** a clear cut comes when this share of the basal area has reached the target diameter */
    private static final double CLEAR_CUT_SHARE = 0.5;
    /** the old stand: trees from this part of their target diameter */
    private static final double OVERSTORY = 0.5;
    /** species with less than this share of the basal area are minorities */
    private static final double MINORITY = 0.1;

    private double skidTrailDistance = 20, skidTrailWidth = 4;
    private int habitatType = 1;
    private double minCovering;
    private double dbhProtected = 9999;
    private boolean clearBeforePlanting;
    private double degreeToClear;
    private String regeneration = "";
    private final TreatmentElements2 te = new TreatmentElements2();

    /**
     * @param type 0 selective (crop trees are selected and released), 1 over the whole area
     * (most suppressed trees first), 2 and others from below (thinnest first)
     * @param intensity 1 thins to 0.8 of the maximum basal area, each further unit 0.2 lower
     * @param min least volume (m³/ha) worth a thinning: a thinning that is due takes at least this
     * @param max most volume (m³/ha) one thinning removes
     * @param onlyCropTreeCompetitors selective thinning takes only competitors of crop trees, not
     * the area between them
     */
    public void setThinningRegime(Stand st, int type, double intensity, double min, double max, boolean onlyCropTreeCompetitors) {
        StandTreatmentRule r = st.trule;
        r.typeOfThinning = type;
        r.thinningIntensity = intensity;
        r.minThinningVolume = min;
        r.maxThinningVolume = max;
        r.thinArea = !onlyCropTreeCompetitors;
        r.selectCropTrees = type == 0;
        r.reselectCropTrees = type == 0;
    }

    /**
     * @param type 9 (or 2) clear cut once half the basal area has reached the target diameter, 8
     * (or 1) target diameter harvest in groups, others target diameter harvest of single trees
     * @param min least volume (m³/ha) worth a harvest
     * @param max most volume (m³/ha) one harvest removes
     * @param degreeToClear the rest of the old stand is cleared when its degree of density falls
     * below this (0: never)
     * @param regeneration mixture planted after the harvest has started ("code[share];...")
     */
    public void setHarvestRegime(Stand st, int type, double min, double max, double degreeToClear, String regeneration) {
        st.trule.typeOfHarvest = type;
        st.trule.minHarvestVolume = min;
        st.trule.maxHarvestVolume = max;
        this.degreeToClear = degreeToClear;
        this.regeneration = regeneration == null ? "" : regeneration.trim();
    }

    /**
     * @param nHabitat habitat trees per hectare that are kept
     * @param habitatType 1: the thickest trees become habitat trees, else the oldest
     * @param protectMinorities species with less than 10% of the basal area are not thinned
     * @param minCovering crown cover (0..1) the harvest leaves
     * @param dbhProtected trees from this diameter (cm) are kept
     */
    public void setNatureProtection(Stand st, int nHabitat, int habitatType, boolean protectMinorities,
            double minCovering, int dbhProtected) {
        st.trule.nHabitat = nHabitat;
        st.trule.protectMinorities = protectMinorities;
        this.habitatType = habitatType;
        this.minCovering = minCovering;
        this.dbhProtected = dbhProtected;
    }

    /** skid trails every distance m (centre to centre) of the given width (m), parallel to the y axis */
    public void setSkidTrails(Stand st, boolean skidtrails, double distance, double width) {
        st.trule.skidtrails = skidtrails;
        if (distance > 0) {
            skidTrailDistance = distance;
        }
        if (width > 0) {
            skidTrailWidth = width;
        }
    }

    /**
     * @param planting plant when the crown cover falls below criticalCover
     * @param clear remove the rest of the old stand before planting
     * @param mixture "code[share];code[share]..."
     */
    public void setAutoPlanting(Stand st, boolean planting, boolean clear, double criticalCover, String mixture) {
        st.trule.autoPlanting = planting;
        st.trule.degreeOfStockingToStartPlanting = criticalCover;
        st.trule.plantingString = mixture == null ? "" : mixture;
        clearBeforePlanting = clear;
    }

    /** treats the stand by its settings: habitat trees, skid trails, crop trees, harvest or thinning, planting */
    public void executeManager2(Stand st) {
        StandTreatmentRule r = st.trule;
        st.descspecies();
        if (st.status >= 2 && oldStand(st).isEmpty()) {
            st.status = 0;
            r.startOfHarvest = 0;
        }
        markHabitatTrees(st);
        double trailDensity = r.skidtrails ? cutSkidTrails(st) : 0;
        if (r.selectCropTrees) {
            selectCropTrees(st);
        }
        if (harvest(st) == 0) {
            thin(st, trailDensity);
        }
        if (st.status >= 2 && (degreeToClear > 0 && density(oldStand(st), st) < degreeToClear
                || r.maxHarvestingPeriode > 0 && st.year - r.startOfHarvest >= 5 * r.maxHarvestingPeriode)) {
            removeAll(st, oldStand(st));
        }
        if (r.autoPlanting && te.getDegreeOfCover(0, st, false) < r.degreeOfStockingToStartPlanting) {
            String mixture = st.status >= 2 && !regeneration.isEmpty() ? regeneration : r.plantingString;
            if (clearBeforePlanting && !mixture.isEmpty()) {
                removeAll(st, oldStand(st));
            }
            te.plant(st, mixture);
        }
        st.descspecies();
    }

    /** brings the stand values, crowns and competition up to date after the removals */
    public void updateStandAfterThinning(Stand st) {
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out < 0 && st.tr[i].d > 0) {
                st.tr[i].setMissingData();
            }
        }
        st.descspecies();
        st.selectNeighborTrees();
        st.updateCompetition();
    }

    private void markHabitatTrees(Stand st) {
        double wanted = st.trule.nHabitat * st.size, have = 0;
        List<Tree> cand = new ArrayList<>();
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.out < 0 && t.habitat) {
                have += t.fac;
            } else if (t.out < 0 && !t.crop && t.d >= TreatmentElements2.MIN_D) {
                cand.add(t);
            }
        }
        cand.sort(habitatType == 1 ? Comparator.comparingDouble((Tree t) -> -t.d) : Comparator.comparingInt((Tree t) -> -t.age));
        for (Tree t : cand) {
            if (have >= wanted) {
                break;
            }
            t.habitat = true;
            have += t.fac;
        }
    }

    /** returns the degree of density of the trees it cuts */
    private double cutSkidTrails(Stand st) {
        double minX = Double.POSITIVE_INFINITY, cut = 0;
        for (int i = 0; i < st.ncpnt; i++) {
            minX = Math.min(minX, st.cpnt[i].x);
        }
        if (st.ncpnt == 0) {
            return 0;
        }
        for (int i = 0; i < st.ntrees; i++) {
            Tree t = st.tr[i];
            if (t.out < 0 && !t.habitat && t.x > -9 && t.y > -9) {
                double off = Math.abs(((t.x - minX) % skidTrailDistance + skidTrailDistance) % skidTrailDistance - skidTrailDistance / 2);
                if (off < skidTrailWidth / 2) {
                    remove(st, t, THINNING);
                    cut += density(List.of(t), st);
                }
            }
        }
        return cut;
    }

    /** keeps the living crop trees and adds the thickest trees tall enough, spaced apart, up to the number wanted */
    private void selectCropTrees(Stand st) {
        List<Tree> crop = new ArrayList<>();
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out < 0 && st.tr[i].crop) {
                crop.add(st.tr[i]);
            }
        }
        if (!crop.isEmpty() && !st.trule.reselectCropTrees) {
            return;
        }
        double wantedHa = 0;
        for (int s = 0; s < st.nspecies; s++) {
            wantedHa += st.sp[s].trule.numberCropTreesWanted;
        }
        if (wantedHa <= 0) {
            return;
        }
        double spacing = 0.8 * Math.sqrt(10000 / wantedHa);
        List<Tree> cand = living(st);
        cand.sort(Comparator.comparingDouble((Tree t) -> -t.d));
        for (int s = 0; s < st.nspecies; s++) {
            Species sp = st.sp[s];
            double n = 0;
            for (Tree t : crop) {
                n += t.sp == sp ? t.fac : 0;
            }
            for (Tree t : cand) {
                if (n >= sp.trule.numberCropTreesWanted * st.size) {
                    break;
                }
                if (t.sp == sp && !t.crop && !t.habitat && t.d >= TreatmentElements2.MIN_D
                        && t.h >= sp.trule.minCropTreeHeight && spacedFrom(t, crop, spacing)) {
                    t.crop = true;
                    crop.add(t);
                    n += t.fac;
                }
            }
        }
    }

    private static boolean spacedFrom(Tree t, List<Tree> others, double spacing) {
        if (t.x <= -9 || t.y <= -9) {
            return true;
        }
        for (Tree o : others) {
            if (o.x > -9 && o.y > -9 && Math.hypot(o.x - t.x, o.y - t.y) < spacing) {
                return false;
            }
        }
        return true;
    }

    /** target diameter harvest or clear cut; returns the volume removed (m³) */
    private double harvest(Stand st) {
        StandTreatmentRule r = st.trule;
        int type = r.typeOfHarvest;
        boolean clearCut = type == CLEAR_CUT || type == CLEAR_CUT_PARAM;
        List<Tree> cand = new ArrayList<>();
        if (!clearCut || te.percentOfBasalAreaAboveTargetDiameter(st) >= CLEAR_CUT_SHARE) {
            for (Tree t : living(st)) {
                if (!t.habitat && t.d < dbhProtected && t.d >= TreatmentElements2.MIN_D
                        && (clearCut || t.sp.trule.targetDiameter > 0 && t.d >= t.sp.trule.targetDiameter)) {
                    cand.add(t);
                }
            }
        }
        double available = 0;
        for (Tree t : cand) {
            available += t.fac * t.v;
        }
        if (cand.isEmpty() || available < r.minHarvestVolume * st.size) {
            return 0;
        }
        cand.sort(Comparator.comparingDouble((Tree t) -> r.harvestLayerFromBelow ? t.d : -t.d));
        double max = r.maxHarvestVolume * st.size, removed = 0;
        for (Tree t : cand) {
            if (removed >= max) {
                break;
            }
            if (t.out >= 0 || removed + t.fac * t.v > max || !keepsCover(st, t)) {
                continue;
            }
            remove(st, t, HARVEST);
            removed += t.fac * t.v;
            if (type == GROUPS || type == GROUPS_PARAM) {
                for (Tree o : living(st)) {
                    if (removed + o.fac * o.v <= max && !o.habitat && o.d < dbhProtected && o.x > -9 && t.x > -9
                            && o.sp.trule.targetDiameter > 0 && o.d >= 0.7 * o.sp.trule.targetDiameter && Math.hypot(o.x - t.x, o.y - t.y) < t.cw
                            && keepsCover(st, o)) {
                        remove(st, o, HARVEST);
                        removed += o.fac * o.v;
                    }
                }
            }
        }
        if (removed > 0) {
            if (st.status < 2) {
                st.status = 2;
                r.startOfHarvest = st.year;
            }
        }
        return removed;
    }

    /** whether the crown cover stays at least minCovering without the tree */
    private boolean keepsCover(Stand st, Tree t) {
        if (minCovering <= 0) {
            return true;
        }
        double without = te.getDegreeOfCover(0, st, false) - t.fac * Math.PI * t.cw * t.cw / 4 / (st.size * 10000);
        return without >= minCovering;
    }

    /**
     * thins down to the density the intensity gives, within the volume limits (at least the
     * least volume, else not at all)
     *
     * @param trailDensity degree of density of the trees just cut on skid trails: they are cut
     * besides the thinning, so the thinning starts from the stand's density before them
     */
    private void thin(Stand st, double trailDensity) {
        StandTreatmentRule r = st.trule;
        double intensity = r.thinArea && r.thinningIntensityArea > 0 ? r.thinningIntensityArea : r.thinningIntensity;
        if (intensity <= 0) {
            return;
        }
        double target = Math.max(0.3, 1 - 0.2 * intensity);
        List<Tree> all = living(st);
        double density = density(all, st) + trailDensity;
        if (density <= target) {
            return;
        }
        List<Tree> cand = new ArrayList<>();
        List<Tree> crop = new ArrayList<>();
        for (Tree t : all) {
            if (t.crop) {
                crop.add(t);
            }
        }
        for (Tree t : all) {
            if (t.d >= TreatmentElements2.MIN_D && !t.habitat && t.d < dbhProtected
                    && !(r.protectMinorities && minority(st, t.sp))
                    && (!t.crop || r.cutCompetingCropTrees && competesWithThickerCropTree(t, crop))) {
                cand.add(t);
            }
        }
        double available = 0;
        for (Tree t : cand) {
            available += t.fac * t.v;
        }
        double min = r.minThinningVolume * st.size;
        if (available < min) {
            return;
        }
        if (r.typeOfThinning == 0) {
            // competitors of crop trees first (most overlapping), then, with thinArea, the most suppressed
            cand.removeIf(t -> !r.thinArea && cropOverlap(t, crop) <= 0);
            cand.sort(Comparator.comparingDouble((Tree t) -> -cropOverlap(t, crop)).thenComparingDouble(t -> -t.c66xy));
        } else if (r.typeOfThinning == 1) {
            cand.sort(Comparator.comparingDouble((Tree t) -> -t.c66xy));
        } else {
            cand.sort(Comparator.comparingDouble((Tree t) -> t.d));
        }
        double max = r.maxThinningVolume * st.size, removed = 0;
        List<Tree> out = new ArrayList<>();
        for (Tree t : cand) {
            if (density <= target && removed >= min) {
                break;
            }
            if (removed + t.fac * t.v > max) {
                continue;
            }
            remove(st, t, THINNING);
            out.add(t);
            removed += t.fac * t.v;
            density -= density(List.of(t), st);
        }
        if (removed < min) {
            for (Tree t : out) {
                t.out = -1;
                t.outtype = 0;
            }
            return;
        }
        if (!out.isEmpty()) {
            st.status = Math.max(st.status, 1);
        }
    }

    /** how much a tree's crown reaches into those of the crop trees it is nearly as tall as (depth times width, m²) */
    private static double cropOverlap(Tree t, List<Tree> crop) {
        double o = 0;
        for (Tree c : crop) {
            if (c != t && t.h >= 0.8 * c.h && t.x > -9 && c.x > -9) {
                double dist = Math.hypot(c.x - t.x, c.y - t.y), rr = (c.cw + t.cw) / 2;
                o += Math.max(0, rr - dist) * Math.min(c.cw, t.cw);
            }
        }
        return o;
    }

    private static boolean competesWithThickerCropTree(Tree t, List<Tree> crop) {
        for (Tree c : crop) {
            if (c != t && c.d > t.d && t.x > -9 && c.x > -9 && Math.hypot(c.x - t.x, c.y - t.y) < (c.cw + t.cw) / 2) {
                return true;
            }
        }
        return false;
    }

    private static boolean minority(Stand st, Species sp) {
        return st.bha > 0 && sp.gha < MINORITY * st.bha;
    }

    /** living trees from half their species' target diameter */
    private static List<Tree> oldStand(Stand st) {
        List<Tree> old = new ArrayList<>();
        for (Tree t : living(st)) {
            if (t.sp.trule.targetDiameter > 0 && t.d >= OVERSTORY * t.sp.trule.targetDiameter) {
                old.add(t);
            }
        }
        return old;
    }

    private void removeAll(Stand st, List<Tree> trees) {
        for (Tree t : trees) {
            if (t.out < 0 && !t.habitat && t.d < dbhProtected && keepsCover(st, t)) {
                remove(st, t, HARVEST);
            }
        }
    }

    /** degree of density of the trees: their basal area relative to the maximum basal area of their kind */
    private static double density(List<Tree> trees, Stand st) {
        double dd = 0;
        for (Tree t : trees) {
            if (t.h > 0 && t.d > 0 && st.size > 0) {
                double max = t.calculateMaxBasalArea();
                dd += max > 0 ? t.fac * Math.PI * t.d * t.d / 40000 / st.size / max : 0;
            }
        }
        return dd;
    }

    private static List<Tree> living(Stand st) {
        List<Tree> l = new ArrayList<>();
        for (int i = 0; i < st.ntrees; i++) {
            if (st.tr[i].out < 0) {
                l.add(st.tr[i]);
            }
        }
        return l;
    }

    private static void remove(Stand st, Tree t, int outtype) {
        t.out = st.year;
        t.outtype = outtype;
    }
}
