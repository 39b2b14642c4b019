/*
 * Binds the views of the email setup layout to typed fields so callers can reach them without
 * repeated lookups. The inflate overloads turn the layout resource into a view tree and hand its
 * root to bind. bind looks up each required child by resource ID in a fixed order and passes them
 * all to the private constructor. If any required child is absent, bind stops at the first one and
 * throws a NullPointerException naming that ID, so a binding object exists only when every field
 * is filled. The root must be a LinearLayout and is stored twice, as the root and as the top
 * layout field.
 */
package com.mirazo.SMSBackupRestore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textview.MaterialTextView;
import com.mirazo.SMSBackupRestore.R;

/**
 * Instances do not change once built: every view field is final and set exactly once by the
 * constructor, and only bind calls it, so a held binding never has a field that changes or goes
 * null.
 */
@SuppressWarnings("CheckStyle")
public final class EmailSetupActivityBinding implements ViewBinding {
    /**
     * Same object as emailSetupActivityTopLayout, since bind passes the cast root for both;
     * getRoot hands this one out.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialCardView emailAccountCard;

    @NonNull
    public final MaterialCardView emailMessageCard;

    @NonNull
    public final MaterialCardView emailServerCard;

    @NonNull
    public final LinearLayout emailSetupActivityAuthenticationLayout;

    @NonNull
    public final LinearLayout emailSetupActivityBodyLayout;

    @NonNull
    public final TextView emailSetupActivityBodyTextView;

    @NonNull
    public final LinearLayout emailSetupActivityButtonsLayout;

    @NonNull
    public final TextView emailSetupActivityEmailServiceTypeTextView;

    @NonNull
    public final TextView emailSetupActivityRecipientEmailTextView;

    @NonNull
    public final TextView emailSetupActivitySubjectTextView;

    /**
     * Unlike every other field, this one is not found by ID; bind fills it with the root view
     * itself, so it always equals rootView.
     */
    @NonNull
    public final LinearLayout emailSetupActivityTopLayout;

    /**
     * Found by searching the root's descendants, so this scroll view sits inside the top layout
     * rather than wrapping it.
     */
    @NonNull
    public final ScrollView emailSetupActivityTopScrollView;

    @NonNull
    public final TextView gmailAppPasswordTextView;

    @NonNull
    public final TextView gmailAuthenticateTextView;

    /**
     * Declared as MaterialTextView rather than TextView, as is gmailUserTextView below. The layout
     * must use that class, or a subclass, for these IDs, or bind fails with a ClassCastException
     * at the lookup.
     */
    @NonNull
    public final MaterialTextView gmailAuthenticationStatusTextView;

    @NonNull
    public final MaterialTextView gmailUserTextView;

    @NonNull
    public final EditText smtpBodyEditText;

    @NonNull
    public final LinearLayout smtpControlsLayout;

    @NonNull
    public final LinearLayout smtpLoginSettingsLayout;

    @NonNull
    public final EditText smtpPasswordEditText;

    @NonNull
    public final EditText smtpPortEditText;

    @NonNull
    public final TextView smtpPortTextView;

    @NonNull
    public final EditText smtpRecipientEditText;

    @NonNull
    public final CheckBox smtpRequireLoginCheckbox;

    @NonNull
    public final Button smtpSaveButton;

    @NonNull
    public final Spinner smtpSecurityTypeSpinner;

    @NonNull
    public final TextView smtpSecurityTypeTextView;

    @NonNull
    public final EditText smtpSenderEditText;

    @NonNull
    public final TextView smtpSenderTextView;

    @NonNull
    public final EditText smtpServerEditText;

    @NonNull
    public final TextView smtpServerTextView;

    @NonNull
    public final Spinner smtpServiceTypeSpinner;

    @NonNull
    public final EditText smtpSubjectEditText;

    @NonNull
    public final Button smtpTestButton;

    @NonNull
    public final EditText smtpUsernameEditText;

