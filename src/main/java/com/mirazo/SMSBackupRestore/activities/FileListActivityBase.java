/*
 * Shows a tabbed pager of backup-file browsers, one fragment per storage location, set up from the
 * extras of the launching intent. onCreate reads the operation, backup mode, initial folder,
 * selected files and folder-selection location. setupView then attaches the pager adapter and tab
 * layout and jumps to the tab named by the "primary_backup_location" preference. Fragments are
 * cached in mLocations by tab position: initializeBackupLocationAtPosition fills it on demand for
 * getItem and switchBackupLocationTab, and instantiateItem overwrites entries with the fragments
 * the pager actually shows. For RestoreSelect, OK and Cancel buttons return the current tab's
 * checked files as the activity result.
 */
package com.mirazo.SMSBackupRestore.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.mirazo.SMSBackupRestore.R;
import com.mirazo.SMSBackupRestore.fragments.BackupFileListFragmentBase;
import com.mirazo.SMSBackupRestore.fragments.DriveFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.DropboxFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.LocalFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.OneDriveFileListFragment;
import com.mirazo.SMSBackupRestore.fragments.WebDavFileListFragment;
import com.mirazo.SMSBackupRestore.models.BackupFile;
import com.mirazo.SMSBackupRestore.models.BackupFileListResult;
import com.mirazo.SMSBackupRestore.models.BackupFolder;
import com.mirazo.SMSBackupRestore.models.FileOperation;
import com.mirazo.SMSBackupRestore.utilities.AlertDialogHelper;
import com.mirazo.SMSBackupRestore.utilities.LogHelper;
import com.mirazo.SMSBackupRestore.utilities.PreferenceHelper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public abstract class FileListActivityBase extends ProtectedActivity implements
        LocalFileListFragment.IBackupLocationsSwitcher {
    /**
     * Tab positions also index mLocations. Dropbox is 2 and OneDrive is 3, so the order of these
     * declarations is not the tab order.
     */
    public final static int LOCAL_FRAGMENT_POSITION = 0,
            DRIVE_FRAGMENT_POSITION = 1,
            ONE_DRIVE_FRAGMENT_POSITION = 3,
            DROPBOX_FRAGMENT_POSITION = 2,
            WEB_DAV_FRAGMENT_POSITION = 4;

    public final static String
            BACKUP_MODE_EXTRA_NAME = "BackupMode",
            INITIAL_FOLDER_EXTRA_NAME = "InitialFolder",
            SELECTED_FILES_EXTRA_NAME = "selected_files",
            FOLDER_SELECTION_BACKUP_LOCATION = "FolderSelectionBackupLocation";
    /**
     * Size of mLocations and the page count for operations that show every location. It must stay
     * in step with the position constants and the 0..4 bounds checks in the adapter.
     */
    private static final int MAX_FILE_LOCATIONS = 5;
    /**
     * One fragment per tab position, created lazily. An entry stays null until its tab is
     * initialized by getItem or switchBackupLocationTab, or restored through instantiateItem.
     */
    private final BackupFileListFragmentBase[] mLocations = new BackupFileListFragmentBase[MAX_FILE_LOCATIONS];
    private int mFileOperation;
    private String mBackupMode;
    private BackupFolder mInitialFolder;
    private BackupFileListResult mSelectedFiles;
    /**
     * Name of the only location shown for SelectFolder. It defaults to "Local" when the extra is
     * missing or empty.
     */
    private String mFolderSelectionBackupLocation;
    private TabLayout mTabLayout;

    /**
     * Creates the target tab's fragment first if needed, so the configuration flag is set on it
     * before selecting the tab brings that page up. If the tab layout or the tab at that position
     * is missing, nothing happens, for example position 3 while only one page exists.
     */
    @Override
    public void switchBackupLocationTab(@BackupLocationTabs int tabPosition,
                                        boolean shouldStartConfiguration) {
        final TabLayout tabLayout = findViewById(R.id.file_list_activity_tabLayout);

        if (tabLayout != null) {
            final TabLayout.Tab tab = tabLayout.getTabAt(tabPosition);

            if (tab != null) {
                // Make sure that the initialization logic has been run
                if (mLocations[tabPosition] == null) {
                    initializeBackupLocationAtPosition(tabPosition);
                }

                mLocations[tabPosition].setShouldStartConfiguration(shouldStartConfiguration);
                tab.select();
            }
        }
    }

    protected String getBackupMode() {
        return mBackupMode;
    }

    /**
     * Looks up the cached fragment at the selected tab's index. It returns null when no tab layout
     * was found, and the entry itself can still be null if that tab's fragment was never created.
     */
    protected BackupFileListFragmentBase getCurrentFragment() {
        if (mTabLayout != null) {
            return mLocations[mTabLayout.getSelectedTabPosition()];
        }

        return null;
    }

    protected int getFileOperation() {
        return mFileOperation;
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setGoBackOnUp(true);

        // The theme is applied before setContentView, so the inflated layout uses the chosen light
        // or dark style.
        if (PreferenceHelper.getBooleanPreference(this, "use_dark_theme")) {
            setTheme(R.style.BackupRestoreAppThemeDark_NoActionBarShadow);
        } else {
            setTheme(R.style.BackupRestoreAppThemeLight_NoActionBarShadow);
        }

        final Intent intent = getIntent();

        setContentView(R.layout.file_list_activity);

        // FileOperation.None is used when the launching intent carries no operation.
        mFileOperation = intent.getIntExtra("FileOperation", FileOperation.None);
        mBackupMode = intent.getStringExtra(BACKUP_MODE_EXTRA_NAME);
        mInitialFolder = (BackupFolder) intent.getSerializableExtra(INITIAL_FOLDER_EXTRA_NAME);
        mSelectedFiles = (BackupFileListResult) intent.getSerializableExtra(SELECTED_FILES_EXTRA_NAME);
        mFolderSelectionBackupLocation = intent.getStringExtra(FOLDER_SELECTION_BACKUP_LOCATION);

        // Without this default, the switch on this string in initializeBackupLocationAtPosition
        // would throw a NullPointerException when the extra is absent.
        if (TextUtils.isEmpty(mFolderSelectionBackupLocation)) {
            mFolderSelectionBackupLocation = "Local";
        }

        // Must run after the extras are read, because the adapter's page count and the fragments
        // it creates depend on mFileOperation and the other fields.
        setupView();
    }

    /**
     * Limits annotated int parameters to the five position constants. With source retention, only
     * lint checks enforce it, not the runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LOCAL_FRAGMENT_POSITION, DRIVE_FRAGMENT_POSITION, DROPBOX_FRAGMENT_POSITION,
            ONE_DRIVE_FRAGMENT_POSITION, WEB_DAV_FRAGMENT_POSITION})
    public @interface BackupLocationTabs {
    }

    /**
     * Fills the slot at position only if it is empty, so repeated calls reuse the same fragment.
     * For SelectFolder, the fragment type follows mFolderSelectionBackupLocation rather than
     * position, and no selected files are passed. For example, "Dropbox" with the single page's
     * getItem(0) stores a DropboxFileListFragment at index 0. For other operations, the type
     * follows the position and the fragment also receives mSelectedFiles.
     */
    private void initializeBackupLocationAtPosition(@BackupLocationTabs final int position) {
        // Folder selection shows only the location that was asked for
        if (mFileOperation == FileOperation.SelectFolder) {
            // A name outside these five cases creates nothing and leaves the slot as it was.
            switch (mFolderSelectionBackupLocation) {
                case "WebDAV":
                    if (mLocations[position] == null) {
                        mLocations[position] = WebDavFileListFragment.Companion.newInstance(getFileOperation(),
                                mInitialFolder, mBackupMode, null);
                    }
                    break;
                case "Local":
                    if (mLocations[position] == null) {
                        mLocations[position] = LocalFileListFragment.newInstance(getFileOperation(),
                                mInitialFolder, mBackupMode, null);
                    }
                    break;

                case "GoogleDrive":
                    if (mLocations[position] == null) {
                        mLocations[position] = DriveFileListFragment.newInstance(getFileOperation(),
                                mInitialFolder, mBackupMode, null);
                    }
                    break;
                case "OneDrive":
                    if (mLocations[position] == null) {
                        mLocations[position] = OneDriveFileListFragment.newInstance(getFileOperation(),
                                mInitialFolder, mBackupMode, null);
                    }
                    break;
                case "Dropbox":
                    if (mLocations[position] == null) {
                        mLocations[position] = DropboxFileListFragment.newInstance(getFileOperation(),
                                mInitialFolder, mBackupMode, null);
                    }
                    break;
            }

            // Returning here keeps the position-based switch below, which passes mSelectedFiles,
            // from running for folder selection.
            return;
        }

        switch (position) {
            case LOCAL_FRAGMENT_POSITION:
                if (mLocations[LOCAL_FRAGMENT_POSITION] == null) {
                    mLocations[LOCAL_FRAGMENT_POSITION] = LocalFileListFragment
                            .newInstance(getFileOperation(), mInitialFolder,
                                    mBackupMode, mSelectedFiles);
                }
                break;
            case DRIVE_FRAGMENT_POSITION:
                if (mLocations[DRIVE_FRAGMENT_POSITION] == null) {
                    mLocations[DRIVE_FRAGMENT_POSITION] = DriveFileListFragment
                            .newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                }
                break;
            case ONE_DRIVE_FRAGMENT_POSITION:
                if (mLocations[ONE_DRIVE_FRAGMENT_POSITION] == null) {
                    mLocations[ONE_DRIVE_FRAGMENT_POSITION] = OneDriveFileListFragment
                            .newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                }
                break;
            case DROPBOX_FRAGMENT_POSITION:
                if (mLocations[DROPBOX_FRAGMENT_POSITION] == null) {
                    mLocations[DROPBOX_FRAGMENT_POSITION] = DropboxFileListFragment
                            .newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                }
                break;
            case WEB_DAV_FRAGMENT_POSITION:
                if (mLocations[WEB_DAV_FRAGMENT_POSITION] == null) {
                    mLocations[WEB_DAV_FRAGMENT_POSITION] = WebDavFileListFragment.Companion
                            .newInstance(getFileOperation(), mInitialFolder, mBackupMode, mSelectedFiles);
                }
                break;
        }
    }

    /**
     * The restore buttons are wired first. Then the pager and tabs are attached, which is when the
     * adapter starts asking for fragments.
     */
    private void setupView() {
        // Setup buttons to confirm or cancel the file selection for restore
        if (mFileOperation == FileOperation.RestoreSelect) {
            ((ViewGroup) findViewById(R.id.file_list_activity_button_layout))
                    .setVisibility(View.VISIBLE);

            findViewById(R.id.file_list_activity_cancel_button)
                    .setOnClickListener(view -> finish());

            // OK packs the current tab's selected files under "files_to_restore" together with the
            // backup mode. If nothing is selected, it shows a message and stays open. If there is
            // no current fragment, it finishes without setting a result.
            findViewById(R.id.file_list_activity_ok_button)
                    .setOnClickListener(view -> {
                        final BackupFileListFragmentBase currentFragment =
                                getCurrentFragment();

                        if (currentFragment != null) {
                            final List<BackupFile> selectedFiles =
                                    currentFragment.getSelectedFiles();

                            if (selectedFiles.size() > 0) {
                                final BackupFileListResult selectedFilesResult = new BackupFileListResult();

                                // The list is wrapped in a BackupFileListResult, the same type
                                // this activity reads back with getSerializableExtra, so it can
                                // travel as an intent extra.
                                selectedFilesResult.Files.addAll(selectedFiles);

                                setResult(RESULT_OK,
                                        new Intent()
                                                .putExtra("files_to_restore",
                                                        selectedFilesResult)
                                                .putExtra(BACKUP_MODE_EXTRA_NAME, getBackupMode()));
                            } else {
                                AlertDialogHelper.DisplayMessage(this,
                                        getString(R.string.select_at_least_one_file));

                                // Returning skips finish(), so the user can still pick files.
                                return;
                            }
                        }

                        finish();
                    });
        }

        final BackupFileLocationsPagerAdapter fragmentPagerAdapter =
                new BackupFileLocationsPagerAdapter(getSupportFragmentManager());
        final ViewPager viewPager = findViewById(R.id.file_list_activity_viewPager);

        if (viewPager != null) {
            viewPager.setAdapter(fragmentPagerAdapter);

            // The tab layout is looked up only when the pager exists. Otherwise mTabLayout stays
            // null and getCurrentFragment returns null.
            mTabLayout = findViewById(R.id.file_list_activity_tabLayout);

            if (mTabLayout != null) {
                mTabLayout.setupWithViewPager(viewPager);

                // A single-location operation such as Email or SelectFolder hides the tab strip
                // and skips the jump to the preferred location.
                if (fragmentPagerAdapter.getCount() == 1) {
                    mTabLayout.setVisibility(View.GONE);
                } else {
                    final String primaryBackupLocation =
                            PreferenceHelper.getStringPreference(this,
                                    "primary_backup_location");

                    if (!TextUtils.isEmpty(primaryBackupLocation)) {
                        int position;

                        // Maps the stored location name to a tab position. For example, "OneDrive"
                        // maps to 3, and any unrecognized name falls back to Local at 0.
                        switch (primaryBackupLocation) {
                            case "WebDAV":
                                position = FileListActivityBase.WEB_DAV_FRAGMENT_POSITION;
                                break;
                            case "GoogleDrive":
                                position = FileListActivityBase.DRIVE_FRAGMENT_POSITION;
                                break;
                            case "OneDrive":
                                position = FileListActivityBase.ONE_DRIVE_FRAGMENT_POSITION;
                                break;
                            case "Dropbox":
                                position = FileListActivityBase.DROPBOX_FRAGMENT_POSITION;
                                break;
                            default:
                                position = FileListActivityBase.LOCAL_FRAGMENT_POSITION;
                        }

                        // Passing false means that opening on the preferred tab does not start
                        // that location's configuration.
                        switchBackupLocationTab(position, false);
                    }
                }
            }
        }
    }

    /**
     * An inner class, so it reads the activity's file operation and shares the mLocations cache.
     */
    public class BackupFileLocationsPagerAdapter extends FragmentPagerAdapter {
        BackupFileLocationsPagerAdapter(final FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            final int fileOperation = getFileOperation();

            // These operations show a single location only
            if (fileOperation == FileOperation.Email || fileOperation == FileOperation.SelectFolder) {
                return 1;
            }

            return MAX_FILE_LOCATIONS;
        }

        @Override
        public Fragment getItem(@FileListActivityBase.BackupLocationTabs final int position) {
            // The bounds match indexes 0 through MAX_FILE_LOCATIONS - 1 of mLocations. Anything
            // else is logged and yields no fragment.
            if (position < 0 || position > 4) {
                LogHelper.logError(FileListActivityBase.this
                        .getApplicationContext(), "Invalid fragment item position");

                return null;
            }

            initializeBackupLocationAtPosition(position);

            return mLocations[position];
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull final ViewGroup container, final int position) {
            // FragmentPagerAdapter can hand back a fragment the FragmentManager already holds, for
            // instance after the activity is recreated, instead of calling getItem. Recording it
            // here keeps mLocations pointing at the fragments actually on screen.
            final Object fragment = super.instantiateItem(container, position);

            if (position >= 0 && position <= 4 && fragment instanceof BackupFileListFragmentBase) {
                mLocations[position] = (BackupFileListFragmentBase) fragment;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(@FileListActivityBase.BackupLocationTabs final int position) {
            switch (position) {
                case LOCAL_FRAGMENT_POSITION:
                    return getString(R.string.local);
                case DRIVE_FRAGMENT_POSITION:
                    return getString(R.string.google_drive);
                case ONE_DRIVE_FRAGMENT_POSITION:
                    return getString(R.string.one_drive);
                case DROPBOX_FRAGMENT_POSITION:
                    return getString(R.string.dropbox);
                case WEB_DAV_FRAGMENT_POSITION:
                    return getString(R.string.web_dav);
                default:
                    return null;
            }
        }
    }
}
