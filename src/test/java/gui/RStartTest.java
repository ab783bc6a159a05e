package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.Test;
import org.rosuda.JRI.Rengine;

import swap.WPEngine;

/** Start with R: the engine's R evaluates (as TeldaNo.testREngine does) and tells its version. */
public class RStartTest {

    @Test
    public void evaluatesAndTellsItsVersion() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        WPEngine e = RSession.get().engine;
        assertTrue(e.isROK());
        Rengine re = e.getTeldaNo().getEngine();
        re.eval("c<-c(2,4,6)");
        assertEquals(4, re.eval("mean(c)").asDouble(), 0);
        String v = re.eval("paste(R.version$major, R.version$minor, sep='.')").asString();
        assertTrue(e.getTeldaNo().getRVersion().startsWith(v + " ("));
    }
}
