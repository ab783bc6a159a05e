package gis.shapefile;

/**
 * The RecordField contains a fieldname and a fieldvalue
 */
public class RecordField {

    /**
     * Values are kept as text; shaders parse numbers from it and handle parse failures themselves.
     */
    private String name;
    private String value;

    public RecordField() {
    }

    /**
     * The value stays null until setValue is called.
     */
    public RecordField(String name) {
        this.name = name;
    }

    public RecordField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @param name The fieldname to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param value The fieldvalue to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the fieldname
     */
    public String getName() {
        return name;
    }

    /**
     * @return the fieldvalue
     */
    public String getValue() {
        return value;
    }
}
