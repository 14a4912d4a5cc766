/*
 * Dialog button handler that only dismisses the dialog, leaving the stored folder names and the
 * activity's fields as they were.
 */
package app.audio.core;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the folder dialog and changes nothing.
 */
public class CancelClickListener implements DialogInterface.OnClickListener {

    public CancelClickListener(Activity activity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
