package gui;

import java.awt.Frame;

import javax.swing.JDialog;

import gis.gui.WPThemePanel;

public class ShapefilesDialog extends JDialog {
    public ShapefilesDialog(Frame parent, boolean modal, WPThemePanel themep) {
        super(parent, modal);
    }
}
