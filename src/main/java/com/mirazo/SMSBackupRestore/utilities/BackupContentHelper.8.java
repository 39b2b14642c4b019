package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.exceptions.CustomException;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.CallDetail;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BackupContentHelper {
	// Searches the call entries of the selected backup files for calls whose number or contact name
	// contains the query, stopping once more than searchLimit matches were found.
	public ArrayList<CallDetail> searchCalls(Context context, final String query, final int searchLimit) throws CustomException {
		final ArrayList<CallDetail> results = new ArrayList<>();
		final List<BackupFile> files = BackupFileHelper.Instance().getSelectedFiles();

		if (files == null || files.size() == 0) {
			return results;
		}

		final HashMap<String, String> contactMap = new HashMap<>();
		// Query and fields are lowercased with the same fixed locale, so matching ignores case on
		// any device locale.
		final String searchText = query.toLowerCase(Locale.US);
		int count = 0;

		InputStream in = null;
		String currentFileName = null;

		final String encryptionKey = BackupFileHelper.getEncryptionPassword(context);

		try {
			WakeLocker.acquireLock(context);

			for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
				final BackupFile backupFile = files.get(fileIndex);

				final String fullPath = backupFile.getFullPath();

				// Set before the stream is opened so that every error message names the file that
				// failed.
				currentFileName = fullPath;

				// Closes the previous file's stream before the next is opened. The finally block
				// closes only the last one.
				if (in != null) {
					in.close();
					in = null;
				}

				in = BackupFileHelper.Instance().createInputStream(context, backupFile.getFileName(), fullPath, encryptionKey);

				final KXmlParser parser = new KXmlParser();
				parser.setInput(in, null);

				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if ((eventType == XmlPullParser.START_TAG) && (parser.getName().equalsIgnoreCase("call"))) {
						final String dateString = parser.getAttributeValue("", "date");
						// Call entries without a date are skipped and not counted.
						if (!Common.isNullOrEmpty(dateString)) {
							final String number = parser.getAttributeValue("", "number");
							final String contactName = getContactName(context, contactMap, number);

							final String numberLower = number.toLowerCase(Locale.US);

							boolean isFound = false;

							if (numberLower.contains(searchText)) {
								isFound = true;
							} else if (contactName.toLowerCase(Locale.US).contains(searchText)) {
								isFound = true;
							}

							if (isFound) {
								count++;
								final CallDetail fileCall = new CallDetail();

								// A non-numeric date, duration or type falls to the general
								// handler and is reported as an unreadable file.
								fileCall.setDate(Long.parseLong(dateString));
								fileCall.setDuration(Long.parseLong(parser.getAttributeValue("", "duration")));
								fileCall.setCallType(Integer.parseInt(parser.getAttributeValue("", "type")));
								fileCall.setNumber(number);
								fileCall.setName(contactName);
								fileCall.setBackupFile(backupFile);

								results.add(fileCall);

								// More than searchLimit matches are allowed, so results can hold
								// up to searchLimit + 1 calls, e.g. 101 for a limit of 100. This
								// break only leaves the parser loop.
								if (count > searchLimit) {
									break;
								}
							}
						}
					}
					eventType = parser.next();
				}

				// Needed so that later files are not opened once the limit was passed inside the
				// previous file.
				if (count > searchLimit) {
					break;
				}
			}
		} catch (final FileNotFoundException e) {
			LogHelper.logError(context, "Could not read messages", e);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(TemporaryFileHelper.getFileNotFoundMessage(context, currentFileName));
		} catch (final StringIndexOutOfBoundsException | XmlPullParserException e) {
			LogHelper.logError(context, "Could not read messages", e);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(context.getString(R.string.file_corrupt_or_encrypted));
		} catch (final Exception e) {
			LogHelper.logError(context, "Could not read messages", e);
			LogHelper.logInfo("Count: " + count);
			throw new CustomException(String.format(context.getString(R.string.could_not_read_file), currentFileName));
		} finally {
			try {
				if (in != null) {
					try {
						in.close();
					} catch (final IOException e) {
						LogHelper.logDebug("IOException " + e.getMessage());
						throw new CustomException(String.format(context.getString(R.string.error_during_restore), e.getMessage()));
					}
				}
			} finally {
				// In its own finally so the lock is released even when closing the stream throws.
				WakeLocker.releaseLock();
			}
		}
		return results;
	}
}
