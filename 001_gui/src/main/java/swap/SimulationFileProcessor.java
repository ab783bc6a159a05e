package swap;

import Assortment.VariantSorter;

import Database.BasicQueries;
import Database.ConnectionFactory;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.MetaDataManager;
import Database.ProjectQueries;

import Simulation.MultiThreadStandSimulation;
import Simulation.SimulationParameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import tasks.StormRiskTask;
import tasks.WpTask;
import tasks.WriteFoETask;
import tasks.WriteMissingFoETask;

import tools.WPProperties;

/**
 * reads in batch files and executes them
 *
 */
public class SimulationFileProcessor {

    private static final String version = "16.07";
    private static final Logger LOGGER = Logger.getLogger( SimulationFileProcessor.class.getName() );
    
    private final MetaDataManager mdm;
    private final String programpath;
    private String host;
    private final String fileSeparator;
    private int nThreads;
    private int bufferSize;
    private double treatmentFactor;
    private boolean valuate;
    private boolean indices;
    private boolean foe;
    private boolean exiguity;
    private String thWebServiceName;
    private String stdTreatmentDb;
    private String stdCounty;
    /**
     * Written by stop() from another thread and read by the processing loops, hence volatile.
     */
    private volatile boolean stopSim;
    /**
     * Holds the running simulation so stop() can force it to end; set back to null after each run.
     */
    private volatile MultiThreadStandSimulation mts;
    /**
     * Holds the running task so stop() can stop it; set back to null after each run.
     */
    private volatile WpTask task;
    private volatile VariantSorter vs;
    private final boolean validateOnly;
    


    /**
     * One BatchFile parses, checks and reads defaults for every line of the run.
     */
    private final BatchFile bf = new BatchFile();
    /**
     * countLines counts every line read, including comments and blanks; countTasks counts only the
     * lines passed to processLine.
     */
    private int countLines;
    private int countTasks;

    /**
     * Constructor
     * 
     * @param validateOnly if true only validate and return ASAP if validated
     */
    public SimulationFileProcessor(boolean validateOnly) {

        this.validateOnly = validateOnly;
        
        try {
            // get host name
            InetAddress localMachine = InetAddress.getLocalHost();
            host = localMachine.getHostName();

        } catch (UnknownHostException e) {
            
        }

        // Host lookup failures are ignored and the name falls back to "localhost"; it is only used
        // in the banner.
        if (host == null) {
            host = "localhost";
        }

        //--------------------------
        // file separator of the OS
        //--------------------------
        fileSeparator = System.getProperty("file.separator");

        //-----------------------------------------
        // read metadata file (if exists)
        //-----------------------------------------
        File file = new File("");

        // initialize with canonical path
        String dummyPath;
        try {
            // The canonical path of an empty file name is the working directory; model data is
            // looked up below it.
            dummyPath = file.getCanonicalPath();
        } catch (IOException e) {
            dummyPath = null;
        }

        programpath = dummyPath;

        String metapath = programpath + fileSeparator + "ModellData";

        mdm = new MetaDataManager(metapath);
        mdm.loadSpeciesDefMap(metapath + fileSeparator + "ForestSimulatorSettings.xml");
        
        nThreads = Runtime.getRuntime().availableProcessors();
        // The buffer grows with the core count but never drops below 40. With 8 cores, max(40, 24)
        // = 40; with 16 cores, max(40, 48) = 48.
        bufferSize = Math.max(40, nThreads * 3);
        
        treatmentFactor = 1.;
        valuate = false;
        indices = false;
        foe = false;
        exiguity = false;
        thWebServiceName = null;
        // The default treatment database path lies under the ModellData folder of the working
        // directory.
        stdTreatmentDb = programpath + fileSeparator +
                "ModellData" + fileSeparator + "wpengine_hsql";
        stdCounty = "Niedersachsen";

    }

