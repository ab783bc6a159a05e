/*
 * Maps integer ids to integer BT codes and turns each code into a colour through BTColorNDS. put
 * or setData fill the map, with each row giving the id in column 0 and the code in column 1.
 * getPaint looks the id up and asks btcol for the colour. paintLegend draws a fixed key for codes
 * 10 to 80 in the top right corner.
 */
package gis.shader;

import Helpers.BTColorNDS;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

public class BTMapShader implements Shader {
    private final BTColorNDS btcol = new BTColorNDS();

    private String name;
    private final HashMap<Integer, Integer> data;

    public BTMapShader(String name) {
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
        // An id with no entry yields null, and unboxing it into the int throws
        // NullPointerException.
        int bt = data.get((Integer) id);
        return (btcol.getBTColor(bt));
    }

    @Override
    public void paintLegend(Graphics g, int width, int height) {
        final int lw = 40;
        final int fh = g.getFontMetrics().getHeight();
        final int bh = fh + 2;
        final int lh = bh * 8 + 18;
        // Right-aligns the legend column with a 5 pixel margin; only width is used and height is
        // ignored.
        final int x = width - 5 - lw;
        final int y = 5;

        Graphics2D g2d = (Graphics2D) g;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

        for (int i = 0; i < 8; i++) {
            // Each row steps bh + 2 pixels; with a font height of 14, bh is 16 and row 3 starts 54
            // pixels below y.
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
        // Rows are added on top of existing entries; a repeated id keeps the value from its last
        // row.
        for (ArrayList row : rows)
            put(row.get(0), row.get(1));
    }

    @Override
    public BTMapShader clone() {
        BTMapShader clone = new BTMapShader(name);
        clone.data.putAll(data);
        return clone;
    }
}
