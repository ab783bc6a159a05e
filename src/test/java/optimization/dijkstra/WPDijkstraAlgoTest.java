/*
 * Checks the shortest-path tool in two ways: the printed output of its built-in example graph, and
 * the node building of WPDijkstraGraph from shape points whose coordinates could be confused as
 * text.
 */
package optimization.dijkstra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import gis.shapefile.Point;
import gis.shapefile.ShapeObject;

public class WPDijkstraAlgoTest {

    /** the tool prints the shortest distances and paths of its built-in five node graph */
    @Test
    public void exampleGraphGivesShortestPaths() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is redirected into a buffer with UTF-8 encoding, and the same charset is used
        // when the buffer is read back, so the printed text can be compared.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            WPDijkstraAlgo.main(new String[0]);
        } finally {
            // The real System.out is restored even if main throws, so later tests still print
            // normally.
            System.setOut(old);
        }
        String s = out.toString("UTF-8");
        // Each expected fragment includes the newlines, so a path must match as a whole line and
        // not just as a prefix.
        assertTrue(s, s.contains("mindist to 1: 90.0\npath to 1 [0]\n"));
        assertTrue(s, s.contains("mindist to 2: 90.0\npath to 2 [3, 4, 0]\n"));
        assertTrue(s, s.contains("mindist to 3: 50.0\npath to 3 [4, 0]\n"));
    }

    /** points whose coordinate texts run together alike, (1.0, 23.0) and (1.02, 3.0), stay two nodes */
    @Test
    public void pointsWithRunTogetherCoordinatesKeepTheirOwnNodes() {
        ShapeObject a = new ShapeObject();
        a.addPoint(new Point(0, 0));
        a.addPoint(new Point(1.0, 23.0));
        ShapeObject b = new ShapeObject();
        b.addPoint(new Point(0, 0));
        b.addPoint(new Point(1.02, 3.0));
        // Both shapes start at the point (0, 0), which is also the start point, so the expected
        // nodes are that shared origin plus the two distinct ends, three in total.
        WPDijkstraGraph g = new WPDijkstraGraph();
        g.generateGraph(new ShapeObject[]{a, b}, new Point(0, 0));
        assertEquals(3, g.getNodes().size());
        assertNotEquals(g.getNodeIndex(1.0, 23.0), g.getNodeIndex(1.02, 3.0));
    }
}
