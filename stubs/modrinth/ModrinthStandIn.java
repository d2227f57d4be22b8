// Stand-in for Modrinth's version-list API, not the real service. Run with
// "java stubs/modrinth/ModrinthStandIn.java PORT DIR": GET /v2/project/SLUG/version on 127.0.0.1:PORT
// answers with the JSON array in DIR/SLUG.json, or 404 when there is no such file.

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class ModrinthStandIn {

    public static void main(String[] args) throws IOException {
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v2/project/", exchange -> {
            // The path splits into "", "v2", "project", the slug and "version".
            String[] parts = exchange.getRequestURI().getPath().split("/");
            Path file = parts.length == 5 && parts[4].equals("version") ? dir.resolve(parts[3] + ".json") : null;
            boolean found = file != null && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Modrinth stand-in on http://127.0.0.1:" + args[0] + "/v2/project/ serving " + dir);
    }
}
