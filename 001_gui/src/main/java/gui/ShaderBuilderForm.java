package gui;

import javax.swing.JFrame;

import swap.WPEngine;

public class ShaderBuilderForm extends JFrame {
    public ShaderBuilderForm(WPEngine engine, GISPanel gisp) {
    }
}
