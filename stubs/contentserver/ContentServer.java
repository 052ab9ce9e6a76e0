package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stands in for the portal server that the launcher's scripts talk to (the "base" setting points at it).
 * GET answers the file at the request path under a folder; POST appends the request body to post.log in
 * that folder and answers with the file at the path. A missing file gives 404.
 * Usage: java -cp stubs.jar contentserver.ContentServer PORT FOLDER (listens on 127.0.0.1).
 */
public final class ContentServer implements HttpHandler {

    private final File folder;

    private ContentServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    /** Starts a server on 127.0.0.1 (port 0: a free one) serving the folder. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ContentServer(folder));
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStream in = exchange.getRequestBody();
                    OutputStream log = new FileOutputStream(new File(folder, "post.log"), true)) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;) {
                    log.write(buf, 0, n);
                }
            }
        }
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (file.isFile()) {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
