/*
 * Adapts an array of date patterns to two-line rows. The title is a sample rendering, the subtitle
 * is the raw pattern, and a check image marks the selected pattern. Rows are recycled through
 * convertView.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists date format patterns, each with a sample of the current time in that format, and marks
 * the one in use. File name formats are shown as a backup file name, with the same fixed locale
 * that BackupFileHelper uses for new file names.
 */
public class DateFormatAdapter extends ArrayAdapter<String> {
	private final boolean mIsFileNameFormat;
	private final LayoutInflater mInflater;
	/**
	 * One Date is captured when the adapter is built, so every row shows the same instant.
	 */
	private final Date mSampleDate = new Date();
	private final String mSelectedFormat;

	public DateFormatAdapter(Context context, String[] formats, boolean isFileNameFormat, String selectedFormat) {
		super(context, R.layout.simple_two_line_list_row, formats);
		mInflater = LayoutInflater.from(context);
		mIsFileNameFormat = isFileNameFormat;
		mSelectedFormat = selectedFormat;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused as is, and all three views are reset below, so no stale value
		// carries over.
		if (rowView == null) {
			rowView = mInflater.inflate(R.layout.simple_two_line_list_row, parent, false);
		}

		String format = getItem(position);

		((TextView) rowView.findViewById(R.id.simple_two_line_list_row_title_textView)).setText(getSample(format));
		((TextView) rowView.findViewById(R.id.simple_two_line_list_row_subtitle_textView)).setText(format);
		rowView.findViewById(R.id.simple_two_line_list_row_selected_imageView)
				.setVisibility(format != null && format.equals(mSelectedFormat) ? View.VISIBLE : View.INVISIBLE);

		return rowView;
	}

	private String getSample(String format) {
		try {
			if (mIsFileNameFormat) {
				// File name samples are wrapped as a backup name. For example, the pattern "yyyy"
				// gives "sms-" followed by the four-digit year and ".xml".
				return "sms-" + new SimpleDateFormat(format, Locale.US).format(mSampleDate) + ".xml";
			}

			return new SimpleDateFormat(format, Locale.getDefault()).format(mSampleDate);
		} catch (IllegalArgumentException e) {
			LogHelper.logDebug("Invalid date format " + format, e);
			return format;
		}
	}
}
