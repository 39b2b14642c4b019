/*
 * Drive state lives in the host folder plus in-memory maps guarded by the one lock that handle
 * takes, so requests run one at a time. Unlike Graph, item ids, upload sessions and issued tokens
 * last only as long as this server object, and tokens never expire.
 */
package com.mirazo.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.OneDriveHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Microsoft Graph's OneDrive API on loopback (http://127.0.0.1:PORT/v1.0). One
 * account's drive is a folder on this machine, its app folder (special/approot) is
 * "Apps/SMS Backup and Restore" in it, and it answers, from what that folder holds, the calls that
 * microsoft-graph 2.10.0 makes: me/drive/root, special/approot, items/{id} (get, delete),
 * children (list with $top and next links, create folder), items/{id}:/{name}:/content (put),
 * items/{id}/content (download), items/{id}:/{name}:/createUploadSession and the chunk PUTs to
 * the session's upload URL. Requests need a token that signIn() issued. start() points
 * OneDriveHelper.SERVICE_ROOT_PROPERTY at it, stop() clears it.
 */
public class GraphServerStandIn {
    public static final String EMAIL = "owner@onedrive.local";
    public static final String APP_FOLDER = "Apps/SMS Backup and Restore";
    private static final Pattern ITEM_ROUTE = Pattern.compile(
            "/me/drive/(root|special/approot|items/([^/:]+))(?::/([^:]+):)?(/children|/content|/(?:microsoft\\.graph\\.)?createUploadSession)?");

    private final File mRoot;
    private final HttpServer mServer;
    private final String mServiceRoot;
    private final Set<String> mTokens = new HashSet<>();
    private final Map<String, File> mItems = new HashMap<>();
    private final Map<File, String> mIds = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, Integer> mChunks = new HashMap<>();

    private static class Session {
        File mTarget;
        ByteArrayOutputStream mContent = new ByteArrayOutputStream();
    }

