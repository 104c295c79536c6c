package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for Google Drive's servers (API v3, the calls GoogleDriveCloudService makes): files
 * list (with the q expressions the app writes), get (metadata, or content with alt=media), create
 * and update (metadata, or with content through the resumable upload the client uses). Files are
 * kept in memory; trashed files stay and are listed unless the query asks for trashed=false, as on
 * Drive. Any bearer token is accepted unless one is set. The app reaches it through the system
 * property "gdrive.server" = getUrl() (GoogleDriveCloudService).
 */
public class DriveServer {
    private static final Pattern IN_PARENTS = Pattern.compile("'(.*)' in parents");
    private static final Pattern COMPARE = Pattern.compile("(\\w+)\\s*(=|contains)\\s*(?:'(.*)'|(true|false))");

    private final HttpServer server;
    private final Map<String, Map> files = new LinkedHashMap<String, Map>();
    private final Map<String, byte[]> contents = new HashMap<String, byte[]>();
    /** Resumable uploads under way: the file (null to create), its metadata and the bytes so far. */
    private final Map<String, Object[]> uploads = new HashMap<String, Object[]>();
    private String acceptedToken;
    private int counter;

    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drive/v3/files", this::handle);
        server.createContext("/upload/drive/v3/files", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Only this token is accepted from now on; null accepts any. */
    public synchronized void setAcceptedToken(String token) {
        acceptedToken = token;
    }

    /** The metadata of the files named so, trashed or not. */
    public synchronized List<Map> findByName(String name) {
        List<Map> found = new ArrayList<Map>();
        for (Map file : files.values()) {
            if (name.equals(file.get("name"))) found.add(file);
        }
        return found;
    }

    /** The content of a file, or null. */
    public synchronized byte[] getContent(String id) {
        return contents.get(id);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (token.isEmpty() || (acceptedToken != null && !acceptedToken.equals(token))) {
                sendError(exchange, 401, "Invalid Credentials");
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath();
            boolean upload = path.startsWith("/upload/");
            String id = path.replaceFirst("^(/upload)?/drive/v3/files/?", "");
            String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : exchange.getRequestMethod();
            // the client sends its content gzipped
            byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody());
            if (upload && query.containsKey("upload_id")) {
                uploadContent(exchange, query.get("upload_id"), body);
            } else if (upload) {
                // the resumable upload starts: metadata now, content to the returned location
                String uploadId = String.valueOf(++counter);
                String type = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
                Map meta = json(body);
                if (type != null && !meta.containsKey("mimeType")) meta.put("mimeType", type);
                uploads.put(uploadId, new Object[]{id.isEmpty() ? null : id, meta, new ByteArrayOutputStream()});
                exchange.getResponseHeaders().add("Location", getUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                send(exchange, 200, new byte[0], null);
            } else if (id.isEmpty() && method.equals("GET")) {
                list(exchange, query.get("q"), query.get("spaces"));
            } else if (id.isEmpty() && method.equals("POST")) {
                sendJson(exchange, 200, create(json(body)));
            } else if (!files.containsKey(id)) {
                sendError(exchange, 404, "File not found: " + id);
            } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                send(exchange, 200, contents.containsKey(id) ? contents.get(id) : new byte[0], "application/octet-stream");
            } else if (method.equals("GET")) {
                // The whole stored metadata is sent whatever the fields parameter asks, while
                // Drive returns only the default fields or those named.
                sendJson(exchange, 200, files.get(id));
            } else if (method.equals("PATCH")) {
                sendJson(exchange, 200, update(id, json(body)));
            } else {
                // DELETE, which Drive answers by deleting the file for good, gets 405 here.
                sendError(exchange, 405, "Unsupported " + method);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, "Bad request: " + e);
        }
    }

