package gui;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import org.junit.Test;

import treegross.base.SpeciesDefMap;
import treegross.base.Stand;

/** Bestand 2D draws the living trees of the stand as crown circles in their species' colour. */
public class Stand2DPanelTest {

    @Test
    public void drawsCrownOfLivingTreeAtItsPositionAndNoDeadTree() throws Exception {
        SpeciesDefMap sdm = new SpeciesDefMap();
        sdm.readFromURL(new java.io.File("app/ModellData/ForestSimulatorSettings.xml").toURI().toURL());
        Stand st = new Stand();
        st.setSDM(sdm);
        st.addName("1");
        st.addcornerpoint("e0", 0, 0, 0);
        st.addcornerpoint("e1", 0, 40, 0);
        st.addcornerpoint("e2", 40, 40, 0);
        st.addcornerpoint("e3", 40, 0, 0);
        // beech (200,160,0) in the south-west quarter, a dead spruce in the north-east one
        st.addtreefac(211, "1", 80, -1, 40, 30, 12, 8, -9, 10, 10, 0, 0, 0, 0, 1);
        st.addtreefac(511, "2", 80, 2015, 40, 30, 12, 8, -9, 30, 30, 0, 0, 0, 0, 1);

        Stand2DPanel p = new Stand2DPanel();
        p.setSize(450, 450);
        p.setStand(st);
        BufferedImage img = new BufferedImage(450, 450, BufferedImage.TYPE_INT_RGB);
        p.paint(img.getGraphics());

        // 400 px for 40 m from a margin of 25 px, north up: (10,10) is at (125,325)
        assertEquals(new java.awt.Color(200, 160, 0).getRGB(), img.getRGB(125, 325));
        assertEquals(new java.awt.Color(235, 245, 230).getRGB(), img.getRGB(325, 125));
    }
}
