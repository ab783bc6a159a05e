/*
 * Each id is coloured by the first class in list order whose range accepts its stored value, and
 * white when no class matches. The class list is held by reference and shared with getClasses
 * callers and with clones, so editing it changes every shader that shares it. The legend shows one
 * swatch and name per class, stacked from the top right corner.
 */
package gis.shader;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Colour by classes, looked up from the stored value of each id
 */
public class ClassMapShader implements Shader {
    private String name;
    private final HashMap<Integer, Object> data;
    private final ArrayList<ShaderClass> classes;

    public ClassMapShader(String name, ArrayList<ShaderClass> classes) {
        data = new HashMap();
        this.name = name;
        this.classes = classes;
    }

    @Override
    public String getName() {
        return name;
    }

    public ArrayList<ShaderClass> getClasses() {
        return classes;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    private Color getColor(Object value) {
        // Order decides overlaps: with classes [0, 10) and [5, 20), the value 7 takes the first
        // colour.
        for (ShaderClass classe : classes)
            if (classe.isInClass(value)) {
                return classe.getColor();
            }
        return Color.white;
    }

    public Object put(Object key, Object value) {
        return data.put((Integer) key, value);
    }

    @Override
    synchronized public Color getPaint(Object id) {
        // A missing id passes null to isInClass, and IntegerShaderClass and NumberShaderClass then
        // throw NullPointerException on unboxing.
        return getColor(data.get((Integer) id));
    }

    @Override
    public void paintLegend(Graphics g, int width, int height) {
        final int lw = 40;
        final int fh = g.getFontMetrics().getHeight();
        final int bh = fh + 2;
        final int x = width - 5 - lw;
        final int y = 5;

        Graphics2D g2d = (Graphics2D) g;
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

        for (int i = 0; i < classes.size(); i++) {
            final int off = bh * i + i * 2;
            g2d.setColor(classes.get(i).getColor());
            g2d.fillRect(x + 2, y + 2 + off, lw - 4, bh);
        }
        g2d.setColor(Color.BLACK);
        g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

        for (int i = 0; i < classes.size(); i++) {
            final int off = bh * i + i * 2;
            g2d.drawString(classes.get(i).getName(), x + 4, y + 1 + off + fh);
        }
    }

    @Override
    public Object get(Object key) {
        return data.get((Integer) key);
    }

    @Override
    public void setData(ArrayList<ArrayList<Object>> rows) {
        // Rows are merged into the existing data without clearing, and each value must suit the
        // classes' casts, Integer or Double.
        for (ArrayList row : rows)
            put(row.get(0), row.get(1));
    }

    @Override
    public ClassMapShader clone() {
        ClassMapShader clone = new ClassMapShader(name, classes);
        clone.data.putAll(data);
        return clone;
    }
}
