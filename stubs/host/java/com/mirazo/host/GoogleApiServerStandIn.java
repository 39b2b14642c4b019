/*
 * dispatch is synchronized, so calls are answered one at a time and the sessions map and subclass
 * state share its lock. A request with an upload_id goes to putChunk before any token check. A
 * resumable initiation opens an UploadSession keyed by newId and answers with its Location, and
 * every other call reaches handle. An ApiError thrown on any path becomes Google's error body with
 * its code.
 */
package com.mirazo.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Base of the loopback replacements for Google's REST servers (Drive v3, Gmail v1), which can't be
 * had here. An HttpServer on 127.0.0.1 (a free port) takes the calls that the real
 * google-api-client libraries make: it accepts only tokens that GoogleSignInStandIn issued, runs
 * resumable media uploads (the initiation, then PUT chunks with Content-Range, answered with 308
 * until the last byte), honours X-HTTP-Method-Override, and answers in Google's JSON and error
 * format. The subclass stores what is uploaded in its folder. The system property that the app's
 * helper reads for its root URL points at this server from its start on.
 */
abstract class GoogleApiServerStandIn {
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (\\*|(\\d+)-(\\d+))/(\\*|\\d+)");

    protected final File mFolder;
    private final HttpServer mServer;
    private boolean mStopped;
    private final Map<String, UploadSession> mSessions = new HashMap<>();

    protected GoogleApiServerStandIn(File folder, String rootUrlProperty) throws IOException {
        mFolder = folder;
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::dispatch);
        mServer.start();
        System.setProperty(rootUrlProperty, getRootUrl());
    }

    public String getRootUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * Stops answering, as a server that can't be reached; stopping again does nothing.
     */
    public synchronized void stop() {
        if (!mStopped) {
            mStopped = true;
            mServer.stop(0);
        }
    }

    /**
     * Answers a call that is not an upload. Returns a JsonObject (sent as JSON), a byte[] (sent as
     * media) or null (204 No Content).
     */
    protected abstract Object handle(String method, String path, Map<String, String> query, byte[] body)
            throws ApiError, IOException;

    /**
     * Finishes a resumable upload: the metadata of the initiation and all of the media.
     */
    protected abstract JsonObject completeUpload(String method, String path, Map<String, String> query,
                                                 JsonObject metadata, String mediaType, byte[] media)
            throws ApiError, IOException;

    protected static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    protected static JsonObject parseJson(byte[] body) throws ApiError {
        if (body.length == 0) {
            return new JsonObject();
        }
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "parseError", "Parse Error");
        }
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            InputStream in = exchange.getRequestBody();
            byte[] body = readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(in) : in);

            String uploadId = query.get("upload_id");
            if (uploadId != null) {
                putChunk(exchange, uploadId, body);
                return;
            }

            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !authorization.startsWith("Bearer ")
                    || GoogleSignInStandIn.getAccountForToken(authorization.substring(7)) == null) {
                throw new ApiError(401, "authError", "Invalid Credentials");
            }

            if ("resumable".equals(query.get("uploadType"))) {
                UploadSession session = new UploadSession(method, path, query, parseJson(body),
                        exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"));
                String id = newId();
                mSessions.put(id, session);
                exchange.getResponseHeaders().set("Location", getRootUrl() + path.substring(1)
                        + "?uploadType=resumable&upload_id=" + id);
                send(exchange, 200, "application/json; charset=UTF-8", new byte[0]);
                return;
            }

            Object result = handle(method, path, query, body);
            if (result == null) {
                send(exchange, 204, null, null);
            } else if (result instanceof byte[]) {
                send(exchange, 200, "application/octet-stream", (byte[]) result);
            } else {
                sendJson(exchange, 200, (JsonObject) result);
            }
        } catch (ApiError e) {
            JsonObject detail = new JsonObject();
            detail.addProperty("domain", "global");
            detail.addProperty("reason", e.mReason);
            detail.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(detail);
            JsonObject error = new JsonObject();
            error.addProperty("code", e.mCode);
            error.addProperty("message", e.getMessage());
            error.add("errors", errors);
            JsonObject response = new JsonObject();
            response.add("error", error);
            sendJson(exchange, e.mCode, response);
        } finally {
            exchange.close();
        }
    }

    /**
     * One chunk of a resumable upload: "Content-Range: bytes first-last/total", where the total may
     * be "*" until the last chunk, and "bytes *&#47;total" asks how much has arrived.
     */
    private void putChunk(HttpExchange exchange, String uploadId, byte[] body) throws ApiError, IOException {
        UploadSession session = mSessions.get(uploadId);
        if (session == null) {
            throw new ApiError(404, "notFound", "Upload session not found");
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher matcher = CONTENT_RANGE.matcher(range == null ? "" : range);
        if (!matcher.matches()) {
            throw new ApiError(400, "badContent", "Missing or invalid Content-Range");
        }
        if (matcher.group(2) != null && Long.parseLong(matcher.group(2)) == session.mMedia.size()) {
            session.mMedia.write(body);
        }
        long total = "*".equals(matcher.group(4)) ? -1 : Long.parseLong(matcher.group(4));
        // The session is dropped once its last byte arrives, so a later status query gets 404
        // here, while Google answers a query on a finished upload with the resource.
        if (total >= 0 && session.mMedia.size() == total) {
            mSessions.remove(uploadId);
            sendJson(exchange, 200, completeUpload(session.mMethod, session.mPath, session.mQuery,
                    session.mMetadata, session.mMediaType, session.mMedia.toByteArray()));
            return;
        }
        if (session.mMedia.size() > 0) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (session.mMedia.size() - 1));
        }
        send(exchange, 308, null, null);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * An error answered in Google's format: {"error": {"code", "message", "errors": [{reason}]}}.
     */
    protected static class ApiError extends Exception {
        private final int mCode;
        private final String mReason;

        ApiError(int code, String reason, String message) {
            super(message);
            mCode = code;
            mReason = reason;
        }
    }

    private static class UploadSession {
        private final String mMethod;
        private final String mPath;
        private final Map<String, String> mQuery;
        private final JsonObject mMetadata;
        private final String mMediaType;
        private final ByteArrayOutputStream mMedia = new ByteArrayOutputStream();

        UploadSession(String method, String path, Map<String, String> query, JsonObject metadata, String mediaType) {
            mMethod = method;
            mPath = path;
            mQuery = query;
            mMetadata = metadata;
            mMediaType = mediaType;
        }
    }
}
