/*
 * Requests are served one at a time under the server's lock. Tokens, upload sessions and the list
 * of stored paths live in memory, while file contents are the app folder itself, so a test can
 * seed or inspect that folder directly. Paths resolve without regard to case, but new files and
 * folders keep the case the request gave.
 */
package com.mirazo.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.DropboxHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for Dropbox's API servers (api.dropboxapi.com and content.dropboxapi.com) on
 * loopback: an HTTPS server on 127.0.0.1:443 (the SDK builds https://HOST/... URLs and takes no
 * port) with a certificate made by keytool when it starts. It keeps one account whose app folder
 * is a folder on this machine and answers, from what that folder holds, the calls that
 * dropbox-core-sdk makes: users/get_current_account, files/upload, files/upload_session/start,
 * append_v2 and finish, files/list_folder (+/continue), files/download, files/delete_v2 and
 * files/create_folder_v2. Requests need a token that signIn() issued; expireTokens() makes them
 * expired. start() points DropboxHelper.HOST_PROPERTY at it, stop() clears it.
 */
public class DropboxServerStandIn {
    public static final String HOST = "127.0.0.1";
    public static final String EMAIL = "owner@dropbox.local";
    public static final String ACCOUNT_ID = "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc";
    public static final String UID = "3235641";
    private static final int PAGE_SIZE = 100;
    private static SSLContext sClientContext;

    private final File mRoot;
    private final HttpsServer mServer;
    private final Set<String> mTokens = new HashSet<>();
    private final Set<String> mExpiredTokens = new HashSet<>();
    private final Map<String, ByteArrayOutputStream> mSessions = new HashMap<>();
    private final List<String> mUploads = new ArrayList<>();

