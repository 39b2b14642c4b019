/*
 * Builds the context a screen attaches. It reads the stored language code and turns it into a
 * Locale, then returns a wrapper over a copy of the configuration set to that locale, or a plain
 * wrapper of the given context when no language is chosen.
 */
package com.mirazo.SMSBackupRestore.utilities;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Applies the language chosen in the app settings ("selected_language") to a screen's context.
 * With no choice stored, or "default", the device language stays.
 */
public class LanguageHelper {
    public static ContextWrapper createLanguageContextWrapper(Context context) {
        String languageCode = PreferenceHelper.getStringPreference(context, "selected_language");
        if (TextUtils.isEmpty(languageCode) || "default".equalsIgnoreCase(languageCode)) {
            return new ContextWrapper(context);
        }

        Locale locale = getLocale(languageCode);
        // This also changes the process-wide default locale, which all formatting through
        // Locale.getDefault follows.
        Locale.setDefault(locale);

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return new ContextWrapper(context.createConfigurationContext(configuration));
    }

    /**
     * Accepts the language tag forms "pt", "pt-BR", "pt_BR" and the resource form "pt-rBR".
     */
    private static Locale getLocale(String languageCode) {
        // Example: "pt-rBR" and "pt_BR" both become "pt-BR".
        String tag = languageCode.replace('_', '-').replace("-r", "-");
        return Locale.forLanguageTag(tag);
    }
}
