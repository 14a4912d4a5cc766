/*
 * Keeps the app's settings in one app-private preferences file named after the package plus
 * "_preferences", shared by AppPref and the folder dialog.
 */
package app.common.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SettingsUtils {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Sub-path inside the output folder put before the exported file's name; none is used.
     */
    public static String getFilesDirectory(Context context) {
        // Always empty, so putting it before a file name leaves the name unchanged.
        return "";
    }
}
