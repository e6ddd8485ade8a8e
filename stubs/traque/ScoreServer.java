package traque;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the game's score server, not the real one: a small HTTP server on this machine
 * that answers the Endpoints score insert (POST /_ah/api2/traque/v1/score) by storing the score's
 * JSON and returning it. Run it by itself with: java stubs/traque/ScoreServer.java
 * stubs/hosts points api-server.example, the host that TraqueService.API_ROOT names, at it.
 */
public class ScoreServer {
    public static final int PORT = 8888;
    public static final String PATH = "/_ah/api2/traque/v1/score";

    /** The JSON of every score inserted, oldest first. */
    public static final List<String> SCORES = Collections.synchronizedList(new ArrayList<String>());

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                byte[] body = exchange.getRequestBody().readAllBytes();
                SCORES.add(new String(body, StandardCharsets.UTF_8));
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("score server stand-in on http://127.0.0.1:" + PORT + PATH);
    }
}
