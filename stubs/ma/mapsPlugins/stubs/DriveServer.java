/*
 * Answers, from memory on a loopback port, the Drive v3 calls for listing, creating, uploading,
 * reading and deleting files, checking each bearer token against ShadowGoogleAuthUtil.
 */
package ma.mapsPlugins.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.api.client.util.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Drive's v3 REST server (absent here), for the calls oAuth makes through
 * google-api-services-drive: files.list with a q query ('id' in parents, field = value, and/or,
 * parentheses), files.create of a folder or of a file (resumable upload: POST, then PUT to the
 * Location), files.delete and files.get alt=media. Files are kept in memory; requests need a token
 * of ShadowGoogleAuthUtil. Listens on 127.0.0.1, port chosen by the system: see url().
 */
public class DriveServer {
    /** id -> metadata (id, name, mimeType, parents, createdTime, modifiedTime, trashed, visibility) */
    public final Map<String, JSONObject> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();
    /** upload_id -> metadata of a started resumable upload */
    private final Map<String, JSONObject> uploads = new ConcurrentHashMap<>();
    private final HttpServer server;
    private int lastId = 0;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a file (content null for a folder) and returns its new id. */
    public synchronized String add(JSONObject meta, byte[] content) throws JSONException {
        String id = "file" + (++lastId);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String now = sdf.format(new Date());
        // a modification time given with the file is kept, in UTC as Drive answers it
        String modified = meta.has("modifiedTime") ? sdf.format(new Date(DateTime.parseRfc3339(meta.getString("modifiedTime")).getValue())) : now;
        meta.put("id", id).put("createdTime", now).put("modifiedTime", modified).put("trashed", false).put("visibility", "limited");
        if (content != null) contents.put(id, content);
        files.put(id, meta);
        return id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String id = path.replaceAll("^/drive/v3/files/?", "");
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                query.put(pair.replaceAll("=.*", ""), URLDecoder.decode(pair.replaceAll("^[^=]*=?", ""), "UTF-8"));
            }
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            byte[] body = in.readAllBytes();
            JSONObject answer = null;
            if (auth == null || !ShadowGoogleAuthUtil.TOKENS.containsValue(auth.replaceFirst("^Bearer ", ""))) {
                status = 401;
            } else if (method.equals("PUT")) {
                // Only the id is answered, whereas Drive by default also returns kind, name and
                // mimeType; the same holds for folder creation.
                answer = new JSONObject().put("id", add(uploads.remove(query.get("upload_id")), body));
            } else if (method.equals("POST") && path.startsWith("/upload/")) {
                String uploadId = UUID.randomUUID().toString();
                uploads.put(uploadId, new JSONObject(new String(body, StandardCharsets.UTF_8))
                        .put("mimeType", exchange.getRequestHeaders().getFirst("X-Upload-Content-Type")));
                exchange.getResponseHeaders().set("Location", url() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
            } else if (method.equals("POST")) {
                answer = new JSONObject().put("id", add(new JSONObject(new String(body, StandardCharsets.UTF_8)), null));
            } else if (!id.isEmpty() && !files.containsKey(id)) {
                status = 404;
            } else if (method.equals("DELETE")) {
                files.remove(id);
                contents.remove(id);
                status = 204;
            } else if (!id.isEmpty()) {
                out = contents.getOrDefault(id, out);
            } else {
                JSONArray list = new JSONArray();
                for (JSONObject file : files.values()) {
                    if (query.get("q") == null || matches(query.get("q"), file)) list.put(file);
                }
                // Every stored field is listed and nothing is paged, whereas Drive returns only
                // the requested or default fields and pages with nextPageToken.
                answer = new JSONObject().put("files", list);
            }
            if (answer != null) {
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            }
        } catch (Exception e) {
            // Any failure answers 400 with plain text, whereas Drive sends a JSON error body and
            // other codes for other faults.
            status = 400;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Whether a file's metadata meets a Drive query. */
    static boolean matches(String q, JSONObject file) {
        Matcher m = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'|\\w+|[()=]").matcher(q);
        List<String> tokens = new ArrayList<>();
        while (m.find()) {
            // a quoted value keeps its opening quote as a mark, its escapes undone
            tokens.add(m.group(1) != null ? "'" + m.group(1).replaceAll("\\\\(.)", "$1") : m.group());
        }
        int[] at = {0};
        boolean result = or(tokens, at, file);
        if (at[0] != tokens.size()) throw new IllegalArgumentException("Invalid query: " + q);
        return result;
    }

    private static boolean or(List<String> tokens, int[] at, JSONObject file) {
        boolean result = and(tokens, at, file);
        while (at[0] < tokens.size() && tokens.get(at[0]).equals("or")) {
            at[0]++;
            result |= and(tokens, at, file);
        }
        return result;
    }

    private static boolean and(List<String> tokens, int[] at, JSONObject file) {
        boolean result = term(tokens, at, file);
        while (at[0] < tokens.size() && tokens.get(at[0]).equals("and")) {
            at[0]++;
            result &= term(tokens, at, file);
        }
        return result;
    }

    private static boolean term(List<String> tokens, int[] at, JSONObject file) {
        String left = tokens.get(at[0]++);
        if (left.equals("(")) {
            boolean result = or(tokens, at, file);
            if (!tokens.get(at[0]++).equals(")")) throw new IllegalArgumentException("')' expected");
            return result;
        }
        String operator = tokens.get(at[0]++);
        String right = tokens.get(at[0]++);
        if (operator.equals("in") && left.startsWith("'") && right.equals("parents")) {
            JSONArray parents = file.optJSONArray("parents");
            for (int i = 0; parents != null && i < parents.length(); i++) {
                if (parents.optString(i).equals(left.substring(1))) return true;
            }
            return false;
        }
        // Only 'x' in parents and field = value are understood; Drive also accepts operators such
        // as contains, != and not.
        if (!operator.equals("=") || left.startsWith("'")) throw new IllegalArgumentException("Invalid term near " + left);
        return String.valueOf(file.opt(left)).equals(right.startsWith("'") ? right.substring(1) : right);
    }
}
