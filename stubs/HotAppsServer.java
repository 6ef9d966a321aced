// Stand-in for the servers Hot Apps names, which can't be reached here: the list host
// (s3.amazonaws.com), the icon host (icons.example), the tracker (tracker.example) and the update
// API (api.example). stubs/hosts sends those names to 127.0.0.1. Run from the project root:
//   java stubs/HotAppsServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class HotAppsServer {
    private static final Path LISTS = Path.of("stubs");
    private static final String[] LIST_NAMES = {"today.json", "alltime.json", "2010.json"};

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", HotAppsServer::handle);
        server.start();
        System.out.println("HotAppsServer on 127.0.0.1:80");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        try {
            switch (host) {
                case "s3.amazonaws.com" -> list(exchange, path);
                case "icons.example" -> icon(exchange, path);
                case "tracker.example" -> {
                    System.out.println("tracker event: " + path.substring(path.lastIndexOf('/') + 1));
                    send(exchange, 204, null, null);
                }
                case "api.example" -> update(exchange);
                default -> send(exchange, 404, null, null);
            }
        } finally {
            exchange.close();
        }
    }

    /** A list file with its ETag; 304 when the client already holds that version. */
    private static void list(HttpExchange exchange, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!path.equals("/hot_apps_lists/" + name) || !Arrays.asList(LIST_NAMES).contains(name)) {
            send(exchange, 404, null, null);
            return;
        }
        byte[] body = Files.readAllBytes(LISTS.resolve(name));
        // The ETag here is the hex of Arrays.hashCode of the file, in quotes, unlike Amazon S3,
        // whose ETag for an object uploaded in one part is usually the MD5 of its content.
        String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null, null);
        } else {
            send(exchange, 200, "application/json", body);
        }
    }

    /** A one-colour PNG, its colour taken from the package name, for each package a list holds. */
    private static void icon(HttpExchange exchange, String path) throws IOException {
        Matcher matcher = Pattern.compile("/icon/([A-Za-z0-9_.]+)\\.png").matcher(path);
        if (!matcher.matches() || !listed(matcher.group(1))) {
            send(exchange, 404, null, null);
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((matcher.group(1).hashCode() & 0xff) / 255f, 0.7f, 0.9f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static boolean listed(String packageName) throws IOException {
        for (String name : LIST_NAMES) {
            if (Files.readString(LISTS.resolve(name)).contains("[\"" + packageName + "\",")) {
                return true;
            }
        }
        return false;
    }

    /** Logs the usage report, a JSON array of [package, title], and answers how many apps it held. */
    private static void update(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/update")) {
            send(exchange, 404, null, null);
            return;
        }
        String report = new String(exchange.getRequestBody().readAllBytes());
        System.out.println("usage report: " + report);
        int depth = 0;
        int apps = 0;
        boolean inString = false;
        for (int i = 0; i < report.length(); i++) {
            char c = report.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' && ++depth == 2) {
                apps++;
            } else if (c == ']') {
                depth--;
            }
        }
        send(exchange, 200, "application/json", ("{\"received\":" + apps + "}").getBytes());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }
}
