/*
 * Command-line tool that reads the shapefile named by the first argument and prints its shape
 * type. For each shape object it then prints the bounding box, the numbered points and the name
 * and value of every record field. main stores the path in a static field before creating the
 * object, because the constructor reads it from there.
 */
package gis.shapefile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

public class DescribeShape {

    private static String strFilename;

    /**
     *
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Without an argument this throws ArrayIndexOutOfBoundsException.
        strFilename = args[0];

        new DescribeShape();
    }

    public DescribeShape() {
        Shapefile shp;

        // Shapefile einlesen
        try {
            // A read failure prints its message and ends without further output.
            shp = new Shapefile(strFilename);
        } catch (FileNotFoundException e) {
            System.err.println(e.getMessage());
            return;
        } catch (IOException e) {
            System.err.println(e.getMessage());
            return;
        }

        System.out.println("Type: " + shp.getType());

        // Jetzt alle ShapeObjects ausgeben...
        for (ShapeObject obj : shp.getShapeObjects()) {
            System.out.println("Shape object: type " + obj.getType());

            System.out.println("\tBoundingBox");
            // type 1 is a point, which has no bounding box
            if (obj.getType() != 1) {
                BoundingBox box = obj.getBoundingBox();
                System.out.println("\t\tXmin: \t" + box.getXMin());
                System.out.println("\t\tXmax: \t" + box.getXMax());
                System.out.println("\t\tYmin: \t" + box.getYMin());
                System.out.println("\t\tYmax: \t" + box.getYMax());
            }

            // Geometrie anzeigen
            Iterator itrPoints = obj.getPoints().iterator();
            Point pt;
            // Point indices start at 0 and restart for each shape object.
            int i = 0;
            while (itrPoints.hasNext()) {
                pt = (Point) itrPoints.next();
                System.out.println(i + ":\t\tx: " + pt.getX() + " y: " + pt.getY());
                i++;
            }

            // Records anzeigen
            System.out.println("\trecords: ");
            Record rec = obj.getRecord();
            Iterator itrFields = rec.getFields().iterator();
            RecordField rf;
            while (itrFields.hasNext()) {
                rf = (RecordField) itrFields.next();
                System.out.println("\t\tname: " + rf.getName() + "\tvalue: " + rf.getValue());
            }
        }
    }
}
