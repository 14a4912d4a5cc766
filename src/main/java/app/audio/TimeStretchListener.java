package app.audio;

/**
 * Receives the stretch factor changes of TimeStretchFragment.
 */
public interface TimeStretchListener {
  void onStretchEvent(FactorChange event);
}
