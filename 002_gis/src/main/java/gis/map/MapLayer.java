/*
 * Contract for a map layer: a type code, an on/off render flag, a text description, a transparency
 * value, a minimum and a maximum color, and a clone operation.
 */
package gis.map;

import java.awt.Color;

public interface MapLayer 
{
    public abstract int getType();
    public abstract void setRender(boolean x);
    public abstract boolean getRender();
    public abstract String describe();
    public abstract float getTransparency();
    public abstract void setTransparency(float x);
    public abstract void setColorMin(Color col);
    public abstract void setColorMax(Color col);
    public abstract Color getColorMin();
    public abstract Color getColorMax();
    
    /**
     * Clones the map layer.
     * @return 
     */
    public abstract MapLayer clone();
}