    private DropboxServerStandIn(File root, SSLContext serverContext) throws IOException {
        mRoot = root;
        mServer = HttpsServer.create(new InetSocketAddress(HOST, 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.createContext("/", this::handle);
    }

    /** Starts the server with root as the account's app folder. */
    public static DropboxServerStandIn start(File root) throws Exception {
        root.mkdirs();
        File keyStoreFile = File.createTempFile("dropbox-stand-in", ".p12");
        keyStoreFile.delete();
        char[] password = "stand-in".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "EC", "-dname", "CN=" + HOST, "-ext", "san=ip:" + HOST,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                "-storepass", new String(password)).redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        keyStoreFile.delete();

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keys.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("server", keyStore.getCertificate("server"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        sClientContext = clientContext;

        DropboxServerStandIn server = new DropboxServerStandIn(root, serverContext);
        server.mServer.start();
        System.setProperty(DropboxHelper.HOST_PROPERTY, HOST);
        return server;
    }

    /** The TLS context of a client that trusts this server's certificate (and nothing else). */
    public static SSLContext clientContext() {
        return sClientContext;
    }

    public void stop() {
        System.clearProperty(DropboxHelper.HOST_PROPERTY);
        mServer.stop(0);
    }

    /** The account's sign-in: a new access token for it. */
    public synchronized String signIn() {
        String token = "sl." + UUID.randomUUID().toString().replace("-", "");
        mTokens.add(token);
        return token;
    }

    /** Every token issued so far is expired from now on. */
    public synchronized void expireTokens() {
        mExpiredTokens.addAll(mTokens);
        mTokens.clear();
    }

    /** The app folder on this machine. */
    public File root() {
        return mRoot;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization == null ? "" : authorization.replaceFirst("(?i)^Bearer ", "");
            if (!mTokens.contains(token)) {
                String tag = mExpiredTokens.contains(token) ? "expired_access_token" : "invalid_access_token";
                send(exchange, 401, error(tag + "/", tag(tag)));
                return;
            }

            String argHeader = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
            JsonElement arg = JsonParser.parseString(argHeader != null ? argHeader
                    : body.length == 0 ? "null" : new String(body, StandardCharsets.UTF_8));
            switch (route) {
                case "/2/users/get_current_account":
                    send(exchange, 200, account());
                    break;
                case "/2/files/upload":
                    upload(exchange, arg.getAsJsonObject(), body);
                    break;
                case "/2/files/upload_session/start":
                    String sessionId = UUID.randomUUID().toString();
                    mSessions.put(sessionId, new ByteArrayOutputStream());
                    mSessions.get(sessionId).write(body);
                    JsonObject started = new JsonObject();
                    started.addProperty("session_id", sessionId);
                    send(exchange, 200, started);
                    break;
                // The cursor's close flag is never read, so appending after a close is still
                // accepted, which Dropbox refuses.
                case "/2/files/upload_session/append_v2":
                    if (appendToSession(exchange, arg.getAsJsonObject().getAsJsonObject("cursor"), body)) {
                        send(exchange, 200, null);
                    }
                    break;
                case "/2/files/upload_session/finish":
                    JsonObject cursor = arg.getAsJsonObject().getAsJsonObject("cursor");
                    if (appendToSession(exchange, cursor, body)) {
                        byte[] content = mSessions.remove(cursor.get("session_id").getAsString()).toByteArray();
                        upload(exchange, arg.getAsJsonObject().getAsJsonObject("commit"), content);
                    }
                    break;
                case "/2/files/list_folder":
                    listFolder(exchange, arg.getAsJsonObject().get("path").getAsString(), 0);
                    break;
                case "/2/files/list_folder/continue":
                    String[] position = new String(Base64.getDecoder().decode(
                            arg.getAsJsonObject().get("cursor").getAsString()), StandardCharsets.UTF_8).split("\n", 2);
                    listFolder(exchange, position[1], Integer.parseInt(position[0]));
                    break;
                case "/2/files/download":
                    download(exchange, arg.getAsJsonObject().get("path").getAsString());
                    break;
                case "/2/files/delete_v2":
                    delete(exchange, arg.getAsJsonObject().get("path").getAsString());
                    break;
                case "/2/files/create_folder_v2":
                    createFolder(exchange, arg.getAsJsonObject().get("path").getAsString());
                    break;
                default:
                    send(exchange, 400, null, "Unknown API function: " + route);
                    break;
            }
        } catch (RuntimeException e) {
            send(exchange, 400, null, "Error in call: " + e);
        } finally {
            exchange.close();
        }
    }

    private JsonObject account() {
        JsonObject name = new JsonObject();
        name.addProperty("given_name", "Stand");
        name.addProperty("surname", "In");
        name.addProperty("familiar_name", "Stand");
        name.addProperty("display_name", "Stand In");
        name.addProperty("abbreviated_name", "SI");
        JsonObject rootInfo = tag("user");
        rootInfo.addProperty("root_namespace_id", UID);
        rootInfo.addProperty("home_namespace_id", UID);
        JsonObject account = new JsonObject();
        account.addProperty("account_id", ACCOUNT_ID);
        account.add("name", name);
        account.addProperty("email", EMAIL);
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "https://db.tt/standin");
        account.addProperty("is_paired", false);
        account.add("account_type", tag("basic"));
        account.add("root_info", rootInfo);
        return account;
    }

    /**
     * Only the mode's tag is read, and autorename and an update mode's rev are ignored. Any mode
     * but add overwrites, and under add a differing file gets 409 where Dropbox with autorename
     * would store a renamed copy.
     */
    private void upload(HttpExchange exchange, JsonObject commit, byte[] content) throws IOException {
        String path = commit.get("path").getAsString();
        String mode = "add";
        JsonElement modeArg = commit.get("mode");
        if (modeArg != null) {
            mode = modeArg.isJsonObject() ? modeArg.getAsJsonObject().get(".tag").getAsString() : modeArg.getAsString();
        }

        File target = resolve(path);
        if (target == null) {
            File parent = resolve(path.substring(0, path.lastIndexOf('/')));
            parent = parent != null ? parent : new File(mRoot, path.substring(0, path.lastIndexOf('/')));
            parent.mkdirs();
            target = new File(parent, path.substring(path.lastIndexOf('/') + 1));
        } else if (target.isDirectory() || ("add".equals(mode) && !Arrays.equals(Files.readAllBytes(target.toPath()), content))) {
            JsonObject reason = tag("conflict");
            reason.add("conflict", tag(target.isDirectory() ? "folder" : "file"));
            JsonObject failed = tag("path");
            failed.add("reason", reason);
            failed.addProperty("upload_session_id", UUID.randomUUID().toString());
            send(exchange, 409, error("path/conflict/", failed));
            return;
        }

        Files.write(target.toPath(), content);
        mUploads.add(path);
        send(exchange, 200, metadata(target, false));
    }

    private boolean appendToSession(HttpExchange exchange, JsonObject cursor, byte[] content) throws IOException {
        ByteArrayOutputStream session = mSessions.get(cursor.get("session_id").getAsString());
        if (session == null) {
            JsonObject lookup = tag("lookup_failed");
            lookup.add("lookup_failed", tag("not_found"));
            send(exchange, 409, error("not_found/", lookup));
            return false;
        }
        if (cursor.get("offset").getAsLong() != session.size()) {
            JsonObject offset = tag("incorrect_offset");
            offset.addProperty("correct_offset", session.size());
            JsonObject lookup = tag("lookup_failed");
            lookup.add("lookup_failed", offset);
            send(exchange, 409, error("incorrect_offset/", lookup));
            return false;
        }
        session.write(content);
        return true;
    }

    /**
     * The recursive and limit arguments are never read: only direct children are listed, always in
     * pages of PAGE_SIZE, while Dropbox honours both.
     */
    private void listFolder(HttpExchange exchange, String path, int start) throws IOException {
        File folder = resolve(path);
        if (folder == null || !folder.isDirectory()) {
            send(exchange, 409, error("path/not_found/", pathError("path", "not_found")));
            return;
        }

        File[] children = folder.listFiles();
        Arrays.sort(children);
        JsonArray entries = new JsonArray();
        int end = Math.min(children.length, start + PAGE_SIZE);
        for (int i = start; i < end; i++) {
            entries.add(metadata(children[i], true));
        }
        JsonObject page = new JsonObject();
        page.add("entries", entries);
        page.addProperty("cursor", Base64.getEncoder().encodeToString(
                (end + "\n" + path).getBytes(StandardCharsets.UTF_8)));
        page.addProperty("has_more", end < children.length);
        send(exchange, 200, page);
    }

    private void download(HttpExchange exchange, String path) throws IOException {
        File file = resolve(path);
        if (file == null || !file.isFile()) {
            send(exchange, 409, error("path/not_found/", pathError("path", "not_found")));
            return;
        }

        byte[] content = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file, false).toString());
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    private void delete(HttpExchange exchange, String path) throws IOException {
        File file = resolve(path);
        if (file == null || file.equals(mRoot)) {
            send(exchange, 409, error("path_lookup/not_found/", pathError("path_lookup", "not_found")));
            return;
        }

        JsonObject deleted = new JsonObject();
        deleted.add("metadata", metadata(file, true));
        deleteTree(file);
        send(exchange, 200, deleted);
    }

