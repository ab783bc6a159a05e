/*
 * Colours by classes with no per-id store: the object passed to getPaint is itself tested against
 * the class list, the first match wins, and white is used when none matches. put, setData and get
 * keep nothing, and get always reports true, so this shader needs no data loading. Clones share
 * the same class list. The legend is drawn as in ClassMapShader, with one swatch and name per
 * class.
 */
package gis.shader;

import gis.map.Shader;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Colour by classes; the value passed to getPaint is classified directly
 */
public class ClassMapShaderShp implements Shader {
    private String name;
    private final ArrayList<ShaderClass> classes;

    public ClassMapShaderShp(String name, ArrayList<ShaderClass> classes) {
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
        for (ShaderClass classe : classes)
            if (classe.isInClass(value)) {
                return classe.getColor();
            }
        return Color.white;
    }

    public Object put(Object key, Object value) {
        return null;
    }

    @Override
    synchronized public Color getPaint(Object id) {
        // The id must be of the type the classes cast to, Integer for IntegerShaderClass or Double
        // for NumberShaderClass, or isInClass throws ClassCastException.
        return getColor(id);
    }

    @Override
    public void paintLegend(Graphics g, int width, int height) {
        final int lw = 40;
        final int fh = g.getFontMetrics().getHeight();
        final int bh = fh + 2;
        // Legend rows are stacked from 5 pixels below the top and 5 pixels in from the right edge,
        // bh + 2 pixels apart.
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
        return true;
    }

    @Override
    public void setData(ArrayList<ArrayList<Object>> rows) {
    }

    @Override
    public ClassMapShaderShp clone() {
        ClassMapShaderShp clone = new ClassMapShaderShp(name, classes);

        return clone;
    }
}
