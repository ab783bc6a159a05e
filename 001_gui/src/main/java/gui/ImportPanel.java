package gui;

import javax.swing.JPanel;

import swap.WPEngine;

public class ImportPanel extends JPanel {
    public ImportPanel(WPEngine engine, MainFrameInterface mf) {
    }
}