    private void uploadContent(HttpExchange exchange, String uploadId, byte[] data) throws IOException {
        Object[] upload = uploads.get(uploadId);
        if (upload == null) {
            sendError(exchange, 404, "No upload " + uploadId);
            return;
        }
        ByteArrayOutputStream received = (ByteArrayOutputStream) upload[2];
        // Each chunk is appended whatever start offset its Content-Range names, unlike Drive,
        // which places the bytes at that offset.
        received.write(data);
        // "bytes 0-9/10", "bytes 0-9/*" (more to come) or "bytes */10"
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String total = range == null ? String.valueOf(received.size()) : range.substring(range.indexOf('/') + 1);
        if (total.equals("*") || Long.parseLong(total) > received.size()) {
            if (received.size() > 0) exchange.getResponseHeaders().add("Range", "bytes=0-" + (received.size() - 1));
            send(exchange, 308, new byte[0], null);
            return;
        }
        uploads.remove(uploadId);
        Map file = upload[0] == null ? create((Map) upload[1]) : update((String) upload[0], (Map) upload[1]);
        contents.put((String) file.get("id"), received.toByteArray());
        sendJson(exchange, 200, file);
    }

    private Map create(Map meta) {
        Map file = new LinkedHashMap();
        // Only these defaults and the client's fields exist, whereas Drive also fills in fields
        // such as createdTime, modifiedTime and size.
        file.put("kind", "drive#file");
        file.put("id", "file" + (++counter));
        file.put("name", "Untitled");
        file.put("mimeType", "application/octet-stream");
        file.put("parents", Collections.singletonList("root"));
        file.put("trashed", false);
        file.putAll(meta);
        files.put((String) file.get("id"), file);
        return file;
    }

    /** Drive merges properties; the other fields given replace the old ones. */
    private Map update(String id, Map meta) {
        Map file = files.get(id);
        Map properties = (Map) meta.remove("properties");
        file.putAll(meta);
        if (properties != null) {
            Map merged = file.containsKey("properties") ? new LinkedHashMap((Map) file.get("properties")) : new LinkedHashMap();
            merged.putAll(properties);
            file.put("properties", merged);
        }
        return file;
    }

    /**
     * Every match comes back in one page with no nextPageToken, and pageSize, pageToken and fields
     * are ignored, unlike Drive, which pages results and by default returns only kind, id, name
     * and mimeType.
     */
    private void list(HttpExchange exchange, String q, String spaces) throws IOException {
        boolean appData = "appDataFolder".equals(spaces);
        List found = new ArrayList();
        for (Map file : files.values()) {
            if (((List) file.get("parents")).contains("appDataFolder") == appData && matches(file, q)) {
                found.add(file);
            }
        }
        Map result = new LinkedHashMap();
        result.put("kind", "drive#fileList");
        result.put("files", found);
        sendJson(exchange, 200, result);
    }

    /** The q expressions the app writes: clauses joined by "and". */
    private static boolean matches(Map file, String q) {
        if (q == null) return true;
        for (String clause : q.split(" and ")) {
            clause = clause.trim();
            Matcher in = IN_PARENTS.matcher(clause);
            Matcher compare = COMPARE.matcher(clause);
            if (in.matches()) {
                if (!((List) file.get("parents")).contains(in.group(1))) return false;
            } else if (compare.matches()) {
                String value = String.valueOf(file.get(compare.group(1)));
                String wanted = compare.group(3) != null ? compare.group(3) : compare.group(4);
                if (compare.group(2).equals("=") ? !value.equals(wanted) : !value.contains(wanted)) return false;
            } else {
                throw new IllegalArgumentException("Unknown query " + clause);
            }
        }
        return true;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map json(byte[] body) {
        return body.length == 0 ? new LinkedHashMap() : new LinkedHashMap((Map) JSONValue.parse(new String(body, StandardCharsets.UTF_8)));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * The body holds only code and message, without the errors array that Drive's error responses
     * also carry.
     */
    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        Map error = new LinkedHashMap();
        error.put("code", status);
        error.put("message", message);
        Map json = new LinkedHashMap();
        json.put("error", error);
        sendJson(exchange, status, json);
    }

    private static void sendJson(HttpExchange exchange, int status, Map json) throws IOException {
        send(exchange, status, JSONValue.toJSONString(json).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws IOException {
        if (type != null) exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
