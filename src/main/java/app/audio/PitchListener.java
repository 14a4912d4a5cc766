/*
 * Callback for pitch factor changes; the core PitchListener copies the new factor into
 * MainActivity.
 */
package app.audio;

/**
 * Receives the pitch factor changes of PitchFragment.
 */
public interface PitchListener {
  void onPitchEvent(FactorChange event);
}
