/*
 * On runFileRecord, copies the recording's path into MainActivity; on every command, rewrites the
 * format line from DisplayInfo.
 */
package app.audio.core;

import app.audio.AudioState;
import app.audio.DisplayInfo;
import app.audio.RecordCommand;
import app.audio.RecordStateListener;

import com.weldalia.ts.MainActivity;

/**
 * Makes a started recording MainActivity's input and shows its format and length.
 */
public class RecordListener implements RecordStateListener {

    public final MainActivity activity;

    public RecordListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRecordCommand(RecordCommand command) {
        if (command == RecordCommand.runFileRecord) {
            activity.inputFileName = AudioState.inputPath;
            activity.inputFileView.setText("INP: " + activity.inputFileName);
        }
        // Runs for every command, so stopping a recording or picking a file also refreshes the
        // line. Example: "Format: audio/raw, 48000 Hz, 1 ch, time: " followed by
        // DisplayInfo.timeText.
        activity.audioFormatView.setText("Format: " + DisplayInfo.mimeType + ", " +
                DisplayInfo.sampleRate + " Hz, " +
                DisplayInfo.channelCount + " ch, time: " + DisplayInfo.timeText);
    }
}
