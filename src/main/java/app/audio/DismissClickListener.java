/*
 * Dialog click listener that takes no action on any button, and its constructor keeps nothing from
 * the fragment it receives.
 */
package app.audio;

import android.content.DialogInterface;

/**
 * {@link android.content.DialogInterface.OnClickListener}, который ничего не делает.
 */

public class DismissClickListener implements DialogInterface.OnClickListener {

    public DismissClickListener(FolderFragment folderFragment) {

    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
    }
}
