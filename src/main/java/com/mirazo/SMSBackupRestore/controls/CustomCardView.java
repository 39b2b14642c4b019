/*
 * Defines the lazily inflated base class for the home screen cards and the ICardHolder interface
 * that the hosting screen implements. A card finds its holder by walking its context chain. The
 * visibility override ties initialization and the onShow/onHide pair to actual visibility changes.
 * Subclasses supply setupView, onShow, onHide and updateDisplay.
 */
package com.mirazo.SMSBackupRestore.controls;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.google.android.material.card.MaterialCardView;
import com.mirazo.SMSBackupRestore.models.OperationResult;
import com.mirazo.SMSBackupRestore.models.RemoteMessage;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

/**
 * Base of the home screen cards. A card inflates its layout only when it is first initialized,
 * either by its holder or when it is first made visible. Becoming visible calls onShow and
 * becoming hidden calls onHide, so a card registers receivers only while it can be seen. Actions
 * are handed to the ICardHolder that hosts the card.
 */
public abstract class CustomCardView extends MaterialCardView {

    /**
     * The screen that hosts the cards and carries out their actions.
     */
    public interface ICardHolder {
        void changeBackupLocation(boolean changeDropboxFolderOnly);

        void changeDefaultSmsApp();

        void dismissAutoRevokeCardView();

        void dismissAutomaticCleanupCard();

        void dismissDefaultSmsAppCardView();

        void dismissMessagesMissingCardView();

        void dismissPrivacyCardView();

        void dismissRatingsCardView();

        void dismissStorageManagementCard();

        void dismissUnsafeLocationCard();

        void dismissUpdateAvailableCard();

        /**
         * The holder keeps no field for this card, so the default only records the dismissal, the
         * way the other dismiss methods do.
         */
        default void dismissRCSWarningCardView() {
            // Writing false to "show_rcs_warning_card" records that the card was dismissed.
            PreferenceHelper.setBooleanPreference(getHolderContext(), "show_rcs_warning_card", false);
        }

        Context getHolderContext();

        void getOldPasswordAndRetryArchiveModeBackup();

        void onCancelCurrentOperation(int operation);

        void onOperationComplete(OperationResult result);

        void onRemoteMessageAction(RemoteMessage message, @Nullable String url);

        void onViewBackupDetails();

        void openAppRatings();

        void openAutoRevokeSettings();

        void openCloudSettings(String storageProvider);

        void openPendingUploadsActivity();

        void openPlayStoreForUpdate();

        void openPrivacyPolicy();

        void showStorageUsageUpdate();

        void startBackup();

        void startScheduleProcess();
    }

    /**
     * This flag guards setupView so that it runs at most once for each card instance.
     */
    private boolean mInitialized = false;

    public CustomCardView(Context context) {
        super(context);
    }

    public CustomCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The card's context may be a theme wrapper around the holder, so wrappers are unwrapped until
     * the holder is found.
     */
    public ICardHolder getCardHolder() {
        Context context = getContext();
        // The loop stops at the first context that is a holder, or at the first context that is
        // not a ContextWrapper. That last context is what gets cast.
        while (!(context instanceof ICardHolder) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (ICardHolder) context;
    }

    /**
     * Inflates the card once. Later calls do nothing.
     */
    public void initialize() {
        if (mInitialized) {
            return;
        }

        // The flag is set only after setupView returns.
        setupView(getContext());
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * A card shown before its holder initialized it is initialized here first. onShow and onHide
     * run only on a real change between visible and not visible.
     */
    @Override
    public void setVisibility(int visibility) {
        // Visibility is read before the change, so the show and hide hooks can compare the old
        // state with the new one.
        boolean wasVisible = getVisibility() == VISIBLE;
        if (visibility == VISIBLE && !mInitialized) {
            initialize();
        }

        super.setVisibility(visibility);

        // A card that was never initialized gets no hooks. Hiding it calls no onHide, because
        // onShow never ran.
        if (mInitialized) {
            if (visibility == VISIBLE && !wasVisible) {
                onShow();
            } else if (visibility != VISIBLE && wasVisible) {
                onHide();
            }
        }
    }

    /**
     * Package-private so that subclasses may override it with or without the protected modifier.
     */
    abstract void onShow();

    abstract void onHide();

    /**
     * Refreshes the card's content. Callers decide when this runs.
     */
    public abstract void updateDisplay();

    /**
     * Builds the card's views. It is reached only through initialize, with the card's own context.
     */
    protected abstract void setupView(Context context);
}
