package com.mirazo.SMSBackupRestoreBase;

import android.content.Context;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.mirazo.Common.OptionedArrayAdapter;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * Renders Message rows with the body, date, sender and an attachment hint.
 */
public class MessageAdapter extends OptionedArrayAdapter<Message>
{
    // ================================
    // Private class members
    // ================================

    private DateFormat mDateFormat;
    private String mMe;
    /**
     * When null, each incoming row shows the message's own name or number instead.
     */
    private String mOtherPartyName;

    // ================================
    // Public methods
    // ================================

    public MessageAdapter(Context context, int textViewResourceId, ArrayList<Message> items, String otherPartyName)
    {
        super(context, textViewResourceId, items);

        // Initialize the member fields
        mDateFormat = com.mirazo.BackupRestoreCommon.Common.getDateFormatToUse(context);
        mMe = context.getString(R.string.me);
        mOtherPartyName = otherPartyName;
    }

    // ================================
    // Overrides
    // ================================

    @Override
    protected void populateRowView(View viewToPopulate, Message entity, int position)
    {
        ViewHolder viewHolder;

        // The tag caches the view lookups, so a recycled row skips findViewById. Any existing tag
        // must be a ViewHolder.
        if (viewToPopulate.getTag() == null)
        {
            viewHolder = new ViewHolder();
            viewToPopulate.setTag(viewHolder);
            viewHolder.BodyTextView = (TextView)viewToPopulate.findViewById(R.id.message_body);
            viewHolder.DateTextView = (TextView)viewToPopulate.findViewById(R.id.message_date);
            viewHolder.SenderTextView = (TextView)viewToPopulate.findViewById(R.id.message_sender);
            viewHolder.TapAttachmentTextView = (TextView)viewToPopulate.findViewById(R.id.message_mms_tap);
        }
        else
        {
            viewHolder = (ViewHolder)viewToPopulate.getTag();
        }

        viewHolder.BodyTextView.setText(entity.getBody());
        // Runs after setText because it scans the text currently set in the view.
        Linkify.addLinks(viewHolder.BodyTextView, Linkify.ALL);

        // The boxed Long is accepted by DateFormat.format as milliseconds.
        viewHolder.DateTextView.setText(mDateFormat.format(entity.getDate()));

        if (entity.getIncoming())
        {
            // The per-message name is shown without the ": " suffix that the fixed party name
            // gets.
            viewHolder.SenderTextView.setText((mOtherPartyName == null) ? entity.getNameOrNumber() : (mOtherPartyName + ": "));
        }
        else
        {
            viewHolder.SenderTextView.setText(mMe + ": ");
        }

        int attachmentCount = entity.getAttachmentsCount();

        if (attachmentCount > 0)
        {
            viewHolder.TapAttachmentTextView.setVisibility(View.VISIBLE);

            // A single attachment names its type in the text; two or more get a generic text.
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
            // Cleared so a recycled row cannot keep the previous message's hint.
            viewHolder.TapAttachmentTextView.setText("");
        }
    }

    // =====================================
    // Class
    // =====================================

    private class ViewHolder
    {
        public TextView BodyTextView;
        public TextView DateTextView;
        public TextView SenderTextView;
        public TextView TapAttachmentTextView;
    }
}
