package gui;

import javax.swing.JButton;
import javax.swing.JPanel;

import swap.WPEngine;

public class StartSimPanel extends JPanel {

    public StartSimPanel(WPEngine engine, boolean withR, boolean islightv) {
        jButton1 = new JButton();
        jButton3 = new JButton();
    }

    public void setActualVariant(String v) {}
    public String getNewName() { return ""; }
    public int getSimYears() { return 0; }
    public double getTreatmentFactor() { return 1; }
    public int getBufferSize() { return 20; }
    public boolean getSaveFoE() { return false; }
    public boolean getIgnoreParam() { return false; }
    public boolean isUntilActivated() { return false; }
    public boolean isFixOutActivated() { return false; }
    public boolean isWASIMActivated() { return false; }
    public boolean isBugActivated() { return false; }
    public boolean getValuate() { return false; }
    public boolean getMortA() { return false; }
    public boolean getSaveIndices() { return false; }
    public boolean getSaveExeguity() { return false; }
    public boolean isSplitting5Activated() { return false; }
    public String getUseWSClientClass() { return null; }
    public String getWASIMPath() { return null; }
    public String getWASIMSuffix() { return null; }
    public int getNThreads() { return 0; }
    public int getType() { return 0; }
    public String getParamPath() { return null; }
    public boolean isServer() { return false; }
    public int getPort() { return 0; }
    public boolean useDistributed() { return false; }
    public String getHost() { return null; }
    public boolean getWASIMOnServer() { return false; }
    public String getAutoSzenario() { return null; }
    public String getAutoClimaticSzenario() { return null; }
    public String getSelStd() { return null; }
    public String getSelStdCounty() { return null; }

    JButton jButton1;
    JButton jButton3;
}
