/*
 * Shows an undecorated image window with a progress bar painted along its bottom edge.
 * getWpSplashScreen returns one shared instance, or null in a headless environment.
 * update(fraction) sets the fill and repaints at once, and close() disposes the window. If the
 * image cannot be read, the dialog is never created and update and close do nothing.
 */
package gui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class WpSplashScreen {

    private double perc = 0;
    private BufferedImage bImg;
    private JDialog diag;
    private JPanel drawPanel;
    private Color processColor = Color.WHITE;
    /**
     * Once set, the instance is kept after close(), so later calls return the same object and
     * ignore their img argument.
     */
    private static WpSplashScreen instance = null;

    /**
     * An IOException is silently swallowed, leaving diag and drawPanel null. The null checks in
     * update and close rely on this.
     */
    protected WpSplashScreen(String img) {
        try {
            bImg = ImageIO.read(getClass().getResource(img));
            drawPanel = new JPanel() {
                @Override
                public void paintComponent(Graphics g) {
                    super.paintComponent(g);
                    g.drawImage(bImg, 0, 0, diag);
                    int w = bImg.getWidth() - 1;
                    int h = bImg.getHeight();

                    g.setPaintMode();
                    g.setColor(processColor);
                    // The outline is inset 4 px from the sides and 8 px from the bottom. With a
                    // 400 px wide image, w is 399 and the bar is 391 px wide.
                    g.drawRect(4, h - 8, w - 8, 4);

                    // The fill width is the bar width times perc, so 0.5 fills 195 of 391 px; perc
                    // from 0 to 1 spans empty to full.
                    g.fillRect(4, h - 8, (int) ((w - 8) * perc), 4);
                }

            };
            drawPanel.setSize(bImg.getWidth(), bImg.getHeight());

            diag = new JDialog((Frame) null);
            diag.setSize(bImg.getWidth(), bImg.getHeight());
            diag.setModal(false);
            diag.setUndecorated(true);
            diag.add(drawPanel);
            diag.setLocationRelativeTo(null);
            diag.setVisible(true);

        } catch (IOException e) {
        }
    }

    public void update(double perc) {
        this.perc = perc;
        if (drawPanel != null) {
            // paintImmediately repaints on the calling thread, so the bar advances even while the
            // event thread is busy with start-up work.
            drawPanel.paintImmediately(0, 0, drawPanel.getWidth(), drawPanel.getHeight());
        }
    }

    public void close() {

        if (diag != null) {
            diag.dispose();
            bImg.getGraphics().dispose();
        }
    }

    public static WpSplashScreen getWpSplashScreen(String img) {
        // Callers must handle null, which is returned when no display is available.
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }

        if (instance == null) {
            instance = new WpSplashScreen(img);
        }
        return instance;
    }
}
