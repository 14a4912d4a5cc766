/*
 * Record tab: the floating button toggles microphone capture into a WAV file. Starting builds a
 * time-stamped file path, opens a 48 kHz mono 16-bit AudioRecord, and runs a RawToWavTask on its
 * own thread. It then publishes the path through AudioState and DisplayInfo and sends
 * runFileRecord to each RecordStateListener. Stopping clears AudioTools.isRecording, stops the
 * recorder, waits for the thread and releases the recorder, then publishes the output name and
 * recorded length and sends stopFileRecord. While attached, an AudioEventListener in
 * AudioTools.listeners refreshes the elapsed-time text on the UI thread.
 */
package app.audio;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.common.util.prefs.AppPref;

import com.weldalia.ts.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RecordFragment extends Fragment implements View.OnClickListener {

  public static final String TAG = RecordFragment.class.getSimpleName();
  public TextView timeView;
  public FloatingActionButton recordButton;


  /**
   * Set on start and reused on stop to build the output name.
   */
  public String recordFileName = null;
  public String inputPath = null;
  /**
   * Static, shared by all instances; notifyRecordCommand calls each entry in order on the calling
   * thread.
   */
  public static List<RecordStateListener> listeners  = new ArrayList<>();
  public String outputFileName = null;
  public AudioEventListener audioListener;   // in AudioTools.listeners until onDetach

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.d(TAG, "onActivityCreated");

    // Registers this fragment's listener in the static AudioTools list; onDetach removes it.
    AudioTools.listeners.remove(audioListener);
    audioListener = new AudioEventListener() {
      @Override
      public void onEvent(final AudioEvent event) {
        Log.d(TAG, "============== AudioTools onEvent: finished");
        // dispatchEvent calls listeners on whatever thread raises the event, so views are touched
        // only through runOnUiThread, and only while an activity is attached.
        if (getActivity() != null) {
          getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // Only the recorder time event updates the view; all other events are ignored.
              switch (event) {
                case
                  AudioRecorder_getTimePosition:
                  long recordTimeUs = AudioTools.getRecordTimeUs();

                  // Example: 3,723,000,000 us gives 3723 s, so 03 seconds, 62 % 60 = 02 minutes
                  // and 1 hour, shown as 01:02:03.
                  int recordSec = (int)(recordTimeUs / 1000000) % 60;
                  int recordMin = (int)(recordTimeUs / 60000000) % 60;
                  // Dividing by 3,600,000 and then by 1000 equals dividing by 3,600,000,000 us per
                  // hour.
                  int recordHour = (int)(recordTimeUs / 3600000) / 1000;
                  String timeText = String.format("%02d:%02d:%02d", Math.abs(recordHour), Math.abs(recordMin), Math.abs(recordSec));
                  timeView.setText(timeText);
                  break;
              }
            }
          });
        }
      }
    };
    AudioTools.listeners.add(audioListener);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    AudioTools.listeners.remove(audioListener);
    Log.d(TAG, "onDetach");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.d(TAG, "onStart");
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.d(TAG, "onStop");
  }

  @Override
  public void onClick(View v) {
    Context context = getContext();
    FragmentActivity activity = getActivity();

    int id = v.getId();
    if (id == R.id.fabRecord) {
      int storagePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      int audioPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
      // Both permissions are needed; otherwise the else branch requests them and nothing is
      // recorded on this tap.
      if (storagePermission == PackageManager.PERMISSION_GRANTED && audioPermission == PackageManager.PERMISSION_GRANTED) {

        String recordFolderName = AppPref.getPrefs(context).getString("record_folder_", "Vectors_Record");
        String outputPathName = AppPref.getOutputFolder(context);

        // The static flag decides whether this tap starts or stops, so the button works as a
        // toggle across instances.
        if (!AudioTools.isRecording) {             // Record start

          Toast.makeText(context, "Start audio record", Toast.LENGTH_LONG).show();
          recordButton.setImageResource(R.drawable.ic_media_stop);

          SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
          SimpleDateFormat sdf2 = new SimpleDateFormat("HH-mm-ss", Locale.getDefault());
          // The name has second resolution: record, then yyyy-MM-dd_HH-mm-ss, then .wav.
          String currentDateAndTime = sdf1.format(new Date()) + "_" + sdf2.format(new Date());
          recordFileName = "record" + currentDateAndTime + ".wav";
          final File record = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), recordFolderName + "/" + recordFileName);
          // mkdirs returns false when the folder already exists, so isDirectory accepts an
          // existing folder.
          if (record.getParentFile().mkdirs() || record.getParentFile().isDirectory()) {

            // Three times the minimum buffer for this format; the same size goes to RawToWavTask.
            int recordBufSize = AudioRecord.getMinBufferSize(48000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 3;
            AudioTools.mimeType = "audio/raw";
            // These make getRecordTimeUs use 48000 × 2 × 1 = 96000 bytes per second.
            AudioTools.recordSampleRate = 48000;
            AudioTools.recordChannels = 1;

            AudioTools.audioRecord = new AudioRecord(      // Create and init AudioRecord instance
                MediaRecorder.AudioSource.MIC,
                48000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recordBufSize);

            // Recording starts only if the recorder initialized (a busy microphone does not).
            if (AudioTools.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
              AudioTools.audioRecord.startRecording();
            } else {
              AudioTools.audioRecord.release();
              AudioTools.audioRecord = null;
              Toast.makeText(context, "Microphone could not be started", Toast.LENGTH_LONG).show();
              recordButton.setImageResource(R.drawable.mic);
              return;
            }
            // Set only after startRecording succeeds and before the thread starts, so the task
            // sees it true from its first read.
            AudioTools.isRecording = true;     // Start streaming Raw audio to WAV file

            AudioTools.recordThread = new Thread(new RawToWavTask(recordBufSize, record), "AudioRecorder Thread");
            AudioTools.recordThread.start();

            // The file being recorded becomes the shared input path.
            AudioState.inputPath = inputPath = record.getAbsoluteFile().toString();
            DisplayInfo.mimeType = AudioTools.mimeType;
            DisplayInfo.sampleRate = 48000;
            DisplayInfo.channelCount = 1;
            DisplayInfo.timeText = "00:00:00";

            Log.d(TAG, "inpFileName: " + inputPath);
            // Sent after all shared fields are set, so listeners see the new recording.
            if (listeners != null)  notifyRecordCommand(RecordCommand.runFileRecord);
          } else {
            Toast.makeText(context, "Record file could not be created", Toast.LENGTH_LONG).show();
            recordButton.setImageResource(R.drawable.mic);
          }

        } else {                                   // Record stop  ------------------------------------
          if (AudioTools.audioRecord != null) {
            // Clearing this first is what lets the join below return.
            AudioTools.isRecording = false;

            if (AudioTools.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
              AudioTools.audioRecord.stop();
            }
            // The record thread reads until it sees isRecording cleared, then writes the WAV file:
            // it ends before the recorder is released.
            try {
              // Blocks the UI thread until the WAV file has been written.
              AudioTools.recordThread.join();
            } catch (InterruptedException e) {
              // Restores the interrupt flag; the recorder is still released after an interrupted
              // wait.
              Thread.currentThread().interrupt();
            }
            AudioTools.audioRecord.release();
            AudioTools.audioRecord = null;
            AudioTools.recordThread = null;
          }
          recordButton.setImageResource(R.drawable.mic);

          // The folder string and file name are joined with no separator added.
          outputFileName = outputPathName + recordFileName;
          Log.d(TAG, "outFileName: " + outputFileName);

          // Read after the join, so the thread has finished. Example: 2,880,000 bytes at 96000 per
          // second is 30 s, shown as 00:00:30.
          long recordTimeUs = AudioTools.getRecordTimeUs();
          int recordSec = (int)(recordTimeUs / 1000000) % 60;
          int recordMin = (int)(recordTimeUs / 60000000) % 60;
          int recordHour = (int)(recordTimeUs / 3600000) / 1000;
          String timeText = String.format("%02d:%02d:%02d", Math.abs(recordHour), Math.abs(recordMin), Math.abs(recordSec));

          AudioState.outputPath = outputFileName;
          // Replaces the 00:00:00 set at start with the final length.
          DisplayInfo.timeText = timeText;

          if (listeners != null)  notifyRecordCommand(RecordCommand.stopFileRecord);
        }

      } else {
        // Same request code and permission list that FolderFragment uses.
        int MY_PERMISSIONS_RECORD_AUDIO = 1;
        String permissions[] = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        ActivityCompat.requestPermissions(activity, permissions, MY_PERMISSIONS_RECORD_AUDIO);
      }
    }
  }

  // Notify all listeners if audio last cmd has set
  public static void notifyRecordCommand(RecordCommand e) {
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onRecordCommand(e);  // Observer pattern
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.tab_record_fragment, container, false);

    timeView = rootView.findViewById(R.id.textViewRecordPosition);
    // Starts at zero until the first time-position event arrives.
    timeView.setText("00:00:00");

    // AudioRecorder button
    recordButton = rootView.findViewById(R.id.fabRecord);
    recordButton.setOnClickListener(this);

    return rootView;
  }
}
