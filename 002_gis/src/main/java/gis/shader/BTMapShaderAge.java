/*
 * Colours integer ids by a packed value in which the hundreds and above give an age and the last
 * two digits give a BT code. The constructor builds sixteen texture paints once: eight dotted and
 * eight striped, one per code from 10 to 80. getPaint picks dotted for ages up to 40, striped for
 * ages 41 to 80 and the plain BTColorNDS colour above that.
 */
package gis.shader;

import Helpers.BTColorNDS;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * Format for values: AACC (age and color of BT)
 */
public class BTMapShaderAge implements Shader {
    private final BTColorNDS btcol = new BTColorNDS();
    
    private String name;
    private final HashMap<Integer, Integer> data;
    /**
     * Side length in pixels of the square texture tile, also used as the TexturePaint anchor size.
     */
    private final int textureWidth = 32;
    private final int stepWidth = 8;
    private final int lineWidth = 4;
    private Paint[] btage_paint;
    private final float dashed[];

    public BTMapShaderAge(String name) {
        data = new HashMap();
        this.name = name;
        dashed = new float[2];
        dashed[0] = 4.0f;
        dashed[1] = 8.0f;
        createAllPaints();
    }

    /**
     * Dotted tiles hold an 8 by 8 grid of 2 by 2 squares spaced lineWidth apart and reaching 28
     * pixels. Striped tiles draw horizontal lines of width lineWidth at y = 0, 8, 16, 24 and 32.
     */
    private BufferedImage createTexture(Color texcol, boolean dotted) {
        BufferedImage texture = new BufferedImage(textureWidth, textureWidth, BufferedImage.TYPE_INT_ARGB);

        final Graphics2D g = texture.createGraphics();
        g.setColor(texcol);
        if (!dotted) {
            g.setStroke(new BasicStroke(lineWidth));
            for (int y = 0; y <= textureWidth; y += stepWidth)
                g.drawLine(0, y, textureWidth, y);
        } else {
            int x;
            int y;
            for (int i = 0; i < stepWidth; i++) {
                x = i * lineWidth;
                for (int j = 0; j < stepWidth; j++) {
                    y = j * lineWidth;
                    g.fillRect(y, x, 2, 2);
                }
            }
        }
        return texture;
    }

    private Paint createPaint(Color c, boolean dotted) {
        return new TexturePaint(createTexture(c, dotted), new Rectangle2D.Double(0, 0, textureWidth, textureWidth));
    }

    private void createAllPaints() {
        int bt = 10;
        // Indices 0 to 7 hold the dotted paints and 8 to 15 the striped ones, each in code order.
        // Code c therefore sits at c / 10 - 1, plus 8 for striped.
        btage_paint = new Paint[16];
        
        for (int i = 0; i < 8; i++) {
            btage_paint[i] = createPaint(btcol.getBTColor(bt), true);
            bt += 10;
        }
        bt = 10;
        for (int i = 8; i < 16; i++) {
            btage_paint[i] = createPaint(btcol.getBTColor(bt), false);
            bt += 10;
        }
    }

    public Object put(Object key, Object value) {
        // Parsing the text form accepts Integer and String values alike; text that is not an
        // integer throws NumberFormatException.
        return data.put((Integer) key, Integer.parseInt(value.toString()));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    synchronized public Paint getPaint(Object id) {
        final int val = data.get((Integer) id);
        // Example: 6530 gives age 65 and code 30, so the striped paint at index 2 + 8 = 10 is
        // returned. 3520 gives the dotted paint at index 1, and 9040 the plain colour for code 40.
        final int age = val / 100;
        final int bt = val - 100 * age;
        // A code of 0 means white at any age. The array lookups need a code of at least 10; code
        // 5, for instance, gives index -1 and throws ArrayIndexOutOfBoundsException.
        if (bt == 0) {
            return (Color.WHITE);
        } else if (age <= 40) {
            return btage_paint[bt / 10 - 1];
        } else if (age <= 80) {
            return btage_paint[bt / 10 - 1 + 8];
        } else
            return btcol.getBTColor(bt);
    }

    @Override
    public void paintLegend(Graphics g, int width, int height) {
        final int lw = 40;
        final int fh = g.getFontMetrics().getHeight();
        final int bh = fh + 2;
        final int lh = bh * 8 + 18;
        final int x = width - 5 - lw;
        final int y = 5;

        Graphics2D g2d = (Graphics2D) g;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

        for (int i = 0; i < 8; i++) {
            final int off = bh * i + i * 2;
            g2d.setColor(btcol.getBTColor((i + 1) * 10));
            g2d.fillRect(x + 2, y + 2 + off, lw - 4, bh);
        }
        g2d.setColor(Color.BLACK);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        for (int i = 0; i < 8; i++) {
            final int off = bh * i + i * 2;
            int bt = (i + 1) * 10;
            g2d.drawString(btcol.getBTName(bt), x + 4, y + 1 + off + fh);
        }
    }

    @Override
    public Object get(Object key) {
        return data.get((Integer) key);
    }

    @Override
    public void setData(ArrayList<ArrayList<Object>> rows) {
        for (ArrayList row : rows)
            put(row.get(0), row.get(1));
    }

    @Override
    public BTMapShaderAge clone() {
        // The new instance rebuilds its own paints in the constructor; only the id-to-value map is
        // copied.
        BTMapShaderAge clone = new BTMapShaderAge(name);
        clone.data.putAll(data);
        return clone;
    }
}
