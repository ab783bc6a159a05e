/*
 * Simulates single forest stands: it reads a Stand through one StandQueries source, grows it
 * forward or back with the treegross model, and then sets up and runs a treatment. Treatment
 * settings come from one of four sources: RulesetsTreatment3, a StandardTreatment, fixed-volume
 * rows in the database, or the HessRied rule objects. The ried path first removes trees before
 * treating. It does this by sending predicates to an external mortality model over the
 * request/answer streams and, optionally, through the RootGnawer. Helpers for mittelwald,
 * yield-table and minimum-basal-area treatments are created on first use and freed by
 * releaseRecources. A web service client class named by the caller can adjust the grown trees
 * against their pre-growth heights and diameters.
 */
package Simulation;

import VelreDor.RootGnawer;

import Database.BasicQueries;
import Database.StandQueries;

import Helpers.ForestInventoryHelper;
import Helpers.HeightProfile;
import Helpers.height.HeightFactory;
import Helpers.standtype.StandTypeFactory;

import Simulation.ertragstafel.Reanimator;
import Simulation.ertragstafel.TreatLikeYieldTable;
import Simulation.treatment.InterfaceBztRegel;
import Simulation.treatment.InterfaceNutzung;
import Simulation.treatment.InterfaceTargetDiameter;
import Simulation.treatment.InterfaceWaldbau;
import Simulation.treatment.RulesetsTreatment3;
import Simulation.treatment.WaldbauSteuerung;
import Simulation.treatment.ried.HessRied_BZT_Regel;
import Simulation.treatment.ried.HessRied_BZT_Regel_MB;
import Simulation.treatment.ried.HessRied_Nutzung;
import Simulation.treatment.ried.HessRied_Nutzung_MB;
import Simulation.treatment.ried.HessRied_TargetDiameter;
import Simulation.treatment.ried.HessRied_TargetDiameter_MB;
import Simulation.treatment.ried.HessRied_Waldbau_RS1;
import Simulation.treatment.ried.HessRied_Waldbau_RS2;
import Simulation.treatment.ried.HessRied_Waldbau_RSMB;
import Simulation.treatment.std.StandardTreatment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.FunctionInterpreter;
import treegross.base.GenDistribution;
import treegross.base.GenerateXY;
import treegross.base.Species;
import treegross.base.SpeciesNotDefinedException;
import treegross.base.Stand;
import treegross.base.Tree;
import treegross.treatment.Treatment2;

import webservice.THServiceClient;

/**
 * Fields keep state between calls, so the counts behind getNlivingStart and the GWD/MKD getters
 * always refer to the most recent simulateRied(int, ...) call on this instance.
 */
public class StandSimulation {

    /**
     * Source for every readStand call and for the connection used by the wasim and fix_out
     * queries. sq_write is only used by simulateAndSave and the getters and setters.
     */
    private StandQueries sq_read;
    private StandQueries sq_write;
    /**
     * Built on the read connection in the constructor. It is used for the std_wbrule lookup and is
     * handed to the web service client.
     */
    private BasicQueries bqRead;
    private final StandTypeFactory stf;
    /**
     * Replays fixed volume removals from fix_out rows in performeFixVolOut.
     */
    private TreatmentEmulator tm;
    private HeightProfile hp;
    private double volout;
    private double mindbh;
    /**
     * Values of the fix_out row last read by simulateUntil. They are overwritten for each row
     * before being passed to performeFixVolOut.
     */
    private int year, spfrom, spto, type;
    /**
     * One Treatment2 shared by simulateStd, simulate3 and simulateRied. Each of them reconfigures
     * it for the stand and calls updateStandAfterThinning afterwards, even when no treatment ran.
     */
    private final Treatment2 treat = new Treatment2();
    /**
     * Model data for one species group, looked up in simulate3 and performTreatment; the thinning
     * and harvest limits set after the lookup read from it.
     */
    private ModelDataHBA mdhba;
    /**
     * Channel to the external mortality model. killTrees writes one GET_R line to request and
     * reads a double array back from answer, so setRCom must be called before simulateRied runs
     * with mort_a set.
     */
    private PrintStream request;
    private ObjectInputStream answer;

    /**
     * Mortality clusters for groups 2, 1 and 7 of getGroupByCode, in field order. They are keyed
     * by diameter class * 1000 + age and cleared at the start of each mortality pass.
     */
    private final HashMap<Integer, AgeDBHCluster> tree_die_bu = new HashMap<>();
    private final HashMap<Integer, AgeDBHCluster> tree_die_ei = new HashMap<>();
    private final HashMap<Integer, AgeDBHCluster> tree_die_ki = new HashMap<>();
    private final double dbh_class_width = 2.0;

    private final double cwh = 1.0;

    private String[] split_string;
    /**
     * Passed to every readStand call; setReadDeadTrees changes it for later reads.
     */
    private boolean read_dt = true;

    /**
     * Only created when a cc_matrix is passed to the constructor; simulateRied uses it when
     * mort_cc is set.
     */
    private RootGnawer gnawer;
    /**
     * nliving_start is the fac-weighted count of living stems at the start of simulateRied. n_mkd
     * counts stems removed by the root gnawer and n_gwd stems removed by the external mortality
     * model; the percentage getters divide these by the start count.
     */
    private double nliving_start;
    private double n_mkd;
    private double n_gwd;
    /**
     * Working mean diameter class in simulateRied. It first holds the stand mean class and is then
     * overwritten per tree with that tree's layer class before the tree's predicate is built.
     */
    private double dg;
    /**
     * Trees no older than the years elapsed since this year use their own groundwater minimum as
     * reference in the mortality predicates.
     */
    private final int start_year_ried = 2007;

    /**
     * These rule objects exist only when the constructor gets prepare_ried true. The regelset
     * switch in simulateRied(Stand, ...) reads them, so that flag must be set before calling it.
     */
    private HessRied_BZT_Regel bzt12;
    private HessRied_BZT_Regel_MB bztmb;
    private HessRied_TargetDiameter td12;
    private HessRied_TargetDiameter_MB tdmb;
    private HessRied_Nutzung nutz12;
    private HessRied_Nutzung_MB nutzmb;
    private HessRied_Waldbau_RS1 wbr1;
    private HessRied_Waldbau_RS2 wbr2;
    private HessRied_Waldbau_RSMB wbrmb;

    /**
     * Rule set for simulate3 and for assignTreatment on the std path. It is built from pathWet
     * when no StandardTreatment is given, and from the StandardTreatment otherwise.
     */
    private final RulesetsTreatment3 rules;
    /**
     * When non-null, simulate(Stand, ...) runs simulateStd instead of simulate3.
     */
    private StandardTreatment stdType;

    private static final Logger LOGGER = Logger.getLogger(StandSimulation.class.getName());

    private HeightFactory hf;
    private ForestInventoryHelper fih;

    /**
     * Probability that a treatment is applied. simulateStd draws against it on every call;
     * simulate3 only draws when it is below 1.0. A value of 1.0 means treatment always applies,
     * because Math.random() is below 1.
     */
    private final double treatmentFactor;

    /**
     * Treatment helpers for thinning types 4 and 5 and for minBAEt, created on first use;
     * releaseRecources frees the first two.
     */
    private TreatLikeYieldTable tlyt;
    private Reanimator reanim;
    private MittelwaldTreatment mt;

    /**
     * Leaves the query objects, bqRead, the height helpers and the emulator null, with
     * treatmentFactor 1.0. stdType stays null, so simulate(Stand, ...) takes the simulate3 path.
     */
    public StandSimulation() {
        treatmentFactor = 1.0;
        rules = new RulesetsTreatment3((String) null);
        stf = new StandTypeFactory();
    }

