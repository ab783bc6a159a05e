package Database;

import Simulation.PreparedStandData;

import java.sql.Connection;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

public interface StandQueries {

    public void setSpeciesDefinitionMap(SpeciesDefMap specMap);

    /**
     * Takes ConnectionParameters, not a raw Connection; getConnection returns the Connection in
     * use.
     */
    public void setConnection(ConnectionParameters con);

    public Connection getConnection();

    public ConnectionParameters getConnectionParameters();

    /**
     * Read a Stand from the database.
     *
     * @param obsnum ID of the Stand to Read
     * @param variant the variant to be used
     * @param modify whether the Stand may be modified
     * @return new Stand object that has the requested ID.
     */
    public Stand readStand(int obsnum, String variant, boolean modify);

    public void writeStand(Stand stand, String variant);

    public void writePreparedStand(Stand stand, String variant, PreparedStandData prepStand);

    public boolean writeMetadata(int id, double size_ha, String treatGroString);

    public boolean writeMetadata(int id, double size_ha, String treatGroString, String trutab);

    public void makeTableTrees(String variant);

    public void makeTableStands(String variant);

    public void makeTableMetadata(boolean withLabels);

    public void makeTableAddIndices(String variant);

    public boolean makeTableFoE(String variantended);

    /**
     * The argument is the full table name including its prefix, as in makeTableLogs("log_" +
     * name); makeTableTrees and makeTableStands take the bare variant name.
     */
    public boolean makeTableLogs(String variantended);

    public boolean makeTableCumLogs(String variantended);

    public void setSaveIndices(boolean save, int cols);

    public void setSaveFoE(boolean save, int cols);

    public void setValuate(boolean va);

    public void close();

    /**
     * Redeclared public because Object.clone is protected, so callers outside the package can copy
     * an instance.
     */
    public StandQueries clone();
    
    public void updateLayer(Stand st, String variant);

}
