package tools;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A progress bar that shows the actual and an avaraged value of progress.
 * 
 */
public class CpuUsedBar extends JComponent {

    /**
     * Both values are expected to be 0 to 100. Values outside that range produce color parts
     * outside 0 to 255, and Color rejects them.
     */
    private int percact = 0; // percent value of actual usage
    private int percavg = 0; // similar but averaged

    public CpuUsedBar() {
    }

    /**
     * Sets the actual and averaged values and repaints the progress.
     * @param act , the actual progress
     * @param avg , the averaged progress
     */
    public void setUpdate(int act, int avg) {
        percact = act;
        percavg = avg;
        repaint();
    }

    @Override
    public void paint(Graphics g) {
        // The upper half shows the actual value and the lower half the average.
        int hh = getHeight() / 2;
        int wh = getWidth() / 2;
        int w4 = getWidth() / 4;
        // White tick marks are drawn at 25, 50 and 75 percent of the width.
        int w6 = getWidth() / 4 * 3;
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, getWidth(), getHeight());
        // For example, a width of 200 and 30 percent gives a bar of 60 pixels.
        int act = (int) (getWidth() / 100.0 * percact);
        int avg = (int) (getWidth() / 100.0 * percavg);
        int r = (int) (((double) percact / 100.0) * 255.0);
        // The actual bar fades from white to red as the value rises. The average bar fades from
        // cyan to red.
        g.setColor(new Color(255, 255 - r, 255 - r));
        g.fillRect(0, 0, act, hh);
        r = (int) (((double) percavg / 100.0) * 255.0);
        g.setColor(new Color(r, 255 - r, 255 - r));
        g.fillRect(0, hh, avg, getHeight());
        g.setColor(Color.WHITE);
        g.drawLine(0, hh, getWidth(), hh);
        g.drawLine(0, 0, 0, getHeight());
        g.drawLine(wh, 3, wh, getHeight() - 3);
        g.drawLine(w4, 5, w4, getHeight() - 5);
        g.drawLine(w6, 5, w6, getHeight() - 5);
    }
}
