/* Stand-in for the news site's feed server, which can't be had here: plain Java on localhost. It
 * serves a folder of sample files (RSS feeds, video JSON, article pages, images), writing its own
 * base URL where a text file says {base}, and answers short links (/<code>, listed in the
 * folder's shortlinks.properties) with a redirect. Requests for another host sent to it as a proxy
 * (absolute URIs) are answered the same way, by path. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class FeedServer {

    private final HttpServer server;
    private final File root;
    private final Properties shortLinks = new Properties();

    public FeedServer(File root, int port) throws IOException {
        this.root = root;
        File links = new File(root, "shortlinks.properties");
        if (links.exists()) {
            try (FileReader reader = new FileReader(links)) {
                shortLinks.load(reader);
            }
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** A proxy selector that sends every host but localhost here (short links, for one). */
    public ProxySelector proxyForOtherHosts() {
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList("localhost".equals(uri.getHost()) ? Proxy.NO_PROXY : proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String code = path.substring(1);
        if (shortLinks.containsKey(code)) {
            exchange.getResponseHeaders().set("Location", getBaseUrl() + shortLinks.getProperty(code));
            exchange.sendResponseHeaders(301, -1);
            exchange.close();
            return;
        }
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = Files.probeContentType(file.toPath());
        if (!path.endsWith(".png")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", getBaseUrl())
                    .getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves stubs/servers/data/feed on the port given (8580 by default) until stopped. */
    public static void main(String[] args) throws IOException {
        FeedServer server = new FeedServer(new File("stubs/servers/data/feed"),
                args.length > 0 ? Integer.parseInt(args[0]) : 8580);
        System.out.println("feed server on " + server.getBaseUrl());
    }
}
