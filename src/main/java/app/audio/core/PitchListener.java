/*
 * On each PitchFactorChanged event, copies AudioState.pitchFactor into MainActivity.pitchFactor,
 * so the activity holds the current factor for its next processing.
 */
package app.audio.core;

import app.audio.AudioState;
import app.audio.FactorChange;

import com.weldalia.ts.MainActivity;

/**
 * Carries the pitch factor of PitchFragment to MainActivity for the next processing.
 */
public class PitchListener implements app.audio.PitchListener {

    public final MainActivity activity;

    public PitchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPitchEvent(FactorChange event) {
        // Any other FactorChange value leaves the activity's factor unchanged.
        if (event == FactorChange.PitchFactorChanged) {
            activity.pitchFactor = AudioState.pitchFactor;
        }
    }
}
