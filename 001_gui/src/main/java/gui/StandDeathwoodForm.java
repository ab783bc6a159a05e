package gui;

import javax.swing.JFrame;

import swap.WPEngine;

public class StandDeathwoodForm extends JFrame {
    public StandDeathwoodForm(WPEngine engine) {
    }
}
