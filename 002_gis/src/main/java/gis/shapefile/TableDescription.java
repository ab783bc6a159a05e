/*
 * Column descriptors of the dbf table. Shapefile.readDbf appends one descriptor per column and
 * later reads them back by index to name each RecordField, so an index here equals the column's
 * position in every Record.
 */
package gis.shapefile;

import java.util.ArrayList;

/**
 * The columns of a shapefile's dbf table, in file order.
 */
public class TableDescription {

    private final ArrayList<TableDescriptor> descriptors = new ArrayList<>();

    public void addTableDescriptor(TableDescriptor descriptor) {
        descriptors.add(descriptor);
    }

    public TableDescriptor getTableDescriptor(int index) throws IndexOutOfBoundsException {
        return descriptors.get(index);
    }

    public ArrayList<TableDescriptor> getTableDescriptors() {
        return descriptors;
    }

    public int getFieldCount() {
        return descriptors.size();
    }
}
