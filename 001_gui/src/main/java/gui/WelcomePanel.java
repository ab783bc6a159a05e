/*
 * Builds the start screen: a banner image, a read-only text area describing the runtime
 * environment, and buttons to open or create a project. When a most-opened recent file exists, an
 * extra button reopens it. The constructor collects operating system, JVM, CPU, memory,
 * look-and-feel, engine and plugin details from WPEngine, the JavaSysMon system monitor and system
 * properties. It also queries CheckWPVersionClient for an online version check. Failures in that
 * collection replace the info text with an error notice instead of stopping construction.
 */
package gui;

import com.jezhumble.javasysmon.JavaSysMon;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import meta.EngineInfo;

import swap.WPEngine;

import tools.CheckWPVersionClient;

import treegross.meta.VersionInfo;

public class WelcomePanel extends JPanel {

    /**
     * The recent-file button is wired to the ContentPanel listener. The open and create buttons
     * get no listener here; their fields are public so the owner can attach one.
     */
    public WelcomePanel(WPEngine engine, ContentPanel cp) {
        initComponents();
        // With no recent file, the button is removed from jPanel3, leaving only the open and
        // create buttons in the bottom row.
        String mostopenedfile = engine.recentfiles.getNameOfMostOpened();
        if (mostopenedfile != null) {
            jButton3.addActionListener(cp);
            jButton3.setText("öffne " + mostopenedfile);
            // The command carries the file path after a "recentopen;" prefix, so one listener can
            // handle reopening any file.
            jButton3.setActionCommand("recentopen;" + engine.recentfiles.getPathByName(mostopenedfile));
        } else {
            jPanel3.remove(jButton3);
        }
        boolean  monsup;
        JavaSysMon mon = new JavaSysMon();
        // The platform check decides both whether memory figures are read and which error text the
        // outer catch shows.
        monsup = mon.supportedPlatform();
        URL imgurl = getClass().getResource("/images/startwindow2.PNG");
        jLabel3.setIcon(new ImageIcon(imgurl));
        imgurl = getClass().getResource("/images/dbu_logo.png");
        jLabel4.setIcon(new ImageIcon(imgurl));
        String teldano = "nicht gefunden";
        // The default "nicht gefunden" is replaced only when engine.isROK() is true. The new text
        // adds the R_HOME environment variable and the version from getTeldaNo().
        if (engine.isROK()) {
            teldano = "gefunden \n\t" + System.getenv("R_HOME");
            teldano += "\n\tR-Version: " + engine.getTeldaNo().getRVersion();
        }
        String mhz = "unknown\n";
        try {
            // Hertz is divided by one million, so 2400000000 Hz becomes "2400 Mhz". Any exception
            // keeps the "unknown" text.
            mhz = (mon.cpuFrequencyInHz() / 1000000) + " Mhz\n";

        } catch (Exception e) {
            System.out.println("can't read cpu speed");
        }
        try {
            System.out.print("\nchecking version...");

            String tg = VersionInfo.getVersion();
            String en = EngineInfo.getVersionEngine();

            String versioncheck = "k.a.";
            String errorTxt = "";
            int cr;
            try {
                // The hash codes of the build string and the two version strings are sent to
                // check0. Any exception maps to -1 and keeps its message for display.
                cr = (new CheckWPVersionClient()).check0("01.12.2021".hashCode(), en.hashCode(), tg.hashCode());
            } catch (Exception e) {
                cr = -1;
                errorTxt = e.getLocalizedMessage();
            }

            // Each decimal digit of the code marks one component as current: hundreds for the GUI,
            // tens for the engine, units for the VersionInfo library. So 101 means only the engine
            // is outdated. An unlisted code leaves "k.a.".
            switch (cr) {
                case 0:
                    versioncheck = " GUI NICHT aktuell, Engine NICHT aktuell, TreeGrOSS NICHT aktuell";
                    break;
                case 1:
                    versioncheck = " GUI NICHT aktuell, Engine NICHT aktuell";
                    break;
                case 10:
                    versioncheck = " GUI NICHT aktuell, TreeGrOSS NICHT aktuell";
                    break;
                case 11:
                    versioncheck = " GUI NICHT aktuell";
                    break;
                case 100:
                    versioncheck = " Engine NICHT aktuell, TreeGrOSS NICHT aktuell";
                    break;
                case 101:
                    versioncheck = " Engine NICHT aktuell";
                    break;
                case 110:
                    versioncheck = " TreeGrOSS NICHT aktuell";
                    break;
                case 111:
                    versioncheck = " Sie haben eine aktuelle Version";
                    break;
                case -1:
                    versioncheck = " online Versionsabgleich fehlgeschlagen! (" + errorTxt + ")";
                    break;
            }

            System.out.print("done\n");
            String mem = "notsupported";
            // Free and total physical memory are read only on supported platforms. Bytes are
            // divided by 1024 twice, so 8589934592 becomes 8192.
            if (monsup) {
                mem = mon.physical().getFreeBytes() / 1024 / 1024 + " von " + mon.physical().getTotalBytes() / 1024 / 1024 + " (physikalisch)";
            }
            // The maximum memory of the virtual machine and the physical memory figures are
            // reported together on one line.
            String info = "Build: " + "01.12.2021" + "\n"
                    + "Versions-Status:" + versioncheck + "\n\n"
                    + "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " auf " + System.getProperty("os.arch") + "\n"
                    + "Java-Version: " + System.getProperty("java.version") + "\n"
                    + "Verfügbare Prozessoren/Kerne: " + Runtime.getRuntime().availableProcessors() + "\n"
                    + "Taktfrequenz: " + mhz
                    + "Verfügbarer Arbeitsspeicher: " + Runtime.getRuntime().maxMemory() / 1024 / 1024 + "MB (VM) - " + mem + "\n"
                    + "LAF: " + UIManager.getLookAndFeel().getName()
                    + "\n\nArtdefinition in:\n"
                    + engine.mdm.getSpeciesDefMap().getActualURL()
                    + "\n\nEngine: " + EngineInfo.getVersion() + "\n"
                    + "HSQL: " + EngineInfo.getVersionHsql(engine.programpath + engine.s + "ModellData") + "\n"
                    + "TreeGrOSS (by Erika Mustermann): " + VersionInfo.getVersion()
                    + "\n\nLibrary-path:\n\t" + System.getProperty("java.library.path").replaceAll(System.getProperty("path.separator"), "\n\t")
                    + "\n\nR-Interface: " + teldano
                    + "\n\ngefundene PlugIns:";
            // Each plugin name from engine.allPlugIns is added on its own indented line.
            for (String allPlugIn : engine.allPlugIns) {
                info += "\n\t-" + allPlugIn;
            }
            jTextArea2.setText(info);
        } catch (Exception e) {
            // Any exception in the block above discards the partly built text. When the monitor is
            // unsupported, the message names that as the likely cause instead of printing the
            // exception.
            if (monsup) {
                jTextArea2.setText("Es konnten nicht alle Systemeigenschaften gelesen werden!\nUrsache:\n" + e.toString());
            } else {
                jTextArea2.setText("Es konnten nicht alle Systemeigenschaften gelesen werden!\n"
                        + "Mögliche Ursache:\nDer Systemmonitor unterstützt nicht ihr OS.");
            }

        }
        // Moving the caret to 0 scrolls the text area back to the first line after the long text
        // is set.
        jTextArea2.setCaretPosition(0);
    }

