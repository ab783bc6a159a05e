/*
 * Stand-in for the maker's web services (storm risk, topex, tree heights, height curves, biomass,
 * red heart risk, version check and the tree height services of the plug-ins), which cannot be
 * had here. One small HTTP server serves the paths the clients call, reads the form parameters
 * they post and computes the reply from them. The models are plain ones written for this
 * stand-in, not the services' own.
 *
 * Start:  java -cp target/classes webservice.stub.WebServiceStandIn [port]   (default 18090)
 * and point the web.url.* settings in wp.properties at http://127.0.0.1:<port>/ws/<service>/.
 */
package webservice.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WebServiceStandIn {

    /** Computes the ns:return values of one operation from the posted parameters. */
    interface Operation {
        String[] reply(Params p) throws Exception;
    }

    private static final Map<String, Operation> OPERATIONS = new HashMap<>();

    static {
        StormTopexService.register(OPERATIONS);
        TreeHeightService.register(OPERATIONS);
        BiomassRedHeartVersionService.register(OPERATIONS);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18090;
        HttpServer server = start(new InetSocketAddress("127.0.0.1", port));
        System.out.println("web service stand-in listening on http://127.0.0.1:" + server.getAddress().getPort() + "/ws/");
    }

    /** Starts the server on the address (port 0 picks a free one); stop it with stop(0). */
    public static HttpServer start(InetSocketAddress address) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/ws/", WebServiceStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Operation op = OPERATIONS.get(path);
        String body;
        if (op == null) {
            send(ex, 404, "unknown operation " + path);
            return;
        }
        String opName = path.substring(path.lastIndexOf('/') + 1);
        try {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] values = op.reply(new Params(form));
            StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?><ns:");
            sb.append(opName).append("Response xmlns:ns=\"http://ws.standin\">");
            for (String v : values) {
                sb.append("<ns:return>").append(v).append("</ns:return>");
            }
            body = sb.append("</ns:").append(opName).append("Response>").toString();
        } catch (Exception e) {
            // A SOAP 1.2 fault, sent with status 200 so that the clients read it from the
            // input stream and report its reason.
            String msg = String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;");
            body = "<?xml version='1.0' encoding='UTF-8'?><soapenv:Envelope xmlns:soapenv=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soapenv:Body><soapenv:Fault><soapenv:Code><soapenv:Value>soapenv:Receiver</soapenv:Value></soapenv:Code>"
                    + "<soapenv:Reason><soapenv:Text xml:lang=\"en-US\">" + msg + "</soapenv:Text></soapenv:Reason>"
                    + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
        }
        send(ex, 200, body);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", status == 200 ? "application/xml; charset=UTF-8" : "text/plain");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The posted form: name=value pairs, lists joined with commas, strings URL-encoded. */
    static class Params {
        private final Map<String, String> values = new HashMap<>();

        Params(String form) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }

        boolean has(String name) {
            return values.containsKey(name);
        }

        String s(String name) {
            String v = values.get(name);
            if (v == null) {
                throw new IllegalArgumentException("missing parameter " + name);
            }
            return URLDecoder.decode(v, StandardCharsets.UTF_8);
        }

        double d(String name) {
            return number(name, s(name));
        }

        int i(String name) {
            return (int) Math.round(d(name));
        }

        boolean b(String name) {
            return has(name) && Boolean.parseBoolean(s(name));
        }

        String[] sa(String name) {
            String v = values.get(name);
            if (v == null || v.equals("null")) {
                throw new IllegalArgumentException("missing parameter " + name);
            }
            String[] parts = v.isEmpty() ? new String[0] : v.split(",", -1);
            for (int k = 0; k < parts.length; k++) {
                parts[k] = URLDecoder.decode(parts[k], StandardCharsets.UTF_8);
            }
            return parts;
        }

        double[] da(String name) {
            String[] parts = sa(name);
            double[] r = new double[parts.length];
            for (int k = 0; k < r.length; k++) {
                r[k] = number(name, parts[k]);
            }
            return r;
        }

        int[] ia(String name) {
            double[] d = da(name);
            int[] r = new int[d.length];
            for (int k = 0; k < r.length; k++) {
                r[k] = (int) Math.round(d[k]);
            }
            return r;
        }

        private static double number(String name, String v) {
            try {
                return Double.parseDouble(v);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("parameter " + name + " is not a number: " + v);
            }
        }
    }

    /** Number of entries of lists that go together; each must have n or exactly 1 entry. */
    static int length(int n, int... lengths) {
        for (int len : lengths) {
            if (len != n && len != 1) {
                throw new IllegalArgumentException("lists differ in length (" + len + " and " + n + ")");
            }
        }
        return n;
    }

    /** Entry k of a list, or its only entry, which then holds for all. */
    static double at(double[] a, int k) {
        return a.length == 1 ? a[0] : a[k];
    }

    static int at(int[] a, int k) {
        return a.length == 1 ? a[0] : a[k];
    }

    static String at(String[] a, int k) {
        return a.length == 1 ? a[0] : a[k];
    }

    static String[] toText(double[] values) {
        String[] r = new String[values.length];
        for (int k = 0; k < r.length; k++) {
            r[k] = Double.toString(values[k]);
        }
        return r;
    }

    static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    /** Species group of a species code: its first digit (1 oak, 2 beech, ... 5 spruce, 7 pine). */
    static int group(int species) {
        return (int) clamp(species / 100, 1, 9);
    }
}
