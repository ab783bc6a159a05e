package tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.util.logging.Level;

import javax.swing.JPanel;

import swap.WPEngine;

/**
 * Shows one page of a Pageable at a zoom factor, as it would be printed.
 */
public class Preview extends JPanel {

    private final Pageable pageable;
    private int index = 0;
    private double zoom;

    public Preview(Pageable pageable, double zoom) {
        this.pageable = pageable;
        this.zoom = zoom;
        setBackground(Color.gray);
    }

    /**
     * Moves to another page; the index stays within the pages of the Pageable.
     */
    public void moveIndex(int step) {
        index = Math.max(0, Math.min(pageable.getNumberOfPages() - 1, index + step));
    }

    /**
     * Changes the zoom factor by step; it never falls below 0.1.
     */
    public void changeZoom(double step) {
        zoom = Math.max(0.1, zoom + step);
        revalidate();
    }

    @Override
    public Dimension getPreferredSize() {
        PageFormat pf = pageable.getPageFormat(index);
        return new Dimension((int) (pf.getWidth() * zoom) + 20, (int) (pf.getHeight() * zoom) + 20);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (pageable.getNumberOfPages() < 1) {
            return;
        }
        PageFormat pf = pageable.getPageFormat(index);
        Graphics2D g2 = (Graphics2D) g.create();
        g2.translate(10, 10);
        g2.scale(zoom, zoom);
        g2.setColor(Color.white);
        g2.fillRect(0, 0, (int) pf.getWidth(), (int) pf.getHeight());
        g2.setColor(Color.black);
        try {
            pageable.getPrintable(index).print(g2, pf, index);
        } catch (PrinterException ex) {
            WPEngine.getLogger().log(Level.SEVERE, "SWAP", ex);
        }
        g2.dispose();
    }
}
