package valuation;

import java.sql.Connection;

/**
 * A valuation plug-in: valuates the trees of a variant of the project database. The plug-ins lie
 * as classes in the program folder's plugin/valuation/ and are loaded by plugin.ValuationPluginLoader.
 */
public interface Valuator {

    /**
     * @param con connection to the project database
     * @param variantname the variant whose trees are valuated
     */
    public void init(Connection con, String variantname);

    /**
     * runs the valuation; returns when it is finished or stopped
     */
    public void valuate();

    /**
     * @return share of the work done, 0 to 1
     */
    public double getPercDone();

    public Object getResults();

    public boolean isRunning();

    /**
     * ends a running valuation as soon as possible
     */
    public void stopValuation();
}
