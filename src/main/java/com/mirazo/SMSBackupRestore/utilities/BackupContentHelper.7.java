package com.mirazo.SMSBackupRestore.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;
import com.mirazo.SMSBackupRestore.controls.ProgressDialogFragment;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import com.mirazo.SMSBackupRestore.models.CallDetailComparerAscending;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.models.MessageComparerAscending;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.Format;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {
    private static final BackupContentHelper sBackupContentHelper = new BackupContentHelper();

    private boolean setMmsBodyAndStreamImages(Context context, KXmlParser parser, Message message, Writer writer) throws XmlPullParserException, IOException {
        if ("134".equals(parser.getAttributeValue("m_type"))) {
            message.setBody(context.getString(R.string.delivery_or_read_receipt));
            message.setReceipt(true);
            return false;
        }

        int eventType = parser.next();
        StringBuilder builder = new StringBuilder();
        boolean wroteImage = false;

        int partCount = -1;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("part")) {
                        partCount++;
                        String contentType = parser.getAttributeValue("", "ct");
                        if (!TextUtils.isEmpty(contentType) &&
                                !contentType.equalsIgnoreCase("application/smil")) {
                            if (contentType.equalsIgnoreCase("text/plain")) {
                                builder.append(parser.getAttributeValue("", "text"));
                                builder.append("\n");
                            } else {
                                message.addAttachmentDetail(partCount, contentType.substring(0, contentType.indexOf('/')));
                                builder.append(" ");

                                // Write image data part to writer, if available
                                if ((writer != null) && contentType.startsWith("image")) {
                                    if (parser.isFoundBinaryData()) {
                                        writer.write("<br/><img class=\"backupViewerImage\" src=\"data:");
                                        writer.write(contentType);
                                        writer.write(";base64,");
                                        parser.readAndAppendBinaryDataToWriter(writer);
                                        writer.write("\"/>");
                                        LogHelper.logDebug("HtmlExport: wrote image part " + contentType);
                                        wroteImage = true;
                                    } else {
                                        LogHelper.logDebug("HtmlExport: skipping image part with no binary data: " +
                                                contentType);
                                    }
                                }
                            }
                        }
                    } else if (name.equalsIgnoreCase("sms") || name.equalsIgnoreCase("mms")) {
                        LogHelper.logDebug("Found " + name + " element when looking for Parts. Xml seems corrupt.");
                        message.setBody(context.getString(R.string.mms_content_not_loaded));
                        return wroteImage;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (name.equalsIgnoreCase("mms") || name.equalsIgnoreCase("parts")) {
                        if (builder.length() == 0) {
                            message.setBody(context.getString(R.string.mms_content_not_loaded));
                        } else {
                            message.setBody(builder.toString());
                        }

                        return wroteImage;
                    }
                    break;
                default:
                    break;
            }

            eventType = parser.next();
        }

        if (builder.length() == 0) {
            message.setBody(context.getString(R.string.mms_content_not_loaded));
        } else {
            message.setBody(builder.toString());
        }

        return wroteImage;
    }

    private void writeHtmlMessageRowHybrid(Context context, Writer writer,
                                           Message message, File htmlContentFile,
                                           DateFormat format) throws IOException {
        writer.append("<tr>");
        writer.append("<td>")
                .append(getMessageType(context, message))
                .append("</td>");
        writer.append("<td>")
                .append(format.format(message.getDate()))
                .append("</td>");
        writer.append("<td>")
                .append(TextUtils.htmlEncode(message.getNameAndNumberForDisplay(context)))
                .append("</td>");

        String bodyAndAttachments = message.getBody();
        if (bodyAndAttachments == null) {
            bodyAndAttachments = "";
        }

        writer.append("<td class='dont-break-out'>");
        bodyAndAttachments = bodyAndAttachments
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        writer.append(bodyAndAttachments);

        // Was there any html content?
        if (htmlContentFile != null && htmlContentFile.exists()) {
            Reader reader = new FileReader(htmlContentFile);
            try {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, read);
                }
            } finally {
                reader.close();
            }
        }

        writer.append("</td>");
        writer.append("</tr>\r\n");
    }

    private boolean hasImageAttachments(Message message) {
        if (!message.hasAttachments()) {
            return false;
        }

        for (int i = 0; i < message.getAttachmentsCount(); i++) {
            if (message.getAttachmentDetail(i).AttachmentType.startsWith("image")) {
                return true;
            }
        }

        return false;
    }

    public void writeMessagesAsCsv(Context context, Writer writer, List<Message> messages) throws IOException {
        // Add a Byte Order Mark
        writer.write((char) 65279);

        writer.write("\"" + context.getString(R.string.type).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.date).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.name_or_number).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.sender).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.content).replace("\"", "\"\"") + "\"\r\n");

        Format dateTimeFormatToUse = Common.getDateTimeFormatToUse(context);

        if (!messages.isEmpty()) {
            boolean exportSortAscending =
                    PreferenceHelper.getBooleanPreference(context, "export_sort_ascending");
            if (exportSortAscending) {
                Collections.sort(messages, new MessageComparerAscending());
            } else {
                Collections.sort(messages);
            }
        }

        for (Message message : messages) {
            String body = message.getBody();
            if (body == null) {
                body = "";
            }

            String sender = getMessageSender(message);
            if (sender == null) {
                sender = "";
            }

            writer.append("\"")
                    .append(getMessageType(context, message, false))
                    .append("\",\"")
                    .append(dateTimeFormatToUse.format(message.getDate())
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(message.getNameAndNumberForDisplay(context)
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(sender.replace("\"", "\"\""))
                    .append("\",\"")
                    .append(body.replace("\"", "\"\""))
                    .append("\"\r\n");
        }

        writer.flush();
    }

    public String getCallListToPrint(ContextWrapper context, List<CallDetail> callLogs, String filterTextForMessages, String countAndAddressOfMessages) {
        StringWriter writer = new StringWriter();
        try {
            writeCallsAsHtml(context, writer, callLogs, filterTextForMessages, countAndAddressOfMessages);
        } catch (IOException ex) {
            LogHelper.logError(context, "failed to write messages", ex);
        }
        return writer.toString();
    }

    public void writeCallsAsHtml(ContextWrapper context, Writer writer, List<CallDetail> callLogs, String filterTextForMessages, String countAndAddressOfMessages) throws IOException {
        writeHtmlPageHeader(context, writer, filterTextForMessages, countAndAddressOfMessages);

        writer.write("\t\t<tr>" +
                "\t\t  <th>" + context.getString(R.string.type) + "</th>" +
                "\t\t  <th>" + context.getString(R.string.date) + "</th>" +
                "\t\t  <th>" + context.getString(R.string.name_or_number) + "</th>" +
                "\t\t  <th>" + context.getString(R.string.call_duration) + "</th>" +
                "\t\t</tr>");

        Format dateTimeFormatToUse = Common.getDateTimeFormatToUse(context);

        if (!callLogs.isEmpty()) {
            boolean exportSortAscending =
                    PreferenceHelper.getBooleanPreference(context, "export_sort_ascending");
            if (exportSortAscending) {
                Collections.sort(callLogs, new CallDetailComparerAscending());
            } else {
                Collections.sort(callLogs);
            }
        }

        for (CallDetail callDetail : callLogs) {
            writer.append("<tr>")
                    .append("<td>")
                    .append(getCallType(context, callDetail))
                    .append("</td>")
                    .append("<td>")
                    .append(dateTimeFormatToUse.format(callDetail.getDate()))
                    .append("</td>")
                    .append("<td>")
                    .append(TextUtils.htmlEncode(callDetail.getNameAndNumberForDisplay(context)))
                    .append("</td>");

            // Add call duration info
            int seconds = (int) callDetail.getDuration();
            String callDuration = context.getResources().getQuantityString(R.plurals.number_of_seconds, seconds, seconds);
            writer.append("<td class='dont-break-out'>")
                    .append(callDuration)
                    .append("</td>");

            writer.append("</tr>\r\n");
        }

        writeHtmlPageFooter(writer);
    }

    public void writeCallsAsCsv(ContextWrapper context, Writer writer, List<CallDetail> callLogs) throws IOException {
        // Add a Byte Order Mark
        writer.write((char) 65279);

        // Write header row
        writer.write("\"" + context.getString(R.string.type).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.date).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.name_or_number).replace("\"", "\"\"") + "\"," +
                "\"" + context.getString(R.string.call_duration).replace("\"", "\"\"") + "\"\r\n");

        Format dateTimeFormatToUse = Common.getDateTimeFormatToUse(context);

        if (!callLogs.isEmpty()) {
            boolean exportSortAscending =
                    PreferenceHelper.getBooleanPreference(context, "export_sort_ascending");
            if (exportSortAscending) {
                Collections.sort(callLogs, new CallDetailComparerAscending());
            } else {
                Collections.sort(callLogs);
            }
        }

        for (CallDetail callDetail : callLogs) {
            // Add call duration info
            int seconds = (int) callDetail.getDuration();
            String callDuration = context.getResources().getQuantityString(R.plurals.number_of_seconds, seconds, seconds);

            writer.append("\"")
                    .append(getCallType(context, callDetail))
                    .append("\",\"")
                    .append(dateTimeFormatToUse.format(callDetail.getDate())
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(callDetail.getNameAndNumberForDisplay(context)
                            .replace("\"", "\"\""))
                    .append("\",\"")
                    .append(callDuration
                            .replace("\"", "\"\""))
                    .append("\"\r\n");
        }

        writer.flush();
    }

    public static BackupContentHelper instance() {
        return sBackupContentHelper;
    }

    public void openAttachment(final CustomActionBarActivity parentActivity,
                               final ProgressDialogFragment progressDialog,
                               final BackupFile backupFile,
                               final int messageIndex,
                               final int attachmentIndex) {

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    // Cleanup any existing files in attachment folder
                    BackupFileHelper.Instance().deleteAttachmentFiles(parentActivity);

                    // Export content and create external intent
                    final Intent targetIntent = BackupContentHelper.instance().exportBinaryContentAndCreateIntent(parentActivity, backupFile, messageIndex, attachmentIndex);

                    progressDialog.dismiss();

                    if (parentActivity == null || !parentActivity.stillExists() || parentActivity.isFinishing()) {
                        return;
                    }

                    // Start activity for created intent
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (targetIntent != null) {
                                try {
                                    if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                        return;
                                    }

                                    parentActivity.startActivity(targetIntent);
                                } catch (ActivityNotFoundException ex) {
                                    LogHelper.logError(parentActivity, "Could not open attachment", ex);

                                    if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                        return;
                                    }

                                    AlertDialogHelper.DisplayMessage(parentActivity,
                                            String.format(
                                                    parentActivity.getString(R.string.mms_could_not_open),
                                                    ex.getMessage()));
                                }
                            } else {
                                if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                    return;
                                }

                                AlertDialogHelper.DisplayMessage(parentActivity,
                                        String.format(
                                                parentActivity.getString(R.string.mms_could_not_open),
                                                parentActivity.getString(R.string.unknown_error)));
                            }
                        }
                    });

                } catch (final CustomException ex) {
                    LogHelper.logError(parentActivity, "Could not save attachment", ex);

                    progressDialog.dismiss();

                    if (parentActivity == null || !parentActivity.stillExists() || parentActivity.isFinishing()) {
                        return;
                    }

                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!parentActivity.stillExists() || parentActivity.isFinishing()) {
                                return;
                            }

                            AlertDialogHelper.DisplayMessage(parentActivity,
                                    String.format(
                                            parentActivity.getString(R.string.mms_could_not_open),
                                            ex.getMessage()));
                        }
                    });
                }
            }
        };

        // Execute background thread
        Thread thread = new Thread(null, runnable, "mmsAttachmentLoaderBackground");
        thread.start();
    }
}
