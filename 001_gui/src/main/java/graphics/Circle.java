/*
 * Draws a pie chart as a Swing component. setData turns the values into fractions, then into a
 * start angle and an extent in degrees for each slice, and stores the colors. paintComponent reads
 * those arrays to fill a shadowed circle slice by slice, put a percentage label (prefixed with
 * text from setLabels if given) on each slice and write the title at the top left. Every setter
 * calls repaint so the next paint shows the change. Colors and labels share the slice index with
 * the data, so each needs at least as many entries as there are values.
 */
package graphics;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JComponent;

public class Circle extends JComponent{
    /**
     * Number of slices, taken from the data length; paintComponent loops over this many entries of
     * farbe, ang0, ang1, values and labels.
     */
    protected int n;
    protected Color[] farbe;
    protected int[] species;
    protected Double[] values;
    protected String[] labels;
    /**
     * Start angle of each slice in degrees, counted counterclockwise from three o'clock as
     * Graphics.fillArc expects.
     */
    protected int[] ang0;
    /**
     * Angular extent of each slice in degrees, not its end angle.
     */
    protected int[] ang1;
    protected int x0=0;
    protected int y0=0;
    protected int d=0;
    /**
     * Margin in pixels between the component edge and the circle; it also keeps labels off the
     * right edge.
     */
    protected int rand=20;
    protected String name;
    protected Color textcolor=Color.WHITE;
    protected Color linecolor=Color.DARK_GRAY;
    
    public Circle(String name,Double[] data, Color[] colors){
        super();
        setData(data,colors);
        setTitle(name);
        setMinimumSize(new Dimension(100,100));
    }        

    public Circle(String name,ArrayList<Double> data, ArrayList<Color> colors){
        super();
        setData(data,colors);
        setTitle(name);
        setMinimumSize(new Dimension(100,100));
    }        

    public Circle(){
        super();
        Double[]data={70.0,25.0,35.0,10.0};
        setData(data,this.generateColors(4));
        setTitle("unbenannt");
    }        

    public final void setData(ArrayList<Double> data, ArrayList<Color> c){
        Double[] dataarray= new Double[data.size()];
        dataarray=data.toArray(dataarray);
        Color[] colorarray= new Color[c.size()];
        colorarray=c.toArray(colorarray);
        setData(dataarray,colorarray);
        setMinimumSize(new Dimension(100,100));
    }
    
    public void setLabels(String[] labels){
        this.labels=labels;
        this.repaint();
    }
    
    public final void setData(Double[] data, Color[] c){
        // The passed array itself is overwritten with the fractions and kept as values, so the
        // caller's array changes too.
        n=data.length;
        // sum data
        double checksum=0.0;
        for(int i=0;i<n;i++){
            checksum=checksum+data[i];
        }
        // normalize
        if(checksum!=1){    
            for(int i=0;i<n;i++){
            data[i]=data[i]/checksum;
            }
        }
        values=data;
        ang0=new int[n];
        ang1=new int[n];
        int i=0;
        int start=0;
        // Continuing the example, the extents 180, 64, 90 and 26 start at 0, 180, 244 and 334.
        // Once start reaches 360 the loop stops, so any slices left keep the array default 0 and
        // draw nothing.
        while(i<n && start<360){
            ang0[i]=start;  
            ang1[i]=Math.max(2,(int)(360.0*data[i]+0.5));  // at least 2 degrees per slice
            // The 2 degree minimum and the rounding can push the extents past 360 in total, so the
            // slice that crosses 360 is cut to end exactly there.
            if((start+ang1[i])>360){
                ang1[i]=360-start;  // if exceeds 360 degree
            }
            start=start+ang1[i];
            i++;
        }
        farbe=c;
        repaint();
    }

    public final void setTitle(String name){
        this.name=name;
        repaint();
    }

    public  void setColorLine(Color line){
        linecolor=line;
        repaint();
    }
    
