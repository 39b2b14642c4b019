/*
 * Adds Ice Cream Sandwich-level behaviour to the inherited action bar helper by working directly
 * on the platform ActionBar. After creation it swaps the title for a custom layout and sets a home
 * icon, and it takes its themed context from the bar. On devices with a hardware menu key and more
 * than one menu item, it adds an always-visible overflow button. Tapping that button opens the
 * options menu.
 */
package com.mirazo.ActionBarCommon;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import com.mirazo.Common.SdkHelper;

@TargetApi(14)
public class ActionBarHelperICS extends ActionBarHelperHoneycomb {

    protected ActionBarHelperICS(Activity activity)
    {
        super(activity);
    }

    @Override
    protected Context getActionBarThemedContext()
    {
        return mActivity.getActionBar().getThemedContext();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        ActionBar actionBar = mActivity.getActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Hides the plain title and shows the custom title layout with the home icon, and does
        // this before the superclass's post-create handling runs.
        actionBar.setIcon(mActivity.getResources().getDrawable(R.drawable.ic_home));
        actionBar.setCustomView(R.layout.action_bar_compat_title_layout);
        super.onPostCreate(savedInstanceState);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On devices with a permanent menu key (before KitKat), show an overflow item in the action bar
        if (ViewConfiguration.get(mActivity).hasPermanentMenuKey() && !SdkHelper.hasKitKat() && menu.size() > 1) {
            // Add menu item to show overflow menu.
            MenuItem item0 = menu.add(0, 0, 0, "");
            item0.setIcon(R.drawable.ic_menu_overflow).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The click is consumed by returning true. The menu is opened through a background
            // thread that posts back to the UI thread, so openOptionsMenu runs after this click
            // handler has returned.
            item0.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Run the showOverflow command in another thread so that it is not on the UI thread
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Actually show the overflow when the UI thread is free.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run()
                                {
                                    mActivity.openOptionsMenu();
                                }
                            });
                        }
                    };
                    Thread openMenu = new Thread(null, runnable, "optionsMenuRunnable");
                    openMenu.start();
                    return true;
                }
            });
        }

        // The superclass receives the menu with the overflow item already added.
        return super.onCreateOptionsMenu(menu);
    }
}
