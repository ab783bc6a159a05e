package gis.gui;

import gis.graphics.Arrow;
import gis.map.MapLayer;
import gis.map.MapRenderer;
import gis.raster.GeoImage;
import gis.raster.GridASCII;
import gis.shapefile.ShapefileObj;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Pannello che contiene i temi della mappa
 */
public class WPThemePanel extends JPanel implements ItemListener {

    // Contiene i temi della mappa
    ArrayList<MapLayer> themes;
    // Associa ad ogni check un tema
    HashMap<WPThemeCB,MapLayer> switches;
    // Pannello nel pannello
    JPanel p;
    //Conta il numero di layer;
    private int next = 0;
    //L'oggetto mapviewer
    private MapRenderer mapviewer;
    //Freccia disegnata durante il trascinamento
    private final Arrow arrow;
    private ActionListener al;

    /**
     * Costruttore senza dati
     */
    public WPThemePanel(MapRenderer mapv) {
        // The renderer is only set here. The other constructors leave mapviewer null, and
        // itemStateChanged, removeTheme and MouseRelease then throw NullPointerException.
        this(new ArrayList<>(), 250, 100);
        mapviewer=mapv;
    }

    /**
     * Construttore con temi
     */
    public WPThemePanel(ArrayList<MapLayer> t) {
        this(t,100,100);
    }

    public WPThemePanel(ArrayList<MapLayer> t, int width, int height) {
        this(t,width,height,Color.black,Color.white);
    }

    /**
     * Construttore con dimensioni
     */
    public WPThemePanel(ArrayList<MapLayer> t, int width,int height,Color foreground,Color background) {
        super();
        arrow = new Arrow();
        setSize(width,height);
        setLayout(new BorderLayout());
        // With a null list, themes and switches stay null until setThemes is called, and
        // getNThemes throws.
        if(t != null) setThemes(t);
        arrow.setColor(Color.red);
    }

    /**
     * Ritorna il numero di temi totali
     * @return  int
     */
    public int getNThemes() {
        return themes.size();
    }

