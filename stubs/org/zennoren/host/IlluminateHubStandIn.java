// Stand-in for the Illuminate Hub: serves the files of a folder (index.json, bundles/VERSION.zip, release_notes/VERSION.md) on 127.0.0.1.
package org.zennoren.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Files are read at each request, so what is put into the folder is served at once.
 */
public class IlluminateHubStandIn implements AutoCloseable {
    private final Path folder;
    private final HttpServer server;

    public IlluminateHubStandIn(Path folder, int port) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            final Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final byte[] data = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".json") ? "application/json"
                    : file.toString().endsWith(".zip") ? "application/zip" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
