/*
 * Double range class over the half-open interval [min, max): with min 0.5 and max 2.0, 0.5 belongs
 * and 2.0 does not.
 */
package gis.shader;

import java.awt.Color;

public class NumberShaderClass implements ShaderClass {
    private String name;
    private Color color;
    private double min;
    private double max;

    public NumberShaderClass(double min, double max, String name, Color col) {
        this.min = min;
        this.max = max;
        color = col;
        this.name = name;
    }

    @Override
    public boolean isInClass(Object o) {
        // Only Double values pass the cast: an Integer argument throws ClassCastException, and
        // null throws NullPointerException on comparison.
        Double v = (Double) o;
        return (v >= min && v < max);
    }

    @Override
    synchronized public Color getColor() {
        return color;
    }

    @Override
    public void setColor(Color c) {
        color = c;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String n) {
        name = n;
    }

    @Override
    public double getMax() {
        return max;
    }

    @Override
    public void setMax(Object m) {
        // The setters also demand Double objects, so an Integer bound throws ClassCastException.
        max = (Double) m;
    }

    @Override
    public double getMin() {
        return min;
    }

    @Override
    public void setMin(Object m) {
        min = (Double) m;
    }

    @Override
    public String toString() {
        // Bounds print in double form, for example "Low (0.0-10.0)".
        return name + " (" + min + "-" + max + ")";
    }
}
