/*
 * Receives each event AudioTools.dispatchEvent sends to its registered listeners.
 */
package app.audio;

public interface AudioEventListener {
  void onEvent(AudioEvent event);
}
