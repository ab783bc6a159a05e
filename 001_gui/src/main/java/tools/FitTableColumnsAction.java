/*
 * Sizes table columns to their content. For each column it measures the header through the
 * column's own header renderer, or else the table header's default one, then measures every row
 * through prepareRenderer, and sets the widest result plus spacing and padding as the column
 * width.
 */
package tools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Sets each column of a table to the width of its widest cell or header. As a keyboard action it
 * works on the table that sends the event.
 */
public class FitTableColumnsAction implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() instanceof JTable) {
            fitToSize((JTable) e.getSource());
        }
    }

    public void fitToSize(JTable table) {
        for (int c = 0; c < table.getColumnCount(); c++) {
            TableColumn column = table.getColumnModel().getColumn(c);
            TableCellRenderer hr = column.getHeaderRenderer();
            if (hr == null) {
                hr = table.getTableHeader() != null ? table.getTableHeader().getDefaultRenderer() : null;
            }
            // 15 px is the smallest width given, for example to an empty column with no header
            // renderer.
            int width = 15;
            if (hr != null) {
                Component comp = hr.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, c);
                width = Math.max(width, comp.getPreferredSize().width);
            }
            for (int r = 0; r < table.getRowCount(); r++) {
                // prepareRenderer applies the table's own cell setup, so the width measured is
                // that of the component actually painted.
                Component comp = table.prepareRenderer(table.getCellRenderer(r, c), r, c);
                width = Math.max(width, comp.getPreferredSize().width);
            }
            // Example: a widest cell of 80 px with an intercell spacing of 1 gives 80 + 1 + 4 =
            // 85.
            width += table.getIntercellSpacing().width + 4;
            column.setPreferredWidth(width);
            column.setWidth(width);
        }
    }
}
