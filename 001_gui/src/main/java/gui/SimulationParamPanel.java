package gui;

import Simulation.SimulationParameters;

import javax.swing.JButton;
import javax.swing.JPanel;

import treegross.base.SpeciesDefMap;

public class SimulationParamPanel extends JPanel {

    public SimulationParamPanel(SpeciesDefMap sdm) {
        jButton1 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();
        jButton4 = new JButton();
    }

    public SimulationParameters makeSimulationParameters() {
        return new SimulationParameters();
    }

    public void setSimData(SimulationParameters p) {
    }

    public void setThinnigDefault(SpeciesDefMap sdm) {
    }

    JButton jButton1;
    JButton jButton2;
    JButton jButton3;
    JButton jButton4;
}