    /**
     * Forces stopping processing asap
     * 
     * Should only be called from a different thread than the processing one.
     */
    public synchronized void stop() {
        
        // The flag is set before the workers are stopped, so the file loop and the group loop do
        // not start new work after this call. Each wait is capped at 30 s, so stop() returns even
        // if a worker hangs.
        stopSim = true;

        // force shutting down simulation and wait a limited time for it
        MultiThreadStandSimulation runningSim = mts;
        if (runningSim != null) {
            runningSim.forceStop();
            try {
                runningSim.join(30_000);
            } catch (InterruptedException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            mts = null;

        }

        // force shutting down WpTask
        WpTask runningTask = task;
        if (runningTask != null) {
            runningTask.stopTask();
        }
        
        VariantSorter runningSorter = vs;
        if (runningSorter != null) {
            runningSorter.forceStop();
            try {
                runningSorter.join(30_000);
            } catch (InterruptedException ex) {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            vs = null;
        }

        // The collection is requested after the references to the stopped workers have been
        // dropped.
        System.gc();
    }

   /**
     * executes a textfile with parameter lines for projects, simulation, foe etc.
     *
     * @param path path to the file
     */
    public void processFile(String path) {

        // The counters start again for each file.
        countLines = 0;
        countTasks = 0;

        System.out.println("-----------------------------------------------------------------------------");
        System.out.println("This is file processor " + version + " running on " + host);

        // create file object
        File f = new File(path);

        // process the file if it exists, stop otherwise
        if (f.exists()) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
                String line;
                
                // the stop flag will be set if the simfile processor should
                // stop asap
                while ((line = in.readLine()) != null && !stopSim) {
                    countLines++;
                    line = line.trim();
                    // skip comment line, they may start with # for 
                    // comment or "!", "-"  for non-processed lines
                    if (!line.matches("\\A[#!-].*") && line.length() > 0) {
                        processLine( line );
                    }
                }
            } catch (FileNotFoundException ex) {
                LOGGER.log(Level.SEVERE, "SWAP", ex);
            } catch (IOException ex) {
                LOGGER.log(Level.SEVERE, "SWAP", ex);
            }
        } else {
            // A missing schedule file ends the whole JVM with exit code 2.
            LOGGER.log(Level.SEVERE, "File ''{0}'' does not exist!", path);
            System.exit(2);
        }
    }

