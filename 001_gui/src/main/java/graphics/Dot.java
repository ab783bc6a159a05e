package graphics;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Draws each class as a line of dots over shared columns. Values are stored class by class: the
 * value for column i of class j sits at index i + j * n_in_class, so data needs at least nclasses
 * * n_in_class entries.
 */
public class Dot extends Diagram {

    private double ndots = 0;

    private ArrayList<String> names;
    private ArrayList<Color> colors;
    private double factor = 1;
    private int nclasses = 1;
    private int n_in_class;

    private static double space = 10;   // general blank space between the
                                        // diagram's dots

    private static int margin = 40;         // general blank space around
                                            // diagram

    private static Color standardcol = new Color(123, 148, 246);    // default
                                                                    // color

    private static int maxpillarwidth = 100;   // maximum width of a column
                                               // of dots

    private JPanel jPanel1;                 // swing: contains checkboxes and copy button
    private JCheckBox cbhp;                 // swing: hp = helpline
    private JCheckBox cbscales;             // swing: scales
    private JCheckBox cbfilled;             // swing: filled
    private JButton copybutton;

    private Font rotatedFont;

    private NumberFormat format;

    private final Stroke stroke2 = new BasicStroke(2f);
    private final Stroke stroke1 = new BasicStroke();

    //--------------------------------------------------------------------------
    //---------- constructor ---------------------------------------------------
    //--------------------------------------------------------------------------
    /**
     * Creates a new Dot diagram
     *
     * @param placement JPanel to be placed on
     */
    public Dot(JPanel placement) {
        // A 90 degree rotation turns text clockwise on screen. This is used to write names
        // downward below each column.
        AffineTransform fontAT = new AffineTransform();
        fontAT.rotate(Math.toRadians(90));

        Font font = new Font("ARIAL", Font.PLAIN, 11);

        rotatedFont = font.deriveFont(fontAT);

        initSwing(placement);

        format = NumberFormat.getInstance();
    }

    /**
     * Creates a Dot diagram on panel as placement.
     *
     * @param placement JPanel as placing container
     * @param data ArrayList of Double object containing dots' values
     * @param names ArrayList containing names of the dots values
     * @param nclasses int number of classes equals number of dots on each
     * vertical category
     */
    public Dot(JPanel placement, ArrayList<Double> data, ArrayList<String> names, int nclasses) {
        this(placement);
        initDiagram(data, names, nclasses);
    }

    /**
     * Creates a Dot diagram on panel as placement.
     *
     * @param placement JPanel as placing container
     * @param data ArrayList of Double object containing dots' values
     * @param names ArrayList containing names of the dots values
     * @param nclasses int number of classes
     * @param colors ArrayList containing Color objects; the diagram's dots are
     * vertically organized, where each position gets the color set by color
     * List
     */
    public Dot(JPanel placement, ArrayList<Double> data, ArrayList<String> names, int nclasses, ArrayList<Color> colors) {
        this(placement);
        initDiagram(data, names, nclasses, colors);
    }

    //--------------------------------------------------------------------------
    //---------- setters/getters -----------------------------------------------
    //--------------------------------------------------------------------------
    public void setTitle(String t) {
        title = t;
    }

    // help lines
    public void setHelpLinesState(boolean on) {
        // setSelected does not fire the action listener, so no repaint is triggered here. paint
        // reads the checkbox the next time it runs.
        cbhp.setSelected(on);
    }

    /**
     * The argument is not used: paint reads cbhp itself, so only a repaint is needed.
     */
    private void setHelplines(boolean on) {
        repaint();
        revalidate();
    }

    // scales
    public void setScalesState(boolean on) {
        cbscales.setSelected(on);

    }

    private void setScales(boolean on) {
        repaint();
        revalidate();
    }

