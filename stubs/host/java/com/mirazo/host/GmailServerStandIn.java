/*
 * Message ids are kept in memory and contents in the folder, so getMessages returns only what this
 * instance stored.
 */
package com.mirazo.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mirazo.SMSBackupRestore.utilities.backup.cloud.GmailHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Replacement for the Gmail v1 server's users.messages.send (www.googleapis.com/gmail/v1), on
 * loopback, for the real google-api-services-gmail client that GmailHelper uses; it sets
 * GmailHelper.ROOT_URL_PROPERTY to itself. It takes the message as a resumable media upload
 * (message/rfc822) or as the "raw" field (base64url), stores it as ID.eml in its folder, and
 * answers with the sent Message (id, threadId, labelIds).
 */
public class GmailServerStandIn extends GoogleApiServerStandIn {
    private static final Pattern SEND_PATH = Pattern.compile("/(upload/)?gmail/v1/users/[^/]+/messages/send");

    private final List<String> mMessageIds = new ArrayList<>();

    public GmailServerStandIn(File folder) throws IOException {
        super(folder, GmailHelper.ROOT_URL_PROPERTY);
    }

    /**
     * The stored messages, in the order they were sent, each as it arrived (RFC 822).
     */
    public synchronized List<byte[]> getMessages() throws IOException {
        List<byte[]> messages = new ArrayList<>();
        for (String id : mMessageIds) {
            messages.add(Files.readAllBytes(new File(mFolder, id + ".eml").toPath()));
        }
        return messages;
    }

    @Override
    protected synchronized Object handle(String method, String path, Map<String, String> query, byte[] body)
            throws ApiError, IOException {
        // Media and multipart uploads to /upload/ get 404 here, though Gmail accepts them; only
        // resumable uploads reach completeUpload.
        if (!"POST".equals(method) || !SEND_PATH.matcher(path).matches() || path.startsWith("/upload/")) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        JsonObject message = parseJson(body);
        if (!message.has("raw")) {
            throw new ApiError(400, "invalidArgument", "'raw' RFC822 payload message string or uploading message via /upload/* URL required");
        }
        return store(Base64.getUrlDecoder().decode(message.get("raw").getAsString()));
    }

    @Override
    protected synchronized JsonObject completeUpload(String method, String path, Map<String, String> query,
                                                     JsonObject metadata, String mediaType, byte[] media)
            throws ApiError, IOException {
        if (!"POST".equals(method) || !SEND_PATH.matcher(path).matches() || !path.startsWith("/upload/")) {
            throw new ApiError(404, "notFound", "Not Found");
        }
        return store(media);
    }

    private JsonObject store(byte[] rfc822) throws ApiError, IOException {
        // Only an empty message is refused; Gmail also refuses one without a recipient.
        if (rfc822.length == 0) {
            throw new ApiError(400, "invalidArgument", "Recipient address required");
        }
        String id = newId();
        Files.write(new File(mFolder, id + ".eml").toPath(), rfc822);
        mMessageIds.add(id);

        JsonArray labels = new JsonArray();
        labels.add("SENT");
        JsonObject sent = new JsonObject();
        sent.addProperty("id", id);
        sent.addProperty("threadId", id);
        sent.add("labelIds", labels);
        return sent;
    }
}