    public void setColorText(Color text){
        textcolor=text;
        repaint();
    }
    
    /*
     creates an array of n colors with different shadings
     */
    private Color[] generateColors(int ncols){
        // For 4 colors the step is 63, giving (0,255,0), (63,192,0), (126,129,0) and (189,66,0); i
        // times the step stays below 255, so red and green stay within 0..255.
        int colincrease=255/ncols;
        Color[] colors=new Color[ncols];
        Color color=new Color(0,255,0);
        // generating n colors by increasing red and decreasing green.
        for(int i=0;i<ncols;i++){
            int r=color.getRed();
            int g=color.getGreen();
            int b=color.getBlue();
            r=r+(i*colincrease);
            g=g-(i*colincrease);
            colors[i]=new Color(r,g,b);
        }
        return colors;
    }
    
    /*
     Paints the circle and the text for the slices. 
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        int fontheight=g.getFont().getSize();
        int breite = this.getSize().width;
        int hoehe = this.getSize().height;
        // The circle fits the smaller side of the component, and cd takes the margin off both
        // sides.
        d=breite;
        if(d>hoehe){
            d=hoehe;
        }
        int cd=d-2*rand;
        
        // The circle is centered 3 pixels up and left of the component center, and its dark shadow
        // 6 pixels further down and right, so the pair stays centered.
        x0 = breite/2 - d/2+rand-3;
        y0 = hoehe/2 - d/2 +rand-3;
        int xm = breite/2-3;
        int ym = hoehe/2-3;

        // plotting the cirle
        g.setColor(Color.DARK_GRAY);
        g.fillOval(x0 + 6, y0 + 6,cd,cd);
        for(int i = 0; i < n; i ++){
            g.setColor(this.farbe[i]);
            g.fillArc(x0,y0,cd,cd,ang0[i],ang1[i]);
        }  
        g.setColor(linecolor);
        g.drawOval(x0,y0,cd,cd);

        // plotting the labels
        Graphics2D g2d=(Graphics2D)g;
        for(int i = 0; i < n; i ++){
            // text to plot
            String txt=Double.toString(Math.round(values[i]*100));
            if(labels!=null){
                txt=labels[i]+": "+txt;
            }      
            int txtwidth=(int)g.getFontMetrics().getStringBounds(txt,g).getWidth();
            // The label sits at the middle of the slice, 20 pixels inside the rim. The mid angle
            // (ang0 plus half the slice extent) is negated as 360 minus it because screen y grows
            // downward while arcs run counterclockwise. For a first slice of 0.5 the mid angle is
            // 90, so cos is 0 and sin is -1, and the label lands straight above the center.
            int textx=(int)(Math.cos(Math.toRadians(360-(ang0[i]+values[i]*360/2)))*((cd/2)-20))+breite/2;
            int texty=(int)(Math.sin(Math.toRadians(360-(ang0[i]+values[i]*360/2)))*((cd/2)-20))+hoehe/2;
            // A label that would run past the right edge is moved left so that it ends rand pixels
            // from the edge.
            if((textx+txtwidth)>breite){
                textx=breite-rand-txtwidth;
            }
            g.setColor(Color.BLACK);
            // A half-transparent black box behind the text keeps it readable on any slice color;
            // the composite is set back to opaque before the text is drawn.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                     0.5f));
            g2d.fillRect(textx-3, texty-fontheight-1, txtwidth+6, fontheight+6);
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                                                     1.0f));

            g.setColor(textcolor);
            g.drawString(txt,textx,texty);
        }
        
        // write title text
        if(name.compareTo("")!=0){
            double htitlewidth=g.getFontMetrics().getStringBounds(this.name,g).getWidth()/2.0;
            g.setColor(Color.WHITE);
            g.setColor(Color.BLACK);
            g.drawString(this.name,rand/2,0+fontheight+3);    
        }
    }
}
