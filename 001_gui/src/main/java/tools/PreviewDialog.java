/*
 * Builds a modal preview window around a Preview panel. The browse buttons move its page index and
 * the zoom buttons change its scale. The print and cancel buttons both close the dialog, but only
 * print sets result first. Because the dialog is modal, showPrev blocks until it is closed, and
 * the caller then reads result.
 */
package tools;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.print.Pageable;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal print preview: browse the pages, zoom, then print or cancel. After showPrev returns,
 * result tells whether the user chose to print.
 */
public class PreviewDialog extends JDialog {

    /**
     * Stays false when the dialog is closed by cancel or by the window frame, so only the print
     * button yields true.
     */
    public boolean result = false;

    public PreviewDialog(String title, Frame owner, Pageable pageable, double zoom) {
        super(owner, title, true);
        Preview preview = new Preview(pageable, zoom);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addButton(buttons, new BrowseAction(preview, -1), "<");
        addButton(buttons, new BrowseAction(preview, 1), ">");
        addButton(buttons, new ZoomAction(preview, 0.1), "+");
        addButton(buttons, new ZoomAction(preview, -0.1), "-");
        JButton print = new JButton("Drucken");
        print.addActionListener(e -> {
            result = true;
            dispose();
        });
        buttons.add(print);
        JButton cancel = new JButton("Abbrechen");
        cancel.addActionListener(e -> dispose());
        buttons.add(cancel);

        getContentPane().add(buttons, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(preview), BorderLayout.CENTER);
        setSize(600, 700);
        setLocationRelativeTo(owner);
    }

    private void addButton(JPanel p, Action a, String text) {
        JButton b = new JButton(a);
        // The text is set after the action is attached, so it replaces any name the action would
        // give the button.
        b.setText(text);
        p.add(b);
    }

    /**
     * Shows the dialog and returns when it is closed.
     */
    public void showPrev() {
        setVisible(true);
    }
}
