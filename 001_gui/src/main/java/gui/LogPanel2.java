package gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import swap.WPEngine;

import tools.WPProperties;

/**
 * The program's log (Hilfe > Log). From its start on, it takes the records of all loggers, after
 * the settings in wp.properties: logging.outtype "textarea" shows them here (at most
 * logging.maxchars characters, the oldest are dropped), "file" writes them to wp.log in the
 * program folder; logging.errorsonly keeps only errors (SEVERE); logging.deletenotempty lets close
 * delete the log file even when it holds records (an empty one is always deleted).
 */
public class LogPanel2 extends JPanel {

    private final Handler handler;
    private final int maxchars;
    private File logfile = null;

    public LogPanel2(WPEngine engine) {
        initComponents();
        int mc = WPProperties.getValueInt("logging.maxchars");
        maxchars = mc > 0 ? mc : 10000;

        Handler h = null;
        if ("file".equalsIgnoreCase(WPProperties.getValue("logging.outtype"))) {
            logfile = new File(engine.programpath, "wp.log");
            try {
                h = new FileHandler(logfile.getAbsolutePath(), true);
                jTextArea1.setText("Das Log wird in die Datei " + logfile.getAbsolutePath() + " geschrieben.\n");
            } catch (IOException ex) {
                jTextArea1.setText("Log-Datei " + logfile.getAbsolutePath() + " nicht nutzbar: " + ex + "\n");
                logfile = null;
            }
        }
        if (h == null) {
            h = new Handler() {
                @Override
                public void publish(LogRecord r) {
                    if (isLoggable(r)) {
                        append(getFormatter().format(r));
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
        }
        h.setFormatter(new SimpleFormatter());
        h.setLevel(WPProperties.getValueBoolean("logging.errorsonly") ? Level.SEVERE : Level.ALL);
        handler = h;
        Logger.getLogger("").addHandler(handler);
    }

    private void append(final String txt) {
        SwingUtilities.invokeLater(() -> {
            jTextArea1.append(txt);
            int over = jTextArea1.getDocument().getLength() - maxchars;
            if (over > 0) {
                jTextArea1.replaceRange("", 0, over);
            }
            jTextArea1.setCaretPosition(jTextArea1.getDocument().getLength());
        });
    }

    /**
     * Stops taking records; deletes the log file as logging.deletenotempty says.
     */
    public void close() {
        Logger.getLogger("").removeHandler(handler);
        handler.close();
        if (logfile != null && (logfile.length() == 0 || WPProperties.getValueBoolean("logging.deletenotempty"))) {
            logfile.delete();
        }
    }

    private void initComponents() {
        jTextArea1 = new JTextArea();
        jTextArea1.setEditable(false);
        jTextArea1.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JButton clear = new JButton("leeren");
        clear.addActionListener(e -> jTextArea1.setText(""));

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel title = new JLabel("Log");
        title.setFont(new Font("Tahoma", 1, 11));
        top.add(title);
        top.add(clear);

        setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(jTextArea1), BorderLayout.CENTER);
    }

    private JTextArea jTextArea1;
}
