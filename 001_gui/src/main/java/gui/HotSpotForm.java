package gui;

import javax.swing.JFrame;

import swap.WPEngine;

public class HotSpotForm extends JFrame {
    public HotSpotForm(MainFrameInterface mf, WPEngine engine, FilterPanel fp) {
    }
}
