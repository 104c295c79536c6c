package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Stand-in for Dropbox's servers (API v2, the routes DropboxService calls): create_folder_v2,
 * delete_v2, list_folder(/continue), upload and download. It keeps what it is sent in memory.
 * Its oauth2/token hands a new token for any sign-in code (the sign-in itself can't be had).
 * Paths are case-insensitive as in Dropbox; any bearer token is accepted unless one is set.
 * The app reaches it through the system property "dropbox.server" = getUrl() (DropboxClientFactory).
 */
public class DropboxServer {
    private static final int PAGE_SIZE = 100;

    /** A file or folder; folders have no data. */
    public static final class Entry {
        final String pathDisplay;
        final boolean folder;
        final String id;
        byte[] data;
        String rev;
        Date modified;

        Entry(String pathDisplay, boolean folder, String id) {
            this.pathDisplay = pathDisplay;
            this.folder = folder;
            this.id = id;
        }
    }

    private final HttpServer server;
    private final TreeMap<String, Entry> entries = new TreeMap<String, Entry>();
    private String acceptedToken;
    private int counter;

    public DropboxServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/2/files/", this::handle);
        server.createContext("/oauth2/token", this::token);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Only this token is accepted from now on; null accepts any. */
    public synchronized void setAcceptedToken(String token) {
        acceptedToken = token;
    }

    /** The content of a stored file, or null. */
    public synchronized byte[] getFile(String path) {
        Entry entry = entries.get(path.toLowerCase());
        return entry == null || entry.folder ? null : entry.data;
    }

    public synchronized List<String> listPaths() {
        List<String> paths = new ArrayList<String>();
        for (Entry entry : entries.values()) {
            paths.add(entry.pathDisplay);
        }
        return paths;
    }

    private synchronized void token(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        Map result = new LinkedHashMap();
        result.put("token_type", "bearer");
        result.put("access_token", "token-" + (++counter));
        result.put("expires_in", 14400);
        // A new refresh token comes with every grant, refresh requests included, while Dropbox's
        // refresh grant returns no refresh_token.
        result.put("refresh_token", "refresh-" + counter);
        result.put("uid", "1");
        result.put("account_id", "dbid:test");
        sendJson(exchange, 200, result);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (token.isEmpty() || (acceptedToken != null && !acceptedToken.equals(token))) {
                sendJson(exchange, 401, error("invalid_access_token", tag("invalid_access_token")));
                return;
            }
            String route = exchange.getRequestURI().getPath().substring("/2/files/".length());
            byte[] body = readAll(exchange.getRequestBody());
            boolean content = route.equals("upload") || route.equals("download");
            String argText = content ? exchange.getRequestHeaders().getFirst("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
            Map arg = (Map) JSONValue.parse(argText == null || argText.isEmpty() ? "{}" : argText);
            switch (route) {
                case "create_folder_v2":
                    createFolder(exchange, (String) arg.get("path"));
                    break;
                case "delete_v2":
                    delete(exchange, (String) arg.get("path"));
                    break;
                case "list_folder":
                    list(exchange, (String) arg.get("path"), 0);
                    break;
                // The cursor only marks a position in the folder as it stands when continue is
                // called, unlike Dropbox, whose cursor reports just the changes since it was
                // issued, deletions included.
                case "list_folder/continue":
                    String[] cursor = ((String) arg.get("cursor")).split("\n", 2);
                    list(exchange, cursor[1], Integer.parseInt(cursor[0]));
                    break;
                case "upload":
                    upload(exchange, (String) arg.get("path"), arg.get("mode"), body);
                    break;
                case "download":
                    download(exchange, (String) arg.get("path"));
                    break;
                default:
                    sendText(exchange, 404, "Unknown route " + route);
            }
        } catch (RuntimeException e) {
            sendText(exchange, 400, "Bad request: " + e);
        }
    }

    private void createFolder(HttpExchange exchange, String path) throws IOException {
        Entry existing = entries.get(path.toLowerCase());
        if (existing != null) {
            Map conflict = tag("conflict");
            conflict.put("conflict", tag(existing.folder ? "folder" : "file"));
            Map error = tag("path");
            error.put("path", conflict);
            sendJson(exchange, 409, error("path/conflict/", error));
            return;
        }
        Map result = new LinkedHashMap();
        result.put("metadata", metadata(makeFolders(path)));
        sendJson(exchange, 200, result);
    }

    private void delete(HttpExchange exchange, String path) throws IOException {
        String key = path.toLowerCase();
        Entry entry = entries.get(key);
        if (entry == null) {
            Map error = tag("path_lookup");
            error.put("path_lookup", tag("not_found"));
            sendJson(exchange, 409, error("path_lookup/not_found/", error));
            return;
        }
        entries.subMap(key + "/", key + "0").clear();
        entries.remove(key);
        Map result = new LinkedHashMap();
        result.put("metadata", metadata(entry));
        sendJson(exchange, 200, result);
    }

    /**
     * Only direct children are listed, 100 a page, whatever the recursive and limit arguments say,
     * while Dropbox lists the whole subtree when recursive is true and honours limit.
     */
    private void list(HttpExchange exchange, String path, int offset) throws IOException {
        String key = path.toLowerCase();
        Entry folder = entries.get(key);
        if (!key.isEmpty() && (folder == null || !folder.folder)) {
            Map error = tag("path");
            error.put("path", tag(folder == null ? "not_found" : "not_folder"));
            // The summary says path/not_found/ even when the tag is not_folder, whereas Dropbox
            // builds the summary from the actual tag.
            sendJson(exchange, 409, error("path/not_found/", error));
            return;
        }
        List children = new ArrayList();
        for (Map.Entry<String, Entry> e : entries.subMap(key + "/", key + "0").entrySet()) {
            if (e.getKey().indexOf('/', key.length() + 1) < 0) {
                children.add(metadata(e.getValue()));
            }
        }
        int end = Math.min(children.size(), offset + PAGE_SIZE);
        Map result = new LinkedHashMap();
        result.put("entries", children.subList(Math.min(offset, end), end));
        result.put("cursor", end + "\n" + path);
        result.put("has_more", end < children.size());
        sendJson(exchange, 200, result);
    }

    /**
     * Bodies of any size are stored, while Dropbox's upload route refuses ones over 150 MB.
     */
    private void upload(HttpExchange exchange, String path, Object mode, byte[] data) throws IOException {
        String key = path.toLowerCase();
        Entry entry = entries.get(key);
        // Only the overwrite mode replaces a file; update with a matching rev and autorename are
        // ignored, so those conflict here unless the content is unchanged, whereas Dropbox
        // overwrites on a matching rev and renames when autorename is set.
        boolean overwrite = "overwrite".equals(mode) || (mode instanceof Map && "overwrite".equals(((Map) mode).get(".tag")));
        if (entry != null && (entry.folder || (!overwrite && !Arrays.equals(entry.data, data)))) {
            Map conflict = tag("conflict");
            conflict.put("conflict", tag(entry.folder ? "folder" : "file"));
            Map reason = new LinkedHashMap();
            reason.put("reason", conflict);
            reason.put("upload_session_id", "none");
            Map error = tag("path");
            error.putAll(reason);
            sendJson(exchange, 409, error("path/conflict/", error));
            return;
        }
        if (entry == null) {
            int slash = path.lastIndexOf('/');
            if (slash > 0) {
                makeFolders(path.substring(0, slash));
            }
            entry = new Entry(path, false, "id:" + (++counter));
            entries.put(key, entry);
        }
        if (entry.data == null || !Arrays.equals(entry.data, data)) {
            entry.data = data;
            entry.rev = String.format("%09x", ++counter);
            // Both modified times take the server's clock, the client_modified argument Dropbox
            // would store is ignored, and no content_hash is kept.
            entry.modified = new Date();
        }
        sendJson(exchange, 200, metadata(entry));
    }

    private void download(HttpExchange exchange, String path) throws IOException {
        Entry entry = entries.get(path.toLowerCase());
        if (entry == null || entry.folder) {
            Map error = tag("path");
            error.put("path", tag(entry == null ? "not_found" : "not_file"));
            // The summary says path/not_found/ even when the tag is not_file, whereas Dropbox
            // builds the summary from the actual tag.
            sendJson(exchange, 409, error("path/not_found/", error));
            return;
        }
        exchange.getResponseHeaders().add("Dropbox-API-Result", JSONValue.toJSONString(metadata(entry)));
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, entry.data.length == 0 ? -1 : entry.data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(entry.data);
        out.close();
    }

    /** Creates the folder and its missing parents; returns the folder. */
    private Entry makeFolders(String path) {
        Entry folder = null;
        int start = 1;
        while (start <= path.length()) {
            int slash = path.indexOf('/', start);
            String part = slash < 0 ? path : path.substring(0, slash);
            folder = entries.get(part.toLowerCase());
            if (folder == null) {
                folder = new Entry(part, true, "id:" + (++counter));
                entries.put(part.toLowerCase(), folder);
            }
            start = slash < 0 ? path.length() + 1 : slash + 1;
        }
        return folder;
    }

    private static Map metadata(Entry entry) {
        Map meta = tag(entry.folder ? "folder" : "file");
        meta.put("name", entry.pathDisplay.substring(entry.pathDisplay.lastIndexOf('/') + 1));
        meta.put("path_lower", entry.pathDisplay.toLowerCase());
        meta.put("path_display", entry.pathDisplay);
        meta.put("id", entry.id);
        if (!entry.folder) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            meta.put("client_modified", format.format(entry.modified));
            meta.put("server_modified", format.format(entry.modified));
            meta.put("rev", entry.rev);
            meta.put("size", entry.data.length);
        }
        return meta;
    }

    private static Map tag(String tag) {
        Map map = new LinkedHashMap();
        map.put(".tag", tag);
        return map;
    }

    private static Map error(String summary, Map error) {
        Map map = new LinkedHashMap();
        map.put("error_summary", summary);
        map.put("error", error);
        return map;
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

    private static void sendJson(HttpExchange exchange, int status, Map json) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, status, JSONValue.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
