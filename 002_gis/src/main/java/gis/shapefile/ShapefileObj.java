/*
 * Map layer that wraps a loaded Shapefile with its display settings: draw order, id and label
 * columns, transparency, line width, a visibility flag, an optional shader and per-id render
 * arrays. The colour setters pass through to whichever kind of shader is attached.
 */
package gis.shapefile;

import gis.map.MapLayer;
import gis.map.Shader;
import gis.shader.BoolMapShader;
import gis.shader.MonoColorMapShader;
import gis.shader.SmoothValueMapShader;

import java.awt.Color;

public class ShapefileObj implements MapLayer {
    
    public Shapefile shp;
    public int order;
    public int idcol;
    private float trans;
    public int labelindex;
    public Shader shader;
    public int linewidth;
    private boolean render;
    public boolean lineshadow=false;
    public boolean[] shadow_by_id=null;
    public boolean[] render_label_by_id=null;
    public int[] render_by_id=null;
    public int namecol=-99;

    public ShapefileObj(Shapefile shp, int idcol, float t, int order, int labelindex, int lw, boolean render) {
        this.shp=shp;
        this.idcol=idcol;
        trans=t;
        this.order=order;
        this.labelindex=labelindex;
        shader=null;
        linewidth=lw;
        this.render=render;
    }
    
    /**
     * Constant layer type code 1.
     */
    public int getType() {
        return 1;
    }

   public String toString() {
        // A layer with no Shapefile shows fixed text instead of a name.
        if (shp==null) return "not loaded";
        else return shp.getName();
    }

   public void setRender(boolean visible) {
       render=visible;
   }
    
   public boolean getRender () {
        return render;
    }

   public float getTransparency() {
       return trans;
   }

   public void setTransparency(float t) {
       trans=t;
   }

   public String describe() {
       String result="Shape:";
       result+="\n Type: "+shp.getType();
       result+="\n objects: "+shp.getShapeObjectCount();
       result+="\n id column: "+idcol;
       return result;
   }

    /**
     * Sets the unselected colour of a BoolMapShader, the single colour of a MonoColorMapShader or
     * the start colour of a SmoothValueMapShader. Any other shader, or null, is left as it is.
     */
    public void setColorMin(Color c) {
        if (shader instanceof BoolMapShader) {
            BoolMapShader bms=(BoolMapShader)shader;
            bms.setColorNotSel(c);
            return;
        } else if (shader instanceof MonoColorMapShader) {
            MonoColorMapShader mcs=(MonoColorMapShader)shader;
            mcs.setColor(c); return;
        } else if (shader instanceof SmoothValueMapShader) {
            SmoothValueMapShader svs=(SmoothValueMapShader)shader;
            svs.setColorFrom(c);
        }
    }

    
    /**
     * Counterpart of setColorMin: sets the selected colour, the same single colour, or the end
     * colour. For a MonoColorMapShader both setters overwrite one colour, so the later call wins.
     */
    public void setColorMax(Color c) {
        if (shader instanceof BoolMapShader) {
            BoolMapShader bms=(BoolMapShader)shader;
            bms.setColorSel(c);
            return;
        } else if (shader instanceof MonoColorMapShader) {
            MonoColorMapShader mcs=(MonoColorMapShader)shader;
            mcs.setColor(c); return;
        } else if (shader instanceof SmoothValueMapShader) {
            SmoothValueMapShader svs=(SmoothValueMapShader)shader;
            svs.setColorTo(c);
        }  
    }
    public Color getColorMin() {
        return null;
    }
    public Color getColorMax() {
        return null;
    }
    /**
     * The shader is cloned, but the Shapefile and the three per-id arrays are shared by reference,
     * so element changes in one layer show in the other.
     */
    public ShapefileObj clone() {
        ShapefileObj clone=new ShapefileObj(shp, idcol, trans, order, labelindex, linewidth, render);
        if (shader==null) clone.shader=null;
        else clone.shader=shader.clone();
        clone.lineshadow=lineshadow;
        clone.shadow_by_id=shadow_by_id;
        clone.render_label_by_id=render_label_by_id;
        clone.namecol=namecol;
        clone.render_by_id=render_by_id;
        return clone;
    }
}