    /**
     * An empty list leaves the old max and min in place.
     */
    public void setData(ArrayList<Double> d) {
        data = d;
        if (d != null) {
            ndots = data.size();
            if (ndots > 0) {
                max = data.get(0);
                // The filter reads the max field as it is updated. Because a sequential stream
                // handles one element at a time, this keeps a running maximum. A field is used
                // because a lambda cannot assign a local variable.
                data.stream().filter((data1) -> (data1 > max)).forEach((data1) -> {
                    max = data1;
                });
                min = data.get(0);
                data.stream().filter((data1) -> (data1 < min)).forEach((data1) -> {
                    min = data1;
                });
            }
        } else {
            ndots = 0;
        }
    }

    public void setNames(ArrayList<String> n) {
        names = n;
    }

    public void setColors(ArrayList<Color> c) {
        colors = c;
    }

    public void setToolVisible(boolean flag) {
        jPanel1.setVisible(flag);
    }

    public boolean isToolVisible() {
        return jPanel1.isVisible();
    }

    //--------------------------------------------------------------------------
    //---------- swing ---------------------------------------------------------
    //--------------------------------------------------------------------------
    private void initSwing(JPanel placement) {
        //place on container
        super.addToPlacement(placement);

        //add checkboxes
        jPanel1 = new JPanel();
        jPanel1.setOpaque(false);
        jPanel1.setLayout(new FlowLayout());
        placement.add(jPanel1, BorderLayout.NORTH);

        cbhp = new JCheckBox();
        cbhp.setOpaque(false);
        cbhp.setText("Hilfslinien");
        cbhp.setSelected(true);
        cbhp.addActionListener((java.awt.event.ActionEvent evt) -> {
            setHelplines(cbhp.isSelected());
        });
        jPanel1.add(cbhp);

        cbscales = new JCheckBox();
        cbscales.setOpaque(false);
        cbscales.setText("Skala");
        cbscales.setSelected(true);
        cbscales.addActionListener((java.awt.event.ActionEvent evt) -> {
            setScales(cbscales.isSelected());
        });
        jPanel1.add(cbscales);

        copybutton = new JButton("copy");
        copybutton.addActionListener((ActionEvent evt) -> {
            copy();
        });
        jPanel1.add(copybutton);
    }

    private void copy() {
        copyToClipboard();
    }

    //--------------------------------------------------------------------------
    //---------- diagram; initialization ---------------------------------------
    //--------------------------------------------------------------------------
    /**
     * initialize the diagram
     *
     * @param data ArrayList of measured values
     * @param names ArrayList containing names for the measured values
     * @param nclasses int Number of different classes
     * @param colors ArrayList Color of the different classes' markers
     */
    public final void initDiagram(ArrayList<Double> data, ArrayList<String> names, int nclasses, ArrayList<Color> colors) {
        initDiagram(data, names, nclasses);

        //place user defined colors on class of dots
        this.colors = colors;
    }

    /**
     * initialize the diagram
     *
     * @param data ArrayList of measured values
     * @param names ArrayList containing names for the measured values
     * @param nclasses int Number of different classes
     */
    public final void initDiagram(ArrayList<Double> data, ArrayList<String> names, int nclasses) {
        this.data = data;
        this.names = names;

        ndots = data.size();
        if (ndots > 0) {
            max = data.get(0);
            data.stream().filter((data1) -> (data1 > max)).forEach((data1) -> {
                max = data1;
            });
            min = data.get(0);
            data.stream().filter((data1) -> (data1 < min)).forEach((data1) -> {
                min = data1;
            });
        }

        this.nclasses = nclasses;

        // Truncates, so leftover values are never drawn. For example, 10 values in 3 classes give
        // 3 columns and the tenth value is ignored. setData does not recompute this, so a new list
        // must keep the same layout.
        n_in_class = (int) (ndots / nclasses);

        //place default colors
        int red;
        int green;
        int blue;
        // Integer division, so nclasses must be at least 1. Each class lightens red and green by
        // this step from dark blue: 3 classes give 85, for (0,0,200), (85,85,200) and
        // (170,170,200). The total step never passes 255, so Color never sees an out-of-range
        // part.
        int colincrease = (int) (255 / nclasses);
        colors = new ArrayList<>();
        Color color = new Color(0, 0, 200);
        for (int i = 0; i < nclasses; i++) {
            colors.add(color);

            red = color.getRed();
            green = color.getGreen();
            blue = color.getBlue();

            red = red + colincrease;
            green = green + colincrease;
            color = new Color(red, green, blue);
        }
        repaint();
        revalidate();
    }

