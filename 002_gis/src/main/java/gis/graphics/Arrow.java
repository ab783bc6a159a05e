package gis.graphics;

import java.awt.Color;
import java.awt.Graphics;

/**
 * This Class provides function to add an arrow to
 * a linear (graphic) geometry
 */
public class Arrow {
    /** angle in radiant */
    private double ang;
    /** length in pixels of the arrow */
    private double length;
    /** the color */
    private Color color;
    /** should the arrow be filled*/
    private boolean filled = true;
    
    /**
     * Vertex buffers reused for every filled head instead of allocating arrays per draw call.
     */
    private final int[] x_c = new int [3];
    private final int[] y_c = new int [3];

    /**
     * Construct a Class to change arrow attributes
     */
    public Arrow(){
        length = 10;
        // 24 degrees in radiant
        ang = 0.41887902047863906;
        color = new Color(255, 0, 0);
    }
    
    public void setFilled(boolean filled){
        this.filled = filled;
    }

    /**
     *
     * @param a angle in degree
     * @param len length in pixels
     */
    public void setShape(double a, double len){
        // Angles under 5 degrees are raised to 5 before the radian conversion, and lengths under 5
        // pixels are raised to 5.
        this.ang = a;
        if(this.ang  < 5)this.ang  = 5;
        this.ang  = ang * 0.017453292519943295;
        this.length = len;
        if(this.length  < 5)this.length  = 5;
    }
    
    public void setColor(int r, int g, int b){
        color = new Color(r, g, b);
    }

    public void setColor(Color col){
        color = col;
    }
    
    /**
     * Draws the segment and, when it is at least as long as the arrow, a head at (x1,y1). The
     * caller's color is restored afterwards.
     */
    public void draw(Graphics g, double x0, double y0, double x1, double y1){
        double dx = x1 - x0;
        double dy = y1 - y0;

        double s = Math.sqrt(dy * dy + dx * dx);

        double sinPhi = dy / s;
        double cosPhi = dx / s;
        
        // Head corner in the segment's own frame, then rotated by its direction. For a horizontal
        // segment ending at (100,100) with length 10 and 24 degrees, the corners are (90,104) and
        // (90,95) after int truncation.
        double x = - length * Math.cos(ang);
        double y = length * Math.sin(ang);
        
        int ix2 = (int)(x1 + x * cosPhi - y * sinPhi);
        int iy2 = (int)(y1 + x * sinPhi + y * cosPhi);
        int ix3 = (int)(x1 + x * cosPhi + y * sinPhi);
        int iy3 = (int)(y1 + x * sinPhi - y * cosPhi);
        
        Color c = g.getColor();
        g.setColor(color);
        g.drawLine((int)x0,(int)y0,(int)x1,(int)y1);
        if(s >= length){
            if(filled){
                x_c[0] = (int)x1;
                x_c[1] = ix2;
                x_c[2] = ix3;

                y_c[0] = (int)y1;
                y_c[1] = iy2;
                y_c[2] = iy3;

                g.fillPolygon(x_c, y_c, 3);
            }
            else{
                g.drawLine(ix2,iy2,(int)x1,(int)y1);
                g.drawLine(ix3,iy3,(int)x1,(int)y1);
            }
        }
        g.setColor(c);
    }
}
