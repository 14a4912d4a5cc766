package app.audio.core;

import android.content.DialogInterface;
import android.widget.EditText;

import com.weldalia.ts.MainActivity;

/**
 * Puts the default output and record folder names back and stores them as the save button does.
 */
public class DefaultClickListener implements DialogInterface.OnClickListener {

    private final MainActivity activity;
    private final EditText outEdit, recordEdit;

    public DefaultClickListener(MainActivity activity, EditText outEdit, EditText recordEdit) {
        this.activity = activity;
        this.outEdit = outEdit;
        this.recordEdit = recordEdit;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        outEdit.setText("Vectors_Output");
        recordEdit.setText("Vectors_Record");
        SaveClickListener.store(activity, "Vectors_Output", "Vectors_Record");
    }
}
