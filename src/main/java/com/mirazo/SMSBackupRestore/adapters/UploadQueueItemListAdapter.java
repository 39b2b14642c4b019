/*
 * Binds each upload queue item to a row showing its date, file name, a calls or messages icon with
 * a count and size, the destination name, and either a checkbox or a last-result icon. The
 * constructor fixes the row layout and date format, and getView reuses rows through a ViewHolder
 * cached in the view tag. Two flags choose the right-hand control. mAllowSelection shows the
 * checkbox and wins over mShowErrorTypeImage, which starts as the opposite of allowSelection and
 * can be changed later through the two setters.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.UploadQueueItem;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.StorageHelper;

import java.text.DateFormat;
import java.util.List;

public class UploadQueueItemListAdapter extends ArrayAdapter<UploadQueueItem> {
	private DateFormat mDateFormat;
	private LayoutInflater mInflater;
	private boolean mAllowSelection;
	private boolean mShowErrorTypeImage;
	private int mViewResourceId;

	public UploadQueueItemListAdapter(Context context, List<UploadQueueItem> items, boolean allowSelection) {
		super(context, R.layout.upload_queue_item_row, items);
		mInflater = LayoutInflater.from(context);
		mViewResourceId = R.layout.upload_queue_item_row;
		mDateFormat = Common.getDateTimeFormatToUse(context);
		mAllowSelection = allowSelection;
		// Selection and the error icon start out mutually exclusive: passing true gives the
		// checkbox only, and passing false gives the error icon only.
		mShowErrorTypeImage = !allowSelection;
	}

	@Override
	@NonNull
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		//  create a new view or reuse
		ViewHolder viewHolder;
		// A fresh row is inflated and its child views looked up once, then stored in the tag so
		// recycled rows skip the findViewById calls.
		if (convertView == null) {
			convertView = mInflater.inflate(mViewResourceId, null);

			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
			viewHolder.TitleTextView = convertView.findViewById(R.id.upload_queue_item_row_title_textView);
			viewHolder.SubTitleTextView = convertView.findViewById(R.id.upload_queue_item_row_subtitle_textView);
			viewHolder.CheckedTextView = convertView.findViewById(R.id.list_item_checkedTextView);
			viewHolder.IconImageView = convertView.findViewById(R.id.upload_queue_item_row_imageView);
			viewHolder.DetailsTextView = convertView.findViewById(R.id.upload_queue_item_row_details_textView);
			viewHolder.CloudTextView = convertView.findViewById(R.id.upload_queue_item_row_cloud_textView);
			viewHolder.ErrorTypeImageView = convertView.findViewById(R.id.upload_queue_item_row_error_type_imageView);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// get the original object
		UploadQueueItem item = getItem(position);
		if (item != null) {
			Context context = getContext();

			String details = null;
			
			viewHolder.TitleTextView.setText(mDateFormat.format(item.getDate()));
			// Only the final path segment is shown, e.g. a stored path "/backups/sms-1.xml"
			// displays as "sms-1.xml".
			viewHolder.SubTitleTextView.setText(Uri.parse(item.getFilePath()).getLastPathSegment());

			int numberItems = item.getRecords();

			// Calls are checked first, so an item that has both calls and messages gets the calls
			// icon and the call plural.
			if (item.hasCalls()) {
				viewHolder.IconImageView.setImageResource(R.drawable.ic_calls_complete);
				details = context.getResources().getQuantityString(R.plurals.number_of_calls, numberItems, numberItems);
			} else if (item.hasMessages()) {
				viewHolder.IconImageView.setImageResource(R.drawable.ic_messages_complete);
				details = context.getResources().getQuantityString(R.plurals.number_of_messages, numberItems, numberItems);
			}

			// With zero or negative records only the size is shown. Otherwise the plural count and
			// the size are joined through the one_dash_two string; e.g. 5 records picks the plural
			// form for 5, formats it with 5, and puts it before the size text.
			if (numberItems <= 0) {
				viewHolder.DetailsTextView.setText(StorageHelper.getSizeDisplay(item.getSize()));
			} else {
				viewHolder.DetailsTextView.setText(context.getString(R.string.one_dash_two, details, StorageHelper.getSizeDisplay(item.getSize())));
			}

			String cloudName;

			// Cloud type strings are matched exactly, so any value not listed here, including a
			// different spelling or case, falls back to the email label.
			switch (item.getCloudType()) {
				case "Dropbox":
					cloudName = getContext().getString(R.string.dropbox);
					break;
				case "GoogleDrive":
					cloudName = getContext().getString(R.string.google_drive);
					break;
				case "OneDrive":
					cloudName = getContext().getString(R.string.one_drive);
					break;
				case "WebDAV":
					cloudName = getContext().getString(R.string.web_dav);
					break;
				default:
					cloudName = getContext().getString(R.string.email);
					break;
			}

			if (mAllowSelection) {
				viewHolder.CheckedTextView.setVisibility(View.VISIBLE);
				viewHolder.ErrorTypeImageView.setVisibility(View.GONE);
			} else if (mShowErrorTypeImage) {
				viewHolder.CheckedTextView.setVisibility(View.GONE);
				String resultType = item.getLastTryResult();
				if (resultType == null) {
					viewHolder.ErrorTypeImageView.setVisibility(View.GONE);
				} else {
					viewHolder.ErrorTypeImageView.setVisibility(View.VISIBLE);
					switch (resultType) {
						case "settings":
						case "unknown":
							viewHolder.ErrorTypeImageView.setImageResource(Common.getThemeDrawable(getContext(), R.attr.queueErrorIcon));
							break;

						case "network":
							viewHolder.ErrorTypeImageView.setImageResource(R.drawable.ic_info_outline);
							break;
					}
				}
			} else {
				viewHolder.CheckedTextView.setVisibility(View.GONE);
				viewHolder.ErrorTypeImageView.setVisibility(View.GONE);
			}

			viewHolder.CloudTextView.setText(cloudName);
		}

		return convertView;
	}

	/**
	 * Turning selection on also clears the error-icon flag. Turning it off leaves that flag
	 * unchanged, so callers who want the icon back must also call setShowErrorTypeImage(true).
	 */
	public void setAllowSelection(boolean allowSelection) {
		mAllowSelection = allowSelection;
		if (allowSelection) {
			mShowErrorTypeImage = false;
		}
	}

	public void setShowErrorTypeImage(boolean showErrorTypeImage) {
		mShowErrorTypeImage = showErrorTypeImage;
	}

	private class ViewHolder {
		TextView TitleTextView;
		TextView SubTitleTextView;
		ImageView IconImageView;
		TextView DetailsTextView;
		TextView CloudTextView;
		CheckedTextView CheckedTextView;
		ImageView ErrorTypeImageView;
	}
}
