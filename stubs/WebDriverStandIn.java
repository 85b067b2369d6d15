/*
 * Stand-in for the WebDriver remote ends these machines lack: an Appium server with a device, a
 * Selenium Grid hub, and the Perfecto and BrowserStack clouds. It starts no browser, device or app.
 * It keeps sessions in memory and answers the JSON wire protocol (OSS dialect) under /wd/hub:
 * POST /session, GET /status, POST and GET /session/{id}/url, GET .../title, GET .../source,
 * GET .../screenshot, POST .../appium/app/close and .../appium/app/launch, DELETE /session/{id}.
 * Every answer is computed from what the session was sent; anything else is an unknown command.
 * It also serves requests that reach it as an HTTP proxy (absolute request URIs).
 *
 * Run: java stubs/WebDriverStandIn.java <port>    (JDK 11 or later; listens on 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WebDriverStandIn {

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();

    private static class Session {
        final Object capabilities;
        String url = "about:blank";
        final List<String> appEvents = new ArrayList<>(List.of("launched"));

        Session(Object capabilities) {
            this.capabilities = capabilities;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/wd/hub", WebDriverStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("WebDriver stand-in listening on http://127.0.0.1:" + port + "/wd/hub");
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring("/wd/hub".length()).split("/");
        String command = String.join("/", List.of(path).subList(Math.min(3, path.length), path.length));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String id = path.length > 2 && path[1].equals("session") ? path[2] : null;
        Session session = id == null ? null : SESSIONS.get(id);
        Object value = null;
        int status = 0;

        if (path.length == 2 && path[1].equals("status") && method.equals("GET")) {
            value = Map.of("ready", true, "sessions", SESSIONS.size());
        } else if (path.length == 2 && path[1].equals("session") && method.equals("POST")) {
            Map<String, Object> capabilities = new LinkedHashMap<>(
                    (Map<String, Object>) ((Map<?, ?>) new Json(body).read()).get("desiredCapabilities"));
            // An OSS answer names the session's platform; this stand-in runs on any.
            capabilities.putIfAbsent("platform", "ANY");
            id = UUID.randomUUID().toString();
            session = new Session(capabilities);
            SESSIONS.put(id, session);
            value = session.capabilities;
        } else if (id != null && session == null) {
            status = 6;
            value = Map.of("message", "No such session: " + id);
        } else if (session != null && command.isEmpty() && method.equals("DELETE")) {
            SESSIONS.remove(id);
        } else if (session != null && command.equals("url") && method.equals("POST")) {
            session.url = String.valueOf(((Map<?, ?>) new Json(body).read()).get("url"));
        } else if (session != null && command.equals("url") && method.equals("GET")) {
            value = session.url;
        } else if (session != null && command.equals("title") && method.equals("GET")) {
            value = title(session);
        } else if (session != null && command.equals("source") && method.equals("GET")) {
            value = source(session);
        } else if (session != null && command.equals("screenshot") && method.equals("GET")) {
            value = screenshot(session);
        } else if (session != null && command.equals("appium/app/close") && method.equals("POST")) {
            session.appEvents.add("closed");
        } else if (session != null && command.equals("appium/app/launch") && method.equals("POST")) {
            session.appEvents.add("launched");
        } else {
            status = 9;
            value = Map.of("message", "Unknown command: " + method + " " + exchange.getRequestURI().getPath());
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("sessionId", id);
        response.put("status", status);
        response.put("value", value);
        byte[] bytes = Json.write(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status == 0 ? 200 : status == 9 ? 404 : 500, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String title(Session session) {
        return "Stand-in page for " + session.url;
    }

    private static String source(Session session) {
        boolean running = session.appEvents.get(session.appEvents.size() - 1).equals("launched");
        return "<html><head><title>" + escape(title(session)) + "</title></head><body>\n"
                + "<p id=\"url\">" + escape(session.url) + "</p>\n"
                + "<p id=\"app\">" + (running ? "running" : "not running") + " (app "
                + String.join(", ", session.appEvents) + ")</p>\n"
                + "<pre id=\"capabilities\">" + escape(Json.write(session.capabilities)) + "</pre>\n"
                + "</body></html>";
    }

    /** A PNG whose colour is derived from the page URL and the app state. */
    private static String screenshot(Session session) throws IOException {
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Color color = new Color((session.url + session.appEvents).hashCode() & 0xFFFFFF);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, y < 20 ? Color.DARK_GRAY.getRGB() : color.getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Just enough JSON for the wire protocol: objects, arrays, strings, numbers, booleans, null. */
    private static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object read() {
            skipSpace();
            char c = text.charAt(pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                pos++;
                while (next() != '}') {
                    String key = (String) read();
                    next();
                    map.put(key, read());
                    if (next() == '}') {
                        break;
                    }
                }
                pos++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                pos++;
                while (next() != ']') {
                    list.add(read());
                    if (next() == ']') {
                        break;
                    }
                }
                pos++;
                return list;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16);
                            pos += 4;
                        } else {
                            ch = "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(ch));
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            }
            if (word.equals("null")) {
                return null;
            }
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }

        /** Skips white space and a separating comma or colon, and returns the next character. */
        private char next() {
            skipSpace();
            if (text.charAt(pos) == ',' || text.charAt(pos) == ':') {
                pos++;
                skipSpace();
            }
            return text.charAt(pos);
        }

        private void skipSpace() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        static String write(Object value) {
            if (value instanceof Map) {
                List<String> entries = new ArrayList<>();
                ((Map<?, ?>) value).forEach((k, v) -> entries.add(write(k) + ":" + write(v)));
                return "{" + String.join(",", entries) + "}";
            }
            if (value instanceof List) {
                List<String> items = new ArrayList<>();
                ((List<?>) value).forEach(v -> items.add(write(v)));
                return "[" + String.join(",", items) + "]";
            }
            if (value instanceof String) {
                StringBuilder sb = new StringBuilder("\"");
                for (char ch : ((String) value).toCharArray()) {
                    sb.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : ch);
                }
                return sb.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