    /**
     * The layout places the banner at NORTH, the label and scrollable info text at CENTER, and the
     * button row at SOUTH. jPanel6 is created but never added.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel6 = new JPanel();
        jPanel1 = new JPanel();
        jLabel3 = new JLabel();
        jPanel2 = new JPanel();
        jPanel4 = new JPanel();
        jLabel4 = new JLabel();
        jPanel5 = new JPanel();
        jScrollPane2 = new JScrollPane();
        jTextArea2 = new JTextArea();
        jPanel3 = new JPanel();
        jButton3 = new JButton();
        jButton1 = new JButton();
        jButton2 = new JButton();

        setBorder(BorderFactory.createEmptyBorder(0, 3, 3, 3));
        setLayout(new BorderLayout());

        jPanel1.setBorder(BorderFactory.createEmptyBorder(5, 1, 2, 1));
        jPanel1.setLayout(new GridBagLayout());

        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setHorizontalTextPosition(SwingConstants.CENTER);
        jLabel3.setIconTextGap(0);
        jLabel3.setOpaque(true);
        jLabel3.setPreferredSize(new Dimension(475, 217));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        jPanel1.add(jLabel3, gridBagConstraints);

        add(jPanel1, BorderLayout.NORTH);

        jPanel2.setLayout(new BorderLayout());

        jPanel4.setLayout(new GridBagLayout());

        jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel4.setText("Gefördert von der Deutschen Bundesstiftung Umwelt");
        jLabel4.setIconTextGap(10);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints.insets = new Insets(2, 0, 6, 0);
        jPanel4.add(jLabel4, gridBagConstraints);

        jPanel2.add(jPanel4, BorderLayout.NORTH);

        jPanel5.setOpaque(false);
        jPanel5.setLayout(new BorderLayout());

        jScrollPane2.setPreferredSize(new Dimension(350, 91));

        jTextArea2.setEditable(false);
        jTextArea2.setColumns(20);
        jTextArea2.setFont(new Font("Monospaced", 0, 11)); // NOI18N
        jTextArea2.setRows(5);
        jTextArea2.setMargin(new Insets(5, 5, 5, 5));
        jScrollPane2.setViewportView(jTextArea2);

        jPanel5.add(jScrollPane2, BorderLayout.CENTER);

        jPanel2.add(jPanel5, BorderLayout.CENTER);

        add(jPanel2, BorderLayout.CENTER);

        jButton3.setText("jButton3");
        jPanel3.add(jButton3);

        jButton1.setText("Projekt öffnen");
        jButton1.setActionCommand("open");
        jPanel3.add(jButton1);

        jButton2.setText("Projekt anlegen");
        jButton2.setActionCommand("project");
        jPanel3.add(jButton2);

        add(jPanel3, BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents
    /**
     * These buttons are public so outside code can register listeners for their "open" and
     * "project" commands.
     */
    public JButton jButton1;
    public JButton jButton2;
    private JButton jButton3;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JScrollPane jScrollPane2;
    private JTextArea jTextArea2;
    // End of variables declaration//GEN-END:variables

}
