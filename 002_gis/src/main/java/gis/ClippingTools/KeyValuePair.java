package gis.ClippingTools;

/**
 * One result of ClippingTool.getAreaCoveredByKey: shape id, key of the covering shape, area.
 */
public class KeyValuePair {

    private final int id;
    private final String key;
    private final double value;

    public KeyValuePair(int id, String key, double value) {
        this.id = id;
        this.key = key;
        this.value = value;
    }

    public int getID() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public double getValue() {
        return value;
    }
}
