/*
 * Draws grouped pillar diagrams on a Diagram panel. The constructor builds the tool bar with its
 * checkboxes and copy button, then initDiagram derives the column count, the value range and one
 * colour per class from the data. paint maps values to pixels from that range and draws gridlines
 * and axes. It then places each column's class pillars side by side, reading the checkboxes on
 * every paint, so toggling them only needs a repaint.
 */
package graphics;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Pillar (bar) diagram. Values are stored class by class like in Dot: the value for column i of
 * class j sits at index i + j * n_in_class. Each column shows one pillar per class side by side.
 * With as many names as values every pillar gets its own name, else each column gets names.get(i).
 */
public class Pillar extends Diagram {

    private ArrayList<String> names;
    private ArrayList<Color> colors;
    private int nclasses = 1;
    private int n_in_class;

    private static final int space = 10;    // blank space between the columns
    private static final int margin = 40;   // blank space around the diagram
    private static final int maxpillarwidth = 60;

    private JPanel jPanel1;                 // swing: contains checkboxes and copy button
    private JCheckBox cbhp;                 // swing: hp = helpline
    private JCheckBox cbscales;             // swing: scales

    private final Font rotatedFont;
    private final NumberFormat format;

    /**
     * Creates a pillar diagram on panel as placement.
     *
     * @param placement JPanel as placing container
     * @param data values of the pillars
     * @param names names of the pillars (or of the columns)
     * @param nclasses number of classes, i.e. pillars in each column
     */
    public Pillar(JPanel placement, ArrayList<Double> data, ArrayList<String> names, int nclasses) {
        AffineTransform fontAT = new AffineTransform();
        fontAT.rotate(Math.toRadians(90));
        // Rotated a quarter turn, so names run downward below the axis.
        rotatedFont = new Font("ARIAL", Font.PLAIN, 11).deriveFont(fontAT);
        format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        initSwing(placement);
        initDiagram(data, names, nclasses);
    }

    public void setHelplines(boolean on) {
        cbhp.setSelected(on);
        repaint();
    }

    public void setToolVisible(boolean flag) {
        jPanel1.setVisible(flag);
    }

    private void initSwing(JPanel placement) {
        super.addToPlacement(placement);
        jPanel1 = new JPanel();
        jPanel1.setOpaque(false);
        jPanel1.setLayout(new FlowLayout());
        placement.add(jPanel1, BorderLayout.NORTH);

        cbhp = new JCheckBox("Hilfslinien", true);
        cbhp.setOpaque(false);
        cbhp.addActionListener((ActionEvent evt) -> repaint());
        jPanel1.add(cbhp);

        cbscales = new JCheckBox("Skala", true);
        cbscales.setOpaque(false);
        cbscales.addActionListener((ActionEvent evt) -> repaint());
        jPanel1.add(cbscales);

        JButton copybutton = new JButton("copy");
        copybutton.addActionListener((ActionEvent evt) -> copyToClipboard());
        jPanel1.add(copybutton);
    }

    private void initDiagram(ArrayList<Double> data, ArrayList<String> names, int nclasses) {
        this.data = data;
        this.names = names;
        this.nclasses = Math.max(1, nclasses);
        // Integer division: 7 values in 2 classes give 3 columns, and the seventh value is never
        // drawn.
        n_in_class = data.size() / this.nclasses;
        max = data.isEmpty() ? 0 : findMax(data);
        min = data.isEmpty() ? 0 : findMin(data);
        // A positive minimum is lowered to 0, so the scale starts at the zero line instead of at
        // the smallest value.
        if (min > 0) {
            min = 0;
        }
        // default colors: from dark blue, each class lighter
        colors = new ArrayList<>();
        // For example, 4 classes step by 50: (0,0,200), (50,50,200), (100,100,200), (150,150,200).
        int colincrease = 200 / this.nclasses;
        for (int j = 0; j < this.nclasses; j++) {
            colors.add(new Color(j * colincrease, j * colincrease, 200));
        }
        repaint();
        revalidate();
    }