    /**
     * Private so the only way in is bind, which has already checked every argument against null.
     * The parameter order must match the argument order in bind's single call. Many neighbouring
     * parameters share a type, so a swapped pair would still compile and silently bind the wrong
     * views.
     */
    private EmailSetupActivityBinding(
            @NonNull final LinearLayout rootView,
            @NonNull final MaterialCardView emailAccountCard,
            @NonNull final MaterialCardView emailMessageCard,
            @NonNull final MaterialCardView emailServerCard,
            @NonNull final LinearLayout emailSetupActivityAuthenticationLayout,
            @NonNull final LinearLayout emailSetupActivityBodyLayout,
            @NonNull final TextView emailSetupActivityBodyTextView,
            @NonNull final LinearLayout emailSetupActivityButtonsLayout,
            @NonNull final TextView emailSetupActivityEmailServiceTypeTextView,
            @NonNull final TextView emailSetupActivityRecipientEmailTextView,
            @NonNull final TextView emailSetupActivitySubjectTextView,
            @NonNull final LinearLayout emailSetupActivityTopLayout,
            @NonNull final ScrollView emailSetupActivityTopScrollView,
            @NonNull final TextView gmailAppPasswordTextView,
            @NonNull final TextView gmailAuthenticateTextView,
            @NonNull final MaterialTextView gmailAuthenticationStatusTextView,
            @NonNull final MaterialTextView gmailUserTextView,
            @NonNull final EditText smtpBodyEditText,
            @NonNull final LinearLayout smtpControlsLayout,
            @NonNull final LinearLayout smtpLoginSettingsLayout,
            @NonNull final EditText smtpPasswordEditText,
            @NonNull final EditText smtpPortEditText,
            @NonNull final TextView smtpPortTextView,
            @NonNull final EditText smtpRecipientEditText,
            @NonNull final CheckBox smtpRequireLoginCheckbox,
            @NonNull final Button smtpSaveButton,
            @NonNull final Spinner smtpSecurityTypeSpinner,
            @NonNull final TextView smtpSecurityTypeTextView,
            @NonNull final EditText smtpSenderEditText,
            @NonNull final TextView smtpSenderTextView,
            @NonNull final EditText smtpServerEditText,
            @NonNull final TextView smtpServerTextView,
            @NonNull final Spinner smtpServiceTypeSpinner,
            @NonNull final EditText smtpSubjectEditText,
            @NonNull final Button smtpTestButton,
            @NonNull final EditText smtpUsernameEditText) {
        this.rootView = rootView;
        this.emailAccountCard = emailAccountCard;
        this.emailMessageCard = emailMessageCard;
        this.emailServerCard = emailServerCard;
        this.emailSetupActivityAuthenticationLayout = emailSetupActivityAuthenticationLayout;
        this.emailSetupActivityBodyLayout = emailSetupActivityBodyLayout;
        this.emailSetupActivityBodyTextView = emailSetupActivityBodyTextView;
        this.emailSetupActivityButtonsLayout = emailSetupActivityButtonsLayout;
        this.emailSetupActivityEmailServiceTypeTextView = emailSetupActivityEmailServiceTypeTextView;
        this.emailSetupActivityRecipientEmailTextView = emailSetupActivityRecipientEmailTextView;
        this.emailSetupActivitySubjectTextView = emailSetupActivitySubjectTextView;
        this.emailSetupActivityTopLayout = emailSetupActivityTopLayout;
        this.emailSetupActivityTopScrollView = emailSetupActivityTopScrollView;
        this.gmailAppPasswordTextView = gmailAppPasswordTextView;
        this.gmailAuthenticateTextView = gmailAuthenticateTextView;
        this.gmailAuthenticationStatusTextView = gmailAuthenticationStatusTextView;
        this.gmailUserTextView = gmailUserTextView;
        this.smtpBodyEditText = smtpBodyEditText;
        this.smtpControlsLayout = smtpControlsLayout;
        this.smtpLoginSettingsLayout = smtpLoginSettingsLayout;
        this.smtpPasswordEditText = smtpPasswordEditText;
        this.smtpPortEditText = smtpPortEditText;
        this.smtpPortTextView = smtpPortTextView;
        this.smtpRecipientEditText = smtpRecipientEditText;
        this.smtpRequireLoginCheckbox = smtpRequireLoginCheckbox;
        this.smtpSaveButton = smtpSaveButton;
        this.smtpSecurityTypeSpinner = smtpSecurityTypeSpinner;
        this.smtpSecurityTypeTextView = smtpSecurityTypeTextView;
        this.smtpSenderEditText = smtpSenderEditText;
        this.smtpSenderTextView = smtpSenderTextView;
        this.smtpServerEditText = smtpServerEditText;
        this.smtpServerTextView = smtpServerTextView;
        this.smtpServiceTypeSpinner = smtpServiceTypeSpinner;
        this.smtpSubjectEditText = smtpSubjectEditText;
        this.smtpTestButton = smtpTestButton;
        this.smtpUsernameEditText = smtpUsernameEditText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the top of the bound tree; when inflate ran with attachToParent true, this view
        // has already been added to that parent.
        return rootView;
    }

