package gis.shapefile;

import java.util.ArrayList;

/**
 * The attribute row (dbf) of one shape, a RecordField per column in column order.
 */
public class Record {

    private final ArrayList<RecordField> fields = new ArrayList<>();

    public void addField(RecordField field) {
        fields.add(field);
    }

    /**
     * @throws IndexOutOfBoundsException for a column the table does not have
     */
    public RecordField getField(int index) throws IndexOutOfBoundsException {
        return fields.get(index);
    }

    /**
     * @throws InvalidFieldNameException for a column name the table does not have
     */
    public RecordField getField(String name) throws InvalidFieldNameException {
        for (RecordField field : fields) {
            if (field.getName().equals(name)) return field;
        }
        throw new InvalidFieldNameException(name);
    }

    public ArrayList<RecordField> getFields() {
        return fields;
    }

    public int getFieldCount() {
        return fields.size();
    }
}
