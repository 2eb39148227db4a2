/*
 * Stands in for the app's REST server (the host behind ApiConfig and FeatureFlags.ServerUrls): a plain JDK HTTP server
 * serving the endpoints the app calls (auth, read/write API, resumable uploads) and the files it stores, on State.
 * Start: StubServer <address> <port> [data folder]; every code it issues is printed on the console.
 */
package com.feelmatic.stubserver;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer implements HttpHandler {

    static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

    public final State state;
    private final HttpServer http;
    private final Auth auth;
    private final Data data;
    private final Uploads uploads;

    public StubServer(String address, int port, File folder) throws IOException {
        state = new State(folder);
        auth = new Auth(state);
        data = new Data(state);
        uploads = new Uploads(state, data);
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StubServer <address> <port> [data folder]");
            System.exit(2);
        }
        File folder = args.length > 2 ? new File(args[2]) : Files.createTempDirectory("stubserver").toFile();
        StubServer server = new StubServer(args[0], Integer.parseInt(args[1]), folder);
        System.out.println("[stubserver] http://" + args[0] + ":" + server.port() + "/ data " + folder
                + ", organisation code " + server.state.organisationCode);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request(exchange, "/" + state.organisationPath);
            String path = request.path;
            if (path.startsWith("/auth/")) {
                auth.handle(request);
            } else if (path.startsWith("/read/") || path.startsWith("/write/") || path.startsWith("/upload/")) {
                request.user = state.bearer(exchange.getRequestHeaders().getFirst("Authorization"));
                if (request.user == null) {
                    request.reply(401, error(401, "unauthorized"));
                } else if (path.startsWith("/upload/")) {
                    uploads.handle(request);
                } else {
                    data.handle(request);
                }
            } else if (request.method.equals("GET")) {
                sendFile(request);
            }
            if (!request.replied) {
                request.reply(404, error(404, "not found " + path));
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] bytes = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private void sendFile(Request request) throws IOException {
        Path file = state.folder.toPath().resolve(request.path.substring(1)).normalize();
        if (file.startsWith(state.folder.toPath()) && Files.isRegularFile(file)) {
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            request.exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            request.exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = request.exchange.getResponseBody()) {
                Files.copy(file, out);
            }
            request.replied = true;
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static Map<String, Object> ok(Object result) {
        return map("success", true, "result", result, "error", 0);
    }

    static Map<String, Object> item(Object item) {
        Map<String, Object> answer = ok(null);
        answer.put("item", item);
        return answer;
    }

    static Map<String, Object> error(int code, String message) {
        return map("success", false, "result", message, "error", code);
    }

    /** One HTTP exchange: its normalised path, query and form (or multipart) fields, and the signed-in account. */
    static class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, List<String>> fields = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        byte[] body;
        State.Account user;
        boolean replied;

        /** The organisation's address is this server's under {@code organisation}: its requests are served alike. */
        Request(HttpExchange exchange, String organisation) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            String raw = exchange.getRequestURI().getRawPath().replaceAll("/+", "/");
            path = raw.startsWith(organisation) ? raw.substring(organisation.length() - 1) : raw;
            parseForm(exchange.getRequestURI().getRawQuery());
            body = exchange.getRequestBody().readAllBytes();
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(type.substring(type.indexOf("boundary=") + 9));
            }
        }

        private void parseForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        private void parseMultipart(String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            for (int start = text.indexOf(delimiter); start >= 0; ) {
                int headEnd = text.indexOf("\r\n\r\n", start);
                int next = text.indexOf("\r\n" + delimiter, headEnd + 4);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = text.substring(start, headEnd);
                int n = head.indexOf("name=\"");
                String name = head.substring(n + 6, head.indexOf('"', n + 6));
                byte[] content = text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
                parts.put(name, content);
                if (!head.contains("filename=")) {
                    String value = new String(content, StandardCharsets.UTF_8);
                    fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
                start = next + 2;
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String field(String name) {
            List<String> values = fields.get(name);
            return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
        }

        List<String> list(String name) {
            return fields.getOrDefault(name, new ArrayList<>());
        }

        long number(String name) {
            String value = field(name);
            return value == null ? 0 : Long.parseLong(value);
        }

        /** The address the app reached this server by, e.g. http://127.0.0.1:8080/ */
        String base() {
            return "http://" + header("Host") + "/";
        }

        void reply(int status, Object json) throws IOException {
            byte[] bytes = JSON.toJson(json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            replied = true;
        }

        void html(int status, String page) throws IOException {
            byte[] bytes = ("<!DOCTYPE html><html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            replied = true;
        }

        void redirect(String location) throws IOException {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            replied = true;
        }
    }
}
