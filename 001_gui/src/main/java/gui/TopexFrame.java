package gui;

import javax.swing.JFrame;

public class TopexFrame extends JFrame {
    public TopexFrame() {
    }
}
