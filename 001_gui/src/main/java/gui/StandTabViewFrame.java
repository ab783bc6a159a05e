package gui;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import gis.gui.ToolBar;
import gis.map.MapRenderer;
import swap.WPEngine;

public class StandTabViewFrame extends JFrame {
    public StandTabViewFrame(MapRenderer sfr, ToolBar toolbar, JCheckBox cb, WPEngine engine) {
    }
}
