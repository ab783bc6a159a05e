/*
 * Builds a readable text summary of a shapefile: its shape type, its object count and each
 * attribute field's name and type, with numeric type codes translated to names.
 */
package gis.shapefile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ShapeDescibtor {

    public ShapeDescibtor() {

    }

    /**
     * Reads the file at path; if reading fails, the message goes to standard error and the summary
     * holds only its header line.
     */
    public String DescribeShape(String path)
    {
         Shapefile shp = null;
        try {
            shp = new Shapefile(path);
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
        } catch (IOException e) {
            System.err.println(e.getMessage());
        }
        return DescribeShape(shp);
    }
    // shape types (1-8) and field types (101-105)
    public String getTypeName(int type)
    {
    switch(type)
    {
    case 1: return "point";
    case 5: return "polygon";
    case 3: return "poly line";
    case 8: return "multi point";
    case 101:return "character";
    case 102:return "number";
    case 103:return "float";
    case 104:return "date";
    case 105:return "logical";
    }
    // Codes not listed get this placeholder.
    return "n.d.";
    }
    public String DescribeShape(Shapefile file) {
        String result = "Shapefile Info:";
            Shapefile shp = file;
            if (shp != null) {
                result += "\nType: " + getTypeName(shp.getType()) + " (" + shp.getType() + ")";
                result += "\nObjektanzahl: " + shp.getShapeObjectCount();

                int nfields = shp.getTableDescription().getFieldCount();
                result += "\nFeldanzahl: " + nfields;
                result += "\nFelder:\n\t";
                // The first line takes five fields, and after that every sixth field starts a new
                // line, so later lines hold six: fields 0 to 4, then 5 to 10, then 11 to 16.
                int count = 0;
                for (int i = 0; i < nfields; i++) {
                    count++;
                    if (count > 5) {
                        result += "\n\t" + shp.getTableDescription().getTableDescriptor(i).getName();
                        result += " (" + getTypeName(shp.getTableDescription().getTableDescriptor(i).getType()) + ")";
                        result += ", ";
                        count = 0;
                    }
                    else {
                        result += shp.getTableDescription().getTableDescriptor(i).getName();
                        result += " (" + getTypeName(shp.getTableDescription().getTableDescriptor(i).getType()) + ")";
                        result += ", ";
                    }
                }
            }
        // Drops the trailing comma and space after the last field; with no fields the text ends in
        // a tab and is left as is.
        if (result.endsWith(", "))
            result = result.substring(0, result.length() - 1-1);
        return result;
    }
}
