package gui.border;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.border.Border;

/**
 * Class to provide and paint grooved borders on panels, which only use
 * a single line.
 * The borders can be applied to the different sides.
 */
public class SingleLineBorder implements Border {
    
    private boolean ltop;
    private boolean lleft;
    private boolean lright;
    private boolean lbottom;
    
    /**
     * Constructor, the flags select the bordered sides.
     */
    public SingleLineBorder(boolean t, boolean l, boolean r, boolean b) {
        ltop = t;
        lleft = l;
        lright = r;
        lbottom = b;
    }
    
    /**
     * Constructor, all sides are bordered.
     */
    public SingleLineBorder() {
        this(true, true, true, true);
    }
    
    /**
     * Method to paint the border for this class.
     */
    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        
        // Without a top line, a three-row stub (y to y+2) is still drawn in the two rightmost
        // columns, whether or not the right side is bordered.
        if (ltop) {
            g.setColor(SystemColor.controlShadow);
            g.drawLine(x, y+1, x+width, y+1);
        } else {
            g.setColor(SystemColor.controlShadow);
            g.drawLine(x+width-2, y, x+width-2, y+2);
            g.setColor(SystemColor.WHITE);
            g.drawLine(x+width-1, y, x+width-1, y+2);
        }
        
        // Each bordered side is a shadow line next to a white line, which gives the grooved look
        // with only one line of each colour.
        if (lleft) {
            g.setColor(SystemColor.controlShadow);
            g.drawLine(x, y, x, y+height);
            g.setColor(SystemColor.WHITE);
            g.drawLine(x+1, y, x+1, y+height);
        }
        
        if (lright) {
            g.setColor(SystemColor.controlShadow);
            g.drawLine(x+width-2, y+1, x+width-2, y+height);
            g.setColor(SystemColor.WHITE);
            g.drawLine(x+width-1, y, x+width-1, y+height);
        }
        
        if (lbottom) {
            g.setColor(SystemColor.controlShadow);
            g.drawLine(x, y+height-2, x+width-2, y+height-2);
            g.setColor(SystemColor.WHITE);
            g.drawLine(x, y+height-1, x+width, y+height-1);
        }
    }
    
    /**
     * Method to specify the inset type for this class.
     */
    @Override
    public Insets getBorderInsets(Component c) {
        int l = 0;
        int t = 0;
        int r = 0;
        int b = 0;
        
        // Insets: 2 on top and bottom, where lines sit at offsets 1 and at height-2/height-1; 3 on
        // left and right, one pixel wider than the two painted columns.
        if (ltop) t = 2;
        if (lleft) l = 3;
        if (lright) r = 3;
        if (lbottom) b = 2;
        
        return new Insets(t, l, b, r);
    }
    
    /**
     * Method to specify the border is not opaque.
     */
    @Override
    public boolean isBorderOpaque() {
        // Reported as not opaque, since the insets hold pixels the border does not paint.
        return false;
    }
    
}
