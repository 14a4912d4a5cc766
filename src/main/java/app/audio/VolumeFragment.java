/*
 * Volume tab that mirrors and sets the music stream's volume through AudioManager. The seek bar's
 * range is the stream's own maximum, so progress equals the volume index with no scaling.
 */
package app.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weldalia.ts.R;

/**
 * A seek bar over the volume of the music stream.
 */
public class VolumeFragment extends Fragment {

  public AudioManager audioManager;
  public TextView volumeText;
  public SeekBar volumeSeekBar;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.tab_volume_fragment, container, false);
    audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    volumeText = rootView.findViewById(R.id.textViewVolume);
    volumeSeekBar = rootView.findViewById(R.id.seekBarVolume);
    volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Set before the listener is attached, so opening the tab only reads the volume and never
    // writes it back.
    volumeSeekBar.setProgress(volume);
    volumeText.setText(getResources().getString(R.string.label_volume) + ": " + volume);
    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Flags 0 changes the volume without showing the system volume UI; the label shows the
        // same index that was set.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        volumeText.setText(getResources().getString(R.string.label_volume) + ": " + progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    return rootView;
  }
}
