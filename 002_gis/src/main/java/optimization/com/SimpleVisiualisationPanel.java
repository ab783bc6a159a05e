/*
 * Draws the current parameter vector as bars around a horizontal mid-line, under a header line
 * with the cost and the call count. When the mouse is over a bar, a tooltip shows that parameter's
 * value. paintComponent records each bar's rectangle in pbounds, and mouseMoved tests the pointer
 * against those rectangles, so hit-testing uses the bars as last painted. setParam resets every
 * rectangle to empty, so no bar matches until the next paint.
 */
package optimization.com;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;

public class SimpleVisiualisationPanel extends JComponent implements VisualisationPanel, MouseMotionListener {

    private double[] param = new double[1];
    private double opti = 0;
    private int ncalls = 0;
    private Rectangle[] pbounds = new Rectangle[1];
    private int overp = -1;

    public SimpleVisiualisationPanel() {
        pbounds[0] = new Rectangle(0, 0, 0, 0);
        addMouseMotionListener(this);
    }

    @Override
    public void mouseMoved(MouseEvent me) {
        // The first bar containing the pointer wins, and a null text clears the tooltip when no
        // bar does.
        overp = -1;
        String txt = null;
        for (int i = 0; i < param.length; i++) {
            if (pbounds[i].contains(me.getX(), me.getY())) {
                overp = i;
                txt = "X" + i + ": " + Double.toString(param[i]);
                break;
            }
        }
        this.setToolTipText(txt);
    }

    @Override
    public void mouseDragged(MouseEvent me
    ) {
    }

    @Override
    public void setParam(double[] param) {
        this.param = param;
        pbounds = new Rectangle[param.length];
        for (int i = 0; i < param.length; i++) {
            pbounds[i] = new Rectangle(0, 0, 0, 0);
        }
        // Keeps the tooltip on the same index but shows its new value.
        if (overp > -1) {
            this.setToolTipText("X" + overp + ": " + Double.toString(param[overp]));
        } else {
            this.setToolTipText(null);
        }
    }

    @Override
    public void setOpti(double opti) {
        this.opti = opti;
    }

    @Override
    public void setNCalls(int n) {
        this.ncalls = n;
    }

    @Override
    public void repaint() {
        super.repaint();
    }

    private double getABSMax() {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < param.length; i++) {
            double tmax = Math.abs(param[i]);
            if (tmax > max) {
                max = tmax;
            }
        }
        return max;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        int n = param.length;
        // The bars share the width with one-pixel gaps: width 400 and four parameters give pw 99
        // and x positions 1, 101, 201 and 301.
        int pw = (int) (getWidth() / n) - 1;
        int mid = getHeight() / 2;
        double max = getABSMax();
        // Avoids dividing by zero when every parameter is zero.
        if (max == 0) {
            max = 0.01;
        }
        // The largest absolute value fills half the height minus 20 pixels, so a height of 240
        // gives it 100 pixels.
        double scale = (double) (getHeight() / 2 - 20) / (max);

        g.setColor(Color.black);
        g.drawString("Optimum at " + opti + " after n calls of C(x): " + ncalls, 2, 15);

        g.drawLine(0, mid, getWidth(), mid);
        for (int i = 0; i < param.length; i++) {
            int x = i + 1 + (i * pw);
            // Positive values rise from the mid-line; negative ones start at the mid-line and
            // extend downward.
            int y = mid - Math.max((int) (scale * param[i]), 0);
            int h = Math.abs((int) (scale * param[i]));

            g.setColor(Color.green);
            g.fillRect(x, y, pw, h);
            pbounds[i].setBounds(x, y, pw, h);
            g.setColor(Color.red);
            g.drawString("X" + i,
                    x + (pw / 2) - (int) (g.getFontMetrics().getStringBounds("X" + i, g).getWidth() / 2),
                    mid + g.getFontMetrics().getHeight() / 2);
        }
    }

}
