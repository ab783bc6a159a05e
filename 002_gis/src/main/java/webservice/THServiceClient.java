/*
 * Declares one operation that applies inputs to a previous treegross Stand for given inventory and
 * calculation years and a step size, returning a boolean.
 */
package webservice;

import Database.BasicQueries;

import Helpers.HeightProfile;

import treegross.base.Stand;

public interface THServiceClient {
     public boolean applyToStand(Stand standPrev,int year_inventur, int year_calc, int step_yrs, BasicQueries basicQueries, HeightProfile heightProfile, double[] diff_in, double[] rel_effect_in);
    
}
