// Stand-in for Google Drive's REST API (v3), which can't be reached here: a small server on
// loopback that keeps the appDataFolder's files in memory and serves exactly the calls GDrive makes.
// It accepts the bearer tokens it was started with and answers 401 to any other.
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DriveServer implements AutoCloseable {

    /** Files by id: name and content. */
    public final Map<String, String[]> files = new LinkedHashMap<>();
    private final HttpServer http;
    private final String email;
    private final List<String> tokens;

    public DriveServer(String email, String... tokens) throws IOException {
        this.email = email;
        this.tokens = Arrays.asList(tokens);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    @Override public void close() { http.stop(0); }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                send(x, 401, "{\"error\":\"unauthenticated\"}");
                return;
            }
            String path = x.getRequestURI().getPath();
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = x.getRequestMethod();
            String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method.equals("GET") && path.equals("/drive/v3/about")) {
                send(x, 200, new JSONObject().put("user", new JSONObject().put("emailAddress", email)).toString());
            } else if (method.equals("GET") && path.equals("/drive/v3/files")) {
                // q is name='…'
                String name = q.getOrDefault("q", "").replaceAll("^name='(.*)'$", "$1");
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String[]> f : files.entrySet()) {
                    if (f.getValue()[0].equals(name)) list.put(new JSONObject().put("id", f.getKey()));
                }
                send(x, 200, new JSONObject().put("files", list).toString());
            } else if (method.equals("GET") && path.startsWith("/drive/v3/files/") && "media".equals(q.get("alt"))) {
                String[] f = files.get(path.substring("/drive/v3/files/".length()));
                if (f == null) send(x, 404, "{}"); else send(x, 200, f[1]);
            } else if (method.equals("POST") && path.equals("/upload/drive/v3/files")
                    && "multipart".equals(q.get("uploadType"))) {
                String type = x.getRequestHeaders().getFirst("Content-Type");
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                String[] parts = body.split(boundary);
                // parts: "", metadata, content, "--"
                JSONObject meta = new JSONObject(part(parts[1]));
                String id = "f" + (files.size() + 1);
                files.put(id, new String[]{meta.getString("name"), part(parts[2])});
                send(x, 200, new JSONObject().put("id", id).toString());
            } else if (method.equals("POST") && "PATCH".equals(override) && path.startsWith("/upload/drive/v3/files/")) {
                String[] f = files.get(path.substring("/upload/drive/v3/files/".length()));
                if (f == null) { send(x, 404, "{}"); return; }
                f[1] = body;
                send(x, 200, "{}");
            } else {
                send(x, 404, "{}");
            }
        } catch (Exception e) {
            send(x, 400, "{}");
        }
    }

    /** A multipart part's content: after its headers, without the closing line break. */
    private static String part(String p) {
        String c = p.substring(p.indexOf("\r\n\r\n") + 4);
        return c.endsWith("\r\n") ? c.substring(0, c.length() - 2) : c;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange x, int code, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
