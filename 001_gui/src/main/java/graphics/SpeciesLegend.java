package graphics;

import java.awt.Color;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import treegross.base.SpeciesDef;
import treegross.base.Stand;

/**
 * Legend of the species of a stand: one coloured box with the species' short name per species,
 * in the colours of the species definitions (the colours CrownPlan draws the crowns in).
 */
public class SpeciesLegend extends JPanel {

    public SpeciesLegend(Stand st) {
        setLayout(new FlowLayout(FlowLayout.LEFT, 8, 2));
        setOpaque(false);
        for (int i = 0; i < st.nspecies; i++) {
            int code = st.sp[i].code;
            JLabel l = new JLabel(getName(st, code));
            l.setIcon(new javax.swing.Icon() {
                @Override
                public void paintIcon(java.awt.Component c, java.awt.Graphics g, int x, int y) {
                    g.setColor(getColor(st, code));
                    g.fillRect(x, y, 12, 12);
                    g.setColor(Color.DARK_GRAY);
                    g.drawRect(x, y, 12, 12);
                }

                @Override
                public int getIconWidth() {
                    return 13;
                }

                @Override
                public int getIconHeight() {
                    return 13;
                }
            });
            add(l);
        }
        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    }

    private static SpeciesDef def(Stand st, int code) {
        return st.getSDM() == null ? null : st.getSDM().getByCode(code);
    }

    /**
     * the colour of the species' definition; grey for species the settings do not know
     */
    public static Color getColor(Stand st, int code) {
        SpeciesDef d = def(st, code);
        return d == null ? Color.GRAY : new Color(d.colorRed, d.colorGreen, d.colorBlue);
    }

    static String getName(Stand st, int code) {
        SpeciesDef d = def(st, code);
        return d == null ? Integer.toString(code) : d.shortName + " (" + code + ")";
    }
}
