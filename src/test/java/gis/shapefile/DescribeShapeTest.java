/*
 * Runs DescribeShape.main on the STANDS fixture and checks the text it prints. System.out is
 * swapped for a UTF-8 buffer around the call and restored in finally. Without that, a failing call
 * would leave later output going into the buffer.
 */
package gis.shapefile;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DescribeShapeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** the tool prints for the shapefile given on the command line each object's box, points and fields */
    @Test
    public void printsBoxPointsAndFieldsOfEachObject() throws Exception {
        String base = ShapefileTest.writeStands(tmp.getRoot());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            DescribeShape.main(new String[]{base});
        } finally {
            System.setOut(old);
        }
        String s = out.toString("UTF-8");
        // Only the start, one point line and the end are checked. Point 9 is the tenth point of
        // the first object, the closing (4,4) of its hole.
        assertTrue(s, s.startsWith("Type: 5\nShape object: type 5\n\tBoundingBox\n\t\tXmin: \t0.0\n\t\tXmax: \t10.0"));
        assertTrue(s, s.contains("\n9:\t\tx: 4.0 y: 4.0\n\trecords: \n\t\tname: ID\tvalue: 1\n\t\tname: NAME\tvalue: Eiche\n"));
        assertTrue(s, s.endsWith("\t\tname: NAME\tvalue: Buche\n"));
    }
}
