/*
 * On StretchFactorChanged, copies AudioState.tempoFactor into MainActivity.stretchFactor.
 * TimeStretchFragment.setStretchFactor sets that field before notifying, so the value read is the
 * new one.
 */
package app.audio.core;

import app.audio.AudioState;
import app.audio.FactorChange;

import com.weldalia.ts.MainActivity;

/**
 * Carries the stretch factor of TimeStretchFragment to MainActivity for the next processing.
 */
public class TimeStretchListener implements app.audio.TimeStretchListener {

    public final MainActivity activity;

    public TimeStretchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStretchEvent(FactorChange event) {
        if (event == FactorChange.StretchFactorChanged) {
            activity.stretchFactor = AudioState.tempoFactor;
        }
    }
}
