/*
 * Maps Integer ids to numeric values and colors each id by where its value lies between the
 * smallest and largest value stored so far. Values come in through put or setData, which keep min
 * and max current. getPaint interpolates per channel from the start color to the end color and
 * shows out-of-range values gray, and paintLegend draws the same range as a vertical gradient in
 * the top-right corner.
 */
package gis.shader;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

public class SmoothValueMapShader implements Shader {
    /**
     * Bounds start at the infinities so the first put sets both; they only ever widen, so
     * replacing a key's value never narrows them.
     */
    private double min;
    private double max;
    private Color ca, cb;
    private int diffr, diffg, diffb, diffa;
    private String name;
    /**
     * Values keyed by the Integer ids that getPaint and get receive.
     */
    private HashMap<Integer, Double> data;

    public SmoothValueMapShader(String name) {
        this.min = Double.POSITIVE_INFINITY;
        this.max = Double.NEGATIVE_INFINITY;
        setColorRange(Color.orange, Color.green);
        this.name = name;
        data = new HashMap<>();
    }

    /**
     * Leaves the name null until setName is called.
     */
    public SmoothValueMapShader(Color from, Color to) {
        this.min = Double.POSITIVE_INFINITY;
        this.max = Double.NEGATIVE_INFINITY;
        setColorRange(from, to);
        data = new HashMap<>();
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * Changes one end of the range and keeps the other; both setters go through setColorRange so
     * the channel differences stay in step.
     */
    public void setColorFrom(Color c) {
        setColorRange(c, this.cb);
    }

    public void setColorTo(Color c) {
        setColorRange(this.ca, c);
    }

    public final void setColorRange(Color from, Color to) {
        ca = from;
        cb = to;
        diffr = ca.getRed() - cb.getRed();
        diffg = ca.getGreen() - cb.getGreen();
        diffb = ca.getBlue() - cb.getBlue();
        diffa = ca.getAlpha() - cb.getAlpha();
    }

    @Override
    public synchronized Color getPaint(Object id) {
        // The id must be an Integer already stored through put or setData.
        double value = data.get((Integer) id).doubleValue();
        if (value <= max && value >= min) {
            // With one stored value min equals max and the share is 0/0 = NaN. Casting NaN to int
            // gives 0, so every channel keeps the start color.
            double anteil = (value - min) / (max - min);

            int r = ca.getRed() - (int) (anteil * (double) diffr);
            int g = ca.getGreen() - (int) (anteil * (double) diffg);
            int b = ca.getBlue() - (int) (anteil * (double) diffb);
            int a = ca.getAlpha() - (int) (anteil * (double) diffa);
            // Keeps each channel within 0..255, as the Color constructor requires.
            if (r < 0) {
                r = 0;
            }
            if (g < 0) {
                g = 0;
            }
            if (b < 0) {
                b = 0;
            }
            if (a < 0) {
                a = 0;
            }
            if (r > 255) {
                r = 255;
            }
            if (g > 255) {
                g = 255;
            }
            if (b > 255) {
                b = 255;
            }
            if (a > 255) {
                a = 255;
            }

            return new Color(r, g, b, a);
        } else {
            return Color.GRAY;
        }
    }

    public Object put(Object key, Object value) {
        // A null value counts as 0, and anything else is parsed from its toString form, so a
        // non-numeric value throws NumberFormatException before the map or the bounds change.
        Double v = value == null ? 0d : Double.parseDouble(value.toString());
        if (v > max) {
            max = v;
        }
        if (v < min) {
            min = v;
        }
        // Returns the previous value for the key, or null if the key was new.
        return data.put((Integer) key, v);
    }

    @Override
    public void paintLegend(Graphics g, int width, int height) {
        int lw = 30;
        int fh = g.getFontMetrics().getHeight();
        int lh = 100;
        int x = width - 5 - lw;
        int y = 5;
        Graphics2D g2d = (Graphics2D) g;
        //Zeichnen des halbtransparenten Farbverlaufs
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
        GradientPaint gp = new GradientPaint(x, y, ca, x, y + lh, cb, false);
        g2d.setPaint(gp);
        g2d.fillRect(x, y, lw, lh);
        g2d.setColor(Color.black);
        g2d.drawRect(x, y, lw, lh);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        int sumrgb = ca.getBlue() + ca.getGreen() + ca.getRed();
        if (sumrgb > 382) {
            g2d.setColor(Color.black);
        } else {
            g2d.setColor(Color.white);
        }
        g2d.drawString("MIN", x + 4, y + 1 + fh);
        sumrgb = cb.getBlue() + cb.getGreen() + cb.getRed();
        if (sumrgb > 382) {
            g2d.setColor(Color.black);
        } else {
            g2d.setColor(Color.white);
        }
        g2d.drawString("MAX", x + 4, y + lh - 4);
    }

    @Override
    public Object get(Object key) {
        return data.get((Integer) key);
    }

    @Override
    public void setData(ArrayList<ArrayList<Object>> rows) {
        // Each row holds the Integer id at index 0 and the value at index 1.
        for (ArrayList row : rows) {
            this.put(row.get(0), row.get(1));
        }
    }

    @Override
    public SmoothValueMapShader clone() {
        SmoothValueMapShader clone = new SmoothValueMapShader(this.name);
        // Double values are immutable, so the copied map shares no changeable state with this
        // shader.
        clone.data.putAll(this.data);
        clone.min = this.min;
        clone.max = this.max;
        clone.setColorRange(ca, cb);
        return clone;
    }

}
