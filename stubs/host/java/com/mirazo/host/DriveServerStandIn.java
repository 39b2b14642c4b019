package com.mirazo.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GoogleDriveHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement for the Google Drive v3 server (www.googleapis.com/drive/v3), on loopback, for the
 * real google-api-services-drive client that GoogleDriveHelper uses; it sets
 * GoogleDriveHelper.ROOT_URL_PROPERTY to itself. It answers files.list (the q filters
 * "'ID' in parents", "trashed =", "name =", "mimeType =" and "!=" joined by "and"; pageSize and
 * pageToken), files.create of a folder or of a file with a resumable media upload, files.get
 * (metadata, or the content with alt=media, also under /download), files.update (metadata such
 * as trashed, or new content) and files.delete. The content of each file is stored in the folder under its id; the
 * metadata is kept while the server runs. "root" names the root folder, "My Drive".
 */
public class DriveServerStandIn extends GoogleApiServerStandIn {
    public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

    private static final Pattern FILE_PATH = Pattern.compile("/(upload/|download/)?drive/v3/files(/([^/]+))?");
    private static final Pattern IN_PARENTS = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)' in parents");
    private static final Pattern COMPARISON = Pattern.compile("(name|mimeType|trashed) (=|!=) ('((?:[^'\\\\]|\\\\.)*)'|true|false)");

    private final Map<String, JsonObject> mFiles = new LinkedHashMap<>();
    private final String mRootId = newId();

    public DriveServerStandIn(File folder) throws IOException {
        super(folder, GoogleDriveHelper.ROOT_URL_PROPERTY);
        JsonObject root = new JsonObject();
        root.addProperty("id", mRootId);
        root.addProperty("name", "My Drive");
        root.addProperty("mimeType", FOLDER_MIME_TYPE);
        root.addProperty("trashed", false);
        root.addProperty("modifiedTime", formatTime(System.currentTimeMillis()));
        mFiles.put(mRootId, root);
    }

    /**
     * Creates a folder, as the Drive web page would. Returns its id.
     */
    public synchronized String addFolder(String name, String parentId) throws Exception {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        metadata.addProperty("mimeType", FOLDER_MIME_TYPE);
        metadata.add("parents", parentsOf(parentId));
        return create(metadata, null, null).get("id").getAsString();
    }

    /**
     * Stores a file last changed at the given time, as an earlier upload would. Returns its id.
     */
    public synchronized String addFile(String name, String parentId, byte[] content, long modifiedMillis) throws Exception {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("name", name);
        metadata.addProperty("modifiedTime", formatTime(modifiedMillis));
        metadata.add("parents", parentsOf(parentId));
        return create(metadata, "text/xml", content).get("id").getAsString();
    }

    /**
     * The metadata of the folder's children, trashed ones included, in the order they were made.
     */
    public synchronized List<JsonObject> getChildren(String parentId) {
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject file : mFiles.values()) {
            if (isChildOf(file, resolveId(parentId))) {
                children.add(file.deepCopy());
            }
        }
        return children;
    }

    /**
     * The stored content of a file.
     */
    public byte[] getContent(String id) throws IOException {
        return Files.readAllBytes(new File(mFolder, id).toPath());
    }

    @Override
    protected synchronized Object handle(String method, String path, Map<String, String> query, byte[] body)
            throws ApiError, IOException {
        Matcher matcher = FILE_PATH.matcher(path);
        if (!matcher.matches() || "upload/".equals(matcher.group(1))) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        String id = matcher.group(3);
        if (id == null) {
            switch (method) {
                case "GET":
                    return list(query);
                case "POST":
                    return create(parseJson(body), null, null);
                default:
                    throw new ApiError(405, "methodNotAllowed", "Method not allowed");
            }
        }

        JsonObject file = find(id);
        switch (method) {
            case "GET":
                if ("media".equals(query.get("alt"))) {
                    if (FOLDER_MIME_TYPE.equals(file.get("mimeType").getAsString())) {
                        throw new ApiError(403, "fileNotDownloadable", "Only files with binary content can be downloaded");
                    }
                    return getContent(file.get("id").getAsString());
                }
                // Here and in files.list, the whole stored metadata is returned and the fields
                // parameter is ignored, while Drive returns only kind, id, name and mimeType
                // unless fields asks for more.
                return file;
            case "PATCH":
                return update(file, parseJson(body), null);
            case "DELETE":
                delete(file);
                return null;
            default:
                throw new ApiError(405, "methodNotAllowed", "Method not allowed");
        }
    }

    @Override
    protected synchronized JsonObject completeUpload(String method, String path, Map<String, String> query,
                                                     JsonObject metadata, String mediaType, byte[] media)
            throws ApiError, IOException {
        Matcher matcher = FILE_PATH.matcher(path);
        if (!matcher.matches() || !"upload/".equals(matcher.group(1))) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        if (matcher.group(3) == null && "POST".equals(method)) {
            return create(metadata, mediaType, media);
        }
        if (matcher.group(3) != null && "PATCH".equals(method)) {
            return update(find(matcher.group(3)), metadata, media);
        }
        throw new ApiError(405, "methodNotAllowed", "Method not allowed");
    }

    private JsonObject list(Map<String, String> query) throws ApiError {
        List<JsonObject> matches = new ArrayList<>();
        List<String> clauses = splitClauses(query.getOrDefault("q", ""));
        for (JsonObject file : mFiles.values()) {
            if (file.get("id").getAsString().equals(mRootId)) {
                continue;
            }
            boolean matchesAll = true;
            for (String clause : clauses) {
                matchesAll &= matches(file, clause);
            }
            if (matchesAll) {
                matches.add(file);
            }
        }

        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        JsonArray page = new JsonArray();
        for (int i = start; i < matches.size() && i < start + pageSize; i++) {
            page.add(matches.get(i));
        }
        JsonObject response = new JsonObject();
        response.addProperty("kind", "drive#fileList");
        if (start + pageSize < matches.size()) {
            response.addProperty("nextPageToken", String.valueOf(start + pageSize));
        }
        response.add("files", page);
        return response;
    }

    /**
     * Splits a q string at the "and"s that are outside quotes.
     */
    private static List<String> splitClauses(String q) {
        List<String> clauses = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && q.startsWith(" and ", i)) {
                clauses.add(q.substring(start, i).trim());
                start = i + 5;
            }
        }
        if (!q.trim().isEmpty()) {
            clauses.add(q.substring(start).trim());
        }
        return clauses;
    }

    private boolean matches(JsonObject file, String clause) throws ApiError {
        Matcher parents = IN_PARENTS.matcher(clause);
        if (parents.matches()) {
            return isChildOf(file, resolveId(unescape(parents.group(1))));
        }
        Matcher comparison = COMPARISON.matcher(clause);
        if (!comparison.matches()) {
            // Any other clause, such as a modifiedTime comparison or name contains, is rejected
            // here with 400, though the Drive query language accepts both.
            throw new ApiError(400, "invalid", "Invalid Value");
        }
        String value = comparison.group(4) != null ? unescape(comparison.group(4)) : comparison.group(3);
        boolean equal = value.equals(file.get(comparison.group(1)).getAsString());
        return "=".equals(comparison.group(2)) == equal;
    }

    private static String unescape(String value) {
        return value.replaceAll("\\\\(.)", "$1");
    }

    private JsonObject create(JsonObject metadata, String mediaType, byte[] media) throws ApiError, IOException {
        JsonObject file = new JsonObject();
        String id = newId();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", id);
        file.addProperty("name", metadata.has("name") ? metadata.get("name").getAsString() : "Untitled");
        String mimeType = metadata.has("mimeType") ? metadata.get("mimeType").getAsString()
                : mediaType != null ? mediaType : "application/octet-stream";
        file.addProperty("mimeType", mimeType);
        JsonArray parents = new JsonArray();
        for (JsonElement parent : metadata.has("parents") ? metadata.getAsJsonArray("parents") : parentsOf("root")) {
            JsonObject parentFolder = find(parent.getAsString());
            if (!FOLDER_MIME_TYPE.equals(parentFolder.get("mimeType").getAsString())) {
                throw new ApiError(400, "invalidParent", "The parent is not a folder");
            }
            parents.add(parentFolder.get("id").getAsString());
        }
        file.add("parents", parents);
        file.addProperty("trashed", false);
        file.addProperty("modifiedTime", metadata.has("modifiedTime") ? metadata.get("modifiedTime").getAsString()
                : formatTime(System.currentTimeMillis()));
        if (!FOLDER_MIME_TYPE.equals(mimeType)) {
            writeContent(file, media == null ? new byte[0] : media);
        }
        mFiles.put(id, file);
        return file;
    }

    private JsonObject update(JsonObject file, JsonObject metadata, byte[] media) throws IOException {
        // Only these keys are taken. The addParents and removeParents parameters are ignored here,
        // so a file cannot be moved to another folder, which Drive allows.
        for (String key : new String[]{"name", "mimeType", "trashed"}) {
            if (metadata.has(key)) {
                // Setting trashed on a folder marks only the folder itself here; Drive also
                // reports everything inside the folder as trashed.
                file.add(key, metadata.get(key));
            }
        }
        if (metadata.has("modifiedTime")) {
            file.add("modifiedTime", metadata.get("modifiedTime"));
        }
        if (media != null) {
            writeContent(file, media);
            file.addProperty("modifiedTime", formatTime(System.currentTimeMillis()));
        }
        return file;
    }

    /**
     * Deletes the file for good, a folder with everything in it.
     */
    private void delete(JsonObject file) {
        String id = file.get("id").getAsString();
        for (JsonObject child : new ArrayList<>(mFiles.values())) {
            if (isChildOf(child, id)) {
                delete(child);
            }
        }
        mFiles.remove(id);
        new File(mFolder, id).delete();
    }

    private void writeContent(JsonObject file, byte[] content) throws IOException {
        Files.write(new File(mFolder, file.get("id").getAsString()).toPath(), content);
        file.addProperty("size", String.valueOf(content.length));
    }

    private JsonObject find(String id) throws ApiError {
        JsonObject file = mFiles.get(resolveId(id));
        if (file == null) {
            throw new ApiError(404, "notFound", "File not found: " + id + ".");
        }
        return file;
    }

    private String resolveId(String id) {
        return "root".equals(id) ? mRootId : id;
    }

    private static boolean isChildOf(JsonObject file, String parentId) {
        return file.has("parents") && file.getAsJsonArray("parents").contains(new JsonPrimitive(parentId));
    }

    private static JsonArray parentsOf(String parentId) {
        JsonArray parents = new JsonArray();
        parents.add(parentId);
        return parents;
    }

    private static String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
