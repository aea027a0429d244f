/*
 * Static helpers for an Android app: read one cookie's value from the WebView cookie store, fetch
 * a string resource in a chosen language without touching the caller's configuration, and read or
 * write strings in the private "prefs" preferences file.
 */
package dz.poste.eccp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.webkit.CookieManager;

import java.util.Locale;

public class Utils {
    /**
     * Entries are split on ';' and then on the first '=' only, so a value containing '=' stays
     * whole; names are trimmed but values are not, and null means no cookies or no match.
     */
    public static String getCookie(String siteName, String cookieName) {
        String cookies = CookieManager.getInstance().getCookie(siteName);
        if (cookies == null) return null;
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.split("=", 2);
            if (pair[0].trim().equals(cookieName)) {
                return pair[1];
            }
        }
        return null;
    }

    public static String getString(Context context, String locale, int resId) {
        Configuration originalConfiguration = context.getResources().getConfiguration();
        // Localizing a copy and building a separate context leaves the caller's own resources in
        // their current locale.
        Configuration configuration = new Configuration(originalConfiguration);
        if (locale == null)
            locale = context.getResources().getConfiguration().locale.getLanguage();
        Locale requestedLocale = new Locale(locale);
        configuration.setLocale(requestedLocale);
        return context.createConfigurationContext(configuration).getResources().getString(resId);
    }

    public static String getPref(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A missing key yields an empty string, never null.
        return sp.getString(key, "");
    }

    public static void savePref(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // apply() updates memory at once, so getPref sees the value immediately, while the disk
        // write happens asynchronously.
        sp.edit().putString(key, value).apply();
    }
}
