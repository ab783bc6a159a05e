/*
 * Holds a flat, public, mutable bundle of site and treatment settings: eleven integer codes, one
 * double, three flags and two strings. The constructor copies its seventeen arguments into these
 * fields, and no field is checked or derived.
 */
package Simulation;

public class MetaInfoAutoTreatment {

    public int trophie, trophie_albert, water, regelset, nc_wet, nc_type,
            min_n_h, gwst_51, soil_id, gwst_ref, nfk140;
    public double mean_grub_dens;
    public boolean nc_ps, nc_mb, nc_min_std;
    public String protect_old_growth, bg_gwd;

    /**
     * Several parameters are stored under other field names: wet goes to nc_wet; ps, mb and
     * min_std go to nc_ps, nc_mb and nc_min_std; oldgrowth goes to protect_old_growth; and d goes
     * to mean_grub_dens. The argument order also differs from the order in which the fields are
     * declared.
     */
    public MetaInfoAutoTreatment(int trophie, int trophie_albert, int water, 
    		int regelset, int wet, boolean ps, boolean mb, boolean min_std, 
    		int nc_type, int min_n_h, String oldgrowth, int gwst_51, int soil_id, 
    		double d, String bg_gwd, int gwst_ref, int nfk140) {
        this.trophie = trophie;
        this.trophie_albert = trophie_albert;
        this.water = water;
        this.regelset = regelset;
        this.nc_wet = wet;
        this.nc_ps = ps;
        this.nc_mb = mb;
        this.nc_min_std = min_std;
        this.nc_type = nc_type;
        this.gwst_51 = gwst_51;
        this.soil_id = soil_id;
        this.mean_grub_dens = d;
        this.min_n_h = min_n_h;
        this.protect_old_growth = oldgrowth;
        this.bg_gwd = bg_gwd;
        this.gwst_ref = gwst_ref;
        this.nfk140 = nfk140;
    }

    @Override
    public String toString() {
        // Only regelset appears in the text; all the other fields are left out.
        String result = "MetaInfo: ";
        result += "Regelset: " + regelset;

        return result;
    }
}
