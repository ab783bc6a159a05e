/*
 * Collects a server database's host, port and name in a dialog and turns them into the part of a
 * JDBC URL that follows "jdbc:name:". The OK and Cancel buttons set status and hide the dialog. If
 * the dialog is modal, showDBChooser returns only then, so the caller reads status right after
 * that call and then calls getDBURL with the database type.
 */
package Database;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog zur Wahl einer Server-Datenbank (Rechner, Port, Name). getDBURL liefert das, was im
 * JDBC-URL hinter "jdbc:name:" steht, so wie es ConnectionFactory erwartet.
 */
public class DBChooser extends JDialog {

    /**
     * true, wenn der Dialog mit OK geschlossen wurde
     */
    public boolean status = false;

    private final JTextField host = new JTextField("localhost", 20);
    /**
     * An empty port is left out of the URL, so the driver's default port applies.
     */
    private final JTextField port = new JTextField(6);
    private final JTextField name = new JTextField(20);

    public DBChooser(Frame parent, boolean modal) {
        super(parent, "Datenbank auswählen", modal);
        JPanel fields = new JPanel(new GridLayout(3, 2, 5, 5));
        fields.add(new JLabel("Rechner:"));
        fields.add(host);
        fields.add(new JLabel("Port (leer: Standard):"));
        fields.add(port);
        fields.add(new JLabel("Datenbank (HSQL: Dateipfad):"));
        fields.add(name);
        JButton ok = new JButton("OK");
        ok.addActionListener(e -> {
            status = true;
            setVisible(false);
        });
        JButton cancel = new JButton("Abbrechen");
        cancel.addActionListener(e -> {
            status = false;
            setVisible(false);
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(parent);
    }

    public void showDBChooser() {
        // Status is reset first, so closing the dialog by its window frame leaves it false.
        status = false;
        setVisible(true);
    }

    /**
     * @param type Datenbanktyp wie bei ConnectionFactory
     */
    public String getDBURL(int type) {
        String p = port.getText().trim();
        // Example: host "db1" and port "5432" give "db1:5432"; with an empty port it is just
        // "db1".
        String server = host.getText().trim() + (p.isEmpty() ? "" : ":" + p);
        String db = name.getText().trim();
        switch (type) {
            case 4:
                // Oracle needs the thin driver form, e.g. "thin:@//db1:5432/wp" for name "wp".
                return "thin:@//" + server + "/" + db;
            case 5:
                // For HSQL, host and port are ignored. ConnectionFactory.makeURL adds "file:"
                // unless the path already starts with a known scheme.
                return db;
            default:
                return "//" + server + "/" + db;
        }
    }
}
