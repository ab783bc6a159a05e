/*
 * Integer range class over the half-open interval [min, max): with min 0 and max 10, 9 belongs and
 * 10 does not.
 */
package gis.shader;

import java.awt.Color;

public class IntegerShaderClass implements ShaderClass {
    private String name;
    private Color color;
    private int min;
    private int max;

    public IntegerShaderClass(int min, int max, String name, Color col) {
        this.min = min;
        this.max = max;
        color = col;
        this.name = name;
    }

    @Override
    public boolean isInClass(Object o) {
        // Values that are not Integer, such as Double, throw ClassCastException, and null throws
        // NullPointerException when compared.
        Integer v = (Integer) o;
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
        // The bound must be passed as an Integer; getMax and getMin return it widened to double.
        max = (Integer) m;
    }

    @Override
    public double getMin() {
        return min;
    }

    @Override
    public void setMin(Object m) {
        min = (Integer) m;
    }

    @Override
    public String toString() {
        // Gives, for example, "Low (0-10)".
        return name + " (" + min + "-" + max + ")";
    }
}
