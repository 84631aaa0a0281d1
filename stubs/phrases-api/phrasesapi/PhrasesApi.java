/*
 * PhrasesApi: a stand-in for the phrases backend (http://api.example/public/ and the
 * background images on http://phrases-assets.example/), used by the tests and the start
 * launcher through the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort pointed at
 * it on loopback), so the app's URLs stay unchanged. It answers proxy-form requests
 * (absolute URL in the request line) as well as plain paths, matching on the path only:
 *   .../user/getAll?language=L        every phrase of language L
 *   .../user/getPhraseDay?language=L  one phrase of L, picked from today's date
 *   .../background.png, .../background_phrase_day.png   placeholder images
 * Data and images are read from stubs/phrases-api/ relative to the working directory.
 */
package phrasesapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

public class PhrasesApi {

    private static final Path DIR = Paths.get("stubs", "phrases-api");

    private final HttpServer server;
    private final JsonObject phrases;

    private PhrasesApi(HttpServer server, JsonObject phrases) {
        this.server = server;
        this.phrases = phrases;
    }

    /** Starts the server on 127.0.0.1:port (0 = a free port). */
    public static PhrasesApi start(int port) throws IOException {
        String json = new String(Files.readAllBytes(DIR.resolve("phrases.json")), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final PhrasesApi api = new PhrasesApi(server, new JsonParser().parse(json).getAsJsonObject());
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Points this JVM's HTTP proxy setting at this server. */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path == null) path = "";
        if (path.endsWith("/user/getAll") || path.endsWith("/user/getPhraseDay")) {
            boolean all = path.endsWith("/user/getAll");
            String language = queryParam(exchange.getRequestURI().getRawQuery(), "language");
            JsonElement list = language == null ? null : phrases.get(language);
            JsonArray result = new JsonArray();
            if (list != null && list.isJsonArray() && list.getAsJsonArray().size() > 0) {
                JsonArray source = list.getAsJsonArray();
                if (all) {
                    result.addAll(source);
                } else {
                    result.add(source.get((int) Math.floorMod(LocalDate.now().toEpochDay(), (long) source.size())));
                }
            }
            boolean ok = result.size() > 0;
            JsonObject body = new JsonObject();
            body.addProperty("response", ok);
            body.addProperty("message", ok ? result.size() + " phrase(s)"
                    : language == null ? "missing language" : "unknown language: " + language);
            body.addProperty("filter", language == null ? "" : language);
            body.addProperty("href", path);
            body.addProperty("function", all ? "getAll" : "getPhraseDay");
            body.add("result", result);
            send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/background.png") || path.endsWith("/background_phrase_day.png")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve(name)));
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String queryParam(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null) return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.equals(name)) return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
        }
        return null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Usage: PhrasesApi [port] (default 8080); runs until killed. */
    public static void main(String[] args) throws IOException {
        PhrasesApi api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("PhrasesApi listening on 127.0.0.1:" + api.port());
    }
}
