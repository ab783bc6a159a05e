/*
 * Lists extra modules as clickable tiles and starts the chosen one as a separate Java process. The
 * constructor scans the program directory for jar files other than swap.jar and adds a Module tile
 * for each, with this panel as the listener. A click does nothing until setProjketData has
 * supplied project data. After that, the module's jar is started with the program path, data
 * source, source type, login and current variant as arguments. A background thread then waits for
 * the process and echoes its output.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import swap.ProjectData;
import swap.WPEngine;

public class Modules extends JPanel implements ActionListener {

    /**
     * Program directory with a trailing separator; it is the prefix for every module jar path.
     */
    String mp;
    WPEngine engine;
    ProjectData pd;
    
    public Modules(WPEngine engine) {
        initComponents();
        // Replaces the horizontal BoxLayout that initComponents set on jPanel3.
        jPanel3.setLayout(new VerticalFlowLayout(5));
        
        this.engine = engine;
        mp = engine.programpath + System.getProperty("file.separator");
        
        File f = new File(mp);
        if (f.isDirectory()) {
            String[] allfiles = f.list();
            
            for (String allfile : allfiles) {
                // The suffix test ignores case, and only the exact name swap.jar is excluded. For
                // example, "export.jar" becomes a tile named "export".
                if (allfile.toLowerCase().endsWith("jar") && allfile.compareTo("swap.jar") != 0) {
                    jPanel3.add(new Module(allfile.replaceFirst("\\.jar$", ""), this));
                }
            }
        }
    }
    
    /**
     * Until this is called, clicks are ignored. Each click reads whatever pd holds at that moment.
     */
    public void setProjketData(ProjectData pd) {
        this.pd = pd;
    }
    
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        jPanel3 = new JPanel();

        setBorder(BorderFactory.createEmptyBorder(0, 1, 3, 3));
        setLayout(new BorderLayout());

        jLabel1.setFont(new Font("Tahoma", 1, 11));
        jLabel1.setText("Zusätzliche Module");
        jPanel4.add(jLabel1);

        add(jPanel4, BorderLayout.NORTH);

        jPanel1.setLayout(new BorderLayout());

        jPanel3.setBackground(new Color(255, 255, 255));
        jPanel3.setLayout(new BoxLayout(jPanel3, BoxLayout.LINE_AXIS));
        jScrollPane1.setViewportView(jPanel3);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        add(jPanel1, BorderLayout.CENTER);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
       
        // Without project data no module is started.
        if (pd == null) return;
        
        // The module receives a value one higher than sourcetype, so sourcetype 0 is passed as
        // "1".
        int type = pd.sourcetype + 1;
        String path = this.engine.programpath;
        if (path.contains(" ")) {
            path = "\"" + path + "\"";
        }
        String db = pd.source;
        if (db.contains(" ")) 
            db = "\"" + db + "\"";
        String user = pd.user;
        // User and password are also wrapped when empty, so an empty value becomes the two
        // characters "".
        if (user.contains(" ") ||user.compareTo("") == 0)
            user = "\"" + user + "\"";
        String pw = pd.pw;
        if (pw.contains(" ")|| pw.compareTo("") == 0)
            pw = "\"" + pw + "\"";
        String variant = engine.actualVariant ;
        
        // The action command is the tile name, so clicking "export" starts mp + "export.jar".
        String jars = mp + e.getActionCommand() + ".jar";
        if (jars.contains(" "))
            jars = "\"" + jars + "\"";
        
        
        
        System.out.println(mp);
        // Argument order seen by the module: program path, source, type, user, password, variant.
        String[] command = {"java", "-jar", jars, path, db, Integer.toString(type), user, pw, variant};
        
        
        
     
        
        // Starting and waiting happen on a separate thread, so waitFor does not block the event
        // dispatch thread.
        Runnable r = () -> {
            try {
                ProcessBuilder pb = new ProcessBuilder(command); 
                Process process = pb.start();

                Runnable errorReader = () -> {
                    try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
                        String line;
                        while ((line = err.readLine()) != null)
                            System.err.println(line);
                    } catch(IOException ex) {
                        Logger.getLogger(Modules.class.getName()).log(Level.SEVERE, null, ex);
                    }
                };

                Runnable outputReader = () -> {
                    try (BufferedReader std = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                        String line;
                        while ((line = std.readLine()) != null)
                            System.out.println(line);
                    } catch(IOException ex) {
                        Logger.getLogger(Modules.class.getName()).log(Level.SEVERE, null, ex);
                    }
                };

                // Each output stream is drained on its own thread, so the child does not stall on
                // a full pipe while waitFor blocks.
                new Thread(errorReader).start();
                new Thread(outputReader).start();

                // Blocks this worker thread until the module exits; the exit code is then logged
                // with the module name.
                int ec = process.waitFor();
                 Logger.getLogger(Modules.class.getName()).log(Level.INFO, "Modul {0} beended mit exit code {1}",new Object[]{e.getActionCommand(), ec});
                
            } catch(IOException ex) {
                System.err.println();
                // Reached when the process cannot be started, for example when java or the jar
                // cannot be run; the module name is logged.
                Logger.getLogger(Modules.class.getName()).log(Level.SEVERE, "Fehler beim laden von Modul: " + e.getActionCommand(), ex);
            } catch (InterruptedException ex) {
                Logger.getLogger(Modules.class.getName()).log(Level.SEVERE, null, ex);
            }
        };
        
        new Thread(r).start();
    }
           
    
    private JLabel jLabel1;
    private JPanel jPanel1;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    
}
