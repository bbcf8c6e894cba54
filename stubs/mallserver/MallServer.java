/*
 * Stand-in for the mall's server (the app's setting 1, http://www.mallapp.example/mobile/index.php), which can't
 * be had: an HTTP server on 127.0.0.1 that answers the app's requests from a plain data file (mall.txt beside
 * this file) and keeps the feedback that it is sent in feedback.txt beside that data file. The app reaches it
 * through the JVM's http.proxyHost and http.proxyPort. Start: java mallserver.MallServer <port> [<data file>]
 *
 * A request is the body of a POST, fields joined by ":-:" (code, site, user's key, ...); a reply is lines joined
 * by ":--:", each "CODE:-:field:-:...".
 */
package mallserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.util.StringTokenizer;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class MallServer implements HttpHandler {
    private File data;
    private Vector redeemed = new Vector();

    public MallServer(File data) {
        this.data = data;
    }

    /** Serves the app's requests on 127.0.0.1 at that port (0: any free one) from that data file. */
    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile/index.php", new MallServer(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/mallserver/mall.txt");
        HttpServer server = start(Integer.parseInt(args[0]), data);
        System.out.println("Mall server on 127.0.0.1:" + server.getAddress().getPort() + " with " + data);
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            request.write(b);
        }
        byte[] reply = answer(new String(request.toByteArray(), "UTF-8")).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    synchronized String answer(String request) throws IOException {
        String[] fields = request.split(":-:", -1);
        String code = fields[0];
        if (code.equals("EU")) {
            return list(code, "event", fields[1], "events");
        } else if (code.equals("P2U")) {
            return list(code, "promotion", fields[1], "promotions");
        } else if (code.equals("E2C")) {
            return list(code, "coupon", fields[1], "coupons");
        } else if (code.equals("PDU") || code.equals("EDC")) {
            String[] item = find(code.equals("PDU") ? "promotion" : "coupon", fields[1], fields[4], fields[5]);
            if (item == null) {
                return "Error:-:This item is no longer available.";
            }
            return code + ":-:" + item[4] + ":-:" + item[5] + ":-:" + item[6] + ":-:" + item[7];
        } else if (code.equals("ERC")) {
            if (find("coupon", fields[1], fields[4], fields[5]) == null) {
                return "Error:-:This coupon is no longer available.";
            }
            String redemption = fields[1] + "|" + fields[4] + "|" + fields[2];
            if (redeemed.contains(redemption)) {
                return "ERC:-:0:-:You have already redeemed this coupon.";
            }
            redeemed.addElement(redemption);
            return "ERC:-:1";
        } else if (code.equals("UM")) {
            String[] latest = find("version", null, null, null);
            if (isNewer(latest[1], fields[4])) {
                return "UM:-:1:-:" + latest[2];
            }
            return "UM:-:0:-:Your version " + fields[4] + " is the latest.";
        } else if (code.equals("FB")) {
            Writer feedback = new OutputStreamWriter(new FileOutputStream(new File(data.getAbsoluteFile().getParentFile(), "feedback.txt"), true), "UTF-8");
            feedback.write(fields[1] + "|" + fields[2] + "|" + fields[4] + "\n");
            feedback.close();
            return "FB:-:1";
        }
        return "Error:-:Unknown request " + code + ".";
    }

    /** The site's items of that kind, one line each; an event is given whole, a promotion or coupon by title, id and code. */
    private String list(String code, String kind, String site, String name) throws IOException {
        StringBuffer reply = new StringBuffer();
        Vector items = read(kind, site);
        for (int i = 0; i < items.size(); i++) {
            String[] item = (String[]) items.elementAt(i);
            if (reply.length() > 0) {
                reply.append(":--:");
            }
            if (kind.equals("event")) {
                reply.append(code + ":-:" + item[2] + ":-:" + item[3] + ":-:" + item[4] + ":-:" + item[5]);
            } else {
                reply.append(code + ":-:" + item[4] + ":-:" + item[2] + ":-:" + item[3]);
            }
        }
        return items.size() > 0 ? reply.toString() : "NU:-:There are no " + name + " at the moment.";
    }

    /** The site's item of that kind with that id and code, or null. */
    private String[] find(String kind, String site, String id, String code) throws IOException {
        Vector items = read(kind, site);
        for (int i = 0; i < items.size(); i++) {
            String[] item = (String[]) items.elementAt(i);
            if (id == null || (item[2].equals(id) && item[3].equals(code))) {
                return item;
            }
        }
        return null;
    }

    /**
     * The data file's lines of that kind (and site, when not null), split at '|'. Lines:
     * event|site|title|description|from|to, promotion|site|id|code|title|description|from|to (coupon likewise)
     * and version|latest app version|its text; '#' starts a comment.
     */
    private Vector read(String kind, String site) throws IOException {
        Vector items = new Vector();
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(data), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            String[] item = line.split("\\|", -1);
            if (item[0].equals(kind) && (site == null || item[1].equals(site))) {
                items.addElement(item);
            }
        }
        in.close();
        return items;
    }

    /** Whether dotted version a is newer than b, number by number. */
    static boolean isNewer(String a, String b) {
        StringTokenizer left = new StringTokenizer(a, ".");
        StringTokenizer right = new StringTokenizer(b, ".");
        while (left.hasMoreTokens() || right.hasMoreTokens()) {
            int l = left.hasMoreTokens() ? Integer.parseInt(left.nextToken()) : 0;
            int r = right.hasMoreTokens() ? Integer.parseInt(right.nextToken()) : 0;
            if (l != r) {
                return l > r;
            }
        }
        return false;
    }
}
