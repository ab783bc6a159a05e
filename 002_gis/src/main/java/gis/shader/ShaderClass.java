/*
 * A named colour class with bounds that are read as double and set from an Object, plus a
 * membership test for values.
 */
package gis.shader;

import java.awt.Color;

/**
 * 
 * Classes for coloring 
 * 
 */
public interface ShaderClass {

    boolean isInClass(Object value);

    Color getColor();

    void setColor(Color c);

    String getName();

    void setName(String name);

    double getMin();

    void setMin(Object min);

    double getMax();

    void setMax(Object max);
}
