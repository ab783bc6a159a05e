package dordatec;

import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * On request the HUDImageProducer can create images used in the HUD layer.
 */
public class HUDImageProducer {

    /**
     * This method produces an image to use in the HUD layer.
     * @param width denotes the width of the image.
     * @param height denotes the height of the image.
     * @param txt contains the text to write to the image.
     * @return an image to use.
    */
    public Image getImage(int width, int height, String txt) {
        // A newly created translucent image starts fully transparent, so only the drawn text shows
        // in the HUD.
        BufferedImage img = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().getDefaultConfiguration().
                createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        Graphics2D g2d = (Graphics2D)img.getGraphics();
        // The position is the text baseline at 10 pixels from the top. Glyphs taller than that are
        // cut off at the top edge. The default font and colour of the image's graphics are used.
        g2d.drawString(txt, 10, 10);
        return img;
    }
    
}
