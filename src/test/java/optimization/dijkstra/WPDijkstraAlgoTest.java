package optimization.dijkstra;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class WPDijkstraAlgoTest {

    /** the tool prints the shortest distances and paths of its built-in five node graph */
    @Test
    public void exampleGraphGivesShortestPaths() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            WPDijkstraAlgo.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String s = out.toString("UTF-8");
        assertTrue(s, s.contains("mindist to 1: 90.0\npath to 1 [0]\n"));
        assertTrue(s, s.contains("mindist to 2: 90.0\npath to 2 [3, 4, 0]\n"));
        assertTrue(s, s.contains("mindist to 3: 50.0\npath to 3 [4, 0]\n"));
    }
}
