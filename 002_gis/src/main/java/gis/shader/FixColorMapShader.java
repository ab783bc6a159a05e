/*
 * Colours each integer id with an RGB colour stored as one packed Integer per id, loaded through
 * put or setData from rows of id and value.
 */
package gis.shader;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

public class FixColorMapShader implements Shader {
    private String name;
    private final HashMap<Integer, Integer> data;

    public FixColorMapShader(String name) {
        data = new HashMap();
        this.name = name;
    }

    public Object put(Object key, Object value) {
        return data.put((Integer) key, (Integer) value);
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
        // new Color(int) reads bits 16 to 23 as red, 8 to 15 as green and 0 to 7 as blue, with
        // full opacity; 0xFF8000 gives (255, 128, 0). A missing id throws NullPointerException on
        // unboxing.
        return new Color(data.get((Integer) id));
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

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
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
    public FixColorMapShader clone() {
        FixColorMapShader clone = new FixColorMapShader(name);
        // The entries are copied into the clone's own map, so later puts on either shader do not
        // reach the other.
        clone.data.putAll(data);
        return clone;
    }
}
