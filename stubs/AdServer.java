// Stand-in for the ad server that com.milelia.net.MSE talks to (the real one can't be had).
// Run: java stubs/AdServer.java PORT FOLDER. On 127.0.0.1, GET / answers
// {"analytics": true, "interval": 60000, "posts": [{"name": FILE, "url": .../FILE}]} with one post
// per file in FOLDER, GET /FILE serves that file, POST / prints the display counts it receives.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    public static final List<String> received = new CopyOnWriteArrayList<>();

    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            byte[] out;
            if ("POST".equals(exchange.getRequestMethod())) {
                String counts = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("AdServer received counts: " + counts);
                received.add(counts);
                out = new byte[0];
            } else if (name.isEmpty()) {
                StringBuilder posts = new StringBuilder();
                for (String file : folder.list()) {
                    posts.append(posts.length() == 0 ? "" : ",").append("{\"name\":\"").append(file)
                         .append("\",\"url\":\"http://127.0.0.1:").append(exchange.getLocalAddress().getPort()).append('/').append(file).append("\"}");
                }
                out = ("{\"analytics\":true,\"interval\":60000,\"posts\":[" + posts + "]}").getBytes(StandardCharsets.UTF_8);
            } else {
                out = Files.readAllBytes(new File(folder, name).toPath());
            }
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }
}
