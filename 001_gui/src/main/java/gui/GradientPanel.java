package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * Klasse zur Anzeige eines Panels mit einem Verlaufsfarben-Hintergrund (GradientPaint)
 * 
 *
 */
public class GradientPanel extends JPanel {
    
    protected Color colora;
    protected Color colorb;
    
    /**
     * Konstruktor ohne FarbParameter
     */
    public GradientPanel() {
        super();
        colora=new Color(0,0,255); // Blau voreingestellt
        // brighter() of (0,0,255) gives (0,0,255) again, because blue is already at 255 and zero
        // parts stay zero. The default fill therefore shows one colour.
        colorb = colora.brighter();
        this.setLayout(new BorderLayout());
    }
    
    /**
     * Konstruktor mit 2 Farben
     * @param fromcolor Anfangsfarbe
     * @param tocolor Endfarbe
     */
    public GradientPanel(Color fromcolor, Color tocolor) {
        this.setLayout(new BorderLayout());
        this.colora=fromcolor;
        this.colorb=tocolor;
    }

    /**
     * Zeichnet den Verlaufshintergrund in horizontaler Richtung 
     * @param g GraphicHandle
     */
    @Override
    public void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        int wid = this.getWidth();
        int ht = this.getHeight();
        // The gradient runs from colora at x=0 to colorb at the right edge. Because cyclic is
        // false, colours beyond the ends stay constant. Neither colour may be null when painting.
        GradientPaint gp = new GradientPaint(0, 0, this.colora, wid, 0, this.colorb, false);
        g2d.setPaint(gp);
        g2d.fillRect(0, 0, wid, ht);
   }
    
    public Color getColora() {
        return colora;
    }
    
    public Color getColorb() {
        return colorb;
    }

    /**
     * The setters do not repaint; the new colour shows on the next paint.
     */
    public void setColora(Color color) {
        colora=color;
    }

    public void setColorb(Color color) {
        colorb=color;
    }
}
