package gui;

import javax.swing.JPanel;

import swap.WPEngine;

public class StandDesigner extends JPanel {
    public StandDesigner(WPEngine engine) {
    }
}
