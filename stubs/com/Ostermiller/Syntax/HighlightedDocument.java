/*
 * Stand-in for the outside syntax-highlighting document (com.Ostermiller.Syntax), which no
 * package registry serves. Written from its callers (gui/SQLPanel.java, gui/FilterPanel.java):
 * a styled document that colours SQL while the user types.
 */
package com.Ostermiller.Syntax;

import java.awt.Color;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A styled document that re-colours its whole text after each change: with SQL_STYLE, SQL key
 * words, strings, numbers and comments; with PLAIN_STYLE, nothing.
 */
public class HighlightedDocument extends DefaultStyledDocument {

    public static final int PLAIN_STYLE = 0;
    public static final int SQL_STYLE = 1;

    private static final Pattern SQL = Pattern.compile(
            "(--[^\\n]*|/\\*.*?\\*/)|('(?:[^']|'')*'?)|\\b(\\d+(?:\\.\\d+)?)\\b|\\b("
            + "SELECT|FROM|WHERE|AND|OR|NOT|IN|IS|NULL|AS|ON|JOIN|LEFT|RIGHT|INNER|OUTER|FULL|CROSS|"
            + "GROUP|ORDER|BY|HAVING|DISTINCT|UNION|ALL|INSERT|INTO|VALUES|UPDATE|SET|DELETE|CREATE|"
            + "DROP|ALTER|TABLE|INDEX|VIEW|PRIMARY|KEY|LIMIT|OFFSET|ASC|DESC|LIKE|BETWEEN|CASE|WHEN|"
            + "THEN|ELSE|END|EXISTS|COUNT|SUM|AVG|MIN|MAX|CAST|TRUE|FALSE)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final SimpleAttributeSet plain = new SimpleAttributeSet();
    private final SimpleAttributeSet comment = style(new Color(128, 128, 128), false);
    private final SimpleAttributeSet string = style(new Color(160, 0, 0), false);
    private final SimpleAttributeSet number = style(new Color(0, 128, 128), false);
    private final SimpleAttributeSet keyword = style(new Color(0, 0, 160), true);

    private int highlightStyle = PLAIN_STYLE;
    private boolean pending = false;

    private static SimpleAttributeSet style(Color c, boolean bold) {
        SimpleAttributeSet a = new SimpleAttributeSet();
        StyleConstants.setForeground(a, c);
        StyleConstants.setBold(a, bold);
        return a;
    }

    public void setHighlightStyle(int style) {
        this.highlightStyle = style;
        colorAll();
    }

    @Override
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        super.insertString(offs, str, plain);
        scheduleColoring();
    }

    @Override
    public void remove(int offs, int len) throws BadLocationException {
        super.remove(offs, len);
        scheduleColoring();
    }

    /**
     * Attributes may not be changed inside the document's own change notification, so colouring
     * runs afterwards on the event thread.
     */
    private void scheduleColoring() {
        if (!pending) {
            pending = true;
            SwingUtilities.invokeLater(() -> {
                pending = false;
                colorAll();
            });
        }
    }

    private void colorAll() {
        String text;
        try {
            text = getText(0, getLength());
        } catch (BadLocationException e) {
            return;
        }
        setCharacterAttributes(0, text.length(), plain, true);
        if (highlightStyle != SQL_STYLE) {
            return;
        }
        Matcher m = SQL.matcher(text);
        while (m.find()) {
            SimpleAttributeSet a = m.group(1) != null ? comment
                    : m.group(2) != null ? string
                    : m.group(3) != null ? number : keyword;
            setCharacterAttributes(m.start(), m.end() - m.start(), a, true);
        }
    }
}
