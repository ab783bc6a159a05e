package gui;

import javax.swing.JPanel;

import treegross.base.SpeciesDefMap;

public class SpeciesManagerPanel extends JPanel {
    public SpeciesManagerPanel(SpeciesDefMap sdm) {
    }
}