    //--------------------------------------------------------------------------
    //---------- diagram; paint ------------------------------------------------
    //--------------------------------------------------------------------------
    @Override
    public void paint(Graphics g) {

        // Kept so the normal font can be restored after the rotated font is used for names.
        Font nf = g.getFont();

        super.paint(g);

        Graphics2D g2d = (Graphics2D) g;

        Rectangle p2 = getBounds();

        //margin left
        String s = format.format(max + 0.111);
        // Adding 0.111 makes the sample text carry fraction digits, so the left margin also fits
        // decimal labels. The extra 10 pixels leave room for the tick marks.
        double maxwidth = g.getFontMetrics().getStringBounds(s, g).getWidth() + 10;

        s = format.format(min + 0.111);
        double minwidth = g.getFontMetrics().getStringBounds(s, g).getWidth() + 10;

        int marginleft;
        if (maxwidth >= minwidth) {
            marginleft = (int) maxwidth;
        } else {
            marginleft = (int) minwidth;
        }

        //factor
        if (min < 0 && min < max) {
            factor = ((double) (p2.height - (margin * 2))) / (Math.abs(max) + Math.abs(min));
        } else {
            factor = ((double) (p2.height - (margin * 2))) / (Math.abs(max));
        }

        // y-axis
        int yaxisy = (int) ((max * factor) + margin);
        if (min == max && max <= 0) {
            yaxisy = this.getHeight() / 2;
        }
        //font height
        int fontheight = g.getFont().getSize();

        if (ndots > 0) {

            //pillarwidth
            int w = (int) ((p2.width - (margin + marginleft) - (space * n_in_class)) / n_in_class);

            // pillarwidth <= max pillarwidth
            if (w > maxpillarwidth) {
                w = maxpillarwidth;
            }

            //helplines and text
            if (cbhp.isSelected()) {
                int valpos;
                for (int i = 0; i < ndots; i++) {
                    valpos = yaxisy - (int) (data.get(i) * (factor));

                    g.setColor(linecolor);
                    g.drawLine(marginleft - 5, valpos, p2.width - margin, valpos);

                    g.setColor(textcolor);
                    g.drawString(format.format(data.get(i)), 4, valpos + 4);
                }
            }

            // ----------
            boolean odd = false;

            int classcounter = 0;

            //scales
            g.setFont(nf);
            if (cbscales.isSelected()) {
                double scalefac = calcScale();
                String scaletext;
                int yaxisheight = (int) (max * factor);
                // Number of tick steps that fit between the zero line and max.
                int nscales = (int) (yaxisheight / (scalefac * factor));

                for (int i = 0; i <= nscales; i++) {
                    //scale line
                    g.setColor(linecolor);
                    g.drawLine(marginleft - 5, yaxisy - (int) (i * scalefac * factor),
                            marginleft, yaxisy - (int) (i * scalefac * factor));

                    //scale text
                    scaletext = format.format(scalefac * i);
                    g.setColor(textcolor);
                    g.drawString(scaletext, 4, yaxisy - (int) (i * scalefac * factor) + 4);

                    // draw light gray helpline
                    g.setColor(Color.lightGray);
                    g.drawLine(marginleft, yaxisy - (int) (i * scalefac * factor),
                            p2.width - margin, yaxisy - (int) (i * scalefac * factor));
                }
                // negative values
                if (min < 0) {
                    // Negative, so nscales also comes out negative. The loop uses its absolute
                    // value and draws the ticks downward from the zero line.
                    yaxisheight = (int) (min * factor);
                    nscales = (int) (yaxisheight / (scalefac * factor));

                    for (int i = 0; i <= Math.abs(nscales); i++) {
                        //scale line
                        g.setColor(linecolor);
                        g.drawLine(marginleft - 5, yaxisy + (int) (i * scalefac * factor),
                                marginleft, yaxisy + (int) (i * scalefac * factor));

                        //scale text
                        scaletext = format.format(0.0 - scalefac * i);
                        g.setColor(textcolor);
                        g.drawString(scaletext, 4, yaxisy + (int) (i * scalefac * factor) + 4);

                        // draw light gray helpline
                        g.setColor(Color.lightGray);
                        g.drawLine(marginleft, yaxisy + (int) (i * scalefac * factor),
                                p2.width - margin, yaxisy + (int) (i * scalefac * factor));
                    }
                }

            }

            //x/y axis
            g.setColor(linecolor);
            g.drawLine(marginleft, p2.height - (margin - 5), marginleft, margin);
            g.drawLine(marginleft - 5, yaxisy, p2.width - margin, yaxisy);

            // dots
            int y;
            int oldx, oldy;

            //set font rotated by 90 degrees
            g2d.setFont(rotatedFont);

            for (int i = 0; i < n_in_class; i++) {

                int x = (int) (((w + space) * i) + marginleft + space);

                //draw light gray helpline
                g.setColor(Color.lightGray);
                g.drawLine(x, p2.height - (margin - 5), x, margin);

                //draw single dot
                for (int j = 0; j < nclasses; j++) {
                    // Values below zero are drawn on the zero line.
                    if (data.get(i + (j * n_in_class)) >= 0) {
                        y = yaxisy - (int) (data.get(i + (j * n_in_class)) * (factor));
                    } else {
                        y = yaxisy;
                    }
                    g2d.setColor(colors.get(j));
                    g2d.fillOval(x - 3, y - 3, 7, 7);

                    // connect dots
                    if (i > 0) {
                        // The previous dot of the same class is the preceding index inside that
                        // class's block.
                        oldy = yaxisy - (int) (Math.max(0.0, data.get(i + (j * n_in_class) - 1)) * (factor));
                        oldx = (int) (((w + space) * (i - 1)) + marginleft + space);
                        g2d.setStroke(stroke2);
                        g2d.drawLine(oldx, oldy, x, y);
                        // Restored so later ovals and lines use the default one-pixel stroke.
                        g2d.setStroke(stroke1);
                    }
                }

                //draw name text
                g.setColor(textcolor);
                // names needs at least n_in_class entries.
                if (names != null && i < n_in_class) {
                    g2d.drawString(names.get(i), x - 3, yaxisy + 4);
                }

            }

            //back to normal font
            g.setFont(nf);

            //title
            double htitlewidth;
            // title must not be null here, because compareTo on null throws.
            if (title.compareTo("") != 0) {

                htitlewidth = g.getFontMetrics().getStringBounds(title, g).getWidth() / 2;
                g.setColor(textcolor);
                if (nclasses <= 1) {
                    g.drawString(title, (int) ((p2.width / 2) - htitlewidth), fontheight + 10);
                } else {
                    int sw = 0;
                    // With several classes, the title is split at "-" into one part per class.
                    // Each part is drawn in its class color. There must be at least nclasses
                    // parts, or the array index fails.
                    String[] sa = title.split("-");
                    for (int i = 0; i < nclasses; i++) {
                        // Class colors are used only when there is exactly one color per class.
                        if (colors.size() == nclasses) {
                            g.setColor(colors.get(i));
                        } else {
                            g.setColor(textcolor);
                        }
                        g.drawString(sa[i], (int) ((p2.width / 2) - htitlewidth) + sw, fontheight + 10);
                        sw = sw + (int) (g.getFontMetrics().getStringBounds(sa[i], g).getWidth() + 5);
                    }
                }

            }
        }
    }

}
