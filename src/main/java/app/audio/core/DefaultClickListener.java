/*
 * Dialog button that resets both folder-name fields to their defaults and then saves them through
 * SaveClickListener.
 */
package app.audio.core;

import android.content.DialogInterface;
import android.widget.EditText;

import com.weldalia.ts.MainActivity;

/**
 * Puts the default output and record folder names back and stores them as the save button does.
 */
public class DefaultClickListener extends SaveClickListener {

    public DefaultClickListener(MainActivity activity, EditText outEdit, EditText recordEdit) {
        super(activity, outEdit, recordEdit);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The fields are filled before super.onClick because it reads the names back from these
        // EditTexts; the output default matches the fallback in AppPref.getOutputFolder.
        outEdit.setText("Vectors_Output");
        recordEdit.setText("Vectors_Record");
        super.onClick(dialogInterface, i);
    }
}
