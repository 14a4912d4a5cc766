package app.audio.core;

import app.audio.AudioState;
import app.audio.AudioTools;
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
        if (command != RecordCommand.fileSelected) {
            return;
        }
        activity.inputFileName = AudioState.inputPath;
        activity.inputFileView.setText("INP: " + activity.inputFileName);
        AudioTools.loadAudioSource(activity, activity.inputFileName);
        long tt = AudioTools.durationUs;
        int seconds = (int) (tt / (1000000)) % 60;
        int minutes = (int) (tt / (1000000 * 60)) % 60;
        int hours = (int) (tt / 3600000L);
        String time1 = String.format("%02d:%02d:%02d", Math.abs(hours / 1000), Math.abs(minutes), Math.abs(seconds));
        activity.audioFormatView.setText("Format: " + AudioTools.mimeType + ", " +
                AudioTools.sampleRate + " Hz, " +
                AudioTools.channelCount + " ch, time: " + time1);
    }
}
