package com.bytedance.android.everfilter.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the filter backend, JDK only. POST /shinkai?mode=N with a picture as body applies a
 * plain colour transform (mode 0 warm, mode 1 a dark blue night look), keeps the result and
 * answers {"url": ".../results/<name>"}; GET /results/<name> serves it; GET /settings serves
 * stubs/settings.json. Start: java stubs/backend/com/bytedance/android/everfilter/backend/FilterBackend.java [port],
 * from the project root.
 */
public final class FilterBackend {
    /** Each request line received, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> results = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Filter backend on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1 at port, or at a free one for 0. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
                handle(exchange);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (path.equals("/shinkai") && exchange.getRequestMethod().equals("POST")) {
            BufferedImage picture = ImageIO.read(exchange.getRequestBody());
            if (picture == null) {
                send(exchange, 400, "not a picture".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = "r" + results.size() + ".jpg";
            results.put(name, filter(picture, query.equals("mode=1")));
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/results/" + name;
            send(exchange, 200, ("{\"url\": \"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/results/") && results.containsKey(path.substring(9))) {
            send(exchange, 200, results.get(path.substring(9)));
        } else if (path.equals("/settings")) {
            send(exchange, 200, Files.readAllBytes(Paths.get("stubs", "settings.json")));
        } else {
            send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] filter(BufferedImage picture, boolean night) throws IOException {
        BufferedImage result = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                int rgb = picture.getRGB(x, y);
                int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
                int[] c = night ? new int[]{r * 3 / 10, g * 4 / 10, 60 + b * 6 / 10}
                        : new int[]{Math.min(255, r * 12 / 10 + 20), g, b * 8 / 10};
                result.setRGB(x, y, c[0] << 16 | c[1] << 8 | c[2]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(result, "jpg", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