    /**
     * Overload with no parent and no attaching. The root's layout parameters are therefore not
     * resolved against any container, and the caller must place the returned root itself.
     */
    @NonNull
    public static EmailSetupActivityBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the layout and binds it in one step. parent may be null only when attachToParent is
     * false, because the attach branch calls addView on it.
     */
    @NonNull
    public static EmailSetupActivityBinding inflate(
            @NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // The inflater is always told not to attach. With attach set, it would return the parent
        // instead of the layout root, and bind needs the root. Passing parent still lets the
        // inflater build layout parameters suited to that container.
        final View root = inflater.inflate(R.layout.email_setup_activity, parent, false);
        if (attachToParent) {
            // Added after inflation so that the same root can then be bound. A null parent with
            // attachToParent true throws here, before bind runs.
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Expects the root of an inflated email_setup_activity layout and looks up 34 children by ID.
     * A missing child ends the search with a NullPointerException. A root that is not a
     * LinearLayout throws a ClassCastException, but only after the first ten lookups have passed.
     */
    @NonNull
    public static EmailSetupActivityBinding bind(@NonNull final View rootView) {
        // Leaves the block with the ID of the first required view that is missing.
        int id;
        // The order of the checks decides which ID is reported when several views are missing.
        // With both the message card and the test button absent, the message names the message
        // card, and the later lookups never run.
        missingId: {
            // Each step stores the ID in id before the lookup. When a null check breaks out, id
            // therefore still holds the ID that failed, and the code after the block uses it for
            // the error message.
            id = R.id.email_account_card;
            // findChildViewById searches the root's descendants. The result is cast to the
            // declared type at this assignment, so a view present under the ID but of another
            // class throws ClassCastException instead of being reported as missing.
            MaterialCardView emailAccountCard = ViewBindings.findChildViewById(rootView, id);
            if (emailAccountCard == null) {
                break missingId;
            }

            id = R.id.email_message_card;
            MaterialCardView emailMessageCard = ViewBindings.findChildViewById(rootView, id);
            if (emailMessageCard == null) {
                break missingId;
            }

            id = R.id.email_server_card;
            MaterialCardView emailServerCard = ViewBindings.findChildViewById(rootView, id);
            if (emailServerCard == null) {
                break missingId;
            }

            id = R.id.email_setup_activity_authentication_layout;
            LinearLayout emailSetupActivityAuthenticationLayout = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivityAuthenticationLayout == null) {
                break missingId;
            }

            id = R.id.email_setup_activity_body_layout;
            LinearLayout emailSetupActivityBodyLayout = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivityBodyLayout == null) {
                break missingId;
            }

            id = R.id.email_setup_activity_body_textView;
            TextView emailSetupActivityBodyTextView = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivityBodyTextView == null) {
                break missingId;
            }

            id = R.id.email_setup_activity_buttons_layout;
            LinearLayout emailSetupActivityButtonsLayout = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivityButtonsLayout == null) {
                break missingId;
            }

