package Simulation;

import Database.BasicQueries;
import Database.StandQueries;
import Database.StandWriterSQLTXT;

import RenveDor.IDServer;
import RenveDor.SimClient;

import Helpers.CrownProjection;
import Helpers.HeightProfile;
import Helpers.LeafArea;
import Helpers.StandHelper;
import Helpers.StandRow;
import Helpers.Yieldtable;

import Simulation.treatment.std.StandardTreatment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import treegross.base.Corners;
import treegross.base.Stand;

/**
 * implements paralleled stand simulation: <code>nthreads</code> threads are started to work on the list of plot
 * ids, <code>buffer1</code> and  <code>buffer2</code> are used to buffer simulated stands while other
 * stands are simulated and to avoid concurrent database write
 *
 */
public class MultiThreadStandSimulation extends Thread {

  /**
   * number of simulation threads used
   */
  private int nthreads = 2;
  /**
   * array of simulationthreads
   */
  private SimulationThread threads[];
  /**
   * list of ids to simulate
   */
  private ArrayList<Integer> ids;
  /**
   * source table to read stand data
   */
  private String source;
  /**
   * target table to write simulation results
   */
  private String target;
  /**
   * treatment parameters
   */
  private SimulationParameters smp;
  /**
   * flag = true: simulate from <code>source</code> up to target year
   */
  private boolean until = false;
  /**
   * flag = true: use 5 year intervals
   */
  private boolean split5 = false;
  /**
   * flag = true: do not allow single trees to grow outside current plot border
   */
  private boolean fixout = false;
  /**
   * flag = true: automatic treatment using meta information read for each stand
   */
  private boolean ried = false;
  /**
   * contains the id, treatment parameters and ruleset for one stand
   */
  private HashMap<Integer, MetaInfoAutoTreatment> ried_stand_info;
  private StandQueries sq_read;
  private StandQueries sq_write;
  private boolean paramsset = false;
  private int years = 5;
  private double treatmentFactor = 1.0;
  /**
   * program install path (to access model vector file)
   */
  private String progpath;

  /**
   * buffered stands
   */
  private Stand[] buffer1, buffer2;
  private PreparedStandData[] buffer_b_1, buffer_b_2;
  /**
   * position in buffer
   */
  private int bufferplace = 0;
  /**
   * already simulated stands
   */
  private int ndone = 0;
  /**
   * size of buffers
   */
  private int buffersize;
  /**
   * buffer in use at the moment (1 or 2)
   */
  private int usebuffer = 1;
  private int ntotal, idcounter;
  private double percentagedone, percentageb1, percentageb2;
  private boolean valuate = false;
  private IDServer idserver;
  private SimClient idclient;
  private boolean useserverclient = false;
  private boolean nomoreids = false;

  /**
   * flag = true: simulate mortality
   */
  private boolean mort_a = false;
  /**
   * flag = true: save indices to db
   */
  private boolean indices = false;
  /**
   * flag = true: create inventory rows from height profile
   */
  private boolean foe = false;
  /**
   * flag = true: calculate exeguity and parallel distance index
   */
  private boolean exeguity = false;
  private String thWebServiceName = null;
  private int wsNTries = 5;
  private int wsTimeoutMs = 240000;
  private StandardTreatment stdType = null;
  private boolean mort_ck_active = false;
  private double[][] cc_matrix = null;
  private static final Logger LOGGER = Logger.getLogger(MultiThreadStandSimulation.class.getName());

  private boolean shuffleIdList = true;

  /**
   * sets the buffer size, number of threads defaults to the number of available processors
   */
  public MultiThreadStandSimulation(int buffersize) {
    this.buffersize = buffersize;
    nthreads = Runtime.getRuntime().availableProcessors();
    LOGGER.log(Level.INFO, "n sim threads default: {0}", nthreads);
    stdType = null;
  }

  /**
   * does nothing but setting parameters
   *
   * @param ids         list of ids to simulate
   * @param source      source table to read stand data
   * @param target      target table to write simulation results
   * @param smp         treatment parameters
   * @param sq_read     database connection to read stand data connection
   * @param sq_write    database connectionto write simulation results
   * @param years       interval
   * @param progpath    program install path (to access model vector file)
   * @param buffersize  size of stand buffers
   * @param treatmentFactor  treatment factor
   */
  public MultiThreadStandSimulation(ArrayList<Integer> ids, String source, String target,
      SimulationParameters smp, StandQueries sq_read, StandQueries sq_write, int years,
      String progpath, int buffersize, double treatmentFactor) {
    nthreads = Runtime.getRuntime().availableProcessors();
    LOGGER.log(Level.INFO, "n sim threads default: {0}", nthreads);
    setParameters(ids, source, target, smp, sq_read, sq_write, years, progpath, treatmentFactor);
    this.buffersize = buffersize;
    stdType = null;
  }

