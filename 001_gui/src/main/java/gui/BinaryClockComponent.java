/*
 * Draws the current wall-clock time as a binary clock with six columns, one per digit of HHMMSS.
 * Each column is a stack of four blocks whose lit blocks give the digit in binary, with the lowest
 * bit at the bottom. start() only schedules a repaint every second on a Timer. Each paint call
 * reads the clock itself through updateTime, turns each digit into bits with getBinary and draws
 * them, so the time shown is taken when painting happens, not when the timer fires. setColors sets
 * the frame and background colour (c1) and the lit-block colour (c2), and setBorder turns the
 * raised frame on or off.
 */
package gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JComponent;

/**
 * A Swing component that repaints itself; its size is read on every paint, so it scales to
 * whatever its layout gives it.
 */
public class BinaryClockComponent extends JComponent {

    /**
     * Calendar reused by every paint; updateTime resets it to the current millisecond before
     * reading fields.
     */
    private final Calendar cal = Calendar.getInstance();
    private int height = 0;
    private int width = 0;
    private int sw;
    private int sh;
    /**
     * Digits of the time as HHMMSS, refilled by updateTime before the columns are drawn; e.g.
     * 09:05:37 gives {0,9,0,5,3,7}.
     */
    private final int[] ti = new int[6];
    /**
     * Created as a daemon timer (true), so a running clock does not keep the JVM alive on its own.
     */
    private final Timer timer = new Timer(true);

    private int h;
    private int m;
    private int s;
    private Color c1;
    private Color c2;
    private boolean border = true;

    public BinaryClockComponent() {
        super();
        this.setColors(Color.BLACK, Color.GREEN);
    }

    public final void setColors(Color c1, Color c2) {
        this.c1 = c1;
        this.c2 = c2;
    }

    public void setBorder(boolean b) {
        border = b;
    }

    public void start() {
        BinaryClockComponent bcc = this;
        TimerTask task;
        task = new TimerTask() {
            @Override
            public void run() {
                bcc.repaint();
            }
        };

        // First repaint after one second, then every second; repaint only queues a paint request,
        // which Swing carries out on its event thread.
        timer.schedule(task, 1000, 1000); 
    }

    public void stop() {
        timer.cancel();
    }
    
    @Override
    public void paint(Graphics g) {

        // The base colour brightened twice ends the background gradient and colours the border.
        Color c3 = c1.brighter().brighter();

        width = getWidth();
        height = getHeight();

        Graphics2D g2d = (Graphics2D) g;

        // Hintergrund
        GradientPaint gp = new GradientPaint(0, 0, c1.brighter(), 0, height, c3, false);

        g2d.setPaint(gp);
        g.fillRect(0, 0, width, height);

        // Grösse eines Segments berechnen
        sw = (width - 5) / 6;
        // Six columns share the width and four rows share the height after a small margin; e.g. a
        // 125×83 px component gives sw = (125-5)/6 = 20 and sh = (83-3)/4 = 20.
        sh = ((height - 3) / 4);

        // Aktuelle Zeit holen
        updateTime();

        // Bit-Blöcke
        for (int i = 0; i < 6; i++) {
            int[] bin = getBinary(ti[i]);
            // Columns start 2 px in and are sw wide, so column 0 holds the tens of hours and
            // column 5 the units of seconds.
            int x = (i * sw) + 2;

            for (int j = 0; j < 4; j++) {
                // Row j counts upward from the bottom edge: j = 0, the bit of weight 1, sits at
                // height - sh - 2, and j = 3, weight 8, is the top block.
                int y = height - ((j + 1) * sh) - 2;
                if (bin[j] == 1) {
                    g.setColor(c2);
                    g.fillRect(x, y, sw, sh);
                }
                // The outline is drawn after the fill and for every block, lit or not, so empty
                // blocks still show their frame.
                g.setColor(c1);
                g.drawRect(x, y, sw, sh);
            }
        }

        // transparente weisse Fläche im oberen Bereich
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.2f));
        g2d.setColor(Color.WHITE);

        // Translucent white over the upper half plus one pixel lies over blocks and background
        // alike and gives a gloss effect; the composite is reset to opaque before the border.
        g2d.fillRect(0, 0, width, (height / 2) + 1);

        // Border
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        g2d.setColor(c3);
        if (border) {
            g2d.draw3DRect(0, 0, width - 1, height - 1, true);
        }

    }

    /**
     * zeitliche Informationen in das Array ti schreiben
     */
    private void updateTime() {

        // Hour (0-23), minute and second are read from one snapshot so the three fields belong to
        // the same instant.
        cal.setTimeInMillis(System.currentTimeMillis());
        h = cal.get(Calendar.HOUR_OF_DAY);
        m = cal.get(Calendar.MINUTE);
        s = cal.get(Calendar.SECOND);
        String time = "";
        // Each field is padded to two digits so the string always has six characters and
        // charAt(0..5) below maps to fixed positions.
        if (h < 10) {
            time = time + "0" + h;
        } else {
            time = time + h;
        }

        if (m < 10) {
            time = time + "0" + m;
        } else {
            time = time + m;
        }

        if (s < 10) {
            time = time + "0" + s;
        } else {
            time = time + s;
        }

        // Each character becomes one digit; e.g. "090537" gives ti = {0,9,0,5,3,7}.
        ti[0] = Integer.parseInt(String.valueOf(time.charAt(0)));
        ti[1] = Integer.parseInt(String.valueOf(time.charAt(1)));
        ti[2] = Integer.parseInt(String.valueOf(time.charAt(2)));
        ti[3] = Integer.parseInt(String.valueOf(time.charAt(3)));
        ti[4] = Integer.parseInt(String.valueOf(time.charAt(4)));
        ti[5] = Integer.parseInt(String.valueOf(time.charAt(5)));

    }

    /**
     * Returns the four low bits of a digit, index k holding the bit of weight 2^k; e.g. 5 gives
     * {1,0,1,0} and 9 gives {1,0,0,1}. Zero and any value outside 0-9 give all zeros.
     */
    private int[] getBinary(int i) {
        int[] result = new int[4];

        if (!(i < 0 || i > 9)) {
            switch (i) {
                case 1:
                    result[0] = 1;
                    break;
                case 2:
                    result[1] = 1;
                    break;
                case 3:
                    result[0] = 1;
                    result[1] = 1;
                    break;
                case 4:
                    result[2] = 1;
                    break;
                case 5:
                    result[0] = 1;
                    result[2] = 1;
                    break;
                case 6:
                    result[1] = 1;
                    result[2] = 1;
                    break;
                case 7:
                    result[0] = 1;
                    result[1] = 1;
                    result[2] = 1;
                    break;
                case 8:
                    result[3] = 1;
                    break;
                case 9:
                    result[0] = 1;
                    result[3] = 1;
                    break;
                default:
            }
        }

        return result;
    }

}
