/*
 * Preference access for the fragments, delegating to SettingsUtils so both read the same file,
 * plus the full output folder path.
 */
package app.common.util.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

/**
 * Access to the app's settings for the fragments; the same preferences as {@link SettingsUtils}.
 */
public class AppPref {

    public static SharedPreferences getPrefs(Context context) {
        return SettingsUtils.getPreferences(context);
    }

    /**
     * Full path of the output folder, ending in "/".
     */
    public static String getOutputFolder(Context context) {
        // Example: with storage root /storage/x and no saved name, the result is
        // "/storage/x/Vectors_Output/"; a saved empty name gives "/storage/x//".
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + getPrefs(context).getString("output_folder_", "Vectors_Output") + "/";
    }
}