  /**
   * sets web service name to use for stand treatments
   *
   * @param thWebServiceName name of stand treatment web service
   * @param nTries max. count if web service is not available
   * @param timeOutMs timeout in ms for a single call
   */
  public void setUseWebServices(String thWebServiceName, int nTries, int timeOutMs) {
    this.thWebServiceName = thWebServiceName;
    wsNTries = nTries;
    // At least one attempt is always made.
    if (wsNTries < 1) {
      wsNTries = 1;
    }
    wsTimeoutMs = timeOutMs;
  }

  public boolean activateStdSimulation(String csvPath, String county) {
    if (county != null) {
      stdType = new StandardTreatment(csvPath, county);
    } else {
      stdType = new StandardTreatment(csvPath);
    }
    return stdType.isDefined();
  }

  /**
   * (de)activates shuffling of id list before start simulation
   *
   * @param s true = shuffle idList
   */
  public void setShuffleIdList(boolean s) {
    this.shuffleIdList = s;
  }

  public void setValuate(boolean val) {
    this.valuate = val;
  }

  /**
   * sets save indices to db flag
   *
   * @param aflag true: indices are calculated and saved to db
   */
  public void setSaveIndices(boolean aflag) {
    indices = aflag;
  }

  /**
   * sets flag for creating inventory rows from height profile
   *
   * @param aflag true: rows are created and saved with the stand
   */
  public void setSaveFoE(boolean aflag) {
    foe = aflag;
  }

  /**
   * sets save exeguity flag
   *
   * @param aflag true: values will be calculated and saved to db
   */
  public void setSaveExeguity(boolean aflag) {
    exeguity = aflag;
  }

