// Stands in for the app store's details pages that CategoryRequest reads an app's category from
// (categories_google_store_url), and for the host of the CA certificate that guide_certificate_url names.
// Its data sit beside it: store-catalogue.tsv (package TAB category, or the HTTP status answered for it) and ca.crt.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StoreServer {

    public static final int DEFAULT_PORT = 18081;

    private final int m_port;
    private final Path m_dir;
    private final Map<String, String> m_catalogue = new HashMap<>();
    private HttpServer m_server;

    /** Port 18081, data in the folder named by the system property "stubs.dir" (default "stubs"). */
    public StoreServer() {
        this(DEFAULT_PORT, Path.of(System.getProperty("stubs.dir", "stubs")));
    }

    public StoreServer(int port, Path dataDir) {
        m_port = port;
        m_dir = dataDir;
    }

    public void start() throws IOException {
        for (String line : Files.readAllLines(m_dir.resolve("store-catalogue.tsv"), StandardCharsets.UTF_8)) {
            String[] cols = line.split("\t");
            if (cols.length >= 2 && !line.startsWith("#")) m_catalogue.put(cols[0].trim(), cols[1].trim());
        }
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", m_port), 0);
        m_server.createContext("/store/apps/details", this::details);
        m_server.createContext("/certificate/ca.crt", ex ->
                send(ex, 200, "application/x-x509-ca-cert", Files.readAllBytes(m_dir.resolve("ca.crt"))));
        m_server.createContext("/", ex -> send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8)));
        m_server.start();
    }

    public void stop() {
        if (m_server != null) m_server.stop(0);
        m_server = null;
    }

    private void details(HttpExchange ex) throws IOException {
        String id = "";
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) id = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
        }
        String category = m_catalogue.getOrDefault(id, "404");
        if (category.matches("\\d{3}")) {
            send(ex, Integer.parseInt(category), "text/html; charset=utf-8", "<html><body>Not available</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // The first span is the item type; CategoryRequest takes the second one's text.
        String page = "<html><head><title>" + escape(id) + "</title></head><body><h1>" + escape(id) + "</h1>"
                + "<span class=\"category\">App</span><span class=\"category\">" + escape(category) + "</span>"
                + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path dir = Path.of(args.length > 1 ? args[1] : System.getProperty("stubs.dir", "stubs"));
        new StoreServer(port, dir).start();
        System.out.println("StoreServer on http://127.0.0.1:" + port + "/");
    }
}
