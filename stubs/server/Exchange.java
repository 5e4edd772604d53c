package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/** One request to the stand-in server, with what the routes read from it and how they answer. */
public final class Exchange {

    private final HttpExchange he;
    private final Map<String, String> query;
    private byte[] body;
    private Map<String, String> form;

    Exchange(HttpExchange he) {
        this.he = he;
        this.query = parse(he.getRequestURI().getRawQuery());
    }

    public String method() {
        return he.getRequestMethod();
    }

    /** The Host header without its port. */
    public String host() {
        String h = he.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        int colon = h.indexOf(':');
        return colon < 0 ? h : h.substring(0, colon);
    }

    public String path() {
        return he.getRequestURI().getPath();
    }

    public String header(String name) {
        return he.getRequestHeaders().getFirst(name);
    }

    public String query(String name) {
        return query.get(name);
    }

    /** A query parameter, else a form field of the body. */
    public String param(String name) throws IOException {
        String v = query.get(name);
        return v != null ? v : form().get(name);
    }

    public Map<String, String> form() throws IOException {
        if (form == null) {
            form = parse(new String(body(), StandardCharsets.UTF_8));
        }
        return form;
    }

    public byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = he.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                body = out.toByteArray();
            }
        }
        return body;
    }

    /** The request's "data" parameter, decoded: the client encodes the payload JSON as Base64 of its UTF-8 bytes. */
    public JsonObject data() throws IOException {
        return decode(param("data"));
    }

    /** The inverse of the clients' payload encoding (Base64 of the UTF-8 JSON). */
    public static JsonObject decode(String encoded) {
        if (encoded == null || encoded.isEmpty()) return new JsonObject();
        String json = new String(Base64.getMimeDecoder().decode(encoded), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** The payload encoding of the clients, for answers that carry encoded data. */
    public static String encode(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** A cookie sent with the request, from the Cookie headers (any case). */
    public String cookie(String name) {
        for (Map.Entry<String, java.util.List<String>> e : he.getRequestHeaders().entrySet()) {
            if (!e.getKey().equalsIgnoreCase("cookie")) continue;
            for (String line : e.getValue()) {
                for (String part : line.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                        return part.substring(eq + 1).trim();
                    }
                }
            }
        }
        return null;
    }

    public void setCookie(String cookie) {
        he.getResponseHeaders().add("Set-Cookie", cookie);
    }

    /** {"code": code, "msg": msg}, the answer of the account, pay and floating-window APIs. */
    public static JsonObject result(int code, String msg) {
        JsonObject json = new JsonObject();
        json.addProperty("code", code);
        json.addProperty("msg", msg);
        return json;
    }

    /** Answers {"code": code, "msg": msg}. */
    public void answer(int code, String msg) throws IOException {
        json(result(code, msg));
    }

    /** Text made safe for a page. */
    public static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public void json(JsonObject o) throws IOException {
        send(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void html(String page) throws IOException {
        send(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String type, byte[] bytes) throws IOException {
        he.getResponseHeaders().set("Content-Type", type);
        he.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = he.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> parse(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
