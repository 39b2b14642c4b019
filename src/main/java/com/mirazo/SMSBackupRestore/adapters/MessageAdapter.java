/*
 * Holds the list adapter for message rows. getView inflates or reuses a row, then populateRowView
 * fills it. The adapter shows each message's body, date and sender label. It shows an attachment
 * hint when the message has attachments, and the backup file name when the adapter was built to
 * show it. Sender labels, the date format and the two display switches are fixed when the adapter
 * is constructed, so changing them needs a new adapter.
 */
package com.mirazo.SMSBackupRestore.adapters;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.Message;
import com.mirazo.SMSBackupRestore.utilities.Common;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Renders Message rows with the body, date, sender and an attachment hint. Each row is the
 * optioned row layout with the message row inflated into its stub, and an options button that
 * opens the list's context menu for that row.
 */
public class MessageAdapter extends ArrayAdapter<Message>
{
    // ================================
    // Private class members
    // ================================

    private DateFormat mDateFormat;
    /**
     * Localized "me" label; outgoing rows show it followed by ": ".
     */
    private String mMe;
    /**
     * When null, incoming rows take the name or number from each message; otherwise every incoming
     * row shows this one name followed by ": ".
     */
    private String mOtherPartyName;
    private final LayoutInflater mInflater;
    /**
     * Applied to the options icon on every bind; false hides it with GONE, so the icon takes no
     * space.
     */
    private final boolean mShowOptionsButton;
    /**
     * True when the messages come from more than one backup file, so each row names its file.
     */
    private final boolean mShowFileName;

    // ================================
    // Public methods
    // ================================

    public MessageAdapter(Context context, ArrayList<Message> items, String otherPartyName,
                          boolean showOptionsButton, boolean showFileName)
    {
        // The layout id passed here is not used for rows, because getView always inflates its own
        // layout.
        super(context, R.layout.optioned_row_layout, items);

        // Initialize the member fields
        mDateFormat = Common.getDateFormatToUse(context);
        mMe = context.getString(R.string.me);
        mOtherPartyName = otherPartyName;
        mInflater = LayoutInflater.from(context);
        mShowOptionsButton = showOptionsButton;
        mShowFileName = showFileName;
    }

    // ================================
    // Overrides
    // ================================

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull final ViewGroup parent)
    {
        View rowView = convertView;

        // The stub is inflated only for a new row; a recycled row already holds the inflated
        // message row. Once inflated, a ViewStub is replaced and can no longer be found by its id.
        if (rowView == null)
        {
            rowView = mInflater.inflate(R.layout.optioned_row_layout, parent, false);
            ViewStub viewStub = rowView.findViewById(R.id.optioned_list_row_viewstub);
            viewStub.setLayoutResource(R.layout.message_row);
            viewStub.inflate();
        }

        // Final copy so the click listener can capture the row it must open the menu for.
        final View row = rowView;
        View optionsView = rowView.findViewById(R.id.optioned_list_row_context_menu_imageView);
        if (optionsView != null)
        {
            // Visibility and the listener are set again on every bind, because a recycled row may
            // come from any position.
            optionsView.setVisibility(mShowOptionsButton ? View.VISIBLE : View.GONE);
            optionsView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Only a ListView parent gets the request; it resolves the child view to its
                    // item, so the context menu refers to this row.
                    if (parent instanceof ListView)
                    {
                        parent.showContextMenuForChild(row);
                    }
                }
            });
        }

        // Filling happens after the options wiring, on both new and recycled rows.
        populateRowView(rowView, getItem(position), position);

        return rowView;
    }

    protected void populateRowView(View viewToPopulate, Message entity, int position)
    {
        ViewHolder viewHolder;

        // A freshly inflated row has no tag, so its TextViews are looked up once and cached in a
        // holder. Recycled rows reuse that holder and skip findViewById.
        if (viewToPopulate.getTag() == null)
        {
            viewHolder = new ViewHolder();
            viewToPopulate.setTag(viewHolder);
            viewHolder.BodyTextView = (TextView)viewToPopulate.findViewById(R.id.message_body_textView);
            viewHolder.DateTextView = (TextView)viewToPopulate.findViewById(R.id.message_date_textView);
            viewHolder.SenderTextView = (TextView)viewToPopulate.findViewById(R.id.message_sender_textView);
            viewHolder.TapAttachmentTextView = (TextView)viewToPopulate.findViewById(R.id.message_mms_tap_textView);
            viewHolder.FileTextView = (TextView)viewToPopulate.findViewById(R.id.message_file_textView);
        }
        else
        {
            viewHolder = (ViewHolder)viewToPopulate.getTag();
        }

        viewHolder.BodyTextView.setText(entity.getBody());
        // Links are added after setText, since Linkify scans the text already in the view; ALL
        // covers web, email, phone and map patterns.
        Linkify.addLinks(viewHolder.BodyTextView, Linkify.ALL);

        viewHolder.DateTextView.setText(mDateFormat.format(entity.getDate()));

        if (entity.isIncoming())
        {
            // With mOtherPartyName null, the message's own name-or-number is shown with no ": "
            // suffix; with a name set, for example "Ann", the label becomes "Ann: ".
            viewHolder.SenderTextView.setText((mOtherPartyName == null) ? entity.getNameOrNumber() : (mOtherPartyName + ": "));
        }
        else
        {
            viewHolder.SenderTextView.setText(mMe + ": ");
        }

        int attachmentCount = entity.getAttachmentsCount();

        // For one attachment the hint inserts that attachment's type into the format string; for
        // two or more it shows one generic text.
        if (attachmentCount > 0)
        {
            viewHolder.TapAttachmentTextView.setVisibility(View.VISIBLE);

            if (attachmentCount == 1)
            {
                viewHolder.TapAttachmentTextView.setText(String.format(getContext().getString(R.string.mms_tap_to_open),
                    entity.getAttachmentDetail(0).AttachmentType));
            }
            else
            {
                viewHolder.TapAttachmentTextView.setText(getContext().getString(R.string.mms_tap_to_open_attachments));
            }
        }
        else
        {
            viewHolder.TapAttachmentTextView.setVisibility(View.GONE);
            // Text is cleared as well as hidden, so a recycled row keeps no hint from an earlier
            // message.
            viewHolder.TapAttachmentTextView.setText("");
        }

        // The file line is shown only when the switch is on and the message knows its backup file;
        // otherwise it is hidden.
        if (mShowFileName && entity.getBackupFile() != null)
        {
            viewHolder.FileTextView.setVisibility(View.VISIBLE);
            viewHolder.FileTextView.setText(entity.getBackupFile().getFileName());
        }
        else
        {
            viewHolder.FileTextView.setVisibility(View.GONE);
        }
    }

    // =====================================
    // Class
    // =====================================

    private class ViewHolder
    {
        /**
         * Cached lookups for one row, stored as the row view's tag by populateRowView.
         */
        public TextView BodyTextView;
        public TextView DateTextView;
        public TextView SenderTextView;
        public TextView TapAttachmentTextView;
        public TextView FileTextView;
    }
}
