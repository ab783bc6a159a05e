package Simulation.treatment.std;

import Database.ConnectionFactory;

import Simulation.ModelDataBaGrp;
import Simulation.ModelDataHBA;
import Simulation.SimulationParameters;
import Simulation.treatment.RulesetsTreatment3;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Stand;
import treegross.treatment.Treatment2;

/**
 * The standard treatment of a county, read from the model database (HSQL, ModellData/wpengine_hsql):
 * per silvicultural rule (wbrule, 0 = stands without rule) the single values of a parameter file
 * (table std_treatment) and the values per species group (table std_treatment_group). Each rule
 * becomes a set of simulation parameters, applied to a stand as the parameter-file simulation does.
 */
public class StandardTreatment {

    private static final Logger LOGGER = Logger.getLogger(StandardTreatment.class.getName());

    /** parameters by wbrule */
    private final HashMap<Integer, SimulationParameters> rules = new HashMap<>();

    /**
     * the rules of a database holding one standard only (all rows)
     *
     * @param dbPath path of the model database
     */
    public StandardTreatment(String dbPath) {
        this(dbPath, null);
    }

    /**
     * @param dbPath path of the model database
     * @param county the county whose standard is used (null: all rows)
     */
    public StandardTreatment(String dbPath, String county) {
        Connection con = new ConnectionFactory().openDBConnection(5, dbPath, "wpengine", "wpengine", false, true);
        if (con == null) {
            LOGGER.log(Level.SEVERE, "standard treatment database {0} not opened", dbPath);
            return;
        }
        String where = county != null ? " WHERE county = ?" : "";
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM std_treatment" + where);
                PreparedStatement pg = con.prepareStatement("SELECT * FROM std_treatment_group" + where)) {
            if (county != null) {
                ps.setString(1, county);
                pg.setString(1, county);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SimulationParameters sp = new SimulationParameters();
                    sp.thinningtype = rs.getInt("thinningtype");
                    sp.harvesttype = rs.getInt("harvesttype");
                    sp.n_habitat = rs.getInt("n_habitat");
                    sp.minderheitenschutz = rs.getBoolean("minderheitenschutz");
                    sp.minStocking = rs.getDouble("min_stocking");
                    sp.protectedDbh = rs.getInt("protected_dbh");
                    sp.rueckeg_abs = rs.getDouble("rueckeg_abs");
                    sp.rueckeg_br = rs.getDouble("rueckeg_br");
                    sp.pflanzen = rs.getBoolean("pflanzen");
                    sp.restFlDurchforsten = rs.getBoolean("rest_fl_durchforsten");
                    sp.minBAEt = rs.getBoolean("min_ba_et");
                    rules.put(rs.getInt("wbrule"), sp);
                }
            }
            try (ResultSet rs = pg.executeQuery()) {
                while (rs.next()) {
                    SimulationParameters sp = rules.get(rs.getInt("wbrule"));
                    int grp = rs.getInt("hba");
                    if (sp == null) {
                        continue;
                    }
                    sp.hm_hba.put(grp, new ModelDataHBA(grp, rs.getDouble("h_max"), rs.getDouble("h_min"),
                            rs.getDouble("t_max"), rs.getDouble("t_min"), rs.getDouble("thinning_intensity"),
                            rs.getDouble("degree_to_clear_overstory"), rs.getBoolean("clear_before_planting"),
                            rs.getDouble("critical_crown_closure_planting"), rs.getDouble("skidtrails_start"),
                            rs.getDouble("skidtrails_end"), rs.getString("regeneration_rules")));
                    sp.hm_bagrp.put(grp, new ModelDataBaGrp(grp, rs.getDouble("target_d"), rs.getString("thinning").trim(),
                            rs.getInt("crop_tree_number"), false));
                }
            }
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, "standard treatment not read from " + dbPath, ex);
            rules.clear();
        } finally {
            try {
                con.close();
            } catch (SQLException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
        }
        if (rules.isEmpty()) {
            LOGGER.log(Level.SEVERE, "no standard treatment for county {0} in {1}", new Object[]{county, dbPath});
        }
    }

    /**
     * @return true if the standard holds at least one rule
     */
    public boolean isDefined() {
        return !rules.isEmpty();
    }

    /**
     * sets the treatment of the stand from its rule (the rule 0 for a rule the standard lacks):
     * the rule set prepares the stand, then nature protection, skid trails, planting, thinning
     * and harvest are set on the treatment, which is executed afterwards
     *
     * @param st the stand
     * @param rules the rule set of the development types
     * @param treat the treatment
     * @param wbrule the stand's silvicultural rule (metadata.std_wbrule, 0 = none)
     */
    public void assignTreatment(Stand st, RulesetsTreatment3 rules, Treatment2 treat, int wbrule) {
        SimulationParameters sp = this.rules.containsKey(wbrule) ? this.rules.get(wbrule) : this.rules.get(0);
        if (sp == null) {
            sp = this.rules.values().iterator().next();
        }
        rules.prepareStand(st, sp);
        treat.setNatureProtection(st, sp.n_habitat, 2, sp.minderheitenschutz, sp.minStocking, sp.protectedDbh);
        treat.setSkidTrails(st, rules.getRueckegasse(), sp.rueckeg_abs, sp.rueckeg_br);
        ModelDataHBA m = sp.hm_hba.get(rules.getMainSpeciesGroup());
        treat.setAutoPlanting(st, sp.pflanzen, rules.getClearBeforePlanting(),
                rules.getCriticalCrownClosurePlanting(), rules.getPlantingRules());
        treat.setThinningRegime(st, sp.thinningtype, m.thinning_intensity, m.t_min, m.t_max, !sp.restFlDurchforsten);
        treat.setHarvestRegime(st, rules.getHarvesttype(), m.h_min, m.h_max,
                rules.getDegreeToClearOverStory(), rules.getRegenerationRules());
    }
}
