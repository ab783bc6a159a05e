package gui;

import javax.swing.JFrame;

import gis.shapefile.ShapeObject;
import swap.WPEngine;

public class StandStormRisk extends JFrame {
    public StandStormRisk(ShapeObject so, WPEngine engine, MainFrameInterface mf) {
    }
}