    /**
     *
     * @param read stand query interface with data source for read from database
     * @param write stand query interface with data source for write to database (could be the same as
     * read)
     *
     */
    public StandSimulation(StandQueries read, StandQueries write, double cc_matrix[][], boolean prepare_ried, String pathWet, StandardTreatment stdType, double treatmentFactor) {

        this.stdType = stdType;

        this.sq_read = read;
        this.sq_write = write;

        // bqRead shares the read connection, so the std_wbrule lookup and the web service client
        // query the same database as readStand.
        this.bqRead = new BasicQueries(read.getConnection());

        this.hp = new HeightProfile();
        this.stf = new StandTypeFactory();
        tm = new TreatmentEmulator();
        split_string = new String[2];

        // stdType also decides the dispatch in simulate(Stand, ...), so the rule set's source and
        // the simulation path match.
        if (stdType == null) {
            this.rules = new RulesetsTreatment3(pathWet);
        } else {
            this.rules = new RulesetsTreatment3(stdType);
        }

        if (cc_matrix != null) {
            gnawer = new RootGnawer(cc_matrix);
        }

        if (prepare_ried) {
            this.bzt12 = new HessRied_BZT_Regel();
            this.bztmb = new HessRied_BZT_Regel_MB();
            this.td12 = new HessRied_TargetDiameter();
            this.tdmb = new HessRied_TargetDiameter_MB();
            this.nutz12 = new HessRied_Nutzung();
            this.nutzmb = new HessRied_Nutzung_MB();
            this.wbr1 = new HessRied_Waldbau_RS1();
            this.wbr2 = new HessRied_Waldbau_RS2();
            this.wbrmb = new HessRied_Waldbau_RSMB();
        }

        this.treatmentFactor = treatmentFactor;

        this.hf = new HeightFactory();
        // The forest inventory helper and the height factory are only used by
        // simulateBackWOTreatment, to derive yield class, age and height.
        this.fih = new ForestInventoryHelper(null);

    }

    public void setReadDeadTrees(boolean aFlag) {
        read_dt = aFlag;
    }

    public void setRCom(ObjectInputStream answer, PrintStream request) {
        this.answer = answer;
        this.request = request;
    }

    /**
     * Sum of fac over living trees with code below 900, as counted by the last simulateRied(int,
     * ...) call.
     */
    public double getNlivingStart() {
        return nliving_start;
    }

    /**
     * Returns a fraction, not a percent: 12 stems out of 400 gives 0.03. It returns 0 when no
     * living stems were counted, so there is no division by zero.
     */
    public double getPercentageOutByGWD() {
        if (nliving_start > 0) {
            return n_gwd / nliving_start;
        }
        return 0;
    }

    /**
     * Same ratio, for stems removed by the root gnawer.
     */
    public double getPercentageOutByMKD() {
        if (nliving_start > 0) {
            return n_mkd / nliving_start;
        }
        return 0;
    }

    /**
     * Reads a stand and grows it back years_back years without treatment. When gen_before is set
     * and the resulting basal area is below 5 or not finite, it regenerates trees per species from
     * the living trees' crown area shares.
     */
    public Stand simulateBackWOTreatment(int id, String sourcename, int years_back, SimulationParameters sp, boolean gen_before, String thWebServiceName, int nTries, int timeOutMs) {

        Stand st = sq_read.readStand(id, sourcename, read_dt);

        // Random effects for the backward growth come from the simulation parameters.
        st.random.setRandomType(sp.randomEffects);
        st.growBack(years_back, true);
        st.descspecies();
        
        
        // generate trees if the starting stand is missing
        if ((st.bha < 5 || Double.isNaN(st.bha) || Double.isInfinite(st.bha)) && gen_before) {

            GenDistribution gdb = new GenDistribution();

            // Crown area of living trees (out < 0) over all species is fac * pi * (cw/2)^2. For
            // example, a tree with cw 6 and fac 2 adds 2 * 28.27 = 56.5.
            double sumCSA = 0;
            for (int i = 0; i < st.ntrees;i++) {
                if (st.tr[i].out < 0) {
                    sumCSA += st.tr[i].fac * Math.PI * Math.pow((double) st.tr[i].cw / 2, 2d);
                }
            }
            // Each species' share of that crown area, in percent. Species with no living crown
            // area get 0 and are skipped below.
            for (int i = 0; i < st.nspecies;i++) {
                st.sp[i].percCSA = 0;
                for (int j = 0; j < st.ntrees;j++) {
                    if ((st.tr[j].code == st.sp[i].code) && (st.tr[j].out < 0)) {
                        st.sp[i].percCSA += st.tr[j].fac * Math.PI * Math.pow((double) st.tr[j].cw / 2, 2d);
                    }
                }
                if (sumCSA > 0 && st.sp[i].percCSA > 0) {
                    st.sp[i].percCSA = 100 * st.sp[i].percCSA / sumCSA;
                } else {
                    st.sp[i].percCSA = 0;
                }

                // Species group by hundreds: code 211 gives 200. Only groups 100 to 800 are
                // regenerated.
                int baGrp = (int) (st.sp[i].code / 100) * 100;

                if (st.sp[i].percCSA > 0 && baGrp < 900 && baGrp > 99) {

                    int speciesEt = hf.getETSpecies(st.sp[i].code);

                    // get ekl from given hbon
                    boolean found = false;
                    // Searches for the yield class ekl whose height at age 100 matches hbon. ekl
                    // moves up while the height is too high and down while it is too low, and the
                    // step shrinks by 0.8 each turn (2, 1.6, 1.28, ...), so ekl stays within 10 of
                    // its start value of 1. The search stops within 0.01 or after 101 evaluations
                    // and keeps the last ekl.
                    double ekl = 1;
                    double step = 2.0;
                    int count = 0;

                    // Kept to fill in the site index of the generated trees.
                    double si = st.sp[i].hbon;

                    while (!found) {

                        count++;

                        double h100Ekl = hf.getH100FromAge100(speciesEt, ekl);
                        double diff = h100Ekl - st.sp[i].hbon;

                        if (Math.abs(diff) < 0.01 || count > 100) {
                            found = true;
                        }

                        if (!found) {
                            if (diff > 0) {
                                ekl += step;
                            } else {
                                ekl -= step;
                            }
                            step *= 0.8;
                        }

                    }

                    int lkl = fih.getLKFromEKL(speciesEt, ekl);

                    double minDiff = Double.POSITIVE_INFINITY;
                    int minDiffAge = 0;
                    double minDiffD = 0;

                    // get age by given dbh
                    double tol = st.sp[i].trule.targetDiameter * 0.05;
                    double absDiff = Double.POSITIVE_INFINITY;
                    for (int a = 0;a <= st.sp[i].spDef.maximumAge && absDiff > tol;a += 5) {

                        double d = fih.getDG(speciesEt, a, lkl);
                        d = fih.getRealDG(speciesEt, d);

                        double diff = d - st.sp[i].trule.targetDiameter;

                        absDiff = Math.abs(diff);
                        if (absDiff < minDiff) {
                            minDiff = absDiff;
                            minDiffAge = a;
                            minDiffD = d;
                        }

                    }

                    // Mean height for that yield class and age. It becomes the height of the
                    // template tree and the base height of the generated trees.
                    double h = hf.getHG(speciesEt, ekl, minDiffAge);

                    // get basal area at target dbh
                    Tree atree = new Tree();
                    // A standalone template tree at the found age, diameter and height; only its
                    // crown width and maximum basal area are used.
                    atree.st = st;
                    atree.sp = st.sp[i];
                    atree.d = minDiffD;
                    atree.h = h;
                    atree.age = minDiffAge;
                    atree.code = st.sp[i].code;
                    atree.cw = atree.calculateCw();
                    
                    // The species' maximum basal area, scaled by the group's
                    // degreeToClearOverstory and by its crown share. For example, 40 * 0.7 * 0.5 =
                    // 14, and subtracting 5 leaves 9 per hectare to generate. sp.hm_hba must hold
                    // an entry for the group.
                    double maxStandBasalArea = atree.calculateMaxBasalArea() * sp.hm_hba.get(baGrp).degreeToClearOverstory * (st.sp[i].percCSA / 100d);
                    double ghaToGen = maxStandBasalArea - 5d;
                    
                    // Nothing is generated when the amount is not positive or the diameter reaches
                    // 150.
                    if (ghaToGen > 0 && minDiffD < 150) {

                        try {

                            FunctionInterpreter fi = new FunctionInterpreter();

                            // The basal area per hectare is scaled to the stand by st.size before
                            // noDist adds trees of this species.
                            gdb.noDist(st, st.sp[i].code, minDiffAge, minDiffD, h, ghaToGen * st.size, true);

                            // Trees of this species whose site index is -9 or below take the
                            // species' hbon.
                            for (int j = 0;j < st.ntrees;j++) {
                                if (st.tr[j].si <= -9 && st.tr[j].code == st.sp[i].code) {
                                    st.tr[j].si = si;
                                }
                            }

                            // Every tree without a height, of any species, gets the mean height
                            // plus a species-specific height variation times a normal random value
                            // from st.random.
                            for (int j = 0;j < st.ntrees;j++) {
                                if (st.tr[j].h <= 0) {
                                    st.tr[j].h = h + fi.getValueForTree(st.tr[j], st.tr[j].sp.spDef.heightVariationXML) * st.random.nextNormal(3);
                                }
                            }

                            // setMissingData completes the remaining attributes of every tree.
                            // Positions are then drawn by GenerateXY, once for each regenerated
                            // species.
                            for (int j = 0;j < st.ntrees;j++) {
                                st.tr[j].setMissingData();
                            }

                            GenerateXY gxy = new GenerateXY();
                            gxy.zufall(st);

                        } catch (Exception ex) {
                            LOGGER.log(Level.SEVERE, "", ex);
                        }

                    }

                }

            }

        }

        return st;

    }

