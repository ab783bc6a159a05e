package Database;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * <p>
 * This interface is used to handle the building of Stands.
 * </p>
 *
 */
public interface StandFactory {

    /**
     * Set up the StandFactory so it can be used.
     *
     * @param con connection to the current project
     * @param sq StandQueries interface to use for building Stands etc.
     * @param area01 area of this plot
     * @param variant name of the variant to be used
     * @param keepReferences whether references to the created Stands are kept
     * @param mdm MetaDataManager used to load the metadata
     */
    public void initFactory(Connection con, StandQueries sq, double area01,
            String variant, boolean keepReferences, MetaDataManager mdm);

    /**
     * Set the MetadataManger to load the metadata instead.
     *
     * @param mdm the MetaDataManager used to load the MetaData manually
     */
    public void setMetaData(MetaDataManager mdm);

    /**
     * Build Stands with the given ids using the data given in the parameters.
     *
     * @param tg1 the treatment group of this Stand
     * @param obsnum0 the ids to process
     * @param tfile name of the treatment DRL
     * @return list of (fatal) errormessages from process
     */
    public String[] buildStands(String tg1, String[] obsnum0, String tfile);

    /**
     * Overload that takes a variant with stand names and an id list and returns an int instead of
     * a list of error messages.
     */
    public int buildStands(String variant, String[] standNames, ArrayList<Integer> ids);

    /**
     * Get the current percentage of work done. This is percentage of the
     * current job [0,..,100] Not the percentage of the total job!
     *
     * @return percentage for the current job done
     */
    public double getPercentageDone();

    /**
     * Use this to stop the process.
     */
    public void forceStop();

    /**
     * Return the names of the tables (names) that must be processed when
     * switching between variants.
     *
     * @return names of the tables needed
     */
    public String[] getTablesNeeded();
}
