/*
 * Stacks a container's visible components top to bottom. The private size method finds the
 * container's size from either the preferred or the minimum sizes of those components, and
 * layoutContainer then places them. Both read the container's current children while holding the
 * AWT tree lock, so the layout keeps no list of its own.
 */
package gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the visible components out one below the other at their preferred height, each as wide
 * as the container, with vgap pixels between them.
 */
public class VerticalFlowLayout implements LayoutManager {

    private final int vgap;

    public VerticalFlowLayout() {
        this(0);
    }

    public VerticalFlowLayout(int vgap) {
        this.vgap = vgap;
    }

    /**
     * No per-component state is kept, so adding and removing need no bookkeeping.
     */
    @Override
    public void addLayoutComponent(String name, Component comp) {
    }

    @Override
    public void removeLayoutComponent(Component comp) {
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    private Dimension size(Container parent, boolean preferred) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int w = 0;
            int h = 0;
            int n = 0;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
                    w = Math.max(w, d.width);
                    h += d.height;
                    n++;
                }
            }
            // Gaps fall only between components: three visible ones of height 20 with vgap 5 give
            // 60 + 2*5 = 70 before insets, and zero or one component adds no gap.
            if (n > 1) {
                h += (n - 1) * vgap;
            }
            // The width is that of the widest visible component, padded by the left and right
            // insets.
            return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
        }
    }

    @Override
    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            int w = parent.getWidth() - in.left - in.right;
            int y = in.top;
            for (Component c : parent.getComponents()) {
                if (c.isVisible()) {
                    // The preferred height is always used, even when the container is smaller than
                    // preferredLayoutSize, so components past the bottom are placed there rather
                    // than shrunk.
                    int h = c.getPreferredSize().height;
                    c.setBounds(in.left, y, w, h);
                    y += h + vgap;
                }
            }
        }
    }
}
