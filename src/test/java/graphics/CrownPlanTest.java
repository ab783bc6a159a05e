package graphics;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.Test;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

/** Bestand > Bericht, tab 2D: the crown map shows the living trees' crowns in their species' colour. */
public class CrownPlanTest {

    @Test
    public void drawsLivingCrownsAtTheirPositionAndNoDeadTree() throws Exception {
        SpeciesDefMap sdm = new SpeciesDefMap();
        sdm.readFromURL(new java.io.File("app/ModellData/ForestSimulatorSettings.xml").toURI().toURL());
        Stand st = new Stand();
        st.setSDM(sdm);
        st.addName("1");
        st.addcornerpoint("e0", 0, 0, 0);
        st.addcornerpoint("e1", 0, 40, 0);
        st.addcornerpoint("e2", 40, 40, 0);
        st.addcornerpoint("e3", 40, 0, 0);
        // a living beech (200,160,0) in the south-west quarter, a dead spruce in the north-east one
        st.addtreefac(211, "1", 80, -1, 40, 30, 12, 8, -9, 10, 10, 0, 0, 0, 0, 1);
        st.addtreefac(511, "2", 80, 2015, 40, 30, 12, 8, -9, 30, 30, 0, 0, 0, 0, 1);

        CrownPlan cp = new CrownPlan(new JPanel(), st);
        cp.setSize(440, 440);
        BufferedImage img = new BufferedImage(440, 440, BufferedImage.TYPE_INT_RGB);
        cp.paint(img.getGraphics());

        // 400 px for 40 m from a margin of 20 px, north up: (10,10) is at (120,320); the crown
        // (80 % opaque) lies over the stand's area (245,240,220)
        Color crown = new Color(img.getRGB(120, 320));
        assertEquals(0.8 * 200 + 0.2 * 245, crown.getRed(), 2);
        assertEquals(0.8 * 160 + 0.2 * 240, crown.getGreen(), 2);
        assertEquals(0.8 * 0 + 0.2 * 220, crown.getBlue(), 2);
        assertEquals(new Color(245, 240, 220).getRGB(), img.getRGB(320, 120));
    }
}