    /**
     * Process one line of the schedule file (general)
     * 
     * This is the function where the model call occurs
     * 
     * @param line the line to be processed
     * 
     */
    private void processLine(String line) {
        System.out.println("-----------------------------------------------------------------------------");
        countTasks++;
        // get the parameters and determine what we have to do from the line
        HashMap<String, String> params = bf.parseParams( line );

        // Validation output shows the task type so each line can be matched to its task.
        if (validateOnly) {
            System.out.println("validating line: " + countLines + " (task [" 
                    + params.get("TYPE") + "] #" + countTasks + ")");
        } else {
            System.out.println("processing line: " + countLines + " (task " + countTasks + ")");
        }

        // check validity of the method parameters if requested
        if (validateOnly) {
            // Parameter checking runs only in validate mode; run mode relies on the checks in each
            // task method.
            bf.checkParams( params );
        }

        // return if no type defined
        if (!params.containsKey("TYPE")) {
            LOGGER.log(Level.SEVERE, "Type not defined (line {0}). Skipping!", line);
            return;
        }

        String type = params.get("TYPE");

        // behave according to type of task/method
        switch (type) {
            case "sim":
                processSim(params);
                break;
            case "storm_risk":
                processStormRisk(params);
                break;
            case "foe":
                processFoE(params);
                break;
            case "assortment":
                processAssortment(params);
                break;
            default:
                LOGGER.log(Level.SEVERE, "Type ''{0}'' not supported yet. Skipping!", type);
                break;
        }

        // short pause between validated lines
        if (validateOnly) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Logger.getLogger( SimulationFileProcessor.class.getName()).
                        log(Level.SEVERE, null, ex);
            }
        }
    } // processLine

    /**
     * Process one line of the schedule file. Only schedule lines for assortment
     * allowed.
     *
     * @param params the parsed parameters of the line
     * 
     */
    private void processAssortment(HashMap<String, String> params) {

        ConnectionFactory cf = new ConnectionFactory();

        // open wpp
        ProjectData pd = new ProjectData();

        String wppFile= params.get("WPP_FILE");

        // check/open the wpp file
        if (wppFile != null && new File(wppFile).exists()) {
            pd.readFromFile(wppFile);
        } else {
            LOGGER.log(Level.SEVERE, "Can not open wpp file ''{0}''. Skipping!", wppFile);
            return;
        }

        // Every connection in this class is opened with the project's sourcetype plus one; keep
        // the same offset wherever a connection is built from ProjectData.
        Connection con = cf.openDBConnection(pd.sourcetype + 1,
                pd.source, pd.user, pd.pw, false,  true);
        if (con == null) {
            LOGGER.log(Level.SEVERE, "Can not open database connection ''{0}''. Skipping!", pd.source);
            return;
        }

        ProjectQueries pq = new ProjectQueries();
        pq.setConnection(con);

        // existing variants for the check of the base variant
        ArrayList<String> existingVariants = pq.getAllVariants();
        try {
            con.close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setConnection(new ConnectionParameters(pd.sourcetype + 1,
                pd.source, pd.user, pd.pw));

        String baseName = params.get("BASE_VAR");

        // check the base variant
        if (baseName != null && existingVariants.contains(baseName)) {
            baseName = baseName.trim();
        } else {
            LOGGER.log(Level.SEVERE, "Parameter BASE_VAR ''{0}'' invalid. Skipping!", baseName);
            closeConnections(con, sq);
            return;
        }

        // check/open the sorting parameters etc.
        String paramPath = params.get("SORT_FILE");
        // check/open the paramFile
        if (paramPath != null && !new File(paramPath).exists()) {
            LOGGER.log(Level.SEVERE, "Assortment parameter file " + " ''{0}'' does not exist. Skipping!", paramPath);
            closeConnections(con, sq);
            return;
        } 

        // OUT_PART is passed on as the stratum and falls back to -2 when absent.
        int outPart = bf.getParamInt(params, "OUT_PART", -2);

        // sort
        if (!validateOnly) {
            // In validate mode the file, connection and base variant are still checked, but
            // nothing is sorted.
            sortActualVariantParallel(sq, baseName, paramPath, 
                    outPart, params.containsKey("WITH_BARK"), 
                    params.containsKey("ROUND"), params.containsKey("HUBER"));
        }

        // close the stand queries; sq.close() leaves the connection to the caller
        closeConnections(con, sq);
    } // processAssortment

    /**
     * Process one line of the schedule file. Only schedule lines for FoE
     * allowed.
     *
     * @param params the parsed parameters of the line
     * 
     */
    private void processFoE(HashMap<String, String> params) {

        ConnectionFactory cf = new ConnectionFactory();

        // open wpp
        ProjectData pd = new ProjectData();

        String wppFile = params.get("WPP_FILE");

        // check/open the wpp file
        if (wppFile != null && new File(wppFile).exists()) {
            pd.readFromFile(wppFile);
        } else {
            LOGGER.log(Level.SEVERE, "Can not open wpp file ''{0}''. Skipping!", wppFile);
            return;
        }

        Connection con = cf.openDBConnection(pd.sourcetype + 1,
                pd.source, pd.user, pd.pw, false,  true);
        if (con == null){
            LOGGER.log(Level.SEVERE, "Can not open database connection ''{0}''. Skipping!", pd.source);
            return;
        }

        ProjectQueries pq = new ProjectQueries();
        pq.setConnection(con);

        // existing variants for the check of the base variant
        ArrayList<String> existingVariants = pq.getAllVariants();
        try {
            con.close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        String baseName = params.get("BASE_VAR");

        // check the base variant
        if (baseName != null && existingVariants.contains(baseName)) {
            baseName = baseName.trim();
        } else {
            LOGGER.log(Level.SEVERE, "Parameter BASE_VAR ''{0}'' invalid. Skipping!", baseName);
            return;
        }

        // LAYER_TYPE falls back to 2 when absent.
        int layerType = bf.getParamInt(params, "LAYER_TYPE", 2);

        // FoE of a variant (optionally updating the layer table) or of missing values
        if (params.containsKey("FOE")) {

            String foeType = params.get("FOE").trim();
            switch (foeType) {
                // UPDATE_LAYER is a presence flag; its value is ignored.
                case "variant":
                    // make an WPTask this will be executed in a separate Thread
                    task = new WriteFoETask(
                            "foe_task", layerType, params.containsKey("UPDATE_LAYER"),
                            baseName, new ConnectionParameters(pd.sourcetype + 1,
                            pd.source, pd.user, pd.pw), mdm, null);
                    break;
                // generate FoE's from missing values in varianttable
                case "missing":
                    // make an WPTask this will be executed in a separate Thread
                    task = new WriteMissingFoETask("foe_task", layerType,
                            new ConnectionParameters(pd.sourcetype + 1,
                            pd.source, pd.user, pd.pw), mdm, null);
                    break;
                default:
                    task = null;
                    LOGGER.log(Level.SEVERE, "Type FoE=''{0}'' invalid. Skipping!", foeType);
                    break;
            }

            // In validate mode the task is built but never started. It is kept in the field while
            // running so stop() can reach it.
            if (task != null && !validateOnly) {
                // start the task and wait
                task.start();
                try {
                    task. join();
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.SEVERE, null, ex);
                }
                task = null;
            }
        }
    } // processFOE

    /**
     * Process one line of the schedule file. Only schedule lines for stormrisk
     * allowed.
     *
     * @param params the parsed parameters of the line
     * 
     */
    private void processStormRisk(HashMap<String, String> params) {

        ConnectionFactory cf = new ConnectionFactory();

        // open wpp
        ProjectData pd = new ProjectData();

        String wppFile = params.get("WPP_FILE");

        // check/open the wpp file
        if (wppFile != null && new File(wppFile).exists()) {
            pd.readFromFile(wppFile);
        } else {
            LOGGER.log(Level.SEVERE, "Can not open wpp File ''{0}''. Skipping!", wppFile);
            return;
        }

        Connection con = cf.openDBConnection(pd.sourcetype + 1,
                pd.source, pd.user, pd.pw, false,  true);
        if (con == null){
            LOGGER.log(Level.SEVERE, "Can not open database connection ''{0}'' invalid. Skipping!", pd.source);
            return;
        }

        ProjectQueries pq = new ProjectQueries();
        pq.setConnection(con);

        // existing variants for the check of the base variant
        ArrayList<String> existingVariants = pq.getAllVariants();
        try {
            con.close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }

        String baseName = params.get("BASE_VAR");

        // check the base variant
        if (baseName != null && existingVariants.contains(baseName)) {
            // The name is checked as given and trimmed afterwards, as in the other task types.
            baseName = baseName.trim();
        } else {
            LOGGER.log(Level.SEVERE, "Parameter BASE_VAR ''{0}'' invalid. Skipping!", baseName);
            return;
        }

        // WindwurfRisikoVariante anhand des übergebenen Sturmszenarios
        if (params.containsKey("STORM_RISK")) {

            String riskType = params.get("STORM_RISK").trim();
            switch (riskType) {
                case "with_ws":
                    // Validation stops after the base-variant check; the task is only built in run
                    // mode.
                    if (!validateOnly) {
                        task = new StormRiskTask("risk_"+baseName, baseName, 
                                new ConnectionParameters(pd.sourcetype + 1,
                                pd.source, pd.user, pd.pw), mdm.getSpeciesDefMap());
                        task.start();
                        try {
                            task.join();
                        } catch (InterruptedException ex) {
                            LOGGER.log(Level.SEVERE, null, ex);
                        }
                        task = null;
                    }
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "Risk type STORM_RISK=''{0}'' invalid. Skipping!", riskType);
                    break;
            }
        }
    } // processStormRisk

    /**
     * Process one line of the schedule file. Only schedule lines for
     * simulations allowed.
     *
     * @param params the parsed parameters of the line
     * 
     */
    private void processSim(HashMap<String, String> params) {

        ConnectionFactory cf = new ConnectionFactory();

        // open wpp
        ProjectData pd = new ProjectData();

        String wppFile = params.get("WPP_FILE");

        // check/open the wpp file
        if (wppFile != null && new File(wppFile).exists()) {
            pd.readFromFile(wppFile);
        } else {
            LOGGER.log(Level.SEVERE, "Can not open wpp File ''{0}''. Skipping!", wppFile);
            return;
        }

        int time;
        boolean until = false;

        // YEARS takes precedence over UNTIL. With UNTIL the number is passed with until=true as
        // the year to simulate to. With neither key the time is 0.
        if (params.containsKey("YEARS")) {
            try {
                time = Integer.parseInt( params.get("YEARS"));
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.SEVERE, "Parameter YEARS ''{0}'' invalid. Skipping!", params.get("YEARS"));
                return;
            }

        } else if (params.containsKey("UNTIL")) {
            until = true;
            try {
                time = Integer.parseInt( params.get("UNTIL"));
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.SEVERE, "Parameter UNTIL ''{0}'' invalid. Skipping!", params.get("UNTIL"));
                return;
            }

        } else {
            time = 0;
        }
 
        boolean split5 = false;

        // check/open "split5"
        if (params.containsKey("SPLIT5")) {
            try {
                // parseBoolean yields true only for "true" in any letter case; any other value
                // gives false.
                split5 = Boolean.parseBoolean( params.get("SPLIT5"));
            } catch (NumberFormatException ex) {
                LOGGER.log(Level.SEVERE, "Parameter SPLIT5 ''{0}'' invalid. Skipping!", params.get("SPLIT5"));
                return;
            }

        }

        Connection con = cf.openDBConnection(pd.sourcetype + 1,
                pd.source, pd.user, pd.pw, false,  true);
        if (con == null) {
            LOGGER.log(Level.SEVERE, "Can not open database connection ''{0}'' invalid. Skipping!", pd.source);
            return;
        }

        ProjectQueries pq = new ProjectQueries();
        pq.setConnection(con);

        DefaultStandQueries sq = new DefaultStandQueries();
        sq.setConnection(new ConnectionParameters(pd.sourcetype + 1,
                pd.source, pd.user, pd.pw));
        sq.setSpeciesDefinitionMap(mdm.getSpeciesDefMap());

        // This list drives both the NEW_VAR and the BASE_VAR checks below.
        ArrayList<String> existingVariants = pq.getAllVariants();

        String newName = params.get("NEW_VAR");

        // check the new variant
        if (newName != null) {
            newName = newName.trim();

            // ggf. Variante mit dem Namen vorher löschen
            if (params.containsKey("DELETE_IF_EXISTS")) {
                if (existingVariants.contains(newName) && !validateOnly) {
                    if (pq.deleteVariant_CASCADE(newName)) {
                        existingVariants = pq.getAllVariants();
                    }
                }
            }
        }

        // Also reached with a null NEW_VAR; BatchFile decides whether that is accepted.
        if (!bf.checkVariantName(newName, existingVariants)) {
            LOGGER.log(Level.SEVERE, "Parameter NEW_VAR ''{0}'' invalid. Skipping!", newName);
            closeConnections(con, sq);
            return;
        }

        // check
        String baseName = params.get("BASE_VAR");

        // Validation does not run any simulation, so a base variant that an earlier line of the
        // same file would create is accepted here if BatchFile saw it as NEW_VAR before.
        if (validateOnly) {
            // in check mode base var may be created by an earlier line
            if (baseName == null || (!existingVariants.contains(baseName)
                    && !bf.isVariantSimulatedBefore( baseName))) {
                LOGGER.log(Level.SEVERE, "Parameter BASE_VAR ''{0}'' invalid.\n"
                        + "This variant does not exist and is never simulated before!", baseName);
                closeConnections(con, sq);
                return;
            }
        } else {
            // in run mode base var must exist
            if (baseName == null || !existingVariants.contains(baseName)) {
                LOGGER.log(Level.SEVERE, "Parameter BASE_VAR ''{0}'' invalid. Skipping!", baseName);
                closeConnections(con, sq);
                return;
            }
        }
        // baseName is non-null here: both branches above return on null.
        baseName = baseName.trim();

        // The height service name is taken from each line; a line without it passes null.
        thWebServiceName = params.get("TREEHEIGHT_SERVICE_CLIENT");

        // check/open "save_valuate"
        valuate = params.containsKey("SAVE_VALUATE");
        // check/open "save_indices"
        indices = params.containsKey("SAVE_INDICES");
        // check/open "save_foe"
        foe = params.containsKey("SAVE_FOE");;
        // check/open "save_exeguity"
        exiguity = params.containsKey("SAVE_EXIGUITY");
        // check/open "use_fix_out"
        boolean fixOut = params.containsKey("USE_FIX_OUT");

        // check/open "n_threads"
        nThreads = bf.getParamInt(params, "N_THREADS", nThreads);

        // check/open "max_buffer_size"
        bufferSize =  bf.getParamInt(params, "BUFFER_SIZE", bufferSize);

        // check/open "treatment_percentage"
        treatmentFactor =  bf.getParamDouble(params, "TREATMENT_PERCENTAGE", treatmentFactor);

        if (params.containsKey("SIM")) {

            String simType = params.get("SIM").trim();

            switch (simType) {
                // Standardsimulation
                case "std":
                    // check/open "standard_treatment_database", used by the standard simulation
                    if (params.containsKey("STD_TREATMENT_DATABASE")
                            && (params.get("STD_TREATMENT_DATABASE") != null
                                    && params.get("STD_TREATMENT_DATABASE").length() > 0)) {
                        // The treatment database and county are fields too; an empty or missing
                        // value keeps whatever an earlier line set, or the constructor default.
                        stdTreatmentDb = params.get("STD_TREATMENT_DATABASE"); 
                    }

                    // check/open "standard_treatment_county", used by the standard simulation
                    if (params.containsKey("STD_TREATMENT_COUNTY")
                            && (params.get("STD_TREATMENT_COUNTY") != null
                            && params.get("STD_TREATMENT_COUNTY").length() > 0)) {
                        stdCounty = params.get("STD_TREATMENT_COUNTY");
                    }
                    simVariantWithStd(sq, pq, newName, baseName, time, until, split5);
                    break;

                // Simulation aller Stands der Basisvariante mit global übergebenen Parametern
                case "param_file":

                    String paramPath = params.get("PARAM_FILE");

                    // check/open the paramFile
                    if (paramPath != null && !new File(paramPath).exists()) {
                        LOGGER.log(Level.SEVERE, "Parameter file ''{0}'' does not exist. Skipping!", paramPath);
                        break;
                    }

                    simVariantParams(sq, pq, paramPath, newName, baseName, time, until, fixOut, split5);
                    
                    break;

                // Simulation aller Stands der Basisvariante, Parameter je nach Treatmentgroup
                case "meta":
                    simVariantWithParamsByTreatmentGroup(sq, pq, newName, baseName, time, until, fixOut, split5);
                    break;
                default:
                    LOGGER.log(Level.SEVERE, "Simulationtype SIM=''{0}'' invalid. Skipping!", simType);
                    break;
            } // switch simType
        } // if simulation

        // Both the project connection and the stand queries' connection are closed, even when the
        // SIM type was invalid or missing.
        closeConnections(con, sq);
    } // processSim

    private void closeConnections(Connection con, DefaultStandQueries sq) {
        try {
            con.close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        try {
            sq.getConnection().close();
        } catch (SQLException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Controls the processing of forest stands with the use of a global
     * definition file
     *
     * @param sq the StandQueries object
     * @param pq the ProjectQueries object
     * @param paramPath the path of the parameterfile
     * @param newName the name of the resulting variant
     * @param baseName the name of the basisvariant
     * @param years the years to simulate
     * @param until the flag whether to simulate until year
     */
    private void simVariantParams(DefaultStandQueries sq, ProjectQueries pq,
            String paramPath, String newName, String baseName, int years, boolean until,
            boolean fixout, boolean split5) {
        // in case it is a check exit now
        if (validateOnly) {
            return;
        }

        String parampath = paramPath;
        if (paramPath == null) {
            // This text is used only in the node description; the simulation still gets null
            // parameters.
            parampath = "ohne zusätzliche Parameter";
        }
                
        // create the needed tables for stands and trees
        sq.makeTableStands(newName);
        sq.makeTableTrees(newName);
        
        if (indices) {
            sq.makeTableAddIndices(newName);
        }
        
        if (foe) {
            sq.makeTableFoE(newName);
        }
        
        // add a node to the project node tree
        
        pq.addNode(newName, baseName, pq.getNodeOrder(baseName) + 1, 1, 
            years + " Jahre, Parameter: " + parampath + ", gestartet: " 
            + new Date(System.currentTimeMillis()).toString());

        //start the parallel simulation
        SimulationParameters smp = null;
        if (paramPath != null) {
            smp = new SimulationParameters(parampath);
        }
        
        // This mode uses a fixed buffer size of 20 instead of bufferSize.
        mts = new MultiThreadStandSimulation(20);
        // Thread counts from 1 to 99 are applied here, while the std and meta modes accept only 1
        // to 39. Outside the range the simulation keeps its own default.
        if (nThreads > 0 && nThreads < 100) {
            mts.setNThreads(nThreads);
        }
        mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"), 
                WPProperties.getValueInt("web.timeout"));
        
        mts.setUntil(until);
        mts.setFixOut(fixout);
        mts.setValuate(valuate);
        mts.setSaveIndices(indices);
        mts.setSaveFoE(foe);
        mts.setSaveExeguity(exiguity);
        mts.setSplit5(split5);
        mts.setParameters(pq.getAllIds(baseName), baseName, newName, smp,
                sq, sq, years, programpath, treatmentFactor);
        mts.start();

        try {
            mts.join();
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "SWAP", e);
        }
        mts = null;
    } //simVariantParams

    /**
     * Controls the processing of a single stand by using the standard
     * parameters
     *
     * @param sq the StandQueries object
     * @param pq the ProjectQueries object
     * @param newName the name of the resulting variant
     * @param baseName the name of the basisvariant
     * @param years the years to simulate
     * @param until the flag whether to simulate until year
     */
    private void simVariantWithStd(DefaultStandQueries sq, ProjectQueries pq, String newName, String baseName, int years, boolean until, boolean split5) {
        // in case it is a check exit now
        if (validateOnly) {
            return;
        }

        mts = new MultiThreadStandSimulation(bufferSize);

        //Setzte StandardTreatment Parameter Database
        if (!mts.activateStdSimulation(stdTreatmentDb, stdCounty)) {
            return;
        }

        // create the needed tables for stands and trees
        sq.makeTableStands(newName);
        sq.makeTableTrees(newName);

        if (indices) {
            sq.makeTableAddIndices(newName);
        }
        
        if (foe) {
            sq.makeTableFoE(newName);
        }
        
        // add a node to the project node tree
        
        pq.addNode(newName, baseName, pq.getNodeOrder(baseName) + 1, 1, 
            years + " Jahre, Standard (" + stdCounty + ")" 
                + new Date(System.currentTimeMillis()).toString());

        //start the parallel simulation
        
        mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"), 
                WPProperties.getValueInt("web.timeout"));

        mts.setValuate(valuate);
        mts.setSaveIndices(indices);
        mts.setSaveFoE(foe);

        // Only 1 to 39 threads are applied; other values leave the simulation's default.
        if (nThreads > 0 && nThreads < 40) {
            mts.setNThreads(nThreads);
        }
        
        mts.setUntil(until);
        mts.setSplit5(split5);
        mts.setSaveExeguity(exiguity);
        mts.setParameters(pq.getAllIds(baseName), baseName, newName, null, 
                sq, sq, years, programpath, treatmentFactor);

        mts.start();
        try {
            mts.join();
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, null, e);
        }
        mts = null;
    }

        /**
     * controls the processing of stands from the stands database depending
     * on treatmentgroup, needs table "treatmentgroups" in projectdb
     *
     * @param sq the StandQueries object
     * @param pq the ProjectQueries object
     * @param newName the name of the resulting variant
     * @param baseName the name of the basisvariant
     * @param years the years to simulate
     * @param until the flag whether to simulate until year
     * @param fixout  whether to use fix out
     */
    public void simVariantWithParamsByTreatmentGroup(DefaultStandQueries sq,
            ProjectQueries pq, String newName, String baseName, int years, boolean until, 
            boolean fixout, boolean split5) {
        // do not do anything if someone only wanted to validate
        if (validateOnly) {
            return;
        }

        // A stop() that arrived before the treatment-group run returns at once; a stop() arriving
        // while groups are processed is seen between groups.
        if (stopSim) {
            return;
        }
                
        BasicQueries bq = new BasicQueries(pq.getConnection());
                
        // does the treatmentgroups table exist
        if (bq.existsTable("treatmentgroups")) {
                    
            // then get the list of treatmentgroups from that table and store
            // to groups
            ArrayList<Object> tr_groups = bq.getDiffObs("treatmentgroups", "treatment_group");

            if (tr_groups.size() > 0 ) {
                        
                // create the needed tables for stands and trees
                sq.makeTableStands(newName);
                sq.makeTableTrees(newName);

                if (indices) {
                    sq.makeTableAddIndices(newName);
                }
                
                if (foe) {
                    sq.makeTableFoE(newName);
                }
                        
                String groupdesc = "Parameter je nach TreatmentGroup, ";

                 // add a node to the project node tree
                pq.addNode(newName, baseName, pq.getNodeOrder(baseName) + 1, 1, 
                    years + " Jahre, " + groupdesc 
                        + new Date(System.currentTimeMillis()).toString());
                        
                // loop with changing treatmentgroups and simulating
                for (Object tr_group : tr_groups) {
                    // A stop between groups returns at once. Tables and the project node created
                    // above stay in place with only the groups finished so far.
                    if (stopSim) {
                        return;
                    }
                    // The treatment_group values must come back as Integer, or this cast throws.
                    int group = (int) tr_group;
                    ArrayList<Integer> ids_by_group
                            = pq.getAllIdsByTreatmentGroup(group, baseName);

                    // no ids for this group; proceed with next
                    if ( ids_by_group.isEmpty() ) {
                        continue;
                    }

                    // get the treatment file name of this group
                    String treatmentfile = pq.getTreatmentFileNameByGroup(group);

                    // store to data structure
                    SimulationParameters group_param = 
                            new SimulationParameters(treatmentfile);

                    //start the parallel simulation for that set of polygons
                    mts = new MultiThreadStandSimulation(bufferSize);

                    // initialize
                    mts.setUseWebServices(thWebServiceName, WPProperties.getValueInt("web.numberretries"), 
                            WPProperties.getValueInt("web.timeout"));
                            
                    mts.setValuate(valuate);
                    mts.setSaveIndices(indices);
                    mts.setSaveFoE(foe);
                    
                    if (nThreads > 0 && nThreads < 40) {
                        mts.setNThreads(nThreads);
                    }
                    
                    mts.setUntil(until);
                    mts.setSplit5(split5);
                    mts.setFixOut(fixout);
                    mts.setSaveExeguity(exiguity);
                    mts.setParameters(ids_by_group, baseName, 
                            newName, group_param, sq, sq, years, 
                            programpath, treatmentFactor);
                   
                    mts.start();
                    try {
                        mts.join();
                    } catch (InterruptedException e) {
                        LOGGER.log(Level.SEVERE, null, e);
                    }
                    mts = null;
                } // for
            } // if
        } // if
    } // simVariantWithParamsByTreatmentGroup

    /**
     * Controls the assortment of all stands contained in the actual variant.
     *
     * @param sq the StandQueries object
     * @param variantName actual variant
     * @param file the path to the parameterfile
     * @param stratum the geogical stratum
     * @param bark true if the sorting shall refer to bark
     */
    public void sortActualVariantParallel(DefaultStandQueries sq, 
            String variantName, String file, int stratum, boolean bark, boolean round, boolean huber) {

        // Sorting runs only for an existing file. The sorter is kept in the field so stop() can
        // force it to end.
        if (file != null && new File(file).exists()) {
            vs = new VariantSorter();
            vs.sortAllStands(mdm.getSpeciesDefMap(), sq.getConnectionParameters(), 
                    file, variantName, stratum, bark, round, huber);

            try {
                vs.join();
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        }
        // Cleared in every case so a later stop() does not act on a finished sorter.
        vs = null;
        System.gc();
    }
} // public class SimulationFileProcessor