  /**
   * reads the coefficient matrix for mortality calculation by climate character model
   *
   * @param path path to text file containing the matrix
   * @param matrix matrix to be filled
   */
  private void readMatrix(String path, double[][] matrix) {
    String line;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path)));) {
      // The file must hold at least 100 lines, each with at least 140 values separated by ';'. The
      // matrix must be at least 100 x 140.
      for (int i = 0; i < 100; i++) {
        line = in.readLine();
        String[] split = line.split(";");
        for (int j = 0; j < 140; j++) {
          matrix[i][j] = Double.parseDouble(split[j]);
        }
      }
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "WPEngine", e);
      throw new IllegalStateException("mortality matrix could not be read: " + path, e);
    }
  }

  /**
   * corrects water class on terrestrial ecosystems
   *
   * @param wold water class, original value
   * @param kwb climatic water balance
   * @param nfk field capacity
   * @return corrected water class
   */
  private int correctWaterOnTerrStands(int wold, int kwb, int nfk) {
    int w = wold, n;
    // Water classes 2, 5, 7 and 46 are kept. Any other class is replaced by a class chosen from
    // kwb + nfk, and all bounds are strict. Example: kwb -20 and nfk 80 give 60, which is class 1.
    // A sum of exactly 120 also gives 1, and a sum of -65 or less gives 9.
    if (wold != 2 && wold != 7 && wold != 5 && wold != 46) { // overwrite water class
      n = kwb + nfk;
      if (n > 120) {
        return 2;
      }
      if (n > 30) {
        return 1;
      }
      if (n > -10) {
        return 3;
      }
      if (n > -65) {
        return 4;
      }
      return 9;
    }
    return w;
  }

  /**
   * fill <code>ried_stand_info</code> with meta information (<code>MetaInfoAutoTreatment</code>)
   * for each stand to be simulated
   *
   * @param flag true: prepare simulation according to treatments and rulesets read from db
   * @param gw_szenario groundwater change szenario
   * @param mort_cc_active true: simulate mortality due to climate change
   * @param klima_szenario climate change szenario
   * @return false when the meta information can't be read, so the simulation must not start
   */
  public boolean setRied(boolean flag, String gw_szenario, boolean mort_cc_active, String klima_szenario) {
    // When the flag is false, the method returns at once and any map from an earlier call is left
    // in place. This uses sq_read and progpath, so setParameters must be called first.
    this.ried = flag;
    if (!ried) {
      return true;
    }

    String szenario = gw_szenario;
    String klimaszenario = klima_szenario;

    long time = System.currentTimeMillis();
    System.out.println("preparing auto treatment for szenario " + szenario
        + "...");

    this.mort_ck_active = mort_cc_active;
    if (mort_cc_active) {
      System.out.println("\treading damage matrix...");

      String fs = System.getProperty("file.separator");
      String matrix_p = progpath + fs + "ModellData" + fs + "mkmatrix.txt";
      cc_matrix = new double[100][140];
      readMatrix(matrix_p, cc_matrix);

      System.out.println("\t" + "done");
    }

    System.out.println("\t" + "performing database queries...");
    ried_stand_info = new HashMap<>();
    // Column names are built from the scenario strings, so every scenario needs matching kwb_,
    // wasser_, mkd_ and ruleset columns. The LEFT JOINs keep sites that have no conservation or
    // ruleset row.
    String sql = "SELECT site.id, nfk140, kwb_" + klimaszenario + ", wasser_" + szenario +
        ", trophie, tr_albert, wet, boden_id, natsch, ps, moench_bhd, min_std, min_hab_baum, erhalt_alt, gwst_51, " + szenario +
        ", bg_gwd, gwst_gwd_ref, mkd_" + szenario + " FROM site LEFT JOIN natural_conservation " +
        "ON site.id=natural_conservation.id LEFT JOIN rulesets ON site.id=rulesets.id ORDER BY site.id";

    try (Statement stmt = this.sq_read.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery(sql);) {
      while (rs.next()) {
        int min_n_h = 0;
        int nc_type = 0;
        int nc_wet = -1;
        boolean ps = false;
        boolean mb = false;
        String protect_old_growth = null;
        boolean min_std = false;
        int id = rs.getInt("id");
        int water = rs.getInt("wasser_" + szenario);
        int nfk140 = rs.getInt("nfk140");
        int kwb_grass = rs.getInt("kwb_" + klimaszenario);
        int trophie = rs.getInt("trophie");
        int trophie_albert = rs.getInt("tr_albert");
        int regelset = rs.getInt(szenario);
        int gwst_51 = rs.getInt("gwst_51");
        int soil_id = rs.getInt("boden_id");
        String wet_nc_s = rs.getString("wet");
        boolean natschutz = rs.getBoolean("natsch");
        int gwst_ref = rs.getInt("gwst_gwd_ref");
        String bg_gwd = rs.getString("bg_gwd").trim();
        double grub_dens = rs.getDouble("mkd_" + szenario);

        // Conservation values are read only for protected sites. Other sites keep nc_type 0,
        // nc_wet -1 and no habitat trees.
        if (natschutz) {
          nc_type = 1;
          ps = rs.getBoolean("ps");
          if (ps) {
            nc_type = 2;
          }
          min_std = rs.getBoolean("min_std");
          mb = rs.getBoolean("moench_bhd");
          // 0: no protection, 1: average age max. 140 years, 2: oak or
          // beech dominated
          protect_old_growth = rs.getString("erhalt_alt");
          // The habitat tree count is read only when a wet habitat id is given. The id text must
          // parse as an integer.
          if (wet_nc_s != null && wet_nc_s.trim().length() > 0) {
            // id of wet habitats
            nc_wet = Integer.parseInt(wet_nc_s);
            // number of habitat trees per ha
            min_n_h = rs.getInt("min_hab_baum");
          }
        }

        // correct water class on terrestrial stands
        int waterc = correctWaterOnTerrStands(water, kwb_grass, nfk140);

        ried_stand_info.put(id, new MetaInfoAutoTreatment(trophie, trophie_albert, waterc,
            regelset, nc_wet, ps, mb, min_std, nc_type, min_n_h, protect_old_growth,
            gwst_51, soil_id, grub_dens, bg_gwd, gwst_ref, nfk140));
      }
    } catch (SQLException e) {
      LOGGER.log(Level.SEVERE, "WPEngine", e);
      return false;
    }

    System.out.println("\t" + "done");
    time = System.currentTimeMillis() - time;
    System.out.println("done after " + time + " ms");
    return true;
  }

  /**
   * sets parameter split5
   *
   * @param flag true: simulate interval in 5 year steps
   */
  public void setSplit5(boolean flag) {
    this.split5 = flag;
  }

  /**
   * return the FLAG for simulation in 5 year steps
   *
   * @return true: simulate in 5 year steps
   */
  public boolean getSplit5() {
    return this.split5;
  }

  /**
   * sets parameter until
   *
   * @param flag true: simulate until <code>source</code> year
   */
  public void setUntil(boolean flag) {
    this.until = flag;
  }

  /**
   * get flag for until = simulate until specified year
   *
   * @return true: simulate until year
   */
  public boolean getUntil() {
    return this.until;
  }

  /**
   * sets parameter fixout
   *
   * @param flag true: do not allow single trees to grow outside current stand border
   */
  public void setFixOut(boolean flag) {
    fixout = flag;
  }

  /**
   * get flag for fixout, do not allow single trees to grow outside current stand border
   *
   * @return return flag
   */
  public boolean getFixout() {
    return this.fixout;
  }

  /**
   * sets parameter mortA
   *
   * @param aflag true: simulate mortality by anumbei model
   */
  public void setMortA(boolean aflag) {
    mort_a = aflag;
  }

  /**
   * get flag for mortality simulation
   *
   * @return return flag: true: simulate mortality by anumbei model
   */
  public boolean getMortA() {
    return this.mort_a;
  }

  public void setDistributetSimulation(boolean aflag, String host, int port) {
    useserverclient = aflag;
    if (aflag) {
      idclient = new SimClient(host, port);
    }
  }

  public void startIDServer(int port, ArrayList<Integer> ids) {
    idserver = new IDServer(port, ids, true);
    idserver.start();
  }

  /**
   * sets all svariables needed for simulation
   *
   * @param ids        list of ids to simulate
   * @param source     source table to read stand data
   * @param target     target table to write simulation results
   * @param smp        treatment parameters
   * @param sq_read    database connection to read stand data connection
   * @param sq_write   database connectionto write simulation results
   * @param years      interval
   * @param progpath   program install path (to access model vector file)
   */
  public final void setParameters(ArrayList<Integer> ids, String source, String target,
      SimulationParameters smp, StandQueries sq_read, StandQueries sq_write, int years,
      String progpath, double treatmentFactor) {
    this.ids = ids;
    this.source = source;
    this.target = target;
    this.smp = smp;
    this.sq_read = sq_read;
    this.sq_write = sq_write;
    this.years = years;
    paramsset = true;
    this.progpath = progpath;
    // These buffers use buffersize as it is when this method runs. In the second constructor that
    // field is set only afterwards, and simulateParallel reallocates the buffers anyway.
    buffer1 = new Stand[buffersize];
    buffer2 = new Stand[buffersize];
    buffer_b_1 = new PreparedStandData[buffersize];
    buffer_b_2 = new PreparedStandData[buffersize];
    bufferplace = 0;
    this.treatmentFactor = treatmentFactor;
  }

  /**
   * sets number of threads
   *
   * @param n number of threads
   */
  public void setNThreads(int n) {
    this.nthreads = n;
  }

  /**
   * Returns the number of threads, which is used for the simulation.
   *
   * @return number of threads
   */
  public int getNThreads() {
    return nthreads;
  }

  /**
   * Return the size of the buffer for simulated stands.
   *
   * @return number of stands
   */
  public int getBuffersize() {
    return this.buffersize;
  }

  /**
   * Sets the size of the buffer for simulated stands. Method should be called before the simulation
   * starts because it is not synchronized
   *
   * @param size number of stands for each buffer
   */
  public void setBuffersize(int size) {
    this.buffersize = size;
  }

  /**
   * get progress (value between 0 and 1) for writing, both buffers and simulation
   *
   * @return double[0] = write progress double[1] = fill buffer1 progress double[2] = fill
   *         buffer2 progress double[3] = simulation progress
   */
  public double[] getStatus() {
    double[] result = new double[4];
    result[0] = this.percentagedone;
    result[1] = this.percentageb1;
    result[2] = this.percentageb2;
    // Share of stands handed to writers plus those waiting in the current buffer. ntotal is set
    // only when a run starts.
    result[3] = (double) (this.ndone + this.bufferplace) / this.ntotal;
    return result;
  }

  private long dbwaittime;

  public long getDBWaitTime() {
    return dbwaittime;
  }

  /**
   * calls simulateParallel() and releases all resources afterwards
   */
  @Override
  public void run() {
    simulateParallel();
    releaseAllRessources();
  }

  public void forceStop() {
    if (this.threads != null && this.threads.length > 0) {
      for (SimulationThread thread : this.threads) {
        // Only sets a flag in each thread. Threads end after their current stand, and buffered
        // stands are still written.
        thread.stopNow();
      }
    }
  }

  public void releaseAllRessources() {
    LOGGER.log(Level.INFO, "MultiThreadStandSimulation (''{0}'') releasing all ressources...", this.target);
    // After this, setParameters must be called again before another run.
    this.ids = null;
    this.smp = null;
    this.sq_read = null;
    this.sq_write = null;
    this.stdType = null;
  }

  /**
   * creates and run threads for simulation {@link SimulationThread}, write buffered stands to db by
   * buffer threads {@link WriteBufferThread}
   */
  private void simulateParallel() {
    if (ids.isEmpty()) {
      LOGGER.log(Level.INFO, "Parallel simulation NOT started. id list is empty.)");
      return;
    }

    if (shuffleIdList) {
      long t = System.currentTimeMillis();
      for (int i = 0; i < 3; i++) {
        Collections.shuffle(ids, new Random());
      }
      t = System.currentTimeMillis() - t;
      LOGGER.log(Level.INFO, "Parallel simulation: id order randomnized [{0}ms].)", t);
    }

    // Connection types 1, 5 and 6 allow only one connection, so one simulation thread is used.
    if ((sq_read.getConnectionParameters().type == 1) ||
        (sq_read.getConnectionParameters().type == 5) ||
        (sq_read.getConnectionParameters().type == 6)) {
      this.nthreads = 1;
      LOGGER.log(Level.INFO,
          "Number of simulation threads reduced to one due to usage of single-connection database connection.",
          new Object[]{nthreads, ids.size()});
    }

    LOGGER.log(Level.INFO, "Starting parallel simulation ({0} threads, {1} stands)",
        new Object[]{nthreads, ids.size()});

    if (stdType != null && !stdType.isDefined()) {
      System.err.println("Standard treatment not found! Simulation stopped");
      return;
    }

    nomoreids = false;
    idcounter = -1;
    percentagedone = 0;
    percentageb1 = 0;
    percentageb2 = 0;
    ntotal = ids.size();
    // Buffers are reallocated with the current buffersize before every run. A setBuffersize call
    // made after setParameters therefore still applies.
    buffer1 = new Stand[buffersize];
    buffer2 = new Stand[buffersize];
    buffer_b_1 = new PreparedStandData[buffersize];
    buffer_b_2 = new PreparedStandData[buffersize];
    bufferplace = 0;
    ndone = 0;
    usebuffer = 1;
    dbwaittime = 0;
    if (paramsset) {
      // With fewer ids than threads, the thread count becomes the number of ids.
      if (ids.size() < nthreads) {
        nthreads = ids.size();
        LOGGER.log(Level.INFO, "used threads: {0}", nthreads);
      }

      int[] ports = new int[nthreads];
      // The R processes need one free port per simulation thread. The search counts up from 4000
      // and keeps each port where a ServerSocket could be opened. Without ried and mort_a every
      // port stays 0.
      if (ried && mort_a) {
        int port; // port number
        int maxPort = 65536;
        int portfound = 0;
        for (port = 4000; port < maxPort && portfound < nthreads; port++) {
          try {
            new ServerSocket(port).close();
            ports[portfound] = port;
            LOGGER.log(Level.INFO, "port found: {0}", port);
            portfound++;
          } catch (IOException e) {
          }
        }
      }

      threads = new SimulationThread[nthreads];
      // clone database connection only if more than one simulation thread is used
      boolean cloneConnection = (nthreads > 1);
      for (int i = 0; i < nthreads; i++) {
        threads[i] = new SimulationThread(source, smp, sq_read, years, progpath, until, fixout,
            ports[i], exeguity, cloneConnection);
        threads[i].start();
      }

      try {
        // All simulation threads are joined first. The last of them flushes the final buffer, so
        // only the last writer can still be running afterwards.
        for (int i = 0; i < nthreads; i++) {
          threads[i].join();
        }
        if (wbt != null && wbt.isAlive()) {
          wbt.join();
        }
        // stands buffered before the id server ran out of ids (distributed run) are written now
        if (bufferplace > 0) {
          wbt = new WriteBufferThread(usebuffer == 1 ? buffer1 : buffer2, usebuffer == 1 ? buffer_b_1 : buffer_b_2,
              bufferplace, sq_write, usebuffer, ndone, this.valuate, this.indices);
          wbt.start();
          wbt.join();
          ndone += bufferplace;
          bufferplace = 0;
        }
      } catch (InterruptedException e) {
        LOGGER.log(Level.SEVERE, "WPEngine", e);
      }
    }

    // In distributed mode a client without its own id server loads the SQL text files that the
    // writer produced, then deletes them. sq_write must be a StandWriterSQLTXT here, and it is
    // closed before the files are read.
    if (useserverclient) {
      idclient.sendSimDone();
      // without an id server this instance writes the stands to db
      if (idserver == null) {
        BasicQueries bq = new BasicQueries();
        bq.setConnection(sq_read.getConnection());
        sq_write.close();
        StandWriterSQLTXT writer = (StandWriterSQLTXT) sq_write;
        try {
          LOGGER.log(Level.INFO, "updating tables in db...");
          bq.execLargeSQL(writer.getPath_ST());
          bq.execLargeSQL(writer.getPath_TR());
          File f = new File(writer.getPath_ST());
          f.delete();
          f = new File(writer.getPath_TR());
          f.delete();
          LOGGER.log(Level.INFO, "updating tables in db done.");
        } catch (IOException | SQLException e) {
          LOGGER.log(Level.SEVERE, "WPEngine", e);
        }
      }
      idclient.sendUpdateDone();
      try {
        idclient.finalize();
      } catch (Throwable ex) {
        LOGGER.log(Level.SEVERE, "WPEngine", ex);
      }
      percentagedone = 1;
    }

    // The instance that runs the id server waits for all clients before it shuts the server down.
    if (idserver != null) {
      idserver.waitForClients();
      try {
        idserver.finalize();
      } catch (Throwable ex) {
        LOGGER.log(Level.SEVERE, "WPEngine", ex);
      }
      idserver = null;
    }
    threads = null;
    System.gc();
  }

  /**
   * thread-safe, if there are remaining stands next id is returned else -1 next id fron stand list
   * or -1, if no further (next) stand exists
   *
   * @return id of next stand to simulate
   */
  private synchronized int getNextID() {
    int result;
    if (useserverclient) {
      result = idclient.getNextIDFromServer();
    } else {
      // idcounter starts at -1, so the first call returns ids.get(0). Every call after the list
      // ends returns -1, and so does every call while the server has no more ids.
      idcounter++;
      if (idcounter >= 0 && idcounter < ntotal) {
        result = ids.get(idcounter);
      } else {
        result = -1;
      }
    }
    if (result == -1) {
      nomoreids = true;
    }
    return result;
  }

  /**
   * thread-safe, adds one stand to current buffer if buffer is full or simulation is finished new
   * write buffer thread {@link WriteBufferThread} is started with full buffer
   *
   * @param stand stand to add to buffer
   * @param psd prepared stand data
   */
  private synchronized void addStandToBuffer(Stand stand, PreparedStandData psd) {
    if (usebuffer == 1) {
      buffer1[bufferplace] = stand;
      buffer_b_1[bufferplace] = psd;
      bufferplace++;
      percentageb1 = ((double) bufferplace / buffersize);
    } else {
      buffer2[bufferplace] = stand;
      buffer_b_2[bufferplace] = psd;
      bufferplace++;
      percentageb2 = ((double) bufferplace / buffersize);
    }
    // A buffer is handed to a writer when it is full, when every stand has been handed over, or
    // once getNextID has returned -1. Example with buffersize 50 and ntotal 120: writes of 50, 50
    // and 20 stands. The nomoreids test flushes the buffer once a thread got no more ids, as can
    // happen with ids from a server before the counts reach ntotal; stands buffered before that
    // are written by simulateParallel when the threads have ended.
    if (bufferplace == buffersize || bufferplace >= ntotal
        || (ndone + bufferplace) >= ntotal || nomoreids) {
      // Only one WriteBufferThread runs at a time because all of them share sq_write. The method
      // holds the lock while it waits, so simulation threads that finish a stand block here until
      // the previous buffer is written.
      if (wbt != null) {
        if (wbt.isAlive()) {
          try {
            long s = System.currentTimeMillis();
            LOGGER.log(Level.INFO, "WPEngine: waiting for buffer ...");
            wbt.join();
            this.dbwaittime += System.currentTimeMillis() - s;
            LOGGER.log(Level.INFO, "WPEngine: buffer empty");
          } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "WPEngine", e);
          }
        }
      }
      // The writer gets the buffer just filled and the ndone value from before this batch. Its
      // progress therefore starts where the earlier batches stopped.
      if (usebuffer == 1) {
        wbt = new WriteBufferThread(buffer1, buffer_b_1, bufferplace, sq_write, usebuffer, ndone,
            this.valuate, this.indices);
      } else {
        wbt = new WriteBufferThread(buffer2, buffer_b_2, bufferplace, sq_write, usebuffer, ndone,
            this.valuate, this.indices);
      }
      wbt.start();
      ndone += bufferplace;
      bufferplace = 0;
      // The next stands go into the other array while this one is written. A writer that is still
      // running is always joined above before its array is filled again.
      if (usebuffer == 1) {
        usebuffer = 2;
      } else {
        usebuffer = 1;
      }

    }
  }

  private WriteBufferThread wbt;

  /**
   * fill and control buffer thats writes buffered stands into db
   */
  private class WriteBufferThread extends Thread {

    private final Stand[] buffer;
    private final PreparedStandData[] psd_buffer;
    private final StandQueries write;
    private final int n;
    private final int nd;
    private final int usedb;

    /**
     * sets buffer and write connection
     *
     * @param buffer buffer to write to db
     * @param write database connection to write stands to db
     */
    public WriteBufferThread(Stand[] buffer, PreparedStandData[] psd_buffer, int nstands,
        StandQueries write, int usedbuffer, int ndone, boolean valuate, boolean indices) {
      this.buffer = buffer;
      this.write = write;
      // These settings go to the shared writer object. They are made in the constructor, which
      // runs while addStandToBuffer still holds the lock.
      this.write.setValuate(valuate);
      this.write.setSaveIndices(indices, years);
      this.psd_buffer = psd_buffer;
      n = nstands;
      usedb = usedbuffer;
      nd = ndone;
      setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {
      LOGGER.log(Level.INFO, "writing buffer {0} to db...", usedb);
      for (int i = 0; i < n; i++) {
        write.writePreparedStand(buffer[i], target, psd_buffer[i]);
        if (usedb == 1) {
          // The buffer share counts down while the buffer is written. Example: n = 4 gives 0.5
          // after the second stand. Overall progress counts stands from earlier batches plus this
          // one.
          percentageb1 = (n - (i + 1)) / (double) n;
        } else {
          percentageb2 = (n - (i + 1)) / (double) n;
        }
        percentagedone = (nd + i + 1) * 1.0 / ntotal;
      }
      LOGGER.log(Level.INFO, "writing buffer to db... done -> {0}", percentagedone * 100);
    }
  }

  /**
   * multithreaded stand simulation
   */
  private class SimulationThread extends Thread {

    private final String source;
    private SimulationParameters smp;
    private volatile boolean stop = false;
    private final StandSimulation sim;
    private final int years;
    private boolean simuntil = false;
    private boolean fo = false;
    private Process ser;
    private final StandHelper sh;
    private final HeightProfile hp;
    private Yieldtable yt = null;
    private final CrownProjection sc;
    private final LeafArea la;
    Socket client;
    private ObjectInputStream answer;
    private PrintStream request;
    private final boolean t_exeguity;
    private final boolean cloneConnection;

    /**
     * set treatment parameters, but do nothing else; if automatic treatment and mortality are
     * active the RServer process is started and a socket is opened
     *
     * @param source stand source table
     * @param smp any treatment parameters
     * @param sq_read database connection to read data from db
     * @param years simulation years
     * @param progpath program install path
     * @param u false for growth and optional treatment for <code>years</code>, true for growth and
     *          treatment until <code>years</code>
     * @param fixout false = single trees may grow outside plot border, true = growth is restricted
     *          to plot border
     * @param port port number for R module
     * @param cloneConnection true: try to clone database connection for loader and writer objects
     */
    public SimulationThread(String source, SimulationParameters smp, StandQueries sq_read,
        int years, String progpath, boolean u, boolean fixout, int port, boolean ex,
        boolean cloneConnection) {
      this.cloneConnection = cloneConnection;

      if (foe) {
        yt = new Yieldtable();
      } else {
        yt = null;
      }
      sh = new StandHelper();
      hp = new HeightProfile();
      sc = new CrownProjection();
      la = new LeafArea();

      if (smp != null) {
        // Each thread works on its own copy of the treatment parameters.
        this.smp = smp.clone();
      }
      this.source = source;
      this.years = years;
      simuntil = u;

      StandQueries sq;
      if (cloneConnection) {
        sq = sq_read.clone();
      } else {
        sq = sq_read;
      }

      String fs = System.getProperty("file.separator");
      String rhome;
      if (smp != null) {
        sim = new StandSimulation(sq, null, cc_matrix, ried,
            smp.pathWet, stdType, treatmentFactor);
      } else {
        sim = new StandSimulation(sq, null, cc_matrix, ried,
            null, stdType, treatmentFactor);
      }

      fo = fixout;
      t_exeguity = ex;

      if (ried && mort_a) {
        // set r module
        String model = progpath + fs + "ModellData" + fs + "r" + fs
            + "Mort_alle_BA.RData";
        String execute;
        String ds = System.getProperty("path.separator");

        // Each backslash is doubled, because the model path goes into the command line of the R
        // process.
        if (model.contains("\\")) {
          LOGGER.log(Level.INFO, "converting r model path: {0}", model);
          model = model.replaceAll("\\\\", "\\\\\\\\");
        }

        // R_HOME must be set when automatic treatment with mortality is active. The JRI library of
        // rJava is added to java.library.path.
        rhome = System.getenv("R_HOME").trim();
        rhome += fs + "library" + fs + "rJava" + fs + "jri";
        LOGGER.log(Level.INFO, "trying to execute RServerProcess...");
        // quote the library path if it contains spaces
        if (rhome.contains(" ")) {
          execute = "java -Djava.library.path=\"." + ds + rhome
              + "\" -jar " + progpath + fs + "RServer.jar " + " " + port + " " + model;
        } else {
          execute = "java -Djava.library.path=." + ds + rhome + " -jar "
              + progpath + fs + "RServer.jar " + " " + port + " " + model;
        }

        // The R process gets its port, the model file and the arguments "survival true".
        execute += " survival true";
        LOGGER.log(Level.INFO, execute);

        try {
          ser = Runtime.getRuntime().exec(execute);
        } catch (IOException ex1) {
          LOGGER.log(Level.SEVERE, null, ex1);
        }

        // wait for server
        try (BufferedReader ser_out = new BufferedReader(new InputStreamReader(
            ser.getInputStream()))) {
          String serverout;
          // Startup output is logged until the process prints a line containing "SERVER UP". The
          // socket is opened only after that.
          while ((serverout = ser_out.readLine()) != null && serverout.contains("SERVER UP") == false) {
            LOGGER.log(Level.INFO, "RServer said:{0}", serverout);
          }
        } catch (IOException ex1) {
          LOGGER.log(Level.SEVERE, null, ex1);
        }

        // connect to server
        try {
          client = new Socket("localhost", port);
          answer = new ObjectInputStream(client.getInputStream());
          request = new PrintStream(client.getOutputStream());
          // Requests to the R process go through this socket, so each thread uses its own R
          // process.
          sim.setRCom(answer, request);
        } catch (IOException e) {
          LOGGER.log(Level.SEVERE, "WPEngine", e);
        }
      } // end if ried && mort_a
      else {
        ser = null;
      }
    }

    public void stopNow() {
      stop = true;
    }

    private ArrayList<StandRow> makeRows(Stand st, int years) {
      ArrayList<StandRow> result = new ArrayList<>();
      StandRow[] rows = hp.createInventoryRowsFromHeightProfile(st, years, yt, false);
      for (StandRow row : rows) {
        // Rows with species -99 are dropped.
        if (row.species != -99) {
          result.add(row);
        }
      }
      return result;
    }

    /**
     * get id of next stand to simulate and do simulation and add simulated stand to appropriate
     * buffer untill stand buffer is full or there are no more stands to simulate
     */
    @Override
    public void run() {
      int standid;
      Stand st;
      NaturalConservationParameter ncp;
      this.stop = false;
      int n = 0;
      int lastStepYears = 0;

      // Split only when the interval is longer than 5 years. Example: 12 years gives n = 2 steps
      // of 5 and a last step of 2. 10 years gives two steps of 5 and no last step. 5 years is
      // simulated in one step.
      if (split5 && years > 5) {
        n = years / 5;
        lastStepYears = years % 5;
        LOGGER.log(Level.INFO, "SimulationThread: splitting interval of {0} years into {1}x5 and 1x{2} years.",
            new Object[]{years, n, lastStepYears});
      }

      // The stop flag is checked only before the next id is fetched. After stopNow the stand in
      // progress is still finished and buffered.
      while (this.stop == false && (standid = getNextID()) > -1) {
        ncp = null;
        try {
          if (simuntil) {
            st = sim.simulateUntil(standid, source, smp, years, fo, thWebServiceName, wsNTries, wsTimeoutMs);
          } else {
            if (years >= 0) {
              if (ried) {
                st = sim.simulateRied(standid, source, years, mort_a, mort_ck_active, target,
                    ried_stand_info.get(standid));
                // Conservation parameters are derived only for automatic treatment. In every other
                // mode ncp stays null.
                ncp = new NaturalConservationParameter(st);
              } else if (split5 && years > 5) {
                st = sim.getStandQueriesRead().readStand(standid, source, true);
                // lower thinning threshold to 700 trees
                st.setScaleManAutoTheshold(700);
                for (int i = 0; i < n; i++) {
                  st = sim.simulate(st, smp, 5, thWebServiceName, wsNTries, wsTimeoutMs);
                }
                if (lastStepYears > 0) {
                  st = sim.simulate(st, smp, lastStepYears, thWebServiceName, wsNTries, wsTimeoutMs);
                }
              } else {
                st = sim.simulate(standid, source, smp, years, thWebServiceName, wsNTries, wsTimeoutMs);
              }
            } else { // simulate backward wo treatment
              // A negative interval means backward simulation without treatment. The length is
              // passed as a positive number, so -10 becomes 10.
              st = sim.simulateBackWOTreatment(standid, source, years * -1, smp, true, thWebServiceName, wsNTries, wsTimeoutMs);
            }
          }
          if (t_exeguity) {
            st.ed = sh.getED2(st);
            st.pd = sh.getPDAll(st);
            sh.claculateBiomassWithWS(st);
          }
        } catch (Exception e) {
          // A stand that fails to load or simulate is replaced by an empty stand with year -99,
          // one corner and the id as its name. It still goes into the buffer, so ndone +
          // bufferplace can reach ntotal and the final buffer is flushed.
          LOGGER.log(Level.SEVERE, "WPEngine ERROR reading or simulating stand " + standid + "\nempty stand with year -99 added to db!", e);
          st = new Stand();
          st.year = -99;
          st.cpnt[0] = new Corners();
          st.ncpnt = 1;
          st.addName(Integer.toString(standid));
        }

        ArrayList<StandRow> rows = null;
        if (foe) {
          rows = makeRows(st, years);
        }
        // Start tree count and the outgoing shares for MKD and GWD are taken from sim directly
        // after this stand is simulated, on the same thread.
        PreparedStandData psd = new PreparedStandData(st, sc, la, sh, sim.getNlivingStart(),
            sim.getPercentageOutByMKD(), sim.getPercentageOutByGWD(), rows, ncp);
        addStandToBuffer(st, psd);
      }

      // close cloned database connection
      if (cloneConnection) {
        try {
          LOGGER.log(Level.INFO, "SimulationThread closing cloned database connection...");
          sim.getStandQueriesRead().getConnection().close();
        } catch (SQLException sqle) {
          LOGGER.log(Level.SEVERE, "Error in Simulation thread closing connection (" + sqle.getErrorCode() + ")", sqle);
        }
      }
      if (ried && mort_a) {
        try {
          // The R process is told to shut down before the streams and the socket are closed.
          request.println("SHUTDOWN");
          answer.close();
          request.close();
          client.close();
        } catch (IOException ioe) {
          LOGGER.log(Level.SEVERE, "WPEngine", ioe);
        }
        if (ser != null) {
          ser.destroy();
        }
      }

      if (sim != null) {
        sim.releaseRecources();
      }
      LOGGER.log(Level.INFO, "Simulation thread {0} finished.", this.getId());
    }

    @Override
    public void finalize() throws Throwable {
      // The R process started in the constructor is also destroyed here, when the thread object
      // is finalized.
      if (this.ser != null) {
        this.ser.destroy();
        this.ser = null;
      }
      super.finalize();
      LOGGER.log(Level.INFO, "SimulationThread finalized.");
    }

  }

}