    /**
     * Grows and treats in 5-year steps through simulate3 until the stand status reaches 2 or more.
     * It makes at most 402 steps, because count is checked before it is incremented. addYear
     * receives the starting year minus yearsb.
     */
    public Stand simulateUntilHarvest(int id, String sourcename, SimulationParameters sp, int yearsb, String thWebServiceName, int nTries, int timeOutMs) {

        Stand st = sq_read.readStand(id, sourcename, read_dt);
        // Taken from the start year before growth changes st.year.
        int nyear = st.year - yearsb;

        boolean td = false;
        int count = 0;

        while (!td) {

            this.simulate3(st, sp, 5, thWebServiceName, nTries, timeOutMs);

            System.out.println(st.standname + " - " + st.status);

            if (st.status >= 2 || count > 400) {
                td = true;
            }
            count++;
        }

        st.addYear(nyear);

        return st;

    }

    /**
     * read the stand from the database and simulate it
     *
     * @param id
     * @param sourcename
     * @param sp
     * @param years number of years to simulate forward
     * @param thWebServiceName
     * @param nTries
     * @param timeOutMs
     * @return
     */
    public Stand simulate(int id, String sourcename, SimulationParameters sp, int years, String thWebServiceName, int nTries, int timeOutMs) throws Exception {

        Stand st = sq_read.readStand(id, sourcename, read_dt);
        // A missing stand becomes a checked exception instead of a null result.
        if (st == null) {
            throw new Exception("could not read stand (" + id + ") from database!");
        }
        // Stands read by this overload get a scale threshold of 700 before simulation; the Stand
        // overload leaves the threshold as it is.
        st.setScaleManAutoTheshold(700);

        return this.simulate(st, sp, years, thWebServiceName, nTries, timeOutMs);

    }

    /**
     * simulate the provided stand
     *
     * @param st
     * @param sp
     * @param years number of years to simulate forward
     * @param thWebServiceName
     * @param nTries
     * @param timeOutMs
     * @return
     */
    public Stand simulate(Stand st, SimulationParameters sp, int years, String thWebServiceName, int nTries, int timeOutMs) {

        // Without a StandardTreatment the rule-set path simulate3 runs and uses sp. With one,
        // simulateStd runs and sp plays no part.
        if (stdType == null) {
            this.simulate3(st, sp, years, thWebServiceName, nTries, timeOutMs);
        } else {
            this.simulateStd(st, years, thWebServiceName, nTries, timeOutMs);
        }

        return st;

    }

    /**
     * Grows the stand and, if a class name is given, lets the web service adjust the trees. It
     * then lets the StandardTreatment assign rules and runs the shared Treatment2. The status-1
     * stand type is recorded, before and after treatment, only while it is still negative.
     */
    private Stand simulateStd(Stand st, int years, String thWebServiceName, int nTries, int timeOutMs) {

        // The random type is fixed to 11 here, instead of coming from SimulationParameters.
        st.random.setRandomType(11);

        boolean useWS = thWebServiceName != null;

        double[] oldHeights = null;
        double[] oldDbh = null;

        // Heights and diameters before growth are copied per tree index and passed to the web
        // service client along with the grown stand.
        if (useWS) {
            oldHeights = new double[st.ntrees];
            oldDbh = new double[st.ntrees];
            for (int i = 0;i < st.ntrees;i++) {
                oldHeights[i] = st.tr[i].h;
                oldDbh[i] = st.tr[i].d;
            }
        }

        int simyears = years;

        // Zero or negative years skip growth; grow2 receives the original years, which are
        // positive at that point.
        if (simyears < 0) {
            simyears = 0;
        }

        if (simyears > 0) {
            st.grow2(years, true);
        }

        if (useWS) {
            useWebService(thWebServiceName, st, years, nTries, timeOutMs, oldHeights, oldDbh);
        }

        if ((st.status <= 1) && (st.trule.standTypeAtStatus1 < 0)) {
            st.trule.standTypeAtStatus1 = st.bt;
        }

        // With treatmentFactor 1.0 this is always true; with 0.3, roughly three calls in ten are
        // treated.
        if ((Math.random() <= this.treatmentFactor)) {
            
            try {
                
                int stdWbRule = 0;
                Object o = null;
                // The std_wbrule column is optional. When metadata lacks it, or the lookup returns
                // null, rule 0 is passed to assignTreatment.
                if (bqRead.existsColumn("std_wbrule", "metadata")) {
                    o = bqRead.getSingleDataByStatement("SELECT std_wbrule FROM metadata WHERE id = " + st.standname);
                }
                if (o != null) {
                    stdWbRule = (Integer) o;
                }

                this.stdType.assignTreatment(st, rules, treat, stdWbRule);
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "WPEngine", ex);
            }

            treat.executeManager2(st);

        }
        // Runs whether or not a treatment happened, so stand aggregates and the stand type bt are
        // always refreshed.
        treat.updateStandAfterThinning(st);
        st.bt = stf.getBT(st);

        if ((st.status <= 1) && (st.trule.standTypeAtStatus1 < 0)) {
            st.trule.standTypeAtStatus1 = st.bt;
        }
        