    /**
     * Ritorna il numero di temi shp
     * @return  int
     */
    public int getNThemesSHP() {
        int count=0;
        for(MapLayer theme : themes) {
            // Type 1 counts shapefile layers, matching the cast in addTheme.
            if(theme.getType()==1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Ritorna il numero di temi raster in formato ASCII
     * @return  int
     */
    public int getNThemesRaster() {
        int count=0;
        for(MapLayer theme : themes) {
            // Type 2 counts grid ASCII layers.
            if(theme.getType()==2) {
                count++;
            }
        }
        return count;
    }

    public void setActionListener(ActionListener al) {
        this.al=al;
    }
    /**
     * Types 1, 2 and 3 map to shapefile, grid and image. Any other type gets no row but still
     * counts in getNThemes.
     */
    private void addTheme(MapLayer l) {
        int type = l.getType();
        switch(type) {
            case 1:
                addThemeSHP((ShapefileObj)l);
                break;
            case 2:
                addThemeGridASCII((GridASCII)l);
                break;
            case 3:
                addThemeGeoImage((GeoImage)l);
                break;
        }
    }

    /**
     * Aggiunge alla lista dei temi un tema shp
     * @param t
     */
    private void addThemeSHP(ShapefileObj t) {
        // The icon follows the shapefile's own type code. WPThemeCB falls back to polygon icons
        // for codes it does not list.
        WPThemeCB c = new WPThemeCB(t.shp.getName(),t.getRender(),t.shp.getType(),this.al);
        c.addItemListener(this);
        c.setOpaque(false);
        switches.put(c, t);
        addComponent(p,c,0,next++,1,1,0.0,0.0);
        c.setVisible(true);
        c.addMouseMotionListener(new MouseMove());
        c.addMouseListener(new MouseRelease(this));
        c.setToolTipText(t.describe());
    }

    /**
     * Aggiunge alla lista dei temi un tema grid ASCII
     * @param t
     */
    private void addThemeGridASCII(GridASCII t) {
        WPThemeCB c = new WPThemeCB(t.toString(),t.getRender(),10,this.al);
        c.addItemListener(this);
        c.setOpaque(false);
        switches.put(c, t);
        addComponent(p,c,0,next++,1,1,0.0,0.0);
        c.setVisible(true);
        c.addMouseMotionListener(new MouseMove());
        c.addMouseListener(new MouseRelease(this));
        c.setToolTipText(t.describe());
    }

    /**
     * Aggiunge alla lista dei temi un tema immagine
     * @param t
     */
    private void addThemeGeoImage(GeoImage t) {
        WPThemeCB c = new WPThemeCB(t.getMapLayer().toString(),t.getMapLayer().getRender(),11,this.al);
        c.addItemListener(this);
        c.setOpaque(false);
        // The map stores the image's MapLayer rather than the GeoImage, so lookups in switches
        // return that layer.
        switches.put(c, t.getMapLayer());
        addComponent(p,c,0,next++,1,1,0.0,0.0);
        c.setVisible(true);
        c.addMouseMotionListener(new MouseMove());
        c.addMouseListener(new MouseRelease(this));
        c.setToolTipText(t.getMapLayer().describe());
    }

    /**
     * Setta i temi, aggiungendoli al pannello
     * @param th
     */
    public final void setThemes(ArrayList<MapLayer> th) {
        // Se ci sono temi vecchi
        if(this.switches != null) {
            //Cancello il vecchio contenuto
            Iterator<WPThemeCB> en = this.switches.keySet().iterator();
            // Only item listeners are detached. The old rows are discarded with the old p.
            while(en.hasNext()) {
                en.next().removeItemListener(this);
            }
        }
        this.switches = null;
        this.switches = new HashMap<>();
        // The old inner panel is removed first, so only one p ever sits in this panel.
        if(this.p != null) this.remove(this.p);
        this.p = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        this.p.setLayout(gridbag);
        this.p.setBorder(new EmptyBorder(20,20,20,20));
        this.themes = th;
        // Rows restart at gridy 0 for each rebuild.
        next=0;
        // The list is walked backwards, so the last layer takes the top row. For [a, b, c], c goes
        // to row 0, b to row 1 and a to row 2.
        for(int i=themes.size()-1; i>=0; i--) {
            MapLayer t = themes.get(i);
            this.addTheme(t);
        }
        // Added without a constraint, p goes to the BorderLayout center.
        this.add(p);
        this.p.setVisible(true);
        // The panel is already displayed and its children changed, so it must be laid out again.
        this.validate();
    }

    /**
     * Aggiunge un componente al gridbaglayout
     * @param cont
     * @param comp
     * @param x
     * @param y
     * @param w
     * @param h
     * @param weightx
     * @param weighty
     */
    private void addComponent(Container cont,Component comp,int x,int y,int w,int h,double weightx,double weighty) {
        GridBagLayout gbl = (GridBagLayout)cont.getLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx=x;
        c.gridy=y;
        c.gridwidth=w;
        c.gridheight=h;
        c.weightx=weightx;
        c.weighty=weighty;
        c.insets=new Insets(1,1,1,1);
        // GridBagLayout keeps its own copy of the constraints per component, so setting them after
        // add still applies.
        cont.add(comp);
        gbl.setConstraints(comp, c);
    }

    /**
     * Aggiorna i check dei temi
     */
    public void updateSwitches() {
        if(this.switches != null) {
            Iterator<WPThemeCB> en = this.switches.keySet().iterator();
            while(en.hasNext()) {
                WPThemeCB c = en.next();
                MapLayer t = switches.get(c);
                // setSelected fires an item event only when the state changes. That event reaches
                // itemStateChanged, which writes the same value back and repaints the map.
                c.setSelected(t.getRender());
            }
        }
    }

    /**
     * EventListener: seleziona/deseleziona un tema
     * @param e
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        JCheckBox box = (JCheckBox)e.getSource();
        // The checkbox's parent is its WPThemeCB. Rows from a discarded panel are not in switches
        // and are ignored.
        WPThemeCB c = (WPThemeCB)box.getParent();
        MapLayer t = switches.get(c);
        if(t != null) {
            t.setRender(c.isSelected());
            this.mapviewer.setRepaintNeeded(true);
            this.mapviewer.repaint();
        }
    }

    /**
     * Cancella il tema associato al pulsante di cancellazione
     * @param b
     */
    public void removeTheme(JButton b) {
        // Ricavo il tema da cancellare
        WPThemeCB s = (WPThemeCB)b.getParent().getParent();
        // Lo rimuovo dalla mia mappa
        this.mapviewer.removeLayer(this.switches.get(s));
        // The whole list is rebuilt from the renderer rather than removing one row.
        this.setThemes(this.mapviewer.getAllLayers());
        this.p.repaint();
    }

    /**
     * Classe contenente i mouse listener
     */
    class MouseRelease extends MouseAdapter {
        private final WPThemePanel tp;
        public MouseRelease(WPThemePanel tp) {
            super();
            this.tp=tp;
        }
        @Override
        public void mouseReleased(MouseEvent e) {
            // Get the component source of the released mouse
            Component sc = e.getComponent();
            // Get the component the mouse was released in
            Component c = p.getComponentAt(e.getX() + sc.getParent().getLocation().x + sc.getLocation().x,
                    e.getY() + sc.getLocation().y + sc.getParent().getLocation().y);
            // Get the theme at the source location
            JCheckBox box = (JCheckBox)e.getSource();
            MapLayer t2 = switches.get((WPThemeCB)box.getParent());
            // getComponentAt returns null when the point lies outside p.
            if(c == null) return; // If released outside the theme panel
            MapLayer t1 = null;
            // If the mouse was released in another theme
            if(c instanceof WPThemeCB) {
                t1 = switches.get((WPThemeCB)c);
            }
            // And I really want to change place
            if(t1 != null && t2 != null && t1 != t2) {
                mapviewer.swapLayers(t1, t2);
                // Rebuilding makes the row order follow the renderer order after the swap.
                tp.setThemes(mapviewer.getAllLayers());
            }
            p.repaint();
        }
    }

    /**
     * Mouse Listener for theme drag
     */
    class MouseMove extends MouseMotionAdapter {

        /**
         * isover keeps the arrows from being redrawn on every drag event while over a row. It is
         * reset only after leaving rows.
         */
        private boolean isover = false;
        private int y1,y2,width;

        @Override
        public void mouseDragged(MouseEvent e) {
            // Get the component source of the dragged mouse
            Component sc = e.getComponent();
            // Get the component the mouse is dragged over
            Component c = p.getComponentAt(e.getX() + sc.getParent().getLocation().x + sc.getLocation().x,
                    e.getY() + sc.getLocation().y + sc.getParent().getLocation().y);
            // c equals p over gaps and borders. That case, like leaving p, clears the marks.
            if(c != p && c != null) {
                // If I didn't already set the graphics
                if(isover == false) {
                    // Drawing goes straight onto p's graphics, so the marks vanish on the next
                    // repaint of p.
                    Graphics2D g2d = (Graphics2D)p.getGraphics();
                    // y1 is the middle of the dragged row and y2 the middle of the target row.
                    // Connectors run 15 pixels outside both sides of the target.
                    y1 = e.getComponent().getParent().getLocation().y+e.getComponent().getHeight()/2;
                    y2 = c.getLocation().y+c.getHeight()/2;
                    width = c.getWidth() + c.getX();
                    int x = c.getX()-1;
                    g2d.setColor(Color.red);
                    g2d.drawLine(x,y1,x-15,y1);
                    g2d.drawLine(x-15,y1,x-15,y2);
                    arrow.draw(g2d,x-15,y2,x,y2);
                    g2d.drawLine(width+1,y2,width+16,y2);
                    g2d.drawLine(width+16,y1,width+16,y2);
                    arrow.draw(g2d,width+16,y1,width+1,y1);
                    g2d.dispose();
                    isover=true;
                }
            } else {
                // Repaints the panel to clear the drag arrows
                p.repaint();
                isover=false;
            }
        }
    }

}
