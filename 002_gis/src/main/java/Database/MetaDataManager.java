package Database;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import treegross.base.SpeciesDefMap;

/**
 * Holds the path of the model data folder (ModellData) and the species definitions read
 * from it.
 */
public class MetaDataManager {

    private final String metaDataPath;
    private SpeciesDefMap sdm;
    private URL speciesURL;

    /**
     * @param metaDataPath the model data folder
     */
    public MetaDataManager(String metaDataPath) {
        this.metaDataPath = metaDataPath;
    }

    public String getMetaDataPath() {
        return metaDataPath;
    }

    /**
     * Reads the species definitions from the given settings file.
     *
     * @param file path of ForestSimulatorSettings.xml
     */
    public void loadSpeciesDefMap(String file) {
        try {
            speciesURL = new File(file).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("species settings file " + file, e);
        }
        sdm = newInstanceOfSpeciesDefMap();
    }

    public SpeciesDefMap getSpeciesDefMap() {
        return sdm;
    }

    /**
     * A new map read again from the loaded settings file, for users that change its
     * definitions (e.g. the model region) apart from the shared map.
     */
    public SpeciesDefMap newInstanceOfSpeciesDefMap() {
        SpeciesDefMap map = new SpeciesDefMap();
        map.readFromURL(speciesURL);
        return map;
    }
}
