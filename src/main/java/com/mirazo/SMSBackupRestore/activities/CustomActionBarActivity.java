/*
 * Supplies a shared base for screens: a toolbar and a navigation drawer wrapped around each
 * screen's own layout, a themed and language-wrapped context, and fragment and dialog operations
 * routed through one lazily created transaction manager. The theme is chosen in onCreate before
 * the superclass call. The first setContentView call inflates the drawer frame and calls
 * initializeViews, which wires the toolbar, drawer toggle, navigation handler and back callbacks
 * and leaves the drawer locked until a subclass enables it. Lifecycle hooks forward saved and
 * resumed state to the transaction manager, and onDestroy flags the activity as gone before
 * notifying registered listeners.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.Common;
import com.mirazo.SMSBackupRestore.utilities.LanguageHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;
import com.mirazo.SMSBackupRestore.utilities.SafeFragmentTransactionManager;

import java.util.ArrayList;

/**
 * Subclasses must call one of the setContentView overloads before using drawer or action bar
 * helpers such as setDrawerEnabled, because those fields are assigned only in initializeViews.
 */
public abstract class CustomActionBarActivity extends AppCompatActivity {
    /**
     * Listeners are kept for the activity's lifetime; nothing here removes them, and onDestroy
     * runs them in the order they were added.
     */
    private final ArrayList<IActivityDestroyedListener> mActivityDestroyedListeners = new ArrayList<>();
    /**
     * Starts disabled so back presses go to other handlers; the drawer listener in initializeViews
     * enables it only while the drawer is open, so a back press then just closes the drawer.
     */
    private final OnBackPressedCallback mCloseDrawerOnBackCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            closeDrawerIfOpen();
        }
    };
    private ActionBar mActionBar;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    /**
     * Set after the first setContentView; later calls to either overload return early, so the
     * content frame is filled at most once.
     */
    private boolean mBodyContentInitialized = false;
    /**
     * Read by onOptionsItemSelected: when false, the home button acts as back or up instead of
     * toggling the drawer.
     */
    private boolean mDrawerEnabled = false;
    private DrawerLayout mDrawerLayout;
    private FrameLayout mFrameLayout;
    /**
     * When true, the home button goes through the back dispatcher rather than navigating to the
     * declared parent activity.
     */
    private boolean mGoBackOnUp = false;
    /**
     * Base context from before the language wrapper, captured in attachBaseContext and returned by
     * getContextForPrinting.
     */
    private Context mOriginalContext;
    private NavigationView mNavigationView;
    /**
     * Created on first use by getSafeFragmentTransactionManager and can still be null, which is
     * why onPostResume checks it.
     */
    private SafeFragmentTransactionManager mSafeFragmentTransactionManager;
    // Used to check if the Activity still exists
    private boolean mStillExists = true;
    // Theme id used for theming
    private int mThemeId;

    public void addActivityDestroyedListener(IActivityDestroyedListener listener) {
        // Duplicate registrations are ignored, using the listener's equals, so each listener is
        // notified once per destroy.
        if (!mActivityDestroyedListeners.contains(listener)) {
            mActivityDestroyedListeners.add(listener);
        }
    }

    /**
     * Dismiss this dialog in a safe manner.
     *
     * @param dialogFragment the dialog fragment to dismiss
     */
    public void dismissDialogSafely(DialogFragment dialogFragment) {
        getSafeFragmentTransactionManager().dismissDialogSafely(dialogFragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only after setContentView; before that, configuration changes go only
        // to the superclass.
        if (mActionBarDrawerToggle != null) {
            mActionBarDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        boolean result;

        // On devices whose brand matches this string, the menu key-down is consumed so the default
        // handling is skipped, and the menu is opened on key-up instead.
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            // Ignore if it's an LG device
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND)) {
            // Trigger open options manually on key-up as we had not triggered it
            // on key-down
            openOptionsMenu();
            // Returning true marks the key-up as handled, so the superclass does not see it.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // With the drawer disabled, the home button is handled here; with it enabled, the else
        // branch lets the drawer toggle open or close the drawer.
        if (item.getItemId() == android.R.id.home && !mDrawerEnabled) {
            if (mGoBackOnUp) {
                getOnBackPressedDispatcher().onBackPressed();
            } else {
                try {
                    // navigateUpFromSameTask throws IllegalArgumentException when the activity
                    // declares no parent, so the catch falls back to an ordinary back press.
                    NavUtils.navigateUpFromSameTask(this);
                } catch (IllegalArgumentException exception) {
                    LogHelper.logError(this, "No parent activity provided for activity", exception);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }

            // Consumed in both home paths so the superclass does not also handle the item.
            return true;
        } else {
            // Falls through to the superclass only when there is no toggle or the toggle did not
            // handle the item.
            return (mActionBarDrawerToggle != null && mActionBarDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        // Tinting runs on every menu preparation, so icons added or changed by subclasses also get
        // the theme tint.
        tintAllMenuIcons(menu);
        return result;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        if (mBodyContentInitialized) {
            return;
        }

        // The subclass layout is nested inside the drawer frame, so the toolbar and drawer views
        // exist for initializeViews before the child is added to content_frame.
        super.setContentView(R.layout.drawer_activity);
        initializeViews();
        // Add the child layout
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root means the child's own root layout_ attributes are not
        // applied; the frame's default layout parameters are used instead.
        mFrameLayout.addView(layoutInflater.inflate(layoutResID, null));
        mBodyContentInitialized = true;
    }

    @Override
    public void setContentView(@NonNull View view) {
        if (mBodyContentInitialized) {
            return;
        }

        super.setContentView(R.layout.drawer_activity);
        initializeViews();
        mFrameLayout.addView(view);
        mBodyContentInitialized = true;
    }

    @Override
    public void setTheme(int themeId) {
        super.setTheme(themeId);
        // Recorded after the superclass call so getThemeId reports the last theme applied,
        // including the one picked in onCreate.
        mThemeId = themeId;
    }

    /**
     * Show this dialog in a safe manner.
     *
     * @param dialogFragment the dialog fragment to show
     * @param tag            the dialog tag
     */
    public void showDialogSafely(DialogFragment dialogFragment, String tag) {
        getSafeFragmentTransactionManager().showDialogSafely(dialogFragment, tag, getSupportFragmentManager());
    }

    public boolean stillExists() {
        return mStillExists;
    }

    @Override
    protected void attachBaseContext(@NonNull Context newBase) {
        // The activity's resources come from the language wrapper, while the unwrapped base is
        // kept for callers that need the original context.
        ContextWrapper context = LanguageHelper.createLanguageContextWrapper(newBase);

        // Save the original context
        mOriginalContext = newBase;

        super.attachBaseContext(context);
    }

    /**
     * Adds the supplied fragment to the activity content view. This is safe against the exception
     * {@link IllegalStateException} that's thrown when trying to commit FragmentTransaction after onSavedInstanceState().
     *
     * @param fragment        the fragment to add
     * @param containerViewId the container id
     * @param tag             the tag
     */
    protected void addFragmentSafely(Fragment fragment, @IdRes int containerViewId, String tag) {
        getSafeFragmentTransactionManager().addFragmentSafely(fragment, containerViewId, tag, getSupportFragmentManager(), false);
    }

    /**
     * Adds the supplied fragment to the activity content view. This is safe against the exception
     * {@link IllegalStateException} that's thrown when trying to commit FragmentTransaction after onSavedInstanceState().
     *
     * @param fragment        the fragment to add
     * @param containerViewId the container id
     * @param tag             the tag
     * @param addToBackStack  whether to add the transaction to the back stack
     */
    protected void addFragmentSafely(Fragment fragment, @IdRes int containerViewId, String tag, boolean addToBackStack) {
        getSafeFragmentTransactionManager().addFragmentSafely(fragment, containerViewId, tag, getSupportFragmentManager(), addToBackStack);
    }

    /**
     * Adds the supplied fragment to the activity. This is safe against the exception
     * {@link IllegalStateException} that's thrown when trying to commit FragmentTransaction after onSavedInstanceState().
     *
     * @param fragment the fragment to add
     * @param tag      the tag
     */
    protected void addFragmentSafely(Fragment fragment, String tag) {
        getSafeFragmentTransactionManager().addFragmentSafely(fragment, tag, getSupportFragmentManager());
    }

    /**
     * Callbacks added later run before earlier ones, so this one takes precedence over the drawer
     * callback and must close an open drawer itself. Otherwise it runs the supplied action and
     * then finishes the activity, so every back press made with the drawer closed ends the screen.
     */
    protected void addCommitOnBackCallback(Runnable runnable) {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (closeDrawerIfOpen()) {
                    return;
                }

                runnable.run();
                finish();
            }
        });
    }

    /**
     * Returns true only when it actually closed an open start drawer, which lets back handlers
     * stop there; returns false when the views are not set up yet or the drawer is already closed.
     */
    protected boolean closeDrawerIfOpen() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    /**
     * Falls back to the activity itself, which carries the language wrapper, when no original
     * context was captured.
     */
    protected Context getContextForPrinting() {
        // Prefer the context without the language wrapper
        return mOriginalContext != null ? mOriginalContext : this;
    }

    protected DrawerLayout getDrawerLayout() {
        return mDrawerLayout;
    }

    /**
     * Kotlin's property goBackOnUp (WebDavSetupActivity) needs this getter beside setGoBackOnUp.
     */
    protected boolean getGoBackOnUp() {
        return mGoBackOnUp;
    }

    protected int getThemeId() {
        return mThemeId;
    }

    protected boolean isBodyContentInitialized() {
        return mBodyContentInitialized;
    }

    /**
     * The theme must be set before super.onCreate so views and styled attributes created during
     * creation use it; the boolean preference picks the dark or light style.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme
        if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme")) {
            setTheme(R.style.BackupRestoreAppThemeDark);
        } else {
            setTheme(R.style.BackupRestoreAppThemeLight);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Cleared before the listeners run, so a listener that checks stillExists already sees
        // false.
        mStillExists = false;
        for (int i = 0; i < mActivityDestroyedListeners.size(); i++) {
            mActivityDestroyedListeners.get(i).performActionsOnParentActivityDestroyed();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mActionBarDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mActionBarDrawerToggle.syncState();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The manager is told about resumed state only if some fragment or dialog operation has
        // already created it.
        if (mSafeFragmentTransactionManager != null) {
            mSafeFragmentTransactionManager.onStateResumed(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Goes through the getter, so the manager is created here if needed and always learns that
        // state was saved before any later fragment call.
        getSafeFragmentTransactionManager().onInstanceStateSaved();
    }

    /**
     * Removes the supplied fragment from the activity content view. This is safe against the exception
     * {@link IllegalStateException} that's thrown when trying to commit FragmentTransaction after onSavedInstanceState().
     *
     * @param fragment the fragment to remove
     */
    protected void removeFragmentSafely(Fragment fragment) {
        getSafeFragmentTransactionManager().removeFragmentSafely(fragment, getSupportFragmentManager());
    }

    /**
     * Replaces the fragment with the specified fragment in the activity content view.
     *
     * @param fragment        the fragment to replace
     * @param containerViewId the container ID
     * @param tag             the tag
     * @param addToBackStack  whether to add the transaction to the back stack
     */
    protected void replaceFragmentSafely(Fragment fragment,
                                         @IdRes int containerViewId, String tag,
                                         boolean addToBackStack) {
        getSafeFragmentTransactionManager().replaceFragmentSafely(fragment,
                containerViewId, tag, getSupportFragmentManager(), addToBackStack);
    }

    /**
     * Replaces the fragment with the specified fragment in the activity content view.
     *
     * @param fragment        the fragment to replace
     * @param containerViewId the container ID
     * @param tag             the tag
     */
    protected void replaceFragmentSafely(Fragment fragment,
                                         @IdRes int containerViewId, String tag) {
        getSafeFragmentTransactionManager().replaceFragmentSafely(fragment,
                containerViewId, tag, getSupportFragmentManager(), false);
    }

    /**
     * Locking the drawer closed stops it from being swiped open, and turning off the drawer
     * indicator shows the up arrow instead. This throws if called before setContentView, because
     * the drawer and toggle fields are still null.
     */
    protected void setDrawerEnabled(boolean enabled) {
        mDrawerEnabled = enabled;
        mDrawerLayout.setEnabled(enabled);
        mDrawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNDEFINED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * Highlights the given drawer item; does nothing before the views are initialized.
     */
    protected void setDrawerMenuItem(@IdRes int menuItemId) {
        if (mNavigationView != null) {
            mNavigationView.setCheckedItem(menuItemId);
        }
    }

    protected void setGoBackOnUp(boolean enable) {
        this.mGoBackOnUp = enable;
    }

    /**
     * Replaces the up arrow with the theme's close drawable; has no effect before setContentView,
     * when mActionBar is still null.
     */
    protected void setUpButtonAsClose() {
        if (mActionBar != null) {
            mActionBar.setHomeAsUpIndicator(Common.getThemeDrawable(this, R.attr.closeButton));
        }
    }

    /**
     * Passing true shows the up button and false hides it, because the value goes straight to
     * setDisplayHomeAsUpEnabled.
     */
    protected void setUpButtonHidden(boolean enable) {
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(enable);
        }
    }

    /**
     * Lazy creation keeps one manager per activity instance, shared by every fragment and dialog
     * helper and by the lifecycle hooks.
     */
    private SafeFragmentTransactionManager getSafeFragmentTransactionManager() {
        if (mSafeFragmentTransactionManager == null) {
            mSafeFragmentTransactionManager = new SafeFragmentTransactionManager();
        }
        return mSafeFragmentTransactionManager;
    }

    private void initializeViews() {
        // Set toolbar to OS supplied toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mFrameLayout = findViewById(R.id.content_frame);
        mNavigationView = findViewById(R.id.drawer_navigationView);
        // The group with this id is removed from the drawer menu on every initialization, so its
        // items never appear.
        Menu navigationMenu = mNavigationView.getMenu();
        if (navigationMenu != null) {
            navigationMenu.removeGroup(R.id.drawer_pro_menu_group);
        }
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                // Closes the drawer immediately, without animation, before another screen is
                // started.
                mDrawerLayout.closeDrawer(mNavigationView, false);

                // Handle navigation item click
                int itemId = menuItem.getItemId();
                if (itemId == R.id.drawer_home_menu) {
                    startActivityIfOther(MainActivity.class, null, true);
                } else if (itemId == R.id.drawer_backup_menu) {
                    // The stored backup type picks the destination and defaults to 1 when unset; a
                    // value that matches none of the three branches does nothing.
                    int backupType = PreferenceHelper.getIntPreference(CustomActionBarActivity.this,
                            "backup_type", 1);
                    if (backupType == 2) {
                        startActivityIfOther(ArchiveBackupActivity.class, null);
                    } else if (backupType == 1) {
                        startActivityIfOther(CreateBackupActivity.class, null);
                    } else if (backupType == 3) {
                        // For the third type, the backup starts in place on the main screen, or
                        // the main screen is brought to the top with a start_backup extra.
                        if (CustomActionBarActivity.this instanceof MainActivity) {
                            ((MainActivity) CustomActionBarActivity.this).startBackup();
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("start_backup", true);
                            startActivityIfOther(MainActivity.class, bundle, true);
                        }
                    }
                } else if (itemId == R.id.drawer_restore_menu) {
                    startActivityIfOther(RestoreActivity.class, null);
                } else if (itemId == R.id.drawer_transfer_menu) {
                    startActivityIfOther(TransferActivity.class, null);
                } else if (itemId == R.id.drawer_view_menu) {
                    // Skips building the bundle when the current screen is already the file
                    // picker.
                    if (!getClass().getName().equals(SelectFileActivity.class.getName())) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("FileOperation", FileOperation.View);
                        startActivityIfOther(SelectFileActivity.class, bundle);
                    }
                } else if (itemId == R.id.drawer_manage_space_menu) {
                    startActivityIfOther(DeleteFilesActivity.class, null);
                } else if (itemId == R.id.drawer_print_menu) {
                    // Print and export open the same activity and differ only in the FileOperation
                    // extra.
                    Bundle bundle = new Bundle();
                    bundle.putInt("FileOperation", FileOperation.Print);
                    startActivityIfOther(PrintActivity.class, bundle);
                } else if (itemId == R.id.drawer_export_menu) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("FileOperation", FileOperation.Export);
                    startActivityIfOther(PrintActivity.class, bundle);
                } else if (itemId == R.id.drawer_settings_menu) {
                    startActivityIfOther(BackupRestorePreferencesActivity.class, null);
                } else if (itemId == R.id.drawer_tools_menu) {
                    startActivityIfOther(ToolsPreferenceActivity.class, null);
                } else if (itemId == R.id.drawer_help_menu) {
                    startActivityIfOther(HelpFeedbackPreferencesActivity.class, null);
                } else if (itemId == R.id.drawer_get_pro_menu) {
                    try {
                        // Opens a store page through ACTION_VIEW; any failure, such as no app
                        // being able to handle the intent, is logged rather than thrown.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mirazo." +
                                "SMSBackupRestorePro"));
                        startActivity(intent);
                    } catch (Exception e) {
                        LogHelper.logError(CustomActionBarActivity.this, "Could not open Pro link", e);
                    }
                }
                // Returning false means NavigationView does not mark the tapped item as selected;
                // setDrawerMenuItem sets the checked item explicitly instead.
                return false;
            }
        });
        // The toggle listens to drawer slides to animate the toolbar indicator, and receives
        // configuration changes, post-create sync and option selections from the overrides above.
        mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
        };
        mActionBarDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogHelper.logDebug("Navigation clicked");
            }
        });
        mActionBarDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mActionBarDrawerToggle);
        // Registered with this activity as lifecycle owner, so the dispatcher drops it
        // automatically when the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, mCloseDrawerOnBackCallback);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mCloseDrawerOnBackCallback.setEnabled(true);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                mCloseDrawerOnBackCallback.setEnabled(false);
            }
        });

        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
        }

        // Every screen starts with the drawer locked and the up arrow shown; subclasses call
        // setDrawerEnabled(true) to turn the drawer on.
        setDrawerEnabled(false);
    }

    private void startActivityIfOther(Class<?> otherClass, Bundle bundle, boolean finish) {
        // Compares exact class names, so choosing the current screen does nothing, while a
        // subclass of the target still counts as a different screen.
        if (!getClass().getName().equals(otherClass.getName())) {
            Intent intent = new Intent(this, otherClass);
            if (finish) {
                // CLEAR_TOP brings an existing instance of the target to the top of the task and
                // removes the activities above it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            startActivity(intent);
            // The main screen stays in the back stack, while any other screen finishes. Example:
            // from the settings screen, choosing home starts the main screen with CLEAR_TOP and
            // finishes settings.
            if (!(this instanceof MainActivity)) {
                finish();
            }
        }
    }

    private void startActivityIfOther(Class<?> otherClass, Bundle bundle) {
        startActivityIfOther(otherClass, bundle, false);
    }

    private void tintAllMenuIcons(Menu menu) {
        TypedValue typedValue = new TypedValue();
        // Resolves the tint colour from the current theme on each call, so the dark and light
        // themes each give their own colour; typedValue.data holds the colour when the attribute
        // resolves to a colour value.
        getTheme().resolveAttribute(R.attr.themeTint, typedValue, true);

        int color = typedValue.data;
        for (int i = 0; i < menu.size(); i++) {
            tintMenuItemIcon(color, menu.getItem(i));
        }
    }

    private void tintMenuItemIcon(int color, MenuItem item) {
        Drawable drawable = item.getIcon();
        // Items without an icon are left unchanged.
        if (drawable != null) {
            // Use wrap to ensure the drawable is compatible with the tint
            Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
            drawable.mutate();
            DrawableCompat.setTint(wrappedDrawable, color);
            item.setIcon(drawable);
        }
    }

    /**
     * Activity destroyed listener interface.
     */
    public interface IActivityDestroyedListener {
        /**
         * Perform actions on parent activity destroyed, as required by the child class.
         */
        void performActionsOnParentActivityDestroyed();
    }
}
