/*
 * Ad setup and display entry points whose two method bodies are empty, so calls do nothing.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.view.ViewGroup;

import com.mirazo.SMSBackupRestore.activities.CustomActionBarActivity;

public class AdsHelper
{
    public void initialize(Context context)
    {
    }

    public void showAds(CustomActionBarActivity context, ViewGroup viewGroup)
    {
    }
}