        return st;
    }

    /**
     * Asks the external model for one survival probability per cluster, then removes trees at
     * random. The request is GET_R pred1#pred2#..., and d_a_classes records the key order so that
     * ulw[i] matches the i-th cluster. An empty map returns 0 without contacting the model; a read
     * failure is logged and returns 0 with no tree killed.
     */
    private double killTrees(HashMap<Integer, AgeDBHCluster> killmap, Stand st) {
        if (killmap.isEmpty()) {
            return 0;
        }
        Iterator<Integer> it = killmap.keySet().iterator();
        double ulw[] = null;
        int d_a_classes[] = new int[killmap.size()];
        String pred = "GET_R ";
        int i = 0;
        while (it.hasNext()) {
            d_a_classes[i] = it.next();
            if (i > 0) {
                pred += "#";
            }
            pred += killmap.get(d_a_classes[i]).pred;
            i++;
        }
        request.println(pred);
        try {
            ulw = (double[]) answer.readObject();
        } catch (IOException | ClassNotFoundException ioe) {
            LOGGER.log(Level.SEVERE, "WPEngine", ioe);
            return 0;
        }
        double result = 0;
        for (i = 0; i < d_a_classes.length; i++) {
            ArrayList<Integer> ids = killmap.get(d_a_classes[i]).ids;
            double prob = ulw[i];
            // Non-finite probabilities count as certain survival, and any probability of 1 or more
            // skips the whole cluster.
            if ((Double.isInfinite(prob)) || (Double.isNaN(prob))) {
                prob = 1;
            }
            if (prob < 1.0) {
                for (int j = 0; j < ids.size(); j++) {
                    int index = ids.get(j);
                    // Each tree's probability is adjusted by species before the draw. For example,
                    // 0.9 with factor 0.8 gives 0.72, so the tree dies when Math.random() exceeds
                    // 0.72, about 28 % of the time.
                    double probc = correctSurvivalProbability(st.tr[index].code, prob);
                    if (Math.random() > probc) {
                        // A dead tree is marked out in the current stand year with outtype 1, and
                        // its fac is added to the returned removal.
                        st.tr[index].out = st.year;
                        st.tr[index].outtype = 1;
                        result += st.tr[index].fac;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Scales the model's survival probability by a fixed factor per species code. Rules are
     * checked in order and the first match wins; codes below 500 fall back to 0.8 and all others
     * to 0.5. A factor above 1 can push the result past 1 (0.8 * 1.5 = 1.2), and then the tree
     * always survives the draw in killTrees.
     */
    private double correctSurvivalProbability(int sp, double prob) {
        if (sp < 500) {
            if ((sp < 200 && sp >= 110) || sp == 211) {
                return prob;
            }
            if (sp == 341 || sp == 342 || sp == 221) {
                return prob * 1.5;
            }
            if (sp == 353 || sp == 357) {
                return prob * 1.4;
            }
            if (sp == 431 || sp == 358 || ((sp >= 355) && (sp <= 356))) {
                return prob * 1.3;
            }
            if ((sp >= 410 && sp <= 414) || sp == 351 || sp == 354 || (sp >= 331 && sp < 334) || sp == 311) {
                return prob * 1.2;
            }
            if (sp == 113 || sp == 352 || (sp >= 321 && sp <= 323) || sp == 442) {
                return prob * 1.1;
            }
            if (sp >= 421 && sp <= 423) {
                return prob * 0.8;
            }
            if (sp == 430 || ((sp >= 432) && (sp <= 434)) || sp == 441) {
                return prob * 0.7;
            }
            return prob * 0.8;
        }
        if (sp == 711 || sp == 712) {
            return prob;
        }
        if (sp == 611 || sp == 731 || sp == 523) {
            return prob * 0.9;
        }
        if (sp == 541 || sp == 542) {
            return prob * 0.8;
        }
        if (sp >= 800 && sp < 900) {
            return prob * 0.7;
        }
        if (sp >= 521 && sp <= 529) {
            return prob * 0.6;
        }
        return prob * 0.5;
    }

    /**
     * Maps a species code to the mortality group used by simulateRied. Codes 100-199, 410-414 and
     * 351 give 1; codes 500 and above, except 999, give 7; 999 gives 9; everything else, including
     * codes below 100, gives 2. For example, 412 gives 1 and 311 gives 2.
     */
    private int getGroupByCode(int spcode) {
        if ((spcode >= 100 && spcode < 200) || (spcode >= 410 && spcode <= 414) || (spcode == 351)) {
            return 1;
        } else if (spcode >= 500 && spcode != 999) {
            return 7;
        } else if (spcode == 999) {
            return 9;
        } else {
            return 2;
        }
    }

    /**
     * Reads a stand and removes trees through the external groundwater mortality model (mort_a)
     * and the root gnawer (mort_cc). It stores the removal counts for the percentage getters, then
     * grows and treats through the Stand overload using the settings in info.
     */
    public Stand simulateRied(int id, String sourcename, int years, boolean mort_a, boolean mort_cc, String newname, MetaInfoAutoTreatment info) {
        Stand st = sq_read.readStand(id, sourcename, read_dt);

        st.water = info.water;

        // Counters are reset on every call, so the getters reflect only this stand.
        nliving_start = 0;
        n_mkd = 0;
        n_gwd = 0;

        dg = 0;
        double fac_sum = 0;
        // Living trees (out == -1) with code below 900 give the start stem count and the
        // fac-weighted mean diameter.
        for (int i = 0;i < st.ntrees;i++) {
            if (st.tr[i].out == -1 && st.tr[i].code < 900) {
                nliving_start += st.tr[i].fac;
                dg += st.tr[i].d * st.tr[i].fac;
                fac_sum += st.tr[i].fac;
            }
        }

        dg /= fac_sum;
        // Example: a mean of 24.3 gives round(11.65) = 12, then 12 * 2 + 1 = 25, and the stored
        // value is 250.
        dg = (Math.round((dg - 1) / 2) * 2 + 1) * 10; //set d class to middle value of height class

        double dg_all = dg;
        double classwidth = 1.5;
        // Assigns each tree a layer from the stand's height profile using height classes 1.5 wide;
        // the layer mean diameters below are built from these layers.
        hp.setLayersByHeightProfile(hp.getHeightKSFProfile(st, classwidth), classwidth, st);

        // Four layers are summed; trees with layer -1 or code 999 stay out of the layer means.
        double layerdg[] = new double[4];
        double layercount[] = new double[4];

        for (int i = 0;i < st.ntrees;i++) {
            if (st.tr[i].out == -1 && st.tr[i].code < 999 && st.tr[i].layer != -1) {
                layerdg[st.tr[i].layer] += st.tr[i].d * st.tr[i].fac;
                layercount[st.tr[i].layer] += st.tr[i].fac;
            }
        }

        // Each layer mean is snapped to a class centre in the same way as the stand mean.
        for (int i = 0;i < 4;i++) {
            layerdg[i] /= layercount[i];
            layerdg[i] = (Math.round((layerdg[i] - 1) / 2) * 2 + 1) * 10; //set d class to middle value of height class
        }

        double ac = 0;
        if (mort_a) {

            tree_die_bu.clear();
            tree_die_ei.clear();
            tree_die_ki.clear();

            boolean contains = true;
            if (contains) {

                // Minimum gwst of this stand from the wasim table for newname, with its sign
                // flipped. It stays 0 when the query fails, the table is not found or no row comes
                // back.
                int gw = 0;

                try {
                    Connection con = this.sq_read.getConnection();
                    // The table name is matched case-insensitively against the database metadata
                    // and quoted before it goes into the query.
                    String wasimTable = resolveTableName(con, "wasim_" + newname);
                    try (Statement stmt = con.createStatement(); ResultSet rs = stmt.executeQuery("SELECT min(gwst) FROM " + wasimTable + " WHERE id=" + id)) {
                        if (rs.next()) {
                            gw = rs.getInt(1);
                            gw *= -1;
                        }
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "WPEngine", e);
                }

                for (int i = 0;i < st.ntrees;i++) {
                    // Only living trees aged 34 or more, other than code 999, are clustered.
                    // Groups 1, 2 and 7 then apply their own minimum ages of 39, 49 and 34.
                    if (st.tr[i].out == -1 && st.tr[i].age >= 34 && st.tr[i].code != 999) {
                        int sg = getGroupByCode(st.tr[i].code);

                        boolean use_gw_ref = true;
                        // Trees no older than the years since start_year_ried use their own gw as
                        // reference instead of info.gwst_ref. For example, a tree aged 20 in stand
                        // year 2030 (23 years) uses gw.
                        if (st.tr[i].age <= st.year - start_year_ried) {
                            use_gw_ref = false;
                        }

                        // Trees in layers 0 and 1 use their layer's mean diameter class; all other
                        // trees use the stand's class.
                        if (st.tr[i].layer >= 0 && st.tr[i].layer < 2) {
                            dg = layerdg[st.tr[i].layer];
                        } else {
                            dg = dg_all;
                        }

                        switch (sg) {
                            case 1:
                                if (st.tr[i].age >= 39) {
                                    // Group 1 snaps the diameter to an odd class centre: d 37.6
                                    // gives round(18.3) = 18, then 18 * 2 + 1 = 37, class 370.
                                    // With age 85 the key is 370085, so trees share a predicate
                                    // only when both class and age match.
                                    int d_class = (int) ((Math.round((st.tr[i].d - 1) / 2) * 2 + 1) * 10);
                                    int d_a_class = d_class * 1000 + st.tr[i].age;
                                    if (tree_die_ei.containsKey(d_a_class)) {
                                        tree_die_ei.get(d_a_class).addID(i);
                                    } else {
                                        // Age is capped at 175 for the model call, but the cluster
                                        // key keeps the real age.
                                        int cor_age = st.tr[i].age;
                                        if (cor_age > 175) {
                                            cor_age = 175;
                                        }

                                        String pred;

                                        if (use_gw_ref) {
                                            pred = "get_mort_ei(" + cor_age + ", " + years + ", " + d_class + ", " + dg + ", " + gw + ", " + info.gwst_ref + ", \"" + info.bg_gwd + "\", " + info.nfk140 + ")";
                                        } else {
                                            pred = "get_mort_ei(" + cor_age + ", " + years + ", " + d_class + ", " + dg + ", " + gw + ", " + gw + ", \"" + info.bg_gwd + "\", " + info.nfk140 + ")";
                                        }

                                        // The predicate built from a cluster's first tree stands
                                        // for every later tree with the same key.
                                        AgeDBHCluster cluster = new AgeDBHCluster(pred);
                                        cluster.addID(i);
                                        tree_die_ei.put(d_a_class, cluster);
                                    }
                                }
                                break;
                            case 2:
                                if (st.tr[i].age >= 49) {
                                    // Groups 2 and 7 snap to even class bounds, without the +1: d
                                    // 37.6 gives 360.
                                    int d_class = (int) ((Math.round((st.tr[i].d - 1) / 2) * 2) * 10);
                                    int d_a_class = d_class * 1000 + st.tr[i].age;
                                    if (tree_die_bu.containsKey(d_a_class)) {
                                        tree_die_bu.get(d_a_class).addID(i);
                                    } else {
                                        int cor_age = st.tr[i].age;
                                        // Age is capped at 174 for this model call.
                                        if (cor_age > 174) {
                                            cor_age = 174;
                                        }

                                        String pred;

                                        if (use_gw_ref) {
                                            pred = "get_mort_bu(" + cor_age + ", " + years + ", " + d_class + ", " + dg + ", " + gw + ", " + info.gwst_ref + ", \"" + info.bg_gwd + "\", " + info.nfk140 + ")";
                                        } else {
                                            pred = "get_mort_bu(" + cor_age + ", " + years + ", " + d_class + ", " + dg + ", " + gw + ", " + gw + ", \"" + info.bg_gwd + "\", " + info.nfk140 + ")";
                                        }

                                        AgeDBHCluster cluster = new AgeDBHCluster(pred);
                                        cluster.addID(i);
                                        tree_die_bu.put(d_a_class, cluster);
                                    }
                                }
                                break;
                            case 7:
                                if (st.tr[i].age >= 34) {
                                    int d_class = (int) ((Math.round((st.tr[i].d - 1) / 2) * 2) * 10);
                                    int d_a_class = d_class * 1000 + st.tr[i].age;
                                    if (tree_die_ki.containsKey(d_a_class)) {
                                        tree_die_ki.get(d_a_class).addID(i);
                                    } else {
                                        int cor_age = st.tr[i].age;
                                        // Age is capped at 153 for this model call.
                                        if (cor_age > 153) {
                                            cor_age = 153;
                                        }

                                        String pred;

                                        if (use_gw_ref) {
                                            pred = "get_mort_ki(" + cor_age + ", " + years + ", " + d_class + ", " + dg + ", " + gw + ", " + info.gwst_ref + ", \"" + info.bg_gwd + "\", " + info.nfk140 + ")";
                                        } else {
                                            pred = "get_mort_ki(" + cor_age + ", " + years + ", " + d_class + ", " + dg + ", " + gw + ", " + gw + ", \"" + info.bg_gwd + "\", " + info.nfk140 + ")";
                                        }

                                        AgeDBHCluster cluster = new AgeDBHCluster(pred);
                                        cluster.addID(i);
                                        tree_die_ki.put(d_a_class, cluster);
                                    }
                                }
                                break;
                        }
                    }
                }
                // Each group is sent as its own request, in the order group 7, group 1, group 2,
                // and the killed fac is summed.
                ac += killTrees(tree_die_ki, st);
                ac += killTrees(tree_die_ei, st);
                ac += killTrees(tree_die_bu, st);
            }
        }

        double mc = 0;
        if (mort_cc) {
            // The root gnawer returns the stems it removed, using the mean grub density from info.
            mc = this.gnawer.gnawRoots(st, info.mean_grub_dens);
        }

        // Counts are stored, and the stand re-sorted and its species re-described, only when
        // something died; otherwise the counters keep their reset value of 0.
        if ((ac > 0) || (mc > 0)) {
            this.n_mkd = mc;
            this.n_gwd = ac;
            System.out.println("death by ahner: " + ac + ", death by grub: " + mc);
            st.sortbyd();
            st.descspecies();
        }

        // Growth and treatment follow in the Stand overload, using the years and rule set passed
        // here.
        simulateRied(st, info.trophie, info.water, info.nc_type, info.nc_mb, info.nc_wet, info.nc_min_std, info.min_n_h, info.protect_old_growth, years, info.regelset);
        return st;
    }

    /**
     * run the simulation for a stand until a given year
     *
     * @param until_year the year where the simulation will stop
     * @param fixout flag if a fixed year treatment is used
     */
    public Stand simulateUntil(int id, String sourcename, SimulationParameters sp, int until_year, boolean fixout, String thWebServiceName, int nTries, int timeOutMs) {

        Stand st = sq_read.readStand(id, sourcename, read_dt);

        // A negative difference grows the stand back instead; a zero difference only re-sorts it
        // and re-describes its species.
        int years = until_year - st.year;

        if (years > 0) {

            if (fixout) {

                // fix_out rows are applied in outyear order. Each row's year, species range,
                // minimum target diameter, volume and type go to performeFixVolOut.
                String sql = "SELECT * from fix_out WHERE id=" + id + " ORDER by outyear";
                int pc = 0;

                try (Statement stmt = this.sq_read.getConnection().createStatement(); ResultSet rs = stmt.executeQuery(sql);) {

                    while (rs.next()) {
                        year = rs.getInt("outyear");
                        spfrom = rs.getInt("spfrom");
                        spto = rs.getInt("spto");
                        type = rs.getInt("type");
                        volout = rs.getDouble("vol_out_ha");
                        mindbh = rs.getDouble("min_target_dbh");

                        this.performeFixVolOut(st, spfrom, spto, mindbh, volout, year, type);

                        pc++;

                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "WPEngine", e);
                }

                // When the stand has no fix_out rows and sp allows treatments, the stand grows to
                // until_year and gets one performTreatment pass there.
                if (pc == 0 && sp != null && sp.eingriffe) {

                    int diff = until_year - st.year;
                    if (diff > 0) {
                        st.grow2(diff, false, sp.mortalitaet);
                    }
                    this.performTreatment(st, sp);
                }
                // Grows from the last fixed removal up to until_year; it does nothing when a step
                // above already reached that year.
                int diff = until_year - st.year;
                if (diff > 0) {
                    st.grow2(diff, false, sp.mortalitaet);
                }

            } else {
                // Without fix_out, the normal rule-set simulation runs for the whole difference.
                this.simulate3(st, sp, years, thWebServiceName, nTries, timeOutMs);
            }

        } else if (years < 0) {
            System.out.println("stand " + st.standname + " growing back " + years + " year(s).");
            // growBack takes the positive number of years.
            st.growBack(years * -1, false);
        }

        st.sortbyd();
        st.descspecies();

        return st;

    }

    /**
     * Calls simulate3 directly, so a StandardTreatment given to the constructor is not applied
     * here. The result is written under targetname through sq_write.
     */
    public void simulateAndSave(int id, String sourcename, String targetname, SimulationParameters sp, int years, String thWebServiceName, int nTries, int timeOutMs) {

        Stand st = sq_read.readStand(id, sourcename, read_dt);
        this.simulate3(st, sp, years, thWebServiceName, nTries, timeOutMs);
        sq_write.writeStand(st, targetname);

    }

    private void corrReg(Stand st) {
        System.out.println("ntrees:" + st.ntrees);
        int to = st.ntrees;
        for (int i = 0; i < to;i++) {
            if ((st.tr[i].d < 7) && (st.tr[i].cw == 2.52) && (st.tr[i].code < 900)) {
                st.tr[i].x = -9;
                st.tr[i].y = -9;

                // bestehenden tree klonen
                this.addCloneT(i, st);

            }

        }

        st.sortbyd();

        GenerateXY gen = new GenerateXY();
        gen.zufall(st);
    }

    /**
     * Appends a copy of the tree at index, named with ntrees + 1, and copies crop, tempcrop and
     * habitat as 0/1 integers along with position, fac and volume v. Returns the new tree's index,
     * or -9 when the species is not defined for the stand.
     */
    public int addCloneT(int index, Stand st) {

        Tree t = st.tr[index];

        int zb, tzb, hb;
        zb = 0;
        tzb = 0;
        hb = 0;

        if (t.crop) {
            zb = 1;
        }
        if (t.tempcrop) {
            tzb = 1;
        }
        if (t.habitat) {
            hb = 1;
        }

        String newn = Integer.toString(st.ntrees + 1);

        try {

            st.addtreefac(t.code, newn, t.age, t.out, t.d, t.h, t.cb, t.cw, t.si, t.x, t.y, t.z, zb, tzb, hb, t.fac);

            st.tr[st.ntrees - 1].v = t.v;

            return st.ntrees - 1;

        } catch (SpeciesNotDefinedException e) {
            LOGGER.log(Level.SEVERE, "WPEngine", e);
        }
        return -9;
    }

    /**
     * Ensures a share of large living trees are habitat trees. erhalt_alt has the form
     * percent_species; for example, "20_-1" means 20 % over all species. A species code limits
     * both the existing count and the new marks to that species. The diameter threshold is 50, or
     * the species' target diameter minus 1 when that target is below 50.
     */
    private void markTreesAsHabitatTrees(Stand st, String erhalt_alt) {
        split_string = erhalt_alt.split("_");
        double pro_perc = Double.parseDouble(split_string[0]) / 100;
        int species = Integer.parseInt(split_string[1]);

        double dbh_pro = 50;

        if (species != -1) {
            for (int i = 0;i < st.nspecies;i++) {
                if (st.sp[i].code == species) {
                    if (st.sp[i].trule.targetDiameter < 50) {
                        dbh_pro = st.sp[i].trule.targetDiameter - 1;
                    }
                    break;
                }
            }
        }

        double n_soll = 0;
        double n_ist = 0;

        for (int i = 0;i < st.ntrees;i++) {
            if (st.tr[i].out == -1 && st.tr[i].d >= dbh_pro) {
                n_soll += st.tr[i].fac;

                if (st.tr[i].habitat && (st.tr[i].code == species || species == -1)) {
                    n_ist += st.tr[i].fac;
                }
            }
        }
        // The target is a share of all large trees of every species: 150 stems with d >= dbh_pro
        // at 20 % gives 30.
        n_soll = pro_perc * n_soll;

        if (n_ist >= n_soll) {
            return;
        }

        // Trees are marked in array order until the count reaches the target, so the last mark can
        // overshoot it by that tree's fac. If there are too few candidates, the target stays
        // unmet.
        for (int i = 0;n_ist < n_soll && i < st.ntrees;i++) {
            if (st.tr[i].out == -1 && st.tr[i].d >= dbh_pro && !st.tr[i].habitat && (st.tr[i].code == species || species == -1)) {
                st.tr[i].habitat = true;
                n_ist += st.tr[i].fac;
            }
        }
    }

    /**
     * grow the stand and apply the treatment rules of the selected rule set
     *
     * @param st stand
     * @param years number of years to grow
     * @param regelset rule set to use
     */
    public void simulateRied(Stand st, int naehrs, int feuchte, int nc_type, boolean mb, int nc_wet, boolean min_std, int min_n_h, String protect_old_growth, int years, int regelset) {

        int simyears = years;

        if (simyears < 0) {
            simyears = 0;
        }

        if (simyears > 0) {
            st.grow2(years, true);
        }

        WaldbauSteuerung wbs = new WaldbauSteuerung();

        InterfaceBztRegel ib;
        InterfaceTargetDiameter it;
        InterfaceNutzung in;
        InterfaceWaldbau iw;

        // Rule sets 1 and 2 share the BZT, target diameter and Nutzung objects and differ only in
        // the Waldbau rules. Set 3 uses the MB variants, and any other value behaves like set 1.
        switch (regelset) {
            case 1:
                ib = bzt12;
                it = td12;
                in = nutz12;
                iw = wbr1;
                break;
            case 2:
                ib = bzt12;
                it = td12;
                in = nutz12;
                iw = wbr2;
                break;
            case 3:
                ib = bztmb;
                it = tdmb;
                in = nutzmb;
                iw = wbrmb;
                break;
            default:
                ib = bzt12;
                it = td12;
                in = nutz12;
                iw = wbr1;
        }
        
        
        // Without a target type, the WET variant is used only when nc_type is nonzero and nc_wet
        // is given, with nc_wet - 900 as the type (912 gives 12). With a target type, that type is
        // used and nc_type only switches the boolean flag.
        if (st.trule.targetType == 0) {
            if (nc_type == 0 || nc_wet == -1) {
                wbs.setTreatment(st, naehrs, feuchte, false, it, iw, ib, in);
            } else {
                wbs.setTreatmentWET(st, nc_wet - 900, naehrs, feuchte, true, it, iw, ib, in);
            }
        } else {
            if (nc_type == 0) {
                wbs.setTreatmentWET(st, st.trule.targetType, naehrs, feuchte, false, it, iw, ib, in);
            } else {
                wbs.setTreatmentWET(st, st.trule.targetType, naehrs, feuchte, true, it, iw, ib, in);
            }
        }

        // Baseline protection on every run is 3 habitat trees, type 1, no minority protection, no
        // minimum covering and a protection diameter of 9999; nc_type 1 overrides it below.
        int n_habitat = 3;
        int habitat_type = 1;
        double min_covering = 0.0;
        int dbh_protected = 9999;
        treat.setNatureProtection(st, n_habitat, habitat_type, false, min_covering, dbh_protected);

        // nc_type 1 raises minimum covering to 0.3, or to 0.4 with minority protection and an
        // empty planting string when min_std is set. It protects diameters from 50 upward when mb
        // is set, and uses min_n_h habitat trees when that is positive.
        if (nc_type == 1) {
            if(protect_old_growth != null) {
                this.markTreesAsHabitatTrees(st, protect_old_growth);
            }
            boolean protect_minorities = false;
            System.out.println("turning on natural conservation treatment (" + st.standname + ")");
            n_habitat = 3;
            if (min_n_h > 0) {
                n_habitat = min_n_h;
            }
            habitat_type = 1;
            min_covering = 0.3;
            if (mb) {
                dbh_protected = 50;
            }
            if (min_std) {
                min_covering = 0.4;
                protect_minorities = true;
                st.trule.plantingString = "";
            }
            treat.setNatureProtection(st, n_habitat, habitat_type, protect_minorities, min_covering, dbh_protected);
        }

        // nc_type 2 or more skips thinning and harvest, but the stand is still updated and its
        // type refreshed.
        if (nc_type < 2) {
            treat.executeManager2(st);
        }

        treat.updateStandAfterThinning(st);
        st.bt = stf.getBT(st);
        // Unlike simulate3, the status-1 stand type is overwritten on every call with the value
        // from the chosen BZT rule.
        st.trule.standTypeAtStatus1 = ib.getWET(st);

    }

    /**
     * Looks up name case-insensitively among all tables in the metadata and returns the stored
     * spelling. The name is wrapped in the identifier quote with any embedded quotes doubled, so
     * WASIM_Run with quote " becomes "WASIM_Run"; without a quote string it is returned bare.
     * Throws SQLException when no table matches.
     */
    private String resolveTableName(Connection con, String name) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        String quote = md.getIdentifierQuoteString();
        try (ResultSet rs = md.getTables(null, null, null, null)) {
            while (rs.next()) {
                String table = rs.getString("TABLE_NAME");
                if (table != null && table.equalsIgnoreCase(name)) {
                    if (quote == null || quote.trim().isEmpty()) {
                        return table;
                    }
                    return quote + table.replace(quote, quote + quote) + quote;
                }
            }
        }
        throw new SQLException("table " + name + " not found");
    }

    /**
     * Creates the client class named by thWebServiceName through its no-argument constructor on
     * every call. The client updates the stand after years of growth, given the pre-growth heights
     * and diameters. Returns the client's result, or false when the class cannot be loaded or
     * created; callers do not read the result.
     */
    private boolean useWebService(String thWebServiceName, Stand st, int years, int nTries, int timeOutMs, double[] oldHeights, double[] oldDbh) {
        try {
            THServiceClient thws = (THServiceClient) Class.forName(thWebServiceName).newInstance();
            return thws.applyToStand(st, years, nTries, timeOutMs, bqRead, hp, oldHeights, oldDbh);
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException ex) {
            LOGGER.log(Level.SEVERE, "WPEngine", ex);
        }
        return false;
    }

    /**
     * Grows the stand using the parameter switches and, if a class name is given, applies the web
     * service. If treatments are on and pass the treatmentFactor draw, it sets nature protection,
     * skid trails, planting, thinning and harvest on the shared Treatment2 from rules and sp. It
     * then runs one of four treatment variants.
     */
    public void simulate3(Stand st, SimulationParameters sp, int years, String thWebServiceName, int nTries, int timeOutMs) {

        // set random type
        st.random.setRandomType(sp.randomEffects);

        boolean useWS = thWebServiceName != null;

        double[] oldHeights = null;
        double[] oldDbh = null;

        if (useWS) {
            oldHeights = new double[st.ntrees];
            oldDbh = new double[st.ntrees];
            for (int i = 0; i < st.ntrees;i++) {
                oldHeights[i] = st.tr[i].h;
                oldDbh[i] = st.tr[i].d;
            }
        }

        int simyears = years;

        // simulate back not yet possible
        if (simyears < 0) {
            simyears = 0;
        }

        if (simyears > 0) {
            // grow2 takes the einwuchs and mortalitaet switches from sp.
            st.grow2(years, sp.einwuchs, sp.mortalitaet);
        }

        if (useWS) {
            useWebService(thWebServiceName, st, years, nTries, timeOutMs, oldHeights, oldDbh);
        }

        // The random draw is skipped at treatmentFactor 1.0, so no random number is consumed in
        // that case.
        boolean doTreatment = sp.eingriffe;
        if (doTreatment && treatmentFactor < 1.0) {
            doTreatment = Math.random() <= treatmentFactor;
        }

        if (doTreatment) {

            // The status-1 stand type is taken from the rules only while it is still negative. The
            // same check after treatment also covers stands that were not treated.
            if ((st.status <= 1) && (st.trule.standTypeAtStatus1 < 0)) {
                st.trule.standTypeAtStatus1 = rules.getWET(st);
            }

            rules.prepareStand(st, sp);

            // Habitat type 2 here, whereas the ried path uses type 1.
            int habitaType = 2;
            double minStocking = sp.minStocking;
            int protectedDBH = sp.protectedDbh;

            treat.setNatureProtection(st, sp.n_habitat, habitaType, sp.minderheitenschutz, minStocking, protectedDBH);

            treat.setSkidTrails(st, rules.getRueckegasse(), sp.rueckeg_abs, sp.rueckeg_br);

            double criticalCrownClosure = rules.getCriticalCrownClosurePlanting();
            boolean clear = rules.getClearBeforePlanting();

            // Model data of the main species group from the rules supplies thinning intensity,
            // thinning limits and harvest limits below.
            mdhba = sp.hm_hba.get(rules.getMainSpeciesGroup());

            treat.setAutoPlanting(st, sp.pflanzen, clear, criticalCrownClosure, rules.getPlantingRules());

            treat.setThinningRegime(st, sp.thinningtype, mdhba.thinning_intensity, mdhba.t_min, mdhba.t_max, !sp.restFlDurchforsten);

            double degreeToClear = rules.getDegreeToClearOverStory();
            int ht = rules.getHarvesttype();
            String regeneration = rules.getRegenerationRules();

            treat.setHarvestRegime(st, ht, mdhba.h_min, mdhba.h_max, degreeToClear, regeneration);

            // Thinning type 5 loads mittelwald.properties from ModellData/treatment under the
            // working directory on first use and reuses the instance afterwards. An IOException
            // during loading is only logged.
            if (sp.thinningtype == 5) {
                if (mt == null) {
                    mt = new MittelwaldTreatment();
                    File file = new File("");
                    try {
                        String p = file.getCanonicalPath();
                        String s = System.getProperty("file.separator");
                        p += s + "ModellData" + s + "treatment" + s + "mittelwald.properties";
                        MittelwaldTreatment.initByFile(new File(p), mt);
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "WPEngine", e);
                    }
                }
                mt.apply(st);
            } else if (sp.thinningtype == 4) {

                st.trule.minThinningVolume = Double.POSITIVE_INFINITY;  // keine Durchforstung bei TLYT-Methode

                // The yield-table helper is built once with its standard data; it sets its own
                // thinning regime and treats the stand over the simulated years.
                if (tlyt == null) {
                    tlyt = new TreatLikeYieldTable();
                    tlyt.initStandard();
                }

                tlyt.setThinningRegime(st);
                tlyt.treat(st, simyears);

            } else if (sp.minBAEt) {

                // minBAEt uses the Reanimator, built once, passing the shared Treatment2 together
                // with the harvest type, maximum harvest volume and regeneration rules.
                if (reanim == null) {
                    reanim = new Reanimator();
                    reanim.initStandard();
                }

                reanim.treatMinBaEt(treat, st, simyears, ht, mdhba.h_max, regeneration);

            } else {
                // Otherwise the regimes set above are run directly.
                treat.executeManager2(st);
            }

        }
        // Runs whether or not a treatment happened, so aggregates and the stand type are always
        // refreshed.
        treat.updateStandAfterThinning(st);

        if ((st.status <= 1) && (st.trule.standTypeAtStatus1 < 0)) {
            st.trule.standTypeAtStatus1 = rules.getWET(st);
        }

        st.bt = stf.getBT(st);

    }

    /**
     * get the query class for the database from where the stand records are read from
     */
    public StandQueries getStandQueriesRead() {
        return sq_read;
    }

    /**
     * get the query class for the database where the records are written to
     */
    public StandQueries getStandQueriesWrite() {
        return sq_write;
    }

    /**
     * set the query class for the database from where the stand records are read from
     */
    public void setStandQueriesRead(StandQueries sq_read) {
        this.sq_read = sq_read;
    }

    /**
     * set the query class for the database where the records are written to
     */
    public void setStandQueriesWrite(StandQueries sq_write) {
        this.sq_write = sq_write;
    }

    /**
     * Removes a fixed volume per hectare from species speciesfrom to speciesto through the
     * TreatmentEmulator, after pointing it at the stand and checking it against year. Type 2 thins
     * and type 3 harvests using mindbh; any other type removes nothing. A volume of 0 or less
     * skips everything, including the re-sort.
     */
    public void performeFixVolOut(Stand st, int speciesfrom, int speciesto, double mindbh, double vol_ha, int year, int type) {

        if (vol_ha > 0.0) {
            tm.setStand(st);
            tm.checkAndGrow(year);

            switch (type) {
                case 2: // Thinning
                    tm.thinStand(speciesfrom, speciesto, vol_ha);
                    break;
                case 3: // Harvesting
                    tm.harvestStand(speciesfrom, speciesto, mindbh, vol_ha, 3, 0);
                    break;
            }

            // After a removal, the stand is re-sorted by diameter and neighbours are selected
            // again.
            st.sortbyd();
            st.selectNeighborTrees();
        }
    }

    /**
     * Writes st.trule directly from SimulationParameters for the species group of the stand type
     * and runs a fresh Treatment2 once. Thinning types 0, 1 and 2 set selective, area-wide and
     * low-thinning flags; harvest types 0, 1 and 2 set volumes and harvest pattern. Any other
     * value leaves the earlier trule settings in place.
     */
    public void performTreatment(Stand st, SimulationParameters md) {

        // Stand type 25 gives group 200 via floor(25 / 10) * 100. Types below 10 give 0, which is
        // replaced by 200.
        int bt_bagrp = getBaGrpFromBT(st.bt);

        if (bt_bagrp == 0) {
            bt_bagrp = 200;
        }

        // md.hm_hba must contain that group.
        mdhba = md.hm_hba.get(bt_bagrp);

        st.trule.skidtrails = false;

        switch (md.thinningtype) {
            case 0:
                st.trule.typeOfThinning = 0;
                // Selektiv
                st.trule.thinArea = false;
                st.trule.selectCropTrees = true;
                st.trule.reselectCropTrees = true;
                st.trule.selectCropTreesOfAllSpecies = false;
                st.trule.releaseCropTrees = true;
                st.trule.cutCompetingCropTrees = false;
                st.trule.releaseCropTreesSpeciesDependent = true;
                break;
            case 1:
                st.trule.typeOfThinning = 1;
                // flächig:
                st.trule.selectCropTrees = false;
                st.trule.thinArea = true;
                st.trule.reselectCropTrees = false;
                st.trule.selectCropTreesOfAllSpecies = false;
                st.trule.releaseCropTrees = false;
                st.trule.cutCompetingCropTrees = false;
                st.trule.releaseCropTreesSpeciesDependent = false;
                break;
            case 2:
                st.trule.typeOfThinning = 2;
                //Niederdurchforstung
                st.trule.selectCropTrees = false;
                st.trule.thinArea = false;
                //selektiv, flächig od Niederdurchforstung: 0/1/2
                st.trule.reselectCropTrees = false;
                st.trule.selectCropTreesOfAllSpecies = false;
                st.trule.releaseCropTrees = false;
                st.trule.cutCompetingCropTrees = false;
                st.trule.releaseCropTreesSpeciesDependent = false;
                break;
        }

        switch (md.harvesttype) {
            case 0:
                st.trule.minThinningVolume = mdhba.t_min;
                st.trule.maxThinningVolume = mdhba.t_max;
                st.trule.thinAreaSpeciesDependent = true;
                st.trule.thinningIntensityArea = 0;

                st.trule.minHarvestVolume = mdhba.h_min;
                st.trule.maxHarvestVolume = mdhba.h_max;
                st.trule.typeOfHarvest = 0; // in kleinen Trupps
                st.trule.harvestLayerFromBelow = false;
                st.trule.maxHarvestingPeriode = 6;
                st.trule.lastTreatment = 0;
                break;
            case 1:
                st.trule.minThinningVolume = mdhba.t_min;
                st.trule.maxThinningVolume = mdhba.t_max;
                st.trule.thinAreaSpeciesDependent = true;
                st.trule.thinningIntensityArea = 0;

                st.trule.minHarvestVolume = mdhba.h_min;
                st.trule.maxHarvestVolume = mdhba.h_max;
                st.trule.typeOfHarvest = 8; //truppweise um starke nachbarn
                st.trule.harvestLayerFromBelow = false;
                st.trule.maxHarvestingPeriode = 5;

                st.trule.lastTreatment = 5;
                st.trule.cutCompetingCropTrees = false;

                st.trule.startOfHarvest = 0;
                break;
            case 2:
                st.trule.minThinningVolume = mdhba.t_min;
                st.trule.maxThinningVolume = mdhba.t_max;
                st.trule.thinAreaSpeciesDependent = true;
                st.trule.thinningIntensityArea = 0;

                st.trule.minHarvestVolume = mdhba.h_min;
                st.trule.maxHarvestVolume = 99999;
                st.trule.typeOfHarvest = 9;
                st.trule.harvestLayerFromBelow = false;
                st.trule.maxHarvestingPeriode = 0;
                st.trule.lastTreatment = 0;
                break;
        }

        st.trule.protectMinorities = md.minderheitenschutz;

        // Stands with size below 1 get the full habitat count with probability equal to their size
        // and none otherwise; size 0.25 keeps it in about a quarter of runs.
        int nhab;
        if (st.size < 1) {
            if (Math.random() <= st.size) {
                nhab = md.n_habitat;
            } else {
                nhab = 0;
            }
        } else {
            nhab = md.n_habitat;
        }

        st.trule.nHabitat = nhab;

        st.trule.thinningIntensity = mdhba.thinning_intensity;

        // durchmesser eintragen
        for (int i = 0; i < st.nspecies;i++) {
            // Code 999 is skipped; every other species needs an entry in hm_bagrp for its code
            // group.
            if (st.sp[i].code != 999) {

                int bagrp = st.sp[i].spDef.codeGroup;
                ModelDataBaGrp mdgrp = md.hm_bagrp.get(bagrp);

                // The first ';'-separated field of the group's thinning string is the minimum crop
                // tree height.
                st.sp[i].trule.minCropTreeHeight = Double.parseDouble(mdgrp.thinning.split(";")[0]);

                // Zieldurchmesser
                st.sp[i].trule.targetDiameter = mdgrp.target_d;

                // gewünschte Anteile:
                st.sp[i].trule.targetCrownPercent = st.sp[i].percCSA;

                // Anzahl der Zielstämme:
                st.sp[i].trule.numberCropTreesWanted = this.numberOfCropTrees(st.sp[i], st.sp[i].trule.targetDiameter, st.sp[i].trule.targetCrownPercent, st.modelRegion, st);

            }
        }

        // Crown shares of species below 900 are normalised to sum to 100, so 30 and 20 become 60
        // and 40. numberCropTreesWanted above was computed from the raw share.
        double sum = 0;
        for (int i = 0; i < st.nspecies; i++) {
            if(st.sp[i].code < 900) {
                sum += st.sp[i].percCSA;
            }
        }
        
        for (int i = 0; i < st.nspecies;i++) {
            if (st.sp[i].code < 900) {
                Double w = (100.0 * st.sp[i].percCSA / sum);
                st.sp[i].trule.targetCrownPercent = w;
            }
        }

        // A fresh Treatment2 runs here, so the shared instance's settings are left untouched.
        Treatment2 treatment3 = new Treatment2();
        treatment3.executeManager2(st);
        treatment3.updateStandAfterThinning(st);
    }

    /*
     * number of crop trees per hectare for the given target diameter and share in percent
     */
    private int numberOfCropTrees(Species species, double diameter, double percentage, String modelregion, Stand st) {

        // The crown width at the target diameter is used as the crop tree spacing, and 10000 is
        // divided by the area of that circle and scaled by the share. For example, width 10 gives
        // 10000 / 78.54 = 127.3, times 40 % = 50.9, truncated to 50.
        Tree atree = new Tree();
        atree.code = species.code;
        atree.sp   = species;
        atree.d = diameter;
        double dist_ct = atree.calculateCw();
        return (int) (10000.0 / ((Math.PI * Math.pow(dist_ct, 2)) / 4) * percentage / 100);

    }

    private int getBaGrpFromBT(int code) {
        return (int) ((Math.floor((double) code / 10)) * 100);
    }

    /**
     * One mortality request: the predicate built for the first tree with a diameter-age key, plus
     * the st.tr indices of all trees sharing that key. killTrees resolves these indices against
     * st.tr, so the stand must not be re-sorted between clustering and killing.
     */
    private class AgeDBHCluster {

        ArrayList<Integer> ids;
        String pred;

        /**
         * Create new AgeDBHCluster
         */
        public AgeDBHCluster(String pred) {
            this.pred = pred;
            this.ids = new ArrayList<>();
        }

        public void addID(int id) {
            this.ids.add(id);
        }

    }

    /**
     * Frees the yield-table and Reanimator helpers if they were ever created; the mittelwald
     * helper and the database objects are not touched.
     */
    public void releaseRecources() {
        
        if (tlyt != null) {
            tlyt.releaseRecources();
        }

        if (reanim != null) {
            reanim.releaseRecources();
        }
        
    }
}
