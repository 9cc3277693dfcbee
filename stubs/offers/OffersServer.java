/*
 * Stand-in for the pharmacy offers service that OffersActivity searches (the real service can't be
 * had here), on the JDK's own HTTP server; not part of the app. A form POST to any path checks the
 * partner signature (Util.hmacDigest, made with the code's placeholder secret; 403 otherwise),
 * searches the product names of a data file (stubs/offers/products.txt) for "buscar" and answers in
 * the JSON shape OffersActivity parses, or "{}" when nothing matches. GET /img/RRGGBB.png serves a
 * small PNG of that colour (the pharmacy images). The offer links point at /oferta/N here, which
 * serves no page: the app only hands them to a viewer.
 * Start (after a build): java -cp target/classes offers.OffersServer [port [products file]]
 */
package offers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class OffersServer {

    /** The partner secret the app signs with: its placeholder (Util.PARTNER_SECRET). */
    private static final String SECRET = "YOUR_PARTNER_SECRET";

    private static final int IMAGE_SIZE = 24;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File products = new File(args.length > 1 ? args[1] : "stubs/offers/products.txt");
        HttpServer server = start("127.0.0.1", port, products);
        System.out.println("Offers stand-in: http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on host:port (0: a free port) and returns it; stop(0) ends it. */
    public static HttpServer start(String host, int port, File products) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> search(exchange, products));
        server.createContext("/img/", OffersServer::image);
        server.start();
        return server;
    }

    private static void search(HttpExchange exchange, File products) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 404, "text/plain", "No such page".getBytes(UTF_8));
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        if (!sign(form.get("parceiro_id") + form.get("parceiro_api_id")).equals(form.get("parceiro_assinatura"))) {
            reply(exchange, 403, "application/json", "{\"erro\":\"assinatura invalida\"}".getBytes(UTF_8));
            return;
        }
        String wanted = form.getOrDefault("buscar", "").trim().toLowerCase(Locale.ROOT);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Map<String, List<String>> groups = new LinkedHashMap<>();
        int n = 0;
        for (String line : Files.readAllLines(products.toPath(), UTF_8)) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            n++;
            if (!wanted.isEmpty() && f[1].toLowerCase(Locale.ROOT).contains(wanted)) {
                groups.computeIfAbsent(f[0], k -> new ArrayList<>()).add("{\"produto_nome\":" + quote(f[1])
                        + ",\"produto_preco\":" + quote(f[2]) + ",\"farmacia_nome\":" + quote(f[3])
                        + ",\"farmacia_thumb\":" + quote(base + "/img/" + f[4] + ".png")
                        + ",\"produto_link\":" + quote(base + "/oferta/" + n) + "}");
            }
        }
        StringBuilder json = new StringBuilder();
        for (List<String> group : groups.values()) {
            json.append(json.length() == 0 ? "{\"posologia\":[" : ",").append("{\"produto\":")
                    .append(group.size() == 1 ? group.get(0) : "[" + String.join(",", group) + "]").append("}");
        }
        reply(exchange, 200, "application/json; charset=utf-8", (json.length() == 0 ? "{}" : json + "]}").getBytes(UTF_8));
    }

    private static void image(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/img/".length());
        if (!name.matches("[0-9a-fA-F]{6}\\.png")) {
            reply(exchange, 404, "text/plain", "No such image".getBytes(UTF_8));
            return;
        }
        int rgb = Integer.parseInt(name.substring(0, 6), 16);
        BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < IMAGE_SIZE; x++) {
            for (int y = 0; y < IMAGE_SIZE; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    private static String sign(String values) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(values.getBytes(UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
