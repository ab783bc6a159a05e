package gui;

import javax.swing.JPanel;

import swap.WPEngine;

public class SortPanel extends JPanel {
    public SortPanel(WPEngine engine, MainFrameInterface mf) {
    }
}