            id = R.id.email_setup_activity_email_service_type_textView;
            TextView emailSetupActivityEmailServiceTypeTextView = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivityEmailServiceTypeTextView == null) {
                break missingId;
            }

            id = R.id.email_setup_activity_recipient_email_textView;
            TextView emailSetupActivityRecipientEmailTextView = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivityRecipientEmailTextView == null) {
                break missingId;
            }

            id = R.id.email_setup_activity_subject_textView;
            TextView emailSetupActivitySubjectTextView = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivitySubjectTextView == null) {
                break missingId;
            }

            // The top layout is the root itself, so there is no lookup or null check and id is not
            // updated. The cast throws ClassCastException if the layout's root element is not a
            // LinearLayout, even though every earlier lookup succeeded.
            LinearLayout emailSetupActivityTopLayout = (LinearLayout) rootView;

            id = R.id.email_setup_activity_top_scrollView;
            ScrollView emailSetupActivityTopScrollView = ViewBindings.findChildViewById(rootView, id);
            if (emailSetupActivityTopScrollView == null) {
                break missingId;
            }

            id = R.id.gmail_app_password_textView;
            TextView gmailAppPasswordTextView = ViewBindings.findChildViewById(rootView, id);
            if (gmailAppPasswordTextView == null) {
                break missingId;
            }

            id = R.id.gmail_authenticate_textView;
            TextView gmailAuthenticateTextView = ViewBindings.findChildViewById(rootView, id);
            if (gmailAuthenticateTextView == null) {
                break missingId;
            }

            // Unlike the neighbouring TextView lookups, this one and the next are typed as
            // MaterialTextView, so the view under each ID must be an instance of that class.
            id = R.id.gmail_authentication_status_textView;
            MaterialTextView gmailAuthenticationStatusTextView = ViewBindings.findChildViewById(rootView, id);
            if (gmailAuthenticationStatusTextView == null) {
                break missingId;
            }

            id = R.id.gmail_user_textView;
            MaterialTextView gmailUserTextView = ViewBindings.findChildViewById(rootView, id);
            if (gmailUserTextView == null) {
                break missingId;
            }

            id = R.id.smtp_body_editText;
            EditText smtpBodyEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpBodyEditText == null) {
                break missingId;
            }

            id = R.id.smtp_controls_layout;
            LinearLayout smtpControlsLayout = ViewBindings.findChildViewById(rootView, id);
            if (smtpControlsLayout == null) {
                break missingId;
            }

            id = R.id.smtp_login_settings_layout;
            LinearLayout smtpLoginSettingsLayout = ViewBindings.findChildViewById(rootView, id);
            if (smtpLoginSettingsLayout == null) {
                break missingId;
            }

            id = R.id.smtp_password_editText;
            EditText smtpPasswordEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpPasswordEditText == null) {
                break missingId;
            }

            id = R.id.smtp_port_editText;
            EditText smtpPortEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpPortEditText == null) {
                break missingId;
            }

            id = R.id.smtp_port_textView;
            TextView smtpPortTextView = ViewBindings.findChildViewById(rootView, id);
            if (smtpPortTextView == null) {
                break missingId;
            }

            id = R.id.smtp_recipient_editText;
            EditText smtpRecipientEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpRecipientEditText == null) {
                break missingId;
            }

            // The checkbox, button and spinner lookups follow the same casting rule: the view
            // under each ID must be an instance of the declared widget class, or the assignment
            // throws before the null check runs.
            id = R.id.smtp_require_login_checkbox;
            CheckBox smtpRequireLoginCheckbox = ViewBindings.findChildViewById(rootView, id);
            if (smtpRequireLoginCheckbox == null) {
                break missingId;
            }

            id = R.id.smtp_save_button;
            Button smtpSaveButton = ViewBindings.findChildViewById(rootView, id);
            if (smtpSaveButton == null) {
                break missingId;
            }

            id = R.id.smtp_security_type_spinner;
            Spinner smtpSecurityTypeSpinner = ViewBindings.findChildViewById(rootView, id);
            if (smtpSecurityTypeSpinner == null) {
                break missingId;
            }

            id = R.id.smtp_security_type_textView;
            TextView smtpSecurityTypeTextView = ViewBindings.findChildViewById(rootView, id);
            if (smtpSecurityTypeTextView == null) {
                break missingId;
            }

            id = R.id.smtp_sender_editText;
            EditText smtpSenderEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpSenderEditText == null) {
                break missingId;
            }

            id = R.id.smtp_sender_textView;
            TextView smtpSenderTextView = ViewBindings.findChildViewById(rootView, id);
            if (smtpSenderTextView == null) {
                break missingId;
            }

            id = R.id.smtp_server_editText;
            EditText smtpServerEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpServerEditText == null) {
                break missingId;
            }

            id = R.id.smtp_server_textView;
            TextView smtpServerTextView = ViewBindings.findChildViewById(rootView, id);
            if (smtpServerTextView == null) {
                break missingId;
            }

            id = R.id.smtp_service_type_spinner;
            Spinner smtpServiceTypeSpinner = ViewBindings.findChildViewById(rootView, id);
            if (smtpServiceTypeSpinner == null) {
                break missingId;
            }

            id = R.id.smtp_subject_editText;
            EditText smtpSubjectEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpSubjectEditText == null) {
                break missingId;
            }

            id = R.id.smtp_test_button;
            Button smtpTestButton = ViewBindings.findChildViewById(rootView, id);
            if (smtpTestButton == null) {
                break missingId;
            }

            // Last required lookup; passing this check means all 34 lookups succeeded and the root
            // cast held.
            id = R.id.smtp_username_editText;
            EditText smtpUsernameEditText = ViewBindings.findChildViewById(rootView, id);
            if (smtpUsernameEditText == null) {
                break missingId;
            }

            // Passes the root twice, as rootView and as emailSetupActivityTopLayout; the remaining
            // arguments mirror the constructor parameters one for one.
            return new EmailSetupActivityBinding((LinearLayout) rootView, emailAccountCard, emailMessageCard,
                    emailServerCard, emailSetupActivityAuthenticationLayout, emailSetupActivityBodyLayout,
                    emailSetupActivityBodyTextView, emailSetupActivityButtonsLayout,
                    emailSetupActivityEmailServiceTypeTextView, emailSetupActivityRecipientEmailTextView,
                    emailSetupActivitySubjectTextView, emailSetupActivityTopLayout,
                    emailSetupActivityTopScrollView, gmailAppPasswordTextView,
                    gmailAuthenticateTextView, gmailAuthenticationStatusTextView,
                    gmailUserTextView, smtpBodyEditText, smtpControlsLayout, smtpLoginSettingsLayout,
                    smtpPasswordEditText, smtpPortEditText, smtpPortTextView, smtpRecipientEditText,
                    smtpRequireLoginCheckbox, smtpSaveButton, smtpSecurityTypeSpinner,
                    smtpSecurityTypeTextView, smtpSenderEditText, smtpSenderTextView,
                    smtpServerEditText, smtpServerTextView, smtpServiceTypeSpinner,
                    smtpSubjectEditText, smtpTestButton, smtpUsernameEditText);
        }
        // Reached only through a break, so id is the first missing ID in lookup order.
        // getResourceName turns it into its full package:type/entry name, giving a readable
        // message instead of a bare integer.
        String missingId = rootView.getResources().getResourceName(id);
        // A required view that resolved to null is reported as a NullPointerException. Callers
        // going through inflate see the same exception, because inflate simply returns bind's
        // result.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
