package gui;

import Database.ConnectionFactory;
import Database.ConnectionParameters;
import Database.DefaultStandQueries;
import Database.ProjectQueries;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import swap.WPEngine;

/**
 * The README's example project (app/examples/demo_project, variant "base") in a program folder of
 * its own, opened in a WPEngine as the main window opens a project, with stand 1 loaded.
 */
final class DemoProject {

    private DemoProject() {
    }

    static WPEngine open(File dir) throws IOException {
        return open(dir, false);
    }

    /** withR: the engine starts R, which a JVM can do only once (see RSession) */
    static WPEngine open(File dir, boolean withR) throws IOException {
        // the source tree (the working directory, or wp.source for a program folder run in a child JVM)
        Path top = Paths.get(System.getProperty("wp.source", ""));
        Path app = top.resolve("app");
        try (Stream<Path> s = Files.walk(app)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path t = dir.toPath().resolve(app.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        new File(dir, "plugin/valuation").mkdirs();
        // the R server stand-in and JRI's native library, as ./wp puts them into the program folder
        Files.copy(top.resolve("target/forestplanning-1.0-rserver.jar"), dir.toPath().resolve("RServer.jar"),
            StandardCopyOption.REPLACE_EXISTING);
        Path jri = Paths.get(System.getenv().getOrDefault("R_HOME", "/usr/lib/R"), "site-library/rJava/jri/libjri.so");
        if (Files.exists(jri)) {
            Files.createSymbolicLink(dir.toPath().resolve("libjri.so"), jri);
        }
        WPEngine e = new WPEngine(dir.getPath(), withR);
        String db = new File(dir, "examples/demo_project").getPath();
        e.conParam = new ConnectionParameters(5, db, "sa", "");
        e.sourcecon = new ConnectionFactory().openDBConnection(5, db, "sa", "", false, true);
        e.sq = new DefaultStandQueries();
        e.sq.setConnection(e.conParam);
        e.sq.setSpeciesDefinitionMap(e.mdm.getSpeciesDefMap());
        e.allVariants = new ProjectQueries(e.sourcecon).getAllVariants();
        e.actualVariant = "base";
        e.setActualStand(1);
        return e;
    }

    /**
     * Runs main's main in a child JVM working in the program folder dir, as ./wp starts the program
     * (R's library path "." there, where the R server looks for JRI too); its output.
     */
    static String runInProgramFolder(Class<?> main, File dir) throws Exception {
        File out = new File(dir, "out.txt");
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Djava.library.path=.", "-Dwp.source=" + new File("").getAbsolutePath(), main.getName())
            .directory(dir).redirectErrorStream(true).redirectOutput(out).start();
        boolean ended = p.waitFor(5, TimeUnit.MINUTES);
        p.destroyForcibly();
        String text = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        if (!ended || p.exitValue() != 0) {
            throw new AssertionError(text);
        }
        return text;
    }

    /** The example WASIM folder with the launcher of the wasimvzo stand-in, as ./wp writes it. */
    static File wasimFolder(File dir) throws IOException {
        File w = new File(dir, "examples/wasim");
        File launcher = new File(w, "wasimvzo");
        Files.write(launcher.toPath(), ("#!/bin/sh\nexec " + System.getProperty("java.home") + "/bin/java -cp "
                + Paths.get(System.getProperty("wp.source", ""), "target/classes").toAbsolutePath() + " wasim.stub.WasimVzo \"$@\"\n").getBytes());
        launcher.setExecutable(true);
        return w;
    }
}
