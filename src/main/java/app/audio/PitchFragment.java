/*
 * Pitch tab: a seek bar sets a pitch percentage equal to its progress plus 50, with 100 as the
 * neutral value, and a button resets it to 100. Every change is written to AudioState.pitchFactor
 * and then sent to each PitchListener as PitchFactorChanged. onResume loads the value from
 * preferences and onStop saves it, so the setting survives restarts. The views from onCreateView
 * must exist before onResume runs.
 */
package app.audio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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

public class PitchFragment extends Fragment implements View.OnClickListener {

  public static final String TAG = PitchFragment.class.getSimpleName();
  public int pitchFactor;
  public TextView pitchText;
  public SeekBar pitchSeekBar;
  public Button defaultButton;

  /**
   * Static list shared by all instances; notifyPitchChanged calls each entry in order on the
   * calling thread.
   */
  public static List<PitchListener> listeners  = new ArrayList<>();

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Log.d(TAG, "onActivityCreated");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Log.d(TAG, "onDetach");
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");

    pitchFactor = AppPref.getPrefs(getContext()).getInt("pitch_factor_Id", 100);
    // Label rule: exactly 100 shows label_pitch_norma, below 100 shows label_pitch_high, and above
    // 100 shows label_pitch_low, matching onProgressChanged.
    pitchText.setText(String.valueOf(pitchFactor) + " % (" + getResources().getString(pitchFactor == 100 ? R.string.label_pitch_norma
      : pitchFactor < 100 ? R.string.label_pitch_high : R.string.label_pitch_low) + ")");
    // Inverse of the mapping in onProgressChanged: 120 % gives progress 70.
    pitchSeekBar.setProgress(pitchFactor - 50);

    // Shared state is set before the notification, so listeners read the new value.
    AudioState.pitchFactor = pitchFactor;
    if (listeners != null)  notifyPitchChanged(FactorChange.PitchFactorChanged);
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

    SharedPreferences.Editor editor = AppPref.getPrefs(getContext()).edit();
    // Saved under the key onResume reads; without it the next start falls back to 100.
    editor.putInt("pitch_factor_Id", pitchFactor);
    editor.apply();
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.button_default_ps) {

      pitchFactor = 100;
      pitchText.setText(String.valueOf(pitchFactor) + " % (" + getResources().getString(R.string.label_pitch_norma) + ")");
      // Progress 50 corresponds to 100 %.
      pitchSeekBar.setProgress(pitchFactor - 50);

      AudioState.pitchFactor = pitchFactor;
      if (listeners != null)  notifyPitchChanged(FactorChange.PitchFactorChanged);

    }
  }

  // Notify all listeners if audio pitchFactor has changed
  public static void notifyPitchChanged(FactorChange e) {
    for (int i = 0; i < listeners.size(); i++) {
      listeners.get(i).onPitchEvent(e);  // Observer pattern
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.tab_ps_fragment, container, false);

    pitchText = rootView.findViewById(R.id.textViewPitchFactor);

    defaultButton = rootView.findViewById(R.id.button_default_ps);
    defaultButton.setOnClickListener(this);

    pitchSeekBar = rootView.findViewById(R.id.seekBarPitchFactor);
    pitchSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Example: progress 30 gives 80 %, shown with label_pitch_high.
        pitchFactor = progress + 50;
        pitchText.setText(pitchFactor == 100
          ? String.valueOf(pitchFactor) + " % (" + getResources().getString(R.string.label_pitch_norma) + ")"
          : pitchFactor < 100
          ? String.valueOf(pitchFactor) + " % (" +  getResources().getString(R.string.label_pitch_high) + ")"
          : String.valueOf(pitchFactor) + " % (" +getResources().getString(R.string.label_pitch_low) + ")"
        );

        AudioState.pitchFactor = pitchFactor;
        if (listeners != null)  notifyPitchChanged(FactorChange.PitchFactorChanged);

        // Only this handler writes AudioTools.pitchPercent; onResume and the reset button set it
        // only if their setProgress call changes the bar and so triggers this handler.
        AudioTools.pitchPercent = pitchFactor;
        Log.d(TAG, "++++++ PitchFactorPerCent: " + pitchFactor);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {}

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {}
    });
    return rootView;
  }
}