    private GraphServerStandIn(File root) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
        mServiceRoot = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v1.0";
    }

    /** Starts the server with root as the drive's root folder. */
    public static GraphServerStandIn start(File root) throws IOException {
        root.mkdirs();
        GraphServerStandIn server = new GraphServerStandIn(root);
        server.mServer.start();
        System.setProperty(OneDriveHelper.SERVICE_ROOT_PROPERTY, server.mServiceRoot);
        return server;
    }

    public void stop() {
        System.clearProperty(OneDriveHelper.SERVICE_ROOT_PROPERTY);
        mServer.stop(0);
    }

    /** The account's sign-in: a new access token for it. */
    public synchronized String signIn() {
        String token = "eyJ0eXAiOiJKV1Qi." + UUID.randomUUID();
        mTokens.add(token);
        return token;
    }

    /** The app folder on this machine. */
    public File appFolder() {
        File folder = new File(mRoot, APP_FOLDER);
        folder.mkdirs();
        return folder;
    }

    /** How many chunk PUTs stored the file of this name. */
    public synchronized int chunks(String name) {
        return mChunks.getOrDefault(name, 0);
    }

    /** The drive item id of a file or folder in the drive. */
    public synchronized String idOf(File file) {
        return id(file);
    }

    /** The names of the files directly in the folder, sorted. */
    public static List<String> fileNames(File folder) {
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        names.sort(null);
        return names;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/upload/")) {
                uploadChunk(exchange, method, path.substring("/upload/".length()), body);
                return;
            }

            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !mTokens.contains(authorization.replaceFirst("(?i)^bearer ", ""))) {
                sendError(exchange, 401, "InvalidAuthenticationToken", "Access token has expired or is not yet valid.");
                return;
            }

            Matcher route = ITEM_ROUTE.matcher(path.replaceFirst("^/v1\\.0", ""));
            File item = !route.matches() ? null
                    : "root".equals(route.group(1)) ? mRoot
                    : route.group(2) == null ? appFolder() : mItems.get(route.group(2));
            if (item == null || !item.exists()) {
                sendError(exchange, route.matches() ? 404 : 400, route.matches() ? "itemNotFound" : "invalidRequest",
                        route.matches() ? "The resource could not be found." : "Unsupported request: " + path);
                return;
            }

            String name = route.group(3);
            String action = route.group(4) == null ? "" : route.group(4).replace("microsoft.graph.", "");
            if (name == null && action.isEmpty() && "GET".equals(method)) {
                send(exchange, 200, item(item));
            } else if (name == null && action.isEmpty() && "DELETE".equals(method)) {
                forget(item);
                send(exchange, 204, null);
            } else if (name == null && "/children".equals(action) && "GET".equals(method)) {
                children(exchange, item);
            } else if (name == null && "/children".equals(action) && "POST".equals(method)) {
                File folder = new File(item, JsonParser.parseString(new String(body, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("name").getAsString());
                if (folder.exists()) {
                    sendError(exchange, 409, "nameAlreadyExists", "An item with the same name already exists.");
                } else {
                    folder.mkdirs();
                    send(exchange, 201, item(folder));
                }
            } else if (name == null && "/content".equals(action) && "GET".equals(method) && item.isFile()) {
                byte[] content = Files.readAllBytes(item.toPath());
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            } else if (name != null && "/content".equals(action) && "PUT".equals(method)) {
                File file = new File(item, name);
                int status = file.exists() ? 200 : 201;
                Files.write(file.toPath(), body);
                send(exchange, status, item(file));
            } else if (name != null && "/createUploadSession".equals(action) && "POST".equals(method)) {
                String sessionId = UUID.randomUUID().toString();
                Session session = new Session();
                session.mTarget = new File(item, name);
                mSessions.put(sessionId, session);
                JsonObject uploadSession = new JsonObject();
                uploadSession.addProperty("uploadUrl", mServiceRoot.replace("/v1.0", "/upload/") + sessionId);
                // Nothing here checks this time, unlike a real session's expiry, so a session
                // stays usable until its last chunk arrives or it is deleted.
                uploadSession.addProperty("expirationDateTime", date(System.currentTimeMillis() + 3600000L));
                uploadSession.add("nextExpectedRanges", ranges(0));
                send(exchange, 200, uploadSession);
            } else {
                sendError(exchange, 400, "invalidRequest", "Unsupported request: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            // Any runtime failure, such as a folder-create body without "name", becomes a 400
            // invalidRequest rather than Graph's own error.
            sendError(exchange, 400, "invalidRequest", e.toString());
        } finally {
            exchange.close();
        }
    }

    private void uploadChunk(HttpExchange exchange, String method, String sessionId, byte[] chunk) throws IOException {
        Session session = mSessions.get(sessionId);
        if (session == null) {
            sendError(exchange, 404, "itemNotFound", "The upload session was not found.");
            return;
        }
        if ("DELETE".equals(method)) {
            mSessions.remove(sessionId);
            send(exchange, 204, null);
            return;
        }

        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)")
                .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        // The start must equal the bytes buffered so far and the length must match the header, so
        // a resent or out-of-order fragment gets 416.
        if (!"PUT".equals(method) || !range.matches() || Long.parseLong(range.group(1)) != session.mContent.size()
                || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != chunk.length) {
            sendError(exchange, 416, "invalidRange", "The uploaded fragment does not match the expected range.");
            return;
        }

        session.mContent.write(chunk);
        mChunks.merge(session.mTarget.getName(), 1, Integer::sum);
        if (session.mContent.size() < Long.parseLong(range.group(3))) {
            JsonObject next = new JsonObject();
            next.addProperty("expirationDateTime", date(System.currentTimeMillis() + 3600000L));
            next.add("nextExpectedRanges", ranges(session.mContent.size()));
            send(exchange, 202, next);
            return;
        }

        mSessions.remove(sessionId);
        int status = session.mTarget.exists() ? 200 : 201;
        Files.write(session.mTarget.toPath(), session.mContent.toByteArray());
        send(exchange, status, item(session.mTarget));
    }

    private void children(HttpExchange exchange, File folder) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? parts[1] : "");
        }
        int top = Integer.parseInt(query.getOrDefault("$top", "200"));
        // $skiptoken is a plain offset into the sorted listing, not an opaque token as in Graph:
        // with $top=2 over five children, pages hold items 0-1, 2-3 and 4, the next links carrying
        // skiptoken 2 and 4, and the last page has none.
        int skip = Integer.parseInt(query.getOrDefault("$skiptoken", "0"));

        File[] children = folder.listFiles();
        Arrays.sort(children);
        JsonArray value = new JsonArray();
        for (int i = skip; i < Math.min(children.length, skip + top); i++) {
            value.add(item(children[i]));
        }
        JsonObject page = new JsonObject();
        page.add("value", value);
        if (skip + top < children.length) {
            page.addProperty("@odata.nextLink", mServiceRoot + "/me/drive/items/" + id(folder)
                    + "/children?$top=" + top + "&$skiptoken=" + (skip + top));
        }
        send(exchange, 200, page);
    }

    private String id(File file) {
        String id = mIds.get(file);
        if (id == null) {
            // Graph ids are opaque; here they count up in the order files are first seen, so the
            // first one is 01STANDIN0000001.
            id = String.format(Locale.US, "01STANDIN%07X", mIds.size() + 1);
            mIds.put(file, id);
            mItems.put(id, file);
        }
        return id;
    }

    private void forget(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            forget(child);
        }
        file.delete();
        mItems.remove(mIds.remove(file));
    }

    private JsonObject item(File file) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id(file));
        item.addProperty("name", file.equals(mRoot) ? "root" : file.getName());
        item.addProperty("lastModifiedDateTime", date(file.lastModified()));
        // A java File gives no creation time, so createdDateTime repeats the last-modified time.
        item.addProperty("createdDateTime", date(file.lastModified()));
        if (!file.equals(mRoot)) {
            String parentPath = mRoot.toPath().relativize(file.getParentFile().toPath()).toString().replace(File.separatorChar, '/');
            JsonObject parent = new JsonObject();
            parent.addProperty("id", id(file.getParentFile()));
            parent.addProperty("path", "/drive/root:" + (parentPath.isEmpty() ? "" : "/" + parentPath));
            item.add("parentReference", parent);
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            JsonObject folder = new JsonObject();
            folder.addProperty("childCount", children == null ? 0 : children.length);
            item.add("folder", folder);
            item.addProperty("size", 0);
        } else {
            JsonObject fileFacet = new JsonObject();
            // Every file reports this one MIME type, whatever its name or content.
            fileFacet.addProperty("mimeType", "application/octet-stream");
            item.add("file", fileFacet);
            item.addProperty("size", file.length());
        }
        return item;
    }

    private static JsonArray ranges(long next) {
        JsonArray ranges = new JsonArray();
        ranges.add(next + "-");
        return ranges;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static void sendError(HttpExchange exchange, int status, String code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        send(exchange, status, body);
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
