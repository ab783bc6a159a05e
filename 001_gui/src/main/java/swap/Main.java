/*
 * Parses the command line with Apache Commons CLI and takes one of three paths: print help or
 * version and exit, process or validate a batch file headless through SimulationFileProcessor and
 * exit, or start the Swing GUI. In the GUI path it picks a look and feel from the gui.laf property
 * or the -laf option, shows a splash screen, then builds the engine, main frame, content panel and
 * menus on the event dispatch thread, advancing the splash bar after each stage. Shutdown hooks
 * are attached to the batch processor in the batch paths and to the main frame in the GUI path.
 */
package swap;

import com.nilo.plaf.nimrod.NimRODLookAndFeel;

import gui.ContentPanel;
import gui.MainFrameInterface;
import gui.MainFrameNormalLAF;
import gui.WpSplashScreen;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import meta.EngineInfo;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import org.hsqldb.Database;
import org.hsqldb.DatabaseManager;

import tools.WPProperties;

/**
 * Main Klasse des WPP Programms
 */
public class Main {

    /**
     * Printed by -version ahead of the engine version and the Java version.
     */
    public static final String GUI_VERSION = "01.12.2021";
    
    /**
     * Hauptmethode für das Programm
     *
     * @param args Kommandozeilenargumente (siehe -help)
     */
    public static void main(String[] args) {
        
        // Called only for its side effect, before any property is read; the returned instance is
        // not kept.
        WPProperties.getInstance();
        
        boolean islightv = false;
        
        // create Options object
        Options options = new Options();

        // add parametes to options object
        Option help = new Option("help", "print this message and exit");
        Option version = new Option("version", "print version informations and exit");
        Option noR = new Option("nor", "deactivates the connection to R");
        Option no3D = new Option("no3d", "deactivates the usage of 3d graphics");
        
        // OptionBuilder keeps its settings in static state that create consumes and resets, so
        // these three calls must stay directly before their create call or they would configure a
        // different option.
        OptionBuilder.withArgName("code");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("set the LAF (code 0 = System, 1 = NimROD 2 = std. LAF, 3 = Nimbus.");
        Option laf = OptionBuilder.create("laf");
        
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("process the batch < file> in headless mode and exit.");
        Option batch = OptionBuilder.create("startbatch");
        
        OptionBuilder.withArgName("file");
        OptionBuilder.hasArg();
        OptionBuilder.withDescription("validate the batch < file> in headless mode and exit.");
        Option batchValidate = OptionBuilder.create("validatebatch");
        
        options.addOption(help);
        options.addOption(version);
        options.addOption(batch);
        options.addOption(batchValidate);
        options.addOption(noR);
        options.addOption(no3D);
        options.addOption(laf);
        
        
        
        // create the parser
        HelpFormatter formatter = new HelpFormatter();
        CommandLineParser parser = new GnuParser();
        CommandLine cmd;
        // On a parse error the message goes to stderr, the usage text is printed and the process
        // exits with status 1; the return after System.exit only satisfies the compiler's
        // definite-assignment check on cmd.
        try {
            // parse the command line arguments
            cmd = parser.parse(options, args);
        }
        catch( ParseException exp ) {
            // oops, something went wrong
            System.err.println(exp.getMessage());
            formatter.printHelp( "java -jar swap.jar [OPTIONS] ", options);
            System.exit(1);
            return;
        }
        
        // The checks run in the order help, version, startbatch, validatebatch and each exits, so
        // when several are given only the first match takes effect.
        if(cmd.hasOption("help")){
            // print help
            formatter.printHelp( "java -jar swap.jar [OPTIONS] ", options);
            System.exit(0);
            return;
        }
        if(cmd.hasOption("version")){
            System.out.println("WaldPlaner version " + GUI_VERSION + "\n"+ EngineInfo.getVersion() +"\nJava-Version: " + System.getProperty("java.version"));
            System.exit(0);
            return;
        }
        // Passing false makes the processor run the simulations; the hook is attached before
        // processFile so it is in place for the whole run.
        if(cmd.hasOption("startbatch")){ // process a batch file in headless mode
            SimulationFileProcessor sfp = new SimulationFileProcessor(false);  
            ShutdownHook sh = new ShutdownHook(sfp);            
            sh.attachShutDownHook();            
            String batchfile = cmd.getOptionValue("startbatch");            
            System.out.println("starting in batch mode with file '" + batchfile + "'");            
            sfp.processFile(batchfile);
            // shuts the HSQL databases down, so that the last writes are on disk before the exit
            DatabaseManager.closeDatabases(Database.CLOSEMODE_NORMAL);
            System.exit(0);
            return;
        }
        // Validation passes true and, unlike startbatch, exits without closing the HSQL databases.
        if(cmd.hasOption("validatebatch")){ // batch mode without simulation            
            SimulationFileProcessor sfp = new SimulationFileProcessor(true);
            ShutdownHook sh = new ShutdownHook(sfp);            
            sh.attachShutDownHook();            
            String batchfile = cmd.getOptionValue("validatebatch");            
            System.out.println("starting batch validation mode with file '" + batchfile + "'");            
            sfp.processFile(batchfile);
            System.exit(0);
            return;
        }
        
        // Both are argument-less flags; R and 3D stay on unless the flag is present.
        boolean withR = !cmd.hasOption("nor");
        boolean with3D = !cmd.hasOption("no3d");
        
        // The property sets the default; -laf overrides it only with an integer 0 to 3, so "-laf
        // 5" or "-laf x" keeps the property value. The property value itself is not range-checked:
        // anything outside 0 to 3 reaches the default branch below.
        int type = WPProperties.getValueInt("gui.laf");
        if(cmd.hasOption("laf")){
            try{
                int typeD = Integer.parseInt(cmd.getOptionValue("laf"));
                if(typeD >= 0 && typeD < 4) type = typeD;
            } catch(NumberFormatException e){
                    
            }          
        }
        WpSplashScreen splash = WpSplashScreen.getWpSplashScreen( "/images/startwindow2.PNG");    
        try {
            // Case 2 leaves the already active look and feel untouched, while the default branch
            // behaves like case 0. A failure is only logged, and startup continues with whatever
            // look and feel is set.
            switch (type) {
                case 0:
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); 
                    break;
                case 1:
                    UIManager.setLookAndFeel(new NimRODLookAndFeel());
                    break;                        
                case 2:                    
                    break;
                case 3:
                    UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                    break;
                default:
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    break;
            }
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, "swap", ex);
        }
        // The canonical path of a File with an empty name is the working directory; if resolving
        // it throws, p stays null and that null reaches WPEngine.
        String p = null;
        File file = new File("");
        try{
            p = file.getCanonicalPath();
        } catch (IOException ex){

        }
        // Copied into a variable that is never reassigned so the lambda below may capture it; p is
        // reassigned in the try block and could not be captured.
        String localPath = p;
        splash.update(0.1);
        // Everything in this block runs later on the Swing event dispatch thread; main returns as
        // soon as the task is queued.
        EventQueue.invokeLater(() -> {
            System.out.println("Current dir : " + localPath);
            System.out.print("\nloading engine...");            
            WPEngine engine = new WPEngine(localPath, withR);
            System.out.print("done\n");
            splash.update(0.2);   
            MainFrameInterface f =  new MainFrameNormalLAF();
            
            // Shutdown Hook für Main Frame
            ShutdownHook sh = new ShutdownHook(f);          
            sh.attachShutDownHook();
            splash.update(0.4);                  
            System.out.println("\nloading gui...");
            // Das Programm wird in diesem Schritt generiert.
            ContentPanel contpan = new ContentPanel();
            // Initialisiert den Prozess der das Content Panel erzeugt.
            contpan.init(engine, f, false, with3D);
            splash.update(0.6);   
            // labels and commands are parallel comma-separated lists matched by position, and each
            // "_" label pairs with an empty command. With one recent file "a" at path P, labels
            // end "...,aktualisieren,_,a,_,Beenden" and commands end "...,p6,,recentopen;P,,exit",
            // seven entries each.
            String [] filenames = engine.recentfiles.getAllFileNames();   
            String labels = "Einstellungen,Bestände generieren,öffnen,neu anlegen,_,Zusammenfassung,Variante umbenennen,Variante clonen,Indizes warten,aktualisieren";
            String commands = "p0,standbuilder,open,project,,p5,rename,clone,checkindices,p6";

            if (filenames.length > 0){
                labels += ",_";
                commands += ",";
                for (String filename : filenames) {
                    labels += "," + filename;
                    commands += ",recentopen;" + engine.recentfiles.getPathByName(filename);                  
                }
            }
            labels += ",_,Beenden";
            commands += ",,exit";
            splash.update(0.7);
            f.addMenuButton("Projekt","p5",labels, commands);

            String standMNames;
            String standMCommands;
            // With 3D on, the stand menu gains the two 3D model views, the 3D view and the film
            // entry, and both strings grow by four entries in the same positions.
            if(with3D){
                standMNames = "Bestand 2D,Bestand 3D (Modell),Bestand 3D,3DFilm,Bericht,Tabellen,Einzelbaumdaten,Wachstum (5 Jahre),Totholz,XML-Export,XML-Import,Designer";
                standMCommands = "v1,v2,rel3d,film,reportstand,tableview,treedata,grow5,dwstand,export,import,standdesigner";
            } else {
                standMNames = "Bestand 2D,Bericht,Tabellen,Einzelbaumdaten,Wachstum (5 Jahre),Totholz,XML-Export,XML-Import,Designer";
                standMCommands = "v1,reportstand,tableview,treedata,grow5,dwstand,export,import,standdesigner";
            }

            f.addMenuButton("Bestand", "v1", standMNames, standMCommands); 
            
            // The R entry and its teldano command appear only when the engine reports R as
            // available.
            if(!engine.isROK())
                f.addMenuButton("Auswertung", "compare", "Variantenvergleich,Filter,Aggregation gef. Bestände,HotSpots,SQL,FoE generieren,fehlende FoE generieren,NC generieren", "compare,filter,aggfilter,hotspots,freesql,savefoe,savefoe_miss,savenc");
            else
                f.addMenuButton("Auswertung", "compare", "Variantenvergleich,Filter,Aggregation gef. Bestände,HotSpots,SQL,R,FoE generieren,fehlende FoE generieren, NC generieren", "compare,filter,aggfilter,hotspots,freesql,teldano,savefoe,savefoe_miss,savenc");
            splash.update(0.8);
            // As in the other menus, each label's command sits at the same index in the second
            // comma-separated string.
            f.addMenuButton("GIS","map","Karte,Ausschnitt (3D),GIS-Tabellen generieren,Südexposition (Anteile),Gridwerte mitteln,Gridwerte gruppieren,BT-Durchmischung berechnen,Verschneidung mit Beständen,Topex,Grid mit IDs füllen", "map,map3d,neighbours,southasp,gridavg,gridgroup,btmixture,cov,topex, fillgrid_ids");
            f.addMenuButton("Simulation", "sim", "Parameter,starten,Batch,_,Sortieren,_,Sturmschaden,Sturmschaden (Grid),Sturmschaden (WebService),_,Bewertung,WETs ermitteln,_,Rotkern-Risiko", "simparam,sim,batchsim,,assort,,riskstand,riskgrid,riskws,,valuation,assignwet,_,riskreadheart");
            splash.update(0.9);
            f.addMenuButton("Extras", "mod", "Module,Baumartenparameter,als Fenster auskoppeln", "mod,speciesparam,aswindow");
            f.addMenuButton("Hilfe","help","Info,Programmhilfe,_,Log","p1,help,,log");
            splash.update(0.95);
            // The title appends the host reported by the engine.
            f.setTitle("WaldPlaner@" + engine.getHost());
            splash.update(1.0);
            // The frame is shown only after every menu has been added, and the splash is closed
            // after that, so no partial window appears.
            f.setVisible(true);
            splash.close();
        });
    }
}
