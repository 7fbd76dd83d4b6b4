/*
 * Reads the theme id from the manifest's application entry and the app name from the app_name
 * string resource.
 */
package nl.brinebex.apps;

import android.content.Context;

/**
 * The app's theme and name, as the manifest gives them.
 */
public class AppInfo {

    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /**
     * The name is the same under every theme; themeId is taken for the callers' sake.
     */
    public static String getAppName(Context context, int themeId) {
        return context.getString(R.string.app_name);
    }
}
