/*
 * Colours integer ids by a boolean flag, returning cb for true and ca for false. Both default to
 * opaque white until setColorSel or setColorNotSel is called. setData replaces every flag with the
 * rows' id and Boolean pairs. The legend is the same Yes/No split box drawn in the top right
 * corner.
 */
package gis.shader;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

public class PartTransMapShader implements Shader {
    private String name;
    private final HashMap<Integer, Boolean> data;
    private Color ca, cb;

    public PartTransMapShader(String name) {
        data = new HashMap();
        this.name = name;
        ca = Color.WHITE;
        // The four-argument constructor sets alpha to 255, so this equals Color.WHITE; a colour
        // with lower alpha passed to setColorSel is returned unchanged by getPaint.
        cb = new Color(255, 255, 255, 255);
    }

    public void setColorNotSel(Color c) {
        ca = c;
    }

    public void setColorSel(Color c) {
        cb = c;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public Object put(Object key, Object value) {
        return data.put((Integer) key, (Boolean) value);
    }

    @Override
    synchronized public Color getPaint(Object id) {
        // An id without a flag unboxes null and throws NullPointerException.
        final boolean sel = data.get((Integer) id);
        if (sel) {
            return cb;
        }
        return ca;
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

        g2d.setColor(ca);
        g2d.fillRect(x, y + lh / 2 + 1, lw, lh / 2);
        g2d.setColor(cb);
        g2d.fillRect(x, y, lw, lh / 2);
        g2d.setColor(Color.black);
        g2d.drawRect(x, y, lw, lh);

        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        int sumrgb = cb.getBlue() + cb.getGreen() + cb.getRed();
        Color col;
        // Text colour follows brightness: an RGB sum above 382.5 gives black, so on the default
        // white (sum 765) both labels are black.
        if (sumrgb > 255 * 1.5) {
            col = Color.black;
        } else {
            col = Color.white;
        }
        g2d.setColor(col);
        g2d.drawString("Yes", x + 4, y + 1 + fh);
        sumrgb = ca.getBlue() + ca.getGreen() + ca.getRed();
        if (sumrgb > 255 * 1.5) {
            col = Color.black;
        } else {
            col = Color.white;
        }
        g2d.setColor(col);
        g2d.drawString("No", x + 4, y + lh - 4);
    }

    @Override
    public Object get(Object key) {
        return data.get((Integer) key);
    }

    @Override
    public void setData(ArrayList<ArrayList<Object>> rows) {
        // Clearing first means ids missing from the new rows lose their flag.
        data.clear();
        for (ArrayList row : rows)
            put(row.get(0), row.get(1));
    }

    @Override
    public PartTransMapShader clone() {
        PartTransMapShader clone = new PartTransMapShader(name);
        clone.data.putAll(data);
        clone.ca = this.ca;
        clone.cb = this.cb;
        return clone;
    }
}
