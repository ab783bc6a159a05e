/*
 * Stand-in for the R server program (RServer.jar in the program folder) that the automatic
 * treatment with age mortality (Simulation.MultiThreadStandSimulation) and the site-index
 * correction (TeldaNo.SICorrectorP) start as a child process:
 *   java -Djava.library.path=.:$R_HOME/library/rJava/jri -jar RServer.jar PORT MODEL LIBRARY true
 * It starts R through JRI, loads LIBRARY and the R data file MODEL, prints "SERVER UP", accepts one
 * connection on localhost:PORT, writes an ObjectOutputStream at once and answers each request line
 * "GET_R e1#e2#..." with one double[] (the first value of each R expression, NaN where one fails)
 * until the line "SHUTDOWN" or the end of the connection. The fourth argument is not used. It ends
 * with exit code 1 when it can't listen on the port.
 */
package rserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class RServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0].trim());
        Rengine re = new Rengine(new String[] {"--vanilla", "--silent"}, false, null);
        if (!re.waitForR()) {
            System.out.println("R could not be started");
            System.exit(1);
        }
        re.eval("options(warn=-1)");
        if (args.length > 2) {
            System.out.println("library " + args[2] + ": " + (re.eval("library(" + args[2] + ")") != null));
        }
        System.out.println("model " + args[1] + ": " + (re.eval("load(\"" + args[1] + "\")") != null));
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("SERVER UP on port " + port);
            System.out.flush();
            try (Socket client = server.accept();
                ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
                out.flush();
                String line;
                while ((line = in.readLine()) != null && !line.trim().equals("SHUTDOWN")) {
                    if (!line.startsWith("GET_R ")) {
                        continue;
                    }
                    String[] exprs = line.substring(6).split("#");
                    double[] result = new double[exprs.length];
                    for (int i = 0; i < exprs.length; i++) {
                        REXP x = re.eval("tryCatch(as.numeric(" + exprs[i] + ")[1], error=function(e) NaN)");
                        double[] d = x == null ? null : x.asDoubleArray();
                        result[i] = d == null || d.length == 0 ? Double.NaN : d[0];
                    }
                    out.writeObject(result);
                    out.flush();
                    out.reset();
                }
            }
        } catch (IOException e) {
            // the port taken, or the connection lost: R's thread would keep the JVM up
            System.out.println("RServer on port " + port + ": " + e);
            System.exit(1);
        }
        re.end();
        System.exit(0);
    }
}
