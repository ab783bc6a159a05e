package gui;

import javax.swing.JPanel;

import swap.WPEngine;

public class StandBuilderPanel extends JPanel {
    public StandBuilderPanel(WPEngine engine, MainFrameInterface mf) {
    }
}
