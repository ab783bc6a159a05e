/*
 * Paints every id in one colour, whatever id is passed. put, get and setData keep no data, and put
 * and get return null. setColor changes the colour, and clones carry it over.
 */
package gis.shader;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

public class MonoColorMapShader implements Shader {
    private String name;
    private Color col;

    public MonoColorMapShader(String name, Color col) {
        this.col = col;
        this.name = name;
    }

    public void setColor(Color c) {
        col = c;
    }

    public Object put(Object key, Object value) {
        return null;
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
    synchronized public Color getPaint(Object id) {
        return col;
    }

    @Override
    public void paintLegend(Graphics g, int width, int height) {
        final int lw = 30;
        final int fh = g.getFontMetrics().getHeight();
        final int lh = 100;
        final int x = width - 5 - lw;
        final int y = 5;

        Graphics2D g2d = (Graphics2D) g;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

        g2d.setColor(col);
        // The legend is a single 30 by 100 swatch with a black outline and no text, 5 pixels in
        // from the right edge.
        g2d.fillRect(x, y, lw, lh);

        g2d.setColor(Color.black);
        g2d.drawRect(x, y, lw, lh);

        // Restoring full opacity stops later drawing on the same Graphics from inheriting the 0.85
        // alpha.
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }

    @Override
    public Object get(Object key) {
        return null;
    }

    @Override
    public void setData(ArrayList<ArrayList<Object>> rows) {
    }

    @Override
    public MonoColorMapShader clone() {
        MonoColorMapShader clone = new MonoColorMapShader(name, col);
        return clone;
    }
}
