/*
 * On the fileSelected command, copies AudioState.inputPath into MainActivity's input name, shows
 * it after "INP: " and has the activity refresh the input format.
 */
package app.audio.core;

import app.audio.AudioState;
import app.audio.RecordCommand;
import app.audio.RecordStateListener;

import com.weldalia.ts.MainActivity;

/**
 * Makes the file picked in the folder browser MainActivity's input and shows its format.
 */
public class FolderListener implements RecordStateListener {

    public final MainActivity activity;

    public FolderListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRecordCommand(RecordCommand command) {
        // runFileRecord and stopFileRecord are ignored here and handled by RecordListener.
        if (command != RecordCommand.fileSelected) {
            return;
        }
        activity.inputFileName = AudioState.inputPath;
        activity.inputFileView.setText("INP: " + activity.inputFileName);
        activity.showInputFormat();
    }
}