    @Override
    public void paint(Graphics g) {
        // Kept before drawing so the font can be restored after each rotated name.
        Font nf = g.getFont();
        super.paint(g);
        Graphics2D g2d = (Graphics2D) g;
        Rectangle p2 = getBounds();
        // With empty data or fewer values than classes there is no column and nothing is drawn;
        // this also keeps the division by n_in_class below from dividing by zero.
        if (n_in_class < 1) {
            return;
        }
        // Room for the wider of the max and min labels plus 10. Adding 0.111 makes the measured
        // text carry fraction digits, so a whole number is measured as wide as one with decimals.
        int marginleft = (int) Math.max(g.getFontMetrics().getStringBounds(format.format(max + 0.111), g).getWidth(),
                g.getFontMetrics().getStringBounds(format.format(min + 0.111), g).getWidth()) + 10;
        double range = max - min;
        double factor = range > 0 ? (p2.height - 2.0 * margin) / range : 0;
        // Pixel row of the zero line, margin + max·factor from the top. For example, height 440,
        // max 100 and min -50 give factor 360/150 = 2.4 and yaxisy 280, so 100 reaches y 40 and
        // -50 reaches y 400. With no range, factor is 0 and the axis moves to the bottom margin.
        int yaxisy = (int) (max * factor) + margin;
        if (range <= 0) {
            yaxisy = p2.height - margin;
        }
        // Width left after both margins and one space per column, shared by the columns. Each
        // pillar gets its class's share, at most 60 and at least 1. For example, 600 px with
        // marginleft 40 and 4 columns gives 120 per column, so 60 per pillar for 2 classes.
        int colwidth = (p2.width - margin - marginleft - space * n_in_class) / n_in_class;
        int w = Math.max(1, Math.min(maxpillarwidth, colwidth / nclasses));

        // scales
        if (cbscales.isSelected() && factor > 0) {
            // calcScale's result is the step between gridlines, and nup and ndown count whole
            // steps above and below zero. For example, step 20 with max 100 and min -50 draws
            // lines from -40 to 100.
            double scalefac = calcScale();
            int nup = (int) (max / scalefac);
            int ndown = (int) (-min / scalefac);
            for (int i = -ndown; i <= nup; i++) {
                int y = yaxisy - (int) (i * scalefac * factor);
                g.setColor(Color.lightGray);
                g.drawLine(marginleft, y, p2.width - margin, y);
                g.setColor(linecolor);
                g.drawLine(marginleft - 5, y, marginleft, y);
                g.setColor(textcolor);
                g.drawString(format.format(scalefac * i), 4, y + 4);
            }
        }

        // axes
        g.setColor(linecolor);
        g.drawLine(marginleft, p2.height - (margin - 5), marginleft, margin);
        g.drawLine(marginleft - 5, yaxisy, p2.width - margin, yaxisy);

        for (int i = 0; i < n_in_class; i++) {
            int x0 = marginleft + space + i * (colwidth + space);
            for (int j = 0; j < nclasses; j++) {
                // Class-major layout: with 3 columns, class 1 of column 2 is index 5.
                int index = i + j * n_in_class;
                double v = data.get(index);
                int x = x0 + j * w;
                // Positive pillars rise from the zero line and negative ones hang below it, both
                // with height |v|·factor.
                int top = yaxisy - (int) (Math.max(v, 0) * factor);
                int h = (int) (Math.abs(v) * factor);
                g2d.setColor(colors.get(j));
                g2d.fillRect(x, top, Math.max(1, w - 1), h);
                g2d.setColor(linecolor);
                g2d.drawRect(x, top, Math.max(1, w - 1), h);
                // A helpline runs from the left axis to the pillar top, with the value written
                // above it; zero values get neither.
                if (cbhp.isSelected() && v != 0) {
                    g.setColor(Color.GRAY);
                    g.drawLine(marginleft - 5, top, x, top);
                    g.setColor(textcolor);
                    g.drawString(format.format(v), x, top - 2);
                }
                // names below the axis, written downward
                if (names != null && names.size() == data.size()) {
                    g2d.setFont(rotatedFont);
                    g2d.setColor(textcolor);
                    g2d.drawString(names.get(index), x + w / 2 - 4, yaxisy + 4);
                    g2d.setFont(nf);
                }
            }
            if (names != null && names.size() != data.size() && i < names.size()) {
                g2d.setFont(rotatedFont);
                g2d.setColor(textcolor);
                g2d.drawString(names.get(i), x0 + colwidth / 2 - 4, yaxisy + 4);
                g2d.setFont(nf);
            }
        }

        // A non-empty title is centred horizontally, with its baseline one font size plus 10 below
        // the top.
        if (title.compareTo("") != 0) {
            double htitlewidth = g.getFontMetrics().getStringBounds(title, g).getWidth() / 2;
            g.setColor(textcolor);
            g.drawString(title, (int) (p2.width / 2 - htitlewidth), g.getFont().getSize() + 10);
        }
    }
}
