// Replacement for the app's HTTP server (a test-side stand-in): routes, the JSON envelope and files.
package com.ixmenia.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves 127.0.0.1:port. Every route answers HTTP 200 with {code, message, data, time} (code 1 is
 * success, time the server's clock in ms); GET /files/<path> serves uploaded files. Handlers run
 * one at a time. Endpoint groups: every class of this package whose name ends in "Api" is made
 * through its (ReplacementServer) constructor, which registers its routes; api(Class) finds it.
 */
public class ReplacementServer {

    public interface Handler {
        /** Returns the data: null, a JsonElement (sent as it is) or an object that GSON turns into JSON. */
        Object handle(Request request) throws ApiError;
    }

    public static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    public final Store store = new Store();
    private final int port;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<Class<?>, Object> groups = new HashMap<>();
    private HttpServer http;

    public ReplacementServer(int port) {
        this.port = port;
        route("/file/upload", r -> {
            Request.Part file = r.files.get("file");
            if (file == null) {
                throw new ApiError(ApiError.INVALID_REQUEST, "没有上传文件");
            }
            return Collections.singletonMap("fileId", store.saveFile(file.fileName, file.bytes));
        });
        try {
            String[] names = new File(ReplacementServer.class.getResource("").toURI()).list();
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith("Api.class")) {
                    Class<?> group = Class.forName(getClass().getPackage().getName() + "." + name.substring(0, name.length() - 6));
                    groups.put(group, group.getConstructor(ReplacementServer.class).newInstance(this));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot register the endpoint groups", e);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        new ReplacementServer(port).start();
        System.out.println("Replacement server at http://127.0.0.1:" + port + " (Ctrl-C stops it)");
    }

    public void route(String path, Handler handler) {
        routes.put(path.startsWith("/") ? path : "/" + path, handler);
    }

    public <T> T api(Class<T> group) {
        return group.cast(groups.get(group));
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public String lastSmsCode(String phone) {
        return store.smsCodes.get(phone);
    }

    public ReplacementServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                byte[] bytes = store.file(path.substring("/files/".length()));
                String type = URLConnection.guessContentTypeFromName(path);
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                respond(exchange, bytes != null ? 200 : 404, bytes != null ? bytes : new byte[0]);
                return;
            }
            Handler handler = routes.get(path);
            if (handler == null) {
                System.err.println("[server] no route for " + path);
                respond(exchange, 404, new byte[0]);
                return;
            }
            JsonObject envelope = new JsonObject();
            try {
                Object data = handler.handle(new Request(exchange, store));
                envelope.addProperty("code", 1);
                envelope.addProperty("message", "成功");
                envelope.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
            } catch (ApiError e) {
                envelope.addProperty("code", e.code);
                envelope.addProperty("message", e.getMessage());
            } catch (RuntimeException e) {
                e.printStackTrace();
                envelope.addProperty("code", ApiError.EXCEPTION);
                envelope.addProperty("message", "服务器异常");
            }
            envelope.addProperty("time", System.currentTimeMillis());
            // ASCII only (others as \\uXXXX): the app reads answers in the device's default charset.
            StringBuilder json = new StringBuilder();
            for (char c : envelope.toString().toCharArray()) {
                json.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            respond(exchange, 200, json.toString().getBytes(StandardCharsets.US_ASCII));
        } finally {
            exchange.close();
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
