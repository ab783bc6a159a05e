/*
 * Draws each node of a JTree whose user object is a TreeUserData, with its name as label, its info
 * as tooltip, and an icon, text colour and font chosen by its status. The default renderer first
 * prepares the label for selection and focus, and the status switch then overrides it. Icons are
 * loaded once in the constructor and the two fonts on the first call. The same label is returned
 * for every cell, so each branch sets the properties it wants rather than relying on what the
 * previous node left.
 */
package gui;

import Helpers.TreeUserData;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Klasse erbt von DefaultTreeCellRenderer zum Anlegen von Icon-Bildchen für tree
 * 
 * 
 */
public class IconTreeCellRenderer extends DefaultTreeCellRenderer {
    
    /**
     * Status values map to slots here: -4 to 6, -1 to 2, 0 to 0, 1 to 1, 2 to 3, 3 to 4, 4 to 5
     * and 5 to 7.
     */
    private final ImageIcon[] icons;
    private Font defaultfont;
    private Font boldfont;
    private Color selcolor;
    private Color normalcolor;
    /**
     * Stays false until the first render call has read the label's font, and then keeps the fonts
     * from being derived again.
     */
    private boolean fontcreated=false;
    private final String tz=System.getProperty("file.separator");

    public IconTreeCellRenderer() {
        super();
        this.icons= new ImageIcon[12];
        // Icons are read from the classpath under /images/icons, so the image files must be
        // packaged with the classes.
        URL imgurl = getClass().getResource("/images/icons/root2.png");
        icons[0]=new ImageIcon(imgurl);
        imgurl = getClass().getResource("/images/icons/varok2.png");
        icons[1]=new ImageIcon(imgurl);
        imgurl = getClass().getResource("/images/icons/remove.png");
        icons[2]=new ImageIcon(imgurl);
        imgurl = getClass().getResource("/images/icons/metadata.png");
        icons[3]=new ImageIcon(imgurl);
        imgurl = getClass().getResource("/images/icons/db2.png");
        icons[4]=new ImageIcon(imgurl);
        imgurl = getClass().getResource("/images/icons/shp.png");
        icons[5]=new ImageIcon(imgurl);
        imgurl = getClass().getResource("/images/icons/noshp.png");
        icons[6]=new ImageIcon(imgurl);
        imgurl = getClass().getResource("/images/icons/variants.png");
        icons[7]=new ImageIcon(imgurl);

    }
    
    

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value,
            boolean sel,
            boolean expanded,
            boolean leaf,
            int row,
            boolean hasFocus) {
        // sel enthält TRUE, wenn der Knoten vom Benutzer ausgewählt (angeklickt) wurde.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        if (!fontcreated) { // fonts sind nur verfügbar, wenn Object super initialisiert wurde; deshalb hier nicht im Konstruktor
            this.defaultfont=getFont();
            // The bold font is derived from the label's own font, so root nodes keep the same
            // family and size and differ only in weight.
            this.boldfont=defaultfont.deriveFont(Font.BOLD);
            this.fontcreated=true;
        }
        // Every node value must be a DefaultMutableTreeNode, otherwise this cast throws
        // ClassCastException.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        // The exact class test lets subclasses of TreeUserData and other user objects fall through
        // with only the default rendering; a null user object would throw here.
        if (node.getUserObject().getClass() == TreeUserData.class) {
            TreeUserData tud = (TreeUserData) node.getUserObject();
            this.setText(tud.nodename);
            // trim drops surrounding whitespace from the tooltip, and info must not be null.
            this.setToolTipText(tud.info.trim());
            switch (tud.status) {
                // Error states stay red even when selected, because they set the foreground
                // without checking sel.
                case -4: // verfuegbarer aber nicht ladbarer Kartensatz
                    setIcon(icons[6]);
                    setForeground(Color.RED);
                    setFont(this.defaultfont);
                    break;
                case -1: // nicht verfuegbares Kartenpaket
                    setIcon(icons[2]);
                    setForeground(Color.RED);
                    setFont(this.defaultfont);
                    break;
                case 0:
                    setIcon(icons[0]); // Root
                    // Normal states take the renderer's selection and non-selection text colours,
                    // as the default rendering would.
                    if (sel) {
                        setForeground(getTextSelectionColor());
                    } else {
                        setForeground(getTextNonSelectionColor());
                    }
                    // Only status 0 gets the bold font.
                    setFont(boldfont);
                    break;
		case 1:
                    setIcon(icons[1]);
                    if (sel) {
                        setForeground(getTextSelectionColor());
                    } else {
                        setForeground(getTextNonSelectionColor());
                    }
                    setFont(this.defaultfont);
                    break;
                case 2:
                    // From here on status and icon slot differ: status 2 shows icons[3].
                    setIcon(icons[3]);
                    if (sel) {
                        setForeground(getTextSelectionColor());
                    } else {
                        setForeground(getTextNonSelectionColor());
                    }
                    setFont(this.defaultfont);
                    break;
                case 3:
                    setIcon(icons[4]);
                    if (sel) {
                        setForeground(getTextSelectionColor());
                    } else {
                        setForeground(getTextNonSelectionColor());
                    }
                    setFont(this.defaultfont);
                    break;
                case 4:
                    setIcon(icons[5]);
                    if (sel) {
                        setForeground(getTextSelectionColor());
                    } else {
                        setForeground(getTextNonSelectionColor());
                    }
                    setFont(this.defaultfont);
                    break;
                case 5:
                    setIcon(icons[7]);
                    if (sel) {
                        setForeground(getTextSelectionColor());
                    } else {
                        setForeground(getTextNonSelectionColor());
                    }
                    setFont(this.defaultfont);
                    break;
                // An unknown status sets the icon and the default font; colour is left as the
                // default rendering set it.
                default:
                    setIcon(icons[0]);
                    setFont(this.defaultfont);
            }
        }
        // Returning the shared label means its icon, colour and font carry over to the next call
        // until a branch sets them again.
        return this;
    }
}
