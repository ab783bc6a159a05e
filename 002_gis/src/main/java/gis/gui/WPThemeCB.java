/*
 * A bordered panel that pairs a checkbox, whose selected and unselected icons depend on a numeric
 * type code, with an icon-only delete button on its right. Listener, selection and tooltip calls
 * go to the inner checkbox, so callers can treat the panel as a single checkbox. The delete
 * button's action listener is supplied through the constructor.
 */
package gis.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class WPThemeCB extends JPanel {

    /**
     * Default colours, replaced together by setColors, which then asks for a repaint.
     */
    protected Color colora = Color.GRAY;
    protected Color colorb = Color.ORANGE;
    private JCheckBox box;
    private JButton delb;
    private JPanel bp;

    /**
     * Construttore: checkbox senza testo e non selezionato
     */
    public WPThemeCB() {
        init("",false,0,null);
    }

    /**
     * Construttore: checkbox con testo e stato di selezione
     */
    public WPThemeCB(String name,boolean selected) {
        init(name,selected,0,null);
    }

    /**
     * Construttore: checkbox con testo, stato di selezione, tipo di icona e listener del pulsante di cancellazione
     */
    public WPThemeCB(String name,boolean selected, int type, ActionListener al) {
        init(name,selected,type,al);
    }

    /**
     * Every constructor funnels here; the two shorter ones pass type 0 and a null delete listener.
     */
    private void init(String name,boolean selected, int type, ActionListener al) {
        setOpaque(false);
        //Creo i componenti
        box = new JCheckBox(name,selected);
        delb = new JButton();
        bp = new JPanel();
        setBorder(BorderFactory.createEtchedBorder());
        //Carico le immagini
        URL sel;
        URL notsel;
        // The type picks an icon pair. For example, 3 gives line icons, while 1 and 8 both give
        // point icons. Any unlisted value, including the default 0, falls back to the polygon
        // icons.
        switch(type) {
            case 1: sel = getClass().getResource("/resources/images/point_sel.png");
                    notsel = getClass().getResource("/resources/images/point_notsel.png");
                    break;
            case 3: sel = getClass().getResource("/resources/images/line_sel.png");
                    notsel = getClass().getResource("/resources/images/line_notsel.png");
                    break;
            case 5: sel = getClass().getResource("/resources/images/polygon_sel.png");
                    notsel = getClass().getResource("/resources/images/polygon_notsel.png");
                    break;
            case 8: sel = getClass().getResource("/resources/images/point_sel.png");
                    notsel = getClass().getResource("/resources/images/point_notsel.png");
                    break;
            case 10: sel = getClass().getResource("/resources/images/raster_sel.png");
                     notsel = getClass().getResource("/resources/images/raster_notsel.png");
                    break;
            case 11: sel = getClass().getResource("/resources/images/img_sel.png");
                     notsel = getClass().getResource("/resources/images/img_notsel.png");
                    break;
            default: sel = getClass().getResource("/resources/images/polygon_sel.png");
                     notsel = getClass().getResource("/resources/images/polygon_notsel.png");
                    break;
        }
        // Assegno le icone al bottone
        box.setSelectedIcon(new ImageIcon(sel));
        box.setIcon(new ImageIcon(notsel));
        // Assegno l'icona al pulsante di cancellazione
        sel = getClass().getResource("/resources/images/remove.png");
        delb.setIcon(new ImageIcon(sel));
        // Levo il margine e il colore del pulsante
        delb.setMargin(new Insets(1,1,1,1));
        delb.setContentAreaFilled(false);
        delb.addActionListener(al);
        // Imposto il layout
        setLayout(new BorderLayout());
        // The delete button sits inside its own FlowLayout panel, so it keeps its preferred size
        // instead of stretching to the full height of the EAST region. It also means the button's
        // parent is bp and its grandparent is this panel.
        bp.add(delb);
        add(box,BorderLayout.CENTER);
        add(bp,BorderLayout.EAST);
    }

    public void setColors(Color a, Color b) {
        colora=a;
        colorb=b;
        repaint();
    }
    /**
     * Mouse listeners go on the inner checkbox, so events report the checkbox as their source,
     * with coordinates relative to it rather than to this panel.
     */
    @Override
    public void addMouseMotionListener(MouseMotionListener mm) {
        box.addMouseMotionListener(mm);
    }
    @Override
    public void addMouseListener(MouseListener ml) {
        box.addMouseListener(ml);
    }
    /**
     * Item events likewise come from the inner checkbox; the enclosing WPThemeCB is that
     * checkbox's parent.
     */
    public void addItemListener(ItemListener l) {
        box.addItemListener(l);
    }
    public void removeItemListener(ItemListener l) {
        box.removeItemListener(l);
    }
    public boolean isSelected() {
        return box.isSelected();
    }
    public void setSelected(boolean aflag) {
        box.setSelected(aflag);
    }
    /**
     * The text is set on both the panel and the checkbox, so the tooltip appears over the checkbox
     * as well as over the panel's own border area.
     */
    @Override
    public void setToolTipText(String txt) {
        super.setToolTipText(txt);
        box.setToolTipText(txt);
    }

}
