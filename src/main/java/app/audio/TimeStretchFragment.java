/*
 * Tempo tab in which a seek bar sets a stretch percentage. setStretchFactor shows the percentage,
 * writes it into AudioState.tempoFactor and AudioTools.speedFactor, and announces it to the static
 * listeners. onResume loads the saved value (100 when none is saved) and onStop saves it, so the
 * value survives leaving the screen. onResume uses the views found in onCreateView, so it relies
 * on that having run first.
 */
package app.audio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.common.util.prefs.AppPref;

import com.weldalia.ts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the stretch (tempo) factor in percent and keeps it in preferences under "stretch_factor_Id".
 */
public class TimeStretchFragment extends Fragment implements View.OnClickListener {

  public int stretchFactor;
  public TextView stretchText;
  public SeekBar stretchSeekBar;
  public Button defaultButton;

  /**
   * Static, so registrations outlive any one fragment or activity; AppTest clears it before each
   * test.
   */
  public static List<TimeStretchListener> listeners = new ArrayList<>();

  @Override
  public void onResume() {
    super.onResume();
    stretchFactor = AppPref.getPrefs(getContext()).getInt("stretch_factor_Id", 100);
    // The seek bar is offset by 50: progress 0 is 50 %, progress 100 is 150 %.
    stretchSeekBar.setProgress(stretchFactor - 50);
    // Called even though setProgress above already fires onProgressChanged, because the seek bar
    // does not report a progress that is unchanged; without this call an unchanged saved value
    // would be neither shown nor published.
    setStretchFactor(stretchFactor);
  }

  @Override
  public void onStop() {
    super.onStop();
    SharedPreferences.Editor editor = AppPref.getPrefs(getContext()).edit();
    editor.putInt("stretch_factor_Id", stretchFactor);
    editor.apply();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.button_default_ts) {
      // Progress 50 maps back to 100 %, the neutral tempo; setStretchFactor is then called
      // directly for the same unchanged-progress reason as in onResume.
      stretchSeekBar.setProgress(100 - 50);
      setStretchFactor(100);
    }
  }

  // Shows the factor and publishes it to AudioState, AudioTools and the listeners
  public void setStretchFactor(int factor) {
    stretchFactor = factor;
    // Below 100 the audio plays faster (shorter), above 100 slower (longer).
    int label = factor == 100 ? R.string.label_tempo_norma
      : factor < 100 ? R.string.label_tempo_fast : R.string.label_tempo_slow;
    // Example: factor 80 shows "80 % (", then the fast label, then ")".
    stretchText.setText(factor + " % (" + getResources().getString(label) + ")");
    AudioState.tempoFactor = factor;
    AudioTools.speedFactor = factor;
    // The shared fields are set before notifying, so a listener such as the core
    // TimeStretchListener reads the new value from AudioState.tempoFactor.
    notifyStretchChanged(FactorChange.StretchFactorChanged);
  }

  /**
   * Loops by index over the shared list and runs on every seek-bar move; with no listeners
   * registered nothing happens.
   */
  public static void notifyStretchChanged(FactorChange e) {
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onStretchEvent(e);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.tab_ts_fragment, container, false);
    stretchText = rootView.findViewById(R.id.textViewStretchFactor);
    defaultButton = rootView.findViewById(R.id.button_default_ts);
    defaultButton.setOnClickListener(this);
    stretchSeekBar = rootView.findViewById(R.id.seekBarStretchFactor);
    stretchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: progress 30 gives 80 %. This also fires for programmatic setProgress calls,
        // since fromUser is not checked.
        setStretchFactor(progress + 50);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    return rootView;
  }
}
