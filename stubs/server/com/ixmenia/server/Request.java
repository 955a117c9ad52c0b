// Replacement for the app's HTTP server (a test-side stand-in): one request's params, files and user.
package com.ixmenia.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Params come from the query, a form-encoded body or the text parts of a multipart body; the
 * multipart file parts are in files, by field name.
 */
public class Request {
    public static class Part {
        public final String fileName;
        public final byte[] bytes;

        Part(String fileName, byte[] bytes) {
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public final Map<String, String> params = new HashMap<>();
    public final Map<String, Part> files = new HashMap<>();
    private final Headers headers;
    private final Store store;

    Request(HttpExchange exchange, Store store) throws IOException {
        this.store = store;
        headers = exchange.getRequestHeaders();
        parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = headers.getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8));
        }
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String value = params.get(name);
        return value == null ? fallback : value;
    }

    public int intParam(String name, int fallback) throws ApiError {
        return (int) doubleParam(name, fallback);
    }

    public long longParam(String name, long fallback) throws ApiError {
        return (long) doubleParam(name, fallback);
    }

    /** A missing or empty param gives fallback; one that is not a number is a bad request. */
    public double doubleParam(String name, double fallback) throws ApiError {
        String value = params.get(name);
        try {
            return value == null || value.isEmpty() ? fallback : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ApiError(ApiError.INVALID_REQUEST, "参数错误：" + name);
        }
    }

    /**
     * The page of all that the params page (0-based) and pageSize name, under key, with hasMore;
     * an item is sent as it is when it is a JsonElement, else as GSON turns it into JSON.
     */
    public JsonObject page(String key, List<?> all) throws ApiError {
        int pageSize = Math.max(1, intParam("pageSize", 10));
        int from = Math.min(all.size(), Math.max(0, intParam("page", 0)) * pageSize);
        int to = Math.min(all.size(), from + pageSize);
        JsonArray items = new JsonArray();
        for (Object item : all.subList(from, to)) {
            items.add(item instanceof JsonElement ? (JsonElement) item : ReplacementServer.GSON.toJsonTree(item));
        }
        JsonObject page = new JsonObject();
        page.add(key, items);
        page.addProperty("hasMore", to < all.size());
        return page;
    }

    /**
     * The signed-in user, from the headers that ApiClient.buildSignedHeaders makes: X-Token,
     * X-Timestamp (ms, within 5 minutes of now) and X-Sign = hex MD5 of token + timestamp +
     * tokenKey. An endpoint that needs sign-in calls this first; the others never do.
     */
    public Store.User user() throws ApiError {
        String token = headers.getFirst("X-Token");
        String timestamp = headers.getFirst("X-Timestamp");
        String sign = headers.getFirst("X-Sign");
        if (token == null) {
            throw new ApiError(ApiError.UN_AUTHENTICATED, "请先登录");
        }
        if (timestamp == null || sign == null) {
            throw new ApiError(ApiError.INVALID_REQUEST, "请求缺少签名");
        }
        long time;
        try {
            time = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            time = 0;
        }
        if (Math.abs(System.currentTimeMillis() - time) > 5 * 60 * 1000) {
            throw new ApiError(ApiError.INVALID_TIMESTAMP, "请求时间无效，请校准手机时间");
        }
        Store.User user = store.find(u -> token.equals(u.token));
        if (user == null) {
            throw new ApiError(ApiError.INVALID_TOKEN, "登录已失效，请重新登录");
        }
        if (!md5(token + timestamp + user.tokenKey).equals(sign)) {
            throw new ApiError(ApiError.INVALID_SIGNATURE, "请求签名错误");
        }
        return user;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void parseForm(String form) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** Each part lies between "--boundary" lines: headers, a blank line, then the content. */
    private void parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0) {
                return;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                files.put(attribute(head, "name"), new Part(fileName, content));
            } else {
                params.put(attribute(head, "name"), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
