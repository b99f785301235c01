package stubs.s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stands in for Amazon S3, which can't be had here: an HTTP server on the loopback address that
 * answers a path-style GET of /bucket/key with the file bucket/key under a folder, and 404
 * NoSuchKey when there is none. It checks no signature. Point storage.xml's ENDPOINT at
 * http://127.0.0.1:PORT.
 */
public class S3StandIn {

    /**
     * Starts a server on a free loopback port; stop it with stop(0).
     */
    public static HttpServer start(Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> answer(exchange, folder));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        try (exchange) {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!Files.isRegularFile(file)) {
                byte[] error = "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>"
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(404, error.length);
                exchange.getResponseBody().write(error);
                return;
            }
            // No ETag or Last-Modified header is sent, though Amazon S3 sends both with every
            // object.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The answer is always 200 with the whole file, since any Range header is ignored;
            // Amazon S3 answers 206 with just the range.
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
    }
}
