/*
 * Colors each shape of a shapefile by the value of one attribute column, chosen by its index in
 * the table description. The constructor scans every shape object once. For text columns (type
 * 101) it gives each distinct value its own shade of blue. For numeric columns (type 102) it
 * records the lowest and highest parseable value. getPaint casts the given id to a ShapeObject and
 * then either looks up its shade or interpolates its color between the two range colors, and
 * paintLegend draws that range as a vertical gradient.
 */
package gis.shader;

import gis.map.Shader;
import gis.shapefile.ShapeObject;
import gis.shapefile.Shapefile;
import gis.shapefile.TableDescriptor;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

public class ShapefileDataShader implements Shader {
    private Shapefile sfr;
    private int type;
    private String name;
    private HashMap<String, Color> groupmap;
    /**
     * Range of the numeric column found by the constructor; diff is zero when every parsed value
     * is equal, and getPaint answers that case with the start color.
     */
    private double min, max, diff;
    /**
     * Per-channel start color minus end color, recomputed by setColorRange so getPaint can scale
     * it by a value's share of the range.
     */
    private int diffr, diffg, diffb, diffa;
    private int fieldIndex;
    private Color ca, cb;

    public ShapefileDataShader(Shapefile sfr, int field) {
        // Sets the default range, blue to white, before the scan; callers may replace it later
        // through setColorRange.
        setColorRange(new Color(0, 0, 255), new Color(255, 255, 255));
        this.sfr = sfr;
        this.fieldIndex = field;
        TableDescriptor desc = sfr.getTableDescription().getTableDescriptor(field);
        type = desc.getType();
        name = desc.getName();
        //check type choices
        if (sfr.getShapeObjectCount() > 0) {
            sfr.getShapeObject(0).getRecord().getField(name).getValue();
        }
        System.out.println("type: " + type);
        if (type == 101) {
            HashMap<String, Color> dummy = new HashMap<>();
            groupmap = new HashMap<>();
            //find vorkommende werte
            for (int i = 0; i < sfr.getShapeObjectCount(); i++) {
                String value1 = sfr.getShapeObject(i).getRecord().getField(name).getValue();
                if (!dummy.containsKey(value1)) {
                    dummy.put(value1, Color.blue);
                }
            }
            // Shades are spread over 0..255 by an integer step: three distinct values give step 85
            // and colors (0,0,255), (85,85,255) and (170,170,255). Which value gets which shade
            // follows HashMap key order, not the values' order, and more than 255 distinct values
            // give step 0, so all of them share one color.
            int size = dummy.size();
            int inc = size > 0 ? (255 / size) : 0;
            int gr = 0;
            for (String value1 : dummy.keySet()) {
                groupmap.put(value1, new Color(gr, gr, 255));
                gr += inc;
            }
        }
        if (type == 102) {
            // Starting at the infinities lets the first parsed value set both bounds, and values
            // that fail to parse are skipped. If none parse, max stays below min and getPaint
            // answers every shape whose value parses with gray.
            min = Double.POSITIVE_INFINITY;
            max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < sfr.getShapeObjectCount(); i++) {
                try {
                    double value1 = Double.parseDouble(sfr.getShapeObject(i).getRecord().getField(name).getValue());
                    if (value1 < min) {
                        min = value1;
                    }
                    if (value1 > max) {
                        max = value1;
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException io) {
                }
            }
            diff = max - min;
        }

    }

    @Override
    public synchronized Color getPaint(Object id) {
        ShapeObject o = (ShapeObject) id;
        switch (type) {
            case 101: { //character
                // Returns null for a value not seen during the constructor scan, since the map
                // only holds the values present then.
                return groupmap.get(o.getRecord().getField(fieldIndex).getValue());
            }
            case 102: { //number
                if (diff == 0) {
                    return ca;
                }
                try {
                    // The value's share of the range picks the color: in the default blue-to-white
                    // range, a value halfway gives share 0.5, red 0 - (int)(0.5 * -255) = 127,
                    // green likewise 127 and blue 255, so (127,127,255).
                    double value = Double.parseDouble(o.getRecord().getField(fieldIndex).getValue());
                    if (value <= max && value >= min) {
                        double anteil = (value - min) / (max - min);
                        int r = ca.getRed() - (int) (anteil * diffr);
                        int g = ca.getGreen() - (int) (anteil * diffg);
                        int b = ca.getBlue() - (int) (anteil * diffb);
                        int a = ca.getAlpha() - (int) (anteil * diffa);
                        // Clamps keep each channel in 0..255, the range the Color constructor
                        // accepts.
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
                        // Values outside the range seen by the constructor are shown gray.
                        return Color.GRAY;
                    }
                } catch (IndexOutOfBoundsException | NumberFormatException io) {
                    // A missing or non-numeric value is shown white.
                    return Color.WHITE;
                }
            }
        }
        // Any other column type gets red.
        return Color.red;
    }

    @Override
    public void paintLegend(Graphics g, int width, int height) {
        // The legend is a 30 by 100 pixel box placed 5 pixels from the top and right edges.
        int lw = 30;
        int fh = g.getFontMetrics().getHeight();
        int lh = 100;
        int x = width - 5 - lw;
        int y = 5;

        Graphics2D g2d = (Graphics2D) g;
        //Zeichnen des halbtransparenten Farbverlaufs
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
        // Start color at the top, end color at the bottom, drawn at 85 percent opacity; the
        // composite is reset to opaque afterwards so later drawing is unaffected.
        GradientPaint gp = new GradientPaint(x, y, ca, x, y + lh, cb, false);
        g2d.setPaint(gp);
        g2d.fillRect(x, y, lw, lh);
        g2d.setColor(Color.black);
        g2d.drawRect(x, y, lw, lh);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));

        // Label color follows brightness: an RGB sum above 382, about half of the maximum 765,
        // gets black text, and darker ends get white.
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
        return null;
    }

    @Override
    public String getName() {
        return "Auto";
    }

    @Override
    public void setName(String name) {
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
    public void setData(ArrayList<ArrayList<Object>> v) {

    }

    @Override
    public ShapefileDataShader clone() {
        // The copy is built through the constructor, so it scans the shapefile again. It then
        // takes over this shader's color range, which the constructor would otherwise reset to the
        // default.
        ShapefileDataShader clone = new ShapefileDataShader(this.sfr, this.fieldIndex);
        clone.setColorRange(ca, cb);
        return clone;
    }

}
