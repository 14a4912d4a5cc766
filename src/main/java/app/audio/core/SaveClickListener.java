/*
 * Save button of the folder dialog. It reads and trims both folder names and passes them to store,
 * which saves them in the preferences, sets them on MainActivity and makes the folders under
 * external storage.
 */
package app.audio.core;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;

import app.common.util.prefs.SettingsUtils;

import com.weldalia.ts.MainActivity;

import java.io.File;

/**
 * Stores the output and record folder names typed in the folder dialog, hands them to the
 * activity and makes the folders.
 */
public class SaveClickListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;
    protected final EditText outEdit, recordEdit;

    public SaveClickListener(MainActivity activity, EditText outEdit, EditText recordEdit) {
        this.activity = activity;
        this.outEdit = outEdit;
        this.recordEdit = recordEdit;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Trimming turns a name made only of spaces into an empty one, and store then makes no
        // folder for it.
        store(activity, outEdit.getText().toString().trim(), recordEdit.getText().toString().trim());
    }

    /** Saves both names in the preferences, sets them on the activity and makes the folders. */
    static void store(MainActivity activity, String outputFolder, String recordFolder) {
        // The keys output_folder_ and record_folder_ are the ones AppPref.getOutputFolder reads.
        // apply updates the in-memory preferences at once and writes the file in the background.
        SettingsUtils.getPreferences(activity).edit()
                .putString("output_folder_", outputFolder)
                .putString("record_folder_", recordFolder)
                .apply();
        activity.outputFolder = outputFolder;
        activity.recordFolder = recordFolder;
        // As in onCreate, an empty name makes no folder.
        for (String name : new String[] { outputFolder, recordFolder }) {
            if (!name.isEmpty()) {
                // mkdirs also makes missing parent folders. Its result is ignored, so a folder
                // that already exists, or one that can't be made, is passed over without notice.
                new File(Environment.getExternalStorageDirectory(), name).mkdirs();
            }
        }
    }
}
