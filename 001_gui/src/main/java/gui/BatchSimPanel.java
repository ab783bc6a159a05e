package gui;

import java.util.ArrayList;

import javax.swing.JPanel;

import swap.BatchParameter;
import swap.WPEngine;

public class BatchSimPanel extends JPanel {

    private final ArrayList<BatchParameter> batchlist = new ArrayList<>();

    public BatchSimPanel(WPEngine engine, ContentPanel cp, boolean islightv) {
    }

    public void appendMessage(String msg) {}
    public ArrayList<BatchParameter> getBatchList() { return batchlist; }
    public void updateBatchList(boolean b) {}
    public void update() {}
}
