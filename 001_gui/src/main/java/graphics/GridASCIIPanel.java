/*
 * Draws a GridASCII raster as square cells whose colors run linearly from green to red, and can
 * write each cell's value inside its cell. setGrid stores the grid and fixes the normalization
 * (min, diff) that paintComponent then uses for every cell. copyToClipboard renders the panel at
 * its current size into an image and hands that image to the clipboard.
 */
package graphics;

import gis.raster.GridASCII;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;

import javax.swing.JPanel;

import tools.ClipboardUtils;

/**
 * Panel for 2-dim level map visualization.
 *
 */
public class GridASCIIPanel extends JPanel {

    private GridASCII grid;
    private final Color cmin;
    private final Color cmax;
    /**
     * The per-channel difference cmin minus cmax lets paintComponent move from cmin at v=0 to cmax
     * at v=1; for green (0,255,0) to red (255,0,0) it gives diffr=-255, diffg=255, diffb=0.
     */
    private final int diffr;
    private final int diffg;
    private final int diffb;
    private double diff;
    private double v, min;
    private final NumberFormat nf;
    private boolean printvalues;
    private int r, g, b;

    public GridASCIIPanel() {
        grid = null;
        printvalues = true;
        cmin = Color.GREEN;
        cmax = Color.RED;
        diffr = cmin.getRed() - cmax.getRed();
        diffg = cmin.getGreen() - cmax.getGreen();
        diffb = cmin.getBlue() - cmax.getBlue();
        nf = NumberFormat.getNumberInstance();
    }

    public void copyToClipboard() {
        BufferedImage image = new BufferedImage(getSize().width, getSize().height, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = image.createGraphics();
        paintAll(gr);
        gr.dispose();

        ClipboardUtils.setContents(image, null);
        image.flush();
    }

    public void setGrid(GridASCII g, boolean absolut) {
        grid = g;

        // With absolut the raw values are used unscaled (min 0, diff 1); otherwise they are
        // rescaled by the grid's own minimum and range.
        if (absolut) {
            diff = 1.;
            min = 0;
        } else {
            diff = grid.getMaxValue() - grid.getMinValue();
            min = grid.getMinValue();
        }

        repaint();
    }

    public void setValuesVisible(boolean v) {
        printvalues = v;
        repaint();
    }

    @Override
    public void paintComponent(Graphics gr) {
        gr.setColor(Color.white);
        gr.fillRect(0, 0, getWidth(), getHeight());

        if (grid != null) {

            // The cell size is the smaller of width per column and height per row, so cells stay
            // square and the whole grid fits.
            int gs = getWidth() / grid.getNCols();
            int gs2 = getHeight() / grid.getNRows();
            if (gs2 < gs) {
                gs = gs2;
            }

            for (int i = 0; i < grid.getNRows(); i++) {
                for (int j = 0; j < grid.getNCols(); j++) {
                    v = grid.getRaster()[i][j];

                    // No-data cells are skipped and keep the white background.
                    if (v != grid.getNoDataValue()) {

                        // Example: min 2, diff 8, value 6 gives v=0.5, so r=0-(int)(0.5*-255)=127,
                        // g=255-127=128, b=0.
                        v = (v - min) / diff;

                        r = cmin.getRed() - (int) (v * diffr);
                        g = cmin.getGreen() - (int) (v * diffg);
                        b = cmin.getBlue() - (int) (v * diffb);

                        gr.setColor(new Color(r, g, b));
                        gr.fillRect(gs * j, gs * i, gs, gs);

                        if (printvalues) {
                            gr.setColor(Color.BLACK);
                            // Prints the raw raster value, not the normalized one, near the cell's
                            // lower left corner.
                            gr.drawString(nf.format(grid.getRaster()[i][j]), gs * j + 1, gs * i + gs - 2);
                        }

                    }
                }
            }
        }
    }
}