    /**
     * An existing path always reports a folder conflict, even when a file is there, where Dropbox
     * reports a file conflict; autorename is ignored.
     */
    private void createFolder(HttpExchange exchange, String path) throws IOException {
        if (resolve(path) != null) {
            JsonObject conflict = tag("conflict");
            conflict.add("conflict", tag("folder"));
            JsonObject pathError = tag("path");
            pathError.add("path", conflict);
            send(exchange, 409, error("path/conflict/folder/", pathError));
            return;
        }

        File parent = resolve(path.substring(0, path.lastIndexOf('/')));
        File folder = new File(parent != null ? parent : new File(mRoot, path.substring(0, path.lastIndexOf('/'))),
                path.substring(path.lastIndexOf('/') + 1));
        folder.mkdirs();
        JsonObject created = new JsonObject();
        created.add("metadata", metadata(folder, false));
        send(exchange, 200, created);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** The file at a Dropbox path ("" is the app folder), matched without case as Dropbox does. */
    private File resolve(String path) {
        File current = mRoot;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            File match = null;
            File[] children = current.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (child.getName().equalsIgnoreCase(segment)) {
                    match = child;
                }
            }
            if (match == null) {
                return null;
            }
            current = match;
        }
        return current;
    }

    private JsonObject metadata(File file, boolean tagged) {
        String display = mRoot.toPath().relativize(file.toPath()).toString();
        display = "/" + display.replace(File.separatorChar, '/');
        JsonObject metadata = tagged ? tag(file.isDirectory() ? "folder" : "file") : new JsonObject();
        metadata.addProperty("name", file.getName());
        metadata.addProperty("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.US).hashCode()));
        metadata.addProperty("path_lower", display.toLowerCase(Locale.US));
        metadata.addProperty("path_display", display);
        // No content_hash is sent, though Dropbox's file metadata carries one. The commit's
        // client_modified is also ignored, so both times are the local file's modification time.
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            metadata.addProperty("client_modified", modified);
            metadata.addProperty("server_modified", modified);
            metadata.addProperty("rev", String.format(Locale.US, "%015x", file.lastModified()));
            metadata.addProperty("size", file.length());
            metadata.addProperty("is_downloadable", true);
        }
        return metadata;
    }

    private static JsonObject tag(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    private static JsonObject pathError(String tag, String reason) {
        JsonObject error = tag(tag);
        error.add(tag, tag(reason));
        return error;
    }

    private static JsonObject error(String summary, JsonObject error) {
        JsonObject body = new JsonObject();
        body.addProperty("error_summary", summary);
        body.add("error", error);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, json, json == null ? "null" : json.toString());
    }

    private static void send(HttpExchange exchange, int status, JsonElement json, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", json != null || "null".equals(text)
                ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The paths of the files stored so far, in order. */
    public synchronized List<String> uploads() {
        return new ArrayList<>(mUploads);
    }

    /** The names of the files in the app folder's top level, sorted. */
    public List<String> fileNames() {
        List<String> names = new ArrayList<>();
        File[] files = mRoot.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isFile()) {
                names.add(file.getName());
            }
        }
        names.sort(null);
        return names;
    }
}
